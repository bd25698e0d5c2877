/*
 * Registers the library's web configuration for the example, adding nothing of its own.
 */
package ca.gc.dfo.spring_commons.example;

import ca.gc.dfo.spring_commons.commons_offline_wet.configuration.WebConfigAdapter;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ExampleWebConfig extends WebConfigAdapter {
}
