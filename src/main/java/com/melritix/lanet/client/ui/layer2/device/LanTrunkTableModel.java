/*
 * Backs a Swing table of the trunking ports that carry any of the currently selected VLANs on one
 * device, showing each port's VLANs, QoS trust, bandwidth, drop rates and connected neighbor.
 * Callers set an interface configuration and then the selected VLANs, which rebuilds the rows
 * through getTrunkingPorts. They may add a config model for trust values and push bandwidth
 * samples and interface monitor updates, both keyed by interface name. Rows live in a map sorted
 * by interface name, so each row lookup copies its values into a list and indexes that. The drop
 * alert config drives both the orange drop cells and the CONGESTED status, and saveData exports
 * the same columns as comma-separated text.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.FloatAbbrevUnitToStringParser;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfigImpl;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQosTrust;
import com.melritix.lanet.commons.core.ipsla.UnsignedShortRangeTranslator;
import com.melritix.lanet.commons.core.ipsla.ValueRangeTranslatorUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.BandwidthAndDropsDto;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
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

public class LanTrunkTableModel extends AbstractTableModel implements ModelSubscriber, StyleTableModel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by every instance; used only when drop values are rendered as text for export.
     */
    private static final FloatAbbrevUnitToStringParser floatToStringParser = new FloatAbbrevUnitToStringParser("");

    private final BandwidthService bandwidthService;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final ClientPreferences clientPreferences;
    private final DeviceSerial deviceSerial;

    /**
     * Row store keyed by interface name; String natural ordering fixes the row order, so
     * "Gi1/0/10" sorts before "Gi1/0/2". Its weakly consistent iterators tolerate puts and clears
     * while another loop walks the values.
     */
    private final ConcurrentSkipListMap<String, LanTrunkTableModelBean> selectedBeans
            = new ConcurrentSkipListMap<String, LanTrunkTableModelBean>();

    /**
     * Default config is disabled with a zero threshold, so hasDrops reports false until
     * updateInterfaceDropAlertConfig supplies a real one; volatile so a replaced config is seen by
     * readers on other threads.
     */
    private volatile TriggerConfig dropAlertConfig = new TriggerConfigImpl(Triggers.QOS_INTERFACE_DROPS_RATE.getId(), new Long(0), false, SyslogSeverity.WARNING);

    /**
     * While this is null the table reports zero rows and getTrunkingPorts builds nothing.
     */
    private InterfaceConfiguration interfaceConfiguration;
    private ConfigModel configModel;
    /**
     * Remembered so setInterfaceConfiguration can re-resolve the same VLAN indexes against a newer
     * configuration.
     */
    private List<Vlan> selectedVlans;

    public LanTrunkTableModel(BandwidthService bandwidthService,
                              SdfConfigManager configManager,
                              HierarchyMonitorModel hierarchyMonitorModel,
                              ClientPreferences clientPreferences,
                              DeviceSerial deviceSerial) {

        // Each dependency goes through ValidationUtils.checkNull before any field is assigned.
        ValidationUtils.checkNull(bandwidthService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(clientPreferences);
        ValidationUtils.checkNull(deviceSerial);

        this.bandwidthService = bandwidthService;
        this.configManager = configManager;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.clientPreferences = clientPreferences;
        this.deviceSerial = deviceSerial;
    }

    @Override
    public String getColumnName(int column) {
        // Column index is the enum ordinal, so the declaration order of LanTrunkTableColumn is the
        // on-screen column order; the same mapping is used by every column method here.
        return LanTrunkTableColumn.values()[column].getDisplayName();
    }

    @Override
    public int getRowCount() {
        // Rows are reported only after an interface configuration has been set, even if the map
        // already holds beans.
        if (interfaceConfiguration != null) {
            int rowCount = selectedBeans.size();
            return rowCount;
        } else return 0;
    }

    @Override
    public int getColumnCount() {
        return LanTrunkTableColumn.values().length;
    }

    /**
     * Copies the map values into a list on each call, so the index follows ascending
     * interface-name order and must be below the map size or list.get throws.
     */
    public String getInterfaceName(int rowIndex) {
        List<LanTrunkTableModelBean> list = new ArrayList<LanTrunkTableModelBean>();
        list.addAll(selectedBeans.values());
        LanTrunkTableModelBean interfaceInfo = list.get(rowIndex);
        return interfaceInfo.statusInterfaceNamePair.getInterfaceName();
    }

    /**
     * Decides a row's status icon. For a port the configuration knows as layer 2 or layer 3, a
     * router status of DOWN, INACTIVE or LOADING wins; otherwise an operational port is CONGESTED
     * if either drop flag is true, else NORMAL, and a non-operational port is DOWN. Example:
     * router NORMAL, isOperational true, hasInDrops true gives CONGESTED.
     */
    private QosNodeStatus getInterfaceStatus(String interfaceName, Boolean hasInDrops, Boolean hasOutDrops, Boolean isOperational) {
        int ifIndex = interfaceConfiguration.getInterfaceIndex(interfaceName);
        InterfaceInfoV3 l3IfInfo = null;
        InterfaceInfoV3 l2IfInfo = interfaceConfiguration.getLayer2Interface(ifIndex);
        if (l2IfInfo == null) {
            l3IfInfo = interfaceConfiguration.getLayer3Interface(ifIndex);
        }

        // Ports unknown to the configuration take the interface monitor's status, or DOWN when the
        // monitor has no such interface.
        if (l2IfInfo == null && l3IfInfo == null) {
            InterfaceMonitorModel imm = hierarchyMonitorModel.getInterface(deviceSerial, interfaceName);
            if (imm != null) {
                return imm.getTrueStatus();
            } else return QosNodeStatus.DOWN;
        } else {
            RouterMonitorModel rmm = hierarchyMonitorModel.getRouter(deviceSerial);
            if (rmm != null && (rmm.getTrueStatus() == QosNodeStatus.DOWN
                    || rmm.getTrueStatus() == QosNodeStatus.INACTIVE
                    || rmm.getTrueStatus() == QosNodeStatus.LOADING)) {
                return rmm.getTrueStatus();
            } else {
                // Null Booleans count as false, so a row with no bandwidth sample yet shows DOWN
                // unless the router status overrides it.
                if (isOperational != null && isOperational) {
                    if (hasInDrops != null && hasInDrops || hasOutDrops != null && hasOutDrops) {
                        return QosNodeStatus.CONGESTED;
                    } else {
                        return QosNodeStatus.NORMAL;
                    }
                } else {
                    return QosNodeStatus.DOWN;
                }
            }
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        List<LanTrunkTableModelBean> list = new ArrayList<LanTrunkTableModelBean>();
        list.addAll(selectedBeans.values());
        // Same snapshot-and-index lookup as getInterfaceName; the raw (non-string) values feed the
        // JTable renderers.
        LanTrunkTableModelBean interfaceInfo = list.get(rowIndex);
        LanTrunkTableColumn column = LanTrunkTableColumn.values()[columnIndex];
        return getValueAt(column, interfaceInfo, false);
    }

    /**
     * With isString false it returns raw objects for display (the name/status pair, Floats,
     * possibly null); with isString true, as used by saveData, nulls become empty strings so the
     * export never relies on null handling.
     */
    public Object getValueAt(LanTrunkTableColumn column, LanTrunkTableModelBean lanTableModelBean, boolean isString) {
        switch (column) {
            case INTERFACE_NAME:
                if (isString) {
                    return lanTableModelBean.statusInterfaceNamePair.getInterfaceName();
                } else {
                    return lanTableModelBean.statusInterfaceNamePair;
                }
            case VLANS:
                // A port with no VLAN indexes shows an empty cell rather than calling the range
                // translator.
                if (lanTableModelBean.vlanIndexes == null || lanTableModelBean.vlanIndexes.isEmpty()) {
                    return "";
                }
                // The HashSet drops duplicate indexes before the translator builds the range list
                // text, joined with ", ".
                UnsignedShortRangeTranslator translator = new UnsignedShortRangeTranslator(new HashSet<Integer>(lanTableModelBean.vlanIndexes));
                return ValueRangeTranslatorUtils.getValueRangeListString(translator, ", ");
            case TRUST:
                if (isString && lanTableModelBean.trust == null) {
                    return "";
                } else {
                    return lanTableModelBean.trust;
                }
            case IN_BANDWIDTH:
                if (isString && lanTableModelBean.inBandwidth == null) {
                    return "";
                } else {
                    return lanTableModelBean.inBandwidth;
                }
            case OUT_BANDWIDTH:
                if (isString && lanTableModelBean.outBandwidth == null) {
                    return "";
                } else {
                    return lanTableModelBean.outBandwidth;
                }
            case IN_DROPS:
                if (isString) {
                    // Any exception from the parser, whatever its cause, yields an empty export
                    // cell instead of aborting the save.
                    try {
                        return floatToStringParser.parse(lanTableModelBean.inDrops);
                    } catch (Exception e) {
                        return "";
                    }
                } else {
                    return lanTableModelBean.inDrops;
                }
            case OUT_DROPS:
                if (isString) {
                    try {
                        return floatToStringParser.parse(lanTableModelBean.outDrops);
                    } catch (Exception e) {
                        return "";
                    }
                } else {
                    return lanTableModelBean.outDrops;
                }
            // The neighbor is looked up live from the hierarchy model on every read rather than
            // taken from the bean, so it follows connection changes without a rebuild.
            case CONNECTED_DEVICE:
                if (isString) {
                    String connectedDeviceName = getConnectedDeviceName(lanTableModelBean.ifIndex);
                    if (connectedDeviceName == null) {
                        return "";
                    }
                }
                return getConnectedDeviceName(lanTableModelBean.ifIndex);
            case CONNECTED_INTERFACE:
                if (isString) {
                    String connectedDeviceName = getConnectedInterfaceName(lanTableModelBean.ifIndex);
                    if (connectedDeviceName == null) {
                        return "";
                    }
                }
                return getConnectedInterfaceName(lanTableModelBean.ifIndex);
            default:
                // Reached only if a column is added to the enum without a case here.
                throw new IllegalArgumentException("A column with name " + column.getDisplayName() +
                        " does not have an associated value.");
        }
    }

    /**
     * Returns "" when there is no connection. When the neighbor's serial resolves to known device
     * info, the client preference chooses the system name over the host name; otherwise it falls
     * back to the name stored on the connection itself.
     */
    private String getConnectedDeviceName(int ifIndex) {
        InterfaceInfoConnection connection = hierarchyMonitorModel.getInterfaceConnection(deviceSerial, ifIndex);
        if (connection != null) {

            if (connection.getConnectedDeviceSerial() != null) {
                // This local shadows the field: from here deviceSerial is the neighbor's serial,
                // not the serial of the device this table describes.
                DeviceSerial deviceSerial = connection.getConnectedDeviceSerial();
                if (deviceSerial != null) {
                    final boolean useSystemName = clientPreferences.getUseDeviceNamePreference();
                    final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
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

        } else return "";
    }

    /**
     * Returns "" when the hierarchy model has no connection for this port.
     */
    private String getConnectedInterfaceName(int ifIndex) {
        InterfaceInfoConnection connection = hierarchyMonitorModel.getInterfaceConnection(deviceSerial, ifIndex);
        if (connection != null) {
            return connection.getConnectedIfName();
        } else return "";
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // A fresh style per cell; everything is left-aligned except the four numeric columns
        // below.
        CellStyle cellStyle = new CellStyle();
        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        LanTrunkTableColumn column = LanTrunkTableColumn.values()[columnIndex];
        switch (column) {
            case IN_BANDWIDTH:
            case OUT_BANDWIDTH:
            case IN_DROPS:
            case OUT_DROPS:
                cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
                break;
        }
        switch (column) {
            case IN_DROPS:
            case OUT_DROPS:
                // The cast holds because getValueAt in non-string mode returns the bean's Float
                // for drop columns; a null value is painted black.
                Float value = (Float) getValueAt(rowIndex, columnIndex);
                // Orange only when alerts are enabled and the rate is strictly above the
                // threshold, matching the CONGESTED test.
                if (value != null && hasDrops(value)) {
                    cellStyle.setForeground(Color.ORANGE);
                } else {
                    cellStyle.setForeground(Color.BLACK);
                }
                break;
        }
        return cellStyle;
    }

    public boolean isCellStyleOn() {
        return true;
    }

    /**
     * Swaps in the new configuration and, if VLANs were already selected, re-fetches each by index
     * from it so their port associations are current, then rebuilds all rows. It fires no table
     * event.
     */
    public void setInterfaceConfiguration(InterfaceConfiguration interfaceConfiguration) {
        this.interfaceConfiguration = interfaceConfiguration;
        if (this.interfaceConfiguration != null && selectedVlans != null) {
            // update the Vlan objects selected
            List<Vlan> newSelectedVlans = new ArrayList<Vlan>();
            for (Vlan vlan : selectedVlans) {
                newSelectedVlans.add(this.interfaceConfiguration.getVlan(vlan.getVlanIndex()));
            }
            setSelectedVlans(newSelectedVlans);
        }
    }

    /**
     * Only refreshes trust on rows that already exist; rows built later read the stored
     * configModel in getTrunkingPorts. A trust entry with no trust value is shown as "Untrust".
     */
    public void setConfigModel(ConfigModel configModel) {
        this.configModel = configModel;
        if (configModel != null) {
            // update the trust info for each port in the table
            for (LanTrunkTableModelBean bean : selectedBeans.values()) {
                if (configModel.hasInterface(bean.statusInterfaceNamePair.getInterfaceName())) {
                    MlsQosTrust mlsQosTrust =
                            configModel.getMlsQosTrust(bean.statusInterfaceNamePair.getInterfaceName());
                    if (mlsQosTrust != null) {
                        bean.trust = mlsQosTrust.getTrust() == null ?
                                "Untrust" : mlsQosTrust.getTrust().getDisplayName();
                    }
                }
            }
        }
    }

    /**
     * Rebuilding discards bandwidth, drops and status gathered by earlier updates; new rows start
     * empty until the next updateBandwidthValues. Between clear and putAll readers see an empty
     * map, and no table event is fired here.
     */
    public void setSelectedVlans(List<Vlan> selectedVlans) {
        this.selectedVlans = selectedVlans;
        selectedBeans.clear();
        selectedBeans.putAll(getTrunkingPorts());
    }

    /**
     * Strict comparison: with a threshold of 5, a count of 5 is not a drop but 5.5 is; a null
     * count or disabled alert always gives false.
     */
    private boolean hasDrops(Float dropCount) {
        return dropAlertConfig.isEnabled() &&
                dropCount != null && dropAlertConfig.getThresholdValue().compareTo(dropCount) < 0;
    }

    /**
     * First pass groups, per trunking ifIndex, every selected VLAN associated with it; second pass
     * turns each group into one row bean. Example: VLANs 10 and 20 both list trunking port 5, so
     * port 5 becomes one row with VLAN indexes 10 and 20; non-trunking associations never produce
     * rows.
     */
    private Map<String, LanTrunkTableModelBean> getTrunkingPorts() {

        Map<String, LanTrunkTableModelBean> trunkingPorts = new HashMap<String, LanTrunkTableModelBean>();
        if (interfaceConfiguration == null) return trunkingPorts;
        // No configuration or no selected VLANs yields an empty map, which setSelectedVlans then
        // installs as the row set.
        if (selectedVlans == null || selectedVlans.isEmpty()) return trunkingPorts;

        // create the mapping between interface indexes and the vlans they are associated with
        Map<Integer, Set<Integer>> trunkingAssociations = new HashMap<Integer, Set<Integer>>();
        for (Vlan selectedVlan : selectedVlans) {
            for (InterfaceInfoV3 interfaceInfo : selectedVlan.getAssociations()) {
                // Only trunking ports are kept; access ports on the same VLAN are skipped.
                if (interfaceConfiguration.isTrunking(interfaceInfo.getIfIndex())) {
                    // port is trunking
                    Set<Integer> vlanIndexes = trunkingAssociations.get(interfaceInfo.getIfIndex());
                    if (vlanIndexes == null) {
                        vlanIndexes = new HashSet<Integer>();
                        trunkingAssociations.put(interfaceInfo.getIfIndex(), vlanIndexes);
                    }
                    vlanIndexes.add(selectedVlan.getVlanIndex());
                }
            }
        }

        // convert the port info to trunking port objects
        for (Map.Entry<Integer, Set<Integer>> entry : trunkingAssociations.entrySet()) {
            int ifIndex = entry.getKey();
            String interfaceName = interfaceConfiguration.getInterfaceName(ifIndex);

            LanTrunkTableModelBean bean = new LanTrunkTableModelBean();
            bean.ifIndex = ifIndex;
            // Copied from a HashSet, so the list order is unspecified; the VLANS cell sorts
            // through the range translator anyway.
            bean.vlanIndexes = new ArrayList<Integer>(entry.getValue());
            bean.connectedDevice = getConnectedDeviceName(ifIndex);
            bean.connectedInterface = getConnectedInterfaceName(ifIndex);
            bean.inBandwidth = null;
            bean.outBandwidth = null;
            bean.hasIfDropIn = null;
            bean.hasIfDropOut = null;
            // A new row starts non-operational with unknown drops, so its first status is DOWN
            // unless the router status or the interface monitor decides it.
            bean.isOperational = false;
            bean.statusInterfaceNamePair = new InterfaceNameAndStatus(interfaceName,
                    getInterfaceStatus(interfaceName, bean.hasIfDropIn, bean.hasIfDropOut, bean.isOperational));
            // Trust is filled only when a config model is present and lists this interface;
            // otherwise the cell stays null.
            if (configModel != null && configModel.hasInterface(interfaceName)) {
                MlsQosTrust mlsQosTrust =
                        configModel.getMlsQosTrust(interfaceName);
                if (mlsQosTrust != null) {
                    bean.trust = mlsQosTrust.getTrust() == null ?
                            "Untrust" : mlsQosTrust.getTrust().getDisplayName();
                }
            }
            trunkingPorts.put(interfaceName, bean);
        }

        return trunkingPorts;
    }

    /**
     * Samples for interfaces not in the table are ignored. No table event is fired, so the caller
     * must trigger a repaint.
     */
    public void updateBandwidthValues(String interfaceName, BandwidthAndDropsDto bandwidthDropsDto) {
        LanTrunkTableModelBean bean = selectedBeans.get(interfaceName);
        if (bean != null) {
            bean.inBandwidth = bandwidthDropsDto.getBandwidthIn();
            bean.outBandwidth = bandwidthDropsDto.getBandwidthOut();
            bean.isOperational = bandwidthDropsDto.isOperational();
            // Drop flags are computed before the status because getInterfaceStatus reads them;
            // they use whichever alert config is current.
            bean.hasIfDropIn = hasDrops(bandwidthDropsDto.getInDiscards());
            bean.hasIfDropOut = hasDrops(bandwidthDropsDto.getOutDiscards());
            bean.statusInterfaceNamePair = new InterfaceNameAndStatus(interfaceName,
                    getInterfaceStatus(interfaceName, bean.hasIfDropIn, bean.hasIfDropOut, bean.isOperational));
            bean.inDrops = bandwidthDropsDto.getInDiscards();
            bean.outDrops = bandwidthDropsDto.getOutDiscards();
        }
    }

    /**
     * Takes the monitor's status as-is, bypassing the operational and drop rules until the next
     * bandwidth sample or refreshStatusIcons recomputes it.
     */
    public void updateInterface(InterfaceMonitorModel interfaceMonitorModel) {
        String interfaceName = interfaceMonitorModel.getName();
        LanTrunkTableModelBean bean = selectedBeans.get(interfaceName);
        if (bean != null) {
            bean.statusInterfaceNamePair = new InterfaceNameAndStatus(interfaceName,
                    interfaceMonitorModel.getTrueStatus());
        }
    }

    /**
     * Re-evaluates both drop flags of every row from the stored drop values against the new
     * threshold, then rebuilds the status icons on the event dispatch thread, running inline when
     * already on it, since that step fires a table event.
     */
    public void updateInterfaceDropAlertConfig(TriggerConfig dropAlertConfig) {
        ValidationUtils.checkNull(dropAlertConfig);
        this.dropAlertConfig = dropAlertConfig;
        for (LanTrunkTableModelBean bean : selectedBeans.values()) {
            bean.hasIfDropIn = hasDrops(bean.inDrops);
            bean.hasIfDropOut = hasDrops(bean.outDrops);
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                refreshStatusIcons();
            }
        };
        if(SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Recomputes each row's status from its stored flags and fires an update covering all rows but
     * only the interface name column, where the status icon is drawn.
     */
    public void refreshStatusIcons() {
        for(LanTrunkTableModelBean bean : selectedBeans.values()) {
            bean.statusInterfaceNamePair = new InterfaceNameAndStatus(
                    bean.statusInterfaceNamePair.getInterfaceName(),
                    getInterfaceStatus(bean.statusInterfaceNamePair.getInterfaceName(),
                            bean.hasIfDropIn, bean.hasIfDropOut, bean.isOperational));
        }
        fireTableChanged(new TableModelEvent(this,
                0, selectedBeans.size() - 1, LanTrunkTableColumn.INTERFACE_NAME.ordinal()));
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        LanTrunkTableColumn column = LanTrunkTableColumn.values()[columnIndex];
        switch (column) {
            case INTERFACE_NAME:
            case VLANS:
            case TRUST:
            case CONNECTED_DEVICE:
            case CONNECTED_INTERFACE:
                return String.class;
            case IN_BANDWIDTH:
            case OUT_BANDWIDTH:
                return Float.class;
            case IN_DROPS:
            case OUT_DROPS:
                return Float.class;
        }
        return String.class;
    }

    @Override
    public void update(ModelEvent event) {

    }

    /**
     * Writes a header of column names and then one line per row, values in string mode, UTF-8
     * encoded with the platform line separator. A value containing a comma is wrapped in double
     * quotes. An IOException is shown to the user in an error dialog rather than thrown.
     */
    protected void saveData(Window parent, File file) {
        try (OutputStream out = new FileOutputStream(file);
             Writer writer = new OutputStreamWriter(out, "utf-8")) {
            String lf = System.getProperty("line.separator");

            for (int c = 0; c < getColumnCount(); c++) {
                writer.write(getColumnName(c));
                if (c < getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            writer.write(lf);
            List<LanTrunkTableModelBean> list = new ArrayList<LanTrunkTableModelBean>();
            list.addAll(selectedBeans.values());
            // The bound is the smaller of getRowCount, which is 0 without an interface
            // configuration, and the size of the snapshot taken just above.
            for (int r = 0; r < Math.min(getRowCount(), list.size()); r++) {
                for (int c = 0; c < getColumnCount(); c++) {
                    LanTrunkTableModelBean interfaceInfo = list.get(r);
                    LanTrunkTableColumn column = LanTrunkTableColumn.values()[c];
                    // Numeric values such as bandwidth Floats are written with their plain
                    // toString form.
                    String value = String.valueOf(getValueAt(column, interfaceInfo, true));
                    if (value.contains(",")) {
                        value = "\"" + value + "\"";
                    }
                    writer.write(value);
                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(),
                    "Save Data", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Mutable per-row holder whose fields the outer class reads and writes directly; one instance
     * per trunking port.
     */
    static class LanTrunkTableModelBean {

        private int ifIndex;
        private List<Integer> vlanIndexes;
        /**
         * Replaced with a new pair on every status change rather than modified.
         */
        private InterfaceNameAndStatus statusInterfaceNamePair;
        private String trust;
        private Float inBandwidth;
        private Float outBandwidth;
        /**
         * Drop and operational flags are nullable Booleans: null means no sample yet and is
         * treated as false by getInterfaceStatus.
         */
        private Boolean hasIfDropIn;
        private Boolean hasIfDropOut;
        private Boolean isOperational;
        /**
         * Latest discard rates, kept so a new alert threshold can be applied without waiting for
         * another sample.
         */
        private Float inDrops;
        private Float outDrops;
        private String connectedDevice;
        private String connectedInterface;

    }

}
