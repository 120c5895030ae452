package com.melritix.lanet.client.ui.netflow.dialog;

import com.melritix.lanet.client.core.netflow.filter.display.component.ui.ColorMappingDefinitionComboBoxEditor;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.StandardNetflowFilterNames;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.MacAddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.VlanSourceDestinationFilter;
import java.awt.Color;
import java.awt.Component;
import java.util.UUID;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog for creating and editing NetFlow display filters and their entries.
 */
public class DisplayFilterDialog extends JDialog {

    /**
     * Recomputes the enabled state and foreground color of every control from the selected filter,
     * the selected entry and the validity of the entry fields. Every control is set on each call,
     * so it can be called again after any change.
     */
    private void setUiEnabledState() {

        // The entry is valid when every field of the entry editor holds a valid value
        boolean validEntryState = isValidSrcIpEntryState() && isValidDstIpEntryState() && isValidMinFlowSizeEntryState() && isValidMaxFlowSizeEntryState() &&
                isValidSrcAsnEntryState() && isValidDstAsnEntryState() && isValidNextHopEntryState() && isValidIpv6FlowLabelEntryState() &&
                isValidSrcMacAddressEntryState() && isValidDstMacAddressEntryState() && isValidSrcVlanEntryState() && isValidDstVlanEntryState() &&
                isValidSrcCountryEntryState() && isValidDstCountryEntryState();

        // Is a filter currently selected in the drop-down?
        boolean isEntrySelected = selectedFilterUuid != null;

        // Create button -> Enabled if the entry is valid
        createFilterButton.setEnabled(validEntryState);

        // Copy button -> Enabled if the entry is valid AND if the filter combo box is set to something other than 'No Filtering'
        copyFilterButton.setEnabled(validEntryState && isEntrySelected);

        // Delete/rename buttons -> Enabled if a filter is selected, it is editable, and it is neither the ad hoc filter
        // nor used for advanced alerts
        String selectedFilterName = "No Display Filtering";
        // If the lookup throws, the error is logged and the placeholder name is kept. Deletability
        // then rests on the remaining checks.
        try {
            selectedFilterName = repositorySet.getFilterRepository().getEntryName(selectedFilterUuid);
        }
        catch (EntryDoesNotExistException ednee) {
            LOGGER.error("Unable to get selected filter name");
        }
        // The ad hoc filter is recognised only by the exact, case-sensitive name "[ad hoc
        // filter]". Filters used for advanced alerts are also kept from deletion and renaming.
        boolean isDeletable = isEntrySelected && isFilterEditableState() && !selectedFilterName.equals("[ad hoc filter]") &&
                !StandardNetflowFilterNames.isUsedForAdvancedAlerts(selectedFilterName);
        deleteFilterButton.setEnabled(isDeletable);
        renameFilterButton.setEnabled(isDeletable);

        // Filter combo box -> Enabled if the entry is valid and there are filters to choose from
        displayFilterComboBox.setEnabled(validEntryState && repositorySet.getFilterRepository().size() > 0);

        // Filter entry buttons -> Enabled if the entry is valid, a filter is selected and editable, and it has room for more entries

        NFDisplayFilter displayFilter = null;
        try {
            displayFilter = repositorySet.getFilterRepository().getEntry(selectedFilterUuid);
        }
        catch (EntryDoesNotExistException ednee) {
            LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
        }

        // When no filter object is available, whether from no selection or a failed lookup, the
        // filter counts as full, so both add buttons stay off. The cap is 50 entries: with 49 one
        // more can be added, and with 50 neither add button is enabled.
        boolean doesFilterHaveMaxEntries = displayFilter != null ?
                displayFilter.getFilterEntries().size() >= 50 : true;

        addEntryButton.setEnabled(validEntryState && isEntrySelected && isFilterEditableState() && !doesFilterHaveMaxEntries);

        // Referencing another filter also requires the repository to report referenceable display
        // filters for the selected one. It is subject to the same 50-entry cap.
        addOtherFilterButton.setEnabled(
                validEntryState && isEntrySelected && isFilterEditableState() &&
                        repositorySet.getFilterRepository().areThereReferenceableDisplayFilters(selectedFilterUuid) &&
                        !doesFilterHaveMaxEntries
        );

        // An entry that is not editable can still be removed when the selection is a removable
        // reference.
        boolean deletableEntry = isEntryEditableState() || isSelectedRemovableReference();
        deleteEntryButton.setEnabled(isEntrySelected && isFilterEditableState() && deletableEntry);

        // Enable the up and down arrow buttons if...
        // The tree has an item at level 1 selected (i.e. not the root)
        // isFilterEditableState() == true
        boolean canMoveEntryUp = false, canMoveEntryDown = false;
        // This returns null when nothing is selected. The cast assumes every tree node is a
        // DefaultMutableTreeNode. Only level-1 nodes, the filter's own entries directly under the
        // root, can move; embedded entries deeper down cannot.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) filterEntriesTree.getLastSelectedPathComponent();
        if (selectedNode != null && selectedNode.getLevel() == 1 && isFilterEditableState()) {
            // The node's index under the root is compared with the filter's entry list, so the
            // tree children must match getFilterEntries() in order and count. With 3 entries,
            // index 0 can only move down, index 2 only up, and index 1 both ways.
            int entryIndex = selectedNode.getParent().getIndex(selectedNode);

            if (displayFilter != null) {
                canMoveEntryUp = entryIndex > 0 && displayFilter.getFilterEntries().size() > 0;
                canMoveEntryDown = entryIndex < displayFilter.getFilterEntries().size() - 1;
            }
        }

        moveEntryUpButton.setEnabled(canMoveEntryUp);
        moveEntryDownButton.setEnabled(canMoveEntryDown);

        // Filter entry edit components -> Enabled if a filter is selected
        filterEntriesTree.setEnabled(isEntrySelected);

        // Actions -> If a filter is selected and the entry is editable, enable all
        filterEntryActionTextArea.setEnabled(isEntrySelected && isEntryEditableState());
        // These four read filterEntryActionTextArea.isEnabled(), so they must run after the line
        // above sets it. Moved earlier, they would pick up the state left by the previous refresh.
        showRadioButton.setEnabled(filterEntryActionTextArea.isEnabled() && isEntryEditableState());
        orTextArea.setEnabled(filterEntryActionTextArea.isEnabled() && isEntryEditableState());
        hideRadioButton.setEnabled(filterEntryActionTextArea.isEnabled() && isEntryEditableState());
        theFollowingTextArea.setEnabled(filterEntryActionTextArea.isEnabled() && isEntryEditableState());

        // IP section
        ipTypeActionTextArea.setEnabled(isEntrySelected && isEntryEditableState());
        ipv4OnlyRadioButton.setEnabled(isEntrySelected && isEntryEditableState());
        ipv6OnlyRadioButton.setEnabled(isEntrySelected && isEntryEditableState());
        ipv4v6RadioButton.setEnabled(isEntrySelected && isEntryEditableState());

        // IP address and next hop controls need a settings entry restricted to one IP version.
        // They stay off for IPv4_AND_IPv6 and for any entry that is not an
        // NFDisplayFilterSettingsEntry. A null match type on a settings entry would throw
        // NullPointerException here.
        boolean ipFiltersEnabled = selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry &&
                !((NFDisplayFilterSettingsEntry) selectedFilterEntry).getIpVersionMatchType().equals(IpVersionMatchType.IPv4_AND_IPv6);

        // IPv6-specific controls are allowed for every match type except IPv4.
        boolean ipv6Enabled = selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry &&
                !((NFDisplayFilterSettingsEntry) selectedFilterEntry).getIpVersionMatchType().equals(IpVersionMatchType.IPv4);

        // Color Mapping
        boolean colorMappingEntry = false;
        TreePath selectedPath = filterEntriesTree.getSelectionPath();
        if (selectedPath != null && selectedPath.getPathCount() == 2) {
            // Depth of 2 is a filter entry; Depth of 3 is an embedded filter entry, which should
            // be ignored for coloring purposes.
            colorMappingEntry = true;
        }
        colorMappingComboBox.setEnabled(isEntrySelected && colorMappingEntry && isFilterEditableState());

        // We have to disable the color combo box and enable the button for hide entries to make it consistent with
        // the behavior of the color combo box editor
        if (selectedFilterEntry != null && colorMappingComboBox.isEnabled() && isHideFilterEntry(selectedFilterEntry)) {
            colorMappingComboBox.setEnabled(false);
            ((ColorMappingDefinitionComboBoxEditor) colorMappingComboBox.getEditor()).setButtonEnabled(true);
        }

        // Protocol ports section
        boolean protocolPortsSectionEnabled = protocolPortsCheckBox.isSelected() && isEntrySelected && isEntryEditableState();
        // A section checkbox is enabled without regard to its own selection, so it can be ticked.
        // The section's other controls additionally require it to be ticked. Every section below
        // repeats this pattern.
        protocolPortsCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        protocolPortsNoteTextArea.setEnabled(protocolPortsSectionEnabled);
        // An empty definition list keeps the drop-down off even while the section is on.
        protocolAppComboBox.setEnabled(protocolPortsSectionEnabled && protocolAppComboBox.getModel().getSize() > 0);
        protocolAppCreateButton.setEnabled(protocolPortsSectionEnabled);

        // The combo box holds definition names as strings. A failed lookup leaves Edit disabled,
        // but Copy depends only on a name being selected, so a non-editable definition can still
        // be copied.
        String selectedDefinitionName = (String) protocolAppComboBox.getSelectedItem();
        boolean enableEdit = false;
        if (selectedDefinitionName != null) {
            try {
                ProtocolApplicationDefinition selectedDefinition =
                        repositorySet.getDefinitionRepository().getEntry(selectedDefinitionName);
                enableEdit = selectedDefinition.isEditable();
            }
            catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("Protocol application definition " + selectedDefinitionName + " does not exist.");
            }
        }
        protocolAppEditButton.setEnabled(protocolPortsSectionEnabled && enableEdit);
        protocolAppCopyButton.setEnabled(protocolPortsSectionEnabled && selectedDefinitionName != null);

