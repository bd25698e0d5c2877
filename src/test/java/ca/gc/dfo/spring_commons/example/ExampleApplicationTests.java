/*
 * Runs the example application with e-Access off and checks the library's features end to end
 * through MockMvc. These cover the messages script, footers loaded at startup and scheduled
 * nightly, the offline manifest and service worker sharing a per-session UUID, and files served
 * under /ext. They also cover the rendered home, sitemap, tools, logout and fallback pages. page()
 * builds each request with the servlet path a container would give. body() asserts a 200 and
 * returns the text. It reuses the caller's session where a test needs the same session UUID on two
 * requests.
 */
package ca.gc.dfo.spring_commons.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ca.gc.dfo.spring_commons.commons_offline_wet.controllers.CacheController;
import ca.gc.dfo.spring_commons.commons_offline_wet.i18n.MessageSourceHolder;
import ca.gc.dfo.spring_commons.commons_offline_wet.security.EAccessRequestProcessor;
import ca.gc.dfo.spring_commons.commons_offline_wet.services.WetFooterService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.DelegatingServletOutputStream;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.scheduling.config.CronTask;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The library's jobs through the example application, e-Access off.
 */
@SpringBootTest(properties = "tools.local.excludes=drafts,settings")
@AutoConfigureMockMvc
class ExampleApplicationTests {

	/**
	 * A session UUID as it appears in the output: 36 characters of lower-case hex digits and
	 * hyphens.
	 */
	private static final String UUID = "[0-9a-f-]{36}";

	@Autowired
	private MockMvc mvc;

	/**
	 * A request as the servlet container hands it on, with the DispatcherServlet mapped at "/"
	 */
	static MockHttpServletRequestBuilder page(String path) {
		// The servlet path is the request path with any query and one trailing slash cut off. For
		// example, "/eng/home?q=x" gets "/eng/home", and "/" gets an empty servlet path.
		return get(path).servletPath(path.replaceAll("\\?.*|/$", ""));
	}

	private String body(String path, MockHttpSession session) throws Exception {
		return mvc.perform(page(path).session(session)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	private String body(String path) throws Exception {
		// A new session for each call, so each call gets a fresh session UUID.
		return body(path, new MockHttpSession());
	}

	@Test
	void messagesScriptHoldsPrefixedMessagesInBothLanguages() throws Exception {
		// Keys such as online and js.saved are written out as aM entries. The apostrophe in the
		// French text is backslash-escaped, and page.reports is left out.
		assertThat(body("/messages.js"))
				.contains("aM['online']={en:'Connected'")
				.contains("aM['js.saved']={en:'Your changes are saved',fr:'L\\'enregistrement est fait'};")
				.doesNotContain("page.reports");
		// The message source itself still holds page.reports; only the script omits it.
		assertThat(MessageSourceHolder.getMessageSource().getMessage("page.reports", null, Locale.FRENCH)).isEqualTo("Rapports");
	}

	@Test
	void footersAreDownloadedAtStartupAndNightly(@Autowired WetFooterService footers, @Autowired ScheduledTaskHolder scheduler) {
		// No request has asked for the footers, so they must have been fetched when the
		// application became ready.
		assertThat(footers.getWetFooter("fra")).contains("Stand-in for the WET footer server: the French footer");
		assertThat(footers.getWetFooter("eng")).contains("the English footer");
		// The same cron as TaskSchedulingService must be registered with the scheduler for the
		// nightly reload.
		assertThat(scheduler.getScheduledTasks()).anyMatch(task -> task.getTask() instanceof CronTask
				&& ((CronTask) task.getTask()).getExpression().equals("0 0 2 * * *"));
	}

	@Test
	void manifestListsOfflinePagesAndFallbacksAndKeepsTheSessionUuid() throws Exception {
		MockHttpSession session = new MockHttpSession();
		String manifest = body("/demo.manifest", session);
		// The header line carries the session UUID. Offline pages and static files are listed. The
		// search page appears only as a fallback entry to /offline-fallback. The manifest lists
		// neither itself nor /error.
		assertThat(manifest).startsWith("CACHE MANIFEST\n# ").containsPattern("# " + UUID + "\n")
				.contains("\n/\n", "\n/eng/home\n", "\n/fra/sitemap\n", "\n/eng/tools/export\n", "\n/img/logo.svg\n")
				.contains("\n/heartbeat /offline-fallback\n", "\n/eng/reports/search /offline-fallback\n")
				.doesNotContain("/error", "demo.manifest", "\n/eng/reports/search\n");
		// A second fetch in the same session gives identical text, UUID included.
		assertThat(body("/demo.manifest", session)).isEqualTo(manifest);
	}

	@Test
	void serviceWorkerCachesTheSameUnderTheSessionCacheName() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The UUID read from the manifest must reappear in the worker's cache name, so both
		// requests share the session.
		String uuid = find("# (" + UUID + ")", body("/demo.manifest", session));
		// The worker lists the same pages and static files as the manifest, plus its fallback
		// page, with no @cache text left and no heartbeat.
		assertThat(body("/demo-offline-sw.js", session))
				.contains("var cacheName = 'demo-" + uuid + "';")
				.contains("['/','/eng/admin','/eng/home',", "['/img/logo.svg']", "'/offline-fallback'")
				.doesNotContain("@cache", "/heartbeat");
	}

	@Test
	void offlineWetScriptAnswersAsTheFirstRequestOfASession() throws Exception {
		// Even when this script is the first request of a session, it gets a UUID in its cache
		// name.
		assertThat(body("/offline-wet.js")).containsPattern("var cacheName='demo-" + UUID + "';");
	}

	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// Failing here stops the test before group(1) is read from a failed match.
		assertThat(matcher.find()).isTrue();
		return matcher.group(1);
	}

