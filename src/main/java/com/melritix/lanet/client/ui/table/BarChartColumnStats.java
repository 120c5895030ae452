package com.melritix.lanet.client.ui.table;

/**
 * The {@link BarChartColumnStats} interface defines the properties of a class that contains statistics
 * about bar chart columns in a table that is rendered using a {@link BarChartColumnTableCellRenderer}.
 *
 *
 * @param <T>
 *         the data type for the bar chart column; valid values are: {@link Byte}, {@link
 *         Short}, {@link Integer}, {@link Long}, {@link Float}, {@link Double}
 */
public interface BarChartColumnStats<T extends Number & Comparable<T>> {

    /**
     * Retrieves the maximum value, which can be used to compute the percentage of total bar width
     * represented by the value being rendered.
     *
     * @return the maximum value
     */
    T getMaxValue();

    /**
     * Retrieves the width of the bar chart area, which is an area representing the entire table
     * column width dedicated to the display of bars.
     *
     * @return the width of the bar chart area
     */
    int getBarAreaWidth();

    /**
     * Retrieves the width of the value text area, which is an area representing the entire
     * table column width dedicated to the display of text values.
     *
     * @return the width of the value text area
     */
    int getValueTextAreaWidth();

}
