/*
 * Styling that can be applied to a rendered dataset of type E.
 */
package com.melritix.chart;

public interface DataLook<E>
{
    public void applyLook(E data);
}
