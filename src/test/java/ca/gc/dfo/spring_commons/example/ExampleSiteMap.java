/*
 * Adds the example's own sitemap nodes: reports, with an online-only search child that keeps query
 * parameters, and admin, shown only to users with the ADMIN authority.
 */
package ca.gc.dfo.spring_commons.example;

import ca.gc.dfo.spring_commons.commons_offline_wet.ui.AbstractSiteMapContainer;
import ca.gc.dfo.spring_commons.commons_offline_wet.ui.SiteMapNode;

import org.springframework.stereotype.Component;

@Component
public class ExampleSiteMap extends AbstractSiteMapContainer {

	@Override
	protected void populateNodes() {
		// Kept in a variable so search can be attached under it.
		SiteMapNode reports = addNode(new SiteMapNode("page.reports", "page.reports.desc", "/reports", false, true));
		// an online-only page that keeps the request's query parameters in its links
		addNode(new SiteMapNode("page.search", "page.search.desc", "/reports/search", true, true), reports);
		addNode(new SiteMapNode("page.admin", "page.admin.desc", "/admin", "hasAuthority('ADMIN')", false, true, true));
	}
}
