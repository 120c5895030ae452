/*
 * Shows the shared system topology panel by default, and answers every device or interface
 * selection with one placeholder panel built once in the constructor. The tab type is mapped to a
 * technology type three times: for the superclass constructor, when building the placeholder, and
 * in getTechnologyType(). The placeholder's content comes from NoLicenseForTechnologyUtils for the
 * tab type. If that utility rejects the type, the placeholder stays empty. Because the same
 * instance is always returned, the device and interface views are one component that
 * updateSelection removes and re-adds.
 */
package com.melritix.lanet.client.ui.technology;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.TabType;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.NoLicenseForTechnologyUtils;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ex.UnsupportedTechnologyTypeException;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.GridLayout;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoLicenseTechnologyDocumentComponent extends TechnologyDocumentComponent {

    private static final Logger LOGGER = LogManager.getLogger();

    private final TabType tabType;
    /**
     * Built once in the constructor and returned by both create methods, so device and interface
     * selections never get separate components.
     */
    private final TechnologyPanel noLicenseDeviceAndInterfacePanel;

    public NoLicenseTechnologyDocumentComponent(ClientServices services,
                                         ObjectWrapper<Controllers> controllers,
                                         SelectionManager selectionManager,
                                         BasicSelectionContext<Set> topologySelectionManager,
                                         MultiRingInterfaceLayout2 sharedInterfaceLayout,
                                         ClientPreferences preferences,
                                         TabType tabType,
                                         SystemTopologyPanel systemTopologyPanel) {
        // The mapping must be static because it runs before this.tabType is assigned. An
        // unsupported tab type throws IllegalArgumentException here, before either field is set.
        super(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences, getTechnologyType(tabType), systemTopologyPanel);
        this.tabType = tabType;
        // Must stay after the tabType assignment, because createGenericNoLicenseTechnologyPanel
        // reads tabType. A switch on a null enum would throw NullPointerException.
        this.noLicenseDeviceAndInterfacePanel = createGenericNoLicenseTechnologyPanel();
    }

    /**
     * @param deviceSerial this is not used
     * @param routerName this is not used
     *
     * @return this will always return a "no license" panel
     */
    @Override
    protected TechnologyPanel createDevicePanel(DeviceSerial deviceSerial, String routerName) {
        // No panel is built per call; the shared instance is detached by removeAll in
        // updateSelection and added back.
        return noLicenseDeviceAndInterfacePanel;
    }

    /**
     * @param deviceSerial this is not used
     * @param routerName this is not used
     * @param interfaceName this is not used
     *
     * @return this will always return a "no license" panel
     */
    @Override
    protected TechnologyPanel createInterfacePanel(DeviceSerial deviceSerial, String routerName, String interfaceName) {
        return noLicenseDeviceAndInterfacePanel;
    }

    private TechnologyPanel createGenericNoLicenseTechnologyPanel() {
        final TechnologyType technologyType = getTechnologyType(tabType);
        // Anonymous subclass with a no-op close, so closing the document component leaves this
        // shared panel usable for the next selection.
        final TechnologyPanel techPanel = new TechnologyPanel(technologyType) {
            @Override
            public void close() {
                // Nothing to close
            }
        };
        // A no-argument GridLayout lays out one row, so the single child added below fills the
        // whole panel.
        techPanel.setLayout(new GridLayout());
        try {
            JPanel panel = NoLicenseForTechnologyUtils.getPanelFor(tabType, techPanel);
            techPanel.add(panel);
        } catch (UnsupportedTechnologyTypeException utte) {
            LOGGER.error("Unsupported Technology type: " + technologyType.getDisplayName(), utte);
        }
        return techPanel;
    }

    public TechnologyType getTechnologyType() {
        return getTechnologyType(tabType);
    }

    /**
     * For example, SYSTEM and QOS both map to QOS, and LAN maps to LAYER2. Any tab type not listed
     * throws IllegalArgumentException.
     */
    private static TechnologyType getTechnologyType(TabType tabType) {
        switch (tabType) {
            case SYSTEM:
            case QOS:
                return TechnologyType.QOS;
            case FLOW:
                return TechnologyType.NETFLOW;
            case ROUTING:
                return TechnologyType.ROUTING;
            case IP_SLA:
                return TechnologyType.IPSLA;
            case LAN:
                return TechnologyType.LAYER2;
            default:
                throw new IllegalArgumentException("tabType \"" + tabType + "\" not currently supported");
        }
    }
}
