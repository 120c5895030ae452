/*
 * Builds and maintains the routing topology view for a single device and keeps it in sync with
 * monitor data, forwarding-table results and a shared selection. The constructor creates the
 * topology, attaches its data transformer, legend, handlers and listeners, and restores the saved
 * zoom scale. updateForwardingTableResults clears all routes, then redraws subnets and routing
 * links from the filtered results. Selection works in both directions once
 * registerForSelectionEvents has supplied a context: clicks in the topology become
 * ForwardingTableEntrySelection values pushed to the context, and selections arriving from the
 * context highlight entries or networks in the topology. shutdown detaches every listener and
 * closes the transformer.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.jung.control.ScalingControlListener;
import com.melritix.commons.ui.selection.SelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.ui.swing.CompositePopupHandler;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.PortAssociationType;
import com.melritix.lanet.client.core.topology.graph.link.RoutingLink;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.monitormodel.AbstractDeviceRefreshListener;
import com.melritix.lanet.client.ui.routing.forwardingtable.selection.ForwardingTableEntrySelection;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.topology.data.LiveActionServiceLookupDataTransformer;
import com.melritix.lanet.client.ui.topology.legend.RoutingSystemTopologyLegend;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;
import com.melritix.lanet.commons.remote.dto.routing.RoutingProtocolFilteredResults;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Owns one RoutingDeviceTopology, created in the constructor and handed to the superclass; every
 * inner listener acts on it through getTopology().
 */
