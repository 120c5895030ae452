/*
 * Serves flow entries as a JIDE tree table whose columns come from a flex template and whose rows
 * are built from one of several stored datasets. setFlexTemplate and setNestedFlexTemplate fill
 * the two field lists that every row is handed, and setFlexTemplate also fires a table structure
 * change. Each dataset is stored under the list of sort elements it was fetched for. rebuildRows
 * picks the first dataset whose key contains every element of the active sort list and turns each
 * entry into a FlexExpandableRow for setOriginalRows. When the template has an IP address column,
 * a listener on IP address properties fires a table data change if mapping, blacklist or VSOM
 * preferences are on.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.FlexTableFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is for Netflow
 */
public class FlexTreeTableModel extends TreeTableModel<ExpandableRow> implements FlexEntryTableModel {

    // Not thread safe
    private FlexFlowTemplateConfiguration templateConfig;
    /**
     * Template for the nested field list, which each row receives alongside the column fields.
     */
    private FlexFlowTemplateConfiguration nestedTemplateConfig;
    /**
     * Index i of this list is column i, which is why getColumnCount and getColumnName read it
     * directly. setFlexTemplate refills it in place, so it is always the same list object.
     */
    private final List<FlexFlowTemplateField> fields = new ArrayList<>();
    private final List<FlexFlowTemplateField> nestedFields = new ArrayList<>();
    /**
     * List keys hash and compare by content, so a key list must not be changed after it is put.
     * Putting an equal key replaces the earlier dataset.
     */
    private HashMap<List<InfoElementId>, List<SystemFlexEntry>> sortedData = new HashMap<>();
    private FlexFlowOptionsManager flexFlowOptionsManager;
    /**
     * The default sort is the single OUT_BYTES element. Arrays.asList gives a fixed-size list, so
     * the sort is changed by replacing the list, not by editing it.
     */
    private List<InfoElementId> sortByList = Arrays.asList(SnmpInfoElements.OUT_BYTES.getId());
    private FlexFlowTemplateFieldProcessing processing;
    private ClientServices services;
    private long startTime;
    private long endTime;
    /**
     * Optional column titles by element id. getColumnName falls back to the field's view name when
     * an id is absent or null.
     */
    private Map<InfoElementId, String> nameMap = new HashMap<>();
    private List<SystemFlexEntry> currentTableEntries = new ArrayList<>();
    private FlexTableFilter filter;
    /**
     * Created once on demand and reused across template changes, so adding and removing it refer
     * to the same object.
     */
    private IpAddressPropertiesChangeListener propListener;
    private boolean sortAscending = false;

    public FlexTreeTableModel(FlexFlowTemplateFieldProcessing processing, ClientServices services) {
        super();
        this.processing = processing;
        this.services = services;
    }

    @Override
    public int getColumnCount() {
        return fields.size();
    }

    @Override
    public String getColumnName(int column) {
        FlexFlowTemplateField flexFlowTemplateField = fields.get(column);
        InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
        // A field with no element id, or with no entry in nameMap, keeps its template view name.
        // For example, a nameMap entry for OUT_BYTES renames only that column.
        if (infoElementId != null && nameMap.containsKey(infoElementId)) {
            return nameMap.get(infoElementId);
        }
        return flexFlowTemplateField.getViewName();
    }

    /**
     * HashMap iteration order is unspecified, so when two stored keys both contain the sort
     * elements, either one may be shown. With no match, the table gets an empty row list.
     */
    private void rebuildRows() {
        ArrayList<FlexExpandableRow> rows = new ArrayList<>();
        for (Map.Entry<List<InfoElementId>, List<SystemFlexEntry>> mapEntry : sortedData.entrySet()) {
            // For example, with sort [A] a key [A, B] qualifies, and a key [B] is skipped.
            if (!mapEntry.getKey().containsAll(sortByList)) {
                continue;
            }
            currentTableEntries = mapEntry.getValue();
            List<SystemFlexEntry> entries = mapEntry.getValue();
            // A dataset stored as null adds no rows, but the break below still ends the search at
            // this key.
            if (entries != null) {
                for (SystemFlexEntry nfSystemFlexEntry : entries) {
                    FlexExpandableRow row = new FlexExpandableRow(nfSystemFlexEntry, fields, nestedFields,
                            flexFlowOptionsManager, processing, services);
                    rows.add(row);
                }
            }
            break;
        }
        // This runs even when nothing matched, so a sort with no dataset clears the table.
        setOriginalRows(rows);
    }

    /**
     * @return Column index for the given field, or null if the template has no such field
     */
    public Integer getColumnIndex(InfoElementId infoElementId) {
        // Needs setFlexTemplate to have run first, because templateConfig is null until then.
        FlexFlowTemplateField flexFlowTemplateField = templateConfig.getFlexFlowTemplateField(infoElementId);
        if (flexFlowTemplateField != null) {
            return fields.indexOf(flexFlowTemplateField);
        }
        return null;
    }