	@Test
	void extServesWetFilesOnceFromTheStandInThenFromMemory() throws Exception {
		Path file = Paths.get("stubs/wet/css/cache-test.css");
		// The file is on disk only during the first request.
		Files.write(file, "p{}".getBytes());
		try {
			mvc.perform(page("/ext/css/cache-test.css")).andExpect(content().string("p{}"))
					.andExpect(content().contentType("text/css;charset=utf-8"));
		} finally {
			Files.delete(file);
		}
		// This request comes after the file is deleted, so its bytes must have been kept in
		// memory.
		mvc.perform(page("/ext/css/cache-test.css")).andExpect(content().string("p{}"));
	}

	@Test
	void extStoresNoFileWhoseCopyFailed(@Autowired CacheController controller) throws Exception {
		Path file = Paths.get("stubs/wet/css/failed-copy.css");
		Files.write(file, "p{}".getBytes());
		try {
			MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ext/css/failed-copy.css");
			request.setServletPath("/ext/css/failed-copy.css");
			// a client that went away: every write fails
			MockHttpServletResponse gone = new MockHttpServletResponse() {
				@Override
				public ServletOutputStream getOutputStream() {
					return new DelegatingServletOutputStream(new OutputStream() {
						@Override
						public void write(int b) throws IOException {
							throw new IOException("connection reset");
						}
					});
				}
			};
			// The write failure reaches the caller as an IOException.
			assertThatThrownBy(() -> controller.getExternalTemplateFile(request, gone)).isInstanceOf(IOException.class);
			// The file is still on disk, and the next request gets its full content, so no partial
			// entry was kept from the failed copy.
			mvc.perform(page("/ext/css/failed-copy.css")).andExpect(content().string("p{}"));
		} finally {
			Files.delete(file);
		}
	}

	@Test
	void extRefusesAPathThatLeavesTheBase(@Autowired CacheController controller) throws Exception {
		// The .. segments climb above the file base. The controller answers 404 instead of reading
		// outside it.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ext/../../pom.xml");
		request.setServletPath("/ext/../../pom.xml");
		MockHttpServletResponse response = new MockHttpServletResponse();
		controller.getExternalTemplateFile(request, response);
		assertThat(response.getStatus()).isEqualTo(404);
	}

	@Test
	void heartbeatBumps() throws Exception {
		assertThat(body("/heartbeat")).isEqualTo("bump");
	}

	@Test
	void splashInlinesTheLogo() throws Exception {
		// The logo is inlined as a base64 data URI, and the language link points to the French
		// home.
		assertThat(body("/")).contains("<img src=\"data:image/svg+xml;base64,PHN2Zy", "href=\"/fra/home\"");
	}

