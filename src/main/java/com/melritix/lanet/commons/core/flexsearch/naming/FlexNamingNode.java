/*
 * Builds a case-insensitive, dot-separated name tree whose nodes may carry an InfoElement, a
 * description and a value example. Nodes are created without a parent by make and are linked only
 * through addChild. addChild sets the parent, keeps children sorted by display name, and merges a
 * child whose lowercase name already exists. getChildAtPath walks a dotted path down through
 * getChild, and getAbsolutePath walks parents back up to rebuild the dotted name.
 */
package com.melritix.lanet.commons.core.flexsearch.naming;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexNamingNode implements Comparable<FlexNamingNode> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set only by addChild; null marks a root, which isRoot and getAbsolutePath rely on.
	 */
	private FlexNamingNode parent;
	private final List<FlexNamingNode> children = new ArrayList<>();
	private final String displayName;
	/**
	 * Lower-case copy used for all name comparisons, so "Src" and "src" count as the same child.
	 */
	private final String lowercaseName;
	private InfoElement<?> infoElement;

	/**
	 * Description of the node.
	 */
	private String description = "";

	/**
	 * Example of the value of the node.
	 */
	private String valueExample = "";

	private static final String DELIM = ".";
	/**
	 * split takes a regex, so the dot must be escaped; an unescaped "." would match every
	 * character.
	 */
	private static final String DELIM_REGEX = "\\.";

	public static FlexNamingNode make(String displayName) {
		return make(displayName, null);
	}

	public static FlexNamingNode make(String displayName, InfoElement<?> infoElement) {
		return new FlexNamingNode(null, displayName, infoElement, null, null);
	}

	public static FlexNamingNode make(String displayName, InfoElement<?> infoElement, String valueExample, String description) {
		return new FlexNamingNode(null, displayName, infoElement, valueExample, description);
	}

	/**
	 * displayName must be non-null because it is lower-cased here. Null description or example
	 * becomes an empty string.
	 */
	private FlexNamingNode(FlexNamingNode parent, String displayName, InfoElement<?> infoElement, String valueExample, String description) {
		this.infoElement = infoElement;
		this.displayName = displayName;
		this.lowercaseName = displayName.toLowerCase();
		this.description = description != null ? description : "";
		this.valueExample = valueExample != null ? valueExample : "";
	}

	public boolean isRoot() {
		return parent == null;
	}

	public FlexNamingNode getParent() {
		return parent;
	}

	public boolean hasChildren() {
		return getChildren().size() > 0;
	}

	public List<FlexNamingNode> getChildren() {
		return children;
	}

	/**
	 * Collects the direct children first, then each child's descendants, so the list holds every
	 * node below this one but not this node.
	 */
	public List<FlexNamingNode> getAllChildren() {
		List<FlexNamingNode> namingNodes = new ArrayList<>(getChildren());
		for (FlexNamingNode child : getChildren()) {
			namingNodes.addAll(child.getAllChildren());
		}
		return namingNodes;
	}

	public boolean hasChild(String displayName) {
		return getChild(displayName) != null;
	}

	/**
	 * A linear scan that returns the first child whose lowercase name matches, or null.
	 */
	public FlexNamingNode getChild(String displayName) {
		final String lowercaseName = displayName.toLowerCase();

		for (final FlexNamingNode aChild : getChildren()) {
			if (aChild.getLowercaseName().equals(lowercaseName)) {
				return aChild;
			}
		}
		return null;
	}

	public boolean hasChildAtPath(String path) {
		FlexNamingNode child = getChildAtPath(path);
		return child != null;
	}

	/**
	 * Trace for "ip.src" on a node with child "ip": the path contains a dot and does not start
	 * with this node's name, so "ip" is looked up and "src" is resolved on it as a direct child. A
	 * path without a dot is a plain child lookup.
	 */
	public FlexNamingNode getChildAtPath(String path) {
		String lowercasePath = path.toLowerCase();
		
		if (!lowercasePath.contains(DELIM)) {
			// no more delims, this is the final child
			return getChild(lowercasePath);
		}
		
		// Lets a path carry this node's own name as a prefix; e.g. a root named "flow" resolves
		// "flow.ip.src" as "ip.src".
		if (lowercasePath.startsWith(getLowercaseName() + DELIM)) {
			// we need to remove the parent node from the path	
			String[] route = lowercasePath.split(DELIM_REGEX);
			List<String> routeList = Arrays.asList(route);
			// Skips the prefix strip when the first segment is empty, as with a leading dot.
			if ((routeList.size() > 0) && !routeList.get(0).isEmpty()) {
				String theRest = lowercasePath.substring(routeList.get(0).length() + DELIM.length());
				return getChildAtPath(theRest);
			}
		}
		
		String[] route = lowercasePath.split(DELIM_REGEX);
		List<String> routeList = Arrays.asList(route);
		
		if ((routeList.size() > 0) && !routeList.get(0).isEmpty()) {
			String aRoute = routeList.get(0);
			String theRest = lowercasePath.substring(aRoute.length() + DELIM.length());
			
			FlexNamingNode firstChild = getChild(aRoute);
			
			if (firstChild != null) {
				return firstChild.getChildAtPath(theRest);
			}
		}
		
		return null;
	}

	/**
	 * Recursive method to validate the node.
	 * It will check each parent up to the root and make sure that there are no loops back to this node
	 * @param nodeToValidate node to check
	 * @return true if the node is valid
	 */
	private boolean isValid(FlexNamingNode nodeToValidate) {
		// Walks from this node up to the root; if the candidate is among them, attaching it would
		// form a loop.
		if (nodeToValidate == this) {
			return false;
		}
		if (!isRoot()) {
			return getParent().isValid(nodeToValidate);
		}
		return true;
	}

	/**
	 * Adds a child to this node.
	 * Also sets the child node's parent to this node.
	 * Also re-sorts the child nodes alphabetically.
	 * @param childNode child to add
	 */
	public void addChild(FlexNamingNode childNode) {
		
		// merge node
		if (hasChild(childNode.getLowercaseName())) {
			// On a name clash the incoming node itself is not attached. Its InfoElement,
			// description and example replace the existing ones only when it carries an
			// InfoElement. Its children are added to the existing node one by one, so they merge
			// the same way.
			FlexNamingNode existingChildNode = getChild(childNode.getLowercaseName());
			String msg = String.format("FlexNamingNode at path [%s] already exists. Merging old node [%s] with new node [%s]", childNode.getAbsolutePath(), existingChildNode, childNode);
			LOGGER.warn(msg);
			
			InfoElement<?> newInfoElement = childNode.getInfoElement();
			List<FlexNamingNode> newChildsChildren = childNode.getChildren();
			
			if (newInfoElement != null) {
				existingChildNode.setInfoElement(newInfoElement);
				
				// apply description and valueExample, assuming we have a newInfoElement
				existingChildNode.description = childNode.description != null ? childNode.description : "";
				existingChildNode.valueExample = childNode.valueExample != null ? childNode.valueExample : "";
			}
			
			for (FlexNamingNode newChild : newChildsChildren) {
				existingChildNode.addChild(newChild);
			}
			return;
		}

		// Rejects a node that is this node or one of its ancestors.
		if (!isValid(childNode)) {
			String msg = "This node is already contained in the parent structure! " + childNode;
			LOGGER.warn(msg);
			return;
		}
		
		childNode.setParent(this);
		children.add(childNode);
		// Re-sorting after each add keeps children in compareTo order.
		Collections.sort(children);
	}

	private void setParent(FlexNamingNode parentNode) {
		parent = parentNode;
	}

	private void setInfoElement(InfoElement<?> infoElement) {
		this.infoElement = infoElement;
	}
	
	public boolean hasInfoElement() {
		return getInfoElement() != null;
	}

	public InfoElement<?> getInfoElement() {
		return infoElement;
	}

	public String getDisplayName() {
		return displayName;
	}

	String getLowercaseName() {
		return lowercaseName;
	}

	public String getDescription() {
		return description;
	}

	public String getValueExample() {
		return valueExample;
	}

	/**
	 * Recurses up to the root; e.g. root "flow", then "ip", then "src" gives "flow.ip.src" in the
	 * original casing.
	 */
	public String getAbsolutePath() {
		String s = "";
		if (!isRoot()) {
			final FlexNamingNode parent = getParent();
			s = parent.getAbsolutePath() + DELIM;
		}
		s += getDisplayName();
		return s;
	}

	public String debug() {
		return getAbsolutePath() + ", " + infoElement;
	}

	public String debugAllChildren() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getAbsolutePath());
		if (isRoot()) {
			sb.append(" [ROOT]");
		}
		for (final FlexNamingNode child : getChildren()) {
			sb.append('\n').append(child.debugAllChildren());
		}
		return sb.toString();
	}

	/**
	 * @return informative string of the node
	 */
	@Override
	public String toString() {
		return "FlexNamingNode[name=" + displayName + ", description=" + description + ", valueExample=" + valueExample
				+ ", infoElement=" + infoElement + ", children=" + children + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final FlexNamingNode o = (FlexNamingNode) obj;
		// Besides the own fields, this compares absolute paths and whole child lists, so it
		// recurses into subtrees. hashCode uses only the four own fields, which keeps it
		// consistent with equals.
		return Objects.equals(displayName, o.displayName) &&
				Objects.equals(description, o.description) &&
				Objects.equals(valueExample, o.valueExample) &&
				Objects.equals(infoElement, o.infoElement) &&
				isRoot() == o.isRoot() &&
				Objects.equals(getAbsolutePath(), o.getAbsolutePath()) &&
				Objects.equals(children, o.children);
	}

	@Override
	public int hashCode() {
		return Objects.hash(displayName, description, valueExample, infoElement);
	}

	/**
	 * @param node node to compare against
	 * @return a value for ordinality comparison between this and the given node.
	 * uses String compareTo on the name.
	 */
	@Override
	public int compareTo(FlexNamingNode node) {
		if (node == null) {
			return 1;
		}
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		return getDisplayName().compareTo(node.getDisplayName());
	}

}
