/*
 * Styles a KavaChart Dataset. The line color is always set; then either line mode (style 1, width
 * 2) or area mode (outlined fill in fillColor) is used. The colors are final, but the mode can be
 * switched to line after construction.
 */
package com.melritix.chart.kava;

import com.melritix.chart.DataLook;
import com.melritix.commons.util.ValidationUtils;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Gc;

import java.awt.Color;

public class KavaAreaLineDataLook implements DataLook<Dataset>
{
    private final Color fillColor;
    private final Color lineColor;
    /**
     * One instance can be shared by several datasets, as the demo does, so setLineLook changes
     * every dataset it is applied to afterward.
     */
    private boolean isLineLook = false;

    public KavaAreaLineDataLook(Color fillColor, Color lineColor)
    {
        ValidationUtils.checkNull(fillColor);
        ValidationUtils.checkNull(lineColor);
        this.fillColor = fillColor;
        this.lineColor = lineColor;
    }

    @Override
    public void applyLook(Dataset data)
    {
        Gc gc = data.getGc();
        gc.setLineColor(lineColor);

        // In line mode the fill color is left untouched.
        if (isLineLook)
        {
            gc.setLineStyle(1);
            gc.setLineWidth(2);
        }
        else
        {
            gc.setOutlineFills(true);
            gc.setFillColor(fillColor);
        }
    }

    public void setLineLook()
    {
        // One-way: no method returns the look to area mode.
        isLineLook = true;
    }

    public boolean isLineLook()
    {
        return isLineLook;
    }

    public Color getFillColor()
    {
        return fillColor;
    }

    public Color getLineColor()
    {
        return lineColor;
    }
}
