/*
 * Shows the IP SLA system topology under a command bar in a BorderLayout. The constructor only
 * registers the single controller with the superclass and sets the layout. initCommandBar must
 * then be called to build the inherited bar, append the IP SLA buttons, and place the bar at the
 * top with the controller's topology component in the center. Each button hands its work to the
 * controller, to ShowTestStatusAction or to the client action services. Listener activation and
 * closing forward to both the superclass and the controller.
 */
package com.melritix.lanet.client.ui.ipsla.system;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideMenu;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.IpslaClientActions;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.topology.action.ShowTestStatusAction;
import com.melritix.lanet.client.ui.topology.system.IpslaSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.client.ui.topology.system.SystemViewUtil;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.function.Supplier;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel showing the IP SLA system topology together with its command bar.
 */
public class IpslaSystemTopologyPanel extends SystemTopologyPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    private final ClientServices services;
    private final IpslaSystemTopologyController topologyController;

    public IpslaSystemTopologyPanel(ClientServices services, IpslaSystemTopologyController topologyController) {
        // Java requires the super call first, so the null checks below run only after the
        // superclass has already received the services and the controller wrapped in a one-element
        // set.
        super(TechnologyType.IPSLA, Collections.singleton(topologyController), services);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(topologyController);

        setLayout(new BorderLayout());

        this.services = services;
        this.topologyController = topologyController;
    }

    @Override
    public void initCommandBar(SystemTopologyButtonSynchronizer buttonSynchronizer) {
        ValidationUtils.checkNull(buttonSynchronizer);

        // The bar comes from the superclass, which is wired to the given synchronizer. The IP SLA
        // items are appended after its own items.
        CommandBar commandBar = super.createCommandBar(buttonSynchronizer);
        addIpslaSpecificCommandBarItems(commandBar);
        add(commandBar, BorderLayout.NORTH);
        // The controller's topology is added as a Swing component and fills the rest of the panel
        // below the bar.
        add(topologyController.getTopology(), BorderLayout.CENTER);
    }

    private void addIpslaSpecificCommandBarItems(CommandBar commandBar) {
        // --- Filter.
        JideMenu filterIpSlaMenu = new JideMenu("Filter Tests");
        filterIpSlaMenu.setToolTipText("Filter IP SLA tests");
        filterIpSlaMenu.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_icon.png"));

        JideButton filterButton =
                SystemViewUtil.createCommandBarButton(new AbstractAction("Filter Tests") {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // IpslaSystemTopologyPanel.this is needed because a plain this here would
                        // be the anonymous action. The dialog's owner is the frame that encloses
                        // this panel.
                        FilterIpslaDialog.showFilterDialog(JideSwingUtilities.getFrame(IpslaSystemTopologyPanel.this), topologyController);
                    }
                }, true);


        // --- Setup.
        JideButton setupQuickTestButton =
                SystemViewUtil.createCommandBarButton(new AbstractAction("Quick Test") {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            topologyController.showQuickTestDialog();
                        }
                }, true);

        // --- Status.
        JideButton showTestStatusButton =
                SystemViewUtil.createCommandBarButton(new ShowTestStatusAction(services, topologyController), true);

        // --- Manage.
        JideButton manageSystemTestsButton = SystemViewUtil.createCommandBarButton(new AbstractAction(MenuStrings.IpSla.MANAGE_SYSTEM_TESTS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                IpslaClientActions ipSlaClientActions = services.getIpslaClientActions();
                // This dialog is parented to the client's main frame rather than to the frame that
                // holds this panel.
                ipSlaClientActions.showIpSlaSystemTestsDialog(services.getClientActions().getMainFrame());
            }
        }, true);

        // Resulting order on the bar: Filter Tests, Quick Test, test status, Manage, with a
        // separator between each pair.
        commandBar.add(filterButton);
        commandBar.addSeparator();
        commandBar.add(setupQuickTestButton);
        commandBar.addSeparator();
        commandBar.add(showTestStatusButton);
        commandBar.addSeparator();
        commandBar.add(manageSystemTestsButton);
    }

    private void logStatisticsDebugMessage(long startTime, Supplier<String> message) {
    }

    @Override
    public void activateListeners() {
        // startTime stays 0 when debug logging is off, so the clock is read only when debug is
        // enabled.
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        super.activateListeners();
        topologyController.activateListener();
        logStatisticsDebugMessage(startTime, () -> "activateListeners()");
    }

    @Override
    public void close() {
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        try {
            // Wrapped in try/finally so that the superclass is closed even if the controller's
            // shutdown throws.
            topologyController.shutdown();
        } finally {
            super.close();
        }

        logStatisticsDebugMessage(startTime, () -> "close()");
    }

}
