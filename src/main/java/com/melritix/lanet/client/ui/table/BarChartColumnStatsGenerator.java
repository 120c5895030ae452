/*
 * Builds bar-chart statistics for a table from its row beans. The constructor picks out the
 * columns whose renderer is a BarChartColumnTableCellRenderer. getBarChartColumnStats then visits
 * every row and every such column, sends each boxed number to a typed update, and folds it into a
 * per-column running maximum and widest rendered text. It also recomputes the bar area from the
 * caller's column width. Each call starts a fresh result map, so stats never carry over between
 * calls, and every bar column needs a width entry before any row is processed.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link BarChartColumnStatsGenerator} is responsible for generating the {@link
 * BarChartColumnStats} objects based on collecting data from the supplied {@link
 * TableValueColumnMapper}s.
 */
public class BarChartColumnStatsGenerator<T extends Enum<T> & Labeled, U extends TableValueColumnMapper<T>> {

    /**
     * The table column definitions from which the columns and widths will be created.
     */
    private final DefinedTableColumnDefinitions<T> tableColumnDefinitions;

    /**
     * Maps column enumeration values to their associated bar chart column table definitions.
     */
    private final Map<T, TableColumnDefinition<T>> barChartColumnMap = new HashMap<>();

    public BarChartColumnStatsGenerator(DefinedTableColumnDefinitions<T> tableColumnDefinitions) {
        ValidationUtils.checkNull(tableColumnDefinitions);

        // Set class data
        this.tableColumnDefinitions = tableColumnDefinitions;

        // The set of bar columns is fixed here; renderer changes made after construction are not
        // seen.
        for (TableColumnDefinition<T> columnDef : this.tableColumnDefinitions.getTableColumnDefinitionsList()) {
            // Determine if the column has a Bar Chart Table Cell Renderer
            if (columnDef.getCellRenderer() instanceof BarChartColumnTableCellRenderer) {
                barChartColumnMap.put(columnDef.getColumnEnum(), columnDef);
            }
        }
    }

    public boolean hasBarChartColumns() {
        // Callers use this to skip the row scan entirely when no column draws bars.
        return !barChartColumnMap.isEmpty();
    }

    public Map<T, BarChartColumnStats<? extends Number>> getBarChartColumnStats(List<U> rowDataList,
                                                                                Map<T, Integer> columnWidthMap) throws Exception {
        ValidationUtils.checkNull(rowDataList);
        ValidationUtils.checkNull(columnWidthMap);

        // A new map for each call; an empty rowDataList returns it empty rather than null.
        Map<T, BarChartColumnStats<? extends Number>> barChartColumnStatsMap = new HashMap<>();
        for (U rowData : rowDataList) {
            // Update the maximum value and determine the maximum String length
            for (Map.Entry<T, TableColumnDefinition<T>> entry : barChartColumnMap.entrySet()) {
                Object columnValue = rowData.getColumnValue(entry.getKey());
                // The renderer cast has to match the value's runtime type, so each supported boxed
                // type gets its own branch that binds E for the generic update.
                if (columnValue instanceof Byte) {
                    updateBarChartColumnStats(entry.getKey(),
                            (Byte) columnValue,
                            (BarChartColumnTableCellRenderer<Byte>) entry.getValue().getCellRenderer(),
                            columnWidthMap,
                            barChartColumnStatsMap);
                } else if (columnValue instanceof Short) {
                    updateBarChartColumnStats(entry.getKey(),
                            (Short) columnValue,
                            (BarChartColumnTableCellRenderer<Short>) entry.getValue().getCellRenderer(),
                            columnWidthMap,
                            barChartColumnStatsMap);
                } else if (columnValue instanceof Integer) {
                    updateBarChartColumnStats(entry.getKey(),
                            (Integer) columnValue,
                            (BarChartColumnTableCellRenderer<Integer>) entry.getValue().getCellRenderer(),
                            columnWidthMap,
                            barChartColumnStatsMap);
                } else if (columnValue instanceof Long) {
                    updateBarChartColumnStats(entry.getKey(),
                            (Long) columnValue,
                            (BarChartColumnTableCellRenderer<Long>) entry.getValue().getCellRenderer(),
                            columnWidthMap,
                            barChartColumnStatsMap);
                } else if (columnValue instanceof Float) {
                    updateBarChartColumnStats(entry.getKey(),
                            (Float) columnValue,
                            (BarChartColumnTableCellRenderer<Float>) entry.getValue().getCellRenderer(),
                            columnWidthMap,
                            barChartColumnStatsMap);
                } else if (columnValue instanceof Double) {
                    updateBarChartColumnStats(entry.getKey(),
                            (Double) columnValue,
                            (BarChartColumnTableCellRenderer<Double>) entry.getValue().getCellRenderer(),
                            columnWidthMap,
                            barChartColumnStatsMap);
                } else {
                    // Any non-numeric value aborts the whole computation, and the caller gets no
                    // partial map.
                    throw new IllegalStateException("columnValue is not a currently supported type: " + columnValue.getClass().getName());
                }
            }
        }
        return barChartColumnStatsMap;
    }

