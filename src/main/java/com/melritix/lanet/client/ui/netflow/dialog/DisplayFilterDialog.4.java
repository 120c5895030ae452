package com.melritix.lanet.client.ui.netflow.dialog;

import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.ProtocolApplicationUiUtilities;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.DeviceInterfaceResolverCache;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.MacAddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFFilteringDeviceInfo;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchingFilter;
import com.melritix.lanet.netflow.filters.display.components.model.VlanSourceDestinationFilter;
import java.awt.Dimension;
import java.util.List;
import java.util.UUID;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTree;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog for editing NetFlow display filters. Combo-box handlers write the user's choices into the
 * selected settings entry only while entry editing is enabled, and then recompute the changed
 * state.
 */
public class DisplayFilterDialog extends JDialog
{
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Flow direction chosen before "Null0" forced Input; null means nothing is waiting to be
     * restored.
     */
    private volatile NFFlowInterface lastFlowInterfaceSetting = null;
    /**
     * Baseline that repositorySet is compared with in checkChangedState when the filter selection
     * itself has not changed.
     */
    private NFDisplayFilterRepositorySet repositorySetCopy;
    private final NFDisplayFilterRepositorySet repositorySet;
    /**
     * Filter selected when the dialog opened; null if there was none, which counts as changed once
     * any filter exists.
     */
    private NFDisplayFilter initialDisplayFilter;
    
    private volatile UUID selectedFilterUuid;
    private volatile NFDisplayFilterEntry selectedFilterEntry;
    private DeviceInterfaceResolverCache deviceInterfaceCache;
  
    /**
     * Entry validity flags start true and only change through their setters.
     */
    private boolean validSrcIpEntryState = true;
    private boolean validDstIpEntryState = true;
    private boolean validMinFlowSizeEntryState = true;
    private boolean validMaxFlowSizeEntryState = true;
    private boolean validSrcAsnEntryState = true;
    private boolean validDstAsnEntryState = true;
    private boolean validNextHopEntryState = true;
    private boolean validIpv6FlowLabelEntryState = true;
    private boolean validSrcMacAddressEntryState = true;
    private boolean validDstMacAddressEntryState = true;
    private boolean validSrcVlanEntryState = true;
    private boolean validDstVlanEntryState = true;
    private boolean validSrcCountryEntryState = true;
    private boolean validDstCountryEntryState = true;
    private boolean filterEditableState = true;
    private boolean entryEditableState = true;
    
    /**
     * Lower bound for the right panel's minimum width when the device combo changes.
     */
    private int initialPanelWidth;
    /**
     * While true, the right panel keeps its size when a device is selected.
     */
    private boolean isStillInitializing = true;
    
