/*
 * Keeps a JTree of application groups in step with edits. Group nodes hang directly under the root
 * node, and definition nodes hang under their group node, each holding the definition as its user
 * object. The methods change the nodes directly rather than going through a tree model, so each
 * one calls updateUI afterward to make the tree redraw.
 */
package com.melritix.lanet.server.core.tech.flow.application.ui.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class ApplicationGroupTree extends JTree {

  private ApplicationGroupTreeNode rootNode;

  public ApplicationGroupTree(ApplicationGroupTreeNode rootNode) {
    super(rootNode);
    this.rootNode = rootNode;
  }

  public void addApplicationGroup(ApplicationGroupDefinition applicationGroupDefinition) {
    ValidationUtils.checkNull(applicationGroupDefinition);
    rootNode.add(new DefaultMutableTreeNode(applicationGroupDefinition));
    // Expands the first visible row, which is the root, so the new group shows without a manual
    // click.
    expandRow(0);
    updateUI();
  }

  public void replaceApplicationGroup(DefaultMutableTreeNode oldGroupDefinition, ApplicationGroupDefinition newGroupDefinition) {
    ValidationUtils.checkNull(oldGroupDefinition);
    // isNodeDescendant is true for the node itself and for any node under the root at any depth. A
    // node from somewhere else is ignored without error.
    if (rootNode.isNodeDescendant(oldGroupDefinition)) {
      oldGroupDefinition.setUserObject(newGroupDefinition);
      updateUI();
    }
  }


  public void removeApplicationGroup(DefaultMutableTreeNode applicationGroupDefinition) {
    ValidationUtils.checkNull(applicationGroupDefinition);
    if (rootNode.isNodeDescendant(applicationGroupDefinition)) {
      rootNode.remove(applicationGroupDefinition);
      updateUI();
    }
  }

  /**
   * There is no descendant check here, so the definition is added to whatever node is passed, even
   * one outside this tree.
   */
  public void addDefinition(DefaultMutableTreeNode applicationGroupDefinitionNode, ApplicationDefinition definition) {
    ValidationUtils.checkNull(applicationGroupDefinitionNode);
    ValidationUtils.checkNull(definition);
    applicationGroupDefinitionNode.add(new DefaultMutableTreeNode(definition));
    updateUI();
  }

  public void removeDefinition(DefaultMutableTreeNode applicationGroupDefinitionNode, DefaultMutableTreeNode definition) {
    ValidationUtils.checkNull(applicationGroupDefinitionNode);
    ValidationUtils.checkNull(definition);
    // A definition node that is not under the given group node is ignored without error.
    if (applicationGroupDefinitionNode.isNodeDescendant(definition)) {
      applicationGroupDefinitionNode.remove(definition);
      updateUI();
    }
  }

}
