/*
 * Swing tree node that computes its label from its user object, using the root filter, the filter
 * repository set and the device/interface cache. Settings entries are rendered by
 * NFDisplayFilterSettingsEntry.getEntryString, and filter references by looking up the referenced
 * filter's name. Only direct children of the root prefix their label with a color mapping. When
 * any of the three collaborators is null, or the user object is of another type, the default
 * DefaultMutableTreeNode text is used.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisplayFilterMutableTreeNode extends DefaultMutableTreeNode {

    private static final Logger LOGGER = LogManager.getLogger();

    private final NFDisplayFilter rootFilter;
    private final NFDisplayFilterRepositorySet displayFilterRepositorySet;
    private final DeviceInterfaceResolverCache deviceInterfaceResolverCache;

    public DisplayFilterMutableTreeNode(Object userObject, NFDisplayFilter rootFilter, NFDisplayFilterRepositorySet displayFilterRepositorySet, DeviceInterfaceResolverCache deviceInterfaceResolverCache) {
        super(userObject);
        this.rootFilter = rootFilter;
        this.displayFilterRepositorySet = displayFilterRepositorySet;
        this.deviceInterfaceResolverCache = deviceInterfaceResolverCache;
    }

    @Override
    public String toString() {
        // A path of length 2 means the root plus this node, which is the only depth where color
        // labels appear.
        TreeNode[] path = super.getPath();

        if (displayFilterRepositorySet != null && deviceInterfaceResolverCache != null && rootFilter != null) {
            if (super.getUserObject() instanceof NFDisplayFilterSettingsEntry) {
                NFDisplayFilterSettingsEntry entry = (NFDisplayFilterSettingsEntry) super.getUserObject();
                // Nodes deeper than the first level pass a null color mapping to getEntryString.
                ColorMappingDefinition colorMappingDefinition = null;
                // Only direct children of the root show their color mapping; hidden entries use the last one
                if (path != null && path.length == 2) {
                    byte colorMappingId = entry.getColorMappingId();
                    if (entry.getFilterEntryAction().equals(FilterEntryAction.HIDE)) {
                        // With four color mapping definitions, a hidden entry uses id 3.
                        colorMappingId = (byte) (rootFilter.getColorMappingDefinitions().size() - 1);
                    }
                    colorMappingDefinition = rootFilter.getColorMappingDefinition(colorMappingId);
                }
                return NFDisplayFilterSettingsEntry.getEntryString(
                        entry,
                        colorMappingDefinition,
                        displayFilterRepositorySet.getDefinitionRepository(),
                        deviceInterfaceResolverCache);
            } else if (super.getUserObject() instanceof NFDisplayFilterReference) {
                NFDisplayFilterReference reference = (NFDisplayFilterReference) super.getUserObject();
                try {
                    // The reference is resolved by UUID on every call to toString, so the label
                    // follows renames of the referenced filter.
                    NFDisplayFilter referencedFilter = displayFilterRepositorySet.getFilterRepository().getEntry(reference.getUuid());
                    if (path != null && path.length == 2) {
                        byte colorMappingId = reference.getColorMappingId();
                        // Hiding here is decided by the repository set's isHideFilter for the
                        // referenced UUID, not by an action stored on the reference.
                        if (displayFilterRepositorySet.isHideFilter(reference.getUuid())) {
                            colorMappingId = (byte) (rootFilter.getColorMappingDefinitions().size() - 1);
                        }
                        ColorMappingDefinition definition = rootFilter.getColorMappingDefinition(colorMappingId);
                        // Produces, for example, "[label] Referenced Filter: name".
                        return "[" + definition.getLabel() + "] Referenced Filter: " + referencedFilter.getName();
                    } else {
                        return "Referenced Filter: " + referencedFilter.getName();
                    }
                } catch (EntryDoesNotExistException ednee) {
                    // An unresolved UUID is logged and the node shows an empty label instead of
                    // throwing.
                    LOGGER.error("Cannot find " + ((NFDisplayFilterReference) super.getUserObject()).getUuid());
                    return "";
                }
            }
        }

        return super.toString();
    }
}
