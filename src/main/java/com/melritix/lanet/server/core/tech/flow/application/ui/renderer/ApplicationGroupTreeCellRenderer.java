package com.melritix.lanet.server.core.tech.flow.application.ui.renderer;

import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the application group tree of {@code ManageApplicationGroupDialog}: a group node shows
 * the group name (bold for business critical groups) with a folder icon, a definition node shows
 * its value and the flow field it matches, with a leaf icon. The root has no label of its own.
 */
public class ApplicationGroupTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        Object userObject = (value instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) value).getUserObject() : value;

        String text;
        String toolTip = null;
        boolean bold = false;
        boolean groupNode = false;
        if (userObject instanceof ApplicationGroupDefinition) {
            ApplicationGroupDefinition group = (ApplicationGroupDefinition) userObject;
            text = group.getKey().getApplicationGroupName();
            bold = group.isBusinessCritical();
            groupNode = true;
            int count = group.getDefinitions().size();
            toolTip = text + " (" + count + (count == 1 ? " application" : " applications") + (bold ? ", business critical)" : ")");
        } else if (userObject instanceof ApplicationDefinition) {
            ApplicationDefinition<?> definition = (ApplicationDefinition<?>) userObject;
            text = String.valueOf(definition.getValue());
            if (definition.getInfoElement() != null) {
                toolTip = definition.getInfoElement().getName() + ": " + text;
            }
        } else if (value instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) value).isRoot()) {
            text = "Application Groups";
            groupNode = true;
        } else {
            text = userObject != null ? userObject.toString() : "";
        }

        // A group without applications is still a group: show it as a folder, not as a leaf.
        boolean renderAsLeaf = leaf && !groupNode;
        JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, text, selected, expanded, renderAsLeaf, row, hasFocus);
        if (groupNode && leaf) {
            label.setIcon(UIManager.getIcon("Tree.closedIcon"));
        }
        Font font = tree.getFont();
        if (font != null) {
            label.setFont(bold ? font.deriveFont(Font.BOLD) : font.deriveFont(Font.PLAIN));
        }
        label.setToolTipText(toolTip);
        return label;
    }
}
