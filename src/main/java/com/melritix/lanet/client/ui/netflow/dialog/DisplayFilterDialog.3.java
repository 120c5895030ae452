package com.melritix.lanet.client.ui.netflow.dialog;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.netflow.country.CountryLookUpAddListener;
import com.melritix.lanet.client.ui.netflow.country.CountryLookUpDialog;
import com.melritix.lanet.client.ui.netflow.dialog.dns.DomainNameLookUpAddListener;
import com.melritix.lanet.client.ui.netflow.dialog.dns.DomainNameLookUpDialog;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.DisplayFilterMutableTreeNode;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationChangeListener;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchingFilter;
import com.maxmind.geoip.Country;

import java.awt.CardLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisplayFilterDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    private final ClientPreferences preferences;

    private static final FlowSizeFilter.FlowSizeType DEFAULT_FLOW_SIZE_TYPE = FlowSizeFilter.FlowSizeType.RATE;

    private final NFDisplayFilterRepositorySet repositorySet;

    private volatile UUID selectedFilterUuid;
    private volatile NFDisplayFilterEntry selectedFilterEntry;

    private ProtocolApplicationChangeListener protocolApplicationChangeListener = null;

    private JComboBox displayFilterComboBox;
    private JTree filterEntriesTree;

    private JTextField flowSizeMaxTextField;
    private JTextField flowSizeMinTextField;

    private JComboBox flowSizeRateByteComboBox;
    private JPanel flowSizeUnitPanel;
    private JComboBox ipEndPointComboBox;
    private JRadioButton ipv4OnlyRadioButton;
    private JRadioButton ipv6OnlyRadioButton;

    private void close() {
        // The tree was registered with the shared tooltip manager; unregistering it, and removing
        // the definition-change listener below before dispose, stops those shared objects from
        // still calling back into this closed dialog.
        ToolTipManager.sharedInstance().unregisterComponent(filterEntriesTree);
        ClientPreferencesUtils.saveWindowPreference(preferences, this);
        repositorySet.getDefinitionChangeManager().removeListener(protocolApplicationChangeListener);
        dispose();
    }

    private void checkMinFlowSizeValidEntry() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)selectedFilterEntry;
            // An entry without a flow size filter is checked against the default type, which is
            // RATE.
            FlowSizeFilter.FlowSizeType flowSizeType = DEFAULT_FLOW_SIZE_TYPE;
            if (selectedFilterEntryLocal.getFlowSizeFilter() != null) {
                flowSizeType = selectedFilterEntryLocal.getFlowSizeFilter().getFlowSizeType();
            }
            long min = FlowSizeFilter.validateFlowSizeTextFieldFormat(flowSizeType, flowSizeMinTextField.getText());
            long max = FlowSizeFilter.validateFlowSizeTextFieldFormat(flowSizeType, flowSizeMaxTextField.getText());

            // A negative result from validateFlowSizeTextFieldFormat means the text is invalid. A
            // value above the type's maximum, or min greater than max, ends in the last branch, so
            // both fields get marked. For example, min 10 and max 5 marks both invalid.
            if (min > -1 && min <= flowSizeType.getMaximumSize() && max > -1 && max <= flowSizeType.getMaximumSize() && min <= max) {
                //valid min flow size, valid max flow size, min <= max
                setValidMinFlowSizeEntryState(true);
                setValidMaxFlowSizeEntryState(true);
            } else if (min < 0 && max > -1 && max <= flowSizeType.getMaximumSize()) {
                //invalid min flow size, valid max flow size
                setValidMinFlowSizeEntryState(false);
                setValidMaxFlowSizeEntryState(true);
            } else if (min > -1 && min <= flowSizeType.getMaximumSize() && max < 0) {
                //valid min flow size, invalid max flow size
                setValidMinFlowSizeEntryState(true);
                setValidMaxFlowSizeEntryState(false);
            } else {
                //invalid min flow size, invalid max flow size, min > max
                setValidMinFlowSizeEntryState(false);
                setValidMaxFlowSizeEntryState(false);
            }
        }
    }

    /**
     * This applies the same rule as the min check. Because min <= max ties the two fields
     * together, an edit to either one must refresh both markers.
     */
    private void checkMaxFlowSizeValidEntry() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)selectedFilterEntry;
            FlowSizeFilter.FlowSizeType flowSizeType = DEFAULT_FLOW_SIZE_TYPE;
            if (selectedFilterEntryLocal.getFlowSizeFilter() != null) {
                flowSizeType = selectedFilterEntryLocal.getFlowSizeFilter().getFlowSizeType();
            }
            long min = FlowSizeFilter.validateFlowSizeTextFieldFormat(flowSizeType, flowSizeMinTextField.getText());
            long max = FlowSizeFilter.validateFlowSizeTextFieldFormat(flowSizeType, flowSizeMaxTextField.getText());

            if (min > -1 && min <= flowSizeType.getMaximumSize() && max > -1 && max <= flowSizeType.getMaximumSize() && min <= max) {
                //valid min flow size, valid max flow size, min <= max
                setValidMinFlowSizeEntryState(true);
                setValidMaxFlowSizeEntryState(true);
            } else if (min < 0 && max > -1 && max <= flowSizeType.getMaximumSize()) {
                //invalid min flow size, valid max flow size
                setValidMinFlowSizeEntryState(false);
                setValidMaxFlowSizeEntryState(true);
            } else if (min > -1 && min <= flowSizeType.getMaximumSize() && max < 0) {
                //valid min flow size, invalid max flow size
                setValidMinFlowSizeEntryState(true);
                setValidMaxFlowSizeEntryState(false);
            } else {
                //invalid min flow size, invalid max flow size, min > max
                setValidMinFlowSizeEntryState(false);
                setValidMaxFlowSizeEntryState(false);
            }
        }
    }

    private void triggerSelectedNodeUpdate() {
        TreePath treePath = filterEntriesTree.getSelectionPath();
        if (treePath != null) {
            // This cast requires every node in the tree to be a DisplayFilterMutableTreeNode.
            DisplayFilterMutableTreeNode treeNode = (DisplayFilterMutableTreeNode)treePath.getLastPathComponent();
            triggerFilterEntryNodeUpdate(treeNode);
        }
    }

    private void triggerFilterEntryNodeUpdate(TreeNode treeNode) {
        if (treeNode != null) {
            DefaultTreeModel treeModel = (DefaultTreeModel)filterEntriesTree.getModel();
            // nodeChanged makes the tree redraw the node's label after its entry has been edited
            // in place.
            treeModel.nodeChanged(treeNode);
        }
    }

    private void createFilterAction() {
        boolean cancelled = false;
        boolean validNameEntered = false;
        String filterName = "";
        NFDisplayFilter newFilter = null;
        // The prompt repeats until a name is added to the repository or the input dialog is
        // cancelled, which returns null. After a duplicate name, the prompt reopens with the
        // rejected trimmed name filled in.
        do {
            GenericInputDialog dialog = new GenericInputDialog(this, "Create Flow Display Filter", "Type in the name of the new flow display filter:",
                    280, 30, filterName);
            filterName = dialog.getInputText();
            if (filterName != null) {
                filterName = filterName.trim();
                newFilter = NFDisplayFilter.newInstance(filterName);

                try {
                    repositorySet.getFilterRepository().addEntry(newFilter);
                    validNameEntered = true;
                } catch (DuplicateNameException dne) {
                    Window parent = this;
                    // Once this dialog is hidden, the error message is parented on the owner
                    // instead, so it does not hang off an invisible window.
                    if (!isVisible()) {
                        parent = getOwner();
                    }

                    SdfUiUtils.showMessage(parent, "Duplicate Display Filter Name", "The name \"" + dne.getDuplicateName()
                            + "\" is already in use. Please enter a different name.", JOptionPane.ERROR_MESSAGE);
                } catch (DuplicateAlternateIdException daie) {
                    // A duplicate alternate ID leaves validNameEntered false, so the user is
                    // simply asked for a name again.
                    LOGGER.error("An unexpected duplicate ID (" + daie.getDuplicateAlternateId()
                            + ") was encountered while creating the new flow display filter");
                }
            } else {
                cancelled = true;
                validNameEntered = true;
            }
        } while (!validNameEntered);

        if (!cancelled) {
            // The new filter starts with one empty settings entry, so the tree built from it has
            // an entry to select and edit.
            List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
            NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance();
            entriesList.add(entry);
            newFilter.setFilterEntries(entriesList);
            resetDisplayFilterComboBoxAndTree(filterName, newFilter);
            displayFilterComboBoxAction();
        }
        // This runs even on cancel, so the user-defined filter state always reflects the current
        // selection.
        setUserDefinedDisplayFilterState(repositorySet.getFilterRepository().areThereReferenceableDisplayFilters(selectedFilterUuid));
        checkChangedState();
    }

    private void copyFilterAction() {
        boolean cancelled = false;
        boolean validNameEntered = false;
        String filterName = "";
        NFDisplayFilter newFilter = null;
        // Copying needs a selected filter; with none selected, this method does nothing.
        if (selectedFilterUuid != null) {
            NFDisplayFilter originalDisplayFilter = null;
            try {
                originalDisplayFilter = repositorySet.getFilterRepository().getEntry(selectedFilterUuid);
                filterName = repositorySet.getFilterRepository().getEntryName(selectedFilterUuid);
            } catch (EntryDoesNotExistException ednee) {
                // The selected UUID is expected to exist in the repository, so a missing entry is
                // treated as a broken state, not a user error.
                throw new IllegalStateException("Unable to the get name of of the selected filter");
            }

            do {
                // The prompt is prefilled with the original name. Accepting it unchanged gives a
                // duplicate-name error and shows the prompt again.
                GenericInputDialog dialog = new GenericInputDialog(this, "Copy Flow Display Filter", "Type in the name for the copied flow display filter:",
                        280, 30, filterName);
                filterName = dialog.getInputText();
                if (filterName != null) {
                    filterName = filterName.trim();
                    newFilter = originalDisplayFilter.getClone(filterName);

                    try {
                        repositorySet.getFilterRepository().addEntry(newFilter);
                        validNameEntered = true;
                    } catch (DuplicateNameException dne) {
                        Window parent = this;
                        if (!isVisible()) {
                            parent = getOwner();
                        }

                        SdfUiUtils.showMessage(parent, "Duplicate Display Filter Name", "The name \"" + dne.getDuplicateName()
                                + "\" is already in use. Please enter a different name.", JOptionPane.ERROR_MESSAGE);
                    } catch (DuplicateAlternateIdException daie) {
                        LOGGER.error("An unexpected duplicate ID (" + daie.getDuplicateAlternateId()
                                + ") was encountered while copying the flow display filter");
                    }
                } else {
                    cancelled = true;
                    validNameEntered = true;
                }
            } while (!validNameEntered);

            if (!cancelled) {
                resetDisplayFilterComboBoxAndTree(filterName, newFilter);
                displayFilterComboBoxAction();
            }
            setUserDefinedDisplayFilterState(repositorySet.getFilterRepository().areThereReferenceableDisplayFilters(selectedFilterUuid));
            checkChangedState();
        }
    }

    private void displayFilterComboBoxAction() {
        // This is cleared first so the edit handlers, which all check selectedFilterEntry, do not
        // write into the previous filter's entry while the widgets reload.
        selectedFilterEntry = null;
        String selectedFilterName = (String)displayFilterComboBox.getSelectedItem();

        NFDisplayFilter selectedFilter = null;
        // A null selection leaves selectedFilterUuid unchanged; only a named selection updates it
        // or clears it.
        if (selectedFilterName != null) {
            try {
                selectedFilter = repositorySet.getFilterRepository().getEntry(selectedFilterName);
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("Display filter " + selectedFilterName + " does not exist.");
            }

            if (selectedFilter != null) {
                selectedFilterUuid = selectedFilter.getAlternateId();
            } else {
                selectedFilterUuid = null;
            }
        }
        resetDisplayFilterComboBoxAndTree(selectedFilterName, selectedFilter);
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)filterEntriesTree.getLastSelectedPathComponent();
        // The cast and the getUserObject call require a node to be selected once the combo box and
        // tree have been reset.
        implementTreeNodeSelection(selectedNode.getUserObject(), selectedNode.isLeaf());
        checkChangedState();
        // Focus is requested after the current event has been handled, so later work in this event
        // does not take focus away again.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                displayFilterComboBox.grabFocus();
            }
        });
    }

    private void flowSizeComboBoxAction() {
        FlowSizeFilter.FlowSizeType flowSizeType = FlowSizeFilter.FlowSizeType.getEnumFromDisplayName((String)flowSizeRateByteComboBox.getSelectedItem());
        if (flowSizeType != null) {

            ((CardLayout)flowSizeUnitPanel.getLayout()).show(flowSizeUnitPanel, flowSizeType.getDisplayName());
            if (isEntryEditableState() && selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)selectedFilterEntry;

                // Editing is switched off while the text fields are refilled, so the setText calls
                // are not taken as user edits of the entry.
                setEntryEditableState(false);
                FlowSizeFilter flowSizeFilter = selectedFilterEntryLocal.getFlowSizeFilter();
                if (flowSizeFilter == null) {
                    // A flow size filter is created on first use and stored on the entry.
                    flowSizeFilter = FlowSizeFilter.newInstance();
                    selectedFilterEntryLocal.setFlowSizeFilter(flowSizeFilter);
                }
                flowSizeFilter.setFlowSizeType(flowSizeType);
                // The min and max strings are reloaded after the type change because the text
                // shown depends on the type.
                flowSizeMinTextField.setText(flowSizeFilter.getMinSizeString());
                flowSizeMaxTextField.setText(flowSizeFilter.getMaxSizeString());

                setEntryEditableState(true);
                checkMinFlowSizeValidEntry();
                checkMaxFlowSizeValidEntry();
                triggerSelectedNodeUpdate();
                checkChangedState();
            }
        }
    }

    private void ipMatchingComboBoxAction() {
        if (isEntryEditableState() && selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)selectedFilterEntry;

            String selectedIpMatchingString = (String)ipEndPointComboBox.getSelectedItem();
            if (selectedIpMatchingString != null) {
                // The match type is looked up in the IPv4 filter's table but applied to both the
                // IPv4 and IPv6 filters, so the two always share one match type.
                SourceDestinationMatchType matchType = Ipv4AddressSourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedIpMatchingString);

                if (matchType != null) {
                    SourceDestinationMatchingFilter<IpAddressRange> ipFilter = selectedFilterEntryLocal.getIpv4Filter();
                    if (ipFilter == null) {
                        // Missing IP filters are created on demand and attached to the entry
                        // before the match type is set.
                        ipFilter = Ipv4AddressSourceDestinationFilter.newInstance();
                        selectedFilterEntryLocal.setIpv4Filter((Ipv4AddressSourceDestinationFilter)ipFilter);
                    }
                    ipFilter.setMatchType(matchType);

                    ipFilter = selectedFilterEntryLocal.getIpv6Filter();
                    if (ipFilter == null) {
                        ipFilter = Ipv6AddressSourceDestinationFilter.newInstance();
                        selectedFilterEntryLocal.setIpv6Filter((Ipv6AddressSourceDestinationFilter)ipFilter);
                    }
                    ipFilter.setMatchType(matchType);

                    triggerSelectedNodeUpdate();
                }
            }
        }
        // This runs even when nothing was editable or no match type was found.
        checkChangedState();
    }

    private void domainLookUpButtonAction(final JTextField textField) {
        // Lookups are offered only while DNS resolution is enabled; otherwise the user is told
        // which setting to turn on.
        if (services.getDnsSettingsManager().isDnsResolutionEnabled()) {
            DomainNameLookUpAddListener listener = new DomainNameLookUpAddListener() {
                @Override
                public void addIpAddresses(List<IpAddress> ipAddresses) {
                    if (!ipAddresses.isEmpty()) {
                        StringBuilder newText = new StringBuilder();
                        for (IpAddress ipAddress : ipAddresses) {
                            // With the IPv4-only or IPv6-only button selected, only addresses of
                            // that version are appended. Each address is followed by a space.
                            if ((ipv4OnlyRadioButton.isSelected() && ipAddress instanceof Ipv4Address) || (ipv6OnlyRadioButton.isSelected() && ipAddress instanceof Ipv6Address)) {
                                // IPv6 addresses are written with zero compression. The same style
                                // is passed for IPv4 addresses.
                                newText.append(ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
                                newText.append(" ");
                            }
                        }

                        String existingText = textField.getText();
                        if (!"".equals(existingText) && !existingText.endsWith(" ")) {
                            newText.insert(0, " ");
                        }

                        newText.insert(0, existingText);
                        textField.setText(newText.toString());
                    }
                }
            };
            // The lookup dialog is limited to the IP version chosen by the radio buttons; with
            // neither selected, it covers both versions.
            IpVersionMatchType type = IpVersionMatchType.IPv4_AND_IPv6;
            if (ipv4OnlyRadioButton.isSelected()) {
                type = IpVersionMatchType.IPv4;
            } else if (ipv6OnlyRadioButton.isSelected()) {
                type = IpVersionMatchType.IPv6;
            }

            DomainNameLookUpDialog dlg = new DomainNameLookUpDialog(this, type, listener, ModalityType.APPLICATION_MODAL);
            SDFGUIHelper.centerWindowOnParent(dlg);
            // Because the dialog is application modal, setVisible blocks until the user closes it.
            // Only then is it disposed.
            dlg.setVisible(true);
            dlg.dispose();
        } else {
            SdfUiUtils.showMessage(this, "DNS Lookup Disabled",
                    "The \"" + MenuStrings.Tools.ENABLE_DNS_RESOLUTION
                            + "\" setting is currently disabled. Please enable that setting if you would like to perform domain name look ups.",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void countryLookUpButtonAction(final JTextField textField) {
        CountryLookUpAddListener listener = new CountryLookUpAddListener() {
            @Override
            public void addCountry(Country selectedCountry) {
                if (selectedCountry != null) {
                    StringBuilder newText = new StringBuilder();
                    String existingText = textField.getText();
                    // This uses the same separator rule as the DNS lookup, but no space follows
                    // the code. For example, "US" plus CA becomes "US CA".
                    if (!"".equals(existingText) && !existingText.endsWith(" ")) {
                        newText.insert(0, " ");
                    }
                    // The country code is appended, not the country name.
                    newText.append(selectedCountry.getCode());
                    newText.insert(0, existingText);
                    textField.setText(newText.toString());
                }
            }
        };
        CountryLookUpDialog dlg = new CountryLookUpDialog(this, listener, ModalityType.APPLICATION_MODAL);
        SDFGUIHelper.centerWindowOnParent(dlg);
        dlg.setVisible(true);
        dlg.dispose();
    }
}
