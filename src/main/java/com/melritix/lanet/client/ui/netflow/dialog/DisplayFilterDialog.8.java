package com.melritix.lanet.client.ui.netflow.dialog;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.DeviceInterfaceResolverCache;
import com.melritix.lanet.netflow.filters.display.components.model.DisplayFilterMutableTreeNode;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterReference;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisplayFilterDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private final NFDisplayFilterRepositorySet repositorySet;

    private volatile UUID selectedFilterUuid;

    private volatile NFDisplayFilterEntry selectedFilterEntry;

    private TreePath currentTreePath;

    private DeviceInterfaceResolverCache deviceInterfaceCache;

    private JComboBox colorMappingComboBox;

    private JComboBox displayFilterComboBox;

    private JTree filterEntriesTree;

    /**
     * Updates the detail controls for a newly selected tree node. The selected entry is stored
     * before the selection setters run, and the editable or enabled state is applied only after
     * all of them.
     */
    private void implementTreeNodeSelection(final Object treeNodeObject, final boolean isLeaf) {
        // Only a leaf settings entry is treated as an editable entry. A settings entry that is not
        // a leaf falls through to the last branch and clears the selection.
        if (treeNodeObject instanceof NFDisplayFilterSettingsEntry && isLeaf) {
            selectedFilterEntry = (NFDisplayFilterSettingsEntry) treeNodeObject;
            setSelectedRemovableReference(false);
        } else if (treeNodeObject instanceof NFDisplayFilterReference) {
            setEntryEditableState(false);
            selectedFilterEntry = (NFDisplayFilterReference) treeNodeObject;
            // A path count of 2 means the node is a direct child of the root. Only those nodes are
            // marked as removable references.
            if (currentTreePath != null && currentTreePath.getPathCount() == 2) {
                setSelectedRemovableReference(true);
            } else {
                setSelectedRemovableReference(false);
            }
        } else {
            setEntryEditableState(false);
            selectedFilterEntry = null;
            if (currentTreePath != null && currentTreePath.getPathCount() == 2) {
                setSelectedRemovableReference(true);
            } else {
                setSelectedRemovableReference(false);
            }
        }

        setFilterEntryActionSelection();
        setIpVersionMatchTypeSelection();
        setColorMappingSelection();
        setProtocolApplicationSelection();
        setIpFilterSelection();
        setDscpFilterSelection();
        setFlowSizeFilterSelection();
        setInterfaceFilterSelection();
        setTcpFlagsFilterSelection();
        setAsnFilterSelection();
        setNextHopFilterSelection();
        setIpv6FlowLabelFilterSelection();
        setMacAddressFilterSelection();
        setVlanIdFilterSelection();
        setCountryFilterSelection();
        // A leaf settings entry takes its own editable flag. Every other node gets the general
        // enabled state instead.
        if (treeNodeObject instanceof NFDisplayFilterSettingsEntry && isLeaf) {
            setEntryEditableState(selectedFilterEntry.isEditable());
        } else {
            setUiEnabledState();
        }
    }

    /**
     * A null filter clears the stored filter id and skips row selection. The color mapping combo
     * box is still rebuilt either way.
     */
    private void resetDisplayFilterComboBoxAndTree(final String selectedFilterName, final NFDisplayFilter selectedFilter) {
        if (selectedFilter != null) {
            selectedFilterUuid = selectedFilter.getAlternateId();
        } else {
            selectedFilterUuid = null;
        }

        DisplayFilterUiUtilities2.initializeComboBox(displayFilterComboBox, "Select a Display Filter", repositorySet.getFilterRepository().getSortedEntriesNameList(),
                selectedFilterName);
        DisplayFilterUiUtilities2.initializeEntriesTree(filterEntriesTree, selectedFilter, repositorySet, deviceInterfaceCache);

        if (selectedFilter != null) {
            final DisplayFilterMutableTreeNode rootNode = (DisplayFilterMutableTreeNode) filterEntriesTree.getModel().getRoot();
            int selectRowIndex = 0;

            // The row index stays 0 unless the root's first child resolves to a row.
            try {
                DisplayFilterMutableTreeNode childNode = (DisplayFilterMutableTreeNode) rootNode.getFirstChild();
                if (childNode != null) {
                    selectRowIndex = filterEntriesTree.getRowForPath(new TreePath(childNode.getPath()));
                    childNode = null;
                }

                while (childNode != null) {
                    childNode = (DisplayFilterMutableTreeNode) childNode.getNextSibling();
                    if (childNode != null) {
                        final Object nodeUserObject = childNode.getUserObject();
                        if (nodeUserObject != null && nodeUserObject instanceof NFDisplayFilterEntry && ((NFDisplayFilterEntry) nodeUserObject).isEditable()) {
                            selectRowIndex = filterEntriesTree.getRowForPath(new TreePath(childNode.getPath()));
                            childNode = null;
                        }
                    }
                }
            } catch (final NoSuchElementException nsee) {
                // the root node has no children
            }

            // The filter's editable state is set before the row selection, so any handling of that
            // selection sees the new state.
            setFilterEditableState(selectedFilter.isEditable());

            filterEntriesTree.setSelectionRow(selectRowIndex);
        }

        initializeColorMappingComboBox();
    }

    /**
     * Reads selectedFilterEntry, so it must run after the tree selection has been updated.
     */
    private void initializeColorMappingComboBox() {
        final DefaultComboBoxModel colorMappingComboBoxModel = new DefaultComboBoxModel();
        // With no selected entry, index 0 selects the first definition.
        byte selectedColorMappingId = 0;
        List<ColorMappingDefinition> definitions = null;

        if (selectedFilterEntry != null) {
            selectedColorMappingId = selectedFilterEntry.getColorMappingId();
            try {
                definitions = ((NFDisplayFilter) repositorySet.getFilterRepository().getEntry(selectedFilterUuid)).getColorMappingDefinitions();
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.error("Display filter " + selectedFilterUuid + " does not exist.");
            }

        }

        // This also covers a failed filter lookup, which only logs the error, so the box always
        // gets the default definitions in that case.
        if (definitions == null) {
            definitions = ColorMappingDefinitionUtils.getDefaultSettings();
        }

        for (final ColorMappingDefinition definition : definitions) {
            colorMappingComboBoxModel.addElement(definition);
        }

        // The color mapping id is used directly as a position in the list. An id past the end
        // gives a null element, which leaves nothing selected.
        colorMappingComboBoxModel.setSelectedItem(colorMappingComboBoxModel.getElementAt(selectedColorMappingId));

        colorMappingComboBox.setModel(colorMappingComboBoxModel);
    }

    private abstract class EnableFilterCheckBoxActionListener implements ActionListener {

        private final FilterOn filterOn;

        private final JCheckBox checkBox;

        /**
         * Both arguments are checked for null here so that actionPerformed can use them without
         * checks.
         */
        public EnableFilterCheckBoxActionListener(final FilterOn filterOn, final JCheckBox checkBox) {
            ValidationUtils.checkNull(filterOn);
            ValidationUtils.checkNull(checkBox);

            this.filterOn = filterOn;
            this.checkBox = checkBox;
        }

        public abstract void enableAction();

        public abstract void disableAction();

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The filter-on set is changed only for an editable settings entry. For any other
            // selection the click changes nothing, but the changed-state check below still runs.
            if (isEntryEditableState() && selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                final NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                if (checkBox.isSelected()) {
                    selectedFilterEntry.getFilterOnSet().add(filterOn);
                    enableAction();
                } else {
                    selectedFilterEntry.getFilterOnSet().remove(filterOn);
                    disableAction();
                }

                triggerSelectedNodeUpdate();
            }

            checkChangedState();
        }
    }
}
