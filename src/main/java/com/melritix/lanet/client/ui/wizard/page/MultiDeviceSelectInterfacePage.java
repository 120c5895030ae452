/*
 * Wizard page for adding several devices that decides, per validated device, which interface names
 * get selected, with at most 1000 per device. createWizardContent builds the
 * MultiDeviceInterfacePanel, and page event 3199 registers this page as its listener so that panel
 * updates refresh the Next and Finish buttons. On event 3200 from NEXT, a VLAN parse error shows a
 * message and blocks closing; otherwise processSelectedInterfaces runs for each validated device.
 * It turns every ticked interface type into an InterfaceSelectedClass, which matches names and
 * counts use against a limit. With nothing ticked or nothing matched, processAnyInterfaceType
 * selects physical interfaces first, then operational non-physical ones with an IP address.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelEvent;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelListener;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;

import java.awt.Component;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiDeviceSelectInterfacePage extends AbstractDeviceModelPage implements WizardPanelListener {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Base names are tested against upper-cased interface names with contains, so they must stay
     * upper-case to match.
     */
    private final String BASE_ETHERNET_NAME = "ETHERNET";
    private final String BASE_MULTILINK_NAME = "MULTI";
    private final String BASE_TUNNEL_NAME = "TUNNEL";
    private final String BASE_SERIAL_NAME = "SERIAL";
    private final String DEFAULT_STRING = "DEFAULT";


    /**
     * VLAN_PREFIX is tested against the upper-cased name, while the EOBC and unrouted-VLAN
     * prefixes are tested case-sensitively with startsWith.
     */
    private final String VLAN_PREFIX = "VLAN";
    private final String EOBC_PREFIX = "EOBC";
    private final String UNROUTED_VLAN_PREFIX = "unrouted VLAN";


    public static final String MULTI_DEVICE_SELECT_INTERFACE_PAGE_TITLE = "Select Interfaces";
    private Dialog parent;
    private MultiDeviceInterfacePanel selectInterfacePanel;
    private final LicenseFeatures licenseFeatures;

    private ClientServices services = null;

    public MultiDeviceSelectInterfacePage(final DiscoveryModel discoveryModel, WizardDialog wizard, ClientServices services) {
        super(MULTI_DEVICE_SELECT_INTERFACE_PAGE_TITLE, "A maximum of 1000 interfaces can be added per device. \n\n" +
                "Select the interface type and enter the maximum number to add. If you do not enter a " +
                "value, there will be no restriction on the number of interfaces of that type added " +
                "to the system.", discoveryModel);

        parent = wizard;

        licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        this.services = services;

        setupWizardButtons();
        addPageListener(new PageListener() {
            @Override
            public void pageEventFired(PageEvent pageEvent) {
                Component source = (Component) pageEvent.getSource();
                String sourceName = source != null ? source.getName() : null;
                // JIDE page event ids
                switch (pageEvent.getID()) {
                    case 3199:
                        initialFocus();
                        callUpdateForm();
                        // Depends on createWizardContent having already created the panel; before
                        // that the field is null.
                        selectInterfacePanel.addWizardPanelListener(MultiDeviceSelectInterfacePage.this);
                        break;
                    case 3200:
                        if (sourceName != null) {
                            if (sourceName.equals("NEXT")) {
                                // Stops before any device is changed: setAllowClosing(false) keeps
                                // the wizard on this page, and the break leaves the switch early.
                                if (selectInterfacePanel.hasVlanParseError()) {
                                    JOptionPane.showMessageDialog(MultiDeviceSelectInterfacePage.this,
                                            "The VLAN String was not formatted correctly.\n Please correct this issue and try again");
                                    setAllowClosing(false);
                                    break;
                                }
                                // The same panel choices apply to every validated device, but
                                // limits are counted separately for each device because
                                // processSelectedInterfaces builds new counters for each one.
                                for (DeviceModel deviceModel : discoveryModel.getValidatedDeviceModels()) {
                                    processSelectedInterfaces(deviceModel);
                                }
                                setAllowClosing(true);
                            }
                        }
                        break;
                }
            }

        });
    }

    /**
     * this call will set the selectedinterfacenames for the devicemodel.
     *
     * @param deviceModel
     */
    private void processSelectedInterfaces(DeviceModel deviceModel) {
        // A set, so a name is stored once even when it appears more than once in the interface
        // list.
        Set<String> selectedInterfaces = new HashSet<String>();
        //interface selected sizes
        List<InterfaceSelectedClass> interfacesSelectedClasses = new ArrayList<InterfaceSelectedClass>();
        List<ImmutableInterfaceNode> interfaceNodes = deviceModel.getDeviceSettingsModel().getInterfaceNodes();
        boolean ethernetSelected = selectInterfacePanel.isEthernetSelected();
        boolean multiLinkSelected = selectInterfacePanel.isMultiLinkSelected();
        boolean serialSelected = selectInterfacePanel.isSerialSelected();
        boolean tunnelSelected = selectInterfacePanel.isTunnelSelected();
        boolean vlanSelected = selectInterfacePanel.isVlanSelected();


        // No ticked type means no filter, so the broad default selection is used instead of
        // selecting nothing.
        if(!ethernetSelected && !multiLinkSelected && !serialSelected && !tunnelSelected && !vlanSelected ) {
            processAnyInterfaceType(deviceModel);
            return;
        }

        // Entry order matters: the scan below gives each interface to the first entry whose base
        // matches, so Ethernet is tried before tunnel, serial, multilink and VLAN.
        if (ethernetSelected) {
            interfacesSelectedClasses.add(
                    new InterfaceSelectedClass(new String[]{BASE_ETHERNET_NAME}, selectInterfacePanel.getEthernetNumber()));
        }
        if (tunnelSelected) {
            interfacesSelectedClasses.add(
                    new InterfaceSelectedClass(new String[]{BASE_TUNNEL_NAME}, selectInterfacePanel.getTunnelNumber()));
        }
        if (serialSelected) {
            interfacesSelectedClasses.add(
                    new InterfaceSelectedClass(new String[]{BASE_SERIAL_NAME},
                            selectInterfacePanel.getSerialNumber()));
        }
        if (multiLinkSelected) {
            interfacesSelectedClasses.add(
                    new InterfaceSelectedClass(new String[]{BASE_MULTILINK_NAME}, selectInterfacePanel.getMultiLinkNumber()));
        }

        if (selectInterfacePanel.isVlanSelected()) {
            // The VLAN limit equals the number of VLANs listed; an empty list gives 0, which the
            // constructor turns into 1000 and pairs with the single base name vlan1.
            interfacesSelectedClasses.add(
                    new InterfaceSelectedClass(selectInterfacePanel.getVLANs(), selectInterfacePanel.getVLANs().length, true));
        }


        int total_interfaces = 0;
        for (ImmutableInterfaceNode interfaceNode : interfaceNodes) {
            for (InterfaceSelectedClass isc : interfacesSelectedClasses) {
                if (isc.matchBase(interfaceNode.getName())) {
                    // When the matching type is full the interface is skipped, and the break below
                    // still stops it from being tried against later types.
                    if (isc.interfaceAvailable()) {
                        isc.useInterface();//keep track of the numbers.
                        selectedInterfaces.add(interfaceNode.getName());
                        ++total_interfaces;
                    }
                    break;
                }


            }
            // The scan stops once this device's total reaches 1000.
            if (total_interfaces >= 1000) {
                LOGGER.debug("Max Interfaces Reached");
                break;
            }
        }

        // If the ticked types matched nothing on this device, it falls back to the default
        // selection instead of being saved with no interfaces.
        if (total_interfaces == 0) {
            processAnyInterfaceType(deviceModel);
            return;

        }
        // Replaces the device's selected names with this set; earlier selections are not merged
        // in.
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(selectedInterfaces));

    }

    /**
     * selects all of the physical ports and a trickle down effect
     * will keep everything up to 1000 interfaces
     *
     * @param deviceModel
     */
    private void processAnyInterfaceType(DeviceModel deviceModel) {
        Set<String> selectedInterfaces = new HashSet<String>();
        List<ImmutableInterfaceNode> interfaceNodes = deviceModel.getDeviceSettingsModel().getInterfaceNodes();

        int total_interfaces = 0;
        for (ImmutableInterfaceNode interfaceNode : interfaceNodes) {
            // Physical interfaces are taken first, so on a device with 1000 or more of them,
            // virtual interfaces are never reached.
            if (interfaceNode.isPhysical()) {
                selectedInterfaces.add(interfaceNode.getName());
                ++total_interfaces;
            }
            if (total_interfaces >= 1000) {
                LOGGER.debug("Max Interfaces Reached");
                break;
            }
        }
        // The second pass runs only when room is left, and it shares the same running total, so
        // both passes together stop at 1000.
        if (total_interfaces < 1000) {
            for (ImmutableInterfaceNode interfaceNode : interfaceNodes) {
                if (!interfaceNode.isPhysical()) {
                    // A non-physical interface counts only when it has an IP address and is
                    // operational; physical ones were taken without either check.
                    if (interfaceNode.getIpAddress() != null && interfaceNode.isOperational()) {//or do we put anything that is up.
                        selectedInterfaces.add(interfaceNode.getName());
                        ++total_interfaces;
                    }
                }
                if (total_interfaces >= 1000) {
                    LOGGER.debug("Max Interfaces Reached");
                    break;
                }
            }
        }

        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(selectedInterfaces));
    }

    @Override
    public void showHelp() {
        SdfHelpUtil.getInstance().showHelp("Select_Interface_Screen");
    }

    @Override
    public JComponent createWizardContent() {
        // Created here with a limit of 1000, the same cap the selection loops enforce in this
        // class.
        this.selectInterfacePanel = new MultiDeviceInterfacePanel(1000);
        return selectInterfacePanel;
    }

    //hold all of the selected info. such as baseNames max count and our count
    private class InterfaceSelectedClass {
        /**
         * One entry per ticked interface type: the names it accepts, its limit and how many
         * interfaces it has already claimed on the current device.
         */
        String[] baseNames = null;
        int maxCount = 0;
        int currentCount = 0;
        boolean isVlan = false;

        /**
         * constructor
         *
         * @param baseNames
         * @param maxCount
         */
        InterfaceSelectedClass(String[] baseNames, int maxCount) {
            this(baseNames, maxCount, false);
        }

        InterfaceSelectedClass(String[] baseNames, int maxCount, boolean isVlan) {
            // A count of 0 means no limit was entered and becomes 1000. Example: a blank Ethernet
            // field gives 0, so up to 1000 Ethernet interfaces may be claimed.
            this.maxCount = maxCount == 0 ? 1000 : maxCount;
            this.isVlan = isVlan;
            if (isVlan && baseNames.length == 0) {//cheat add the default vlan
                String[] names = new String[]{"vlan1"};
                this.baseNames = names;
            } else {
                this.baseNames = baseNames;
            }
        }

        void useInterface() {
            ++currentCount;
        }

        boolean matchBase(String interfaceName) {
            boolean matches = false;

            boolean interfaceIsVlan = interfaceName.toUpperCase().contains(VLAN_PREFIX);
            // VLAN and non-VLAN entries never share interfaces: a name containing VLAN in any case
            // matches only the VLAN entry, and any other name matches only the non-VLAN entries.
            if ((interfaceIsVlan && !isVlan) || (!interfaceIsVlan && isVlan)) {
                return matches;//false
            }

            // EOBC and unrouted-VLAN interfaces are excluded from every type, even when their
            // names contain a ticked base.
            if (interfaceName.startsWith(EOBC_PREFIX) || interfaceName.startsWith(UNROUTED_VLAN_PREFIX)) {
                return false;
            }

            for (String base : baseNames) {
                if (isVlan) {
                    if (vlanCompare(interfaceName, base)) {
                        return true;
                    }
                } else {
                    // Matching is by substring of the upper-cased name. Example:
                    // GigabitEthernet0/1 becomes GIGABITETHERNET0/1, which contains ETHERNET.
                    if (interfaceName.toUpperCase().contains(base)) {
                        return true;//we have a selected base name
                    }
                }
            }


            return matches;
        }

        /**
         * True while fewer interfaces are claimed than the limit. With maxCount 3 the fourth
         * matching interface is refused.
         */
        boolean interfaceAvailable() {
            return currentCount < maxCount;
        }


        private boolean vlanCompare(String testString, String baseString) {
            // Any interface name containing DEFAULT matches every VLAN base, whatever its number.
            if (testString.toUpperCase().contains(DEFAULT_STRING)) {
                return true;
            }
            // The 4 skips the four letters of VLAN. Example: Vlan20 uplink leaves 20 uplink, split
            // on spaces gives 20; base vlan20 leaves 20, so they match.
            String strippedString = testString.substring(testString.toUpperCase().indexOf(VLAN_PREFIX) + 4);
            String[] vlanNums = strippedString.trim().split(" ");
            if (vlanNums.length > 0) {
                // A name with nothing after VLAN, such as Vlan alone, has no number and never
                // matches.
                if (vlanNums[0].isEmpty()) {
                    return false;
                }
                String lanNumber1 = vlanNums[0];
                String lanNumber2 = baseString.substring(baseString.toUpperCase().indexOf(VLAN_PREFIX) + 4);
                try {
                    // A part that is not a plain integer, on either side, is logged and treated as
                    // no match instead of stopping the wizard.
                    return Integer.parseInt(lanNumber1.trim()) == Integer.parseInt(lanNumber2.trim()) ? true : false;
                }catch (Exception e){
                    LOGGER.debug("Bad Number format for Vlan String",e);
                    return false;
                }
            }
            return false;
        }

    }


    @Override
    protected boolean validateModelEarly() {
        // Early validation is left entirely to the panel's own check of its entered values.
        return selectInterfacePanel.validInfo();
    }

    @Override
    public void panelUpdateEvent(WizardPanelEvent event) {
        // Each change in the panel re-evaluates the Next and Finish buttons, so they follow the
        // current input.
        updateNextAndFinishButton();
    }

}
