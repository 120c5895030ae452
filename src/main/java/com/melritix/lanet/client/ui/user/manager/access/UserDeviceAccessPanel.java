/*
 * Lets an administrator edit one user's device access through three stacked panels: blanket access
 * switches, per-device choices and defaults for new devices. loadUserInformation fills them from a
 * UserDeviceAccess and derives from the role which boxes are editable; getUserDeviceAccessFromUi
 * reads them back into a new UserDeviceAccess. In between, update relays each toggle published by
 * the blanket-access panel to the other two panels. The username and role stored on load are
 * copied unchanged into the result, so without a prior load both come out null.
 */
package com.melritix.lanet.client.ui.user.manager.access;

import com.melritix.commons.collection.tuple.Triple;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.util.Set;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class UserDeviceAccessPanel extends JPanel implements ModelSubscriber {

    private final AllAcessPanel allAcessPanel;
    private final ConfigureDevicesPanel configureDevicesPanel;
    private final DefaultSelectionPanel defaultSelectionPanel;

    /**
     * Held only to be passed back into the object built by getUserDeviceAccessFromUi; the UI never
     * changes them.
     */
    private String username;
    private Role role;

    public UserDeviceAccessPanel() {
        setLayout(new MigLayout("", "[grow]", "[][grow][]"));
        this.allAcessPanel = new AllAcessPanel();
        this.configureDevicesPanel = new ConfigureDevicesPanel();
        this.defaultSelectionPanel = new DefaultSelectionPanel();

        add(allAcessPanel, "cell 0 0,grow");
        add(configureDevicesPanel, "cell 0 1,grow");
        add(defaultSelectionPanel, "cell 0 2,grow");

        // Without this subscription, toggling blanket access would not lock or unlock the device
        // and default checkboxes.
        this.allAcessPanel.addSubscriber(this);
    }

    public void loadUserInformation(UserDeviceAccess userDeviceAccess, SdfConfigManager configManager, GroupService groupService) {

        this.username = userDeviceAccess.getUsername();
        this.role = userDeviceAccess.getRole();

        // load device information
        this.configureDevicesPanel.loadUserInformation(userDeviceAccess, configManager, groupService);

        // View is editable only for roles in neither the all-access nor the all-view set,
        // configure only for roles in neither the all-access nor the no-configure set. The same
        // two flags go to the defaults and blanket-access panels.
        boolean enableViewEditing = !UserDeviceAccess.ALL_DEVICE_ACCESS_ROLES.contains(role) &&
                !UserDeviceAccess.All_DEVICE_VIEW_ACCESS_ROLES.contains(role);
        boolean enableConfigEditing = !UserDeviceAccess.ALL_DEVICE_ACCESS_ROLES.contains(role) &&
                !UserDeviceAccess.NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role);
        // Always true, so in the defaults panel Store Credentials editability depends only on
        // Configure.
        boolean cacheEnabled = true;

        // setting default permissions

        boolean viewSelected = userDeviceAccess.getDefaultAccessSettings().canView();
        boolean configSelected = userDeviceAccess.getDefaultAccessSettings().canConfigure();
        boolean cacheSelected = userDeviceAccess.getDefaultAccessSettings().canStoreCredentials();

        this.defaultSelectionPanel.loadState(enableViewEditing, viewSelected, enableConfigEditing, configSelected, cacheEnabled, cacheSelected);

        // setting all access permissions
        boolean allAccessFlag = userDeviceAccess.getEffectiveAllConfigureAccess();
        boolean viewAccessFlag = userDeviceAccess.getEffectiveAllViewAccess();
        this.allAcessPanel.loadAccessSettings(enableViewEditing, viewAccessFlag, enableConfigEditing, allAccessFlag);
    }

    public UserDeviceAccess getUserDeviceAccessFromUi() {

        boolean allViewAccess = allAcessPanel.isViewAccessEnabled();
        boolean allAccess = allAcessPanel.isAllAccessEnabled();

        // The triple holds the view, configure and store-credential device sets in that order,
        // matching the constructor arguments below.
        Triple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>> deviceSets = configureDevicesPanel.getDeviceSets();
        Set<DeviceSerial> viewDevices = deviceSets.getFirst();
        Set<DeviceSerial> configureDevices = deviceSets.getSecond();
        Set<DeviceSerial> storeCredentialDevices = deviceSets.getThird();

        // Read from the checkboxes as they stand, so values forced on by all access are saved as
        // defaults too.
        boolean viewValue = defaultSelectionPanel.getViewValue();
        boolean configureValue = defaultSelectionPanel.getConfigureValue();
        boolean cacheCredentialsValue = defaultSelectionPanel.getCacheCredentialsValue();

        UserDeviceAccess.DefaultAccessSettings defaultAccessSettings = new UserDeviceAccess.DefaultAccessSettings(viewValue, configureValue, cacheCredentialsValue);

        UserDeviceAccess userDeviceAccess = new UserDeviceAccess(
                username,
                role,
                viewDevices,
                configureDevices,
                storeCredentialDevices,
                allViewAccess,
                allAccess,
                defaultAccessSettings
                );

        return userDeviceAccess;
    }

    @Override
    public void update(ModelEvent event) {

        // Events of any other class are ignored.
        if (event instanceof AllAcessPanel.SelectionChangeEvent) {
            AllAcessPanel.SelectionChangeEvent selectionEvent = (AllAcessPanel.SelectionChangeEvent) event;
            boolean enabled = selectionEvent.isSelected();
            // Both panels get the same flag; all access drives all three default boxes, view
            // access only View.
            switch (selectionEvent.getType()) {
            case ALL_ACCESS :
                this.configureDevicesPanel.setAllAccessEnabled(enabled);
                this.defaultSelectionPanel.setAllAccessEnabled(enabled);
                break;
            case VIEW_ACCESS :
                this.configureDevicesPanel.setViewAccessEnabled(enabled);
                this.defaultSelectionPanel.setViewAccessEnabled(enabled);
                break;
            }
        }
    }
}
