/*
 * Turns on Spring's @Scheduled task processing and supplies a plain TaskSchedulingService bean,
 * created only when the context holds no other bean of that type, so an application can register
 * its own.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.configuration;

import ca.gc.dfo.spring_commons.commons_web.services.TaskSchedulingService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class SchedulingConfig {

    @Bean
    @ConditionalOnMissingBean
    protected TaskSchedulingService taskSchedulingService() {
        return new TaskSchedulingService();
    }
}
