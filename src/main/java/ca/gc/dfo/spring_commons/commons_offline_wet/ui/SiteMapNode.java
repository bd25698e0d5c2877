/*
 * Represents one node of a site map tree that views use to build menus, breadcrumbs and panel
 * layouts. Each node holds message keys, a path, display flags, its parent and its children.
 * getNodeWeight and getNodeColspan compute values from the children and cache them, and
 * getDividedChildNodes packs panel children into rows of three columns, sometimes widening one
 * node per row through compColspan. Because these results are cached once computed, children
 * should be attached before any layout getter is first called.
 */
package ca.gc.dfo.spring_commons.commons_offline_wet.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.thymeleaf.extras.springsecurity5.auth.Authorization;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
public class SiteMapNode {
	
	private String titleKey;
	private String descriptionKey;
	private String path; //starts with "/"
	private String roleCheckSpel;
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private String roleCheckExpression;
	private boolean hasQueryParams;
	private boolean showInMenu;
	private boolean showPanel;
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private SiteMapNode parent;
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private List<SiteMapNode> children;
	private Map<Integer, List<SiteMapNode>> dividedChildren;
	private int nodeWeight;
	private int nodeColspan;
	private int compColspan;
	
	public SiteMapNode(String titleKey,String path) {
		this(titleKey,null,path);
	}
	
	public SiteMapNode(String titleKey,String descKey,String path) {
		this(titleKey,descKey,path,false,false,false);
	}
	
	public SiteMapNode(String titleKey,String descKey,String path,boolean hasQueryParams,boolean show) {
		this(titleKey,descKey,path,hasQueryParams,show,show);
	}
	
	public SiteMapNode(String titleKey,String descKey,String path,boolean hasQueryParams,boolean show,boolean showPanel) {
		this(titleKey,descKey,path,null,hasQueryParams,show,showPanel);
	}
	
	/**
	 * A blank role check becomes the literal "true"; otherwise the raw expression is kept in
	 * roleCheckExpression, and roleCheckSpel becomes a call to authExpression that needs variables
	 * named node and authorization where it is evaluated.
	 */
	public SiteMapNode(String titleKey,String descKey,String path,String roleCheckSpel,boolean hasQueryParams,boolean show,boolean showPanel) {
		String theRoleCheckSpel;
		//keep the given role check as expression and replace the SpEL with a call evaluating it
		if(roleCheckSpel==null || roleCheckSpel.trim().length()==0) {
			theRoleCheckSpel = "true";
		} else {
			setRoleCheckExpression(roleCheckSpel);
			// this evaluates the roleCheckExpression through authExpression with the authorization object
			theRoleCheckSpel = "node.authExpression(#authorization, node.roleCheckExpression)";
		}
		setTitleKey(titleKey);
		setDescriptionKey(descKey);
		setPath(path);
		setRoleCheckSpel(theRoleCheckSpel);
		setHasQueryParams(hasQueryParams);
		setShowInMenu(show);
		setShowPanel(showPanel);
		setChildren(new ArrayList<>());
		// A value of -1 marks weight and colspans as not yet computed, and getNodeColspan keeps
		// returning nodeColspan while compColspan stays negative.
		setNodeWeight(-1);
		setNodeColspan(-1);
		setCompColspan(-1);
	}
	
	/**
	 * Used by the SpEL set in roleCheckSpel to evaluate the roleCheckExpression.
	 */
	public boolean authExpression(Authorization auth, String expression) {
		return auth.expression(expression);
	}
	
	public boolean getHasChildren() {
		return getHasChildren(false);
	}
	
	/**
	 * With onlyMenuVisible set, only children shown in the menu that have a non-empty path are
	 * counted; a path made only of spaces still counts.
	 */
	public boolean getHasChildren(boolean onlyMenuVisible) {
		boolean answer;
		if(onlyMenuVisible) {
			answer = getChildren().stream().filter(node -> {
				return node.isShowInMenu() && node.getPath()!=null && node.getPath().length()>0;
			}).collect(Collectors.toList()).size()>0;
		} else {
			answer = getChildren().size()>0;
		}
		return answer;
	}
	
	public boolean getHasPanelChildren() {
		return getChildren().stream().filter(SiteMapNode::isShowPanel).collect(Collectors.toList()).size()>0;
	}
	
