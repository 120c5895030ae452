/*
 * Backs a Swing table of flow records whose columns are template fields and whose rows are flow
 * entries, and resolves each cell through NFEntryUtil. Subclasses supply the column fields through
 * setFields, and the field name map can rename their headers. setNetflowEntries replaces the rows
 * and resets a per-cell value cache that getValueAt fills lazily, but it fires no table event, so
 * the caller must fire one afterwards. The shared template configuration, options manager and
 * field processing object are passed into every value lookup.
 */
package com.melritix.lanet.client.core.netflow.flex;

import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableUtils;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Table Model to be set for sorting, viewing netflow entries.
 */
public abstract class AbstractFlexFlowTableModel extends AbstractTableModel implements StyleTableModel, ExportableCsvTableModel {
    /**
     * Column definitions in display order; getColumnClass, getColumnName and both value getters
     * index into this list by column index.
     */
    private final List<FlexFlowTemplateField> fields = new ArrayList<>();
    /**
     * Header overrides keyed by info element; getColumnName prefers an entry here over the field's
     * own view name.
     */
    private Map<InfoElementId, String> nameMap = new HashMap<>();
    /**
     * Lazily filled cell cache sized numRow by numCol; a cell left null is recomputed on every
     * read.
     */
    private Object[][] cachedValues;

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;

    private final List<NetFlowEntry> netflowEntries = new ArrayList<>();
    private final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();

    /**
     * Template configuration whose field count sets getColumnCount and which is passed to every
     * value lookup.
     */
    private FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;
    /**
     * Options manager passed into value lookups; it stays null until setNetflowEntries runs.
     */
    private FlexFlowOptionsManager flexFlowOptionsManager;

    /**
     * Cache bounds: numRow is the entry count and numCol is the number of distinct info elements
     * across all entry templates, both set in setNetflowEntries.
     */
    private int numRow = 0;
    private int numCol = 0;

    /**
     * Creates a new flex flow table model with a FlexFlowTemplateConfiguration
     * and no client services.
     *
     * @param flexFlowTemplateConfiguration template configuration of the table
     */
    public AbstractFlexFlowTableModel(FlexFlowTemplateConfiguration flexFlowTemplateConfiguration) {
        this(null, flexFlowTemplateConfiguration);
    }

    public AbstractFlexFlowTableModel(ClientServices clientServices, FlexFlowTemplateConfiguration flexFlowTemplateConfiguration) {
        ValidationUtils.checkNull(flexFlowTemplateConfiguration);

        this.clientServices = clientServices;
        this.flexFlowTemplateConfiguration = flexFlowTemplateConfiguration;
    }

    public void setFlexFlowTemplateConfiguration(FlexFlowTemplateConfiguration flexFlowTemplateConfiguration) {
        this.flexFlowTemplateConfiguration = flexFlowTemplateConfiguration;
    }

    public FlexFlowTemplateConfiguration getCurrentFlexFlowConfiguration() {
        return flexFlowTemplateConfiguration;
    }

    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    protected FlexFlowTemplateFieldProcessing getFlexFlowFieldProcessing() {
        return process;
    }

    @Override
    public int getRowCount() {
        return netflowEntries.size();
    }

    @Override
    public int getColumnCount() {
        // The count comes from the configuration, not from the fields list, so the two should be
        // kept the same size.
        return flexFlowTemplateConfiguration.getFieldCount();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        FlexFlowTemplateField column = fields.get(columnIndex);
        return column.getReturnType();
    }

    @Override
    public String getColumnName(int column) {
        // Indexes past the fields list yield null instead of throwing.
        if (column < fields.size()) {
            FlexFlowTemplateField flexFlowTemplateField = fields.get(column);
            InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
            if (infoElementId != null && nameMap.containsKey(infoElementId)) {
                return nameMap.get(infoElementId);
            }
            return flexFlowTemplateField.getViewName();
        }

        return null;
    }

    public UUID getFlowIdAt(int rowIndex) {
        NetFlowEntry entry = netflowEntries.get(rowIndex);
        return entry.getId();
    }

    public NetFlowEntry getFlowAtRowIndex(int rowIndex) {
        // Returns null past the last row; a negative index still throws.
        if (rowIndex >= netflowEntries.size()) {
            return null;
        }

        NetFlowEntry entry = netflowEntries.get(rowIndex);
        return entry;
    }

