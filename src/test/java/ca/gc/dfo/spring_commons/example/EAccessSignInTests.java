/*
 * Drives sign-in through MockMvc with e-Access on, sending the e-Access headers. The tests check
 * three things: which principal and authorities result, what is written back to the user
 * repository, and how the session keeps the user between requests. A principal with an active user
 * signs in with that user's roles, and the user's profile is refreshed from the headers. Unknown
 * or inactive principals become AnonymousUser with ROLE_ANONYMOUS, and a request with no principal
 * is refused. clearContext empties the thread's security context, because one test sets it by
 * hand.
 */
package ca.gc.dfo.spring_commons.example;

import static ca.gc.dfo.spring_commons.example.ExampleApplicationTests.page;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ca.gc.dfo.spring_commons.commons_offline_wet.security.AnonymousUser;
import ca.gc.dfo.spring_commons.commons_offline_wet.security.EAccessRequestProcessor;
import ca.gc.dfo.spring_commons.commons_offline_wet.security.EAccessSecurityHelper;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Sign-in from the e-Access headers; local tools are switched off and the acronym is upper-case here too.
 */
@SpringBootTest(properties = {"e-access.enabled=true", "tools.local.enabled=false", "info.app.acronym=DEMO"})
@AutoConfigureMockMvc
class EAccessSignInTests {

	// The lower-case form of the principal. The stored user and the authentication name both use
	// this form.
	private static final String SAMPLE = "sampleuser@corp.example";

	@Autowired
	private MockMvc mvc;

	@Autowired
	private ExampleUserRepository users;

	@AfterEach
	void clearContext() {
		SecurityContextHolder.clearContext();
	}

