/*
 * Presents the access ports of one device, meaning the interfaces that belong to the selected
 * VLANs and are not trunking, as a styled Swing table model with one row per port. Setting the
 * interface configuration or the selected VLANs rebuilds the rows from VLAN membership and starts
 * a background lookup that fills in IP addresses later. Bandwidth, drop, trust and monitor updates
 * then change those row beans in place. Each row's status icon is worked out from the router
 * state, whether the port is operational, and the drop alert threshold. The same row data is also
 * written out as CSV, and no rows are reported until an interface configuration has been set.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.text.ListToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.LanController;
import com.melritix.lanet.client.ui.table.FloatAbbrevUnitToStringParser;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfigImpl;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQosTrust;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressToStringParser;
import com.melritix.lanet.commons.core.ipsla.UnsignedShortRangeTranslator;
import com.melritix.lanet.commons.core.ipsla.ValueRangeTranslatorUtils;
import com.melritix.lanet.commons.core.lan.LanJobMapResult;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.BandwidthAndDropsDto;
import com.melritix.lanet.commons.remote.request.LanInterfaceParams;
import com.melritix.lanet.commons.remote.request.LanJobType;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.remote.lan.LanSyncServiceInvoker;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LanAccessPortsTableModel extends AbstractTableModel implements ModelSubscriber, StyleTableModel {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Static and shared by all instances; turns drop counts into text for export, and any parse
     * failure becomes an empty cell.
     */
    private static final FloatAbbrevUnitToStringParser floatToStringParser = new FloatAbbrevUnitToStringParser("");
    /**
     * Joins a port's IP addresses with ", " for export; IPv6 addresses are written with zero runs
     * compressed.
     */
    private static final ListToStringParser ipListToStringParser = new ListToStringParser(0, new IpAddressToStringParser(Ipv6Address.FormatStyle.COMPRESS_ZEROS, "--"), ", ");

    /**
     * Mutable row state for one access port. It is created in getAccessPorts and then changed in
     * place by the update methods and the IP lookup thread. A null Boolean or Float means no
     * measurement has arrived yet.
     */
    static class LanAccessPortsTableModelBean {
        private int ifIndex;
        private List<Integer> vlanIndexes;
        private List<IpAddress> ipAddresses;
        private InterfaceNameAndStatus statusInterfaceNamePair;
        private String trust;
        private Float inBandwidth;
        private Float outBandwidth;
        private Boolean isOperational;
        private Boolean hasIfDropIn;
        private Boolean hasIfDropOut;
        private Float inDrops;
        private Float outDrops;
        private String connectedDevice;
        private String connectedInterface;
    }

    private final BandwidthService bandwidthService;

    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final LanController lanController;
    private final ClientPreferences clientPreferences;
    private final DeviceSerial deviceSerial;

    private InterfaceConfiguration interfaceConfiguration;
    private ConfigModel configModel;
    private List<Vlan> selectedVlans;

    /**
     * Keyed by interface name, so rows follow ascending String order. For example "Gi1/0/10" comes
     * before "Gi1/0/2". Every row-index lookup copies the values in this order, so row n is the
     * nth name in sort order. The concurrent map lets the IP lookup thread walk the beans while
     * the UI thread reads them.
     */
    private final ConcurrentSkipListMap<String, LanAccessPortsTableModelBean> selectedBeans = new ConcurrentSkipListMap<>();
    /**
     * Volatile because hasDrops may read it from threads other than the one that replaces it. The
     * config built here is used until updateInterfaceDropAlertConfig supplies another.
     */
    private volatile TriggerConfig dropAlertConfig = new TriggerConfigImpl(Triggers.QOS_INTERFACE_DROPS_RATE.getId(), new Long(0), false, SyslogSeverity.WARNING);

    public LanAccessPortsTableModel(BandwidthService bandwidthService,
                                    SdfConfigManager configManager,
                                    HierarchyMonitorModel hierarchyMonitorModel,
                                    LanController lanController,
                                    ClientPreferences clientPreferences,
                                    DeviceSerial deviceSerial) {
        // Every collaborator is required, so a missing one fails at construction instead of on the
        // first table repaint.
        ValidationUtils.checkNull(bandwidthService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(lanController);
        ValidationUtils.checkNull(clientPreferences);
        ValidationUtils.checkNull(deviceSerial);

        this.bandwidthService = bandwidthService;
        this.configManager = configManager;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.lanController = lanController;
        this.clientPreferences = clientPreferences;
        this.deviceSerial = deviceSerial;
    }

    @Override
    public String getColumnName(int column) {
        // Column indexes map straight onto the enum declaration order, both here and in every
        // other index-based method.
        return LanAccessPortsTableColumn.values()[column].getDisplayName();
    }

    @Override
    public int getRowCount() {
        // Without a configuration the table stays empty, even if beans are still held from an
        // earlier selection.
        if(interfaceConfiguration != null) {
            int rowCount=selectedBeans.size();
            return rowCount;
        }
        return 0;
    }

    @Override
    public int getColumnCount() {
        return LanAccessPortsTableColumn.values().length;
    }

    /**
     * Takes a copy of the sorted values so the row index means the same thing as in getValueAt; an
     * index outside the current row count throws.
     */
    public String getInterfaceName(int rowIndex) {
        List<LanAccessPortsTableModelBean> list = new ArrayList<>();
        list.addAll(selectedBeans.values());
        LanAccessPortsTableModelBean interfaceInfo = list.get(rowIndex);
        return interfaceInfo.statusInterfaceNamePair.getInterfaceName();
    }

    /**
     * For a layer-2 interface, a router that is DOWN, INACTIVE or LOADING overrides everything
     * else. Otherwise an operational port with drop flags set shows CONGESTED, an operational port
     * without them shows NORMAL, and any other port shows DOWN. For other interfaces the interface
     * monitor's own status is used, or DOWN if the monitor model has no such interface.
     */
    private QosNodeStatus getInterfaceStatus(String interfaceName, Boolean hasInDrops, Boolean hasOutDrops, Boolean isOperational){
        int ifIndex = interfaceConfiguration.getInterfaceIndex(interfaceName);
        InterfaceInfoV3 l2IfInfo = interfaceConfiguration.getLayer2Interface(ifIndex);
        if(l2IfInfo != null){
            RouterMonitorModel rmm = hierarchyMonitorModel.getRouter(deviceSerial);

            if(rmm != null &&
                    (rmm.getTrueStatus() == QosNodeStatus.DOWN ||
                    rmm.getTrueStatus() == QosNodeStatus.INACTIVE ||
                    rmm.getTrueStatus() == QosNodeStatus.LOADING)){
                return rmm.getTrueStatus();
            }else if(isOperational != null && isOperational == true){
                if((hasInDrops != null && hasInDrops == true) ||
                   (hasOutDrops != null && hasOutDrops == true)){
                    return QosNodeStatus.CONGESTED;
                }
                return QosNodeStatus.NORMAL;
            }else{
                return QosNodeStatus.DOWN;
            }
        } else {
            InterfaceMonitorModel imm = hierarchyMonitorModel.getInterface(deviceSerial, interfaceName);
            if(imm != null){
                return imm.getTrueStatus();
            }
        }
        return QosNodeStatus.DOWN;
    }


    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rebuilt on every cell read. This keeps index lookup consistent with the sorted map even
        // while it is being replaced.
        List<LanAccessPortsTableModelBean> list = new ArrayList<>();
        list.addAll(selectedBeans.values());
        LanAccessPortsTableModelBean interfaceInfo = list.get(rowIndex);
        LanAccessPortsTableColumn column = LanAccessPortsTableColumn.values()[columnIndex];
        // Table cells get raw values (objects or Floats) for the renderers; the string form is
        // only used for export.
        return getValueAt(column, interfaceInfo, false);
    }
    /**
     * With isString true, null values become empty strings so that export never writes the text
     * "null". With it false, raw objects go to the renderers.
     */
    public Object getValueAt(LanAccessPortsTableColumn column, LanAccessPortsTableModelBean lanTableModelBean, boolean isString) {
        switch(column){
            case INTERFACE_NAME:
                if (isString) {
                    return lanTableModelBean.statusInterfaceNamePair.getInterfaceName();
                }
                return lanTableModelBean.statusInterfaceNamePair;
            case VLANS:
                // The set removes duplicates before the indexes are turned into the range-list
                // text that is joined with ", ".
                if(lanTableModelBean.vlanIndexes == null || lanTableModelBean.vlanIndexes.isEmpty()){
                    return "";
                }
                UnsignedShortRangeTranslator translator = new UnsignedShortRangeTranslator(new HashSet<>(lanTableModelBean.vlanIndexes));
                return ValueRangeTranslatorUtils.getValueRangeListString(translator, ", ");
            case IP_ADDRESSES:
                if(isString && lanTableModelBean.ipAddresses == null){
                    return "";
                } else if(isString){
                    try {
                        return ipListToStringParser.parse(lanTableModelBean.ipAddresses);
                    } catch (Exception e){
                        LOGGER.warn("Unable to parse IP address list.", e);
                        return "";
                    }
                } else{
                    return lanTableModelBean.ipAddresses;
                }
            case TRUST:
                if(isString && lanTableModelBean.trust == null){
                    return "";
                }
                return lanTableModelBean.trust;
            case IN_BANDWIDTH:
                if(isString && lanTableModelBean.inBandwidth==null){
                    return "";
                }
                return lanTableModelBean.inBandwidth;
            case OUT_BANDWIDTH:
                if(isString && lanTableModelBean.outBandwidth==null){
                    return "";
                }
                return lanTableModelBean.outBandwidth;
            case IN_DROPS:
                // In string mode a null count, or any parser exception, gives an empty cell rather
                // than failing the whole export.
                if(isString){
                    try{
                        return floatToStringParser.parse(lanTableModelBean.inDrops);
                    } catch (Exception e){
                        return "";
                    }
                }
                return lanTableModelBean.inDrops;
            case OUT_DROPS:
                if(isString){
                    try{
                        return floatToStringParser.parse(lanTableModelBean.outDrops);
                    } catch (Exception e){
                        return "";
                    }
                }
                return lanTableModelBean.outDrops;
            case CONNECTED_DEVICE:
                // The connection is looked up again at read time, so the cell follows the
                // hierarchy model rather than the name stored in the bean.
                if(isString){
                    String connectedDeviceName = getConnectedDeviceName(lanTableModelBean.ifIndex);
                    if(connectedDeviceName == null){
                        return "";
                    }

                }
                return getConnectedDeviceName(lanTableModelBean.ifIndex);
            case CONNECTED_INTERFACE:
                // Interfaces whose name starts with "port-" in any case, such as "Port-channel1",
                // always show a blank connected interface.
                if (lanTableModelBean.statusInterfaceNamePair.getInterfaceName() != null && lanTableModelBean.statusInterfaceNamePair.getInterfaceName().toLowerCase().startsWith("port-")) {
                   return "";
                }
                if(isString){
                    String connectedDeviceName = getConnectedInterfaceName(lanTableModelBean.ifIndex);
                    if(connectedDeviceName == null){
                        return "";
                    }
                }
                return getConnectedInterfaceName(lanTableModelBean.ifIndex);
            default:
                throw new IllegalArgumentException("A column with name " + column.getDisplayName() +
                        " does not have an associated value.");
        }
    }

    /**
     * Prefers the configuration manager's record for the connected device's serial, choosing its
     * system name or host name by the client preference. If there is no serial, or the device is
     * unknown, it falls back to the name the connection reports. With no connection at all it
     * returns "".
     */
    private String getConnectedDeviceName(int ifIndex){
        InterfaceInfoConnection connection = hierarchyMonitorModel.getInterfaceConnection(this.deviceSerial, ifIndex);

        if(connection != null){
            if(connection.getConnectedDeviceSerial() != null){
                DeviceInfo deviceInfo;
                DeviceSerial deviceSerial = connection.getConnectedDeviceSerial();
                if (deviceSerial != null) {
                    boolean useSystemName = clientPreferences.getUseDeviceNamePreference();
                    deviceInfo = configManager.getDeviceInfo(deviceSerial);
                    if (deviceInfo != null) {
                        if (useSystemName) {
                            return deviceInfo.getSystemName();
                        } else {
                            return deviceInfo.getHostName();
                        }
                    }
                }
            }
            return connection.getConnectedDeviceName();
        }
        return "";
    }

    /**
     * Returns "" when the hierarchy model knows no connection for this port on this device.
     */
    private String getConnectedInterfaceName(int ifIndex){
        InterfaceInfoConnection connection = hierarchyMonitorModel.getInterfaceConnection(deviceSerial, ifIndex);
        if (connection != null) {
            return connection.getConnectedIfName();
        }
        return "";
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // A new style object for every cell; numeric columns are right-aligned and all others stay
        // left-aligned.
        CellStyle cellStyle = new CellStyle();

        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        LanAccessPortsTableColumn column = LanAccessPortsTableColumn.values()[columnIndex];

        switch (column) {
            case IN_BANDWIDTH:
            case OUT_BANDWIDTH:
            case IN_DROPS:
            case OUT_DROPS:
                cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
        }

        switch (column) {
            case IN_DROPS:
            case OUT_DROPS:
                // These columns always hold a Float or null, so the cast holds. A count above the
                // alert threshold turns orange while alerts are enabled.
                Float value = (Float)getValueAt(rowIndex, columnIndex);
                if(value != null && hasDrops(value)){
                    cellStyle.setForeground(Color.ORANGE);
                } else {
                    cellStyle.setForeground(Color.BLACK);
                }
        }
        return cellStyle;
    }

    @Override
    public boolean isCellStyleOn() {
        return true;
    }

    /**
     * Each selected VLAN is looked up again by index in the new configuration so the rebuilt rows
     * use its current membership, not the old objects.
     */
    public void setInterfaceConfiguration(InterfaceConfiguration interfaceConfiguration){
        this.interfaceConfiguration = interfaceConfiguration;

        if(this.interfaceConfiguration != null && selectedVlans != null){
            List<Vlan> newSelectedVlans = new ArrayList<>();
            for(Vlan vlan : selectedVlans){
                newSelectedVlans.add(this.interfaceConfiguration.getVlan(vlan.getVlanIndex()));
            }
            setSelectedVlans(newSelectedVlans);
        }
    }

    /**
     * Fills in trust on beans that already exist. getAccessPorts does the same for new beans, so
     * either setter can be called first. A trust entry with no value is shown as "Untrust".
     */
    public void setConfigModel(ConfigModel configModel) {
        this.configModel = configModel;

        if (configModel != null) {
            for (LanAccessPortsTableModelBean bean : selectedBeans.values()) {
                if (configModel.hasInterface(bean.statusInterfaceNamePair.getInterfaceName())) {
                    MlsQosTrust mlsQosTrust = configModel.getMlsQosTrust(bean.statusInterfaceNamePair.getInterfaceName());
                    if (mlsQosTrust != null) {
                        bean.trust = (mlsQosTrust.getTrust() == null) ? "Untrust" : mlsQosTrust.getTrust().getDisplayName();
                    }
                }
            }
        }
    }

    /**
     * Clears and refills the rows, which resets bandwidth and drop values to null and starts a new
     * IP lookup. No table event is fired here.
     */
    public void setSelectedVlans(List<Vlan> selectedVlans) {
        this.selectedVlans = selectedVlans;

        selectedBeans.clear();

        selectedBeans.putAll(getAccessPorts());
    }

    /**
     * True only when alerts are enabled, the count is known, and the threshold is strictly below
     * the count. For example, with a threshold of 5, a count of 5 is false and 5.5 is true.
     */
    private boolean hasDrops(Float dropCount){
        return dropAlertConfig.isEnabled() && dropCount != null && (dropAlertConfig.getThresholdValue().compareTo(dropCount) < 0);
    }

    /**
     * Runs the remote lookup on its own thread so the UI is not blocked, then applies the results
     * to whatever beans are current when the reply arrives.
     */
    private void getPortIpAddresses(List<InterfaceIndexId> interfaceIndexIds) {
        Runnable jobTask = new Runnable() {
            private volatile LanSyncServiceInvoker invoker;

            @Override
            public void run() {
                // The request lists no device serials; the device is identified by each
                // InterfaceIndexId.
                List<DeviceSerial> placeholderDeviceSerials = Collections.emptyList();
                LanRequest<LanInterfaceParams> lanRequest = new LanRequest<>(LanAccessPortsTableModel.this.getClass().getName(), LanJobType.RESOLVE_PORT_TO_IP_ADDRESSES, placeholderDeviceSerials, new LanInterfaceParams(interfaceIndexIds));

                invoker = lanController.getInvoker();

                try {
                    LanJobMapResult<InterfaceIndexId, List<IpAddress>> result = (LanJobMapResult<InterfaceIndexId, List<IpAddress>>) invoker.getRemote(lanRequest);

                    // The field is cleared once the call has returned, so the finally block
                    // cancels the invoker only when getRemote threw.
                    invoker = null;

                    if (!result.isErrorResult()) {
                        for(LanAccessPortsTableModelBean bean : selectedBeans.values()){
                            // Results are matched by an InterfaceIndexId built from this device's
                            // serial and the bean's interface index. A bean with no entry gets
                            // null, which shows as an empty cell.
                            List<IpAddress> ips = result.getResultMap().get(new InterfaceIndexId(deviceSerial, bean.ifIndex));
                            if (ips != null) {
                                // The result list is copied before sorting, so the list inside the
                                // result map is left unchanged.
                                ips = new ArrayList<>(ips);
                                Collections.sort(ips);
                            }
                            bean.ipAddresses = ips;
                        }
                    } else {
                        LOGGER.error("An exception occurred while resolving IP addresses for a port", result.getThrowable());
                    }

                    Runnable dataChangedTask = new Runnable() {
                        @Override
                        public void run() {
                            // Only the IP column is reported as changed, across rows 0 to size
                            // minus one. The event is raised on the event dispatch thread as Swing
                            // requires.
                            fireTableChanged(new TableModelEvent(LanAccessPortsTableModel.this, 0, selectedBeans.size() - 1, LanAccessPortsTableColumn.IP_ADDRESSES.ordinal()));
                        }
                    };

                    if (SwingUtilities.isEventDispatchThread()) {
                        dataChangedTask.run();
                    } else {
                        SwingUtilities.invokeLater(dataChangedTask);
                    }
                } finally {
                    if (invoker != null) {
                        invoker.cancel();
                    }
                }
            }
        };

        ThreadManagement.performInThread(jobTask, "LAN Device View IP Address Query Task");
    }

    /**
     * Returns an empty map when there is no configuration or no VLAN is selected. Otherwise it
     * builds one bean per non-trunking member port and starts the IP lookup for those ports.
     */
    private Map<String, LanAccessPortsTableModelBean> getAccessPorts(){
        Map<String, LanAccessPortsTableModelBean> accessPorts = new HashMap<>();

        if(interfaceConfiguration == null || selectedVlans == null || selectedVlans.isEmpty()){
            return accessPorts;
        }

        // build map of non-trunking interface index to set of vlan indexes
        Map<Integer, Set<Integer>> members = new HashMap<>();
        for(Vlan selectedVlan : selectedVlans){
            for(InterfaceInfoV3 interfaceInfo : selectedVlan.getMembership()){
                // Trunk ports are left out entirely. A port that belongs to several selected VLANs
                // is merged, so a port in both VLAN 10 and VLAN 20 gives a single bean holding
                // both indexes.
                if (!interfaceConfiguration.isTrunking(interfaceInfo.getIfIndex())) {
                    Set<Integer> vlanIndexes = members.get(interfaceInfo.getIfIndex());
                    if (vlanIndexes == null) {
                        vlanIndexes = new HashSet<Integer>();
                        members.put(interfaceInfo.getIfIndex(), vlanIndexes);
                    }
                    vlanIndexes.add(selectedVlan.getVlanIndex());
                }
            }
        }

        List<InterfaceIndexId> interfaceIds = new ArrayList<>();
        for(Map.Entry<Integer, Set<Integer>> entry : members.entrySet()){
            int ifIndex = entry.getKey();
            String interfaceName = interfaceConfiguration.getInterfaceName(ifIndex);
            LanAccessPortsTableModelBean bean = new LanAccessPortsTableModelBean();
            interfaceIds.add(new InterfaceIndexId(deviceSerial, ifIndex));
            bean.ifIndex = ifIndex;
            bean.vlanIndexes = new ArrayList<>(entry.getValue());
            bean.connectedDevice = getConnectedDeviceName(ifIndex);
            bean.connectedInterface = getConnectedInterfaceName(ifIndex);
            bean.inBandwidth = null;
            bean.outBandwidth = null;
            bean.hasIfDropIn = null;
            bean.hasIfDropOut = null;
            // Starting as not operational means a layer-2 port shows DOWN, or the router's
            // overriding status, until updateBandwidthValues reports on it.
            bean.isOperational = false;
            bean.statusInterfaceNamePair = new InterfaceNameAndStatus(interfaceName, getInterfaceStatus(interfaceName, bean.hasIfDropIn, bean.hasIfDropOut, bean.isOperational));
            if (configModel != null && configModel.hasInterface(interfaceName)) {
                MlsQosTrust mlsQosTrust = configModel.getMlsQosTrust(bean.statusInterfaceNamePair.getInterfaceName());
                if (mlsQosTrust != null) {
                    bean.trust = (mlsQosTrust.getTrust() == null) ? "Untrust" : mlsQosTrust.getTrust().getDisplayName();
                }
            }
            // Keyed by name, so two indexes that resolve to the same interface name would leave
            // only the later bean.
            accessPorts.put(interfaceName, bean);
        }

        // The lookup runs asynchronously; its results reach the returned beans only after they
        // have been put into selectedBeans.
        getPortIpAddresses(interfaceIds);

        return accessPorts;
    }

    public void updateBandwidthValues(String interfaceName, BandwidthAndDropsDto bandwidthDropsDto){
        // Updates for interfaces that are not current rows are ignored. No table event is fired,
        // so a later refresh shows the new values.
        LanAccessPortsTableModelBean bean = selectedBeans.get(interfaceName);
        if(bean != null){
            bean.inBandwidth = bandwidthDropsDto.getBandwidthIn();
            bean.outBandwidth = bandwidthDropsDto.getBandwidthOut();
            bean.isOperational = bandwidthDropsDto.isOperational();
            // The drop flags are set before the status is recomputed, because getInterfaceStatus
            // reads them.
            bean.hasIfDropIn = hasDrops(bandwidthDropsDto.getInDiscards());
            bean.hasIfDropOut = hasDrops(bandwidthDropsDto.getOutDiscards());
            bean.statusInterfaceNamePair = new InterfaceNameAndStatus(interfaceName,getInterfaceStatus(interfaceName, bean.hasIfDropIn, bean.hasIfDropOut, bean.isOperational));
            bean.inDrops = bandwidthDropsDto.getInDiscards();
            bean.outDrops = bandwidthDropsDto.getOutDiscards();
        }
    }

    public void updateInterface(InterfaceMonitorModel interfaceMonitorModel){
        String interfaceName = interfaceMonitorModel.getName();
        LanAccessPortsTableModelBean bean = selectedBeans.get(interfaceName);
        if(bean != null){
            // Takes the monitor's status as it stands, without the router and drop checks; the
            // next refreshStatusIcons applies them again.
            bean.statusInterfaceNamePair = new InterfaceNameAndStatus(interfaceName, interfaceMonitorModel.getTrueStatus());
        }
    }

    public void updateInterfaceDropAlertConfig(TriggerConfig dropAlertConfig){
        // A null config is rejected before anything changes, so hasDrops never sees null.
        ValidationUtils.checkNull(dropAlertConfig);
        this.dropAlertConfig = dropAlertConfig;
        // Flags are recomputed from the stored counts, so the new threshold applies without
        // waiting for fresh bandwidth data.
        for(LanAccessPortsTableModelBean bean : selectedBeans.values()){
            bean.hasIfDropIn = hasDrops(bean.inDrops);
            bean.hasIfDropOut = hasDrops(bean.outDrops);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                refreshStatusIcons();
            }
        };

        if(SwingUtilities.isEventDispatchThread()){
            runnable.run();
        }else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Rebuilds every row's status pair and repaints the whole table. It fires a Swing event, so it
     * is meant to run on the event dispatch thread, as updateInterfaceDropAlertConfig arranges.
     */
    public void refreshStatusIcons(){
       for(LanAccessPortsTableModelBean bean : selectedBeans.values()){
           bean.statusInterfaceNamePair = new InterfaceNameAndStatus(bean.statusInterfaceNamePair.getInterfaceName(), getInterfaceStatus(bean.statusInterfaceNamePair.getInterfaceName(), bean.hasIfDropIn, bean.hasIfDropOut, bean.isOperational));
       }
       fireTableDataChanged();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        LanAccessPortsTableColumn column = LanAccessPortsTableColumn.values()[columnIndex];

        switch(column){
            case IN_BANDWIDTH:
            case OUT_BANDWIDTH:
                return Float.class;
            case IN_DROPS:
            case OUT_DROPS:
                return Float.class;
            default:
                return String.class;
        }
    }


    @Override
    public void update(ModelEvent event) {
    }

    /**
     * Writes a header row and then one line per row using the string form of each value, in UTF-8
     * with the platform line separator. A value containing a comma is wrapped in double quotes. An
     * I/O failure is shown in a dialog instead of being thrown.
     */
    protected void saveData(Window parent, File file) {
        String lf = System.getProperty("line.separator");
        try (OutputStream out = new FileOutputStream(file);
             Writer writer = new OutputStreamWriter(out, "utf-8")) {

            for (int c = 0; c < getColumnCount(); c++) {
                writer.write(getColumnName(c));
                if (c < getColumnCount()-1) {
                    writer.write(',');
                }
            }
            writer.write(lf);

            List<LanAccessPortsTableModelBean> list = new ArrayList<>();
            list.addAll(selectedBeans.values());

            // The bound follows getRowCount, so nothing is exported while no interface
            // configuration is set.
            for (int r = 0; r < Math.min(getRowCount(), list.size()); r++) {
                for (int c = 0; c < getColumnCount(); c++) {
                    LanAccessPortsTableModelBean interfaceInfo = list.get(r);
                    LanAccessPortsTableColumn column = LanAccessPortsTableColumn.values()[c];
                    String value = String.valueOf(getValueAt(column, interfaceInfo, true));
                    if (value.contains(",")) {
                        String newValue = "\"" + value + "\"";
                        value = newValue;
                    }
                    writer.write(value);
                    if (c < getColumnCount()-1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
        }
    }

}
