/*
 * Swing helpers for the display filter screens: a confirmation dialog that shows a message above a
 * sorted list of names, filling and refreshing name combo boxes of two kinds, and building the
 * entries tree of a display filter. The tree is built by recursion, where referenced filters
 * become nested branches with read-only copies of their entries. Each rebuild replaces the tree
 * model, which drops its expansion state. So the regenerate methods first record the selected and
 * expanded row numbers, shift them to match the inserted or removed entry, and restore them after
 * the rebuild. reconcileUpdatedDisplayFilterSettings brings a view's stored filter selection and
 * its combo box in line after filters change, and getDisplayFilter loads a filter with a fallback
 * to the no-filtering filter.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.jidesoft.combobox.AbstractComboBox;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.filter.display.component.renderer.DisplayFilterTreeCellRenderer;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.DeviceInterfaceResolverCache;
import com.melritix.lanet.netflow.filters.display.components.model.DisplayFilterMutableTreeNode;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterReference;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods and a logger, so callers share no mutable state through it.
 */
public class DisplayFilterUiUtilities2 {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Builds a panel with the wrapped message on top and the names below it in a scrolling list,
     * then hands it to SDFConfirmDialog and returns that dialog's result unchanged. An empty title
     * or message, or a null list, is rejected before anything is built.
     */
    public static int showConfirmationListDialog(Container parent, String title, String message,
            List<String> nameList) {
        ValidationUtils.checkEmptyString(title);
        ValidationUtils.checkEmptyString(message);
        ValidationUtils.checkNull(nameList);
        // Sorts the caller's list in place, so the caller sees it reordered afterwards; an
        // unmodifiable list makes Collections.sort throw UnsupportedOperationException.
        Collections.sort(nameList);
        JPanel messagePanel = new JPanel();
        JList list = new JList();
        list.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
        DefaultListModel listModel = new DefaultListModel();
        for (final String name : nameList) {
            listModel.addElement(name);
        }
        list.setModel(listModel);
        JScrollPane listScrollPane = new JScrollPane();
        listScrollPane.setViewportView(list);
        JTextArea messageBox = new JTextArea();
        messageBox.setLineWrap(true);
        messageBox.setWrapStyleWord(true);
        messageBox.setRows(1);
        // The text area takes the parent frame's colours so it reads as a label rather than an
        // input field; with no frame, a throwaway JOptionPane supplies the default colours and
        // font instead.
        Frame parentFrame = SdfUiUtils.getParentFrame(parent);
        if (parentFrame != null) {
            messageBox.setBackground(parentFrame.getBackground());
            messageBox.setForeground(parentFrame.getForeground());
        } else {
            JOptionPane temp = new JOptionPane();
            messageBox.setBackground(temp.getBackground());
            messageBox.setForeground(temp.getForeground());
            messageBox.setFont(temp.getFont());
            temp = null;
        }
        messageBox.setEditable(false);
        messageBox.setFocusable(false);
        messageBox.setText("Temp");
        // With line wrap on, the preferred size is worked out against the current width, so fixing
        // the width at 300 pixels before calling getPreferredSize sizes the height to the wrapped
        // message.
        messageBox.setSize(300, 100);
        messageBox.setText(message);
        messageBox.setSize(300, 100);
        messageBox.setSize(messageBox.getPreferredSize());
        messagePanel.add(messageBox);
        messagePanel.add(listScrollPane);
        // The components were added before the layout was set, so they are added again below with
        // GridBag constraints; adding a component that is already in the container moves it rather
        // than duplicating it.
        messagePanel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The list goes in column 0, row 1, stretched horizontally with an 8-pixel gap above it;
        // the message is added next with default constraints, anchored west.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        messagePanel.add(listScrollPane, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        messagePanel.add(messageBox, gridBagConstraints);
        return SDFConfirmDialog.showSDFConfirmationDialog(null, parentFrame, null, messagePanel, title,
                70);
    }

