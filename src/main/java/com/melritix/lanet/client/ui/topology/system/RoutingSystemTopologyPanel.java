/*
 * Builds the routing view as two tabs, a next-hop topology and a protocol topology, each with a
 * control strip above the topology component that its controller supplies. The Display combo tells
 * the routing controller which kinds of link to draw, and it turns route filtering and route
 * refresh off when only adjacency links are shown. The command bar adds routing-table and
 * adjacency-table buttons, a refresh menu and a progress panel. Refreshes go out through client
 * actions, and the inner forwarding-table listener marks each device done, hiding the progress
 * panel once all devices have reported. The selected tab is saved in preferences and restored when
 * the panel is built.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideMenu;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.selection.SelectionContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.routing.forwardingtable.PrefixTextFieldDialog;
import com.melritix.lanet.client.ui.routing.forwardingtable.RefreshRoutesProgressPanel;
import com.melritix.lanet.client.ui.routing.forwardingtable.RouteFilterPanel;
import com.melritix.lanet.client.ui.routing.forwardingtable.ShowForwardingTableDialog;
import com.melritix.lanet.client.ui.routing.forwardingtable.ShowForwardingTablePanel;
import com.melritix.lanet.client.ui.routing.forwardingtable.selection.ForwardingTableEntrySelection;
import com.melritix.lanet.client.ui.routing.nexthop.NextHopPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Routing panel that owns both topology controllers and passes zoom and lifecycle calls on to
 * them; the parent class receives both controllers in a list.
 */