	public boolean getHasAParent() {
		return getParent()!=null;
	}
	
	public boolean getHasDescriptionKey() {
		return descriptionKey!=null && descriptionKey.trim().length()>0;
	}
	
	public boolean getHasPath() {
		return path!=null && path.trim().length()>0;
	}
	
	/**
	 * Checks whether a role check SpEL is set
	 */
	public boolean getHasRoleCheckSpel() {
		return roleCheckSpel!=null && roleCheckSpel.trim().length()>0;
	}

	public List<SiteMapNode> getBreadcrumb() {
		LinkedList<SiteMapNode> nodeList = new LinkedList<>();
		SiteMapNode iter = this;
		while(iter!=null) {
			// push adds at the head, so the list runs from the root down to this node; for root >
			// a > b, calling this on b gives [root, a, b].
			nodeList.push(iter);
			iter = iter.getParent();
		}
		return nodeList;
	}
	
	/**
	 * Creates a structure used to split large number of child nodes into rows on the 3-col layout
	 */
	public Map<Integer, List<SiteMapNode>> getDividedChildNodes() {
		// The rows are built once and cached, so later changes to children or colspans are not
		// reflected.
		if(dividedChildren==null) {
			Map<Integer, List<SiteMapNode>> dividedChildMap = new HashMap<>();
			int childCount = 0;
			int row = 1;
			for(SiteMapNode child: getChildren()) {
				if(child.isShowPanel()) {
					// Rows are filled greedily: a child that would push the running total past 3
					// starts a new row, with its own colspan as the new total. With colspans 2, 2,
					// 1 the rows are [2] and [2, 1].
					childCount += child.getNodeColspan();
					if(childCount>3) {
						childCount = child.getNodeColspan();
						row++;
					}
					if(!dividedChildMap.containsKey(row)) {
						dividedChildMap.put(row, new ArrayList<>());
					}
					dividedChildMap.get(row).add(child);
				}
			}
			
			int childMapCount = 0;
			for(Integer r: dividedChildMap.keySet()) {
				List<SiteMapNode> nodeRow = dividedChildMap.get(r);
				childMapCount++;
				int totalConsumedColspan = nodesConsumeColspan(nodeRow);
				// Each row except the last one visited that leaves columns free has its heaviest
				// node widened to fill the row; in the example, row one's node grows from 2 to 3.
				// Rows are only created when a child is added, so the max below always finds a
				// node.
				if(totalConsumedColspan<3 && childMapCount<dividedChildMap.size()) {
					SiteMapNode selectedNode = nodeRow.stream().max(Comparator.comparing(SiteMapNode::getNodeWeight)).get();
					int colspanRemaining = 3 - totalConsumedColspan;
					selectedNode.setCompColspan(selectedNode.getNodeColspan()+colspanRemaining);
				}
			}
			
			dividedChildren = dividedChildMap;
		}
		return dividedChildren;
	}
	
	private int nodesConsumeColspan(List<SiteMapNode> nodeList) {
		return nodeList.stream().mapToInt(SiteMapNode::getNodeColspan).sum();
	}
	
	public String resolveThPath(String pageLang,HttpServletRequest request) {
		// pageLang is put in front of the path, e.g. "eng" and "/search" give "/eng/search".
		StringBuilder thPath = new StringBuilder("/"+pageLang+path);
		if(hasQueryParams) {
			Map<String, String[]> params = request.getParameterMap();
			if(params.size()>0) {
				thPath.append("(");
				// Each parameter value becomes one name=value pair with both sides as quoted
				// literals, so a parameter with two values yields two pairs. For q=a'b the result
				// is "/eng/search(${'q'}=${'a''b'})".
				thPath.append(params.keySet().stream().map(name -> {
					return Arrays.stream(params.get(name)).map(value -> {
						return "${'"+toExpressionLiteral(name)+"'}=${'"+toExpressionLiteral(value)+"'}";
					}).collect(Collectors.joining(","));
				}).collect(Collectors.joining(",")));
				thPath.append(")");
			}
		}
		return thPath.toString();
	}
	
	/**
	 * Escapes text for use inside a single-quoted expression string literal
	 */
	private String toExpressionLiteral(String text) {
		// Doubling a single quote keeps it inside the literal, and a null becomes an empty string.
		return text==null ? "" : text.replace("'", "''");
	}
	