    /**
     * Makes the combo box read-only and installs a new model holding the names in the order given;
     * the list is not sorted here. A null selectedName selects the first name, if there is one.
     */
    public static void initializeComboBox(JComboBox comboBox, String toolTipText, List<String> sortedNameList,
            String selectedName) {
        if (comboBox == null) {
            throw new IllegalArgumentException("comboBox is null");
        }
        if (sortedNameList == null) {
            throw new IllegalArgumentException("sortedFilterNameList is null");
        }
        comboBox.setEditable(false);
        comboBox.setToolTipText(toolTipText);
        comboBox.setModel(createComboBoxModel(sortedNameList, selectedName));
    }

    /**
     * Besides what the JComboBox variant does, sizes the box from the widest name plus two spaces
     * of padding. The minimum size is then pinned to the preferred size, so a layout cannot shrink
     * the box below the longest name.
     */
    public static void initializeComboBox(AbstractComboBox comboBox, String toolTipText,
            List<String> sortedNameList, String selectedName) {
        if (comboBox == null) {
            throw new IllegalArgumentException("comboBox is null");
        }
        if (sortedNameList == null) {
            throw new IllegalArgumentException("sortedFilterNameList is null");
        }
        comboBox.setEditable(false);
        comboBox.setToolTipText(toolTipText);
        comboBox.setModel(createComboBoxModel(sortedNameList, selectedName));
        comboBox.setPrototypeDisplayValue(getWidestString(sortedNameList,
                comboBox.getFontMetrics(comboBox.getFont())) + "  ");
        comboBox.setMinimumSize(comboBox.getPreferredSize());
    }

    /**
     * Measures each string with the given font metrics and keeps the first one with the greatest
     * width; a later string of equal width does not replace it. For widths 40, 55 and 55 the
     * second string is returned. An empty list, or one whose strings all measure 0, gives null.
     */
    private static String getWidestString(List<String> stringList, FontMetrics fm) {
        String result = null;

        int widestWidth = 0;
        for (String string : stringList) {
            int width = fm.stringWidth(string);
            if (width > widestWidth) {
                result = string;
                widestWidth = width;
            }
        }

        return result;
    }

    /**
     * Updates the model or the selection while every item listener is detached, so the change made
     * by the program fires no item events. Listeners are re-added from the saved array in their
     * original order. A null list keeps the current model and only sets the selection; otherwise
     * the whole model is replaced.
     */
    public static void updateComboBox(JComboBox comboBox, List<String> sortedNameList, String selectedName) {
        if (comboBox == null) {
            throw new IllegalArgumentException("comboBox is null");
        }
        if (selectedName == null) {
            throw new IllegalArgumentException("selectedName is null");
        }
        if ("".equals(selectedName)) {
            throw new IllegalArgumentException("selectedName is an empty string");
        }

        // The array is a snapshot, so removing listeners inside the loop does not change what is
        // iterated or what is added back.
        ItemListener[] itemListeners = comboBox.getItemListeners();
        for (ItemListener il : itemListeners) {
            comboBox.removeItemListener(il);
        }

        if (sortedNameList == null) {
            // The name is set as the selected item as given, whether or not it is one of the
            // model's elements.
            comboBox.getModel().setSelectedItem(selectedName);
        } else {
            comboBox.setModel(createComboBoxModel(sortedNameList, selectedName));
        }

        // Re-add item listeners.
        for (ItemListener il : itemListeners) {
            comboBox.addItemListener(il);
        }
    }

    /**
     * Same steps as the JComboBox overload; unlike initializeComboBox, it does not recompute the
     * prototype width after a new name list is installed.
     */
    public static void updateComboBox(AbstractComboBox comboBox, List<String> sortedNameList, String selectedName) {
        if (comboBox == null) {
            throw new IllegalArgumentException("comboBox is null");
        }
        if (selectedName == null) {
            throw new IllegalArgumentException("selectedName is null");
        }
        if ("".equals(selectedName)) {
            throw new IllegalArgumentException("selectedName is an empty string");
        }

        ItemListener[] itemListeners = comboBox.getItemListeners();
        for (ItemListener il : itemListeners) {
            comboBox.removeItemListener(il);
        }

        if (sortedNameList == null) {
            comboBox.getModel().setSelectedItem(selectedName);
        } else {
            comboBox.setModel(createComboBoxModel(sortedNameList, selectedName));
        }

        // Re-add item listeners.
        for (ItemListener il : itemListeners) {
            comboBox.addItemListener(il);
        }
    }

