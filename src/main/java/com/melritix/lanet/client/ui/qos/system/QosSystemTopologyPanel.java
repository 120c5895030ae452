/*
 * Hosts the QoS system topology in a BorderLayout panel. The constructor hands the single
 * controller to the base panel and puts the controller's topology in the center region.
 * initCommandBar later builds the base command bar, appends an Audit button and places the bar in
 * the north region. The constructor has to run before initCommandBar, because that method relies
 * on the layout and the stored parent container.
 */
package com.melritix.lanet.client.ui.qos.system;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.qos.audit.QosAuditReportAction;
import com.melritix.lanet.client.ui.topology.system.QosSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.Collections;

import javax.swing.JButton;

public class QosSystemTopologyPanel extends SystemTopologyPanel {

    /**
     * The container passed to the audit report action as its parent.
     */
    private final Container parent;
    private final ClientPreferences preferences;

    public QosSystemTopologyPanel(Container parent, QosSystemTopologyController controller, ClientServices services) {
        super(TechnologyType.QOS, Collections.singleton(controller), services);
        ValidationUtils.checkNull(services);
        setLayout(new BorderLayout());
        this.parent = parent;
        preferences = services.getClientPreferences();
        // The topology fills the center region, leaving north free for the command bar that
        // initCommandBar adds later.
        add(controller.getTopology(), BorderLayout.CENTER);
    }

    @Override
    public void initCommandBar(SystemTopologyButtonSynchronizer buttonSynchronizer) {
        ValidationUtils.checkNull(buttonSynchronizer);

        // The base class builds the shared system-topology buttons, wired to the given
        // synchronizer, and this method only appends the QoS-specific audit button to them.
        final CommandBar commandBar = super.createCommandBar(buttonSynchronizer);

        final JButton auditButton = new JideButton();
        // The audit action receives the parent container stored by the constructor and the
        // services held by the base panel.
        auditButton.setAction(new QosAuditReportAction(parent, getServices()));
        auditButton.setText("  Audit  ");
        auditButton.setToolTipText("Generate QoS Capabilities Audit Report");
        commandBar.add(auditButton);

        add(commandBar, BorderLayout.NORTH);
    }

}