    @Override
    public void setFlexTemplate(FlexFlowTemplateConfiguration templateConfig) {
        this.templateConfig = templateConfig;
        fields.clear();
        fields.addAll(templateConfig.getFlexFlowTemplateFields());

        // Listen for changes to ip address properties -- fire a data changed event on the table
        // if this data set contains values that could have different properties
        boolean ipFieldPresent = false;
        for (FlexFlowTemplateField field : fields) {
            // This is an exact class match, so a return type that is a subclass of FFIpAddress
            // does not count.
            if (field.getReturnType() == FFIpAddress.class) {
                ipFieldPresent = true;
                break;
            }
        }
        if (ipFieldPresent) {
            if (propListener == null) {
                propListener = new IpAddressPropertiesChangeListener() {
                    @Override
                    public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
                        // Preferences are read on each event, so changing them takes effect
                        // without a new template. With all three off, property changes leave the
                        // table alone.
                        ClientPreferences pref = services.getClientPreferences();
                        boolean useIpMapping = pref.getGeneralBooleanPreference("useIpMapping");
                        boolean useIpBlacklist = pref.getGeneralBooleanPreference("useIpBlacklist");
                        boolean useVsomMapping = pref.getGeneralBooleanPreference("useVsomMapping");
                        if (useIpBlacklist || useIpMapping || useVsomMapping) {
                            fireTableDataChanged();
                        }
                    }
                };
            }
            services.getIpAddressProperties().addChangeListener(propListener);
        } else if (propListener != null) {
            services.getIpAddressProperties().removeChangeListener(propListener);
        }

        // The column count and names may differ from the previous template, so the table must
        // rebuild its columns.
        fireTableStructureChanged();
    }

    @Override
    public FlexFlowTemplateConfiguration getFlexTemplate() {
        return templateConfig;
    }

    @Override
    public void setNestedFlexTemplate(FlexFlowTemplateConfiguration templateConfig) {
        // Unlike setFlexTemplate, this fires no table event and rebuilds no rows.
        this.nestedTemplateConfig = templateConfig;
        nestedFields.clear();
        nestedFields.addAll(templateConfig.getFlexFlowTemplateFields());
    }

    @Override
    public FlexFlowTemplateConfiguration getNestedFlexTemplate() {
        return nestedTemplateConfig;
    }

    @Override
    public void addDataset(InfoElementId sort, FlexFlowOptionsManager flexFlowOptionsManager, List<SystemFlexEntry> entries) {
        // A single sort element becomes a one-element key. That key qualifies only for an active
        // sort made of just that element.
        addDataset(Arrays.asList(sort), flexFlowOptionsManager, entries);
    }

    @Override
    public void addDataset(List<InfoElementId> sortOptions, FlexFlowOptionsManager flexFlowOptionsManager,
                           List<SystemFlexEntry> entries) {
        // One options manager is kept for all datasets. Rows rebuilt later from an older dataset
        // also receive the manager from the latest call.
        this.flexFlowOptionsManager = flexFlowOptionsManager;
        sortedData.put(sortOptions, entries);
        // Rows are rebuilt only when every element of the current sort is in the new key. Other
        // datasets wait for a later setSortByOptions.
        if (sortByList == null || !sortOptions.containsAll(sortByList)) {
            return;
        }
        // rebuildRows scans every stored key, so an earlier qualifying key may be shown instead of
        // these entries.
        currentTableEntries = entries;
        rebuildRows();
    }

    @Override
    public void clearDatasets() {
        // Only stored datasets are dropped. Rows already built stay until the next rebuild.
        sortedData.clear();
    }

    @Override
    public InfoElementId getSortBy() {
        // Returns the first element of the active sort, and throws if an empty list was set as the
        // sort options.
        return sortByList.get(0);
    }

    @Override
    public void setSortBy(InfoElementId sort) {
        setSortByOptions(Arrays.asList(sort));
    }

    @Override
    public List<InfoElementId> getSortByOptions() {
        return sortByList;
    }

    @Override
    public void setSortByOptions(List<InfoElementId> sortOptions) {
        // A null list is ignored, so sortByList never becomes null after construction.
        if (sortOptions == null) return;
        // Returns early when the new options are a subset of the current ones. For example,
        // current [A, B] with new [A] keeps [A, B].
        if (sortByList != null && sortByList.containsAll(sortOptions)) {
            return;
        }
        sortByList = sortOptions;
        boolean foundSortOptions = false;
        for (Map.Entry<List<InfoElementId>, List<SystemFlexEntry>> mapEntry : sortedData.entrySet()) {
            if (mapEntry.getKey().containsAll(sortOptions)) {
                currentTableEntries = mapEntry.getValue();
                break;
            }
        }
        if (!foundSortOptions) {
            currentTableEntries = new ArrayList<>();
        }
        // rebuildRows repeats the key search and sets currentTableEntries from the dataset it
        // picks.
        rebuildRows();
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
        return startTime;
    }

    @Override
    public void setDataStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getDataEndTime() {
        return endTime;
    }

    @Override
    public void setDataEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public void enableFilter(boolean enabled) {

    }

    @Override
    public Map<InfoElementId, String> getFieldNameMap() {
        // Returns the live map, so edits through it change the titles that getColumnName reads
        // later.
        return nameMap;
    }

    @Override
    public void setFieldNameMap(Map<InfoElementId, String> nameMap) {
        // The map is cleared before copying, so passing this model's own map from getFieldNameMap
        // leaves it empty.
        this.nameMap.clear();
        this.nameMap.putAll(nameMap);
    }

    @Override
    public SystemFlexEntry getEntryAt(int row) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    @Override
    public void setFilter(FlexTableFilter filter) {
        this.filter = filter;
    }
}
