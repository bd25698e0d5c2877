/*
 * Builds ExampleSiteMap by hand, injecting the environment and home path the container would set.
 * It then checks which optional nodes appear for given settings, how paths resolve to nodes, and
 * the layout rules nodes give the panel grid. node() links a child into its parent in both
 * directions, so the layout tests can build trees without a container.
 */
package ca.gc.dfo.spring_commons.example;

import static org.assertj.core.api.Assertions.assertThat;

import ca.gc.dfo.spring_commons.commons_offline_wet.ui.AbstractSiteMapContainer;
import ca.gc.dfo.spring_commons.commons_offline_wet.ui.SiteMapNode;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The example's sitemap, and the layout rules of its nodes
 */
class SiteMapTests {

	private static AbstractSiteMapContainer sitemap(MockEnvironment env) {
		ExampleSiteMap sitemap = new ExampleSiteMap();
		ReflectionTestUtils.setField(sitemap, "env", env);
		ReflectionTestUtils.setField(sitemap, "homePath", "/home");
		// Runs only after the fields are set, because the nodes it sets up depend on the
		// environment.
		sitemap.afterPropertiesSet();
		return sitemap;
	}

	private static List<String> paths(List<SiteMapNode> nodes) {
		return nodes.stream().map(SiteMapNode::getPath).collect(Collectors.toList());
	}

	private static SiteMapNode node(String path, SiteMapNode parent) {
		SiteMapNode node = new SiteMapNode(path, null, path, false, true);
		if (parent != null) {
			// Both links are set: the child goes into the parent's list, and the parent is set on
			// the child.
			parent.getChildren().add(node);
			node.setParent(parent);
		}
		return node;
	}

	@Test
	void optionalNodesFollowTheirSettings() {
		AbstractSiteMapContainer plain = sitemap(new MockEnvironment());
		// With no settings, the root holds the sitemap, the example's two top nodes, and local
		// tools with its import and export children.
		assertThat(paths(plain.getRootNode().getChildren())).containsExactly("/sitemap", "/reports", "/admin", "/tools");
		assertThat(paths(plain.resolveNodeByPath("/tools").getChildren())).containsExactly("/tools/import", "/tools/export");

		// Account and help paths add nodes around the sitemap, local tools are dropped, and a
		// logout URL adds a logout node last.
		AbstractSiteMapContainer configured = sitemap(new MockEnvironment().withProperty("info.app.account-path", "/account")
				.withProperty("info.app.help-path", "/help").withProperty("info.app.local-tools.enabled", "false")
				.withProperty("e-access.logout-url", "/bye"));
		assertThat(paths(configured.getRootNode().getChildren()))
				.containsExactly("/account", "/sitemap", "/help", "/reports", "/admin", "/logout");
	}

	@Test
	void pathsResolveToTheirNodeElseTheRoot() {
		AbstractSiteMapContainer sitemap = sitemap(new MockEnvironment());
		// The breadcrumb runs from the home node down to the node itself.
		assertThat(paths(sitemap.resolveNodeByPath("/reports/search").getBreadcrumb()))
				.containsExactly("/home", "/reports", "/reports/search");
		// An unknown path, like null, falls back to the root.
		assertThat(sitemap.resolveNodeByPath("/nowhere")).isSameAs(sitemap.getRootNode());
		assertThat(sitemap.resolveNodeByPath(null)).isSameAs(sitemap.getRootNode());
	}

	@Test
	void panelsAreWeighedAndDividedIntoRows() {
		SiteMapNode root = node("/", null);
		SiteMapNode wide = node("/wide", root);
		SiteMapNode second = node("/second", root);
		SiteMapNode small = node("/small", root);
		// The hidden node is added to the list without a parent link and is expected to count for
		// nothing.
		root.getChildren().add(new SiteMapNode("hidden", null, "/hidden", false, false));
		SiteMapNode last = node("/last", root);
		for (int i = 0; i < 5; i++) {
			node("/wide/" + i, wide);
			node("/second/" + i, second);
		}

		// 15 is the root, its four visible children, and the ten grandchildren; the hidden node
		// adds nothing.
		assertThat(root.getNodeWeight()).isEqualTo(15);
		assertThat(root.getNodeColspan()).isEqualTo(3);
		// colspans 2, 2, 1 and 1: [2], [2, 1], [1]; the short first row is widened, the last is not
		assertThat(root.getDividedChildNodes()).containsOnlyKeys(1, 2, 3);
		assertThat(root.getDividedChildNodes().get(2)).containsExactly(second, small);
		// Each colspan unit is 4 of the 12 grid columns. The widened first row gives col-md-12,
		// colspans 2 and 1 in the second row give 8 and 4, and the last row keeps 4.
		assertThat(Arrays.asList(wide, second, small, last)).extracting(SiteMapNode::getNodeGridClass)
				.containsExactly("col-md-12", "col-md-8", "col-md-4", "col-md-4");
	}

	@Test
	void panelTypeFollowsTheDepth() {
		SiteMapNode node = node("/1", null);
		StringBuilder types = new StringBuilder(node.getNodePanelType());
		for (int depth = 2; depth <= 5; depth++) {
			node = node("/" + depth, node);
			types.append(' ').append(node.getNodePanelType());
		}
		// Depths 1 and 2 are primary, 3 is secondary, 4 is tertiary, and depth 5 starts again at
		// primary.
		assertThat(types).hasToString("primary primary secondary tertiary primary");
	}

	@Test
	void pathIsOnlineMatchesExactPathsAndPathVariablePrefixes() {
		Set<String> online = Set.of("/eng/reports/search", "/fra/items/{id}");
		// The node path is tried under the language prefixes of the online set. "/items/5" matches
		// "/fra/items/{id}" as a path-variable prefix, but "/reports" and a bare "/items" do not.
		assertThat(node("/reports/search", null).pathIsOnline(online)).isTrue();
		assertThat(node("/items/5", null).pathIsOnline(online)).isTrue();
		assertThat(node("/reports", null).pathIsOnline(online)).isFalse();
		assertThat(node("/items", null).pathIsOnline(online)).isFalse();
	}

	@Test
	void linksCarryTheRequestParametersOnlyForNodesWithQueryParams() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("a", "x", "y'z");
		// Each parameter value becomes a link parameter pair, with its single quote doubled: y'z
		// becomes 'y''z'.
		assertThat(new SiteMapNode("t", null, "/search", true, true).resolveThPath("fra", request))
				.isEqualTo("/fra/search(${'a'}=${'x'},${'a'}=${'y''z'})");
		// node() creates nodes without the query flag, so the request parameters are dropped from
		// the link.
		assertThat(node("/search", null).resolveThPath("eng", request)).isEqualTo("/eng/search");
	}
}