    /**
     * With a filter, the tree becomes non-editable with single selection, and its renderer uses
     * the filter's colour mappings and the filter and entry icons. Without a filter, a plain
     * renderer with no icons is installed over an empty placeholder root.
     * deviceInterfaceResolverCache is not checked here, but with a non-null filter it reaches
     * buildEntriesBranch, which checks it for null.
     */
    public static void initializeEntriesTree(JTree tree, NFDisplayFilter netflowDisplayFilter,
            NFDisplayFilterRepositorySet displayFilterRepositorySet,
            DeviceInterfaceResolverCache deviceInterfaceResolverCache) {
        if (tree == null) {
            throw new IllegalArgumentException("tree is null");
        }
        if (displayFilterRepositorySet == null) {
            throw new IllegalArgumentException("displayFilterRepositorySet is null");
        }

        if (netflowDisplayFilter != null) {
            tree.setEditable(false);
            tree.setExpandsSelectedPaths(true);
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            DisplayFilterTreeCellRenderer cellRenderer =
                    new DisplayFilterTreeCellRenderer(netflowDisplayFilter.getColorMappingDefinitions(),
                            displayFilterRepositorySet);
            cellRenderer
                    .setClosedIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_icon.png"));
            cellRenderer
                    .setOpenIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_icon.png"));
            cellRenderer
                    .setLeafIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_entry.png"));
            cellRenderer.setBackgroundNonSelectionColor(tree.getBackground());
            cellRenderer.setTextNonSelectionColor(DisplayFilterUiUtilities.TREE_NON_SELECTED_TEXT);
            cellRenderer.setTextSelectionColor(DisplayFilterUiUtilities.TREE_SELECTED_TEXT);
            tree.setCellRenderer(cellRenderer);
            // Installing a new model discards the old nodes along with the tree's expansion state,
            // which is why the regenerate methods record rows before calling this.
            TreeModel model =
                    createEntriesTreeModel(netflowDisplayFilter, displayFilterRepositorySet,
                            deviceInterfaceResolverCache);
            if (model != null) {
                tree.setModel(model);
            } else {
                tree.setModel(new DefaultTreeModel(new DisplayFilterMutableTreeNode("", null, null, null)));
            }
        } else {
            DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
            cellRenderer.setClosedIcon(null);
            cellRenderer.setOpenIcon(null);
            cellRenderer.setLeafIcon(null);
            cellRenderer.setBackgroundNonSelectionColor(tree.getBackground());
            cellRenderer.setTextNonSelectionColor(DisplayFilterUiUtilities.TREE_NON_SELECTED_TEXT);
            cellRenderer.setTextSelectionColor(DisplayFilterUiUtilities.TREE_SELECTED_TEXT);
            tree.setCellRenderer(cellRenderer);
            tree.setModel(new DefaultTreeModel(new DisplayFilterMutableTreeNode("", null, null, null)));
        }
    }

    /**
     * An insert index of -1 makes regenerateTreeAddEntry skip all row shifting, so the selection
     * and expansion come back at the same row numbers.
     */
    public static void regenerateTree(JTree tree, NFDisplayFilter netflowDisplayFilter,
            NFDisplayFilterRepositorySet displayFilterRepositorySet,
            DeviceInterfaceResolverCache deviceInterfaceResolverCache) {
        regenerateTreeAddEntry(tree, -1, netflowDisplayFilter, displayFilterRepositorySet, deviceInterfaceResolverCache);
    }

