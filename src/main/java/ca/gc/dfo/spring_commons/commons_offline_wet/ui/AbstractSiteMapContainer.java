/*
 * Builds a site map tree once, when Spring has injected the properties, and looks nodes up by
 * their path. afterPropertiesSet makes the root, adds the account, sitemap and help nodes, then
 * the nodes from the subclass's populateNodes, then the local tools and logout nodes, so children
 * keep that order. Every added node is also indexed by path, and unknown paths resolve to the
 * root.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.ui;

import ca.gc.dfo.spring_commons.commons_offline_wet.controllers.AbstractTemplateController;
import ca.gc.dfo.spring_commons.commons_offline_wet.controllers.LocalToolsController;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;

public abstract class AbstractSiteMapContainer implements InitializingBean {

    private SiteMapNode rootNode;
    /**
     * Holds every node passed to addNode but not the root; a second node with the same path
     * replaces the first here while both stay in the tree.
     */
    private Map<String, SiteMapNode> pathToNodeMap;
    
    @Autowired
    private Environment env;
    @Autowired @Qualifier("homePath")
    private String homePath;
    
    @Override
    public void afterPropertiesSet() {
        rootNode = initRootNode();
        rootNode.setNodeColspan(3);
        // Created before any addNode call, since addNode writes to it; subclasses can call addNode
        // from populateNodes.
        pathToNodeMap = new HashMap<>();
        
        setupNonMenuNodes();
        populateNodes();
        setupLocalToolsNodes();
        setupLogoutNode();
        rootNode.getNodeWeight(); // Trigger weight calc
    }
    
    protected SiteMapNode initRootNode() {
        return new SiteMapNode("page.home", "page.home.desc", homePath);
    }
    
    private void setupNonMenuNodes() {
        // The account and help nodes are added only when their properties are set.
        if (env.getProperty("info.app.account-path") != null) {
            addNode(new SiteMapNode("template.account.link", env.getProperty("info.app.account-path")));
        }
        
        addNode(new SiteMapNode("template.sitemap.link", AbstractTemplateController.SITEMAP_PATH));
        
        if (env.getProperty("info.app.help-path") != null) {
            addNode(new SiteMapNode("template.help.link", env.getProperty("info.app.help-path")));
        }
    }
    
    protected abstract void populateNodes();
    
    private void setupLocalToolsNodes() {
        // Defaults to true; Boolean.valueOf gives true only for "true" in any case, so a value
        // such as "yes" turns the tools off.
        Boolean setupLocalTools = Boolean.valueOf(this.env.getProperty("info.app.local-tools.enabled", "true"));
        
        if (setupLocalTools) {
            final SiteMapNode homeNode = getRootNode();
            // The import and export nodes hang under this tools node rather than the root.
            final SiteMapNode localTools = addNode(new SiteMapNode("ow.page.local_tools", "ow.page.local_tools.desc", AbstractTemplateController.TOOLS_PATH, false, true), homeNode);

            addNode(new SiteMapNode("ow.page.local_tools.import", "ow.page.local_tools.import.desc", LocalToolsController.TOOLS_IMPORT_PATH, false, true), localTools);
            addNode(new SiteMapNode("ow.page.local_tools.export", "ow.page.local_tools.export.desc", LocalToolsController.TOOLS_EXPORT_PATH, false, true), localTools);
        }
    }
    
    private void setupLogoutNode() {
        // The node's path is always "/logout"; the property only decides whether it is added.
        if (this.env.getProperty("e-access.logout-url") != null) {
            final SiteMapNode homeNode = getRootNode();

            addNode(new SiteMapNode("ow.page.logout", "ow.page.logout.desc", "/logout", false, true), homeNode);
        }
    }
    
    public SiteMapNode getRootNode() {
        return this.rootNode;
    }
    
    protected SiteMapNode addNode(SiteMapNode newNode) {
        return addNode(newNode, this.rootNode);
    }
    
    /**
     * With several parents the node joins each one's children, but setParent runs per parent, so
     * the last one becomes its parent. With none it is only indexed.
     */
    protected SiteMapNode addNode(SiteMapNode newNode, SiteMapNode... parentNodes) {
        if (parentNodes != null && parentNodes.length > 0) {
            for (SiteMapNode parentNode: parentNodes) {
                parentNode.getChildren().add(newNode);
                newNode.setParent(parentNode);
            }
        }
        
        this.pathToNodeMap.put(newNode.getPath(), newNode);

        return newNode;
    }
    
    public SiteMapNode resolveNodeByPath(String path) {
        // Null or an unregistered path returns the root node, never null.
        return (path != null && this.pathToNodeMap.containsKey(path)) ? this.pathToNodeMap.get(path) : rootNode;
    }
}
