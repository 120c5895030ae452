/*
 * Adds dotted paths to a FlexNamingTree's root node. Missing intermediate nodes are created, and
 * the InfoElement, example and description are attached to the last segment. All addChild
 * overloads funnel into the five-argument form. That form also records a preferred path on the
 * tree for an InfoElement when the caller marks it preferred or when the tree has none for it yet.
 */
package com.melritix.lanet.commons.core.flexsearch.naming;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builder class to provide the conveniency of manual building of tree structures.
 */
public class FlexNamingTreeBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	private FlexNamingTree tree;
	private FlexNamingNode root;
	private String rootName;
	private String rootLowercaseName;

	private static final String DELIMITER = ".";
	private static final String REGEX_DELIMITER = "\\.";

	public FlexNamingTreeBuilder(FlexNamingTree tree) {
		ValidationUtils.checkNull(true);
		LOGGER.info("Creating flex naming tree: " + tree);
		this.tree = tree;
		root = this.tree.getRootNode();
		rootName = root.getDisplayName();
		rootLowercaseName = root.getLowercaseName();
	}

	public FlexNamingTree getTree() {
		return tree;
	}

	public FlexNamingNode getRoot() {
		return root;
	}

	public void addChild(String path) {
		addChild(path, null);
	}

	public void addChild(String path, InfoElement<?> infoElement) {
		addChild(path, infoElement, false);
	}

	public void addChild(String path, InfoElement<?> infoElement, String exampleValue) {
		addChild(path, infoElement,exampleValue, false);
	}

	public void addChild(String path, InfoElement<?> infoElement, boolean isPreferredPath) {
		addChild(path, infoElement,null, null, isPreferredPath);
	}
	
	public void addChild(String path, InfoElement<?> infoElement, String valueExample, boolean isPreferredPath) {
		addChild(path, infoElement,valueExample, null, isPreferredPath);
	}
	
	public void addChild(String path, InfoElement<?> infoElement, String valueExample, String description, boolean isPreferredPath) {
		ValidationUtils.checkNull(path);
		String lowercasePath = path.toLowerCase();
		
		// The preferred path is stored with the root's casing prefixed exactly once; e.g. for root
		// "Flow", both "flow.ip.src" and "ip.src" are stored as "Flow.ip.src".
		if (infoElement != null && (isPreferredPath || tree.getPreferredPathForInfoElement(infoElement) == null)) {
			String temp = lowercasePath;
			if (!temp.startsWith(rootLowercaseName + DELIMITER)) {
				temp = rootName + DELIMITER + path;
			} else {
				temp = rootName + DELIMITER + path.substring((rootName + DELIMITER).length(), path.length()); //make sure the preferred path's root name uses the root node's casing
			}
			tree.addPreferredPath(infoElement, temp);
		}
		
		// Drops a leading root name, matched case-insensitively, so the walk below starts under
		// the root.
		if (lowercasePath.startsWith(rootLowercaseName + DELIMITER)) {
			path = path.substring((rootName + DELIMITER).length(), path.length());
		}
		
		if (!path.contains(DELIMITER)) {
			root.addChild(FlexNamingNode.make(path, infoElement, valueExample, description));
			return;
		}
		

		String[] route = path.split(REGEX_DELIMITER);

		FlexNamingNode currentNode = root;
		String aRoute = null;
		// Each segment but the last reuses an existing child or creates a bare node, and the last
		// segment is only remembered in aRoute. E.g. "ip.src" with no "ip" child creates "ip" and
		// then adds "src" below it.
		for (int i = 0; i < route.length; i++) {
			aRoute = route[i];
			FlexNamingNode temp = currentNode.getChild(aRoute);
			if (temp != null && i + 1 < route.length) {
				currentNode = temp;
			} else {
				if (i + 1 < route.length) {
					final FlexNamingNode newNode = FlexNamingNode.make(aRoute);
					currentNode.addChild(newNode);
					currentNode = newNode;
				}
			}
		}

		if (aRoute != null && !aRoute.isEmpty()) {
			// Going through FlexNamingNode.addChild means an existing node of this name is merged
			// rather than duplicated.
			currentNode.addChild(FlexNamingNode.make(aRoute, infoElement, valueExample, description));
		}

	}

}
