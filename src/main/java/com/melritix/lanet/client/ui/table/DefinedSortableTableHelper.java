/*
 * Sets up a JIDE SortableTable from column definitions: per-column renderers, a custom sort-order
 * cycle, extended auto-resize, intercell spacing and an initial auto-size. Table model events and
 * hierarchy events both run setDataShown, which auto-sizes columns once rows are showing and then
 * snapshots column widths into a cache keyed by model column index. That cache, guarded by its own
 * lock, supplies the widths saved by getSortableTableColumnSettingsList.
 * setSortableTableColumnSettings restores widths, column order and multi-column sort. The table
 * must already use a SortableTableModel when the helper is created.
 */
package com.melritix.lanet.client.ui.table;

import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.grid.TreeTable;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The helper class for making use of DefinedSortableTable.
 * Handles the renderers, column sizing, sort order and the column settings of a sortable table.
 */
public class DefinedSortableTableHelper<T extends Enum<T> & Labeled> implements TableModelListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Object columnWidthCacheLock = new Object();

    /**
     * Maps each model column index to its last snapshot width. It stays empty until data has been
     * shown, so settings saved before then carry width 0.
     */
    @GuardedBy("columnWidthCacheLock")
    private final Map<Integer, Integer> columnWidthCache = new HashMap<Integer, Integer>();

    /**
     * Becomes true the first time rows are visible and is never reset. Being volatile makes that
     * write visible to any thread that reads it later.
     */
    private volatile boolean hasDataBeenShown = false;
    private final boolean autoSizeColumnsOnModelUpdate;
    private final DefinedTableColumnDefinitions<T> tableColumnDefinitions;
    private final SortableTable table;


    public DefinedSortableTableHelper(final DefinedTableColumnDefinitions<T> tableColumnDefinitions, final SortableTable table) {
        ValidationUtils.checkNull(tableColumnDefinitions);
        ValidationUtils.checkNull(table);
        if (!(table.getModel() instanceof SortableTableModel)) {
            throw new IllegalArgumentException("The table is not using a sortable table model");
        }

        // Tree tables never re-size on model updates; they auto-size only on their first showing.
        this.autoSizeColumnsOnModelUpdate = table instanceof TreeTable ? false : tableColumnDefinitions.doAutoSizeColumnsOnModelUpdate();

        this.tableColumnDefinitions = tableColumnDefinitions;
        this.table = table;

        populateTableColumnWidthCache();

        SortableTableModel tableModel = ((SortableTableModel) this.table.getModel());
        // Replaces how sort order toggles with the cycle in TableSortOrderHandler.
        tableModel.setSortOrderHandler(new TableSortOrderHandler());
        // Listens on the wrapped DefinedTableModel rather than on the sorting wrapper.
        tableModel.getActualModel().addTableModelListener(this);
        // JIDE extended auto-resize mode
        this.table.setAutoResizeMode(256);
        this.table.setIntercellSpacing(new Dimension(2, 2));
        // Hierarchy events catch the table becoming visible, which a model event alone would miss
        // when rows were loaded before display.
        this.table.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                setDataShown();
            }
        });

        initRenderers();
        autoSizeAllColumns();
    }

    private void autoSizeAllColumns() {
        TableUtils.autoResizeAllColumns(this.table);
    }

    private void initRenderers() {
        for (TableColumnDefinition<T> columnDef : this.tableColumnDefinitions.getTableColumnDefinitionsList()) {
            // Columns are matched by the enum's display name, which must equal the column
            // identifier.
            TableColumn column = this.table.getColumn(columnDef.getColumnEnum().getDisplayName());
            if (column != null) {
                column.setCellRenderer(columnDef.getCellRenderer());
            }
        }
    }

    public List<SortableTableColumnSettings> getSortableTableColumnSettingsList() {
        List<SortableTableColumnSettings> settings = new ArrayList<SortableTableColumnSettings>();

        synchronized (columnWidthCacheLock) {
            SortableTableModel sortableTableModel = (SortableTableModel) this.table.getModel();

            // columnIndex is the view position, while modelColumnIndex picks the definition,
            // cached width and sort state. The saved index therefore records where the user moved
            // the column.
            for (int columnIndex = 0; columnIndex < this.table.getColumnCount(); columnIndex++) {
                TableColumn column = this.table.getColumnModel().getColumn(columnIndex);
                int modelColumnIndex = column.getModelIndex();
                TableColumnDefinition columnDef = this.tableColumnDefinitions.getTableColumnDefinition(modelColumnIndex);
                Integer cachedColumnWidth = this.columnWidthCache.get(modelColumnIndex);
                // A missing cache entry saves width 0, which the setter treats as keeping the
                // auto-sized width.
                int columnWidth = (cachedColumnWidth != null ? cachedColumnWidth : 0);
                SortableTableColumnSettings.SortMode sortMode = SortableTableColumnSettings.SortMode.NOT_SET;
                // Unsorted columns are saved as NOT_SET with rank -1.
                int sortRank = -1;

                if (sortableTableModel.isColumnSorted(modelColumnIndex)) {
                    sortMode = sortableTableModel.isColumnAscending(modelColumnIndex) ? SortableTableColumnSettings.SortMode.ASCENDING : SortableTableColumnSettings.SortMode.DESCENDING;
                    sortRank = sortableTableModel.getColumnSortRank(modelColumnIndex);
                }
                SortableTableColumnSettings columnSettings = new SortableTableColumnSettings(columnIndex, columnDef.getColumnEnum(), columnWidth, sortMode, sortRank);
                settings.add(columnSettings);
            }
        }

        return settings;
    }

    public void setSortableTableColumnSettings(final List<SortableTableColumnSettings> columnSettingsList) {
        ValidationUtils.checkNull(columnSettingsList);

        List<SortableTableColumnSettings> sortColumnSettings = new ArrayList<SortableTableColumnSettings>();

        synchronized (columnWidthCacheLock) {
            // Clearing the cache and auto-sizing first means columns without a saved positive
            // width keep their fresh auto width. They have no cached width until the next
            // snapshot.
            this.columnWidthCache.clear();

            autoSizeAllColumns();

            for (SortableTableColumnSettings columnSettings : columnSettingsList) {
                try {
                    TableColumn column = this.table.getColumn(columnSettings.getColumnName());

                    if (columnSettings.getColumnWidth() > 0)  {
                        column.setPreferredWidth(columnSettings.getColumnWidth());
                        this.columnWidthCache.put(column.getModelIndex(), columnSettings.getColumnWidth());
                    }
                    // Moves the column from its current view position to the saved index. Applying
                    // settings in ascending index order, as the getter produces them, rebuilds the
                    // saved layout, because each move shifts only columns at or after the target.
                    this.table.getTableHeader().getColumnModel().moveColumn(this.table.convertColumnIndexToView(column.getModelIndex()), columnSettings.getColumnIndex());

                    if (columnSettings.getSortMode() != SortableTableColumnSettings.SortMode.NOT_SET) {
                        sortColumnSettings.add(columnSettings);
                    }
                } catch (Exception e) {
                    // One bad entry, such as an unknown column name, is logged and skipped without
                    // stopping the rest.
                    LOGGER.error("", e);
                }
            }
        }

        // Sorting is applied after the lock is released, once every column is in place.
        if (!sortColumnSettings.isEmpty()) {
            Collections.sort(sortColumnSettings, new Comparator<SortableTableColumnSettings>() {
                public int compare(SortableTableColumnSettings o1, SortableTableColumnSettings o2) {
                    if (o1 == o2) return 0;
                    if (o1 == null && o2 != null) return -1;
                    if (o1 != null && o2 == null) return 1;

                    // Lower rank comes first, so saved ranks 2 and 0 are applied with rank 0 as
                    // the primary key and rank 2 as the secondary.
                    if (o1.getSortRank() < o2.getSortRank()) {
                        return -1;
                    }
                    else if (o1.getSortRank() > o2.getSortRank()) {
                        return 1;
                    }
                    return 0;
                }
            });

            List<ISortableTableModel.SortItem> sortingColumns = new ArrayList<ISortableTableModel.SortItem>();
            for (SortableTableColumnSettings columnSettings : sortColumnSettings) {
                TableColumn column = this.table.getColumn(columnSettings.getColumnName());
                sortingColumns.add(new ISortableTableModel.SortItem(column.getModelIndex(), columnSettings.getSortMode() == SortableTableColumnSettings.SortMode.ASCENDING));
            }

            SortableTableModel sortableTableModel = (SortableTableModel) this.table.getModel();
            // Sets all sort columns in one call. Nothing is reset when no saved column was sorted,
            // so the current sort then stays.
            sortableTableModel.setSortingColumns(sortingColumns);
        }
    }

    private void populateTableColumnWidthCache() {
        synchronized (columnWidthCacheLock) {
            // Snapshots only after layout is valid and rows have been shown, so the cache holds
            // real on-screen widths rather than pre-display defaults.
            if (this.table.isValid() && this.hasDataBeenShown) {
                Enumeration<TableColumn> columns = this.table.getColumnModel().getColumns();

                while (columns.hasMoreElements()) {
                    TableColumn column = columns.nextElement();
                    this.columnWidthCache.put(column.getModelIndex(), column.getWidth());
                }
            }
        }
    }

    private void setDataShown() {
        // Auto-sizes on every call when autoSizeColumnsOnModelUpdate is set, and otherwise only
        // the first time. Either way the table must be showing and have at least one row.
        if ((this.autoSizeColumnsOnModelUpdate || !this.hasDataBeenShown) && this.table.isShowing() && this.table.getModel().getRowCount() > 0) {
            this.hasDataBeenShown = true;

            // Expanding a tree table before sizing lets hidden child rows be measured. collapseAll
            // afterwards leaves every node collapsed, whatever its earlier state.
            if (this.table instanceof TreeTable) ((TreeTable) this.table).expandAll();
            autoSizeAllColumns();
            if (this.table instanceof TreeTable) ((TreeTable) this.table).collapseAll();
        }
        // Snapshots widths on every event, even without sizing, so manual column resizes reach the
        // cache at the next model or hierarchy change.
        populateTableColumnWidthCache();
    }

    // TableModelListener
    public void tableChanged(final TableModelEvent e) {
        setDataShown();
    }

    /**
     * Gives columns a three-step toggle cycle. It starts descending when the definition says
     * isSortDescendingFirst and ascending otherwise, and its third step removes the sort.
     */
    private class TableSortOrderHandler implements SortableTableModel.SortOrderHandler {
        public void toggleSortOrder(int column, boolean extend) {
            TableColumnDefinition columnDefinition = tableColumnDefinitions.getTableColumnDefinition(column);
            // Columns without a definition ignore sort toggles.
            if (columnDefinition != null) {
                ISortableTableModel model = (ISortableTableModel) table.getModel();

                if (columnDefinition.isSortDescendingFirst()) {
                    // With extend on a multi-column model, only this column changes: it is added,
                    // then reversed, then unsortColumn drops just this column.
                    if (model.isMultiColumnSortable() && extend) {
                        if (!model.isColumnSorted(column)) {
                            // sortColumn's second argument false keeps the other sorted columns,
                            // and the third argument false sorts descending.
                            model.sortColumn(column, false, false);
                        } else if (!model.isColumnAscending(column)) {
                            model.reverseColumnSortOrder(column);
                        } else {
                            model.unsortColumn(column);
                        }
                    } else {
                        if (!model.isColumnSorted(column)) {
                            // Without extend, true resets the other columns, so this one becomes
                            // the only sort key.
                            model.sortColumn(column, true, false);
                        } else if (!model.isColumnAscending(column)) {
                            model.reverseColumnSortOrder(column);
                        } else {
                            // reset clears the sort on every column, not only this one.
                            model.reset();
                        }
                    }
                } else {
                    if (model.isMultiColumnSortable() && extend) {
                        if (!model.isColumnSorted(column)) {
                            model.sortColumn(column, false, true);
                        } else if (model.isColumnAscending(column)) {
                            model.reverseColumnSortOrder(column);
                        } else {
                            model.unsortColumn(column);
                        }
                    } else {
                        if (!model.isColumnSorted(column)) {
                            model.sortColumn(column, true, true);
                        } else if (model.isColumnAscending(column)) {
                            model.reverseColumnSortOrder(column);
                        } else {
                            model.reset();
                        }
                    }
                }
            }
        }
    }
}
