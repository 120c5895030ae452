package com.melritix.lanet.client.ui.netflow.dialog;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.DeviceInterfaceEntry;
import com.melritix.lanet.netflow.filters.display.components.model.DeviceInterfaceResolverCache;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterReference;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFFilteringDeviceInfo;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchingFilter;
import java.util.UUID;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Editing dialog for display filter entries. Each set*Selection method copies the selected entry
 * into one group of controls, and clears or defaults them when nothing usable is selected.
 */
public class DisplayFilterDialog extends JDialog {
	private static final Logger LOGGER = LogManager.getLogger();
	private final DeviceSerial deviceSerial;
	private static final FlowSizeFilter.FlowSizeType DEFAULT_FLOW_SIZE_TYPE = FlowSizeFilter.FlowSizeType.RATE;
	private final NFDisplayFilterRepositorySet repositorySet;
	/**
	 * Null means no selection. Entries that are not NFDisplayFilterSettingsEntry, such as
	 * references, get the blank or default branch in every set*Selection method.
	 */
	private volatile NFDisplayFilterEntry selectedFilterEntry;
	private boolean selectedRemovableReference;
	private DeviceInterfaceResolverCache deviceInterfaceCache;
	private boolean changedState = false;
	private boolean userDefinedDisplayFilterState;
	private JComboBox colorMappingComboBox;
	private JButton deleteEntryButton;
	private JCheckBox dscpCheckBox;
	private JComboBox dscpComboBox;
	private JTree filterEntriesTree;
	private JCheckBox flowSizeCheckBox;
	private JTextField flowSizeMaxTextField;
	private JTextField flowSizeMinTextField;
	private JComboBox flowSizeRateByteComboBox;
	private JRadioButton hideRadioButton;
	private JCheckBox interfaceCheckBox;
	private JComboBox interfaceDeviceComboBox;
	private JRadioButton interfaceInOrOutRadioButton;
	private JRadioButton interfaceInputRadioButton;
	private JComboBox interfaceInterfaceComboBox;
	private JRadioButton interfaceOutputRadioButton;
	private JCheckBox ipCheckBox;
	private JTextField ipDestTextField;
	private JComboBox ipEndPointComboBox;
	private JTextArea ipNoteTextArea;
	private JTextField ipSourceTextField;
	private JRadioButton ipv4OnlyRadioButton;
	private JRadioButton ipv4v6RadioButton;
	private JRadioButton ipv6OnlyRadioButton;
	private JComboBox protocolAppComboBox;
	private JCheckBox protocolPortsCheckBox;
	private JRadioButton showRadioButton;

	public boolean isChangedState()
	{
		return this.changedState;
	}

	/**
	 * Setting the flag re-applies the enabled state of the controls so they match it.
	 */
	public void setChangedState(boolean changedState)
	{
		this.changedState = changedState;
		setUiEnabledState();
	}

	public boolean isUserDefinedDisplayFilterState()
	{
		return this.userDefinedDisplayFilterState;
	}

	public void setUserDefinedDisplayFilterState(boolean userDefinedDisplayFilterState)
	{
		this.userDefinedDisplayFilterState = userDefinedDisplayFilterState;
		setUiEnabledState();
	}

	public boolean isSelectedRemovableReference()
	{
		return this.selectedRemovableReference;
	}

	/**
	 * The delete button's label and tooltip follow this flag, so the same button either removes a
	 * reference or deletes an entry.
	 */
	public void setSelectedRemovableReference(boolean selectedRemovableReference)
	{
		this.selectedRemovableReference = selectedRemovableReference;

		if (selectedRemovableReference) {
			this.deleteEntryButton.setText("Remove Reference");
			this.deleteEntryButton.setToolTipText("Remove Reference");
		} else {
			this.deleteEntryButton.setText("Delete Entry");
			this.deleteEntryButton.setToolTipText("Delete Entry");
		}
	}