	/**
	 * A header as the proxy sends it: the UTF-8 bytes of the text read as ISO-8859-1
	 */
	private static String header(String text) {
		// For example, "é" is two bytes in UTF-8, so read as ISO-8859-1 it becomes two characters.
		// The processor must reverse this to get the text back.
		return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	// Every sign-in request here goes to the English home page; only the principal header changes.
	private static MockHttpServletRequestBuilder home(String ntPrincipal) {
		return page("/eng/home").header("ntPrincipal", ntPrincipal);
	}

	@Test
	void unknownPrincipalSignsInAsAnonymousWithoutRoleCheckedPages() throws Exception {
		String sitemap = mvc.perform(page("/eng/sitemap").header("ntPrincipal", "stranger@corp.example"))
				.andExpect(authenticated().withAuthorities(AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")))
				.andReturn().getResponse().getContentAsString();
		// For ROLE_ANONYMOUS the sitemap lists reports but not admin, because the admin node
		// requires the ADMIN authority.
		assertThat(sitemap).contains("/eng/reports\"").doesNotContain("/eng/admin");
	}

	@Test
	void requestWithoutPrincipalIsRefused() throws Exception {
		// A missing header and a blank header both get 403.
		mvc.perform(page("/eng/home")).andExpect(status().isForbidden());
		mvc.perform(home(" ")).andExpect(status().isForbidden());
	}

	@Test
	void inactiveUserSignsInAsAnonymous() throws Exception {
		// The test expects a principal whose stored user is not active to sign in as an
		// AnonymousUser.
		mvc.perform(home("former@corp.example"))
				.andExpect(authenticated().withAuthentication(
						authentication -> assertThat(authentication.getPrincipal()).isInstanceOf(AnonymousUser.class)));
	}

	@Test
	void knownUserIsRefreshedFromTheHeadersAndSaved() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The principal arrives in mixed case and is matched in lower case. The name headers
		// arrive in the proxy's byte form and must be decoded before they are saved.
		mvc.perform(home("SampleUser@Corp.Example").session(session).header("legalfamilyname", header("Tremblay"))
				.header("legalgivennames", header("Hélène")).header("email", "h.tremblay@corp.example").header("partyId", "777"))
				.andExpect(authenticated().withUsername(SAMPLE)
						.withAuthorities(AuthorityUtils.createAuthorityList("BASE_ACCESS", "ADMIN")));
		ExampleUser saved = users.findByNtPrincipalEquals(SAMPLE);
		assertThat(saved.getFirstName()).isEqualTo("Hélène");
		assertThat(saved.getLastName()).isEqualTo("Tremblay");
		assertThat(saved.getEmail()).isEqualTo("h.tremblay@corp.example");
		assertThat(saved.getPartyId()).isEqualTo(777L);

		// The security context stored in the session is put on the thread, so the static
		// EAccessSecurityHelper getters can read it.
		SecurityContextHolder.setContext((SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT"));
		assertThat(EAccessSecurityHelper.getNtPrincipal()).isEqualTo(SAMPLE);
		assertThat(EAccessSecurityHelper.getPartyId()).isEqualTo(777L);

		// a blank header or a party id that is not a number keeps the stored value
		mvc.perform(home(SAMPLE).header("legalfamilyname", " ").header("partyId", "abc")).andExpect(status().isOk());
		saved = users.findByNtPrincipalEquals(SAMPLE);
		assertThat(saved.getLastName()).isEqualTo("Tremblay");
		assertThat(saved.getPartyId()).isEqualTo(777L);
	}

	@Test
	void userIsKeptInTheSessionUntilThePrincipalChanges() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The second request in the same session sends a different last name, but the saved name
		// stays the first one. So the user is not reloaded while the principal stays the same.
		mvc.perform(home(SAMPLE).session(session).header("legalfamilyname", "Kept")).andExpect(status().isOk());
		mvc.perform(home(SAMPLE).session(session).header("legalfamilyname", "Changed")).andExpect(status().isOk());
		assertThat(users.findByNtPrincipalEquals(SAMPLE).getLastName()).isEqualTo("Kept");
		// A different principal in that same session replaces the user, here with an anonymous
		// one.
		mvc.perform(home("stranger@corp.example").session(session)).andExpect(authenticated()
				.withUsername("stranger@corp.example").withAuthorities(AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
	}

	@Test
	void accentedPrincipalIsDecodedBeforeItIsLowerCased(@Autowired EAccessRequestProcessor processor) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("ntPrincipal", header("Jérôme@Corp.Example"));
		// Decoding must come first: the accented letters only exist once the ISO-8859-1 text is
		// turned back into UTF-8, and then they are lower-cased.
		assertThat(processor.getLoggedInNtPrincipal(request)).isEqualTo("jérôme@corp.example");
	}

	@Test
	void activeDirectoryGroupSplitsOnSemicolons(@Autowired EAccessRequestProcessor processor) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// With no header the result is an empty list, not one empty role.
		assertThat(processor.getLoggedInUserRoles(request)).isEmpty();
		request.addHeader("activeDirectoryGroup", "READERS;WRITERS");
		assertThat(processor.getLoggedInUserRoles(request)).containsExactly("READERS", "WRITERS");
	}

	@Test
	void upperCaseAcronymServesTheLowerCasePathsThatPagesName() throws Exception {
		// The acronym is set upper-case, DEMO, but the page names lower-case paths, and those
		// paths must answer too.
		assertThat(mvc.perform(home(SAMPLE)).andReturn().getResponse().getContentAsString())
				.contains("manifest=\"/demo.manifest\"", "data-sw-path=\"/demo-offline-sw.js\"");
		mvc.perform(page("/demo.manifest").header("ntPrincipal", SAMPLE)).andExpect(status().isOk());
		mvc.perform(page("/demo-offline-sw.js").header("ntPrincipal", SAMPLE)).andExpect(status().isOk());
	}

	@Test
	void localToolPagesAreOff() throws Exception {
		// With tools.local.enabled=false, the tool pages give 404 in both languages.
		mvc.perform(page("/eng/tools/export").header("ntPrincipal", SAMPLE)).andExpect(status().isNotFound());
		mvc.perform(page("/fra/tools/import").header("ntPrincipal", SAMPLE)).andExpect(status().isNotFound());
	}
}
