package com.melritix.lanet.commons.core.flexsearch.naming;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class is mostly a wrapper for a FlexNamingNode with a reference to the root node.
 */
public class FlexNamingTree {

	private static final Logger LOGGER = LogManager.getLogger();

	public final String treeName;
	public final FlexNamingNode rootNode;
	/**
	 * Maps each info element to one path prefixed with the tree name. A later put replaces the
	 * earlier path.
	 */
	public Map<InfoElement<?>, String> preferredPaths = new HashMap<>();

	private static final String DELIM = ".";

	/**
	 * Tree constructor which will create a root node from String
	 * @param rootNodeName root node name
	 */
	public FlexNamingTree(String rootNodeName) {
		treeName = rootNodeName;
		rootNode = FlexNamingNode.make(rootNodeName);
	}

	/**
	 * Tree constructor which will attach the supplied node as the root node
	 * @param rootNode root node for the tree
	 */
	public FlexNamingTree(FlexNamingNode rootNode) {
		ValidationUtils.checkNull(rootNode);
		treeName = rootNode.getDisplayName();
		this.rootNode = rootNode;
	}

	public String getName() {
		return treeName;
	}

	public FlexNamingNode getRootNode() {
		return rootNode;
	}

	/**
	 * The leading tree name in path is optional, because the root node strips its own name.
	 */
	public boolean hasChildAtPath(String path) {
		return rootNode.hasChildAtPath(path);
	}

	public FlexNamingNode getChildAtPath(String path) {
		return rootNode.getChildAtPath(path);
	}

	public boolean hasInfoElementAtPath(String path) {
		FlexNamingNode node = getChildAtPath(path);

		if (node != null) {
			return node.hasInfoElement();
		}

		return false;
	}

	public InfoElement<?> getInfoElementAtPath(String path) {
		FlexNamingNode node = getChildAtPath(path);

		if (node != null) {
			return node.getInfoElement();
		}

		return null;
	}

	/**
	 * @param infoElementId info element ID
	 * @return the preferred path given an info element ID (with tree's name prefixed). If the id does not exist, null is returned
	 */
	public String getPreferredPathForInfoElement(InfoElementId infoElementId) {
		// Ids are looked up only in the SNMP info element map. An id missing there returns null
		// even when the tree holds that element.
		InfoElement<?> ie = SnmpInfoElements.getInfoElementMap().get(infoElementId);
		if (ie != null) {
			return getPreferredPathForInfoElement(ie);
		} else {
			return null;
		}
	}

	/**
	 * @param infoElement info element
	 * @return the preferred path given an info element (with tree's name prefixed). If the id does not exist, null is returned
	 */
	public String getPreferredPathForInfoElement(InfoElement<?> infoElement) {
		ValidationUtils.checkNull(infoElement);
		String path = preferredPaths.get(infoElement);
		if (path == null) {
			return null;
		}
		return path;
	}

	/**
	 * 
	 * @param infoElement - info element to use as key
	 * @param preferredPath - preferred path to use when getting an info element reference
	 */
	void addPreferredPath(InfoElement<?> infoElement, String preferredPath) {
		// Null or empty arguments are ignored silently. Otherwise any existing path for the
		// element is replaced.
		if (infoElement == null)
		{
			return;
		}
		else if (preferredPath == null)
		{
			return;
		}
		else if (preferredPath.isEmpty()) {
			return;
		}
		
		preferredPaths.put(infoElement, preferredPath);
	}

	/**
	 * Method returns all the children starting from (and not including) an endpoint within the tree.
	 * An endpoint is a "path" within the tree and not necessarily a leaf in the tree.
	 * @param path string path
	 * @return list of FlexNamingNode, all the children starting at the specified path
	 */
	public List<FlexNamingNode> getAllChildrenStartingFromPath(String path) {
		return getAllChildrenStartingFromPath(path, false);
	}

	/**
	 * Method returns all the children starting from an endpoint within the tree.
	 * This can optionally include the end node as well as it's childen.
	 * An endpoint is a "path" within the tree and not necessarily a leaf in the tree.
	 * @param path string path
	 * @param includeLastNodeInPath if it's true, we will include lastElement too
	 * @return list of FlexNamingNode, all the children starting at the specified path
	 */
	public List<FlexNamingNode> getAllChildrenStartingFromPath(String path, boolean includeLastNodeInPath) {
		List<FlexNamingNode> allFlowChildren = new ArrayList<>();
		if (path == null || path.isEmpty()) {
			LOGGER.debug("path is null or empty... returning empty list");
			return allFlowChildren;
		}
		FlexNamingNode node = null;
		
		// A single trailing "." is dropped, so "flow.a." resolves like "flow.a".
		if (path.endsWith(DELIM)) {
			path = path.substring(0, path.length() - DELIM.length());
		}
		
		// The bare tree name, in any case, selects the root node itself.
		if (path.toString().equalsIgnoreCase(treeName)) {
			node = rootNode;
		} else {
			if (path.startsWith(treeName + DELIM) && path.startsWith(treeName + DELIM)) {
				path = path.substring((treeName + DELIM).length());
			}
			node = rootNode.getChildAtPath(path.toString());
		}
		
		if (node != null) {
			// When includeLastNodeInPath is true, the resolved node comes first in the list. An
			// unknown path yields an empty list.
			if (includeLastNodeInPath) {
				allFlowChildren.add(node);
			}
			allFlowChildren.addAll(node.getAllChildren());
		}

		return allFlowChildren;
	}

	@Override
	public String toString() {
		return "FlexNamingTree[treeName=" + treeName + ", rootNode=" + rootNode + ", preferredPaths=" + preferredPaths + "]";
	}

}
