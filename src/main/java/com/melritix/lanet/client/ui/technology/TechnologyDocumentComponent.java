/*
 * Base Swing component for one technology tab, which swaps its centre content between the shared
 * system topology panel and the device or interface panels that subclasses build. It starts on the
 * topology panel. Each updateSelection call clears the component, picks a panel from the event's
 * type, calls activateListeners on it and records it in prevPanel. close() then closes only that
 * recorded panel. Subclasses supply the device and interface panels through the two abstract
 * factory methods.
 */
package com.melritix.lanet.client.ui.technology;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.client.ui.selection.SelectionType;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JPanel;

public abstract class TechnologyDocumentComponent extends JPanel {

    public static final long TOPOLOGY_REPAINT_INTERVAL = 10000;

    protected final ClientServices services;
    protected final ObjectWrapper<Controllers> controllers;
    protected final SelectionManager selectionManager;
    protected final BasicSelectionContext<Set> topologySelectionManager;
    protected final MultiRingInterfaceLayout2 sharedInterfaceLayout;
    protected final ClientPreferences preferences;

    protected SystemTopologyPanel systemTopologyPanel;
    /**
     * The panel currently in CENTER. It is never null after construction, and it is the only panel
     * close() reaches.
     */
    private TechnologyPanel prevPanel;

    public TechnologyDocumentComponent(ClientServices services,
                                       ObjectWrapper<Controllers> controllers,
                                       SelectionManager selectionManager,
                                       BasicSelectionContext<Set> topologySelectionManager,
                                       MultiRingInterfaceLayout2 sharedInterfaceLayout,
                                       ClientPreferences preferences,
                                       TechnologyType technologyType,
                                       SystemTopologyPanel systemTopologyPanel) {
        setName(technologyType.getDisplayName());
        // Every collaborator is passed through checkNull before any field is assigned, so no field
        // is stored from a partly checked set.
        ValidationUtils.checkNull(services, "Service delegate is null.");
        ValidationUtils.checkNull(sharedInterfaceLayout, "interfaceLayout is null.");
        ValidationUtils.checkNull(selectionManager, "selectionContext is null.");
        ValidationUtils.checkNull(preferences);
        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(systemTopologyPanel, "system topology panel is null");
        ValidationUtils.checkNull(selectionManager);
        ValidationUtils.checkNull(topologySelectionManager);

        this.services = services;
        this.controllers = controllers;
        this.selectionManager = selectionManager;
        this.topologySelectionManager = topologySelectionManager;
        this.sharedInterfaceLayout = sharedInterfaceLayout;
        this.preferences = preferences;
        this.systemTopologyPanel = systemTopologyPanel;

        setLayout(new BorderLayout());
        // The topology panel is shown first, and prevPanel matches it, so close() has a target
        // even before any selection arrives.
        add(this.systemTopologyPanel, BorderLayout.CENTER);
        prevPanel = this.systemTopologyPanel;
    }

    public void updateSelection(SelectionManagerEvent smEvent) {
        // Clears CENTER so only one panel is shown. The outgoing panel is removed here but not
        // closed.
        this.removeAll();

        // A null event returns to the topology panel. This path does its own revalidate and
        // repaint before returning.
        if (smEvent == null) {
            add(systemTopologyPanel, BorderLayout.CENTER);
            prevPanel = systemTopologyPanel;
            prevPanel.activateListeners();
            revalidate();
            repaint();
            return;
        }

        SelectionType selectionType = smEvent.getType();

        switch (selectionType) {
            case INTERFACE: {
                DeviceSerial deviceSerial = smEvent.getDeviceSerial();
                String deviceName = smEvent.getRouterName();
                String interfaceName = smEvent.getInterfaceName();
                // Whether this is a new panel or a reused one is up to the subclass; the base
                // class only shows and activates it.
                prevPanel = createInterfacePanel(deviceSerial, deviceName, interfaceName);
                add(prevPanel, BorderLayout.CENTER);
                prevPanel.activateListeners();
                break;
            }
            case DEVICE: {
                DeviceSerial deviceSerial = smEvent.getDeviceSerial();
                String deviceName = smEvent.getRouterName();
                prevPanel = createDevicePanel(deviceSerial, deviceName);
                add(prevPanel, BorderLayout.CENTER);
                prevPanel.activateListeners();
                break;
            }
            // Any selection type other than INTERFACE or DEVICE falls back to the topology panel,
            // the same result as a null event.
            default: {
                prevPanel = systemTopologyPanel;
                add(systemTopologyPanel, BorderLayout.CENTER);
                prevPanel.activateListeners();
                break;
            }
        }
        // After removeAll and add, Swing needs revalidate to lay out the new child and repaint to
        // draw it.
        revalidate();
        repaint();
    }

    /**
     * Closes only the panel shown last. Panels replaced earlier by updateSelection were removed
     * without being closed.
     */
    public void close() {
        if (prevPanel != null) {
            prevPanel.close();
        }
    }

    /**
     * Called on each DEVICE selection; the returned panel is added to CENTER and has
     * activateListeners called on it.
     */
    protected abstract TechnologyPanel createDevicePanel(final DeviceSerial deviceSerial, final String routerName);

    protected abstract TechnologyPanel createInterfacePanel(DeviceSerial deviceSerial, String routerName, String interfaceName);

    public SystemTopologyPanel getSystemTopologyPanel() {
        return systemTopologyPanel;
    }

}
