/*
 * Base controller for the shared pages: splash, sitemap, the home and tools panels, and logout.
 * Each GET page is marked @Offline and maps both the '/eng' and '/fra' forms of its path to one
 * handler. The home and tools handlers strip the language segment and look the rest up in the
 * autowired AbstractSiteMapContainer. The splash logo is read once, at bean initialisation, from
 * AbstractCacheService.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.controllers;

import ca.gc.dfo.spring_commons.commons_offline_wet.annotations.Offline;
import ca.gc.dfo.spring_commons.commons_offline_wet.services.AbstractCacheService;
import ca.gc.dfo.spring_commons.commons_offline_wet.ui.AbstractSiteMapContainer;
import ca.gc.dfo.spring_commons.commons_offline_wet.ui.SiteMapNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.server.ResponseStatusException;

public abstract class AbstractTemplateController implements InitializingBean {

	public static final String SPLASH_PATH = "/";
	public static final String SITEMAP_PATH = "/sitemap";
    public static final String ENG_SITEMAP_PATH = "/eng/sitemap";
    public static final String FRA_SITEMAP_PATH = "/fra/sitemap";
    public static final String HOME_PATH = "/home";
    public static final String ENG_HOME_PATH = "/eng/home";
    public static final String FRA_HOME_PATH = "/fra/home";
    public static final String TOOLS_PATH = "/tools";
    public static final String ENG_TOOLS_PATH = "/eng/tools";
    public static final String FRA_TOOLS_PATH = "/fra/tools";

	protected static final String HOME_VIEW_NAME = "home";

	@Autowired
	private AbstractSiteMapContainer sitemapContainer;

	@Autowired
	private AbstractCacheService cacheService;

	@Autowired
	private Environment env;

	/**
	 * Base64 of the logo SVG, set once in afterPropertiesSet; it stays null if reading it threw
	 * IOException, and the splash page then gets a null logoBase64.
	 */
	private String logoBase64;

	public void afterPropertiesSet(){
		try {
			logoBase64 = cacheService.getLogoSVGBase64();
		} catch (IOException e) {
		}
	}

	@Offline
    @RequestMapping(value = SPLASH_PATH, method = RequestMethod.GET)
    public String splashPage(ModelMap model) {

        model.addAttribute("logoBase64", logoBase64);

        return "splash";
    }

	@Offline
    @RequestMapping(value = {ENG_SITEMAP_PATH, FRA_SITEMAP_PATH}, method = RequestMethod.GET)
    public String sitemapPage(ModelMap model) {

        // The view receives the root node wrapped in a one-element list rather than the node
        // itself.
        List<SiteMapNode> nodes = new ArrayList<>();
        nodes.add(sitemapContainer.getRootNode());
        model.addAttribute("rootNode", nodes);
        // The cache service's fallback path set is passed to the sitemap view as onlinePaths.
        model.addAttribute("onlinePaths", cacheService.getFallbackPathSet());

        return "sitemap";
    }

	@Offline
    @RequestMapping(value = {ENG_HOME_PATH, FRA_HOME_PATH}, method = RequestMethod.GET)
    public String panelNodes(ModelMap model, HttpServletRequest request) {

		// Three-letter language of the current locale, for example 'eng' for English or 'fra' for
		// French.
		String pageLang = LocaleContextHolder.getLocale().getISO3Language().substring(0, 3).toLowerCase();
		// Removes the language segment, so '/fra/home' becomes '/home' and '/eng/tools' becomes
		// '/tools', which are the keys resolveNodeByPath is given. replaceAll takes a regular
		// expression and removes every match, not only the leading one.
		String nodePath = request.getServletPath().replaceAll("/" + pageLang, "");

		model.addAttribute("node", sitemapContainer.resolveNodeByPath(nodePath));

        return HOME_VIEW_NAME;
    }

	@Offline
    @RequestMapping(value = {ENG_TOOLS_PATH, FRA_TOOLS_PATH}, method = RequestMethod.GET)
    @ConditionalOnProperty(prefix="tools.local", name="enabled", havingValue="true", matchIfMissing=true)
    public String toolNodes(ModelMap model, HttpServletRequest request) {
		// Same lookup as panelNodes; the tools node comes from the '/tools' path once the language
		// is stripped.
		return panelNodes(model, request);
    }

	@RequestMapping(value = {"/eng/logout", "/fra/logout"}, method = RequestMethod.GET)
	@ConditionalOnProperty(prefix="e-access", name="logout-url")
	public String logout(HttpServletRequest request) {
		// The condition above has no effect on a method, so a missing logout URL is checked here.
		if (env.getProperty("e-access.logout-url") == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND);
		}
		// The local session is dropped before redirecting to the configured logout URL.
		request.getSession().invalidate();
		return "redirect:" + env.getProperty("e-access.logout-url");
	}
}
