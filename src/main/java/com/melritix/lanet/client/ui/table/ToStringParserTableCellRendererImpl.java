/*
 * Draws table cells as text chosen by the runtime class of the value. parse unwraps known wrapper
 * types, looks the exact class up in an immutable class-to-parser map, and falls back to toString;
 * null becomes nullValueString. One component instance draws every cell, so each call resets the
 * colours and the icon. Column 0 of JIDE tree or sortable tables gets a node icon from the row
 * object. Parse errors are logged and the cell shows the null-value text instead. equals and
 * hashCode cover both the map and that text.
 */
package com.melritix.lanet.client.ui.table;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.ComparableValueTypeWrapper;

import java.awt.Component;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ToStringParserTableCellRendererImpl extends DefaultTableCellRenderer implements ToStringParserTableCellRenderer {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Keys must match a value's class exactly: a subclass of a key finds no parser and is shown
     * through toString.
     */
    private final Map<Class<?>, ToStringParser<?>> parserMap;
    /**
     * Shown for null values and for any value whose parsing throws.
     */
    private final String nullValueString;

    public ToStringParserTableCellRendererImpl(Class<?> clazz, ToStringParser<?> parser) {
        this(clazz, parser, "--");
    }

    public ToStringParserTableCellRendererImpl(Class<?> clazz, ToStringParser<?> parser, String nullValueString) {
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(parser);
        ValidationUtils.checkNull(nullValueString);

        final Map<Class<?>, ToStringParser<?>> parserMapLocal = new HashMap<Class<?>, ToStringParser<?>>();
        parserMapLocal.put(clazz, parser);

        // The single-entry map is wrapped read-only, so the parser set is fixed for the renderer's
        // life.
        this.parserMap = Collections.unmodifiableMap(parserMapLocal);
        this.nullValueString = nullValueString;
    }

    public ToStringParserTableCellRendererImpl(Map<Class<?>, ToStringParser<?>> parserMap) {
        this(parserMap, "--");
    }

    public ToStringParserTableCellRendererImpl(Map<Class<?>, ToStringParser<?>> parserMap, String nullValueString) {
        ValidationUtils.checkNull(parserMap);
        ValidationUtils.checkNull(nullValueString);
        if (parserMap.isEmpty()) {
            throw new IllegalArgumentException("parserMap is empty");
        }

        // Copied before wrapping, so later changes to the caller's map do not reach the renderer,
        // and the caller's iteration order is kept.
        this.parserMap = Collections.unmodifiableMap(new LinkedHashMap<Class<?>, ToStringParser<?>>(parserMap));
        this.nullValueString = nullValueString;
    }

    /**
     * Picks the icon for column 0 only. The view row is mapped to the model's row before the row
     * object is read, because sorting reorders the view.
     */
    private void setTableCellIcons(JTable table, int row, int column) {
        // Cleared first because this component is reused for every cell; otherwise an icon from a
        // previous cell would stay on other columns and rows.
        setIcon(null);
        // TreeTable is tested before SortableTable, so a table matching both takes the tree
        // branch.
        if (table instanceof TreeTable && column == 0) {
            TreeTable treeTable = (TreeTable) table;
            SortableTableModel sortableTableModel = (SortableTableModel) treeTable.getModel();

            Icon nodeIcon;
            // A filterable tree model is read through the tree table's own view row. Other tree
            // models map the view row to the actual row index first.
            if (sortableTableModel.getActualModel() instanceof QuickDefinedTreeTableFilterField.DefinedFilterableTreeTableModel) {
                TreeTableModel treeTableModel = (TreeTableModel) ((QuickDefinedTreeTableFilterField.DefinedFilterableTreeTableModel) sortableTableModel.getActualModel()).getActualModel();
                TableValueColumnMapperExpandableRow<?> tableRow = (TableValueColumnMapperExpandableRow<?>) treeTable.getRowAt(row);
                nodeIcon = tableRow.getNodeIcon();
            } else {
                TreeTableModel treeTableModel = (TreeTableModel) sortableTableModel.getActualModel();
                int actualRowIndex = sortableTableModel.getActualRowAt(row);
                TableValueColumnMapperExpandableRow<?> tableRow = (TableValueColumnMapperExpandableRow<?>) treeTableModel.getRowAt(actualRowIndex);
                nodeIcon = tableRow.getNodeIcon();
            }

            if (nodeIcon != null) {
                setIcon(nodeIcon);
            } else {
                setIcon(null);
            }
        } else if (table instanceof SortableTable && column == 0) {
            SortableTable sortableTable = (SortableTable) table;
            SortableTableModel sortableTableModel = (SortableTableModel) sortableTable.getModel();

            // Only DefinedTableModel exposes a row list here. Rows that are not expandable rows
            // keep the cleared icon.
            if (sortableTableModel.getActualModel() instanceof DefinedTableModel) {
                DefinedTableModel definedTableModel = (DefinedTableModel) sortableTableModel.getActualModel();
                int actualRowIndex = sortableTableModel.getActualRowAt(row);
                Object tableRow = definedTableModel.getRowDataList().get(actualRowIndex);

                if (tableRow instanceof TableValueColumnMapperExpandableRow) {
                    Icon nodeIcon = ((TableValueColumnMapperExpandableRow<?>) tableRow).getNodeIcon();

                    if (nodeIcon != null) {
                        setIcon(nodeIcon);
                    } else {
                        setIcon(null);
                    }
                }
            }
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Set on every call, for the same reuse reason as the icon, so selection colours do not
        // bleed into unselected cells.
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        setTableCellIcons(table, row, column);

        // Errors are caught here so that a bad value draws the null-value text instead of breaking
        // table painting.
        try {
            setText(parse(value));
        } catch (Exception ex) {
            LOGGER.error("Unable to parse \"" + value + "\"", ex);
            setText(nullValueString);
        }

        return this;
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(Object value) throws Exception {
        if (value != null) {
            Class<?> valueClass = value.getClass();

            if (value instanceof ComparatorValueWrapper) {
                valueClass = ((ComparatorValueWrapper) value).getActualClass();
                value = ((ComparatorValueWrapper) value).getValue();
            } else if (value instanceof ComparableValueTypeWrapper) {
                value = ((ComparableValueTypeWrapper) value).getValue();
                valueClass = value.getClass();
            }

            ToStringParser parser = parserMap.get(valueClass);

            if (parser != null) {
                return parser.parse(valueClass.cast(value));
            } else {
                // No parser is registered for this class, so plain toString is used.
                return value.toString();
            }
        } else {
            return getNullValueString();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, so a subclass instance never equals this one.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }

        ToStringParserTableCellRendererImpl other = (ToStringParserTableCellRendererImpl) obj;

        return parserMap.equals(other.parserMap) && nullValueString.equals(other.nullValueString);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal renderers hash alike.
        int hash = 7;
        hash = 79 * hash + (this.parserMap != null ? this.parserMap.hashCode() : 0);
        hash = 79 * hash + (this.nullValueString != null ? this.nullValueString.hashCode() : 0);
        return hash;
    }

}