    private <E extends Number & Comparable<E>> void updateBarChartColumnStats(T columnEnum,
                                                                              E columnValue,
                                                                              BarChartColumnTableCellRenderer<E> barChartTableCellRenderer,
                                                                              Map<T, Integer> columnWidthMap,
                                                                              Map<T, BarChartColumnStats<? extends Number>> barChartColumnStatsMap) throws Exception {
        // The entry, if present, was put by this method for the same column on an earlier row of
        // this call.
        @SuppressWarnings("unchecked")
        BarChartColumnStatsImpl<E> barChartColumnStats = (BarChartColumnStatsImpl<E>) barChartColumnStatsMap.get(columnEnum);
        // A null maximum and zero text width mean this is the column's first row, so the first
        // value always seeds both.
        E maxValue = barChartColumnStats != null ? barChartColumnStats.getMaxValue() : null;
        int valueTextAreaWidth = barChartColumnStats != null ? barChartColumnStats.getValueTextAreaWidth() : 0;

        ToStringParser<E> toStringParser = barChartTableCellRenderer.getToStringParser();

        // Update maximum column value if it is larger than what is currently available
        if (maxValue == null || columnValue.compareTo(maxValue) > 0) {
            // With compareTo, equal values keep the earlier maximum.
            maxValue = columnValue;
        }

        // Compute the string width and determine if it is larger than what is currently available
        String valueString = toStringParser.parse(columnValue);
        // Text width is measured on the renderer's own formatted string, so it matches what the
        // cell actually draws.
        int stringWidth = barChartTableCellRenderer.getStringWidth(valueString);
        if (stringWidth > valueTextAreaWidth) {
            valueTextAreaWidth = stringWidth;
        }

        // Adjust the bar chart area width
        Integer columnWidth = columnWidthMap.get(columnEnum);
        // Widths come from the caller's map, which is filled by column-width change events; a
        // column that has had no width reported yet makes the whole call fail.
        if (columnWidth == null) {
            throw new IllegalArgumentException("columnWidthMap is missing a value for column \"" + columnEnum.getDisplayName() + "\"");
        }
        // Recomputed on every row from the widest text seen so far, so the value left after the
        // last row uses the widest text in the column. Example: column 200, text 40 gives 200 - 40
        // - 12 = 148.
        int barChartAreaWidth = columnWidth - valueTextAreaWidth - 12;
        // Clamped to the renderer's minimum. Example: column 80, text 40 gives 28; with a minimum
        // of 50, the result is 50, even though it then exceeds the space left.
        if (barChartAreaWidth < barChartTableCellRenderer.getMinBarChartWidth()) {
            barChartAreaWidth = barChartTableCellRenderer.getMinBarChartWidth();
        }

        // Update the bar chart statistics
        barChartColumnStatsMap.put(columnEnum, new BarChartColumnStatsImpl<>(maxValue, barChartAreaWidth, valueTextAreaWidth));
    }

}
