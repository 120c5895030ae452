/*
 * A named series of paired x and y values, with an optional look for its rendered form E.
 */
package com.melritix.chart;

import java.util.List;

public interface ChartableData<E, X, Y>
{
    public List<X> getXValues();
    public List<Y> getYValues();
    public String getName();
    public void setLook(DataLook<E> look);
    public DataLook<E> getLook();
    public boolean hasLook();
}