	/**
	 * Only a settings entry whose action is HIDE selects Hide. Null entries and references always
	 * show Show.
	 */
	private void setFilterEntryActionSelection()
	{
		if ((this.selectedFilterEntry != null) && (this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) &&
				(((NFDisplayFilterSettingsEntry)this.selectedFilterEntry).getFilterEntryAction() == FilterEntryAction.HIDE)) {
			this.hideRadioButton.setSelected(true);
		} else {
			this.showRadioButton.setSelected(true);
		}
	}

	/**
	 * With no settings entry the default is IPv4 only. A settings entry that is neither IPv4 nor
	 * IPv6 selects the combined IPv4/IPv6 button instead.
	 */
	private void setIpVersionMatchTypeSelection()
	{
		if ((this.selectedFilterEntry != null) && (this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)) {
			NFDisplayFilterSettingsEntry filterSettingsEntry = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;
			switch (filterSettingsEntry.getIpVersionMatchType()) {
				case IPv4:
					this.ipv4OnlyRadioButton.setSelected(true);
					break;
				case IPv6:
					this.ipv6OnlyRadioButton.setSelected(true);
					break;
				default:
					this.ipv4v6RadioButton.setSelected(true);
			}
		} else {
			this.ipv4OnlyRadioButton.setSelected(true);
		}
	}

	/**
	 * Null is rejected. A reference is resolved through the repository by its UUID, and any other
	 * entry type counts as not hiding.
	 */
	private boolean isHideFilterEntry(NFDisplayFilterEntry filterEntry)
	{
		ValidationUtils.checkNull(filterEntry);

		if ((filterEntry instanceof NFDisplayFilterSettingsEntry)) {
			NFDisplayFilterSettingsEntry filterSettingsEntry = (NFDisplayFilterSettingsEntry)filterEntry;
			return filterSettingsEntry.getFilterEntryAction().equals(FilterEntryAction.HIDE);
		}

		if ((filterEntry instanceof NFDisplayFilterReference)) {
			NFDisplayFilterReference filterReferenceEntry = (NFDisplayFilterReference)filterEntry;
			return this.repositorySet.isHideFilter(filterReferenceEntry.getUuid());
		}

		return false;
	}

	/**
	 * A color is shown only when the selected tree path has exactly two elements. Otherwise, or
	 * when the combo is empty, the selection is cleared with index -1.
	 */
	private void setColorMappingSelection()
	{
		TreePath selectedPath = this.filterEntriesTree.getSelectionPath();

		int colorMappingItemCount = this.colorMappingComboBox.getItemCount();

		if ((colorMappingItemCount > 0) && (this.selectedFilterEntry != null) && (selectedPath != null) && (selectedPath.getPathCount() == 2))
		{
			if (isHideFilterEntry(this.selectedFilterEntry)) {
				// Hide entries always take the last combo item, whatever their stored color id.
				this.colorMappingComboBox.setSelectedIndex(colorMappingItemCount - 1);
			} else {
				// The stored color mapping id is used directly as the combo index, so it must lie
				// within 0 to itemCount - 2 to avoid landing on the hide item.
				this.colorMappingComboBox.setSelectedIndex(this.selectedFilterEntry.getColorMappingId());
			}
		} else {
			this.colorMappingComboBox.setSelectedIndex(-1);
		}
	}

	private void setProtocolApplicationSelection()
	{
		if ((this.selectedFilterEntry != null) && ((this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry))) {
			NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;

			if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.PROTOCOL_APPLICATION)) {
				this.protocolPortsCheckBox.setSelected(true);
			} else {
				this.protocolPortsCheckBox.setSelected(false);
			}

			UUID protocolApplicationUuid = selectedFilterEntryLocal.getProtocolApplicationFilter();
			// The TCP name stays selected only when the UUID is set but its definition no longer
			// exists in the repository.
			String selectedItem = StandardIpProtocol.TCP.getDisplayName();

