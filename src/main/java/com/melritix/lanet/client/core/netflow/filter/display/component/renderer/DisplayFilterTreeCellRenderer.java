/*
 * Renders rows of a display-filter tree. For a row directly under the root that holds an
 * NFDisplayFilterEntry, it builds a separate DefaultTreeCellRenderer whose icons are a colour
 * swatch from the colour definitions, and hide filters are forced to the last definition. Every
 * other row uses this renderer's default look. The colour list and the repository set given to the
 * constructor are consulted each time a row is painted, and reference entries get an explanatory
 * tooltip.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.renderer;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.DisplayFilterMutableTreeNode;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterReference;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisplayFilterTreeCellRenderer extends DefaultTreeCellRenderer {
    private static final Logger LOGGER = LogManager.getLogger();

    private final List<ColorMappingDefinition> colorDefinitions;
    private final NFDisplayFilterRepositorySet displayFilterRepositorySet;

    /**
     * Both arguments must be non-null. colorDefinitions is indexed by each entry's colour mapping
     * id, so it needs an element for every id in use, and its last element is the colour for
     * hidden filters.
     */
    public DisplayFilterTreeCellRenderer(List<ColorMappingDefinition> colorDefinitions,
                                         NFDisplayFilterRepositorySet displayFilterRepositorySet) {
        ValidationUtils.checkNull(colorDefinitions);
        ValidationUtils.checkNull(displayFilterRepositorySet);
        this.colorDefinitions = colorDefinitions;
        this.displayFilterRepositorySet = displayFilterRepositorySet;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // Can be null, for example when the row lies outside the tree's current rows; both
        // branches test it before use.
        TreePath treePath = tree.getPathForRow(row);

        // A path count of 2 means the root plus one child, so only top-level filter entries get
        // the colour swatch.
        if (value instanceof DisplayFilterMutableTreeNode && treePath != null && treePath.getPathCount() == 2) {

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

            NFDisplayFilterEntry entry = null;
            if (node.getUserObject() instanceof NFDisplayFilterEntry) {
                entry = (NFDisplayFilterEntry) ((DefaultMutableTreeNode) value).getUserObject();
            }

            if (entry != null) {

                // A fresh renderer per call keeps the swatch icons off this renderer, whose own
                // icons stay the defaults for all other rows.
                DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();

                byte colorMappingId = entry.getColorMappingId();

                // Hide filters are recognised in two ways: a settings entry whose action is HIDE,
                // or a reference whose uuid the repository set reports as a hide filter.
                if ((entry instanceof NFDisplayFilterSettingsEntry && ((NFDisplayFilterSettingsEntry) entry).getFilterEntryAction().equals(FilterEntryAction.HIDE)) ||
                        entry instanceof NFDisplayFilterReference && displayFilterRepositorySet.isHideFilter(((NFDisplayFilterReference) entry).getUuid())) {
                    // Example: with five colour definitions, a hidden filter uses index 4 whatever
                    // its own mapping id is.
                    colorMappingId = (byte) (colorDefinitions.size() - 1);
                }

                ColorIcon colorIcon = new ColorIcon(colorDefinitions.get(colorMappingId).getColor());
                cellRenderer.setClosedIcon(colorIcon);
                cellRenderer.setOpenIcon(colorIcon);
                cellRenderer.setLeafIcon(colorIcon);

                // Copies this renderer's colours so the new component matches the rest of the
                // tree; the selection background is left at the new renderer's default.
                cellRenderer.setBackgroundNonSelectionColor(getBackgroundNonSelectionColor());
                cellRenderer.setTextNonSelectionColor(getTextNonSelectionColor());

                cellRenderer.setTextSelectionColor(getTextSelectionColor());

                // Called after the icons and colours are set, so the component it configures shows
                // them.
                cellRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

                if (entry instanceof NFDisplayFilterReference) {
                    cellRenderer.setToolTipText("This is a referenced filter. To edit, select this filter from the Filter drop down.");
                }

                return cellRenderer;
            }
        }

        // Also reached for top-level rows whose user object is not an NFDisplayFilterEntry, and
        // for values that are not DisplayFilterMutableTreeNode.
        Component defaultCellRenderer = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        // Rows deeper than the top level get the referenced-filter tooltip, other rows none.
        if (defaultCellRenderer instanceof JComponent) {
            ((JComponent) defaultCellRenderer).setToolTipText(treePath != null && treePath.getPathCount() > 2
                    ? "This is a referenced filter. To edit, select this filter from the Filter drop down." : null);
        }

        return defaultCellRenderer;
    }
}
