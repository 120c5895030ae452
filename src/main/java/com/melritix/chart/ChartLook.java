/*
 * Holds the x and y axis ranges and applies them, with any other styling, to a chart of type E.
 */
package com.melritix.chart;

public interface ChartLook<E>
{
    public void applyLook(E chart);
    public void setXAxisStart(double xAxisStart);
    public double getXAxisStart();
    public void setXAxisEnd(double xAxisEnd);
    public double getXAxisEnd();
    public void setYAxisStart(float yAxisStart);
    public float getYAxisStart();
    public void setYAxisEnd(float yAxisEnd);
    public float getYAxisEnd();
}