public class RoutingSystemTopologyPanel extends SystemTopologyPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String ROUTING_TOPOLOGY = "Routing";
    public static final String NEXT_HOP_TOPOLOGY = "Next Hop";
    public static final String ROUTING_SYSTEM_TABBED_PANE = "Routing System Tabbed Pane";

    /**
     * Created per panel; nothing in this class reads it.
     */
    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    private final JPanel routingPanel;
    private final JPanel nextHopPanel;
    private final RouteFilterPanel routeFilterPanel;
    private final NextHopPanel nextHopControlPanel;
    private final NextHopSystemTopologyController nextHopTopologyController;
    private final RoutingSystemTopologyController routingTopologyController;
    private final SelectionContext<ForwardingTableEntrySelection> forwardingTableSelectionContext;
    private final SdfConfigManager configManager;
    private final RefreshRoutesProgressPanel refreshRoutesProgressPanel;
    private final ClientServices services;
    private final ClientPreferences preferences;
    private final ForwardingTableRefreshEventListener forwardingTableListener;
    /**
     * Item indexes are fixed by the order they are added: 0 is All, 1 is Routing, 2 is Adjacency;
     * several methods compare against these numbers directly.
     */
    private final JComboBox<String> displayBox;

    private JTabbedPane tabPane;
    /**
     * Created only in initCommandBar, so it stays null until the command bar has been built.
     */
    private JideMenu refreshRoutesMenu;

    /**
     * Builds every control and both tabs, registers the forwarding-table listener and restores the
     * last selected tab; every argument must be non-null.
     */
    public RoutingSystemTopologyPanel(final ClientServices services, final NextHopSystemTopologyController nextHopTopologyController,
                                      final RoutingSystemTopologyController routingTopologyController,
                                      final SelectionContext<ForwardingTableEntrySelection> forwardingTableSelectionContext,
                                      final TechnologyTabSelectionManager tabSelectionManager) {
        super(TechnologyType.ROUTING, Arrays.asList(nextHopTopologyController, routingTopologyController), services);

        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(nextHopTopologyController);
        ValidationUtils.checkNull(routingTopologyController);
        ValidationUtils.checkNull(forwardingTableSelectionContext, "forwardingTableSelectionContext is null");
        ValidationUtils.checkNull(tabSelectionManager);

        this.services = services;
        this.preferences = services.getClientPreferences();
        this.nextHopTopologyController = nextHopTopologyController;
        this.routingTopologyController = routingTopologyController;
        this.forwardingTableSelectionContext = forwardingTableSelectionContext;
        this.configManager = services.getSdfConfigManager();
        // The listener is registered here so refresh progress is tracked as soon as the panel
        // exists; close removes it.
        this.forwardingTableListener =  new ForwardingTableRefreshEventListener();
        this.services.getForwardingTableManager().addForwardingTableListener(this.forwardingTableListener);
        // Progress strip shown while route tables reload; its Cancel action asks the manager to
        // stop reloading and hides the strip at once, without waiting for any completion events.
        this.refreshRoutesProgressPanel = new RefreshRoutesProgressPanel(new ActionBean() {
            private static final long serialVersionUID = 106499817789929791L;

            {
                setName("Cancel");
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                RoutingSystemTopologyPanel.this.services.getForwardingTableManager().cancelReloadDeviceForwardingTables();
                RoutingSystemTopologyPanel.this.refreshRoutesProgressPanel.setVisible(false);
            }
        });

        // Hidden at the start; the menu actions treat a visible strip as a refresh already
        // running.
        refreshRoutesProgressPanel.setVisible(false);

        // create the filter panel
        routeFilterPanel = new RouteFilterPanel(services.getRouteFilterSettingsManager(), 4);

        final JButton updateButton = new JButton("Update");
        updateButton.setEnabled(true);

        // Filter changes are applied only on Update, and only when the settings both differ from
        // the last applied ones and are valid; otherwise the click does nothing.
        updateButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                if (routeFilterPanel.filterSettingsChangedAndValid())
                {
                    routeFilterPanel.createAndSendChangeEvent();
                }
            }
        });

        // Keeps the Update button's enabled state in step with each filter value change, so it can
        // be clicked only when there is something valid to apply.
        routeFilterPanel.addPropertyChangeListener("value", new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                updateButton.setEnabled(routeFilterPanel.filterSettingsChangedAndValid());
            }
        });

        final JPanel controlPanel = new JPanel();
        final GroupLayout controlPanelLayout = new GroupLayout(controlPanel);
        controlPanel.setLayout(controlPanelLayout);

        final JLabel displayLabel = new JLabel("Display");

        displayBox = new JComboBox<>();
        displayBox.addItem("All");
        displayBox.addItem("Routing");
        displayBox.addItem("Adjacency");
        displayBox.setSelectedIndex(0);
        // Needs initCommandBar to have run first, because this listener uses refreshRoutesMenu.
        // Example: choosing Routing (index 1) shows protocol links, hides adjacency links, and
        // keeps refresh and filtering on; choosing Adjacency (index 2) does the reverse and turns
        // them off.
        displayBox.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                refreshRoutesMenu.setEnabled(displayBox.getSelectedIndex() != 2);
                if (displayBox.getSelectedIndex() == 0) {
                    routingTopologyController.setShowProtocolLinks(true);
                    routingTopologyController.setShowAdjacencyLinks(true);
                }
                else if (displayBox.getSelectedIndex() == 1) {
                    routingTopologyController.setShowProtocolLinks(true);
                    routingTopologyController.setShowAdjacencyLinks(false);
                }
                else if (displayBox.getSelectedIndex() == 2) {
                    routingTopologyController.setShowProtocolLinks(false);
                    routingTopologyController.setShowAdjacencyLinks(true);
                }
                // Filtering applies only to protocol links, so the filter controls are disabled in
                // adjacency-only mode; only the filter panel's direct children are changed here.
                final boolean enabled = displayBox.getSelectedIndex() != 2;
                for (Component c : routeFilterPanel.getComponents()) {
                    c.setEnabled(enabled);
                }
                // Even with filtering back on, Update is enabled only when a valid, unapplied
                // change is waiting.
                updateButton.setEnabled(enabled && routeFilterPanel.filterSettingsChangedAndValid());
            }
        });

        // Filter panel and Update button sit side by side with an unrelated-components gap between
        // them; vertically they share one parallel group.
        controlPanelLayout.setHorizontalGroup(controlPanelLayout
            .createSequentialGroup()
            .addComponent(routeFilterPanel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(updateButton)
            );
        controlPanelLayout.setVerticalGroup(controlPanelLayout
            .createParallelGroup()
            .addComponent(routeFilterPanel)
            .addComponent(updateButton)
            );

        final JPanel splitPanel = new JPanel();
        splitPanel.setLayout(new MigLayout("", "", ""));

        final JPanel sepPanel = new JPanel();
        sepPanel.setLayout(new BoxLayout(sepPanel, BoxLayout.X_AXIS));
        sepPanel.add(Box.createHorizontalBox());
        sepPanel.add(new JSeparator());
        sepPanel.add(Box.createHorizontalBox());

        // Control strip order is Display label, combo, vertical separator, filter controls;
        // "growy" stretches the separator to the row height.
        splitPanel.add(displayLabel);
        splitPanel.add(displayBox);
        splitPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        splitPanel.add(controlPanel);
        routingPanel = new JPanel();
        // The tab component names set here and at NEXT_HOP_TOPOLOGY are what getSelectedTechnology
        // uses to map the selected tab back to a technology.
        routingPanel.setName(ROUTING_TOPOLOGY);
        routingPanel.setLayout(new BorderLayout());
        routingPanel.add(splitPanel, BorderLayout.NORTH);
        routingPanel.add(routingTopologyController.getTopology(), BorderLayout.CENTER);

        nextHopPanel = new JPanel();
        nextHopPanel.setName(NEXT_HOP_TOPOLOGY);
        nextHopPanel.setLayout(new BorderLayout());
        nextHopControlPanel = new NextHopPanel(services, nextHopTopologyController);
        nextHopPanel.add(nextHopControlPanel, BorderLayout.NORTH);
        nextHopPanel.add(nextHopTopologyController.getTopology(), BorderLayout.CENTER);

        tabPane = new JTabbedPane();
        tabPane.setName(ROUTING_SYSTEM_TABBED_PANE);
        tabPane.addTab("Next-Hop", nextHopPanel);
        tabPane.addTab("Protocol", routingPanel);
        // addTab selects the first tab on its own, so the selection is cleared before the
        // listeners are added. The restore below then always changes the index, from -1, and both
        // listeners are told about the first tab even when it is index 0.
        tabPane.setSelectedIndex(-1);
        tabPane.addChangeListener(tabSelectionManager);
        tabPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int index = tabPane.getSelectedIndex();
                // Index 0 is the Next-Hop tab; any other index is saved as the routing display
                // name.
                String tabName = (index == 0) ? TechnologyType.NEXT_HOP_ROUTING.getDisplayName() : TechnologyType.ROUTING.getDisplayName();
                preferences.putGeneralStringPreference("routingTab", tabName);
            }
        });

        // The stored display name picks the tab: the next-hop name restores tab 0, and any other
        // value restores the Protocol tab.
        final String tabName = preferences.getGeneralStringPreference("routingTab");
        tabPane.setSelectedIndex(tabName.equals(TechnologyType.NEXT_HOP_ROUTING.getDisplayName()) ? 0 : 1);

        setLayout(new BorderLayout());
        add(tabPane, BorderLayout.CENTER);
    }

    /**
     * Builds the shared command bar through the parent class, appends the routing items, and docks
     * the bar above the tab pane. This must run before the Display combo is used, since it creates
     * refreshRoutesMenu.
     */
    @Override
    public void initCommandBar(final SystemTopologyButtonSynchronizer buttonSynchronizer) {
        ValidationUtils.checkNull(buttonSynchronizer);

        final CommandBar commandBar = super.createCommandBar(buttonSynchronizer);

        addRoutingSpecificCommandBarItems(commandBar);

        commandBar.addSeparator();

        add(commandBar, BorderLayout.NORTH);
    }

    private void logStatisticsDebugMessage(final long startTime, final Supplier<String> message) {
    }

    @Override
    public void activateListeners() {
        // A start time is read only when debug logging is on; otherwise 0 is passed.
        final long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;
        super.activateListeners();
        routingTopologyController.activateListener();
        // Registers the forwarding-table listener with the manager again when listeners are
        // activated.
        services.getForwardingTableManager().addForwardingTableListener(this.forwardingTableListener);
        logStatisticsDebugMessage(startTime, () -> "activateListeners()");
    }

    @Override
    public void close() {
        final long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;
        // The finally block makes sure the parent close still runs if removing the listener or
        // shutting down the routing controller throws.
        try {
            services.getForwardingTableManager().removeForwardingTableListener(this.forwardingTableListener);
            routingTopologyController.shutdown();
        }
        finally {
            super.close();
        }
        logStatisticsDebugMessage(startTime, () -> "close()");
    }

    /**
     * Selection comes from the routing (protocol) controller, not from the next-hop one.
     */
    public DeviceSerial getSelectedDevice() {
        return routingTopologyController.getSelectedDeviceSerial();
    }

    /**
     * Enables or disables every component under the panel, going down through nested JPanels
     * recursively.
     */
    private void setSubComponentesEnabled(final JPanel panel, final boolean enabled) {
        for (Component c : panel.getComponents())
        {
            c.setEnabled(enabled);
            if (c instanceof JPanel) {
                setSubComponentesEnabled((JPanel) c, enabled);
            }
        }
    }

    /**
     * Maps the selected tab's component name to a technology; a component with any other name
     * throws.
     */
    public TechnologyType getSelectedTechnology() {
        String selectedTab = tabPane.getSelectedComponent().getName();
        if (ROUTING_TOPOLOGY.equals(selectedTab)) {
            return TechnologyType.ROUTING;
        }
        else if (NEXT_HOP_TOPOLOGY.equals(selectedTab)) {
            return TechnologyType.NEXT_HOP_ROUTING;
        }

        throw new RuntimeException("Unknown tab type");
    }

    /**
     * Refreshes full forwarding tables for the devices the config manager returns. It does nothing
     * in adjacency-only mode (index 2) or when that list is empty, and then the progress strip
     * stays hidden.
     */
    public void refreshAllRoutes() {
        if (displayBox.getSelectedIndex() != 2) {
            final List<DeviceSerial> nonMonitorOnlyDeviceSerials = configManager.getAdvanceDevices();
            if (!nonMonitorOnlyDeviceSerials.isEmpty()) {
                // The progress strip is given the same device list the request uses, so each
                // completion event can tick off one device.
                refreshRoutesProgressPanel.setDeviceList(nonMonitorOnlyDeviceSerials);
                refreshRoutesProgressPanel.setVisible(true);
                services.getClientActions().handleRefreshDeviceForwardingTables(nonMonitorOnlyDeviceSerials);
            }
        }
    }

    /**
     * Asks the user for a prefix and refreshes only the abbreviated tables for it. A cancelled
     * dialog (null prefix) or an empty device list does nothing. Unlike refreshAllRoutes, this
     * method does not check the Display mode.
     */
    public void refreshSpecifiedRoutes(final Component component) {
        final AddressMaskPrefix prefix = getPrefix(component);
        if (prefix != null) {
            final List<DeviceSerial> nonMonitorOnlyDeviceSerials = configManager.getAdvanceDevices();
            if (!nonMonitorOnlyDeviceSerials.isEmpty()) {
                // In this method the request is sent before the progress strip is set up, the
                // reverse of the order in refreshAllRoutes.
                services.getClientActions().handleRefreshDeviceAbbreviatedForwardingTables(nonMonitorOnlyDeviceSerials, prefix);
                refreshRoutesProgressPanel.setDeviceList(nonMonitorOnlyDeviceSerials);
                refreshRoutesProgressPanel.setVisible(true);
            }
        }
    }

    /**
     * Fills the command bar with the routing-table button, the adjacency-table button and the
     * Refresh menu, followed by the progress strip.
     */
    private void addRoutingSpecificCommandBarItems(final CommandBar commandBar) {
        refreshRoutesMenu = new JideMenu("Refresh");
        refreshRoutesMenu.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/refresh_flows.png"));
        refreshRoutesMenu.setToolTipText("Refresh Route Tables");

        final JMenuItem refreshAllRoutesMenuItem = new JMenuItem("Refresh All Routes");
        refreshAllRoutesMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // A visible progress strip means a refresh is still running, so a second one is
                // not started.
                if (!refreshRoutesProgressPanel.isVisible()) {
                    refreshAllRoutes();
                }
            }
        });

        refreshRoutesMenu.add(refreshAllRoutesMenuItem);

        final JMenuItem refreshSpecifiedRoutesMenuItem = new JMenuItem("Refresh Specified Routes");
        refreshSpecifiedRoutesMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Same guard as Refresh All Routes. The panel itself is passed so the prefix
                // dialog can find its parent frame.
                if (!refreshRoutesProgressPanel.isVisible()) {
                    refreshSpecifiedRoutes(RoutingSystemTopologyPanel.this);
                }
            }
        });

        refreshRoutesMenu.add(refreshSpecifiedRoutesMenuItem);

        // For each selected device vertex, opens that device's forwarding-table dialog and
        // connects the table's selection to the shared selection context.
        final JideButton showRoutingTableButton = new JideButton(new ActionBean() {
            {
                setName("Routing Table");
                setActionListener(new ActionListener() {

                    private void showInformationDialog() {
                        JOptionPane.showMessageDialog(RoutingSystemTopologyPanel.this, "Please select a device.", "Show Route Table", JOptionPane.INFORMATION_MESSAGE);
                    }

                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        
                        // Selection is read from the next-hop topology, whichever tab is showing.
                        final Set<Object> selectedVertices = nextHopTopologyController.getTopology().getSelectedVertices();
                        if (!selectedVertices.isEmpty()) {
                            boolean hasDevicesSelected = false;
                            for (final Object v : selectedVertices) {
                                // Only vertices whose class is exactly DeviceSerial count; any
                                // other vertex objects in the selection are skipped.
                                if (v.getClass() == DeviceSerial.class) {
                                    final DeviceSerial ds = (DeviceSerial) v;
                                    services.getClientActions().handleShowForwardingTableDialog(SdfUiUtils.getParentFrame(commandBar), services.getForwardingTableManager(), ds);
                                    // A device counts as shown only if the dialog singleton
                                    // returns a panel for it; if none does, the user is asked to
                                    // select a device.
                                    final ShowForwardingTablePanel panel = ShowForwardingTableDialog.getInstance().getPanel(ds);
                                    if (panel != null) {
                                        hasDevicesSelected = true;
                                        panel.registerForSelectionEvents(forwardingTableSelectionContext);
                                    }
                                }
                            }

                            if (!hasDevicesSelected) {
                                showInformationDialog();
                            }
                        }
                        else {
                            showInformationDialog();
                        }
                    }
                });
            }
        });

        // add the system wide adjacency table button
        final JideButton showAdjacencyTableButton = new JideButton(new ActionBean() {
            {
                setName("Adjacency Table");
                setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        final RoutingNeighborService routingNeighborService = services.getRoutingNeighborService();
                        services.getClientActions().handleShowSystemWideAdjacencyTable(SdfUiUtils.getParentFrame(commandBar), routingNeighborService, routingTopologyController);
                    }
                });
            }
        });

        // The progress strip is the last item on the bar, so it appears after the Refresh menu
        // when it becomes visible.
        commandBar.add(showRoutingTableButton);
        commandBar.addSeparator();
        commandBar.add(showAdjacencyTableButton);
        commandBar.addSeparator();
        commandBar.add(refreshRoutesMenu);
        commandBar.add(refreshRoutesProgressPanel);
    }

    /**
     * Passes the address straight to the next-hop control panel; this one and the destination
     * setter below only change the next-hop tab.
     */
    public void setNextHopSourceAddress(final String address) {
        nextHopControlPanel.setSourceAddress(address);
    }

    public void setNextHopDestinationAddress(final String address) {
        nextHopControlPanel.setDestinationAddress(address);
    }

    /**
     * Sets the destination network in the route filter; it is not applied until Update fires a
     * change event.
     */
    public void setRouteDestinationNetwork(final String network) {
        routeFilterPanel.setDestinationNetwork(network);
    }

    /**
     * Shows the prefix dialog centred, with the nearest JFrame ancestor of the component as its
     * parent. It returns null when the dialog was cancelled, which callers treat as no refresh.
     */
    private AddressMaskPrefix getPrefix(final Component component) {
        final JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, component);
        final PrefixTextFieldDialog dialog = PrefixTextFieldDialog.makeDialog(parent, "Refresh Network", true, preferences);
        JideSwingUtilities.centerWindow(dialog);
        dialog.setVisible(true);
        return dialog.isCancelled() ? null : dialog.getValue();
    }

    /**
     * Both controllers zoom together, so the two tabs keep the same zoom level whichever one is
     * showing.
     */
    @Override
    public void zoomIn() {
        nextHopTopologyController.zoomIn();
        routingTopologyController.zoomIn();
    }

    @Override
    public void zoomOut() {
        nextHopTopologyController.zoomOut();
        routingTopologyController.zoomOut();
    }

    /**
     * Receives each device's forwarding-table update and ticks that device off in the progress
     * strip. The strip is hidden only after the last device in its list has reported, for example
     * after the third of three devices.
     */
    private class ForwardingTableRefreshEventListener implements ForwardingTableEventListener {

        @Override
        public void forwardingTableChanged(final DeviceSerial serial, final FullForwardingTableResults results) {
            refreshRoutesProgressPanel.refreshComplete(serial);
            if (refreshRoutesProgressPanel.isRefreshComplete()) {
                refreshRoutesProgressPanel.setVisible(false);
            }
        }
    }
}
