package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class holds column specific parameters and generates objects based on a specified row bean.
 */
public class BarChartColumnModelHelper<T extends Enum<T> & Labeled, U extends TableValueColumnMapper<T>> implements ColumnWidthChangeListener<T> {
    // The logger
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Widths arrive only through columnWidthChanged. A bar chart column with no recorded width
     * makes stats generation throw, and updateBarChartColumnsStats logs that failure.
     */
    private final Map<T, Integer> columnWidthMap = new ConcurrentHashMap<>();

    private final BarChartColumnStatsGenerator<T, U> barChartColumnStatsGenerator;
    /**
     * This stays null until updateBarChartColumnsStats first succeeds, so getBarChartColumnStats
     * returns null until then.
     */
    private volatile Map<T, BarChartColumnStats<? extends Number>> barChartColumnStatsMap;

    /**
     * The table column definitions from which the columns and widths will be created.
     */
    private final DefinedTableColumnDefinitions<T> tableColumnDefinitions;

    /**
     * Maps {@link ColumnWidthPropertyChangeListener}s used to notify {@link #columnWidthChanged(String, Enum, int,
     * int)}s of specific column width changes.
     */
    private final Map<T, ColumnWidthPropertyChangeListener<T>> columnWidthChangeListenerMap = new ConcurrentHashMap<>();

    public BarChartColumnModelHelper(DefinedTableColumnDefinitions<T> tableColumnDefinitions, Map<T,
            ColumnWidthPropertyChangeListener<T>> columnWidthChangeListenerMap) {
        ValidationUtils.checkNull(tableColumnDefinitions);

        // Set class data
        this.tableColumnDefinitions = tableColumnDefinitions;
        // The caller's map is copied. ConcurrentHashMap rejects null keys and values, so a null
        // entry fails here with a NullPointerException.
        this.columnWidthChangeListenerMap.putAll(columnWidthChangeListenerMap);
        for (ColumnWidthPropertyChangeListener<T> listener : this.columnWidthChangeListenerMap.values()) {
            // Each supplied listener reports width changes to this helper, and those reports fill
            // columnWidthMap.
            listener.addColumnWidthChangeListener(this);
        }
        barChartColumnStatsGenerator = new BarChartColumnStatsGenerator<T, U>(this.tableColumnDefinitions);
    }


    public void addTableColumnWidthChangeListener(ColumnWidthChangeListener<T> columnWidthChangeListener) {
        // Add the listener to each column with a Bar Chart Table Cell Renderer
        for (TableColumnDefinition<T> columnDef : tableColumnDefinitions.getTableColumnDefinitionsList()) {
            // Determine if the column has a Bar Chart Table Cell Renderer
            if (columnDef.getCellRenderer() instanceof BarChartColumnTableCellRenderer) {
                if (columnWidthChangeListenerMap == null) {
                    throw new IllegalArgumentException("columnWidthChangeListeners cannot be null since one or more table cell renderers require knowledge of the column widths");
                }
                // Every column with a bar chart renderer must have a listener in the map, or an
                // IllegalArgumentException is thrown. Columns with other renderers are skipped.
                ColumnWidthPropertyChangeListener<T> columnWidthPropertyChangeListener = columnWidthChangeListenerMap.get(columnDef.getColumnEnum());
                if (columnWidthPropertyChangeListener == null) {
                    throw new IllegalArgumentException("columnWidthPropertyChangeListener does not contain a listener for the \"" + columnDef.getColumnEnum().getDisplayName() + "\" column");
                }
                columnWidthPropertyChangeListener.addColumnWidthChangeListener(columnWidthChangeListener);
            }
        }
    }

