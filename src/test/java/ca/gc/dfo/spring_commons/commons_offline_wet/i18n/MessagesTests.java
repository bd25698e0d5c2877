/*
 * Checks the i18n helpers. OfflineWETResourceBundleMessageSource gathers messages by key prefix.
 * MessageUtil chooses a locale from the request path or else from the locale context.
 * PathLocaleChangeInterceptor sets the resolver's locale from the path. The tests rely on two
 * thread-bound holders, LocaleContextHolder and RequestContextHolder, so reset clears both after
 * each test; otherwise one test's locale or bound request would leak into the next.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.i18n;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

class MessagesTests {

	@AfterEach
	void reset() {
		LocaleContextHolder.resetLocaleContext();
		RequestContextHolder.resetRequestAttributes();
	}

	private static MockHttpServletRequest request(String servletPath) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServletPath(servletPath);
		return request;
	}

	@Test
	void keyPrefixGathersBothBundlesInBothLanguages() {
		OfflineWETResourceBundleMessageSource source = new OfflineWETResourceBundleMessageSource();
		source.setBasename("messages");
		source.setDefaultEncoding("UTF-8");
		// Called by hand after the basename and encoding are set, as the container would do for a
		// bean.
		source.afterPropertiesSet();
		Map<String, String> found = source.getMessagesByKeyPrefix("page.").stream()
				.collect(Collectors.toMap(Message::getKey, Message::toString));
		// Each key's two locales come out in one literal, English first. Keys outside the prefix,
		// such as js.saved, are left out.
		assertThat(found).containsEntry("page.home", "{en:'Home',fr:'Accueil'}")
				.containsEntry("page.reports", "{en:'Reports',fr:'Rapports'}").doesNotContainKey("js.saved");
	}

	@Test
	void messageUtilTakesThePathLanguageDefaultsParametersAndUnescape() {
		StaticMessageSource source = new StaticMessageSource();
		source.addMessage("greeting", Locale.ENGLISH, "Hello <b>{0}</b> &amp; welcome");
		source.addMessage("greeting", Locale.FRENCH, "Bonjour {0}");
		MessageUtil util = new MessageUtil(source);
		LocaleContextHolder.setLocale(Locale.FRENCH);

		// The /eng/ path wins over the French locale context. The true flag turns the HTML into
		// plain text: the tags are dropped and &amp; becomes &.
		assertThat(util.getMessage(request("/eng/home"), "greeting", null, true, "Anne")).isEqualTo("Hello Anne & welcome");
		// With no language in the path, the French context locale is used, and an unknown key
		// comes back as ??key_language??.
		assertThat(util.getMessage(request("/other"), "missing")).isEqualTo("??missing_fr??");
		// With no request, the context locale decides. The default text is ignored because the key
		// exists.
		assertThat(util.getMessage("greeting", "unused", false, "Anne")).isEqualTo("Bonjour Anne");
		LocaleContextHolder.setLocale(Locale.ENGLISH);
		// getM takes no request and reads the one bound to the thread, so its /fra/ path beats the
		// English context.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request("/fra/home")));
		assertThat(util.getM("greeting", null, false, "Anne")).isEqualTo("Bonjour Anne");
	}

	@Test
	void pathLanguageIsFrenchOnlyUnderFraSlash() {
		SessionLocaleResolver resolver = new SessionLocaleResolver();
		PathLocaleChangeInterceptor interceptor = new PathLocaleChangeInterceptor(resolver);
		// Only a path that starts with /fra/ gives French, in any letter case. A bare /fra and
		// /francais/ stay English.
		Map.of("/FRA/page", "fr", "/fra", "en", "/francais/page", "en", "/eng/home", "en").forEach((path, language) -> {
			MockHttpServletRequest request = request(path);
			// The interceptor always lets the request through; it only sets the locale.
			assertThat(interceptor.preHandle(request, new MockHttpServletResponse(), null)).isTrue();
			assertThat(resolver.resolveLocale(request).getLanguage()).as(path).isEqualTo(language);
		});
	}
}
