/*
 * Builds the client's device, interface and statistics menu actions on demand and keeps each one
 * after its first creation, so later calls return the same instance. Every created action is
 * registered with the device selection manager, the topology selection context and the technology
 * tab manager, which then drive its enabled state and target device through selectionChanged. The
 * inner action classes are bound to the factory instance, so they reach the client services and
 * the license features read at construction. When triggered, most of them pass the main frame and
 * the selected device to a handler on the client actions service.
 */
package com.melritix.lanet.client.ui.menu;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.license.AbstractLicenseCapabilityResolver;
import com.melritix.lanet.commons.core.license.LicenseFeatures;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * WARNING: This factory has a state! We keep likely-to-be-reused actions if
 * they had been already instantiated
 */
public class ClientActionsFactory {
    /**
     * Gives the inner actions the config manager for their enable rule and the client actions
     * service they call when triggered.
     */
    private final ClientServices clientServices;
    /**
     * The reference is fetched once in the constructor; the custom OID actions query it later for
     * the QoS monitoring flag.
     */
    private final LicenseFeatures licenseFeatures;
    private final SelectionManager selectionManager;
    private final BasicSelectionContext<Set> topologySelectionManager;
    private final TechnologyTabSelectionManager techTabSelectionManager;

    // Device actions
    private SavetoStartupConfigAction savetoStartupConfigAction;
    private OpenCommandLineAction openCommandLineAction;
    private OpenDeviceWebPageAction openDeviceWebPageAction;
    private ManageAclAction manageAclAction;

    // Statistics actions
    private ShowAclStatisticsAction showAclStatisticsAction;
    private ShowCustomOidChartsAction showCustomOidChartsAction;
    private ManageCustomOidChartsAction manageCustomOidChartsAction;
    private ShowInterfaceDetailsAction showInterfaceDetailsAction;
    private ShowAllInterfacesAction showAllInterfacesAction;

    public ClientActionsFactory(ClientServices clientServices, SelectionManager selectionManager,
                                BasicSelectionContext<Set> topologySelectionManager, TechnologyTabSelectionManager techTabSelectionManager) {
        this.clientServices = clientServices;
        // clientServices must be non-null here because it is dereferenced at once.
        this.licenseFeatures = clientServices.getClientLicensePropertiesService().getLicenseFeatures();
        this.selectionManager = selectionManager;
        this.topologySelectionManager = topologySelectionManager;
        this.techTabSelectionManager = techTabSelectionManager;
    }

