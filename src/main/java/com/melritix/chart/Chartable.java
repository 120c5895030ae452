/*
 * A chart wrapper that collects datasets of type E, styles its underlying chart C with a
 * ChartLook, keeps a pixel size and writes itself to an image file.
 */
package com.melritix.chart;

import java.io.File;
import java.util.List;

public interface Chartable<C, E extends ChartableData>
{
    public void applyChartLook(ChartLook<C> look);
    public void addData(E data);
    public void removeData(E data);
    public void clear();
    public void setHeight(int height);
    public int getHeight();
    public void setWidth(int width);
    public int getWidth();
    public void writeChartImage(File file);
    public List<E> getData();
}