    @SuppressWarnings("null")
    public static void regenerateTreeAddEntry(JTree tree, int insertEntryIndex,
            NFDisplayFilter netflowDisplayFilter, NFDisplayFilterRepositorySet displayFilterRepositorySet,
            DeviceInterfaceResolverCache deviceInterfaceResolverCache) {
        // insertEntryIndex is compared with visible row numbers (row 0 being the root), and each
        // recorded row at or after it moves down by exactly one. For example, with an insert at
        // row 3, a selection at row 5 becomes row 6, while an expanded row 2 stays at 2. With no
        // selection, row 0 is selected after the rebuild.
        ValidationUtils.checkNull(tree);
        ValidationUtils.checkNull(displayFilterRepositorySet);
        int selectedRow = 0;
        TreePath selectedPath = tree.getSelectionPath();
        if (selectedPath != null) {
            selectedRow = tree.getRowForPath(selectedPath);
            if ((insertEntryIndex >= 0) && (selectedRow >= insertEntryIndex)) {
                ++selectedRow;
            }
        }
        Enumeration<TreePath> expandedPaths = null;
        List<Integer> expandedRows = new ArrayList<Integer>();
        if (tree.getRowCount() > 0) {
            // Only expanded paths under the first visible row are gathered; if that row is not
            // expanded the call yields null and no expansion is restored.
            expandedPaths = tree.getExpandedDescendants(tree.getPathForRow(0));
            if (expandedPaths != null) {
                while (expandedPaths.hasMoreElements()) {
                    TreePath path = expandedPaths.nextElement();
                    int row = tree.getRowForPath(path);
                    if ((insertEntryIndex >= 0) && (row >= insertEntryIndex)) {
                        ++row;
                    }
                    expandedRows.add(row);
                }
            }
        }
        DisplayFilterUiUtilities2.initializeEntriesTree(tree, netflowDisplayFilter, displayFilterRepositorySet,
                deviceInterfaceResolverCache);
        // The recorded numbers are positions in the fully restored layout. A row only exists once
        // every expanded row above it has been expanded, so the rows are expanded in ascending
        // order.
        Collections.sort(expandedRows);
        for (int row : expandedRows) {
            tree.expandRow(row);
        }
        tree.setSelectionRow(selectedRow);
    }

    public static void regenerateTreeRemoveEntry(JTree tree, int removedEntryIndex,
            NFDisplayFilter netflowDisplayFilter, NFDisplayFilterRepositorySet displayFilterRepositorySet,
            DeviceInterfaceResolverCache deviceInterfaceResolverCache) {
        // The tree must still display the model from before the removal, because the removed
        // entry's rows are measured on it. The rebuild then uses netflowDisplayFilter.
        // removedEntryIndex counts the root's children from 1, and a value of 0 or less leaves
        // startRow and endRow at -1, so no rows are remapped.
        ValidationUtils.checkNull(tree);
        ValidationUtils.checkNull(displayFilterRepositorySet);
        int startRow = -1;
        int endRow = -1;
        DisplayFilterMutableTreeNode rootNode = (DisplayFilterMutableTreeNode) tree.getModel().getRoot();
        DisplayFilterMutableTreeNode childNode = (DisplayFilterMutableTreeNode) rootNode.getFirstChild();
        TreePath childPath = null;
        int childCount = 0;
        // Walks the root's children until the counted one is reached. Its block of rows runs from
        // its own row up to, but not including, the next sibling's row, or the tree's row count if
        // it is the last child. The block covers the entry and any of its descendants that are
        // visible.
        while (childCount < removedEntryIndex) {
            ++childCount;
            if (childCount == removedEntryIndex) {
                childPath = new TreePath(childNode.getPath());
                startRow = tree.getRowForPath(childPath);
                childNode = (DisplayFilterMutableTreeNode) childNode.getNextSibling();
                if (childNode == null) {
                    endRow = tree.getRowCount();
                } else {
                    childPath = new TreePath(childNode.getPath());
                    endRow = tree.getRowForPath(childPath);
                }
            } else {
                childNode = (DisplayFilterMutableTreeNode) childNode.getNextSibling();
            }
        }
        int selectedRow = 0;
        TreePath selectedPath = tree.getSelectionPath();
        if (selectedPath != null) {
            selectedRow = tree.getRowForPath(selectedPath);
            // This only holds when the removed entry's block reaches the end of the visible rows
            // and the selection lies inside that block. Selection then moves to the row just above
            // the entry. Otherwise the same row index is kept, and after the rebuild it shows
            // whatever now occupies that row.
            if ((tree.getRowCount() <= endRow) && (startRow > 0) && (selectedRow >= startRow)) {
                // For example, with the block at rows 4 to 6 and 7 visible rows, a selection at
                // row 5 moves to row 3.
                selectedRow = startRow - 1;
            }
        }
        Enumeration<TreePath> expandedPaths = null;
        List<Integer> expandedRows = new ArrayList<Integer>();
        if (tree.getRowCount() > 0) {
            expandedPaths = tree.getExpandedDescendants(tree.getPathForRow(0));
            if (expandedPaths != null) {
                while (expandedPaths.hasMoreElements()) {
                    TreePath path = expandedPaths.nextElement();
                    int row = tree.getRowForPath(path);
                    // Rows above the removed block are kept and rows inside it are dropped. Rows
                    // below it move up by the block's length: with startRow 3 and endRow 6, row 2
                    // stays, rows 3 to 5 are dropped, and row 8 becomes row 5.
                    if ((startRow < 0) || (endRow < 0)) {
                        expandedRows.add(row);
                    } else if (row < startRow) {
                        expandedRows.add(row);
                    } else if (row >= endRow) {
                        expandedRows.add(row - (endRow - startRow));
                    }
                }
            }
        }
        tree.setSelectionRow(tree.getRowForPath(selectedPath));
        DisplayFilterUiUtilities2.initializeEntriesTree(tree, netflowDisplayFilter, displayFilterRepositorySet,
                deviceInterfaceResolverCache);
        Collections.sort(expandedRows);
        for (int row : expandedRows) {
            tree.expandRow(row);
        }
        tree.setSelectionRow(selectedRow);
    }