    /**
     * Linear scan in model order that returns the first entry with an equal id, or -1 when none
     * matches.
     */
    public int getRowIndexFor(UUID flowId) {
        for (int i = 0; i < netflowEntries.size(); i++) {
            NetFlowEntry entry = netflowEntries.get(i);

            if (entry.getId().equals(flowId)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Serves from the cache only when the cell lies inside the cached bounds and was filled
        // before.
        if (rowIndex < this.numRow && columnIndex < this.numCol
                && this.cachedValues[rowIndex][columnIndex] != null) {
            return this.cachedValues[rowIndex][columnIndex];
        }

        // Works on a copy of the entries, so the row check and the read below see the same list.
        ArrayList<NetFlowEntry> list = new ArrayList<>(this.netflowEntries);

        if (rowIndex >= list.size()) {
            return null;
        }

        NetFlowEntry entry = list.get(rowIndex);
        FlexFlowTemplateField column = this.fields.get(columnIndex);

        Object valueAt = getValueAt(column, entry);
        // Cells outside the cache bounds are computed on every call and never stored.
        if (rowIndex < this.numRow && columnIndex < this.numCol) {
            this.cachedValues[rowIndex][columnIndex] = valueAt;
        }
        return valueAt;
    }

    /**
     * Text form of a cell, rendered with the US locale; all four resolvers come from
     * clientServices, so the model must be built with the two-argument constructor.
     */
    public String getStringValueAt(int rowIndex, int columnIndex) {
        ArrayList<NetFlowEntry> list = new ArrayList<>(this.netflowEntries);
        NetFlowEntry netFlowEntry = list.get(rowIndex);
        FlexFlowTemplateField column = this.fields.get(columnIndex);

        return NFEntryUtil.getStringValueAt(
                Locale.US,
                column,
                netFlowEntry,
                getFlexFlowOptionsManager(),
                getFlexFlowFieldProcessing(),
                getCurrentFlexFlowConfiguration(),
                clientServices.getCustomApplicationResolver(),
                clientServices.getPortAssignmentsManager(),
                clientServices.getClientPreferences(),
                clientServices.getIpAddressProperties());
    }

    public FlexFlowTemplateField getFlexFlowTemplateFieldFor(int colIndex) {
            // Returns null for a negative index, an empty field list or an index past the end, so
            // callers such as header tooltips can probe any column.
            if (colIndex > -1 && !fields.isEmpty()) {
                    if (colIndex < fields.size() ) {
                            return fields.get(colIndex);
                    }
            }

            return null;
    }

    /**
     * Resolves a field for one entry; a device serial result is replaced by device information
     * looked up through the client services.
     */
    public Object getValueAt(FlexFlowTemplateField fieldx, NetFlowEntry entry) {
        Object value = NFEntryUtil.getValueAt(fieldx, entry, flexFlowOptionsManager, flexFlowTemplateConfiguration,
                process, clientServices.getCustomApplicationResolver(), clientServices.getPortAssignmentsManager());

        if (value instanceof DeviceSerial) {
            return FlexTableUtils.getDeviceInfo(clientServices, (DeviceSerial) value);
        }
        return value;
    }

    /**
     * Replaces all rows and rebuilds an empty cache. Example: three entries whose templates are
     * {A,B}, {B,C} and {A} give numRow 3 and numCol 3 (A, B, C), so the cache is 3 by 3.
     */
    public void setNetflowEntries(FlexFlowOptionsManager flexFlowOptionsManager, List<NetFlowEntry> entries) {
        this.flexFlowOptionsManager = flexFlowOptionsManager;
        netflowEntries.clear();
        netflowEntries.addAll(entries);

        this.numRow = entries.size();
        // Reset before the template scan so numCol never holds the count from the previous data.
        this.numCol = 0;

        Set<InfoElementId> infoElementIds = new HashSet<>();
        for (NetFlowEntry entry : entries) {
            infoElementIds.addAll(entry.getTemplate());
        }

        this.numCol = infoElementIds.size();
        this.cachedValues = new Object[numRow][numCol];
    }

    /**
     * Marks a set of rows as similar to the selected row (that is, marked with
     * a special background color).
     *
     * @param similarFlows IDs of all rows similar to the selected row.
     */
    public abstract void setSimilarFlows(List<UUID> similarFlows);

    /**
     * Clears any flows that are similar to the selected flow.
     */
    public abstract void clearSimilarFlows();

    public ClientServices getClientServices() {
        return clientServices;
    }

    protected List<NetFlowEntry> getNetFlowEntries() {
        return netflowEntries;
    }

    /**
     * Copies the map, so later changes to the caller's map do not reach this model.
     */
    public void setFieldNameMap(Map<InfoElementId, String> nameMap) {
        this.nameMap.clear();
        this.nameMap.putAll(nameMap);
    }

    /**
     * Replaces the column fields in place; the list object stays the same, so getFields keeps
     * returning the live list.
     */
    protected void setFields(List<FlexFlowTemplateField> fields) {
        this.fields.clear();
        this.fields.addAll(fields);
    }

    protected List<FlexFlowTemplateField> getFields() {
        return fields;
    }
}