    /**
     * Looks up the chosen definition by name. When entries are editable, the entry stores its
     * alternate id rather than the name.
     */
    private void protocolApplicationComboBoxAction()
    {
        String selectedDefinitionName;
        selectedDefinitionName = (String) protocolAppComboBox.getSelectedItem();
        
        if (selectedDefinitionName != null)
        {
            ProtocolApplicationDefinition selectedProtocolApplication = null;
            try
            {
                selectedProtocolApplication = repositorySet.getDefinitionRepository().getEntry(selectedDefinitionName);

                if (isEntryEditableState())
                {
	                if (selectedFilterEntry != null &&
	                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
	                {
	                    NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
	                            (NFDisplayFilterSettingsEntry) selectedFilterEntry;
	    
	                    selectedFilterEntryLocal.setProtocolApplicationFilter(selectedProtocolApplication.getAlternateId());
	                }
                }
                
                // The tree is rebuilt even when the entry is not editable. If the lookup throws,
                // the tree and node are left as they were, but the changed state is still
                // recomputed.
                ProtocolApplicationUiUtilities.initializeEntriesTree(protocolAppTree, selectedProtocolApplication,
                        repositorySet.getDefinitionRepository().getCopy());
                triggerSelectedNodeUpdate();
            }
            catch (EntryDoesNotExistException ednee)
            {
                LOGGER.warn("Protocol application definition for " + selectedDefinitionName +
                        " does not exist.");
            }            
        }
        else
        {
            // No selection rebuilds the tree with no definition.
            ProtocolApplicationUiUtilities.initializeEntriesTree(protocolAppTree, null, 
                    repositorySet.getDefinitionRepository().getCopy());
            triggerSelectedNodeUpdate();
        }
        
        checkChangedState();
    }

    private void interfaceDeviceComboBoxAction()
    {
        String selectedItem = (String) interfaceDeviceComboBox.getSelectedItem();
    
        if (selectedItem != null)
        {
            // Cache lookups below use the item with any prepended asterisk removed.
            selectedItem = DisplayFilterUiUtilities.stripPrependAsterisk(selectedItem);
            
            // Holds the current entry's interface name so the same interface can be reselected in
            // the new device's list. It stays null when the entry is not editable or has no
            // interface filter.
            String selectedInterface = null;
            
            if (isEntryEditableState())
            {
	            if (selectedFilterEntry != null &&
	                    selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
	            {
	                NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
	                        (NFDisplayFilterSettingsEntry) selectedFilterEntry;
	
	                FlowInterfaceFilter interfaceFilter = selectedFilterEntryLocal.getInterfaceFilter();
	                if (interfaceFilter != null)
	                {
	                    selectedInterface = interfaceFilter.getInterfaceName();
	                    
	                    try
	                    {
	                        // If the device is not cached, the filter keeps its previous device
	                        // serial and the node is not refreshed.
	                        NFFilteringDeviceInfo deviceInfo = deviceInterfaceCache.getEntry(selectedItem);
	    
	                        interfaceFilter.setDeviceSerial(deviceInfo.getAlternateId());
	                        triggerSelectedNodeUpdate();
	                    }
	                    catch (EntryDoesNotExistException ednee)
	                    {
	                        LOGGER.warn("Cannot get device information for " + selectedItem);
	                    }
	                }
	            }
            }
            
            // Runs whether or not the entry is editable, so the interface list always follows the
            // device combo. On a cache miss, the interface combo keeps its old contents.
            try
            {
                NFFilteringDeviceInfo deviceInfo = deviceInterfaceCache.getEntry(selectedItem);
                
                List<String> nameList = deviceInfo.getInterfaces().getSortedInterfaceNameList();
                
                selectedInterface = DisplayFilterUiUtilities.findMatchingAsteriskSelection(nameList,
                        selectedInterface);
                
                DisplayFilterUiUtilities2.initializeComboBox(interfaceInterfaceComboBox,
                        "Select an Interface To Filter On", nameList, selectedInterface);
            }
            catch (EntryDoesNotExistException ednee)
            {
                LOGGER.warn("Cannot get device information for " + selectedItem);
            }
    
            if (!isStillInitializing)
            {
                // Reduce the minimum width of the right side panel based on the excess widths
                // of the device and interface combo boxes.
                int deviceComboDelta = interfaceDeviceComboBox.getSize().width -
                        interfaceDeviceComboBox.getMinimumSize().width;
                int interfaceComboDelta = interfaceInterfaceComboBox.getSize().width -
                        interfaceInterfaceComboBox.getMinimumSize().width;
                // Example: panel 500 wide, device combo 220 against a minimum of 180, interface
                // combo 200 against a minimum of 150, gives 500 - 40 - 50 = 410.
                int newMinimumSize = rightPanel.getSize().width - deviceComboDelta - interfaceComboDelta;
                
                // Never shrink below the width recorded as initialPanelWidth.
                if (newMinimumSize < initialPanelWidth)
                {
                    newMinimumSize = initialPanelWidth;
                }
                
                rightPanel.setMinimumSize(new Dimension(newMinimumSize, rightPanel.getSize().height));
                // The preferred size follows the minimum, so the layout also uses the reduced
                // width.
                rightPanel.setPreferredSize(rightPanel.getMinimumSize());
            }
            
            // Apply the interface selection for the newly selected device.
            interfaceInterfaceComboBoxAction();
        }
    }
    
    
    private void interfaceInterfaceComboBoxAction()
    {
        if (isEntryEditableState())
        {
	        // Without an editable settings entry this returns before touching the radio buttons,
	        // the enabled state or the changed state.
	        if (selectedFilterEntry == null || !(selectedFilterEntry instanceof NFDisplayFilterSettingsEntry))
	        {
	            return;
	        }
	        
	        NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
	                (NFDisplayFilterSettingsEntry) selectedFilterEntry;
	        
	        String selectedItem = (String) interfaceInterfaceComboBox.getSelectedItem();
	        
	        if (selectedItem != null)
	        {
	            // We have some sort of valid selection, so filter on it.
	            selectedItem = DisplayFilterUiUtilities.stripPrependAsterisk(selectedItem);
	            
	            FlowInterfaceFilter interfaceFilter = selectedFilterEntryLocal.getInterfaceFilter();
	            if (interfaceFilter != null)
	            {
	            	interfaceFilter.setInterfaceName(selectedItem);
	            }
	            
	            // Exact, case-sensitive match after the asterisk is stripped.
	            if (selectedItem.equals("Null0"))
	            {
	                // Null0 should always be input; remember the previous setting.
	                if (interfaceInputRadioButton.isSelected())
	                {
	                    lastFlowInterfaceSetting = NFFlowInterface.INPUT;
	                }
	                else if (interfaceOutputRadioButton.isSelected())
	                {
	                    lastFlowInterfaceSetting = NFFlowInterface.OUTPUT;
	                }
	                else if (interfaceInOrOutRadioButton.isSelected())
	                {
	                    lastFlowInterfaceSetting = NFFlowInterface.INPUT_OR_OUTPUT;
	                }
	                
	                // If "Null0" is chosen again while Input is already forced, the remembered
	                // value is overwritten with INPUT.
	                interfaceInputRadioButton.setSelected(true);
	            }
	            else if (lastFlowInterfaceSetting != null)
	            {
	                // Restore the NetFlow interface setting remembered before Null0 was selected.
	                switch (lastFlowInterfaceSetting)
	                {
	                case INPUT:
	                    interfaceInputRadioButton.setSelected(true);
	                    break;
	                case OUTPUT:
	                    interfaceOutputRadioButton.setSelected(true);
	                    break;
	                case INPUT_OR_OUTPUT:
	                    interfaceInOrOutRadioButton.setSelected(true);
	                    break;
	                default:
	                    // Do nothing
	                }
	                
	                // Cleared so the remembered direction is restored only once. Later non-"Null0"
	                // selections leave the radio buttons alone.
	                lastFlowInterfaceSetting = null;
	            }
	
	            // Enabled state is updated before the node refresh and the changed-state check,
	            // and only when an interface item is selected.
	            setUiEnabledState();
	            triggerSelectedNodeUpdate();
	            checkChangedState();
	        }
        }
    }
    
    /**
     * Sets the ASN match type from the combo description. The country, MAC address and VLAN
     * handlers follow the same steps.
     */
    private void asnMatchingComboBoxAction()
    {
        if (isEntryEditableState())
        {
	        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
	        {
		        NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
		                (NFDisplayFilterSettingsEntry) selectedFilterEntry;
		        
		        String selectedAsnMatchingString = (String) asnMatchTypeComboBox.getSelectedItem();
		        if (selectedAsnMatchingString != null)
		        {
		        	SourceDestinationMatchType matchType = AsnSourceDestinationFilter.MATCH_TYPES
		                    .getTypeFromDescription(selectedAsnMatchingString);
		            
		            // An unrecognised description leaves the entry untouched.
		            if (matchType != null)
		            {
		                AsnSourceDestinationFilter asnSourceDestinationFilter = selectedFilterEntryLocal.getAsnSourceDestinationFilter();
		                if (asnSourceDestinationFilter == null)
		                {
		                	// The sub-filter is created on demand and attached to the entry before
		                	// its match type is set, so the entry holds the instance being edited.
		                	asnSourceDestinationFilter = AsnSourceDestinationFilter.newInstance();
		                	selectedFilterEntryLocal.setAsnSourceDestinationFilter(asnSourceDestinationFilter);
		                }
		                
		                asnSourceDestinationFilter.setMatchType(matchType);
		                triggerSelectedNodeUpdate();
		            }
		        }
	        }
        }

        // Recomputed even when nothing was written to the entry.
        checkChangedState();
    }
    
    private void countryMatchingComboBoxAction()
    {
        if (isEntryEditableState())
        {
	        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
	        {
		        NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
		                (NFDisplayFilterSettingsEntry) selectedFilterEntry;
		
		        String selectedCountryMatchingString = (String) countryEndPointComboBox.getSelectedItem();
		        if (selectedCountryMatchingString != null)
		        {
		        	SourceDestinationMatchType matchType = CountrySourceDestinationFilter.MATCH_TYPES
		                    .getTypeFromDescription(selectedCountryMatchingString);
		            
		            if (matchType != null)
		            {
		                SourceDestinationMatchingFilter<String> countryFilter = selectedFilterEntryLocal.getCountryFilter();
		                if (countryFilter == null)
		                {
			                countryFilter = CountrySourceDestinationFilter.newInstance();
			                // The getter's type is the generic matching filter, so the new
			                // instance is passed to the setter as its concrete class.
			                selectedFilterEntryLocal.setCountryFilter((CountrySourceDestinationFilter) countryFilter);
		                }
		                
		                countryFilter.setMatchType(matchType);
		                triggerSelectedNodeUpdate();
		            }
		        }
	        }
        }

        checkChangedState();
    }
    
    private void macAddressMatchingComboBoxAction()
    {
    	if (isEntryEditableState())
    	{
    		if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
    		{
    			NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
    					(NFDisplayFilterSettingsEntry) selectedFilterEntry;
    
    			String selectedMacAddressMatchingString = (String) macAddressMatchTypeComboBox.getSelectedItem();
    			if (selectedMacAddressMatchingString != null)
    			{
    				SourceDestinationMatchType matchType = MacAddressSourceDestinationFilter.MATCH_TYPES
    						.getTypeFromDescription(selectedMacAddressMatchingString);
    
    				if (matchType != null)
    				{
    					MacAddressSourceDestinationFilter macAddressSourceDestinationFilter = selectedFilterEntryLocal.getMacAddressFilter();
    					if (macAddressSourceDestinationFilter == null)
    					{
    						macAddressSourceDestinationFilter = MacAddressSourceDestinationFilter.newInstance();
    						selectedFilterEntryLocal.setMacAddressFilter(macAddressSourceDestinationFilter);
    					}
    
    					macAddressSourceDestinationFilter.setMatchType(matchType);
    					triggerSelectedNodeUpdate();
    				}
    			}
    		}
    	}
    
    	checkChangedState();
    }
    
    private void vlanMatchingComboBoxAction()
    {
    	if (isEntryEditableState())
    	{
    		if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
    		{
    			NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
    					(NFDisplayFilterSettingsEntry) selectedFilterEntry;
    
    			String selectedVlanMatchingString = (String) vlanMatchTypeComboBox.getSelectedItem();
    			if (selectedVlanMatchingString != null)
    			{
    				SourceDestinationMatchType matchType = VlanSourceDestinationFilter.MATCH_TYPES
    						.getTypeFromDescription(selectedVlanMatchingString);
    
    				if (matchType != null)
    				{
    					VlanSourceDestinationFilter vlanSourceDestinationFilter = selectedFilterEntryLocal.getVlanFilter();
    					if (vlanSourceDestinationFilter == null)
    					{
    						vlanSourceDestinationFilter = VlanSourceDestinationFilter.newInstance();
    						selectedFilterEntryLocal.setVlanFilter(vlanSourceDestinationFilter);
    					}
    
    					vlanSourceDestinationFilter.setMatchType(matchType);
    					triggerSelectedNodeUpdate();
    				}
    			}
    		}
    	}
    
    	checkChangedState();
    }
    
    /**
     * Changed if filters exist but none was selected at open, if a different filter UUID is now
     * selected, or if the same filter differs from its repository version. Otherwise the result is
     * whether repositorySet differs from repositorySetCopy.
     */
    private void checkChangedState()
    {
        NFDisplayFilter displayFilter = null;
        try
        {
            // If the lookup fails, displayFilter stays null. With an unchanged UUID, the equality
            // test then fails, so the dialog reports changed.
            displayFilter = repositorySet.getFilterRepository().getEntry(selectedFilterUuid);
        }
        catch (EntryDoesNotExistException ednee)
        {
            LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
        }
    
        // We have changed if at least one of these conditions is true.
        if ((repositorySet.getFilterRepository().size() > 0 && initialDisplayFilter == null) ||
            (initialDisplayFilter != null && (!initialDisplayFilter.getAlternateId().equals(selectedFilterUuid) ||
            (initialDisplayFilter.getAlternateId().equals(selectedFilterUuid) &&
             !initialDisplayFilter.equals(displayFilter)))))
        {
            setChangedState(true);
        }
        else
        {
            setChangedState(!repositorySetCopy.equals(repositorySet));
        }
    }

    private JPanel rightPanel;
    private JRadioButton interfaceInputRadioButton;
    private JRadioButton interfaceOutputRadioButton;
    private JRadioButton interfaceInOrOutRadioButton;
    private JComboBox asnMatchTypeComboBox;
    private JComboBox countryEndPointComboBox;

    private JComboBox protocolAppComboBox;
    private JTree protocolAppTree;
    private JComboBox interfaceDeviceComboBox;
    private JComboBox interfaceInterfaceComboBox;
    private JComboBox vlanMatchTypeComboBox;
    private JComboBox macAddressMatchTypeComboBox;

    public boolean isValidSrcIpEntryState()
	{
		return validSrcIpEntryState;
	}

	public void setValidSrcIpEntryState(boolean validSrcIpEntryState)
	{
		this.validSrcIpEntryState = validSrcIpEntryState;
	}

	public boolean isValidDstIpEntryState()
	{
		return validDstIpEntryState;
	}

	public void setValidDstIpEntryState(boolean validDstIpEntryState)
	{
		this.validDstIpEntryState = validDstIpEntryState;
	}

	public boolean isValidMinFlowSizeEntryState()
	{
		return validMinFlowSizeEntryState;
	}

	public void setValidMinFlowSizeEntryState(boolean validMinFlowSizeEntryState)
	{
		this.validMinFlowSizeEntryState = validMinFlowSizeEntryState;
	}

	public boolean isValidMaxFlowSizeEntryState()
	{
		return validMaxFlowSizeEntryState;
	}

	public void setValidMaxFlowSizeEntryState(boolean validMaxFlowSizeEntryState)
	{
		this.validMaxFlowSizeEntryState = validMaxFlowSizeEntryState;
	}

	public boolean isValidSrcAsnEntryState()
	{
		return validSrcAsnEntryState;
	}

	public void setValidSrcAsnEntryState(boolean validSrcAsnEntryState)
	{
		this.validSrcAsnEntryState = validSrcAsnEntryState;
	}

	public boolean isValidDstAsnEntryState()
	{
		return validDstAsnEntryState;
	}

	public void setValidDstAsnEntryState(boolean validDstAsnEntryState)
	{
		this.validDstAsnEntryState = validDstAsnEntryState;
	}

	public boolean isValidNextHopEntryState()
	{
		return validNextHopEntryState;
	}

	public void setValidNextHopEntryState(boolean validNextHopEntryState)
	{
		this.validNextHopEntryState = validNextHopEntryState;
	}

	public boolean isValidIpv6FlowLabelEntryState()
	{
		return validIpv6FlowLabelEntryState;
	}

	public void setValidIpv6FlowLabelEntryState(boolean validIpv6FlowLabelEntryState)
	{
		this.validIpv6FlowLabelEntryState = validIpv6FlowLabelEntryState;
	}

	public boolean isValidSrcMacAddressEntryState()
	{
		return validSrcMacAddressEntryState;
	}

	public void setValidSrcMacAddressEntryState(boolean validSrcMacAddressEntryState)
	{
		this.validSrcMacAddressEntryState = validSrcMacAddressEntryState;
	}

	public boolean isValidDstMacAddressEntryState()
	{
		return validDstMacAddressEntryState;
	}

	public void setValidDstMacAddressEntryState(boolean validDstMacAddressEntryState)
	{
		this.validDstMacAddressEntryState = validDstMacAddressEntryState;
	}

	public boolean isValidSrcVlanEntryState()
	{
		return validSrcVlanEntryState;
	}

	public void setValidSrcVlanEntryState(boolean validSrcVlanEntryState)
	{
		this.validSrcVlanEntryState = validSrcVlanEntryState;
	}

	public boolean isValidDstVlanEntryState()
	{
		return validDstVlanEntryState;
	}

	public void setValidDstVlanEntryState(boolean validDstVlanEntryState)
	{
		this.validDstVlanEntryState = validDstVlanEntryState;
	}

	public boolean isValidSrcCountryEntryState()
	{
		return validSrcCountryEntryState;
	}

	public void setValidSrcCountryEntryState(boolean validSrcCountryEntryState)
	{
		this.validSrcCountryEntryState = validSrcCountryEntryState;
	}

	public boolean isValidDstCountryEntryState()
	{
		return validDstCountryEntryState;
	}

	public void setValidDstCountryEntryState(boolean validDstCountryEntryState)
	{
		this.validDstCountryEntryState = validDstCountryEntryState;
	}

	public boolean isFilterEditableState()
	{
		return filterEditableState;
	}

	public void setFilterEditableState(boolean filterEditableState)
	{
		this.filterEditableState = filterEditableState;
		// The enabled state is refreshed immediately, so toggling this takes effect without any
		// other event.
		setUiEnabledState();
	}

	public boolean isEntryEditableState()
	{
		return entryEditableState;
	}

	public void setEntryEditableState(boolean entryEditableState)
	{
		this.entryEditableState = entryEditableState;
		// Entry editability also decides whether the combo handlers write into the selected entry.
		setUiEnabledState();
	}
}