	public boolean pathIsOnline(Set<String> onlinePaths) {
		// This is true if any converted online path matches this node. A node with a null path
		// matches any entry, and an empty set always gives false.
		return onlinePaths.stream().map(this::convertOnlinePathForComparison).filter(this::filterOnlinePath).collect(Collectors.toList()).size()>0;
	}
	
	private String convertOnlinePathForComparison(String onlinePath) {
		String converted;
		//first, remove path variables (everything from the first "{")
		if(onlinePath.contains("{")) {
			// Example: "/eng/items/{id}" is cut to "/eng/items/", loses its language part to
			// become "/items/", and differs from "/items/{id}", so it returns "@/items/" for a
			// prefix match.
			converted = onlinePath.substring(0, onlinePath.indexOf("{"));
		} else {
			converted = onlinePath;
		}
		//second, take off "/eng" and "/fra" from paths with "/eng" or "/fra" in them for converted and originalWithoutLang strings
		converted = converted.contains("/eng") || converted.contains("/fra") ? converted.replaceAll("/eng/", "/").replaceAll("/fra/","/") : converted;
		String originalWithoutLang = onlinePath.contains("/eng") || onlinePath.contains("/fra") ? onlinePath.replaceAll("/eng/", "/").replaceAll("/fra/","/") : onlinePath;
		//third, prefix @ symbol to indicate a prefix comparison when path variables were removed, otherwise use exact comparison
		if(!converted.equals(originalWithoutLang)) {
			converted = "@"+converted;
		}
		return converted;
	}
	
	private boolean filterOnlinePath(String onlinePath) {
		boolean answer = true;
		if(path!=null) {
			if(onlinePath.startsWith("@")) {
				answer = path.startsWith(onlinePath.substring(1));
			} else {
				answer = path.equals(onlinePath);
			}
		}
		return answer;
	}
	
	public int getNodeWeight() {
		if(nodeWeight<0) {
			List<SiteMapNode> children = getChildren();
			
			// The weight is 1 plus the weights of children shown as panels, computed recursively;
			// a node with two panel leaves weighs 3.
			int weight = 1;
			for(SiteMapNode child: children) {
				if(child.isShowPanel()) {
					weight += child.getNodeWeight();
				}				
			}
			
			nodeWeight = weight;
		}
		return nodeWeight;
	}
	
	public int getNodeColspan() {
		if(nodeColspan<0) {
			int nc = 1;
			// A weight above 9 spans 3 columns, a weight from 6 to 9 spans 2, and anything lower
			// spans 1. Once compColspan is set, that widened value is returned instead.
			int weight = getNodeWeight();
			if(weight>9) {
				nc = 3;
			} else if(weight>5) {
				nc = 2;
			}
			nodeColspan = nc;
		}
		return compColspan<0 ? nodeColspan : compColspan;
	}
	
	/**
	 * Gridsystem using 12 cols
	 */
	public String getNodeGridClass() {
		int nodeColspan = getNodeColspan();
		int cols;
		// Each column of the 3-column layout takes 4 of the 12 grid columns.
		switch(nodeColspan) {
		case 3:
			cols = 12;
			break;
		case 2:
			cols = 8;
			break;
		case 1:
			cols = 4;
			break;
		default:
			cols = 4;
		}
		return "col-md-"+cols;
	}
	
	/**
	 * Levels 1 and 2 are primary, level 3 is secondary, level 4 is tertiary; deeper levels start over
	 * @return String
	 */
	public String getNodePanelType() {
		String nodePanelType;
		SiteMapNode nodeToEval = this;
		int levelCount = 0;
		// The loop counts nodes from this one up to the root and wraps back to 1 after passing 4.
		// A node at depth 5 therefore counts as 1 and is primary, and one at depth 7 counts as 3
		// and is secondary.
		while(nodeToEval!=null) {
			levelCount++;
			nodeToEval = nodeToEval.getParent();
			if(levelCount>4) {
				levelCount=1;
			}
		}
		if(levelCount==4) {
			nodePanelType = "tertiary";
		} else if(levelCount==3) {
			nodePanelType = "secondary";
		} else {
			nodePanelType = "primary";
		}
		return nodePanelType;
	}
}