			if (protocolApplicationUuid != null) {
				try {
					ProtocolApplicationDefinition definition = this.repositorySet.getDefinitionRepository().getEntry(protocolApplicationUuid);
					selectedItem = definition.getName();
				} catch (EntryDoesNotExistException ednee) {
					LOGGER.warn("Protocol application definition " + protocolApplicationUuid + " does not exist.");
				}
				this.protocolAppComboBox.setSelectedItem(selectedItem);
			} else {
				selectedItem = null;
				this.protocolAppComboBox.setSelectedItem(selectedItem);
				// With no protocol/application filter the combo is cleared and its action handler
				// is then run explicitly.
				protocolApplicationComboBoxAction();
			}
		}
		else {
			this.protocolPortsCheckBox.setSelected(false);
			this.protocolAppComboBox.setSelectedItem(null);
			protocolApplicationComboBoxAction();
		}
	}

	private void setIpFilterSelection()
	{
		// IP fields are filled only for IPv4-only or IPv6-only entries. The combined match type
		// falls through to the cleared branch, like a missing entry.
		if ((this.selectedFilterEntry != null) && ((this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)) && (!((NFDisplayFilterSettingsEntry)this.selectedFilterEntry).getIpVersionMatchType().equals(IpVersionMatchType.IPv4_AND_IPv6)))
		{
			NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;
			if (selectedFilterEntryLocal.getIpVersionMatchType().equals(IpVersionMatchType.IPv6)) {
				// The hint text must match the entry's IP version. IPv6 gets IPv6 examples, and
				// every other case gets the IPv4 hint.
				this.ipNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., ::FFFF:172.120.0.1   FF02::/16   AA12::1-AA12::FFFF)");
			} else {
				this.ipNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)");
			}
			if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.IP)) {
				this.ipCheckBox.setSelected(true);
			} else {
				this.ipCheckBox.setSelected(false);
			}
			// Defaults when there is no IP filter or no match type: source-or-destination with
			// empty address texts.
			String selectedIpMatching = Ipv4AddressSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION);
			String sourceIpText = "";
			String destIpText = "";

			SourceDestinationMatchingFilter<IpAddressRange> ipFilter = selectedFilterEntryLocal.getIpFilter();
			if (ipFilter != null) {
				SourceDestinationMatchType matchType = ipFilter.getMatchType();
				// Source and destination texts are read only when a match type is set. Otherwise
				// the defaults above remain.
				if (matchType != null) {
					selectedIpMatching = ipFilter.getMatchTypes().getDescription(matchType);
					sourceIpText = ipFilter.getSourceValuesString();
					destIpText = ipFilter.getDestinationValuesString();
				}
			}

			this.ipEndPointComboBox.setSelectedItem(selectedIpMatching);
			this.ipSourceTextField.setText(sourceIpText);
			this.ipDestTextField.setText(destIpText);
		} else {
			this.ipNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)");
			this.ipCheckBox.setSelected(false);
			this.ipEndPointComboBox.setSelectedItem(null);
			this.ipSourceTextField.setText("");
			this.ipDestTextField.setText("");
		}
	}

	private void setDscpFilterSelection()
	{
		if ((this.selectedFilterEntry != null) && ((this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry))) {
			NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;

			if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.DSCP)) {
				this.dscpCheckBox.setSelected(true);
			} else {
				this.dscpCheckBox.setSelected(false);
			}

			// A negative DSCP value means none and clears the combo. A value of zero or more is
			// used as a position in Dscp.values().
			Dscp dscp = selectedFilterEntryLocal.getDscpValue() >= 0 ? (Dscp)Dscp.values().get(selectedFilterEntryLocal.getDscpValue()) : null;
			String dscpName = null;

			if (dscp != null) {
				dscpName = dscp.getDisplayName();
			}

			this.dscpComboBox.setSelectedItem(dscpName);
		} else {
			this.dscpCheckBox.setSelected(false);
			this.dscpComboBox.setSelectedItem(null);
		}
	}

	/**
	 * Text fields that were enabled are disabled while their text is replaced and re-enabled at
	 * the end, so each field's enabled state is the same after the call as before.
	 */
	private void setFlowSizeFilterSelection()
	{
		boolean minTextFieldEnabled = this.flowSizeMinTextField.isEnabled();
		if (minTextFieldEnabled) {
			this.flowSizeMinTextField.setEnabled(false);
		}

		boolean maxTextFieldEnabled = this.flowSizeMaxTextField.isEnabled();
		if (maxTextFieldEnabled) {
			this.flowSizeMaxTextField.setEnabled(false);
		}

		if ((this.selectedFilterEntry != null) && ((this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry))) {
			NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;

			if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.FLOW_SIZE))
				this.flowSizeCheckBox.setSelected(true);
			else {
				this.flowSizeCheckBox.setSelected(false);
			}
			FlowSizeFilter flowSizeFilter = selectedFilterEntryLocal.getFlowSizeFilter();

			if (flowSizeFilter != null) {
				this.flowSizeRateByteComboBox.setSelectedItem(flowSizeFilter.getFlowSizeType().getDisplayName());

				this.flowSizeMinTextField.setText(flowSizeFilter.getMinSizeString());
				this.flowSizeMaxTextField.setText(flowSizeFilter.getMaxSizeString());
			} else {
				this.flowSizeRateByteComboBox.setSelectedItem(DEFAULT_FLOW_SIZE_TYPE.getDisplayName());

				this.flowSizeMinTextField.setText("0");
				this.flowSizeMaxTextField.setText(Long.toString(DEFAULT_FLOW_SIZE_TYPE.getMaximumSize()));
			}
		} else {
			this.flowSizeCheckBox.setSelected(false);
			this.flowSizeRateByteComboBox.setSelectedItem(null);

			this.flowSizeMinTextField.setText("");
			this.flowSizeMaxTextField.setText("");
		}

		if (minTextFieldEnabled) {
			this.flowSizeMinTextField.setEnabled(true);
		}

		if (maxTextFieldEnabled)
			this.flowSizeMaxTextField.setEnabled(true);
	}

	private void setInterfaceFilterSelection()
	{
		if ((this.selectedFilterEntry != null) && ((this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry))) {
			NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;

			if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.INTERFACE))
				this.interfaceCheckBox.setSelected(true);
			else {
				this.interfaceCheckBox.setSelected(false);
			}
			FlowInterfaceFilter interfaceFilter = selectedFilterEntryLocal.getInterfaceFilter();

			if (interfaceFilter != null) {
				NFFilteringDeviceInfo deviceInfo = null;
				try {
					deviceInfo = this.deviceInterfaceCache.getEntry(interfaceFilter.getDeviceSerial());
				} catch (EntryDoesNotExistException ednee) {
					LOGGER.warn("Could not get information for device " + interfaceFilter.getDeviceSerial());
				}

				if (deviceInfo != null) {
					String selectedDevice = deviceInfo.getName();
					if (deviceInfo.isCurrent()) {
						// Current devices and interfaces appear in the combos with a leading "*",
						// so the name must carry the same prefix to match an item.
						selectedDevice = "*" + selectedDevice;
					}

					this.interfaceDeviceComboBox.setSelectedItem(selectedDevice);

					DeviceInterfaceEntry interfaceInfo = null;
					try {
						interfaceInfo = deviceInfo.getInterfaces().getEntry(interfaceFilter.getInterfaceName());
					} catch (EntryDoesNotExistException ednee) {
						LOGGER.warn("Could not get information for interface " + interfaceFilter.getInterfaceName());
					}

					if (interfaceInfo != null) {
						String selectedInterface = interfaceInfo.getName();
						// A Null0 interface forces the direction to INPUT on the entry's own
						// filter object. The switch below then selects the Input button.
						if (selectedInterface.equals("Null0")) {
							interfaceFilter.setInterfaceFilterDirection(NFFlowInterface.INPUT);
						}

						if (interfaceInfo.isCurrent()) {
							selectedInterface = "*" + selectedInterface;
						}

						this.interfaceInterfaceComboBox.setSelectedItem(selectedInterface);
					}
				}
				else {
					// If the stored device is unknown, the first device in the combo is taken. The
					// filter is rewritten to that device and to the interface currently selected,
					// and the tree node is updated.
					if (this.interfaceDeviceComboBox.getItemCount() > 0) {
						this.interfaceDeviceComboBox.setSelectedIndex(0);
					}
					String selectedItem = (String)this.interfaceDeviceComboBox.getSelectedItem();
					if (selectedItem != null) {
						selectedItem = DisplayFilterUiUtilities.stripPrependAsterisk(selectedItem);

						try {
							// This lookup uses the display name without its "*", not the serial
							// used above.
							deviceInfo = this.deviceInterfaceCache.getEntry(selectedItem);
							interfaceFilter.setDeviceSerial(deviceInfo.getAlternateId());

							selectedItem = (String)this.interfaceInterfaceComboBox.getSelectedItem();
							if (selectedItem != null) {
								selectedItem = DisplayFilterUiUtilities.stripPrependAsterisk(selectedItem);
								interfaceFilter.setInterfaceName(selectedItem);
							}

							// Reached only when the lookup of the replacement device succeeds.
							triggerSelectedNodeUpdate();
						} catch (EntryDoesNotExistException ednee) {
							LOGGER.warn("Could not get the device information for " + selectedItem);
						}

					}

					// The warning is shown whenever the stored device is unknown, including when
					// the combo is empty and nothing was reset.
					SdfUiUtils.showMessage(this, "Device Does Not Exist", "The device specified for interface filtering was not found. The settings for the interface filter will be reset to the first items in the drop-down lists.", 2);
				}

				// A direction outside the three known values raises IllegalStateException. A null
				// direction fails in the switch itself.
				switch (interfaceFilter.getInterfaceFilterDirection()) {
					case INPUT:
						this.interfaceInputRadioButton.setSelected(true);
						break;
					case OUTPUT:
						this.interfaceOutputRadioButton.setSelected(true);
						break;
					case INPUT_OR_OUTPUT:
						this.interfaceInOrOutRadioButton.setSelected(true);
						break;
					default:
						throw new IllegalStateException("The interface filtering direction setting is invalid");
				}
			}
			else {
				// With no interface filter, the dialog's own device is preselected when it is
				// known to the cache. Without a device serial the first combo item is used, and
				// the direction defaults to input or output.
				String selectedDeviceName = null;

				if (this.deviceSerial != null) {
					try {
						NFFilteringDeviceInfo deviceInfo = this.deviceInterfaceCache.getEntry(this.deviceSerial);

						if (deviceInfo != null) {
							if (deviceInfo.isCurrent()) {
								selectedDeviceName = "*" + deviceInfo.getName();
							} else {
								selectedDeviceName = deviceInfo.getName();
							}
						}
						this.interfaceDeviceComboBox.setSelectedItem(selectedDeviceName);
					}
					catch (EntryDoesNotExistException e)
					{
						// unknown device: leave the device selection as it is
					}

					if (this.interfaceDeviceComboBox.getSelectedIndex() < 0)
						this.interfaceDeviceComboBox.setSelectedIndex(-1);
				}
				else if (this.interfaceDeviceComboBox.getItemCount() > 0) {
					this.interfaceDeviceComboBox.setSelectedIndex(0);
				}

				this.interfaceInOrOutRadioButton.setSelected(true);
			}
			// Runs in both branches so the interface controls follow the device just selected.
			interfaceInterfaceComboBoxAction();
		} else {
			this.interfaceCheckBox.setSelected(false);
			this.interfaceDeviceComboBox.setSelectedItem(null);
			this.interfaceInterfaceComboBox.setSelectedItem(null);
			this.interfaceInOrOutRadioButton.setSelected(true);
			interfaceInterfaceComboBoxAction();
		}
	}
}