    /**
     * Only the DEVICE_MISMATCH cause gets the device warning; every other cause, including any
     * added later, shows the missing-interface warning.
     */
    public static void showInterfaceFilterResolutionWarning(Window parent, InterfaceFilterResolutionException ifre) {
        if (ifre.getExceptionCause() == InterfaceFilterResolutionException.Cause.DEVICE_MISMATCH) {
            DisplayFilterUiUtilities2.showDeviceMismatchWarning(parent);
        } else {
            DisplayFilterUiUtilities2.showInterfaceMissingWarning(parent);
        }
    }

    /**
     * Copies the names in list order. DefaultComboBoxModel accepts a selected item that is not
     * among its elements, so a selectedName absent from the list is still shown. With a null
     * selectedName the first element is selected, and an empty list leaves no selection.
     */
    private static ComboBoxModel createComboBoxModel(List<String> sortedNameList, String selectedName) {
        if (sortedNameList == null) {
            throw new IllegalArgumentException("sortedNameList is null");
        }

        DefaultComboBoxModel result = new DefaultComboBoxModel();
        for (String filterName : sortedNameList) {
            result.addElement(filterName);
        }
        if (selectedName != null) {
            result.setSelectedItem(selectedName);
        } else if (result.getSize() > 0) {
            result.setSelectedItem(result.getElementAt(0));
        }
        return result;
    }

    /**
     * The top filter is passed both as the root filter and as the branch object, with setReadOnly
     * false, so its own entries go into the tree as they are and only entries reached through
     * references are copied read-only. As shown, this returns a model in every case and never
     * null.
     */
    private static TreeModel createEntriesTreeModel(NFDisplayFilter netflowDisplayFilter,
            NFDisplayFilterRepositorySet displayFilterRepositorySet,
            DeviceInterfaceResolverCache deviceInterfaceResolverCache) {
        if (netflowDisplayFilter == null) {
            throw new IllegalArgumentException("netflowDisplayFilter is null");
        }
        if (displayFilterRepositorySet == null) {
            throw new IllegalArgumentException("displayFilterRepositorySet is null");
        }

        TreeModel result = null;
        DisplayFilterMutableTreeNode rootNode =
                DisplayFilterUiUtilities2.buildEntriesBranch(netflowDisplayFilter, netflowDisplayFilter, false,
                        displayFilterRepositorySet, deviceInterfaceResolverCache);
        if (rootNode != null) {
            result = new DefaultTreeModel(rootNode);
        } else {
            result = new DefaultTreeModel(new DisplayFilterMutableTreeNode("", null, null, null));
        }

        return result;
    }