        protocolAppTree.setEnabled(protocolPortsSectionEnabled);

        // Source/dest IP section
        boolean ipSectionEnabled = ipCheckBox.isSelected() && isEntrySelected && isEntryEditableState() && ipFiltersEnabled;

        boolean sourceIpTextEnabled = true;
        boolean destIpTextEnabled = true;

        // Check what is selected for the syntax of IP used. If it's source only then disable destination IP.
        // If it's destination only then disable source IP. If it's source and destination, enable everything.
        String selectedIpMatchingName = (String) ipEndPointComboBox.getSelectedItem();
        // In the IP section a null selection disables both address fields. A description that maps
        // to no match type keeps the initial true values, so both fields stay enabled.
        if (selectedIpMatchingName != null) {

            SourceDestinationMatchType ipMatchType =
                    Ipv4AddressSourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedIpMatchingName);

            if (ipMatchType != null) {
                switch (ipMatchType) {
                    case SOURCE:
                        sourceIpTextEnabled = true;
                        destIpTextEnabled = false;
                        break;
                    case DESTINATION:
                        sourceIpTextEnabled = false;
                        destIpTextEnabled = true;
                        break;
                    // Any other match type enables both fields.
                    default:
                        sourceIpTextEnabled = true;
                        destIpTextEnabled = true;
                        break;
                }
            }
        }
        else {
            sourceIpTextEnabled = false;
            destIpTextEnabled = false;
        }

        ipCheckBox.setEnabled(isEntrySelected && isEntryEditableState() && ipFiltersEnabled);
        ipEndPointComboBox.setEnabled(ipSectionEnabled);

        ipSourceTextArea.setEnabled(ipSectionEnabled && sourceIpTextEnabled);
        ipSourceTextField.setEnabled(ipSectionEnabled && sourceIpTextEnabled);
        // The lookup button copies the text field's enabled state, so it must be set after the
        // field.
        sourceDomainLookUpButton.setEnabled(ipSourceTextField.isEnabled());
        // Red marks an invalid value only while the field is active. A disabled field is always
        // drawn black.
        if (ipSectionEnabled && sourceIpTextEnabled && !isValidSrcIpEntryState()) {
            ipSourceTextField.setForeground(Color.RED);
        }
        else {
            ipSourceTextField.setForeground(Color.BLACK);
        }

        ipDestTextArea.setEnabled(ipSectionEnabled && destIpTextEnabled);
        ipDestTextField.setEnabled(ipSectionEnabled && destIpTextEnabled);
        destDomainLookUpButton.setEnabled(ipDestTextField.isEnabled());
        if (ipSectionEnabled && destIpTextEnabled && !isValidDstIpEntryState()) {
            ipDestTextField.setForeground(Color.RED);
        }
        else {
            ipDestTextField.setForeground(Color.BLACK);
        }

        // The note is active while at least one of the two address fields is.
        ipNoteTextArea.setEnabled(ipSectionEnabled && (sourceIpTextEnabled || destIpTextEnabled));

        // DSCP
        dscpCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        // The DSCP list is usable only while its checkbox is ticked.
        dscpComboBox.setEnabled(dscpCheckBox.isSelected() && isEntrySelected && isEntryEditableState());

        // Flow size section
        boolean flowSizeSectionEnabled = flowSizeCheckBox.isSelected() && isEntrySelected && isEntryEditableState();
        flowSizeCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        flowSizeRateByteComboBox.setEnabled(flowSizeSectionEnabled);
        flowSizeMinTextField.setEnabled(flowSizeSectionEnabled);
        if (flowSizeSectionEnabled && !isValidMinFlowSizeEntryState()) {
            flowSizeMinTextField.setForeground(Color.RED);
        }
        else {
            flowSizeMinTextField.setForeground(Color.BLACK);
        }

        flowSizeMaxTextField.setEnabled(flowSizeSectionEnabled);
        if (flowSizeSectionEnabled && !isValidMaxFlowSizeEntryState()) {
            flowSizeMaxTextField.setForeground(Color.RED);
        }
        else {
            flowSizeMaxTextField.setForeground(Color.BLACK);
        }

        flowSizeUnitPanel.setEnabled(flowSizeSectionEnabled);
        // In Swing, JPanel.setEnabled does not reach child components, so each child of the unit
        // panel is set here. Without this loop the unit controls would stay clickable while the
        // section is off.
        for (Component comp : flowSizeUnitPanel.getComponents()) {
            comp.setEnabled(flowSizeSectionEnabled);
        }
        flowSizeMaxButton.setEnabled(flowSizeSectionEnabled);

        // Interface section
        boolean interfaceSectionEnabled = interfaceCheckBox.isSelected() && isEntrySelected && isEntryEditableState();
        // isNullSelected -> Value selected is "Null0" or "*Null0"
        String selectedInterface = (String) interfaceInterfaceComboBox.getSelectedItem();
        // The comparison is exact and case-sensitive, so only these two spellings count as the
        // null interface.
        boolean isNullSelected = selectedInterface != null && (selectedInterface.equals("Null0") || selectedInterface.equals("*Null0"));

        interfaceCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        interfaceNoteTextArea.setEnabled(interfaceSectionEnabled);
        interfaceDeviceComboBox.setEnabled(interfaceSectionEnabled);
        interfaceInterfaceComboBox.setEnabled(interfaceSectionEnabled);
        interfaceInputRadioButton.setEnabled(interfaceSectionEnabled);
        // With Null0 selected, only the input direction stays selectable.
        interfaceOutputRadioButton.setEnabled(interfaceSectionEnabled && !isNullSelected);
        interfaceInOrOutRadioButton.setEnabled(interfaceSectionEnabled && !isNullSelected);
        interfaceNote2TextArea.setEnabled(interfaceSectionEnabled);

        // TCP flags section
        boolean tcpFlagsSectionEnabled = tcpFlagsCheckBox.isSelected() && isEntrySelected && isEntryEditableState();
        tcpFlagsCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        cbTcpFlagCwr.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagEce.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagUrg.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagAck.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagPsh.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagRst.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagSyn.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagFin.setEnabled(tcpFlagsSectionEnabled);
        tcpFlagsMatchComboBox.setEnabled(tcpFlagsSectionEnabled);

        // ASN section
        boolean asnSectionEnabled = asnCheckBox.isSelected() && isEntrySelected && isEntryEditableState();

        boolean sourceAsnTextEnabled = true;
        boolean destAsnTextEnabled = true;

        // Check what is selected for the ASN match type. If it's source only then disable destination ASN.
        // If it's destination only then disable source ASN. If it's source and destination, enable everything.
        String selectedAsnMatchingName = (String) asnMatchTypeComboBox.getSelectedItem();
        // The ASN section uses the opposite rule to the IP section. A description with no matching
        // type disables both fields, while a null selection keeps both enabled.
        if (selectedAsnMatchingName != null) {

            SourceDestinationMatchType matchType =
                    AsnSourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedAsnMatchingName);

            if (matchType != null) {
                switch (matchType) {
                    case SOURCE:
                        sourceAsnTextEnabled = true;
                        destAsnTextEnabled = false;
                        break;
                    case DESTINATION:
                        sourceAsnTextEnabled = false;
                        destAsnTextEnabled = true;
                        break;
                    default:
                        sourceAsnTextEnabled = true;
                        destAsnTextEnabled = true;
                        break;
                }
            }
            else {
                sourceAsnTextEnabled = false;
                destAsnTextEnabled = false;
            }
        }

        asnCheckBox.setEnabled(isEntrySelected && isEntryEditableState());

        asnMatchTypeComboBox.setEnabled(asnSectionEnabled);

        asnSourceTextArea.setEnabled(asnSectionEnabled && sourceAsnTextEnabled);
        asnSourceTextField.setEnabled(asnSectionEnabled && sourceAsnTextEnabled);
        if (asnSectionEnabled && sourceAsnTextEnabled && !isValidSrcAsnEntryState()) {
            asnSourceTextField.setForeground(Color.RED);
        }
        else {
            asnSourceTextField.setForeground(Color.BLACK);
        }

        asnDestTextArea.setEnabled(asnSectionEnabled && destAsnTextEnabled);
        asnDestTextField.setEnabled(asnSectionEnabled && destAsnTextEnabled);
        if (asnSectionEnabled && destAsnTextEnabled && !isValidDstAsnEntryState()) {
            asnDestTextField.setForeground(Color.RED);
        }
        else {
            asnDestTextField.setForeground(Color.BLACK);
        }

        asnNoteTextArea.setEnabled(asnSectionEnabled && (sourceAsnTextEnabled || destAsnTextEnabled));

        // Next hop section
        boolean nextHopSectionEnabled = nextHopCheckBox.isSelected() && isEntrySelected && isEntryEditableState() && ipFiltersEnabled;
        // Like the IP section, next hop is off unless the entry is restricted to a single IP
        // version.
        nextHopCheckBox.setEnabled(isEntrySelected && isEntryEditableState() && ipFiltersEnabled);
        nextHopTextField.setEnabled(nextHopSectionEnabled);
        if (nextHopSectionEnabled && !isValidNextHopEntryState()) {
            nextHopTextField.setForeground(Color.RED);
        }
        else {
            nextHopTextField.setForeground(Color.BLACK);
        }

        nextHopNoteTextArea.setEnabled(nextHopSectionEnabled);

        // IPv6 FlowLabel section
        boolean ipv6FlowLabelSectionEnabled =
                ipv6FlowLabelCheckBox.isSelected() && isEntrySelected && isEntryEditableState() && ipv6Enabled;
        // The flow label section depends on ipv6Enabled, so it is off for IPv4-only entries.
        ipv6FlowLabelCheckBox.setEnabled(isEntrySelected && isEntryEditableState() && ipv6Enabled);
        ipv6FlowLabelTextField.setEnabled(ipv6FlowLabelSectionEnabled);
        if (ipv6FlowLabelSectionEnabled && !isValidIpv6FlowLabelEntryState()) {
            ipv6FlowLabelTextField.setForeground(Color.RED);
        }
        else {
            ipv6FlowLabelTextField.setForeground(Color.BLACK);
        }
        ipv6FlowLabelNoteTextArea.setEnabled(ipv6FlowLabelSectionEnabled);

        // MAC address section
        boolean macAddressSectionEnabled = macAddressCheckBox.isSelected() && isEntrySelected && isEntryEditableState();

        boolean sourceMacAddressTextEnabled = true;
        boolean destMacAddressTextEnabled = true;

        // Check what is selected for the MAC address match type. If it's source only then disable destination MAC address.
        // If it's destination only then disable source MAC address. If it's source and destination, enable everything.
        String selectedMacAddressMatchTypeName = (String) macAddressMatchTypeComboBox.getSelectedItem();
        // The MAC address section follows the ASN rule. An unmatched description disables both
        // fields, and a null selection leaves both enabled.
        if (selectedMacAddressMatchTypeName != null) {

            SourceDestinationMatchType matchType =
                    MacAddressSourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedMacAddressMatchTypeName);

            if (matchType != null) {
                switch (matchType) {
                    case SOURCE:
                        sourceMacAddressTextEnabled = true;
                        destMacAddressTextEnabled = false;
                        break;
                    case DESTINATION:
                        sourceMacAddressTextEnabled = false;
                        destMacAddressTextEnabled = true;
                        break;
                    default:
                        sourceMacAddressTextEnabled = true;
                        destMacAddressTextEnabled = true;
                        break;
                }
            }
            else {
                sourceMacAddressTextEnabled = false;
                destMacAddressTextEnabled = false;
            }
        }

        macAddressCheckBox.setEnabled(isEntrySelected && isEntryEditableState());

        macAddressMatchTypeComboBox.setEnabled(macAddressSectionEnabled);

        macAddressSourceTextArea.setEnabled(macAddressSectionEnabled && sourceMacAddressTextEnabled);
        macAddressSourceTextField.setEnabled(macAddressSectionEnabled && sourceMacAddressTextEnabled);
        if (macAddressSectionEnabled && sourceMacAddressTextEnabled && !isValidSrcMacAddressEntryState()) {
            macAddressSourceTextField.setForeground(Color.RED);
        }
        else {
            macAddressSourceTextField.setForeground(Color.BLACK);
        }

        macAddressDestTextArea.setEnabled(macAddressSectionEnabled && destMacAddressTextEnabled);
        macAddressDestTextField.setEnabled(macAddressSectionEnabled && destMacAddressTextEnabled);
        if (macAddressSectionEnabled && destMacAddressTextEnabled && !isValidDstMacAddressEntryState()) {
            macAddressDestTextField.setForeground(Color.RED);
        }
        else {
            macAddressDestTextField.setForeground(Color.BLACK);
        }

        macAddressNoteTextArea.setEnabled(macAddressSectionEnabled && (sourceMacAddressTextEnabled || destMacAddressTextEnabled));

        // VLAN section
        boolean vlanSectionEnabled = vlanCheckBox.isSelected() && isEntrySelected && isEntryEditableState();

        boolean sourceVlanTextEnabled = true;
        boolean destVlanTextEnabled = true;

        // Check what is selected for the VLAN match type. If it's source only then disable destination VLAN.
        // If it's destination only then disable source VLAN. If it's source and destination, enable everything.
        String selectedVlanMatchTypeName = (String) vlanMatchTypeComboBox.getSelectedItem();
        // The VLAN section follows the ASN rule. An unmatched description disables both fields,
        // and a null selection leaves both enabled.
        if (selectedVlanMatchTypeName != null) {

            SourceDestinationMatchType matchType =
                    VlanSourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedVlanMatchTypeName);

            if (matchType != null) {
                switch (matchType) {
                    case SOURCE:
                        sourceVlanTextEnabled = true;
                        destVlanTextEnabled = false;
                        break;
                    case DESTINATION:
                        sourceVlanTextEnabled = false;
                        destVlanTextEnabled = true;
                        break;
                    default:
                        sourceVlanTextEnabled = true;
                        destVlanTextEnabled = true;
                        break;
                }
            }
            else {
                sourceVlanTextEnabled = false;
                destVlanTextEnabled = false;
            }
        }

        vlanCheckBox.setEnabled(isEntrySelected && isEntryEditableState());

        vlanMatchTypeComboBox.setEnabled(vlanSectionEnabled);

        vlanSourceTextArea.setEnabled(vlanSectionEnabled && sourceVlanTextEnabled);
        vlanSourceTextField.setEnabled(vlanSectionEnabled && sourceVlanTextEnabled);
        if (vlanSectionEnabled && sourceVlanTextEnabled && !isValidSrcVlanEntryState()) {
            vlanSourceTextField.setForeground(Color.RED);
        }
        else {
            vlanSourceTextField.setForeground(Color.BLACK);
        }

        vlanDestTextArea.setEnabled(vlanSectionEnabled && destVlanTextEnabled);
        vlanDestTextField.setEnabled(vlanSectionEnabled && destVlanTextEnabled);
        if (vlanSectionEnabled && destVlanTextEnabled && !isValidDstVlanEntryState()) {
            vlanDestTextField.setForeground(Color.RED);
        }
        else {
            vlanDestTextField.setForeground(Color.BLACK);
        }

        vlanNoteTextArea.setEnabled(vlanSectionEnabled && (sourceVlanTextEnabled || destVlanTextEnabled));

        // Source/dest Country section
        boolean countrySectionEnabled = countryCheckBox.isSelected() && isEntrySelected && isEntryEditableState();

        boolean sourceCountryTextEnabled = true;
        boolean destCountryTextEnabled = true;

        // Check what is selected for the syntax of Country used. If it's source only then disable destination Country.
        // If it's destination only then disable source Country. If it's source and destination, enable everything.
        String selectedCountryMatchingName = (String) countryEndPointComboBox.getSelectedItem();
        // The country section follows the IP rule. A null selection disables both fields, and an
        // unmatched description leaves both enabled.
        if (selectedCountryMatchingName != null) {
            SourceDestinationMatchType countryMatchType =
                    CountrySourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedCountryMatchingName);

            if (countryMatchType != null) {
                switch (countryMatchType) {
                    case SOURCE:
                        sourceCountryTextEnabled = true;
                        destCountryTextEnabled = false;
                        break;
                    case DESTINATION:
                        sourceCountryTextEnabled = false;
                        destCountryTextEnabled = true;
                        break;
                    default:
                        sourceCountryTextEnabled = true;
                        destCountryTextEnabled = true;
                        break;
                }
            }
        }
        else {
            sourceCountryTextEnabled = false;
            destCountryTextEnabled = false;
        }

        countryCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        countryEndPointComboBox.setEnabled(countrySectionEnabled);

        countrySourceTextArea.setEnabled(countrySectionEnabled && sourceCountryTextEnabled);
        countrySourceTextField.setEnabled(countrySectionEnabled && sourceCountryTextEnabled);
        countrySourceLookUpButton.setEnabled(countrySourceTextField.isEnabled());
        if (countrySectionEnabled && sourceCountryTextEnabled && !isValidSrcCountryEntryState()) {
            countrySourceTextField.setForeground(Color.RED);
        }
        else {
            countrySourceTextField.setForeground(Color.BLACK);
        }

        countryDestTextArea.setEnabled(countrySectionEnabled && destCountryTextEnabled);
        countryDestTextField.setEnabled(countrySectionEnabled && destCountryTextEnabled);
        countryDestLookUpButton.setEnabled(countryDestTextField.isEnabled());
        if (countrySectionEnabled && destCountryTextEnabled && !isValidDstCountryEntryState()) {
            countryDestTextField.setForeground(Color.RED);
        }
        else {
            countryDestTextField.setForeground(Color.BLACK);
        }

        countryNoteTextArea.setEnabled(countrySectionEnabled && (sourceCountryTextEnabled || destCountryTextEnabled));

        // Ok button -> Enabled if the entry is valid
        okButton.setEnabled(validEntryState);

        // Apply button -> Enabled if the entry is valid and isChangedState()
        applyButton.setEnabled(validEntryState && isChangedState());
    }

    /**
     * With no argument, Log4j names the logger after the calling class.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    private final NFDisplayFilterRepositorySet repositorySet;

    /**
     * Null means no filter is selected, and most of the dialog is then disabled. This field is
     * volatile and is read several times within setUiEnabledState.
     */
    private volatile UUID selectedFilterUuid;
    /**
     * A null or non-settings entry turns off the IP, next hop and IPv6 flow label sections.
     */
    private volatile NFDisplayFilterEntry selectedFilterEntry;
    private JButton addEntryButton;

    private JButton addOtherFilterButton;

    private JButton applyButton;

    private JCheckBox asnCheckBox;
    private JTextArea asnDestTextArea;
    private JTextField asnDestTextField;
    private JComboBox asnMatchTypeComboBox;
    private JTextArea asnNoteTextArea;
    private JTextArea asnSourceTextArea;
    private JTextField asnSourceTextField;

    private JCheckBox cbTcpFlagAck;
    private JCheckBox cbTcpFlagCwr;
    private JCheckBox cbTcpFlagEce;
    private JCheckBox cbTcpFlagFin;
    private JCheckBox cbTcpFlagPsh;
    private JCheckBox cbTcpFlagRst;
    private JCheckBox cbTcpFlagSyn;
    private JCheckBox cbTcpFlagUrg;

    private JComboBox colorMappingComboBox;
    private JButton copyFilterButton;
    private JCheckBox countryCheckBox;
    private JButton countryDestLookUpButton;
    private JTextArea countryDestTextArea;
    private JTextField countryDestTextField;
    private JComboBox countryEndPointComboBox;
    private JTextArea countryNoteTextArea;
    private JButton countrySourceLookUpButton;
    private JTextArea countrySourceTextArea;
    private JTextField countrySourceTextField;

    private JButton createFilterButton;
    private JButton deleteEntryButton;
    private JButton deleteFilterButton;
    private JButton destDomainLookUpButton;
    private JComboBox displayFilterComboBox;

    private JCheckBox dscpCheckBox;
    private JComboBox dscpComboBox;

    private JTree filterEntriesTree;
    private JTextArea filterEntryActionTextArea;
    private JCheckBox flowSizeCheckBox;
    private JButton flowSizeMaxButton;
    private JTextField flowSizeMaxTextField;
    private JTextField flowSizeMinTextField;
    private JComboBox flowSizeRateByteComboBox;
    private JPanel flowSizeUnitPanel;

    private JRadioButton hideRadioButton;
    private JCheckBox interfaceCheckBox;
    private JComboBox interfaceDeviceComboBox;
    private JRadioButton interfaceInOrOutRadioButton;
    private JRadioButton interfaceInputRadioButton;
    private JComboBox interfaceInterfaceComboBox;
    private JTextArea interfaceNote2TextArea;
    private JTextArea interfaceNoteTextArea;
    private JRadioButton interfaceOutputRadioButton;
    private JCheckBox ipCheckBox;
    private JTextArea ipDestTextArea;
    private JTextField ipDestTextField;

    /**
     * Each match-type combo box holds description strings, which are mapped back to a type with
     * MATCH_TYPES.getTypeFromDescription.
     */
    private JComboBox ipEndPointComboBox;
    private JTextArea ipNoteTextArea;
    private JTextArea ipSourceTextArea;
    private JTextField ipSourceTextField;
    private JTextArea ipTypeActionTextArea;
    private JRadioButton ipv4OnlyRadioButton;
    private JRadioButton ipv4v6RadioButton;

    private JCheckBox ipv6FlowLabelCheckBox;
    private JTextArea ipv6FlowLabelNoteTextArea;

    private JTextField ipv6FlowLabelTextField;

    private JRadioButton ipv6OnlyRadioButton;

    private JCheckBox macAddressCheckBox;
    private JTextArea macAddressDestTextArea;
    private JTextField macAddressDestTextField;
    private JComboBox macAddressMatchTypeComboBox;
    private JTextArea macAddressNoteTextArea;
    private JTextArea macAddressSourceTextArea;
    private JTextField macAddressSourceTextField;

    private JButton moveEntryDownButton;
    private JButton moveEntryUpButton;
    private JCheckBox nextHopCheckBox;
    private JTextArea nextHopNoteTextArea;

    private JTextField nextHopTextField;
    private JButton okButton;
    private JTextArea orTextArea;
    private JComboBox protocolAppComboBox;
    private JButton protocolAppCopyButton;
    private JButton protocolAppCreateButton;
    private JButton protocolAppEditButton;
    private JTree protocolAppTree;
    private JCheckBox protocolPortsCheckBox;
    private JTextArea protocolPortsNoteTextArea;
    private JButton renameFilterButton;
    private JRadioButton showRadioButton;
    private JButton sourceDomainLookUpButton;

    private JCheckBox tcpFlagsCheckBox;
    private JComboBox tcpFlagsMatchComboBox;

    private JTextArea theFollowingTextArea;
    private JCheckBox vlanCheckBox;
    private JTextArea vlanDestTextArea;
    private JTextField vlanDestTextField;
    private JComboBox vlanMatchTypeComboBox;
    private JTextArea vlanNoteTextArea;
    private JTextArea vlanSourceTextArea;
    private JTextField vlanSourceTextField;
}
