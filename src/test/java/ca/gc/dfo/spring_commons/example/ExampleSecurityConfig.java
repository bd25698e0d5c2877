package ca.gc.dfo.spring_commons.example;

import ca.gc.dfo.spring_commons.commons_offline_wet.configuration.EAccessWebSecurityConfigAdapter;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

@Configuration
@EnableWebSecurity
public class ExampleSecurityConfig extends EAccessWebSecurityConfigAdapter {

	@Override
	protected void configureHttpSecurity(HttpSecurity http) {
		// no rules of its own: the library adds the e-Access filter and the rule that every
		// request is authenticated
	}
}
