package com.melritix.chart.kava;

import com.melritix.chart.ChartLook;
import com.melritix.commons.util.ValidationUtils;
import com.ve.kavachart.chart.AreaLineChart;
import com.ve.kavachart.chart.AxisInterface;
import com.ve.kavachart.chart.DateAxis;

import java.awt.Font;
import java.text.SimpleDateFormat;

/**
 * <p>A class used to hold look and feel attributes for and apply them to a
 * KavaChart AreaLineChart.</p>
 *
 */
public class KavaAreaLineChartLook implements ChartLook<AreaLineChart>
{
    /**
     * Defaults until set: y axis 0 to 10, x axis -1 to 0.
     */
    private float yAxisStart = 0;
    private float yAxisEnd = 10;
    private double xAxisStart = -1;
    private double xAxisEnd = 0;
    /**
     * A single static font is shared by all looks for labels on both axes.
     */
    private static Font TEXT_FONT = new Font("Dialog", Font.PLAIN, 9);
    private String yAxisLabel = "";

    public KavaAreaLineChartLook()
    {
    }

    public void applyLook(AreaLineChart chart)
    {
        // Title is placed at the plot area's left and top edges, the subtitle centred at the top.
        chart.getBackground().setTitleX(chart.getPlotarea().getLlX());
        chart.getBackground().setTitleY(chart.getPlotarea().getUrY());
        chart.getBackground().setSubTitleX(0.5);
        chart.getBackground().setSubTitleY(chart.getPlotarea().getUrY());

        // Make the plotarea the same color as the background.
        // This makes it so that there is not a colored background
        // with a white plotarea on top of it.
        chart.getPlotarea().getGc().setFillColor(chart.getBackground().getGc().getFillColor());

        chart.setUseDisplayList(true);
        // Stacked areas pile each area dataset on top of the ones before it.
        chart.getArea().setStackAreas(true);
        chart.getArea().setDoClip(true);

        applyXAxisLook(chart);
        applyYAxisLook(chart);
    }

    private void applyXAxisLook(AreaLineChart chart)
    {
        // Each call installs a new date axis, replacing the chart's current x axis.
        DateAxis timeAxis = new DateAxis();

        timeAxis.setSide(0);
        timeAxis.setScalingType(1);
        // "hh" is a 12-hour clock, paired with the AM/PM marker "a".
        timeAxis.setLabelFormat(new SimpleDateFormat("hh:mm:ss a"));

        timeAxis.setGridVis(true);

        timeAxis.setLabelFont(TEXT_FONT);
        // The axis is set on both the chart and its area so that both use the same scale.
        chart.setXAxis(timeAxis);
        chart.getArea().setXAxis(timeAxis);

        // Bounds are set after the axis is installed, and autoscale is turned off so they are kept
        // when drawing.
        timeAxis.setAxisStart(xAxisStart);
        timeAxis.setAxisEnd(xAxisEnd);
        timeAxis.setAutoScale(false);
    }

    private void applyYAxisLook(AreaLineChart chart)
    {
        AxisInterface yAxis = chart.getYAxis();

        yAxis.setSide(3);
        yAxis.setTitleRotated(true);
        yAxis.setGridVis(true);
        yAxis.setLabelVis(true);
        yAxis.setLabelFont(TEXT_FONT);
        yAxis.setTitleString(yAxisLabel);
        chart.setYAxis(yAxis);
        chart.getArea().setYAxis(yAxis);
        yAxis.setAxisStart(yAxisStart);
        // The stored end is rounded up, so the drawn axis ends at or above it.
        yAxis.setAxisEnd(roundUpToChartMax(yAxisEnd));
        yAxis.setAutoScale(false);
    }

    public void setYAxisLabel(String yAxisLabel)
    {
        // Null is rejected, and the label defaults to the empty string.
        ValidationUtils.checkNull(yAxisLabel);
        this.yAxisLabel = yAxisLabel;
    }

    /**
     * Returns the &quot;y&quot; axis label name of the chart
     * if it has one; otherwise it returns the default
     * empty <code>String</code>.
     */
    public String getYAxisLabel()
    {
        return yAxisLabel;
    }

    /**
     * Rounds up to a round axis maximum. Examples: 0.5 gives 1, 7 gives 10, 123 gives 1.23 after
     * two divisions, so 2 times 100 is 200, and 5000 gives 6000.
     */
    private int roundUpToChartMax(float yAxisEnd)
    {
        int count = 0;

        // This also covers zero and negative values.
        if (yAxisEnd < 1) return 1;

        if (yAxisEnd < 10) return 10;

        while (yAxisEnd > 10)
        {
            yAxisEnd /= 10;
            count++;
        }

        int max = Math.round(yAxisEnd) + 1;
        for (int i = 0; i < count; i++)
        {
            max *= 10;
        }

        return max;
    }

    /**
     * Sets the x axis start time.
     */
    public void setXAxisStart(double xAxisStart)
    {
        this.xAxisStart = xAxisStart;
    }

    /**
     * Returns the x axis start time.
     */
    public double getXAxisStart()
    {
        return xAxisStart;
    }

    public void setXAxisEnd(double xAxisEnd)
    {
        this.xAxisEnd = xAxisEnd;
    }

    /**
     * Returns the x axis end time.
     */
    public double getXAxisEnd()
    {
        return xAxisEnd;
    }

    public void setYAxisStart(float yAxisStart)
    {
        this.yAxisStart = yAxisStart;
    }

    /**
     * Returns the y axis start value.
     */
    public float getYAxisStart()
    {
        return yAxisStart;
    }

    /**
     * Sets the y axis end value.
     * @param yAxisEnd The y axis end value
     */
    public void setYAxisEnd(float yAxisEnd)
    {
        this.yAxisEnd = yAxisEnd;
    }

    /**
     * Returns the y axis end value.
     */
    public float getYAxisEnd()
    {
        return yAxisEnd;
    }
}
