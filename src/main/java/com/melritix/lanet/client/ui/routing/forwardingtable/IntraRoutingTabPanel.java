/*
 * Panel for one device that shows three tabs built from the same client services and device
 * serial: routing table, policy-based routing, and virtual routing and forwarding. Refresh,
 * selection registration and selected-entry queries are all passed to the routing table panel
 * only. close() closes the three child panels and clears their fields, so no other method may be
 * called after it.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.jidesoft.swing.JideTabbedPane;
import com.melritix.commons.ui.selection.SelectionContext;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.routing.forwardingtable.selection.ForwardingTableEntrySelection;
import com.melritix.lanet.client.ui.routing.forwardingtable.vrf.VrfPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class IntraRoutingTabPanel extends JPanel {

    private DeviceSerial deviceSerial;
    private ShowForwardingTablePanel forwardingTablePanel;
    private ShowRouteMapPanel routeMapPanel;
    private VrfPanel vrfPanel;

    public IntraRoutingTabPanel(final ClientServices clientServices, final DeviceSerial deviceSerial) {
        // Same as the full constructor, with no extra command bar items.
        this(clientServices, deviceSerial, null);
    }
    public IntraRoutingTabPanel(final ClientServices clientServices, final DeviceSerial deviceSerial, final JComponent extraCommandBarItems) {
        this.deviceSerial = deviceSerial;

        // The child panels must exist before createContentPanel runs, because it adds them as
        // tabs.
        this.forwardingTablePanel = new ShowForwardingTablePanel(clientServices, this.deviceSerial, true, false, extraCommandBarItems, null);
        this.routeMapPanel = new ShowRouteMapPanel(this.deviceSerial, clientServices);
        this.vrfPanel = new VrfPanel(this.deviceSerial, clientServices);

        this.setLayout(new BorderLayout());

        final JComponent panel = createContentPanel();
        this.add(panel);
    }

    private JComponent createContentPanel() {
        final JideTabbedPane deviceTabbedPane = new JideTabbedPane();
        deviceTabbedPane.setTabShape(10);
        deviceTabbedPane.add("Routing Table", this.forwardingTablePanel);
        deviceTabbedPane.add("Policy-Based Routing", this.routeMapPanel);
        deviceTabbedPane.add("Virtual Routing and Forwarding", this.vrfPanel);

        return deviceTabbedPane;
    }

    /**
     * Package-private. New results update only the routing table tab.
     */
    void refreshForwardingTable(FilteredForwardingTableResults results) {
        this.forwardingTablePanel.refreshForwardingTableView(results);
    }

    /**
     * After this, the child panel fields are null, so any later call on this panel throws
     * NullPointerException.
     */
    public void close() {
        this.forwardingTablePanel.close();
        this.forwardingTablePanel = null;
        this.routeMapPanel.close();
        this.routeMapPanel = null;
        this.vrfPanel.close();
        this.vrfPanel = null;
    }

    /**
     * Registering also turns on selection event generation in the routing table panel.
     * Unregistering does not turn it off again.
     */
    public void registerForSelectionEvents(SelectionContext<ForwardingTableEntrySelection> context) {
        this.forwardingTablePanel.registerForSelectionEvents(context);
        this.forwardingTablePanel.setGenerateSelectionEvents(true);
    }
    public void unregisterForSelectionEvents(SelectionContext<ForwardingTableEntrySelection> context) {
        this.forwardingTablePanel.unregisterForSelectionEents(context);
    }
    public FullForwardingTableEntry getForwardingTableSelectedEntry(){
        return this.forwardingTablePanel.getForwardingTableSelectedEntry();
    }
}