    public void removeTableColumnWidthChangeListener(ColumnWidthChangeListener<T> columnWidthChangeListener) {
        // Remove the listener from each column with a Bar Chart Table Cell Renderer
        for (TableColumnDefinition<T> columnDef : tableColumnDefinitions.getTableColumnDefinitionsList()) {
            // Determine if the column has a Bar Chart Table Cell Renderer
            if (columnDef.getCellRenderer() instanceof BarChartColumnTableCellRenderer) {
                if (columnWidthChangeListenerMap == null) {
                    throw new IllegalArgumentException("columnWidthChangeListeners cannot be null since one or more table cell renderers require knowledge of the column widths");
                }
                ColumnWidthPropertyChangeListener<T> columnWidthPropertyChangeListener = columnWidthChangeListenerMap.get(columnDef.getColumnEnum());
                if (columnWidthPropertyChangeListener == null) {
                    throw new IllegalArgumentException("columnWidthPropertyChangeListener does not contain a listener for the \"" + columnDef.getColumnEnum().getDisplayName() + "\" column");
                }
                columnWidthPropertyChangeListener.removeColumnWidthChangeListener(columnWidthChangeListener);
            }
        }
    }

    public void updateBarChartColumnsStats(List<U> rowDataList) {
        // With no bar chart columns nothing is computed, and the stats map stays null.
        if (barChartColumnStatsGenerator.hasBarChartColumns()) {
            try {
                // The whole map is replaced in one volatile write, so readers see either the
                // previous complete map or the new one.
                barChartColumnStatsMap = Collections.unmodifiableMap(barChartColumnStatsGenerator.getBarChartColumnStats(rowDataList, columnWidthMap));
            } catch (Exception e) {
                LOGGER.warn("An error occurred while parsing a row data value", e);
            }
        }
    }

    public BarChartColumnStats<?> getBarChartColumnStats(T columnEnum) {
        Map<T, BarChartColumnStats<? extends Number>> statsMap = barChartColumnStatsMap;
        return statsMap == null ? null : statsMap.get(columnEnum);
    }

    /**
     * Retrieves a column value by its enumeration value.  If the column is configured to use a {@link
     * BarChartColumnTableCellRenderer}, the value will be inspected to determine its actual type, and then an instance of
     * {@link BarChartColumnValue} (with the value's type) will be retrieved that contains the bar chart image and the
     * {@code value}.
     *
     * @param columnEnum
     *         the column enum value whose value will be returned
     * @param value
     *         the value
     * @return the value (may be directly from the value of the provided {@code value}, or a {@link BarChartColumnValue})
     */
    public Object getBarChartColumnValue(T columnEnum,
                                         Object value) {
        // Validate parameters
        ValidationUtils.checkNull(columnEnum);
        ValidationUtils.checkNull(value);

        TableColumnDefinition<T> columnDefinition = tableColumnDefinitions.getTableColumnDefinition(columnEnum);

        if (value != null && columnDefinition.getCellRenderer() instanceof BarChartColumnTableCellRenderer) {
            ImageIcon icon = ((BarChartColumnTableCellRenderer) columnDefinition.getCellRenderer()).getBarImage();
            // This can be null if no stats exist yet for the column, for example when no rows were
            // supplied.
            BarChartColumnStats barChartColumnStats = getBarChartColumnStats(columnEnum);
            // The wrapper type is chosen from the value's runtime class, not from the column
            // definition. Only the six boxed numeric types are accepted.
            if (value instanceof Byte)
                return new BarChartColumnValue<Byte>((Byte) value, icon, barChartColumnStats);
            else if (value instanceof Short)
                return new BarChartColumnValue<Short>((Short) value, icon, barChartColumnStats);
            else if (value instanceof Integer)
                return new BarChartColumnValue<Integer>((Integer) value, icon, barChartColumnStats);
            else if (value instanceof Long)
                return new BarChartColumnValue<Long>((Long) value, icon, barChartColumnStats);
            else if (value instanceof Float)
                return new BarChartColumnValue<Float>((Float) value, icon, barChartColumnStats);
            else if (value instanceof Double)
                return new BarChartColumnValue<Double>((Double) value, icon, barChartColumnStats);
            else
                throw new IllegalArgumentException("value is not a currently supported type: " + value.getClass().getName());
        } else {
            return value;
        }
    }

    @Override
    public void columnWidthChanged(String source, T columnEnum, int oldColumnWidth, int newColumnWidth) {
        // Only the new width is kept. The last reported width wins.
        columnWidthMap.put(columnEnum, newColumnWidth);
    }
}
