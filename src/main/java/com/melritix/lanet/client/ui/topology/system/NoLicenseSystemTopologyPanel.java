/*
 * Stands in for a system topology tab the license doesn't cover. It passes the superclass a
 * technology mapped from the tab and a single-controller set, then fills itself with the
 * placeholder panel from NoLicenseForTechnologyUtils and adds no command bar buttons.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.TabType;
import com.melritix.lanet.commons.core.ex.UnsupportedTechnologyTypeException;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.GridLayout;
import java.util.Collections;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoLicenseSystemTopologyPanel extends SystemTopologyPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    private final TabType tabType;

    public NoLicenseSystemTopologyPanel(TabType tabType, TechnologySystemTopologyController controller, ClientServices services) {
        // The mapping is static because it must run before super, and the lone controller is
        // wrapped in a singleton set.
        super(getTechnologyType(tabType), Collections.<TechnologySystemTopologyController>singleton(controller), services);
        this.tabType = tabType;
        setLayout(new GridLayout());
        initUi();
    }

    private void initUi() {
        JPanel panel = null;
        try {
            // Passing this panel as parent means the message fonts come from it and its background
            // is turned white.
            panel = NoLicenseForTechnologyUtils.getPanelFor(tabType, this);
        } catch (UnsupportedTechnologyTypeException utte) {
            LOGGER.error("Unsupported Technology type: " + getTechnologyType(tabType).getDisplayName(), utte);
        }

        add(panel);
    }

    @Override
    public void initCommandBar(SystemTopologyButtonSynchronizer buttonSynchronizer) {
        // Intentionally left blank.
    }

    /**
     * Mirrors the tab mapping in getPanelFor: System maps to QoS, and other unlisted tabs throw
     * IllegalArgumentException.
     */
    private static TechnologyType getTechnologyType(TabType tabType) {
        switch (tabType) {
            case SYSTEM:
                return TechnologyType.QOS;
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
                throw new IllegalArgumentException("tabType \"" + tabType +  "\" not currently supported");
        }
    }
}
