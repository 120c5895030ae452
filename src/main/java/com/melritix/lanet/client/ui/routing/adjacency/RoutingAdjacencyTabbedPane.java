/*
 * Builds a tabbed view of routing neighbors: an All Neighbors tab followed by one tab each for
 * EIGRP, OSPF and IS-IS, each backed by its own table model. A single QuickTableFilterField is
 * shared by all tabs and is re-pointed to the selected tab's model whenever the selection changes.
 * Neighbor data arrives through DataListener from RoutingNeighborService, and each device's
 * neighbor lists are routed to tabs by protocol, with the All tab receiving all three lists joined
 * together. Listeners registered in the constructor stay attached until close() is called.
 */
package com.melritix.lanet.client.ui.routing.adjacency;

import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.MultiTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.swing.JideTabbedPane;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.dto.routing.EIGRPRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.ISISRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.OSPFRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingDataEvent;
import com.melritix.lanet.commons.remote.dto.routing.RoutingDeviceDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;
import com.melritix.lanet.commons.remote.service.RoutingDataListener;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoutingAdjacencyTabbedPane extends JideTabbedPane implements ChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private RoutingAdjacencyPanel parent;
    private ClientServices services;

    private RoutingProtocol routingProtocol;

    private IpSla.Type[] TYPES = IpSla.Type.POLLING_SUPPORTED;

    /**
     * Tabs are added in this order after All Neighbors, giving indexes 0 = All, 1 = EIGRP, 2 =
     * OSPF, 3 = IS-IS. The tab index the panel saves in preferences refers to this order.
     */
    private final RoutingProtocol[] SUPPORTED_PROTOCOLS = new RoutingProtocol[] {
            RoutingProtocol.EIGRP, RoutingProtocol.OSPF, RoutingProtocol.IS_IS
    };

    private final RoutingNeighborService routingNeighborService;
    private DataListener dataListener;

    private RoutingAdjacencyMonitorModelListener monitorModelListener;

    /**
     * Built with a null protocol; a null protocol is how initCurrentTableModel and DataListener
     * recognise the All Neighbors tab.
     */
    private final RoutingAdjacencyTableModel<RoutingNeighborDto> allNeighborModel;
    /**
     * Maps each protocol to its tab's model, so initCurrentTableModel can point the filter field
     * at the right model when a protocol tab is selected.
     */
    private Map<RoutingProtocol, RoutingAdjacencyTableModel<? extends RoutingNeighborDto>> tableModelMap =
            new HashMap<RoutingProtocol, RoutingAdjacencyTableModel<? extends RoutingNeighborDto>>();
    private final QuickTableFilterField filterField;

    public RoutingAdjacencyTabbedPane(RoutingAdjacencyPanel parent, ClientServices services, QuickTableFilterField filterField, int selectedTabIndex, RoutingProtocol protocol) {

        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(filterField);

        this.parent = parent;
        this.services = services;
        this.filterField = filterField;
        this.routingProtocol = protocol;
        this.routingNeighborService = services.getRoutingNeighborService();

        // All Neighbors tab.
        allNeighborModel = new AllRoutingAdjacencyTableModel(services, new ArrayList<RoutingNeighborDto>(), null);

        // The filter field is bound to the All model so that getDisplayTableModel returns the
        // filterable wrapper that the All tab's table displays.
        this.filterField.setTableModel(allNeighborModel);
        FilterableTableModel allTestDisplayModel = (FilterableTableModel) this.filterField.getDisplayTableModel();

        RoutingAdjacencyTableScrollPane<RoutingNeighborDto> allNeighborTableScrollPane = new RoutingAdjacencyTableScrollPane<RoutingNeighborDto>(services, parent,
                allTestDisplayModel, allNeighborModel);

        addTab("All Neighbors", allNeighborTableScrollPane);

        // Each createTestTab call re-binds the shared filter field, so after this loop the field
        // points at the IS-IS model until initCurrentTableModel re-points it.
        for (RoutingProtocol supportedProtocol : this.SUPPORTED_PROTOCOLS) {
            addTab(supportedProtocol.getShortDisplayName(), createTestTab(supportedProtocol));
        }

        // The selection is set before this pane registers itself as a change listener, so the
        // initial binding is done by the explicit initCurrentTableModel call below.
        this.setSelectedIndex(selectedTabIndex);

        // Both listeners registered here must be removed by close().
        dataListener = new DataListener();
        routingNeighborService.addListener(dataListener);
        monitorModelListener = new RoutingAdjacencyMonitorModelListener();
        services.getHierarchyMonitorModel().addMonitorModelListener(monitorModelListener);

        initCurrentTableModel();
        addChangeListener(this);
    }

    /**
     * Creates the typed model and scroll pane for one protocol and records the model in
     * tableModelMap. Each protocol in SUPPORTED_PROTOCOLS has its own case, so a table is always
     * returned for them.
     */
    private JComponent createTestTab(RoutingProtocol protocol) {

        RoutingAdjacencyTableScrollPane<?> scrollPane = null;
        switch (protocol) {
            case EIGRP:
                EIGRPRoutingAdjacencyTableModel eigrpModel = new EIGRPRoutingAdjacencyTableModel(services, new ArrayList<EIGRPRoutingNeighborDto>(), protocol);
                filterField.setTableModel(eigrpModel);
                // The model handed to the scroll pane here is used only until the tab is first
                // selected, when initCurrentTableModel gives it the filter field's display model.
                MultiTableModel displayModel = (MultiTableModel) filterField.getTableModel();
                scrollPane = new RoutingAdjacencyTableScrollPane<EIGRPRoutingNeighborDto>(services, parent, displayModel, eigrpModel);
                tableModelMap.put(protocol, eigrpModel);

                break;
            case OSPF:
                OSPFRoutingAdjacencyTableModel ospfModel = new OSPFRoutingAdjacencyTableModel(services, new ArrayList<OSPFRoutingNeighborDto>(), protocol);
                filterField.setTableModel(ospfModel);
                MultiTableModel displayModel2 = (MultiTableModel) filterField.getTableModel();
                scrollPane = new RoutingAdjacencyTableScrollPane<OSPFRoutingNeighborDto>(services, parent, displayModel2, ospfModel);
                tableModelMap.put(protocol, ospfModel);

                break;

            case IS_IS:
                ISISRoutingAdjacencyTableModel isisModel = new ISISRoutingAdjacencyTableModel(services, new ArrayList<ISISRoutingNeighborDto>(), protocol);
                filterField.setTableModel(isisModel);
                MultiTableModel displayModel3 = (MultiTableModel) filterField.getTableModel();
                scrollPane = new RoutingAdjacencyTableScrollPane<ISISRoutingNeighborDto>(services, parent, displayModel3, isisModel);
                tableModelMap.put(protocol, isisModel);

                break;
            // Any protocol not listed above yields null.
            default:
                break;
        }
        return scrollPane;
    }

    /**
     * Detaches from the neighbor service and the hierarchy monitor model so that no further
     * updates reach the tables.
     */
    public void close() {
        routingNeighborService.removeListener(dataListener);
        services.getHierarchyMonitorModel().removeMonitorModelListener(monitorModelListener);
    }

    /**
     * Registered with the hierarchy monitor model in the constructor and removed in close().
     */
    private class RoutingAdjacencyMonitorModelListener implements MonitorModelListener {

        @Override
        public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
        }

        @Override
        public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
        }

        @Override
        public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
        }

        @Override
        public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
        }

        @Override
        public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
        }

        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
        }

        @Override
        public void routerAdded(RouterMonitorModel router) {
        }

        @Override
        public void routerRemoved(DeviceSerial serial) {
        }

        @Override
        public void servicePolicyChanged(DeviceSerial serial, String interfaceName, ServicePolicyMonitorModel policy, InterfaceDirection direction) {
        }

        @Override
        public void routeMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {
        }

        @Override
        public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {

        }

        @Override
        public void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {

        }

        @Override
        public void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {

        }

        @Override
        public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {

        }
    }

    /**
     * For each (device serial, device data) pair in an event, sends that device's neighbor lists
     * to every tab: the All tab gets a new list of EIGRP, then OSPF, then IS-IS entries, and each
     * protocol tab gets only its own list. For example, a device with 2 EIGRP, 1 OSPF and 0 IS-IS
     * neighbors gives the All tab 3 rows, EIGRP 2, OSPF 1 and IS-IS an empty list.
     */
    private class DataListener implements RoutingDataListener {
        @Override
        public void dataFired(RoutingDataEvent event) {
            for (Pair<DeviceSerial, RoutingDeviceDto> data : event.getData()) {
                DeviceSerial serial = data.getFirst();
                RoutingDeviceDto dto = data.getSecond();

                // Pairs without device data are skipped, so no tab is updated for that serial.
                if(dto == null) {
                    continue;
                }

                List<EIGRPRoutingNeighborDto> eigrpNeighbors =
                        dto.getEIGRPNeighbors();
                List<OSPFRoutingNeighborDto> ospfNeighbors =
                        dto.getOSPFeighbors();
                List<ISISRoutingNeighborDto> isisNeighbors =
                        dto.getISISNeighbors();

                for (int i = 0; i < getTabCount(); i++) {
                    RoutingAdjacencyTableScrollPane scrollPane = (RoutingAdjacencyTableScrollPane) getComponentAt(i);

                    if (scrollPane.getRoutingProtocol() == null) {
                        // A new list is built for each call so that the All tab never shares a
                        // list instance with a protocol tab.
                        List<RoutingNeighborDto> allDtos = new ArrayList<RoutingNeighborDto>();
                        allDtos.addAll(eigrpNeighbors);
                        allDtos.addAll(ospfNeighbors);
                        allDtos.addAll(isisNeighbors);

                        scrollPane.updateNeighborDtos(serial, allDtos);
                    } else {
                        switch (scrollPane.getRoutingProtocol()) {
                            case EIGRP:
                                scrollPane.updateNeighborDtos(serial, eigrpNeighbors);
                                break;
                            case OSPF:
                                scrollPane.updateNeighborDtos(serial, ospfNeighbors);
                                break;
                            case IS_IS:
                                scrollPane.updateNeighborDtos(serial, isisNeighbors);
                                break;
                            default:
                                break;

                        }
                    }
                }
            }

        }
    }

    /**
     * Called on every tab switch, so the shared filter field always follows the visible tab.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        initCurrentTableModel();
    }

    private void initCurrentTableModel() {
        // The selected component is checked with instanceof, so nothing is done if the selection
        // is empty.
        Object object = getSelectedComponent();
        if (object instanceof RoutingAdjacencyTableScrollPane) {
            RoutingAdjacencyTableScrollPane scrollPane = (RoutingAdjacencyTableScrollPane) object;
            RoutingProtocol protocol = scrollPane.getRoutingProtocol();
            if (protocol == null) {
                filterField.setTableModel(allNeighborModel);
            } else {
                RoutingAdjacencyTableModel<? extends RoutingNeighborDto> tableModel = tableModelMap
                        .get(protocol);
                filterField.setTableModel(tableModel);
            }
            // The pane displays the field's filterable wrapper of the newly bound model, then it
            // is customised and the current filter text is reapplied. For example, text typed on
            // the EIGRP tab is applied to the OSPF rows as soon as the OSPF tab is selected.
            scrollPane.setTableModel((MultiTableModel) filterField
                    .getDisplayTableModel());
            scrollPane.customizePane();
            filterField.applyFilter();
        }

    }

}
