package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * The {@link BarChartColumnStatsImpl} is an implementation of a {@link BarChartColumnStats}.
 *
 *
 * @param <T>
 *         the data type for the bar chart column; valid values are: {@link Byte}, {@link
 *         Short}, {@link Integer}, {@link Long}, {@link Float}, {@link Double}
 */
@Immutable
public class BarChartColumnStatsImpl<T extends Number & Comparable<T>> implements BarChartColumnStats<T> {

    /**
     * The maximum value that exists within the given column.
     */
    private volatile T maxValue;
    /**
     * The column width that is dedicated to rendering a bar; the remaining space in the column may be used
     * for the text within the cell.
     */
    private volatile int barAreaWidth;
    /**
     * The total length (in pixels) required to display any of the text in the column's text area.
     */
    private volatile int valueTextAreaWidth;

    /**
     * Constructor.
     *
     * @param maxValue
     *         the maximum value that exists within the given column.
     * @param barAreaWidth
     *         the column width that is dedicated to rendering a bar
     * @param valueTextAreaWidth
     *         the total length (in pixels) required to display any of the text in the column's text area
     */
    public BarChartColumnStatsImpl(T maxValue,
                                   int barAreaWidth,
                                   int valueTextAreaWidth) {
        // maxValue must be non-null. A column with no rows gets no stats object rather than one
        // with a null maximum.
        ValidationUtils.checkNull(maxValue);
        this.maxValue = maxValue;
        // Neither width is range-checked here. The generator supplies a bar width of at least the
        // renderer's minimum.
        this.barAreaWidth = barAreaWidth;
        this.valueTextAreaWidth = valueTextAreaWidth;
    }

    @Override
    public T getMaxValue() {
        return maxValue;
    }

    @Override
    public int getBarAreaWidth() {
        return barAreaWidth;
    }

    @Override
    public int getValueTextAreaWidth() {
        return valueTextAreaWidth;
    }


}
