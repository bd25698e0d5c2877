/*
 * Gives the example application a cache service bean that only uses inherited behaviour.
 */
package ca.gc.dfo.spring_commons.example;

import ca.gc.dfo.spring_commons.commons_offline_wet.services.AbstractCacheService;

import org.springframework.stereotype.Service;

@Service
public class ExampleCacheService extends AbstractCacheService {
}
