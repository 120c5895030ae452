package com.melritix.chart;

/**
 * Holds axis bounds and applies them, with other look settings, to a chart of type E.
 */
public interface ChartLook<E>
{
    public void applyLook(E chart);
    public void setXAxisStart(float xAxisStart);
    public float getXAxisStart();
    public void setXAxisEnd(float xAxisEnd);
    public float getXAxisEnd();
    public void setYAxisStart(float yAxisStart);
    public float getYAxisStart();
    public void setYAxisEnd(float yAxisEnd);
    public float getYAxisEnd();
}