public class RoutingDeviceTopologyController extends DeviceTopologyController<RoutingDeviceTopology> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Supplies interface speeds for link bandwidth and is the source of the refresh events handled
     * by RoutingMonitorModelListener.
     */
    private final HierarchyMonitorModel monitorModel;
    /**
     * The listener fields are set in the constructor and cleared in shutdown once their
     * registrations are removed.
     */
    private RoutingMonitorModelListener monitorModelListener;
    private RouteSelectionListener routeSelectionListener;
    private EntrySelectionListener entrySelectionListener;

    private final String  deviceInfoSystemName;
    /**
     * Remains null until registerForSelectionEvents is called; while it is null,
     * RouteSelectionListener drops topology item events.
     */
    private SelectionContext<ForwardingTableEntrySelection> selectionContext;
    private ShowLegendPreferenceListener showLegendPreferenceListener;
    /**
     * Final because only its registration changes: it is added after construction and removed in
     * shutdown.
     */
    private final TopologyScalingControlListener topologyScalingListener;
    private final ObjectWrapper<Controllers> controllers;
    private final ClientPreferences preferences;

    private final LiveActionServiceLookupDataTransformer dataTransformer;

    /**
     * Constructs a new RoutingDeviceTopologyController for the specified device.
     *
     * @param deviceSerial The serial of the device shown by the new controller.
     * @param deviceInfoSystemName The system name of the device.
     * @param layout A Layout<Object, Object> instance that this controller will use as the
     *            layout for the underlying RoutingDeviceTopology instance.
     * @param interfaceLayout The interface layout used by the data transformer.
     * @param controllers The wrapped controllers.
     * @param services The client services.
     * @param selectionManager The selection manager used by the action handler.
     */
    public RoutingDeviceTopologyController(
            final DeviceSerial deviceSerial,
            final String deviceInfoSystemName,
            final Layout<Object, Object> layout,
            final MultiRingInterfaceLayout2 interfaceLayout,
            final ObjectWrapper<Controllers> controllers,
            final ClientServices services,
            final SelectionManager selectionManager) {

        // Java requires the super call to come first, so the topology is built before the argument
        // checks below run.
        super(deviceSerial, services, new RoutingDeviceTopology(layout));

        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceInfoSystemName);
        ValidationUtils.checkNull(layout);
        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(services);

        this.deviceInfoSystemName = deviceInfoSystemName;

        monitorModel = services.getHierarchyMonitorModel();

        routeSelectionListener = new RouteSelectionListener();
        getTopology().addSelectionListener(routeSelectionListener);

        this.controllers = controllers;
        this.preferences = services.getClientPreferences();

        topologyScalingListener = new TopologyScalingControlListener();

        // Create instance-specific data transformer classes.
        dataTransformer = new LiveActionServiceLookupDataTransformer(services, interfaceLayout);
        // One transformer instance serves both vertex and edge data, and shutdown closes it.
        getTopology().setVertexDataTransformer(dataTransformer);
        getTopology().setEdgeDataTransformer(dataTransformer);

        // System Top Legend.
        getTopology().setLegend(new RoutingSystemTopologyLegend());
        // Legend visibility follows the general "showTopLegend" preference, which
        // ShowLegendPreferenceListener also watches.
        getTopology().getLegend().setVisible(preferences.getGeneralBooleanPreference("showTopLegend"));

        // Add the device to the topology
        getTopology().addDevice(deviceSerial);

        entrySelectionListener = new EntrySelectionListener();

        // Register own listeners.
        getTopology().setActionHandler(new TopologyActionHandler(services, selectionManager, null));
        // The composite merges the routing-specific menu with the common device menu, so one
        // right-click shows the entries from both handlers.
        getTopology().setPopupHandler(
                new CompositePopupHandler(
                        new RoutingDeviceTopologyPopupHandler(services, getTopology(), deviceSerial, deviceInfoSystemName, monitorModel),
                        new CommonDeviceTopologyPopupHandler(getDeviceSerial(), this.deviceInfoSystemName, getTopology(), monitorModel,
                                services.getClientLicensePropertiesService().getLicenseFeatures(), this.controllers, getClientServices())));

        // Runs after the device has been added to the topology and the handlers have been
        // attached.
        populateInitialSelectedInterfaces();

        // Register as model listener
        monitorModelListener = new RoutingMonitorModelListener(monitorModel);
        // Registered here and removed in shutdown; without that removal, the monitor model would
        // keep calling into a discarded topology.
        monitorModel.addMonitorModelListener(monitorModelListener);

        showLegendPreferenceListener = new ShowLegendPreferenceListener();

        // Restores the per-device zoom under the same "deviceTopologyScale" key that
        // TopologyScalingControlListener writes, so the view reopens at the last scale the user
        // chose. The value is read through the inherited clientPreferences field.
        double scale = clientPreferences.getDeviceDoublePreference("deviceTopologyScale", deviceSerial);
        getTopology().setScale(scale);

        // invokeLater defers registration until events already queued have run, so the scale
        // applied during construction is not written back as if the user had changed it. Only
        // later scale changes reach the preference.
        SwingUtilities.invokeLater(new Runnable() { // Ignore the scales set above
            @Override
            public void run() {
                getTopology().addScalingListener(topologyScalingListener);
            }
        });

        // The listener is registered for this single key, which matches the key test inside
        // ShowLegendPreferenceListener.
        preferences.addGeneralPreferencesListener(showLegendPreferenceListener, "showTopLegend");
        // Reading the preference after the listener is attached makes the legend reflect the value
        // current at this point.
        getTopology().getLegend().setVisible(preferences.getGeneralBooleanPreference("showTopLegend"));
    }


    @Override
    public void shutdown() {
        // The superclass is shut down first, and then each listener this class added is removed so
        // that no event reaches the topology afterwards.
        super.shutdown();
        getTopology().removeScalingListener(topologyScalingListener);
        dataTransformer.close();

        monitorModel.removeMonitorModelListener(monitorModelListener);
        monitorModelListener = null;

        getTopology().removeSelectionListener(routeSelectionListener);
        routeSelectionListener = null;

        // selectionContext is set only by registerForSelectionEvents, so a controller that was
        // never registered has nothing to detach here.
        if (selectionContext != null) {
            selectionContext.removeSelectionListener(entrySelectionListener);
            selectionContext = null;
        }

        entrySelectionListener = null;

        preferences.removeGeneralPreferencesListener(showLegendPreferenceListener, "showTopLegend");
        showLegendPreferenceListener = null;
    }

    /**
     * Register this controller to receive selection events on behalf of its
     * topology.
     *
     * @param selectionContext The selection event source for which to register
     *            this object
     */
    public void registerForSelectionEvents(SelectionContext<ForwardingTableEntrySelection> selectionContext) {
        // Storing the context also enables RouteSelectionListener, which checks this field for
        // null before forwarding topology selections.
        selectionContext.addSelectionListener(entrySelectionListener);
        this.selectionContext = selectionContext;
    }

    /**
     * Update the topology with the results of the specified route filter.
     *
     * @param filteredResults The results of routes matching the specified filter.
     * @param filterSettings The specified filter.
     */
    public void updateForwardingTableResults(final FilteredForwardingTableResults filteredResults, final RouteFilterSettings filterSettings) {
        // filterSettings is required, but filteredResults may be null.
        if (filterSettings == null) {
            throw new IllegalArgumentException("filterSettings is null");
        }

        // Routes are cleared before the results are checked, so null or errored results leave the
        // topology with no routes.
        getTopology().removeAllRoutes();

        // Null or errored results repaint the topology with no routes on it.
        if ((filteredResults == null) || (filteredResults.isErrored())) {
            getTopology().repaint();
            return;
        }

        FullForwardingTableResults results = filteredResults.getForwardingTableResults();

        FullForwardingTable forwardingTable = results.getForwardingTable();
        RoutingProtocolFilteredResults protocolFilteredResults = filteredResults.getProtocolFilteredResults();
        // When the forwarding table is null, nothing is drawn and no repaint is issued after the
        // routes are cleared.
        if (forwardingTable != null) {
            if (filterSettings.isShowDefaultRoute()) {
            }

            // The device's selected interface names decide whether routes attach to their own
            // interface vertex or to the shared "Other" vertex.
            DeviceSettings deviceSettings = getClientServices().getSdfConfigManager().getDeviceSettings(getDeviceSerial());
            Set<String> selectedInterfaceNames = deviceSettings.getSelectedInterfaceNames();

            // Entries are grouped by an (interface name, protocol) pair. For example, a key naming
            // an unselected interface with OSPF draws that group's subnets against
            // InterfaceId(serial, "Other") with the OSPF protocol.
            for (Map.Entry<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>> entry : protocolFilteredResults.getForwardingTableEntries().entrySet()) {
                String interfaceName = entry.getKey().getFirst();
                RoutingProtocol protocol = entry.getKey().getSecond();

                InterfaceId interfaceId;
                if (selectedInterfaceNames.contains(interfaceName)) {
                    interfaceId = new InterfaceId(getDeviceSerial(), interfaceName);
                } else {
                    interfaceId = new InterfaceId(getDeviceSerial(), "Other");
                }
                // The whole forwarding table is passed as the display list, so drawRoutingEntries
                // draws only the grouped entries that also appear in the table.
                drawRoutingEntries(Arrays.asList(results.getForwardingTable().getEntries()), interfaceId, protocol, entry.getValue());
            }

            // A default route is drawn only when the filter asks for it, the results carry one,
            // and a next-hop interface name is known.
            if (filterSettings.isShowDefaultRoute()) {
                if (filteredResults.getDefaultRoute() != null) {
                    // A default route is defined.
                    String defaultOutputInterface = protocolFilteredResults.getDefaultNextHopInterfaceName();
                    if (defaultOutputInterface != null) {
                        InterfaceIdBandwidthWrapper interfaceId;
                        if (selectedInterfaceNames.contains(defaultOutputInterface)) {
                            InterfaceMonitorModel imm = monitorModel.getInterface(getDeviceSerial(), defaultOutputInterface);
                            // A selected interface without a monitor model gets bandwidth 0, while
                            // unselected interfaces fall to "Other" with the fixed value
                            // 4294967295L.
                            long bandwidth = imm != null ? imm.getSpeed() : 0;
                            interfaceId = new InterfaceIdBandwidthWrapper(new InterfaceId(getDeviceSerial(), defaultOutputInterface), bandwidth);
                        } else {
                            interfaceId = new InterfaceIdBandwidthWrapper(new InterfaceId(getDeviceSerial(), "Other"), 4294967295L);
                        }

                        Ipv4Subnet network = filteredResults.getDefaultRoute().getNetwork();
                        // The default link is keyed only by the interface, unlike ordinary links,
                        // which also carry a protocol and a network.
                        RoutingLink routingLink = RoutingLink.newDefaultRoutingLinkInstance(interfaceId.getInterfaceId());
                        String label = "";
                        // The tooltip text comes from the table's default next hop, not from the
                        // default route entry.
                        String tooltip = makeDefaultRouteTooltip(forwardingTable.getDefaultNextHop().format());
                        routingLink.setToolTip(tooltip);
                        routingLink.setLabel(label);

                        // The subnet vertex is added first, and the link then joins the interface
                        // to that network.
                        getTopology().addSubnet(network, interfaceId);
                        getTopology().addRoutingLink(routingLink, interfaceId, network);
                    }
                }
            }

            getTopology().repaint();
        }
    }

    /**
     * Draws one routing link per grouped entry from a single interface vertex, which is wrapped
     * with bandwidth for subnet placement. Entries absent from displayForwardingTableEntries are
     * skipped.
     */
    private void drawRoutingEntries(List<FullForwardingTableEntry> displayForwardingTableEntries, InterfaceId interfaceId, RoutingProtocol protocol,
            List<FullForwardingTableEntry> tableEntries) {

        InterfaceMonitorModel imm = monitorModel.getInterface(getDeviceSerial(), interfaceId.getInterfaceName());
        // A missing monitor model, as for the synthetic "Other" interface, falls back to
        // 4294967295L.
        long bandwidth = imm != null ? imm.getSpeed() : 4294967295L;
        InterfaceIdBandwidthWrapper interfaceIdWrapper = new InterfaceIdBandwidthWrapper(interfaceId, bandwidth);

        for (FullForwardingTableEntry fte : tableEntries) {
            // List.contains compares with equals and scans the whole display list for each entry.
            if (!displayForwardingTableEntries.contains(fte)) {
                continue;
            }
            Ipv4Subnet network = fte.getNetwork();
            RoutingLink routingLink = RoutingLink.newInstance(protocol, interfaceId, network);
            String label = "";
            String tooltip = makeDeviceForwardingEntryConnectorTooltip(protocol, fte);
            routingLink.setToolTip(tooltip);
            routingLink.setLabel(label);

            // addSubnet receives the bandwidth wrapper, while addRoutingLink receives the bare
            // InterfaceId.
            getTopology().addSubnet(network, interfaceIdWrapper);
            getTopology().addRoutingLink(routingLink, interfaceId, network);
        }
    }

    /**
     * Returns the tooltip text to display when the user hovers over the default
     * arrow.
     *
     * @param nextHopAddressString The default next hop address
     * @return the tooltip text
     */
    private String makeDefaultRouteTooltip(String nextHopAddressString) {
        // Produces two HTML lines, "Default Route" followed by "Default Next Hop: " and the
        // formatted address.
        StringBuffer tooltipBuf = new StringBuffer();
        tooltipBuf.append("<html>");
        tooltipBuf.append("Default Route<br>");
        tooltipBuf.append("Default Next Hop: ");
        tooltipBuf.append(nextHopAddressString);
        tooltipBuf.append("</html>");

        return tooltipBuf.toString();
    }

    /**
     * Returns the tooltip text to display when the user hovers over one of the
     * arrow to a destination vertex.
     *
     * @param key The routing key being represented
     * @param fte The forwarding table entries being represented
     * @return the tooltip text
     */
    private String makeDeviceForwardingEntryConnectorTooltip(RoutingProtocol key, ForwardingTableEntry fte) {
        // Shows the protocol's short display name and the network in Swing HTML, separated by a
        // line break.
        String tooltip = "<html>" +
                "Routing Protocol: " + RoutingProtocol.getShortDisplayNameForEnum(key) + "<br/>" +
                "Network: " + fte.getNetwork() +
                "</html>";

        return tooltip;
    }

    /**
     * Applies selections from the shared context to the topology: ENTRY highlights each matching
     * route, NETWORK highlights one subnet, and any other type clears the selection.
     */
    private class EntrySelectionListener implements SelectionListener<ForwardingTableEntrySelection> {
        @Override
        public void selectionChanged(SelectionEvent<ForwardingTableEntrySelection> event) {

            ForwardingTableEntrySelection selection = event.getNewSelection();

            switch (selection.getType()) {
                case ENTRY:
                    // Clear any previous selection
                    getTopology().clearSelection();

                    // With no interface name, the selection stays cleared and nothing is
                    // highlighted.
                    if (selection.getInterfaceName() == null) {
                        LOGGER.warn("interface name is null for entry selection");
                        return;
                    }

                    for (ForwardingTableEntry entry : selection.getEntry()) {
                        // Only FullForwardingTableEntry supplies the routing protocol that
                        // selectEntry needs, so other entry types are skipped.
                        if (entry instanceof FullForwardingTableEntry) {
                            getTopology().selectEntry(entry.getNetwork(), ((FullForwardingTableEntry) entry).getRoutingProtocol(), selection.getInterfaceName());
                        }
                    }
                    break;
                case NETWORK:
                    getTopology().selectNetwork(selection.getNetwork());
                    break;
                default:
                    getTopology().clearSelection();
                    break;
            }
        }
    }

    /**
     * Turns item selection events from the topology into ForwardingTableEntrySelection values and
     * publishes them to the registered context.
     */
    private class RouteSelectionListener implements ItemListener {
        /**
         * Create a new RouteSelectionListener.
         */
        public RouteSelectionListener() {
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (selectionContext == null) {
                // No-op if not registered for select events in a context
                return;
            }

            Object item = e.getItem();

            // Starts as a non-selection, so deselection events and unrecognized items publish an
            // empty selection.
            ForwardingTableEntrySelection selection = ForwardingTableEntrySelection.makeNonSelection();

            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (item instanceof RoutingLink) {
                    RoutingLink link = (RoutingLink) item;
                    // A default-route link maps to a device-wide default route selection; any
                    // other link selects its destination network.
                    if (link.isDefaultRoute()) {
                        selection = ForwardingTableEntrySelection.makeDefaultRouteSelection(getDeviceSerial());
                    } else {
                        selection = ForwardingTableEntrySelection.makeNetworkSelection(getDeviceSerial(), link.getNetwork());
                    }
                } else if (item instanceof Ipv4Subnet) {
                    selection = ForwardingTableEntrySelection.makeNetworkSelection(getDeviceSerial(), (Ipv4Subnet) item);
                }
            }
            // select runs for every event, including DESELECTED, so the context always mirrors the
            // topology's latest state.
            selectionContext.select(selection);
        }
    }

    /**
     * Keeps the topology current with monitor events: it repaints on status or route map changes
     * and adds or removes interface vertices as interfaces appear or vanish.
     */
    private class RoutingMonitorModelListener extends AbstractDeviceRefreshListener {

        public RoutingMonitorModelListener(HierarchyMonitorModel monitorModel) {
            super(monitorModel);
        }

        @Override
        public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
            // The superclass handler runs before the device check.
            super.routerStatusChanged(router, serial);

            // Events for other devices are ignored; the same check guards each interface and route
            // map handler below.
            if (getDeviceSerial().equals(serial)) {
                getTopology().repaint();
            }
        }

        @Override
        public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
            if (getDeviceSerial().equals(serial)) {
                getTopology().repaint();
            }
        }

        @Override
        public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
            if (getDeviceSerial().equals(serial)) {
                // Each added interface gets its own vertex, and a single repaint follows the whole
                // batch.
                for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
                    InterfaceMonitorModel interfce = addedInterface.getInterface();

                    InterfaceId interfaceId = new InterfaceId(getDeviceSerial(), interfce.getName());
                    getTopology().addInterface(interfaceId);
                }

                getTopology().repaint();
            }
        }

        @Override
        public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
            if (getDeviceSerial().equals(serial)) {
                // Removing the interface also drops its edges, so no routing link is left pointing
                // at a missing vertex.
                getTopology().removeInterfaceAndLinkedEdges(new InterfaceId(getDeviceSerial(), interfaceName));
                getTopology().repaint();
            }
        }

        @Override
        public void routeMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {
            if (getDeviceSerial().equals(serial)) {
                getTopology().repaint();
            }
        }

        @Override
        public void deviceRefreshed(RouterMonitorModel device) {
            // Uses the refreshed device's own serial for both inherited helpers; only tunnel and
            // aggregated-port association links are redrawn.
            reconcileMissingVlans(device.getSerial(), getSelectedInterfaces(device.getSerial()));
            redrawPortAssociationLinks(device.getSerial(), EnumSet.of(PortAssociationType.TUNNEL, PortAssociationType.AGGREGATED_PORT));
        }
    }

    private class ShowLegendPreferenceListener implements PreferenceChangeListener {
        @Override
        public void preferenceChange(PreferenceChangeEvent evt) {
            // Other keys are ignored, even though the listener is registered for this key only.
            if ("showTopLegend".equals(evt.getKey())) {
                // Boolean.valueOf returns false for a null value, so a removed preference hides
                // the legend.
                boolean showLegend = Boolean.valueOf(evt.getNewValue());
                getTopology().getLegend().setVisible(showLegend);
            }
        }
    }

    private class TopologyScalingControlListener implements ScalingControlListener {
        @Override
        public void scaleChanged(double previousScale, double currentScale) {
            // Persists every scale change under the device's key, which the constructor reads back
            // on the next open.
            clientPreferences.putDeviceDoublePreference("deviceTopologyScale", getDeviceSerial(), currentScale);
        }
    }
}
