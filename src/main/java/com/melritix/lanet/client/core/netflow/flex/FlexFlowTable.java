/*
 * Shows flow records from an AbstractFlexFlowTableModel in a sortable, single-selection table and
 * keeps a chosen flow across data reloads. updateTemplateConfiguration rebuilds the columns, loads
 * new rows and fires a data change; the model listener answers that change by running
 * setupTableColumns, which restores widths saved beforehand. Selecting a row marks every flow
 * similar to it in the model and notifies FlexFlowTableSelectionListener instances, while
 * updatingTableStructure mutes selection handling during a rebuild. After a reload the earlier
 * selection is found again by similarity, because the new entries are different objects.
 */
package com.melritix.lanet.client.core.netflow.flex;

import com.jidesoft.grid.DefaultTableColumnWidthKeeper;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.NFEntryComparator;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows a list of flows.
 */
public class FlexFlowTable extends SortableTable implements ModelSubscriber {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long serialVersionUID = 4262150427440432460L;

    private final AbstractFlexFlowTableModel flexFlowTableModel;

    /**
     * Popup menu to show for right-click selections within the table.
     */
    protected JPopupMenu popup;
    /**
     * Selection listeners in registration order; addSelectionListener skips duplicates, so each is
     * notified at most once per selection.
     */
    private ArrayList<FlexFlowTableSelectionListener> listeners = new ArrayList<>();
    /**
     * Column widths keyed by header text, filled by saveColumnWidths just before a rebuild and
     * read by setupTableColumns.
     */
    private HashMap<String, Integer> columnWidths = new HashMap<>();

    /**
     * If table content is filtered, it is possible that the selected flow is
     * not displayed anymore due to filters. This field allows to hold the
     * selection.
     */
    private NetFlowEntry selectedEntry;

    /**
     * True while updateTemplateConfiguration runs; handleTableSelection returns at once while it
     * is set, so selection events from the rebuild are not treated as user choices.
     */
    private boolean updatingTableStructure;
    /**
     * Header overrides shared with the model; setupTableColumns needs them to find renamed columns
     * by name.
     */
    private Map<InfoElementId, String> nameMap;

    /**
     * Picks the technology type of a flow, falling back to the UNKNOWN definition, which
     * getSimilarEntries uses to choose how flows are compared.
     */
    private final FlowTechnologyTypeEntryMatcher matcher;

    /**
     * Creates a new table with the passed model.
     *
     * @param tableModel
     */
    public FlexFlowTable(AbstractFlexFlowTableModel tableModel) {
        super(tableModel);
        // The matcher is built before the model is checked, so a null model still fails at the
        // check, only after this step.
        matcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(),
                FlowTechnologyType.UNKNOWN.getDefinition());

