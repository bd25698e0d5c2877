/*
 * Wires locale handling, message lookup and template resolution for the web layer. Messages come
 * from the UTF-8 'messages' bundle through OfflineWETResourceBundleMessageSource and are exposed
 * to templates as the beans 'messages' and 'm'. The locale is kept per HTTP session by
 * SessionLocaleResolver, and a PathLocaleChangeInterceptor is registered for every request.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.configuration;

import ca.gc.dfo.spring_commons.commons_offline_wet.controllers.AbstractTemplateController;
import ca.gc.dfo.spring_commons.commons_offline_wet.i18n.MessageUtil;
import ca.gc.dfo.spring_commons.commons_offline_wet.i18n.OfflineWETResourceBundleMessageSource;
import ca.gc.dfo.spring_commons.commons_offline_wet.i18n.PathLocaleChangeInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.thymeleaf.templateresolver.ITemplateResolver;
import org.thymeleaf.templateresolver.UrlTemplateResolver;

public class WebConfigAdapter implements WebMvcConfigurer {

    @Autowired
    private Environment env;

    @Bean
    public RequestContextListener requestContextListener(){
        return new RequestContextListener();
    }

    @Bean
    protected MessageSource messageSource() {
        OfflineWETResourceBundleMessageSource messageSource = new OfflineWETResourceBundleMessageSource();
        messageSource.setBasename("messages");
        messageSource.setDefaultEncoding("UTF-8");
        return messageSource;
    }

    @Bean
    protected SessionLocaleResolver localeResolver() {
        return new SessionLocaleResolver();
    }

    @Bean
    protected PathLocaleChangeInterceptor localeChangeInterceptor() {
        // Built on localeResolver(), the session-based resolver from the bean above.
        return new PathLocaleChangeInterceptor(localeResolver());
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so the interceptor runs for every handled request.
        registry.addInterceptor(localeChangeInterceptor());
    }

    @Bean
    protected ITemplateResolver urlTemplateResolver() {
        // Template names are treated as URLs with '.html' appended; for example, the name 'page'
        // becomes 'page.html'.
        UrlTemplateResolver templateResolver = new UrlTemplateResolver();
        templateResolver.setSuffix(".html");
        return templateResolver;
    }

    @Bean(name="homePath")
    protected String homePath() {
        // Exposes HOME_PATH, the unprefixed '/home', under the bean name homePath.
        return AbstractTemplateController.HOME_PATH;
    }

    @Bean(name="messages")
    protected MessageUtil messageUtil() {
        return new MessageUtil(messageSource());
    }

    /**
     * A second bean over the same message source, giving templates a short name alongside
     * 'messages'.
     */
    @Bean(name="m")
    protected MessageUtil mUtil() {
        return new MessageUtil(messageSource());
    }
}
