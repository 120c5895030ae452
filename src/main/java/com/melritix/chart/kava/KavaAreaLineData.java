/*
 * Pairs a dataset name with x timestamps and y values, an optional look and a flag for line versus
 * area drawing. The constructor rejects null arguments and lists of different sizes; the name and
 * list references are final, while the look and the line flag can be set later.
 */
package com.melritix.chart.kava;

import com.melritix.chart.ChartableData;
import com.melritix.chart.DataLook;
import com.melritix.commons.util.ValidationUtils;
import com.ve.kavachart.chart.Dataset;

import java.util.List;

public class KavaAreaLineData implements ChartableData<Dataset, Long, Float>
{
    private final String name;
    private final List<Long> xValues;
    private final List<Float> yValues;
    private DataLook<Dataset> look;
    /**
     * False means area; KavaAreaLineChart.addData turns this flag into dataAllocation 1 or 0.
     */
    private boolean isLineData = false;

    public KavaAreaLineData(String name, List<Long> xValues, List<Float> yValues)
    {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(xValues);
        ValidationUtils.checkNull(yValues);
        this.name = name;
        // The lists are stored as given, so later changes to the caller's lists show through, and
        // equal sizes are checked only here.
        this.xValues = xValues;
        this.yValues = yValues;

        // For example, three x values with two y values throw IllegalArgumentException.
        validateDataPointSizes();
    }

    private void validateDataPointSizes()
    {
        if (xValues.size() != yValues.size())
        {
            String msg = "There must be the same number of x and y points.";
            throw new IllegalArgumentException(msg);
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public List<Long> getXValues()
    {
        return xValues;
    }

    @Override
    public List<Float> getYValues()
    {
        return yValues;
    }

    @Override
    public DataLook<Dataset> getLook()
    {
        return look;
    }

    @Override
    public void setLook(DataLook<Dataset> look)
    {
        // A null look is rejected, so hasLook can become false only if setLook is never called.
        ValidationUtils.checkNull(look);

        ValidationUtils.checkType(DataLook.class, look);

        this.look = look;
    }

    @Override
    public boolean hasLook()
    {
        if (look == null) return false;
        else return true;
    }

    public boolean isLineData()
    {
        return isLineData;
    }

    public void setLineData()
    {
        // One-way: nothing resets the flag to area.
        isLineData = true;
    }
}
