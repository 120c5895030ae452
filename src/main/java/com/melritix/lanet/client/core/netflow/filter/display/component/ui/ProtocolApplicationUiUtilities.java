/*
 * Static Swing helpers for protocol and application display filters. They turn IP protocols into
 * "name (number)" labels and parse them back, sort those labels, and fill a port-matching combo
 * box with match-type descriptions. They also build a JTree from a protocol application
 * definition, expanding references to other definitions through a repository by recursion.
 * getProtocolList reads the port assignment map inside a progress window and gathers the ports
 * into a ProtocolList by application and layer 4 protocol. No state is kept beyond the collator
 * and logger constants.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.concurrent.progress.TaskProgressCallable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.persistence.legacy.Protocol;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinitionReference;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationMutableTreeNode;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationRepository;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolList;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;

import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProtocolApplicationUiUtilities {

    /**
     * Used only by the label sort, to order labels that are not numbers.
     */
    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A standard protocol gets its display name with its number in parentheses, the form
     * parseL4ProtocolDisplayString reads back. For example, name X with value 17 gives "X (17)".
     * Any other protocol shows only its own display name.
     */
    public static String getProtocolDisplayString(IpProtocol protocol) {
        StandardIpProtocol standardIpProtocol = protocol.getStandardIpProtocol();
        if (standardIpProtocol != null) {
            StringBuilder protocolEntry = new StringBuilder();
            protocolEntry
                    .append(standardIpProtocol.getDisplayName())
                    .append(" (")
                    .append(standardIpProtocol.getValue())
                    .append(")");
            return protocolEntry.toString();
        } else {
            return protocol.getDisplayName();
        }
    }

    /**
     * Returns one label per IpProtocol.values() entry, sorted in place. A label like "X (17)" does
     * not parse as a whole int, so it counts as non-numeric.
     */
    public static List<String> getSortedListOfL4ProtocolNames() {
        List<String> protocolEntries = new ArrayList<>();
        for (IpProtocol protocolValue : IpProtocol.values()) {
            protocolEntries.add(getProtocolDisplayString(protocolValue));
        }
        Collections.sort(
                protocolEntries,
                new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        // -1 marks a non-numeric label. A label such as "-5" parses to a negative
                        // value, so it is treated as non-numeric too.
                        int protocol1 = -1;
                        int protocol2 = -1;

                        try {
                            protocol1 = Integer.parseInt(o1);
                        } catch (NumberFormatException nfe) {
                            // not numeric, stays -1
                        }

                        try {
                            protocol2 = Integer.parseInt(o2);
                        } catch (NumberFormatException nfe) {
                            // not numeric, stays -1
                        }

                        // Non-numeric labels come first, ordered by the collator among themselves;
                        // numeric ones follow in numeric order. For example, "12", "X (17)" and
                        // "9" sort to "X (17)", "9", "12".
                        if (protocol1 < 0 && protocol2 < 0) {
                            return PRIMARY_COLLATOR.compare(o1, o2);
                        } else if (protocol1 >= 0 && protocol2 < 0) {
                            return 1;
                        } else if (protocol1 < 0 && protocol2 >= 0) {
                            return -1;
                        } else {
                            if (protocol1 > protocol2) {
                                return 1;
                            } else if (protocol1 < protocol2) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    }
                });
        return protocolEntries;
    }

    /**
     * Accepts either a full label or a bare number and returns the protocol number. When the
     * string holds "(", only the text after it, minus the last character, is parsed. "X (17)"
     * gives "17" and returns 17; "17" is parsed as it is.
     */
    public static int parseL4ProtocolDisplayString(String displayString) {
        if (displayString == null) {
            throw new IllegalArgumentException("displayString is null");
        }
        if ("".equals(displayString)) {
            throw new IllegalArgumentException("displayString is an empty string");
        }

        try {
            int pos = displayString.indexOf("(");
            if (pos > -1) {
                displayString = displayString.substring(pos + 1, displayString.length() - 1);
            }
            return Integer.parseInt(displayString);
        } catch (NumberFormatException nfe) {
            String errorMsg = "\"" + displayString + "\" cannot be parsed into a layer 4 protocol index";
            LOGGER.debug(errorMsg, nfe);
            throw new IllegalArgumentException(errorMsg);
        }
    }

    /**
     * The combo box items are description strings from L4ProtocolPortsEntry.MATCH_TYPES, not
     * SourceDestinationMatchType values, so reading the selection yields a description.
     */
    public static void initializePortMatchingComboBox(JComboBox comboBox, SourceDestinationMatchType portMatching) {
        if (comboBox == null) {
            throw new IllegalArgumentException("comboBox is null");
        }

        // Not editable, so the selection can only be one of the listed descriptions.
        comboBox.setEditable(false);
        comboBox.setToolTipText("Select Port Matching Setting");
        comboBox.setModel(createPortMatchingComboBoxModel(portMatching));
    }

    /**
     * A null selection falls back to ANY. Items follow the order of getSupportedTypes(). The
     * selected item is set by its description string.
     */
    private static ComboBoxModel createPortMatchingComboBoxModel(SourceDestinationMatchType selectedPortMatching) {
        if (selectedPortMatching == null) {
            selectedPortMatching = SourceDestinationMatchType.ANY;
        }

        DefaultComboBoxModel result = new DefaultComboBoxModel();
        for (SourceDestinationMatchType portMatching : L4ProtocolPortsEntry.MATCH_TYPES.getSupportedTypes()) {
            result.addElement(L4ProtocolPortsEntry.MATCH_TYPES.getDescription(portMatching));
        }
        result.setSelectedItem(L4ProtocolPortsEntry.MATCH_TYPES.getDescription(selectedPortMatching));
        return result;
    }

    /**
     * With a definition, the tree gets filter icons, single selection and a model built from the
     * definition. Without one, it gets no icons and an empty root labelled "" with no repository.
     * The repository is checked before the definition branch, so it is required in both cases.
     */
    public static void initializeEntriesTree(JTree tree, ProtocolApplicationDefinition definition, ProtocolApplicationRepository repository) {
        if (tree == null) {
            throw new IllegalArgumentException("tree is null");
        }
        if (repository == null) {
            throw new IllegalArgumentException("repository is null");
        }

        if (definition != null) {
            tree.setEditable(false);
            tree.setExpandsSelectedPaths(true);
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

            DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
            cellRenderer.setClosedIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_icon.png"));
            cellRenderer.setOpenIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_icon.png"));
            cellRenderer.setLeafIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_entry.png"));
            // Non-selected rows use the tree's own background, not the renderer default.
            cellRenderer.setBackgroundNonSelectionColor(tree.getBackground());
            cellRenderer.setTextNonSelectionColor(DisplayFilterUiUtilities.TREE_NON_SELECTED_TEXT);
            cellRenderer.setTextSelectionColor(DisplayFilterUiUtilities.TREE_SELECTED_TEXT);
            tree.setCellRenderer(cellRenderer);

            TreeModel model = createEntriesTreeModel(definition, repository);
            if (model != null) {
                tree.setModel(model);
            } else {
                tree.setModel(new DefaultTreeModel(new ProtocolApplicationMutableTreeNode("", null)));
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
            tree.setModel(new DefaultTreeModel(new ProtocolApplicationMutableTreeNode("", null)));
        }
    }

    /**
     * Wraps the branch built from the top-level definition. setReadOnly is false here, so
     * top-level port entries go into the tree unchanged, while entries reached through references
     * are copied.
     */
    private static TreeModel createEntriesTreeModel(
            ProtocolApplicationDefinition definition,
            ProtocolApplicationRepository repository) {
        if (definition == null) {
            throw new IllegalArgumentException("definition is null");
        }
        if (repository == null) {
            throw new IllegalArgumentException("repository is null");
        }
        TreeModel result = null;
        ProtocolApplicationMutableTreeNode rootNode = buildEntriesBranch(definition, false, repository);
        if (rootNode != null) {
            result = new DefaultTreeModel(rootNode);
        } else {
            result = new DefaultTreeModel(new ProtocolApplicationMutableTreeNode("", null));
        }
        return result;
    }

    /**
     * Builds a node named after the definition, with one child per entry in getEntryList order.
     * Port entries become leaf nodes. A reference is looked up in the repository, and its
     * definition is built as a nested branch by calling this method again with setReadOnly true,
     * so references inside it are expanded as well. Returns null for a null definition.
     */
    private static ProtocolApplicationMutableTreeNode buildEntriesBranch(
            ProtocolApplicationDefinition definition,
            boolean setReadOnly,
            ProtocolApplicationRepository protocolApplications) {
        ProtocolApplicationMutableTreeNode rootNode = null;

        if (definition != null) {
            rootNode = new ProtocolApplicationMutableTreeNode(definition.getName(), protocolApplications);
            rootNode.setAllowsChildren(true);

            for (ProtocolApplicationEntry entry : definition.getEntryList()) {
                if (entry instanceof L4ProtocolPortsEntry) {
                    L4ProtocolPortsEntry protocolPortsEntry = (L4ProtocolPortsEntry) entry;
                    // This runs only inside referenced branches. The entry is replaced by a new
                    // L4ProtocolPortsEntry with the same protocol, match type and port strings,
                    // but with !setReadOnly, here false, as its first argument. The definition's
                    // own entry object is left unchanged.
                    if (setReadOnly) {
                        entry = L4ProtocolPortsEntry.newInstance(
                                !setReadOnly,
                                protocolPortsEntry.getProtocol(),
                                protocolPortsEntry.getMatchType(),
                                protocolPortsEntry.getSourceValuesString(),
                                protocolPortsEntry.getDestinationValuesString());
                    }
                    ProtocolApplicationMutableTreeNode entryNode = new ProtocolApplicationMutableTreeNode(entry, protocolApplications);
                    rootNode.add(entryNode);
                } else if (entry instanceof ProtocolApplicationDefinitionReference) {
                    UUID uuid = ((ProtocolApplicationDefinitionReference) entry).getUuid();
                    try {
                        ProtocolApplicationDefinition referencedProtocolApplication = protocolApplications.getEntry(uuid);
                        ProtocolApplicationMutableTreeNode entryNode = buildEntriesBranch(referencedProtocolApplication, true, protocolApplications);
                        rootNode.add(entryNode);
                    } catch (EntryDoesNotExistException ednee) {
                        LOGGER.warn("Protocol application definition " + uuid + " does not exist.");
                    }
                } else {
                    // Any other entry type ends the whole tree build with an exception.
                    throw new IllegalArgumentException("entry is not a valid value");
                }
            }
        }

        return rootNode;
    }

    /**
     * Fills protocolList from a task run by runWithProgressWindow over the frame that contains
     * parent, then returns the list. The list is final so the anonymous task can write into it. If
     * the run throws, the error is logged, an error dialog is shown, and the list comes back
     * holding whatever entries were added before the failure.
     */
    public static ProtocolList getProtocolList(Container parent, final PortAssignmentsManager portAssignmentsManager) {
        final ProtocolList protocolList = new ProtocolList();
        Frame parentFrame = SdfUiUtils.getParentFrame(parent);

        try {
            UiUtils.runWithProgressWindow(
                    new TaskProgressCallable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            setProgress(0.0);
                            try {
                                Map<Port, PortAssignment> map =
                                        portAssignmentsManager.getPortAssignmentMap();
                                int iteration = 0;
                                // Each map entry is one port. Entries whose port has no layer 4
                                // protocol are skipped but still count toward progress.
                                for (Map.Entry<Port, PortAssignment> entry : map.entrySet()) {
                                    String application = entry.getValue().getApplicationString();

                                    StandardIpProtocol l4protocol = entry.getKey().getL4Protocol();
                                    if (l4protocol != null) {
                                        // The Protocol is keyed by the application string and an
                                        // IpProtocol built from the standard protocol's number.
                                        IpProtocol ipprotocol = new IpProtocol(l4protocol.getValue());

                                        if (ipprotocol != null) {
                                            Protocol protocol = new Protocol(application, ipprotocol);
                                            // If find returns an existing match, the port joins
                                            // that entry's ports and no new entry is added.
                                            // Assignments that share a match therefore collect
                                            // their ports in one Protocol.
                                            Protocol match = protocolList.find(protocol);
                                            if (match == null) {
                                                protocolList.add(protocol);
                                            } else {
                                                protocol = match;
                                            }
                                            protocol.ports.add(entry.getKey().getDecimal());
                                        }
                                    }
                                    // Progress is the share of entries handled: with 4 entries it
                                    // goes 0.25, 0.5, 0.75, 1.0. The counter increments before the
                                    // division, so the last entry reaches 1.0. An empty map never
                                    // enters the loop, so there is no division by zero and
                                    // progress stays 0.0.
                                    setProgress((double) ++iteration / map.size());
                                }
                            } catch (Exception e) {
                                // Logged here and rethrown so the failure leaves the task; if it
                                // reaches the outer catch, that catch logs the full exception and
                                // shows the dialog.
                                LOGGER.error("error loading the port assignments");
                                throw e;
                            }

                            return null;
                        }
                    },
                    parentFrame,
                    "Loading Port Assignments List...",
                    false);
        } catch (Exception ex) {
            String message = "An error occurred while loading the port assignments list.";
            LOGGER.error(message, ex);
            SdfUiUtils.showMessage(parentFrame, "Error", message, JOptionPane.ERROR_MESSAGE);
        }

        return protocolList;
    }
}
