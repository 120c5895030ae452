/*
 * Shows the status of IP SLA tests in a tabbed pane with an "All tests" tab followed by one tab
 * per type in IpSla.Type.POLLING_SUPPORTED, each backed by its own table model. The constructor
 * builds every tab, then registers three listeners: IP SLA data from IpslaManager, router removal
 * from the hierarchy monitor model, and device-access changes from the current user manager.
 * close() removes the same three. Each data event carries one device's tests, which are split by
 * type and pushed into the matching tabs. One QuickTableFilterField is shared by all tabs and is
 * re-pointed at the selected tab's model whenever the selection changes.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.MultiTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.swing.JideTabbedPane;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaHttpTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaIcmpJitterTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoTestDto;
import com.melritix.lanet.commons.remote.service.IpslaDataListener;
import com.melritix.lanet.commons.remote.service.IpslaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers itself as its own ChangeListener, so a change of tab selection re-attaches the shared
 * filter field to the newly visible tab.
 */
public class IpslaTestStatusTabbedPane extends JideTabbedPane implements ChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private IpslaTestStatusPanel parent;

    private ClientServices services;

    private IpslaStatType statType;

    /**
     * The order of this array fixes the tab order after "All tests". The tab at index i shows
     * TYPES[i - 1], so a selectedTabIndex passed to the constructor refers to this layout.
     */
    private IpSla.Type[] TYPES = IpSla.Type.POLLING_SUPPORTED;

    private final IpslaManager ipslaManager;

    private DataListener dataListener;

    private IpslaMonitorModelListener monitorModelListener;

    private final IpslaTestStatusTableModel<IpslaTestDto> allTestModel;

    /**
     * Filled only by createTestTab, one entry per type it handles. It is read when the selected
     * tab changes and when device access changes, so a type without an entry has no model to
     * filter or update.
     */
    private Map<IpSla.Type, IpslaTestStatusTableModel<? extends IpslaTestDto>> tableModelMap = new HashMap<>();

    /**
     * Shared by every tab. Each setTableModel call replaces the model it filters, and
     * getDisplayTableModel returns the filtered view of whichever model was set last.
     */
    private final QuickTableFilterField filterField;

    private final CurrentUserManagerListenerImpl currentUserManagerListener;

    public IpslaTestStatusTabbedPane(IpslaTestStatusPanel parent, ClientServices services, QuickTableFilterField filterField,
                                     int selectedTabIndex, IpslaStatType statType) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(filterField);
        this.parent = parent;
        this.services = services;
        this.filterField = filterField;
        // A null statType falls back to Current. The three arguments above are checked, but this
        // one may be null.
        if (statType == null) {
            this.statType = IpslaStatType.Current;
        } else {
            this.statType = statType;
        }
        ipslaManager = services.getIpslaManager();
        // Starts with no rows. The rows arrive later through DataListener, one device at a time.
        allTestModel = new AllIpslaTestStatusTableModel(services, new ArrayList<>(), this.statType);
        // The model is set before getDisplayTableModel is called, so the display model handed to
        // the scroll pane is the filtered view of allTestModel.
        this.filterField.setTableModel(allTestModel);
        FilterableTableModel allTestDisplayModel = (FilterableTableModel) this.filterField.getDisplayTableModel();
        IpslaTestStatusTableScrollPane<IpslaTestDto> allTestTableScrollPane =
                new IpslaTestStatusTableScrollPane<>(services, parent, allTestDisplayModel, allTestModel);
        // Added first, so "All tests" is tab index 0.
        addTab("All tests", allTestTableScrollPane);
        for (IpSla.Type type : TYPES) {
            addTab(type.getDisplayName(), createTestTab(type));
        }
        // The selection is set before this pane becomes its own ChangeListener, so it does not
        // trigger stateChanged. initCurrentTableModel is called explicitly below instead.
        setSelectedIndex(selectedTabIndex);
        dataListener = new DataListener();
        // The listeners are registered only after every tab exists, so each event finds the full
        // set of tabs to update.
        ipslaManager.addListener(dataListener);
        monitorModelListener = new IpslaMonitorModelListener();
        services.getHierarchyMonitorModel().addMonitorModelListener(monitorModelListener);
        // After the tab loop, the filter field still points at the last type model created. This
        // call re-points it at the selected tab's model. For example, with selectedTabIndex 0 it
        // re-attaches allTestModel.
        initCurrentTableModel();
        addChangeListener(this);
        currentUserManagerListener = new CurrentUserManagerListenerImpl();
        this.services.getCurrentUserManager().addCurrentUserManagerListener(currentUserManagerListener);
    }

    /**
     * Each case repeats the same steps: build an empty model, set it on the filter field, take the
     * filtered display model, wrap it in a scroll pane, and record the model in tableModelMap. The
     * seven basic types share one model class, which takes the type as an argument; the other
     * types have their own model classes. A type outside these cases yields null.
     */
    private JComponent createTestTab(IpSla.Type type) {
        IpslaTestStatusTableScrollPane<?> scrollPane = null;
        switch (type) {
            case DHCP:
            case DNS:
            case ECHO:
            case FTP:
            case UDP_ECHO:
            case PATH_JITTER:
            case PATH_ECHO: {
                BasicIpslaTestStatusTableModel basicModel = new BasicIpslaTestStatusTableModel(services, Collections.emptyList(),
                        statType, type);
                filterField.setTableModel(basicModel);
                FilterableTableModel displayModel = (FilterableTableModel) filterField.getDisplayTableModel();
                scrollPane = new IpslaTestStatusTableScrollPane<>(services, parent, displayModel, basicModel);
                tableModelMap.put(type, basicModel);
                break;
            }
            case HTTP: {
                HttpIpslaTestStatusTableModel httpModel = new HttpIpslaTestStatusTableModel(services, Collections.emptyList(),
                        statType);
                filterField.setTableModel(httpModel);
                FilterableTableModel displayModel = (FilterableTableModel) filterField.getDisplayTableModel();
                scrollPane = new IpslaTestStatusTableScrollPane<>(services, parent, displayModel, httpModel);
                tableModelMap.put(type, httpModel);
                break;
            }
            case JITTER: {
                JitterIpslaTestStatusTableModel jitterModel = new JitterIpslaTestStatusTableModel(services, Collections.emptyList(), statType);
                filterField.setTableModel(jitterModel);
                FilterableTableModel displayModel = (FilterableTableModel) filterField.getDisplayTableModel();
                scrollPane = new IpslaTestStatusTableScrollPane<>(services, parent, displayModel, jitterModel);
                tableModelMap.put(type, jitterModel);
                break;
            }
            case ICMP_JITTER: {
                IcmpJitterIpslaTestStatusTableModel icmpJitterModel = new IcmpJitterIpslaTestStatusTableModel(services,
                        Collections.emptyList(), statType);
                filterField.setTableModel(icmpJitterModel);
                FilterableTableModel displayModel = (FilterableTableModel) filterField.getDisplayTableModel();
                scrollPane = new IpslaTestStatusTableScrollPane<>(services, parent, displayModel, icmpJitterModel);
                tableModelMap.put(type, icmpJitterModel);
                break;
            }
            case VIDEO: {
                VideoIpslaTestStatusTableModel videoModel = new VideoIpslaTestStatusTableModel(services, Collections.emptyList(), statType);
                filterField.setTableModel(videoModel);
                FilterableTableModel displayModel = (FilterableTableModel) filterField.getDisplayTableModel();
                scrollPane = new IpslaTestStatusTableScrollPane<>(services, parent, displayModel, videoModel);
                tableModelMap.put(type, videoModel);
                break;
            }
            default:
                break;
        }
        return scrollPane;
    }

    /**
     * Forwards the new statistic type to every tab. This casts every tab component to
     * IpslaTestStatusTableScrollPane.
     */
    public void updateStatType(IpslaStatType statType) {
        for (int i = 0; i < getTabCount(); i++) {
            IpslaTestStatusTableScrollPane<?> scrollPane = (IpslaTestStatusTableScrollPane) getComponentAt(i);
            scrollPane.updateStatType(statType);
        }
    }

    /**
     * Removes the three listeners the constructor registered. Until this is called, the services
     * keep references to this pane and keep delivering events to it.
     */
    public void close() {
        services.getCurrentUserManager().removeCurrentUserManagerListener(currentUserManagerListener);
        ipslaManager.removeListener(dataListener);
        services.getHierarchyMonitorModel().removeMonitorModelListener(monitorModelListener);
    }

    /**
     * Of all the callbacks, only routerRemoved does any work here.
     */
    private class IpslaMonitorModelListener implements MonitorModelListener {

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
            // One empty list is passed to every tab for the removed device's serial, so each tab
            // is given no tests for that device.
            List<IpslaTestDto> emptyDtoList = new ArrayList<>();
            for (int i = 0; i < getTabCount(); i++) {
                IpslaTestStatusTableScrollPane scrollPane = (IpslaTestStatusTableScrollPane) getComponentAt(i);
                scrollPane.updateTestDtos(serial, emptyDtoList);
            }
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
     * Each event holds the complete set of test lists for one device. Every tab receives the slice
     * that matches its type, keyed by the device serial.
     */
    private class DataListener implements IpslaDataListener {

        @Override
        public void dataFired(IpslaDeviceDataEvent event) {
            DeviceSerial serial = event.getSerial();
            IpslaDeviceDto dto = event.getDeviceDto();
            // Each list is read once per event and the same list is reused by any tab that needs
            // it.
            List<IpslaBasicTestDto> dhcpTests = dto.getDhcpTests();
            List<IpslaBasicTestDto> dnsTests = dto.getDnsTests();
            List<IpslaBasicTestDto> icmpEchoTests = dto.getIcmpEchoTests();
            List<IpslaBasicTestDto> ftpTests = dto.getFtpTests();
            List<IpslaHttpTestDto> httpTests = dto.getHttpTests();
            List<IpslaJitterTestDto> jitterTests = dto.getJitterTests();
            List<IpslaIcmpJitterTestDto> icmpJitterTests = dto.getIcmpJitterTests();
            List<IpslaVideoTestDto> videoTests = dto.getVideoTests();
            List<IpslaBasicTestDto> udpEchoTests = dto.getUdpEchoTests();
            List<IpslaBasicTestDto> pathJitterTests = dto.getPathJitterTests();
            List<IpslaBasicTestDto> pathEchoTests = dto.getPathEchoTests();
            for (int i = 0; i < getTabCount(); i++) {
                IpslaTestStatusTableScrollPane scrollPane = (IpslaTestStatusTableScrollPane) getComponentAt(i);
                // The "All tests" tab has no test type and shows every test of the device
                if (scrollPane.getTestType() == null) {
                    // A new combined list is built for each event. For example, a device with 2
                    // DHCP tests and 1 HTTP test gives "All tests" a 3-element list, while the
                    // DHCP tab gets 2 and the HTTP tab gets 1.
                    List<IpslaTestDto> allDtos = new ArrayList<>();
                    allDtos.addAll(dhcpTests);
                    allDtos.addAll(dnsTests);
                    allDtos.addAll(icmpEchoTests);
                    allDtos.addAll(ftpTests);
                    allDtos.addAll(httpTests);
                    allDtos.addAll(jitterTests);
                    allDtos.addAll(icmpJitterTests);
                    allDtos.addAll(videoTests);
                    allDtos.addAll(udpEchoTests);
                    allDtos.addAll(pathJitterTests);
                    allDtos.addAll(pathEchoTests);
                    scrollPane.updateTestDtos(serial, allDtos);
                } else {
                    // ECHO tabs receive the ICMP echo list. A tab whose type has no case here is
                    // left unchanged by the event.
                    switch (scrollPane.getTestType()) {
                        case DHCP:
                            scrollPane.updateTestDtos(serial, dhcpTests);
                            break;
                        case DNS:
                            scrollPane.updateTestDtos(serial, dnsTests);
                            break;
                        case ECHO:
                            scrollPane.updateTestDtos(serial, icmpEchoTests);
                            break;
                        case FTP:
                            scrollPane.updateTestDtos(serial, ftpTests);
                            break;
                        case UDP_ECHO:
                            scrollPane.updateTestDtos(serial, udpEchoTests);
                            break;
                        case PATH_JITTER:
                            scrollPane.updateTestDtos(serial, pathJitterTests);
                            break;
                        case PATH_ECHO:
                            scrollPane.updateTestDtos(serial, pathEchoTests);
                            break;
                        case HTTP:
                            scrollPane.updateTestDtos(serial, httpTests);
                            break;
                        case JITTER:
                            scrollPane.updateTestDtos(serial, jitterTests);
                            break;
                        case ICMP_JITTER:
                            scrollPane.updateTestDtos(serial, icmpJitterTests);
                            break;
                        case VIDEO:
                            scrollPane.updateTestDtos(serial, videoTests);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fires when the selected tab changes. The constructor registers this listener only after the
     * initial selection is set.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        initCurrentTableModel();
    }

    /**
     * The order matters. The model must be set on the filter field before getDisplayTableModel is
     * read, so the scroll pane receives a view of the right model. applyFilter runs last, so the
     * text already typed in the field is applied to the newly attached model. If the selected
     * component is not a scroll pane, for example when no tab is selected, nothing changes.
     */
    private void initCurrentTableModel() {
        Object object = getSelectedComponent();
        if (object instanceof IpslaTestStatusTableScrollPane) {
            IpslaTestStatusTableScrollPane scrollPane = (IpslaTestStatusTableScrollPane) object;
            IpSla.Type testType = scrollPane.getTestType();
            if (testType == null) {
                filterField.setTableModel(allTestModel);
            } else {
                IpslaTestStatusTableModel<? extends IpslaTestDto> tableModel = tableModelMap.get(testType);
                filterField.setTableModel(tableModel);
            }
            scrollPane.setTableModel((MultiTableModel) filterField.getDisplayTableModel());
            scrollPane.customizePane();
            filterField.applyFilter();
        }
    }

    /**
     * Only DEVICE_ACCESS_CHANGED events are handled.
     */
    private class CurrentUserManagerListenerImpl implements CurrentUserManagerListener {

        @Override
        public void currentUserManagerEvent(CurrentUserManagerEvent event) {
            if (event.getType() == CurrentUserManagerEvent.Type.DEVICE_ACCESS_CHANGED) {
                UserDeviceAccess userDeviceAccess = event.getUserDeviceAccess();
                // Every model is updated, including those of tabs not currently shown, because
                // each tab keeps its own model whether or not the filter field is attached to it.
                allTestModel.updateUserDeviceAccess(userDeviceAccess);
                for (IpslaTestStatusTableModel tableModel : tableModelMap.values()) {
                    tableModel.updateUserDeviceAccess(userDeviceAccess);
                }
            }
        }
    }

}