    /**
     * Reached from showInterfaceFilterResolutionWarning when the exception's cause is
     * DEVICE_MISMATCH.
     */
    static void showDeviceMismatchWarning(Window parent) {
        SdfUiUtils.showMessage(parent, "Interface Filter Device Mismatch",
                "The currently selected display filter is specified to filter against a different device. Check the display filter settings or select another filter.",
                2);
    }

    /**
     * Reached from showInterfaceFilterResolutionWarning for every cause other than
     * DEVICE_MISMATCH.
     */
    static void showInterfaceMissingWarning(Window parent) {
        SdfUiUtils.showMessage(parent, "Interface Filter Interface Missing",
                "The interface specified in the currently selected display filter is no longer present. Check the display filter settings or select another filter.",
                2);
    }

    /**
     * This builds one tree node for a filter, or for a reference to a filter, with one child per
     * entry. Referenced filters become nested branches by recursion, and they are always built
     * with setReadOnly true. All nodes receive the top-level rootFilter, not the filter whose
     * entries they hold. A reference whose filter cannot be found in the repository gets a node
     * without children, so the tree keeps one child per entry.
     */
    static DisplayFilterMutableTreeNode buildEntriesBranch(NFDisplayFilter rootFilter, Object branchRootObject, boolean setReadOnly,
            NFDisplayFilterRepositorySet displayFilterRepositorySet, DeviceInterfaceResolverCache deviceInterfaceResolverCache) {
        ValidationUtils.checkNull(rootFilter);
        ValidationUtils.checkNull(branchRootObject);
        ValidationUtils.checkNull(displayFilterRepositorySet);
        ValidationUtils.checkNull(deviceInterfaceResolverCache);
        DisplayFilterMutableTreeNode rootNode = null;
        NFDisplayFilter netflowDisplayFilter = null;

        // A filter node is labelled with the filter's name and holds that filter rather than
        // rootFilter. Within this file this case occurs only at the top, where the two are the
        // same object, because the recursion passes only references.
        if (branchRootObject instanceof NFDisplayFilter) {
            netflowDisplayFilter = (NFDisplayFilter) branchRootObject;
            rootNode =
                    new DisplayFilterMutableTreeNode(netflowDisplayFilter.getName(), netflowDisplayFilter,
                            displayFilterRepositorySet, deviceInterfaceResolverCache);
        } else if (branchRootObject instanceof NFDisplayFilterReference) {
            NFDisplayFilterReference reference = (NFDisplayFilterReference) branchRootObject;
            rootNode =
                    new DisplayFilterMutableTreeNode(branchRootObject, rootFilter, displayFilterRepositorySet,
                            deviceInterfaceResolverCache);
            try {
                // The reference is resolved by its UUID in the filter repository. A missing entry
                // is only logged, and netflowDisplayFilter stays null, so the loop below is
                // skipped.
                netflowDisplayFilter = displayFilterRepositorySet.getFilterRepository().getEntry(reference.getUuid());
            } catch (EntryDoesNotExistException ednee) {
                // Oops! Should not happen.
                LOGGER.warn("The referenced display filter " + reference.getUuid() + " does not exist.");
            }
        } else {
            throw new IllegalArgumentException(
                    "branchRootObject must be either a NetFlow display filter object or a display filter reference object");
        }

        if (netflowDisplayFilter != null) {
            // Children are allowed only once a filter is resolved; an unresolved reference stays a
            // node that allows no children.
            rootNode.setAllowsChildren(true);
            for (NFDisplayFilterEntry entry : netflowDisplayFilter.getFilterEntries()) {
                if (entry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry netflowDisplayFilterEntry = (NFDisplayFilterSettingsEntry) entry;
                    // For entries reached through a reference, a new settings entry is built with
                    // false (the negation of setReadOnly) as its first argument, passing each
                    // value read from the original. The node therefore holds this new instance and
                    // not the one stored in the repository.
                    if (setReadOnly) {
                        entry =
                                NFDisplayFilterSettingsEntry.newInstance(!setReadOnly,
                                        netflowDisplayFilterEntry.getFilterEntryAction(),
                                        netflowDisplayFilterEntry.getIpVersionMatchType(),
                                        netflowDisplayFilterEntry.getColorMappingId(),
                                        netflowDisplayFilterEntry.getFilterOnSet(),
                                        netflowDisplayFilterEntry.getIpFilterOnSet(),
                                        netflowDisplayFilterEntry.getIpv6FilterOnSet(),
                                        netflowDisplayFilterEntry.getProtocolApplicationFilter(),
                                        netflowDisplayFilterEntry.getIpv4Filter(),
                                        netflowDisplayFilterEntry.getIpv6Filter(),
                                        netflowDisplayFilterEntry.getDscpValue(),
                                        netflowDisplayFilterEntry.getFlowSizeFilter(),
                                        netflowDisplayFilterEntry.getInterfaceFilter(),
                                        netflowDisplayFilterEntry.getDeviceFilter(),
                                        netflowDisplayFilterEntry.getTcpFlagsFilter(),
                                        netflowDisplayFilterEntry.getAsnSourceDestinationFilter(),
                                        netflowDisplayFilterEntry.getNextHopIpv4Filter(),
                                        netflowDisplayFilterEntry.getNextHopIpv6Filter(),
                                        netflowDisplayFilterEntry.getIpv6FlowLabelFilter(),
                                        netflowDisplayFilterEntry.getMacAddressFilter(),
                                        netflowDisplayFilterEntry.getVlanFilter(),
                                        netflowDisplayFilterEntry.getCountryFilter(),
                                        netflowDisplayFilterEntry.getNbarApplicationFilter(),
                                        netflowDisplayFilterEntry.getSsrcFilter(),
                                        netflowDisplayFilterEntry.getPacketLossCountFilter(),
                                        netflowDisplayFilterEntry.getLossEventCountFilter(),
                                        netflowDisplayFilterEntry.getJitterMeanFilter(),
                                        netflowDisplayFilterEntry.getJitterMaxFilter(),
                                        netflowDisplayFilterEntry.getJitterMinFilter(),
                                        netflowDisplayFilterEntry.getRoundTripTimeFilter(),
                                        netflowDisplayFilterEntry.getMeanMediaBitRateFilter(),
                                        netflowDisplayFilterEntry.getDataRecordFilter());
                    }
                    DisplayFilterMutableTreeNode entryNode =
                            new DisplayFilterMutableTreeNode(entry, rootFilter, displayFilterRepositorySet,
                                    deviceInterfaceResolverCache);
                    rootNode.add(entryNode);
                } else if (entry instanceof NFDisplayFilterReference) {
                    // Nested references recurse with setReadOnly true, so entries under any
                    // reference, however deep, are copied read-only, and every node still receives
                    // the top-level rootFilter.
                    DisplayFilterMutableTreeNode entryNode =
                            DisplayFilterUiUtilities2.buildEntriesBranch(rootFilter, entry, true,
                                    displayFilterRepositorySet, deviceInterfaceResolverCache);
                    rootNode.add(entryNode);
                } else {
                    // Any other entry type aborts the whole build, so no partial tree is returned.
                    throw new IllegalArgumentException("entry is not a valid value");
                }
            }
        }

        return rootNode;
    }