    /**
     * Registers an action with all three event sources; the getters call this only when they
     * create an action, so each cached action is added once by this factory.
     */
    private void addThisListener(AbstractClientAction clientAction) {
        selectionManager.addSelectionListener(clientAction);
        topologySelectionManager.addSelectionListener(clientAction);
        techTabSelectionManager.addTechnologyTabListener(clientAction);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private void removeThisListener(AbstractClientAction clientAction) {
        // Detaches an action from the same three sources that addThisListener registers it with.
        selectionManager.removeSelectionListener(clientAction);
        topologySelectionManager.removeSelectionListener(clientAction);
        techTabSelectionManager.removeTechnologyTabListener(clientAction);
    }

    /**
     * Device actions
     */

    public SavetoStartupConfigAction getSavetoStartupConfigAction(DeviceSerial deviceSerial) {
        // The serial argument matters only on first creation; later calls return the cached action
        // and ignore it, since the action tracks the selection itself.
        if (savetoStartupConfigAction == null) {
            String name = MenuStrings.DeviceTools.SAVE_TO_STARTUP_CONFIG;
            ImageIcon icon = null;
            String shortDescription = "";
            Integer mnemonic = null;
            // Requires a configured device that is not monitor-only, like the other actions built
            // with true for that rule.
            savetoStartupConfigAction = new SavetoStartupConfigAction(name, icon, shortDescription, mnemonic, deviceSerial);
            addThisListener(savetoStartupConfigAction);
        }
        return savetoStartupConfigAction;
    }


    public OpenCommandLineAction getOpenCommandLineAction(DeviceSerial deviceSerial) {
        if (openCommandLineAction == null) {
            // A literal label, where the other actions take theirs from the menu strings.
            String name = "Open Command Line";
            ImageIcon icon = null;
            String shortDescription = "";
            Integer mnemonic = null;
            openCommandLineAction = new OpenCommandLineAction(name, icon, shortDescription, mnemonic, deviceSerial);
            addThisListener(openCommandLineAction);
        }
        return openCommandLineAction;
    }

    public OpenDeviceWebPageAction getOpenDeviceWebPageAction(DeviceSerial deviceSerial) {
        // This action is built with the configured-device rule off, so any selected device can
        // enable it.
        if (openDeviceWebPageAction == null) {
            String name = MenuStrings.DeviceTools.OPEN_DEVICE_WEB_PAGE;
            ImageIcon icon = null;
            String shortDescription = "";
            Integer mnemonic = null;
            openDeviceWebPageAction = new OpenDeviceWebPageAction(name, icon, shortDescription, mnemonic, deviceSerial);
            addThisListener(openDeviceWebPageAction);
        }
        return openDeviceWebPageAction;
    }

    public ManageAclAction getManageAclAction(DeviceSerial deviceSerial) {
        // Cached like the others; a second call with another serial still returns the first
        // instance.
        if (manageAclAction == null) {
            String name = MenuStrings.DeviceTools.MANAGE_ACLS;
            ImageIcon icon = null;
            String shortDescription = "";
            Integer mnemonic = null;
            manageAclAction = new ManageAclAction(name, icon, shortDescription, mnemonic, deviceSerial);
            addThisListener(manageAclAction);
        }
        return manageAclAction;
    }

    /**
     * Statistics actions
     */

    public ShowAclStatisticsAction getShowAclStatisticsAction(DeviceSerial deviceSerial) {
        // Built with the configured-device rule on and the default license resolver.
        if (showAclStatisticsAction == null) {
            String name = MenuStrings.Statistics.VIEW_ACL_STATISTICS;
            ImageIcon icon = null;
            String shortDescription = "";
            Integer mnemonic = null;
            showAclStatisticsAction = new ShowAclStatisticsAction(name, icon, shortDescription, mnemonic, deviceSerial);
            addThisListener(showAclStatisticsAction);
        }
        return showAclStatisticsAction;
    }

    /**
     * Takes no serial because its action is not tied to a device.
     */
    public ShowCustomOidChartsAction getShowCustomOidChartsAction() {
        if (showCustomOidChartsAction == null) {
            String name = MenuStrings.Statistics.SHOW_CUSTOM_OID_CHARTS;
            ImageIcon icon = null;
            String shortDescription = "";
            Integer mnemonic = null;
            showCustomOidChartsAction = new ShowCustomOidChartsAction(name, icon, shortDescription, mnemonic);
            addThisListener(showCustomOidChartsAction);
        }
        return showCustomOidChartsAction;
    }

    public ManageCustomOidChartsAction getManageCustomOidChartsAction(DeviceSerial deviceSerial) {
        // Its action carries its own license resolver keyed to QoS monitoring instead of the
        // shared default.
        if (manageCustomOidChartsAction == null) {
            String name = MenuStrings.Statistics.CONFIGURE_CUSTOM_OID_POLLING;
            ImageIcon icon = null;
            String shortDescription = "";
            Integer mnemonic = null;
            manageCustomOidChartsAction = new ManageCustomOidChartsAction(name, icon, shortDescription, mnemonic, deviceSerial);
            addThisListener(manageCustomOidChartsAction);
        }
        return manageCustomOidChartsAction;
    }

    /**
     * Both arguments matter only on first creation; afterwards the cached action reports the
     * interface from its latest selection.
     */
    public ShowInterfaceDetailsAction getShowInterfaceDetailsAction(DeviceSerial deviceSerial, String interfaceName) {
        if (showInterfaceDetailsAction == null) {
            String name = MenuStrings.Statistics.VIEW_INTERFACE_DETAILS;
            ImageIcon icon = null;
            String shortDescription = "";
            Integer mnemonic = null;
            showInterfaceDetailsAction = new ShowInterfaceDetailsAction(name, icon, shortDescription, mnemonic, deviceSerial, interfaceName);
            addThisListener(showInterfaceDetailsAction);
        }
        return showInterfaceDetailsAction;
    }

    public ShowAllInterfacesAction getShowAllInterfacesAction(DeviceSerial deviceSerial) {
        if (showAllInterfacesAction == null) {
            String name = MenuStrings.Statistics.CBQOS_MIB_VIEWER;
            ImageIcon icon = null;
            String shortDescription = "";
            Integer mnemonic = null;
            showAllInterfacesAction = new ShowAllInterfacesAction(name, icon, shortDescription, mnemonic, deviceSerial);
            addThisListener(showAllInterfacesAction);
        }
        return showAllInterfacesAction;
    }

    /**
     * Inner class, so it needs a factory instance and reaches clientServices directly.
     */
    public class SavetoStartupConfigAction extends AbstractDeviceAction {
        public SavetoStartupConfigAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic, DeviceSerial deviceSerial) {
            super(name, icon, shortDescription, mnemonic, deviceSerial, true, clientServices.getSdfConfigManager());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Passes the serial chosen by the latest selection, with false as the last argument to
            // the save handler.
            clientServices.getClientActions().handleSaveRunningConfigToStartup(clientServices.getClientActions().getMainFrame(), getDeviceSerial(), false);
        }
    }

