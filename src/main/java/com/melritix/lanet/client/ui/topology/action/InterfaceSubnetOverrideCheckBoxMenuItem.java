/*
 * Builds a check-box menu item that turns the forced subnet display on or off for a single
 * interface. The constructor reads SdfConfigManager's SubnetOverrideSettings once to set the
 * item's initial check state and whether it is enabled. When the item is clicked, the listener
 * first asks ClientActions for the OVERRIDE_TOPOLOGY_SUBNETS capability. If it is granted, the add
 * or remove is done on a ThreadManager thread; if not, the click is undone.
 */
package com.melritix.lanet.client.ui.topology.action;

import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Check and enabled state are taken only when the item is built, so a later change to the settings
 * shows only in a newly built item.
 */
public class InterfaceSubnetOverrideCheckBoxMenuItem extends JCheckBoxMenuItem {
    private final Window parent;
    private final SdfConfigManager configManager;
    private final ThreadManager threadManager;
    private final ClientActions clientActions;
    private final InterfaceId interfaceId;

    /**
     * Instantiates a new interface subnet override check box menu item.
     *
     * @param parent
     *            the parent
     * @param configManager
     *            the config manager
     * @param threadManager
     *            the thread manager
     * @param clientActions
     *            the client actions
     * @param interfaceId
     *            the interface id
     */
    public InterfaceSubnetOverrideCheckBoxMenuItem(final Window parent, final SdfConfigManager configManager, final ThreadManager threadManager,
                                                   final ClientActions clientActions, final InterfaceId interfaceId) {
        // Only parent is not passed to ValidationUtils.checkNull; it is kept as given and used as
        // the window for the capability check.
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(threadManager);
        ValidationUtils.checkNull(clientActions);
        ValidationUtils.checkNull(interfaceId);
        this.parent = parent;
        this.configManager = configManager;
        this.threadManager = threadManager;
        this.clientActions = clientActions;
        this.interfaceId = interfaceId;

        setText("Force Subnet Display for this Interface");

        // Populate the item's selected state.
        final SubnetOverrideSettings subnetOverrideSettings = this.configManager.getSubnetOverrideSettings();
        final DeviceSerial deviceSerial = this.interfaceId.getDeviceSerial();
        // The item starts checked only if the set of override interfaces for the interface's
        // device serial already holds this exact InterfaceId.
        setSelected(subnetOverrideSettings.getSubnetOverrideInterfaces(deviceSerial).contains(this.interfaceId));

        // The per-interface setting is disabled while the global override is enabled.
        setEnabled(!subnetOverrideSettings.isGlobalSubnetOverrideEnabled());

        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Swing has already flipped the check state before actionPerformed runs, so
                // isSelected() holds the state the user asked for.
                if (InterfaceSubnetOverrideCheckBoxMenuItem.this.clientActions.requireCapabilities(InterfaceSubnetOverrideCheckBoxMenuItem.this.parent,
                                                                                                   Capability.OVERRIDE_TOPOLOGY_SUBNETS)) {
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Notify the configuration manager about the
                            // add/remove of the override interface.
                            if (isSelected()) {
                                // The checked state is read again when the task runs on the worker
                                // thread, not when the click happens.
                                InterfaceSubnetOverrideCheckBoxMenuItem.this.configManager.addSubnetOverrideInterface(interfaceId);
                            } else {
                                InterfaceSubnetOverrideCheckBoxMenuItem.this.configManager.removeSubnetOverrideInterface(interfaceId);
                            }
                        }
                    };
                    // The config manager is called off the event thread, so the menu does not wait
                    // for the change to finish.
                    threadManager.performInThread(runnable, "Subnet override interface settings change operation");
                } else {
                    // Without the required capability, undo the toggle.
                    setSelected(!isSelected());
                }

            }

        });

    }
}
