/*
 * A user service bean for the example that adds nothing to the inherited behaviour.
 */
package ca.gc.dfo.spring_commons.example;

import ca.gc.dfo.spring_commons.commons_offline_wet.services.AbstractEAccessUserService;

import org.springframework.stereotype.Service;

@Service
public class ExampleUserService extends AbstractEAccessUserService {
}
