/*
 * Builds the root of the application group tree from a map of group definitions. Only groups whose
 * key type equals the APPLICATIONS type name get a child node. Each such node gets one child per
 * distinct definition value, ordered by the primary collator. When several definitions share a
 * value, only the first one met in the group's definition order is kept. So a group holding "ssh"
 * twice and "http" once shows two children, "http" then "ssh".
 */
package com.melritix.lanet.server.core.tech.flow.application.ui.model;

import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ApplicationGroupTreeNode extends DefaultMutableTreeNode {
	
	public ApplicationGroupTreeNode(TreeNode rootNode, Map<ApplicationGroupKey, ApplicationGroupDefinition> def) {
		// The passed node becomes this node's user object, which is what the tree shows for the
		// root.
		super(rootNode);
		for (ApplicationGroupDefinition applicationGroup : def.values()) {
			if (applicationGroup.getKey().getType().equals(ApplicationGroupKey.Type.APPLICATIONS.getTypeName())) {
				DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(applicationGroup);
				add(groupNode);
				Set<String> appNames = new HashSet<>();
				for (ApplicationDefinition definition : applicationGroup.getDefinitions()) {
					appNames.add(definition.getValue().toString());
				}
				List<String> sortedAppNames = new ArrayList<>(appNames);
				Collections.sort(sortedAppNames, Utils.getPrimaryCollator());
				List<String> addedApps = new ArrayList<>();
				for (String app : sortedAppNames) {
					for (ApplicationDefinition definition : applicationGroup.getDefinitions()) {
						// Each name appears once in the sorted list, so addedApps keeps only the
						// first definition with that value and drops later duplicates.
						if (app.equals(definition.getValue().toString()) && !addedApps.contains(definition.getValue().toString())) {
							addedApps.add(definition.getValue().toString());
							groupNode.add(new DefaultMutableTreeNode(definition));
						}
					}
				}
			}
		}
	}
	
}
