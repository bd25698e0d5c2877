package ca.gc.dfo.spring_commons.commons_offline_wet.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * This is an Interceptor to ensure that the locale is changed based on the servlet-path (i.e. /fra/something vs /eng/something).
 * Paths starting with /fra/ use French, all others use English.
 */
public class PathLocaleChangeInterceptor extends HandlerInterceptorAdapter {

    public final static String ENG_PATH = "/eng";
    public final static String FRA_PATH = "/fra";

    private LocaleResolver localeResolver;

    public PathLocaleChangeInterceptor(LocaleResolver localeResolver) {
        this.localeResolver = localeResolver;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        Locale locale;
        // The match ignores case but needs the trailing slash, so "/FRA/page" is French, while
        // "/fra" alone or "/francais" is English.
        if (StringUtils.startsWithIgnoreCase(request.getServletPath(), FRA_PATH+"/")) {
             locale = Locale.forLanguageTag("fr");
        } else {
             locale = Locale.forLanguageTag("en");
        }

        localeResolver.setLocale(request, response, locale);

        // This always returns true, so the request always continues to its handler after the
        // locale is set.
        return true;
    }
}