    /**
     *
     * @param clientServices
     * @param sortedFilterNameList
     * @param comboBox
     * @param changedFilters
     * @param deletedFilters
     * @return If the view needs to be refreshed.
     */
    public static boolean reconcileUpdatedDisplayFilterSettings(ClientServices clientServices, NFViewId viewId,
            NFViewId updatedViewId, UUID selectedFilterUuid, List<String> sortedFilterNameList, JComponent comboBox,
            Set<UUID> changedFilters, Set<UUID> deletedFilters) {
        // sortedFilterNameList, changedFilters and deletedFilters may be null. A null list keeps
        // the combo box's model and only moves its selection, and a null set skips its check.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(updatedViewId);
        ValidationUtils.checkNull(selectedFilterUuid);
        ValidationUtils.checkNull(comboBox);

        if (!((comboBox instanceof JComboBox) || (comboBox instanceof AbstractComboBox))) {
            throw new IllegalArgumentException("comboBox is not an instance of JComboBox or AbstractComboBox");
        }

        NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();

        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        boolean performRefresh = false;
        // When the change comes from this view, the new selection is stored in its settings, and a
        // refresh is needed only if it differs from the previously stored UUID. For example, a
        // stored A with a selected B gives true, while A and A gives false.
        if (updatedViewId.equals(viewId)) {
            UUID previousSelectedFilterUuid = viewSettings.getSelectedDisplayFilterUuid();
            if (!previousSelectedFilterUuid.equals(selectedFilterUuid)) {
                performRefresh = true;
            }

            viewSettings.setSelectedDisplayFilterUuid(selectedFilterUuid);
            viewSettingsManager.setViewSettings(viewId, viewSettings);
        } else {
            // Source is not this view. Keep the filter selected in this view's settings.
            selectedFilterUuid = viewSettings.getSelectedDisplayFilterUuid();
        }

        String selectedFilterName = null;

        NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
        // The name is looked up before the deletion check, and updateComboBox rejects a null or
        // empty name. So a filter that is not deleted must have a non-empty name here.
        selectedFilterName = displayFilterManager.getFilterName(selectedFilterUuid);
        // Deletion takes precedence over change: the view falls back to the no-filtering UUID,
        // that choice is saved, and a refresh is forced. For example, if B is selected and in
        // deletedFilters, the stored B is overwritten and the combo box shows "No Display
        // Filtering". A filter that was only changed forces a refresh without changing the
        // selection.
        if ((deletedFilters != null) && (deletedFilters.contains(selectedFilterUuid))) {
            selectedFilterName = "No Display Filtering";
            selectedFilterUuid = NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID;
            viewSettings.setSelectedDisplayFilterUuid(selectedFilterUuid);
            viewSettingsManager.setViewSettings(viewId, viewSettings);
            performRefresh = true;
        } else if ((changedFilters != null) && (changedFilters.contains(selectedFilterUuid))) {
            performRefresh = true;
        }

        // updateComboBox detaches item listeners while it sets the selection, so this update does
        // not fire item events through the view's own combo box listeners.
        if (comboBox instanceof JComboBox) {
            updateComboBox((JComboBox) comboBox, sortedFilterNameList, selectedFilterName);
        } else if (comboBox instanceof AbstractComboBox) {
            updateComboBox((AbstractComboBox) comboBox, sortedFilterNameList, selectedFilterName);
        }

        return performRefresh;
    }