        ValidationUtils.checkNull(tableModel);
        flexFlowTableModel = tableModel;
        initializeTable();
    }

    /**
     * Creates a new table with the passed model.
     *
     * @param tableModel
     */
    public FlexFlowTable(AbstractFlexFlowTableModel tableModel, IFilterableTableModel filterableTableModel) {
        // The table shows the filterable wrapper, while flexFlowTableModel keeps the raw model
        // that holds the flows; view rows must be mapped to model rows through getActualRowAt and
        // getSortedRowAt.
        super(filterableTableModel);
        matcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(),
                FlowTechnologyType.UNKNOWN.getDefinition());
        ValidationUtils.checkNull(tableModel);
        flexFlowTableModel = tableModel;
        initializeTable();
    }

    private void initializeTable() {
        setColumnAutoResizable(true);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setFillsViewportHeight(true);
        // Columns are set up while subsequent-column resizing is active, and only then is auto
        // resize turned off, so the widths set in setupTableColumns are applied under the first
        // mode.
        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setBackground(Color.white);

        setupTableColumns();
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        this.getTableHeader().setReorderingAllowed(true);
        setSortable(true);

        // Every selection change, including programmatic ones from selectFlow and clearSelection,
        // is routed to handleTableSelection.
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                handleTableSelection();
            }
        });

        flexFlowTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // A column of -1 means all columns changed, as fireTableDataChanged reports, so a
                // data reload also reapplies widths, renderers and identifiers.
                if (e.getColumn() == -1) {
                    setupTableColumns();
                }
            }
        });
        setTableColumnWidthKeeper(new DefaultTableColumnWidthKeeper());
    }

    @Override
    public String getTableHeaderToolTipText(int columnIndex) {
        // Tooltip text is the field description, otherwise the column name; it is null when the
        // model has no field at that index.
        FlexFlowTemplateField fftf = flexFlowTableModel.getFlexFlowTemplateFieldFor(columnIndex);

        if (fftf != null) {
            String descr = fftf.getDescription();
            if (descr != null) {
                return descr;
            } else {
                return getColumnName(columnIndex);
            }
        }
        return null;
    }

    protected void setupTableColumns() {
        // Sorts by the first column whenever the model has any column.
        if (flexFlowTableModel.getColumnCount() > 0) {
            sortColumn(0);
        }

        FlexFlowTemplateConfiguration flexFlowConfig = flexFlowTableModel.getCurrentFlexFlowConfiguration();

        // Columns are matched to template fields by header text, using the name map when it
        // renames the field and the view name otherwise.
        for (FlexFlowTemplateField fieldx : flexFlowConfig.getFlexFlowTemplateFields()) {
            final int colIndex;
            String colName = null;

            InfoElementId infoElementId = fieldx.getInfoElementId();
            if (infoElementId != null && nameMap != null && nameMap.containsKey(infoElementId)) {
                colName = nameMap.get(infoElementId);
                colIndex = flexFlowTableModel.findColumn(colName);
            } else {
                colName = fieldx.getViewName();
                colIndex = flexFlowTableModel.findColumn(colName);
            }

            // Fields with no column of that name, or whose column is not yet in the column model,
            // are skipped.
            if (colIndex == -1 || colIndex >= getColumnModel().getColumnCount()) {
                continue;
            }

            TableColumn column = getColumnModel().getColumn(colIndex);

            // New columns start 100 pixels wide unless a width was saved under the same header
            // text.
            int width = 100;

            Integer savedWidth = columnWidths.get(colName);
            if (savedWidth != null) {
                width = savedWidth;
            }

            column.setPreferredWidth(width);
            column.setCellRenderer(fieldx.getViewComponents().getCellRenderer());
            // The field itself becomes the column identifier, so the column can be traced back to
            // its field after it is moved.
            column.setIdentifier(fieldx);
        }
    }

    public NetFlowEntry getFlowAtRowIndex(int index) {
        return flexFlowTableModel.getFlowAtRowIndex(index);
    }

    private void handleTableSelection() {
        if (updatingTableStructure) {
            return;
        }

        ListSelectionModel selectionModel = getSelectionModel();
        int selectedIndex = selectionModel.getLeadSelectionIndex();

        // Earlier highlights are cleared on every selection event, including one that leaves no
        // row selected.
        flexFlowTableModel.clearSimilarFlows();

        if (selectedIndex != -1 && selectionModel.isSelectedIndex(selectedIndex)) {
            // Converts the view row to a model row; a negative result means nothing can be
            // resolved, and no listener is told.
            int actualIndex = getActualRowAt(selectedIndex);

            if (actualIndex >= 0) {
                NetFlowEntry entry = flexFlowTableModel.getFlowAtRowIndex(actualIndex);
                // The entry, its similar flows and the stored selection all come from the raw
                // model, so they hold while sorting or filtering moves the row in the view.
                List<NetFlowEntry> similarEntries = getSimilarEntries(entry);

                ArrayList<UUID> similarFlowIds = new ArrayList<>();
                for (NetFlowEntry currentEntry : similarEntries) {
                    similarFlowIds.add(currentEntry.getId());
                }

                flexFlowTableModel.setSimilarFlows(similarFlowIds);

                selectedEntry = flexFlowTableModel.getFlowAtRowIndex(actualIndex);

                repaint();

                UUID flowId = entry.getId();
                for (FlexFlowTableSelectionListener listener : listeners) {
                    listener.flowSelected(flowId);
                }
            }
        }
    }

    /**
     * Adds a selection listener to the table.
     *
     * @param listener
     */
    public void addSelectionListener(FlexFlowTableSelectionListener listener) {
        // Duplicate registrations are ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a selection listener from the table.
     *
     * @param listener
     */
    public void removeSelectionListener(FlexFlowTableSelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Makes the flow with the passed id selected.
     *
     * @param flowId ID of the flow to select.
     */
    public void selectFlow(UUID flowId) {
        // The model index is converted to the sorted view index before the selection moves; an
        // unknown id leaves the selection unchanged.
        int index = flexFlowTableModel.getRowIndexFor(flowId);
        if (index == -1) {
            return;
        }

        selectedEntry = flexFlowTableModel.getFlowAtRowIndex(index);

        int sortedRowIndex = getSortedRowAt(index);
        // Setting anchor and lead fires a selection event that reaches handleTableSelection unless
        // a rebuild is running.
        getSelectionModel().setAnchorSelectionIndex(sortedRowIndex);
        getSelectionModel().setLeadSelectionIndex(sortedRowIndex);
        // Highlights are cleared after the selection is set; the two-argument overload reapplies
        // them afterwards.
        flexFlowTableModel.clearSimilarFlows();
        scrollRowToVisible(sortedRowIndex);
    }

    public void selectFlow(UUID flowId, List<UUID> similarFlows) {
        selectFlow(flowId);
        // Applied after selectFlow because selectFlow clears the similar flows.
        flexFlowTableModel.setSimilarFlows(similarFlows);
    }

    /**
     * Gets the ID of the flow selected, or <code>null</code> if no flow is
     * selected.
     *
     * @return flow ID, or <code>null</code>
     */
    public UUID getSelectedFlow() {
        return selectedEntry == null ? null : selectedEntry.getId();
    }

    /**
     * Highlights all flows with the IDs in the passed list.
     *
     * @param flowIds list of IDs to highlight
     */
    public void highlightFlows(List<UUID> flowIds) {
        // The selection is cleared first, because its event runs handleTableSelection, which
        // clears similar flows; setting them afterwards keeps these highlights.
        clearSelection();
        flexFlowTableModel.setSimilarFlows(flowIds);
    }

    @Override
    public void update(ModelEvent event) {
    }

    @Override
    public void cleanUp() {
        // Removes all child components of the table.
        removeAll();
    }

    /**
     * Gets all flows in the table similar to the passed flow, as compared by
     * an {@link NFEntryComparator} for the flow's technology type.
     *
     * @param entry flow to compare
     * @return list of similar flows
     */
    public List<NetFlowEntry> getSimilarEntries(NetFlowEntry entry) {
        // Scans every model row, so the cost grows with the row count, and the result follows
        // model order, not the sorted view.
        NFEntryComparator comparator = new NFEntryComparator();

        // The technology type of the given flow decides how the comparator judges every row, so
        // the same flow can match different rows under another type.
        FlowTechnologyType flowTechType = matcher.getType(entry).getTechnologyType();

        ArrayList<NetFlowEntry> similarEntries = new ArrayList<>();

        // Loop through all table rows and add similar flows.
        for (int i = 0; i < flexFlowTableModel.getRowCount(); i++) {
            NetFlowEntry rowEntry = flexFlowTableModel.getFlowAtRowIndex(i);

            if (rowEntry != null && comparator.isEquals(entry, flowTechType, rowEntry)) {
                similarEntries.add(rowEntry);
            }
        }

        return similarEntries;
    }

    /**
     * Update the flex-flow template configuration.
     *
     * @param config flex-flow template configuration
     */
    public void updateTemplateConfigurationFlex(FlexFlowTemplateConfiguration config, FlexFlowOptionsManager flexFlowOptionsManager,
                                                List<FlexDataEntry> flexDataEntries) {
        List<NetFlowEntry> netFlowEntries = new ArrayList<>();
        // Each flex data entry is converted into a flow entry, keeping input order, before the
        // shared update path runs.
        for (FlexDataEntry flexDataEntry : flexDataEntries) {
            netFlowEntries.add(FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(flexDataEntry));
        }

        updateTemplateConfiguration(config, flexFlowOptionsManager, netFlowEntries);
    }

    /**
     * Update the flex-flow template configuration.
     * Replaces the previous table structure (if any) with one matching the flows provided.
     *
     * @param config flex-flow template configuration
     */
    public void updateTemplateConfiguration(FlexFlowTemplateConfiguration config, FlexFlowOptionsManager flexFlowOptionsManager,
                                            List<NetFlowEntry> entries) {
        updatingTableStructure = true;

        // The configuration is swapped first, because the column rebuild below reads its field
        // count.
        flexFlowTableModel.setFlexFlowTemplateConfiguration(config);

        // Any column drag in progress is dropped before the column model is replaced.
        getTableHeader().setDraggedColumn(null);

        // Widths are read while the old columns still exist, because createDefaultColumnsFromModel
        // discards them.
        saveColumnWidths();

        createDefaultColumnsFromModel();

        // Loads the rows and resets the model's cell cache; the model fires no event itself, which
        // is why the data change is fired just below.
        flexFlowTableModel.setNetflowEntries(flexFlowOptionsManager, entries);

        // This event reaches the model listener, which runs setupTableColumns and applies the
        // saved widths to the new columns.
        flexFlowTableModel.fireTableDataChanged();
        TableUtils.autoResizeAllColumns(this, true);
        repaint();

        // Runs while updatingTableStructure is still true, so the selection calls it makes do not
        // run handleTableSelection.
        restoreTableSelection();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
            }
        });

        // Selection handling resumes only after the restored selection is in place.
        updatingTableStructure = false;
    }

    /**
     * Save the column widths to reuse after configuration changes.
     */
    private void saveColumnWidths() {
        columnWidths.clear();

        JTableHeader tableHeader = getTableHeader();
        TableColumnModel columnModel = tableHeader.getColumnModel();

        for (int x = 0, y = columnModel.getColumnCount(); x < y; x++) {
            TableColumn tc = columnModel.getColumn(x);
            // Keyed by header text, the same key setupTableColumns uses for lookups, so a width
            // carries over only when a column keeps its header text.
            columnWidths.put(tc.getHeaderValue().toString(), tc.getWidth());
        }
    }

    protected LinkedHashMap<String, Boolean> getSortOrders() {
        // A linked map keeps the sort priority order; items whose column index is beyond the
        // current column count are left out.
        LinkedHashMap<String, Boolean> columnSortOrders = new LinkedHashMap<>();

        List<ISortableTableModel.SortItem> sortColumns = getSortableTableModel().getSortingColumns();

        for (ISortableTableModel.SortItem sortItem : sortColumns) {
            if (getColumnCount() > sortItem.column) {
                columnSortOrders.put(getColumnName(sortItem.column), sortItem.ascending);
            }
        }

        return columnSortOrders;
    }

    /**
     * Try to restore the previously selected flow (if any) in the table.
     * If no flow is selected or if the previously selected flow is not in the
     * table anymore, the selection is cleared.
     */
    private void restoreTableSelection() {
        // The stored entry belongs to the previous data set, so it is matched by similarity, not
        // by identity or id.
        if (selectedEntry != null) {
            // Try to restore the selection.
            List<NetFlowEntry> similiarEntries = getSimilarEntries(selectedEntry);

            if (!similiarEntries.isEmpty()) {
                // Retain similar entries.
                ArrayList<UUID> similarFlowIds = new ArrayList<>();
                for (NetFlowEntry entry : similiarEntries) {
                    similarFlowIds.add(entry.getId());
                }

                // Replace with new entry (clone)
                selectedEntry = similiarEntries.get(0);

                // Attempt to select previous entry
                selectFlow(selectedEntry.getId(), similarFlowIds);
            } else {
                // No longer here
                selectedEntry = null;

                clearSelection();
                flexFlowTableModel.clearSimilarFlows();
            }
        } else {
            // With no earlier selection, any selection left from the rebuild is cleared.
            clearSelection();
        }

        repaint();
    }

    /**
     * Indicates if the table contains sort columns.
     *
     * @return <code>true</code> if sort columns are present, otherwise
     * <code>false</code>
     */
    public boolean hasSortColumns() {
        // True when at least one sort item still refers to an existing column.
        return !getSortOrders().isEmpty();
    }

    protected AbstractFlexFlowTableModel getFlexFlowTableModel() {
        return flexFlowTableModel;
    }

    public void setFieldNameMap(Map<InfoElementId, String> nameMap) {
        // The table keeps the caller's map, while the model takes a copy; set it before
        // updateTemplateConfiguration so renamed columns are found.
        this.nameMap = nameMap;
        flexFlowTableModel.setFieldNameMap(nameMap);
    }
}