	@Test
	void homeShowsChildPanelsInRowsWithTheRequestParameters() throws Exception {
		// The apostrophe in the query checks that request parameters are carried into links
		// HTML-escaped as &#39;.
		String home = body("/eng/home?q=O'Neil");
		assertThat(home).contains("<h2>Home</h2>", "<title>Example Application</title>", "<html lang=\"en\"")
				.contains("class=\"col-md-4 panel panel-primary\"", "<a href=\"/eng/reports\">Reports</a>")
				.contains("<a href=\"/eng/reports/search?q=O&#39;Neil\">Search</a>", "href=\"/fra/home?q=O&#39;Neil\"")
				.contains("<a href=\"/eng/admin\">Administration</a>", "the English footer", "data-db-version=\"100\"");
		// reports, admin and local tools fill the first row; sign out starts the second
		assertThat(home.split("<div class=\"row\">")).hasSize(3);
		// Splitting on the row div gives three parts: the text before the first row, row one, and
		// row two. Index 2 is therefore the second row.
		assertThat(home.split("<div class=\"row\">")[2]).contains("Sign out").doesNotContain("Reports");
	}

	@Test
	void frenchHomeShowsFrenchTitlesFooterAndBreadcrumb() throws Exception {
		// A French page renders the French title, heading and footer, a link to the English page,
		// the favicon inlined as base64, and a breadcrumb from the French home to reports.
		assertThat(body("/fra/reports"))
				.contains("<html lang=\"fr\"", "<title>Application exemple</title>", "<h2>Rapports</h2>")
				.contains("<a id=\"ow-other-lang\" href=\"/eng/reports\"", "the French footer")
				.contains("href=\"data:image/x-icon;base64,AAABAAEA")
				.containsPattern("ow-breadcrumb\">\\s*<ol>\\s*<li>\\s*<a href=\"/fra/home\">Accueil</a>\\s*</li>\\s*<li>\\s*"
						+ "<a href=\"/fra/reports\">Rapports</a>");
	}

	@Test
	void toolsShowsImportAndExport() throws Exception {
		assertThat(body("/eng/tools")).contains("<h2>Local tools</h2>", "href=\"/eng/tools/import\"", "href=\"/eng/tools/export\"");
	}

	@Test
	void sitemapMarksOnlineOnlyNodes() throws Exception {
		// The online-only search node gets the marker; the admin node has none.
		assertThat(body("/eng/sitemap")).containsPattern("reports/search\">Search</a>\\s*<small class=\"online-only\">")
				.containsPattern("/eng/admin\">Administration</a>\\s*</li>");
	}

	@Test
	void logoutEndsTheSessionAndRedirects() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// Logging out redirects to / and invalidates the session that made the request.
		mvc.perform(page("/eng/logout").session(session)).andExpect(redirectedUrl("/"));
		assertThat(session.isInvalid()).isTrue();
	}

	@Test
	void exportCarriesTheExcludes() throws Exception {
		// The test property tools.local.excludes=drafts,settings reaches the export page as a
		// JavaScript array.
		assertThat(body("/eng/tools/export")).contains("var excludes = [\"drafts\",\"settings\"];");
		assertThat(body("/fra/tools/import")).contains("<h2>Importer</h2>");
	}

	@Test
	void offlineFallbackRenders() throws Exception {
		assertThat(body("/offline-fallback")).contains("<h2>Offline</h2>", "<a href=\"/eng/home\">Home</a>");
	}

	@Test
	void withEAccessOffTheFallbackIdentitySignsIn(@Autowired EAccessRequestProcessor processor) throws Exception {
		// With e-Access off, the principal header is ignored, and the fallback identity with
		// BASE_ACCESS and ADMIN signs in instead.
		mvc.perform(page("/heartbeat").header("ntPrincipal", "someone@corp.example"))
				.andExpect(authenticated().withUsername("sampleuser@corp.example")
						.withAuthorities(AuthorityUtils.createAuthorityList("BASE_ACCESS", "ADMIN")));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("activeDirectoryGroup", "OTHER;GROUPS");
		request.addHeader("partyId", "42");
		// The group and party id headers are ignored too; the processor returns its fixed values.
		assertThat(processor.getLoggedInUserRoles(request)).containsExactly("BASE_ACCESS");
		assertThat(processor.getLoggedInUserPartyId(request)).isEqualTo(123456L);
	}
}