    /**
     * Returns the display filter.
     *
     * @param filterUuid The UUID of the filter to get.
     * @return the display filter.
     */
    public static NFDisplayFilter getDisplayFilter(UUID filterUuid, NFDisplayFilterClientManager displayFilterManager) {
        ValidationUtils.checkNull(filterUuid);
        ValidationUtils.checkNull(displayFilterManager);

        NFDisplayFilter netflowDisplayFilter = null;
        try {
            // Any exception from the lookup, not only a missing entry, switches to the
            // no-filtering filter, which is read from a copy of the repository set.
            netflowDisplayFilter = displayFilterManager.getUnresolvedDisplayFilter(filterUuid);
        } catch (Exception e) {
            // Fall back to the no display filter.
            LOGGER.warn("The selected filter " + filterUuid + " does not exist. Attempting to use the default filter.");
            try {
                netflowDisplayFilter = displayFilterManager.getRepositorySetCopy().getFilterRepository().getEntry(
                        NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID);
            } catch (Exception e2) {
                LOGGER.warn("The no display filter " + NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID
                        + " does not exist.");
                // The original exception is not attached, so only the logged warning and this
                // message describe the failure.
                throw new IllegalStateException("The no display filter is missing");
            }
        }

        return netflowDisplayFilter;
    }
}
