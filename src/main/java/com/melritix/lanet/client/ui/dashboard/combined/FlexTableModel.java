/*
 * Serves as a Swing table model that shows one of several stored datasets of flow entries, with
 * columns taken from a flex template configuration. Each dataset is keyed by the list of sort
 * options it was produced for. addDataset stores a dataset and shows it at once when it fits the
 * current sort options, while setSortByOptions and enableFilter pick the shown list again from the
 * stored ones through filterEntries, passing it through the optional filter. Cell values come from
 * NFEntryUtil for NetFlowEntry aggregates and from FlexEntryUtil otherwise. Device serials become
 * device info, and serial/interface pairs become interface descriptions. The column count stays
 * zero until setFlexTemplate fills the field list, which also manages a listener that redraws rows
 * when IP address preferences change.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.qos.report.QosReportingUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.FlexTableFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class FlexTableModel extends AbstractTableModel implements
        FlexEntryTableModel {

    /**
     * Columns in template order; a column index is a position in this list, and setFlexTemplate
     * replaces its contents wholesale.
     */
    private final List<FlexFlowTemplateField> fields = new ArrayList<>();
    private final ClientServices services;
    private FlexFlowTemplateConfiguration templateConfig;
    /**
     * Datasets keyed by the sort-option list they were produced for; adding a dataset under an
     * equal key replaces the earlier list, and keys compare as ordered lists.
     */
    private HashMap<List<InfoElementId>, List<SystemFlexEntry>> sortedData = new HashMap<List<InfoElementId>, List<SystemFlexEntry>>();
    private FlexFlowOptionsManager flexFlowOptionsManager;
    /**
     * Default sort is OUT_BYTES alone; setSortByOptions ignores null, so this list is only ever
     * replaced by non-null lists.
     */
    private List<InfoElementId> sortByList = Arrays
            .asList(SnmpInfoElements.OUT_BYTES.getId());
    private FlexFlowTemplateFieldProcessing processing;
    private long startTime;
    private long endTime;
    /**
     * Display names that override template view names by info element id; getColumnName consults
     * it before the view name.
     */
    private Map<InfoElementId, String> nameMap = new HashMap<InfoElementId, String>();
    /**
     * Rows currently shown; with no filter set this is the very list stored in sortedData, not a
     * copy.
     */
    private List<SystemFlexEntry> currentTableEntries = new ArrayList<SystemFlexEntry>();
    private FlexTableFilter filter;
    private IpAddressPropertiesChangeListener propListener;
    /**
     * Passed to the filter on every filtering; changing it through enableFilter filters again at
     * once.
     */
    private boolean filterEnabled;

    /**
     * Only stored and returned; nothing in this model uses it to pick or order rows.
     */
    private boolean sortAscending = false;

    public FlexTableModel(FlexFlowTemplateFieldProcessing processing,
            ClientServices services) {
        this.processing = processing;
        this.services = services;
    }

    public FlexFlowTemplateField getFlexFlowTemplateField(int columnIndex) {
        return fields.get(columnIndex);
    }

    @Override
    public String getColumnName(int column) {
        // An out-of-range column gives null here, while getColumnClass and getValueAt index the
        // list directly and throw instead.
        if (fields.size() <= column) {
            return null;
        }
        FlexFlowTemplateField flexFlowTemplateField = fields.get(column);
        InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
        if (infoElementId != null && nameMap.containsKey(infoElementId)) {
            return nameMap.get(infoElementId);
        } else {
            return flexFlowTemplateField.getViewName();
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        FlexFlowTemplateField column = fields.get(columnIndex);
        return column.getReturnType();
    }

    @Override
    public int getRowCount() {
        return currentTableEntries.size();
    }

    @Override
    public int getColumnCount() {
        return fields.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        final SystemFlexEntry entry = currentTableEntries.get(rowIndex);
        final FlexDataEntry flexDataEntry = entry.getAggregateEntry();

        final FlexFlowTemplateField templateField = fields.get(columnIndex);
        // NetFlowEntry aggregates are read with the template configuration, processing and
        // application and port resolvers; any other entry uses the legacy lookup, which needs only
        // the options manager.
        if ((flexDataEntry instanceof NetFlowEntry)) {
            Object value = NFEntryUtil.getValueAt(templateField, (NetFlowEntry) flexDataEntry, flexFlowOptionsManager, templateConfig, processing, services.getCustomApplicationResolver(), services.getPortAssignmentsManager());

            // A device serial is shown as the DeviceInfo or historical info that FlexTableUtils
            // finds, or null when neither exists.
            if (value instanceof DeviceSerial) {
                return FlexTableUtils.getDeviceInfo(services, (DeviceSerial) value);
            } else {
                return value;
            }
        } else {
            Object value = FlexEntryUtil.getValueAtLegacy(templateField, flexDataEntry, flexFlowOptionsManager);
            if (value instanceof DeviceSerial) {
                return FlexTableUtils.getDeviceInfo(services, (DeviceSerial) value);
            } else if (value instanceof MutablePair<?, ?>) {
                @SuppressWarnings("unchecked")
                MutablePair<DeviceSerial, String> pair = (MutablePair<DeviceSerial, String>) value;
                return getInterfaceDescription(pair);
            }
            return value;
        }
    }

    public List<String> getColumnNames() {
        List<String> columnNames = new ArrayList<String>();
        for (int i = 0; i < getColumnCount(); i++) {
            columnNames.add(getColumnName(i));
        }
        return columnNames;
    }

    /**
     * Text form of a cell, built only from the legacy lookup whatever the entry type, with device
     * serials reduced to a host or system name.
     */
    public String getStringValueAt(int rowIndex, int columnIndex) {
        SystemFlexEntry entry = currentTableEntries.get(rowIndex);
        FlexDataEntry flexDataEntry = entry.getAggregateEntry();

        FlexFlowTemplateField templateField = fields.get(columnIndex);
        Object value = FlexEntryUtil.getValueAtLegacy(templateField,
                flexDataEntry, flexFlowOptionsManager);
        if (value instanceof DeviceSerial) {
            Object deviceObject = FlexTableUtils.getDeviceInfo(services,
                    (DeviceSerial) value);
            // A live device gives its host name or address, a historical one its system name, and
            // an unknown serial (null lookup) gives an empty string.
            if (deviceObject instanceof DeviceInfo) {
                return ((DeviceInfo) deviceObject).getHostNameOrAddress();
            } else if (deviceObject instanceof HistoricalDeviceInfo2) {
                return ((HistoricalDeviceInfo2) deviceObject)
                        .getDeviceSystemName();
            } else {
                return "";
            }
        } else if (value instanceof MutablePair<?, ?>) {
            @SuppressWarnings("unchecked")
            MutablePair<DeviceSerial, String> pair = (MutablePair<DeviceSerial, String>) value;
            return getInterfaceDescription(pair);
        } else if (value instanceof FlexFlowFieldValue<?, ?>) {
            FlexFlowFieldValue<?, ?> fieldValue = (FlexFlowFieldValue<?, ?>) value;
            // The field's own formatter with Locale.US, so the text does not depend on the default
            // locale.
            return templateField.getViewComponents().getDisplayFormatter()
                    .getDisplayString(fieldValue, Locale.US);
        } else {
            return value == null ? "" : value.toString();
        }
    }

    /**
     * Looks up the interface description for the pair's device serial and interface name through
     * the hierarchy monitor model.
     */
    private String getInterfaceDescription(
            MutablePair<DeviceSerial, String> serialInterfaceNamePair) {
        HierarchyMonitorModel monitorModel = services
                .getHierarchyMonitorModel();
        DeviceSerial deviceSerial = serialInterfaceNamePair.getFirst();
        String interfaceName = serialInterfaceNamePair.getSecond();
        return QosReportingUtils.getInterfaceDescription(monitorModel,
                deviceSerial, interfaceName);
    }

    /**
     * Shows the first stored dataset whose key contains every current sort option, filtered if a
     * filter is set. Example: with sort options [A] and stored keys [A, B] and [C], the [A, B]
     * dataset is shown. HashMap order decides which dataset wins when several keys qualify.
     */
    private void filterEntries() {
        boolean foundSortOptions = false;
        for (Map.Entry<List<InfoElementId>, List<SystemFlexEntry>> mapEntry : this.sortedData
                .entrySet()) {
            if (!mapEntry.getKey().containsAll(this.sortByList)) {
                continue;
            }
            if (filter == null) {
                this.currentTableEntries = mapEntry.getValue();
            } else {
                this.currentTableEntries = filter.filterEntries(
                        mapEntry.getValue(), this.filterEnabled,
                        flexFlowOptionsManager);
            }
            foundSortOptions = true;
            break;
        }

        // With no matching dataset the table goes empty rather than keeping the previous rows.
        if (!foundSortOptions) {
            this.currentTableEntries = new ArrayList<SystemFlexEntry>();
        }

        // Fired on every call, even when the chosen list did not change.
        this.fireTableDataChanged();
    }

    /**
     * Gives null when no template is set or the id has no template field, and -1 when indexOf does
     * not find the field in the column list.
     */
    public Integer getColumnIndex(InfoElementId infoElementId) {
        if (this.templateConfig != null) {
            FlexFlowTemplateField flexFlowTemplateField = this.templateConfig
                    .getFlexFlowTemplateField(infoElementId);
            if (flexFlowTemplateField != null) {
                return this.fields.indexOf(flexFlowTemplateField);
            }
        }
        return null;
    }

    @Override
    public void setFlexTemplate(FlexFlowTemplateConfiguration templateConfig) {
        this.templateConfig = templateConfig;
        this.fields.clear();
        this.fields.addAll(templateConfig.getFlexFlowTemplateFields());
        // An IP-address column makes the model depend on IP address properties, which decides
        // below whether the change listener is attached.
        boolean ipFieldPresent = false;
        for (FlexFlowTemplateField field : this.fields) {
            if (field.getReturnType() == FFIpAddress.class) {
                ipFieldPresent = true;
                break;
            }
        }
        if (ipFieldPresent) {
            // The listener is created once and kept, so later template changes add or remove the
            // same instance.
            if (propListener == null) {
                propListener = new IpAddressPropertiesChangeListener() {

                    @Override
                    public void addressPropertiesChanged(
                            IpAddressPropertiesChangeEvent event) {
                        ClientPreferences preferences = services
                                .getClientPreferences();
                        boolean useIpMapping = preferences
                                .getGeneralBooleanPreference("useIpMapping");
                        boolean useIpBlacklist = preferences
                                .getGeneralBooleanPreference("useIpBlacklist");
                        boolean useVsomMapping = preferences
                                .getGeneralBooleanPreference("useVsomMapping");
                        // Rows are redrawn only when at least one of the three preferences is on;
                        // with all off the event is ignored.
                        if (useIpBlacklist || useIpMapping || useVsomMapping) {
                            FlexTableModel.this.fireTableDataChanged();
                        }
                    }

                };
            }
            // Registered on every call whose template has an IP column, not only the first.
            services.getIpAddressProperties().addChangeListener(propListener);
        } else if (propListener != null) {
            services.getIpAddressProperties().removeChangeListener(propListener);
        }
        // Tells listeners the columns changed, since the field list was just replaced.
        fireTableStructureChanged();
    }

    @Override
    public FlexFlowTemplateConfiguration getFlexTemplate() {
        return this.templateConfig;
    }

    /**
     * Nested templates are not supported by this flat model; both nested accessors throw.
     */
    @Override
    public void setNestedFlexTemplate(
            FlexFlowTemplateConfiguration templateConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FlexFlowTemplateConfiguration getNestedFlexTemplate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addDataset(InfoElementId sort, FlexFlowOptionsManager flexFlowOptionsManager, List<SystemFlexEntry> entries) {
        this.addDataset(Arrays.asList(sort), flexFlowOptionsManager, entries);
    }

    @Override
    public void addDataset(List<InfoElementId> sortOptions, FlexFlowOptionsManager flexFlowOptionsManager, List<SystemFlexEntry> entries) {
        // Each dataset overwrites the options manager, so the latest one is used for every cell
        // lookup and filtering afterwards.
        this.flexFlowOptionsManager = flexFlowOptionsManager;
        this.sortedData.put(sortOptions, entries);
        // Shown at once only if all of the dataset's options are in the current sort list, the
        // reverse of the test in filterEntries. Example: with sort options [A], a dataset keyed
        // [A] is shown now, but one keyed [A, B] is only stored until filterEntries picks it.
        if (this.sortByList != null && this.sortByList.containsAll(sortOptions)) {
            if (filter == null) {
                this.currentTableEntries = entries;
            } else {
                this.currentTableEntries = filter.filterEntries(entries, this.filterEnabled, this.flexFlowOptionsManager);
            }
            this.fireTableDataChanged();
        }
    }

    @Override
    public void clearDatasets() {
        // Shown rows are left in place and no event is fired, so the table keeps its rows until
        // the next addDataset or filterEntries.
        this.sortedData.clear();
    }

    @Override
    public InfoElementId getSortBy() {
        // The first sort option stands for the whole list.
        return this.sortByList == null ? null : this.sortByList.get(0);
    }

    @Override
    public void setSortBy(InfoElementId sort) {
        setSortByOptions(Arrays.asList(sort));
    }

    @Override
    public List<InfoElementId> getSortByOptions() {
        return this.sortByList;
    }

    @Override
    public void setSortByOptions(List<InfoElementId> sortOptions) {
        if (sortOptions == null) {
            return;
        }
        // Filters again only when some new option is missing from the current list. Example:
        // current [A, B] and new [A] changes nothing, and the list stays [A, B].
        if (this.sortByList == null || !this.sortByList.containsAll(sortOptions)) {
            this.sortByList = sortOptions;
            filterEntries();
        }
    }

    @Override
    public boolean getSortAscending() {
        return sortAscending;
    }

    @Override
    public void setSortAscending(boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    @Override
    public long getDataStartTime() {
        return this.startTime;
    }

    @Override
    public void setDataStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getDataEndTime() {
        return this.endTime;
    }

    @Override
    public void setDataEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public Map<InfoElementId, String> getFieldNameMap() {
        return nameMap;
    }

    @Override
    public void setFieldNameMap(Map<InfoElementId, String> nameMap) {
        // Copies the entries into the model's own map, so later edits to the caller's map have no
        // effect; getFieldNameMap hands out this internal map itself.
        this.nameMap.clear();
        this.nameMap.putAll(nameMap);
    }

    @Override
    public SystemFlexEntry getEntryAt(int row) {
        return currentTableEntries.get(row);
    }

    @Override
    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    @Override
    public void setFilter(FlexTableFilter filter) {
        // Shown rows are not filtered again here; the filter takes effect at the next addDataset
        // or filterEntries.
        this.filter = filter;
    }

    @Override
    public void enableFilter(boolean enabled) {
        this.filterEnabled = enabled;
        filterEntries();
    }

}