    /**
     * Enabled by the same configured-device rule as the other device actions.
     */
    public class OpenCommandLineAction extends AbstractDeviceAction {
        public OpenCommandLineAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic, DeviceSerial deviceSerial) {
            super(name, icon, shortDescription, mnemonic, deviceSerial, true, clientServices.getSdfConfigManager());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    public class OpenDeviceWebPageAction extends AbstractDeviceAction {
        public OpenDeviceWebPageAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic, DeviceSerial deviceSerial) {
            // False turns off the configured-device rule, so an unknown or monitor-only device
            // still enables this action.
            super(name, icon, shortDescription, mnemonic, deviceSerial, false, clientServices.getSdfConfigManager());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            clientServices.getClientActions().handleOpenDeviceWebPage(clientServices.getClientActions().getMainFrame(), getDeviceSerial());
        }
    }

    public class ManageAclAction extends AbstractDeviceAction {
        public ManageAclAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic, DeviceSerial deviceSerial) {
            super(name, icon, shortDescription, mnemonic, deviceSerial, true, clientServices.getSdfConfigManager());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the ACL handler for the serial from the latest selection.
            clientServices.getClientActions().handleCreateACL(clientServices.getClientActions().getMainFrame(), getDeviceSerial());
        }
    }

    public class ShowAclStatisticsAction extends AbstractDeviceAction {
        public ShowAclStatisticsAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic, DeviceSerial deviceSerial) {
            super(name, icon, shortDescription, mnemonic, deviceSerial, true, clientServices.getSdfConfigManager());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            clientServices.getClientActions().handleViewAclStatistics(clientServices.getClientActions().getMainFrame(), getDeviceSerial());
        }
    }

    /**
     * Extends the base action directly, so selection and tab events leave its enabled state alone;
     * it is set once here from the QoS monitoring flag.
     */
    public class ShowCustomOidChartsAction extends AbstractClientAction {
        public ShowCustomOidChartsAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic) {
            super(name, icon, shortDescription, mnemonic);
            setEnabled(licenseFeatures.isQosMonitoringEnabled());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            clientServices.getClientActions().handleMiscOidCharting(clientServices.getClientActions().getMainFrame());
        }
    }

    public class ManageCustomOidChartsAction extends AbstractDeviceAction {
        public ManageCustomOidChartsAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic, DeviceSerial deviceSerial) {
            // Supplies its own resolver so the license gate is QoS monitoring rather than the
            // shared default; with the configured-device rule off, any selected device enables it
            // when that flag is set.
            super(name, icon, shortDescription, mnemonic, deviceSerial, false, clientServices.getSdfConfigManager(), new AbstractLicenseCapabilityResolver(licenseFeatures) {
                @Override
                public boolean isSupported() {
                    return getLicenseFeatures().isQosMonitoringEnabled();
                }
            });
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            clientServices.getClientActions().handleConfigureMiscPolling(clientServices.getClientActions().getMainFrame(), getDeviceSerial());
        }
    }

    public class ShowInterfaceDetailsAction extends AbstractInterfaceAction {
        public ShowInterfaceDetailsAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic, DeviceSerial deviceSerial, String interfaceName) {
            // Interface-level action with the configured-device rule on, so it needs a real
            // interface name on a configured device that is not monitor-only.
            super(name, icon, shortDescription, mnemonic, deviceSerial, interfaceName, true, clientServices.getSdfConfigManager());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Hands the selected serial and interface name to the console handler, with true as
            // the last argument.
            clientServices.getClientActions().handleShowInterfaceConsole(clientServices.getClientActions().getMainFrame(), getDeviceSerial(), getInterfaceName(), true);
        }
    }

    /**
     * Device action for configured devices that opens the MIB viewer handler for the selected
     * serial.
     */
    public class ShowAllInterfacesAction extends AbstractDeviceAction {
        public ShowAllInterfacesAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic, DeviceSerial deviceSerial) {
            super(name, icon, shortDescription, mnemonic, deviceSerial, true, clientServices.getSdfConfigManager());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            clientServices.getClientActions().handleViewMIBViewer(clientServices.getClientActions().getMainFrame(), getDeviceSerial());
        }
    }
}
