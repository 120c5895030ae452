/*
 * Copies chart data points between Vectors of kavachart Datum objects and computes Y-axis
 * ceilings. The three copy methods share one pattern. The target is trimmed to the source length,
 * and existing target entries are updated in place, or replaced when the source entry is an
 * ErrorDatum. Labels are then copied, and missing entries are appended as new objects bound to the
 * chart's globals. The copy methods differ only in how Y and Y2 are produced: copied, negated or
 * zeroed.
 */
package com.melritix.lanet.client.ui.charts;

import com.melritix.lanet.commons.ui.charts.ErrorDatum;
import com.ve.kavachart.chart.Chart;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Datum;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SDFChartUtility
{
    public static int MAX_DATASET = 350;
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String UNKNOWN = "unknown";

    /**
     * Makes toData match fromData value for value, reusing target entries where it can; afterwards
     * toData has exactly fromData.size() entries. Both vectors must hold Datum objects, or the
     * casts fail.
     */
    public static void copyData(Chart chart, Vector fromData, Vector toData)
    {
        int fromSize = fromData.size();
        // Surplus tail entries go first, so the loop below only visits indices that exist in both
        // vectors.
        while (toData.size() > fromSize)
        {
            toData.removeElementAt(fromSize);
        }

        int i;

        for (i = 0; i < toData.size(); i++)
        {
            // An ErrorDatum source is rebuilt as a new ErrorDatum so its error message travels
            // with it; a plain source overwrites the existing target's X, Y and Y2.
            if (fromData.elementAt(i) instanceof ErrorDatum)
            {
                ErrorDatum errorDatum = new ErrorDatum(((Datum) fromData.elementAt(i)).getX(), ((Datum) fromData.elementAt(i)).getY(), ((Datum) fromData.elementAt(i)).getY2(), i, chart.getGlobals());
                errorDatum.setErrorMsg(((ErrorDatum) fromData.elementAt(i)).getErrorMsg());
                toData.setElementAt(errorDatum, i);
            }
            else
            {
                ((Datum) toData.elementAt(i)).setY(((Datum) fromData.elementAt(i)).getY());
                ((Datum) toData.elementAt(i)).setX(((Datum) fromData.elementAt(i)).getX());
                ((Datum) toData.elementAt(i)).setY2(((Datum) fromData.elementAt(i)).getY2());
            }

            String label = ((Datum) fromData.elementAt(i)).getLabel();
            ((Datum) toData.elementAt(i)).setLabel(label);
        }

        // Only reached when toData was shorter than fromData; each new entry takes its index as
        // position plus the chart's globals.
        if (toData.size() < fromSize)
        {
            for (i = toData.size(); i < fromSize; i++)
            {
                Datum d = (Datum) fromData.elementAt(i);
                Datum newD = null;
                if (d instanceof ErrorDatum)
                {
                    newD = new ErrorDatum(d.getX(), d.getY(), d.getY2(), i, chart.getGlobals());
                    ((ErrorDatum) newD).setErrorMsg(((ErrorDatum) d).getErrorMsg());
                }
                else
                {
                    newD = new Datum(d.getX(), d.getY(), d.getY2(), i, chart.getGlobals());
                }

                newD.setLabel(d.getLabel());
                toData.addElement(newD);
            }
        }
    }

    /**
     * Same copy as copyData, but Y and Y2 are sign-flipped while X, the label and any error
     * message are kept, so a point with X 3, Y 5 and Y2 2 becomes 3, -5, -2.
     */
    public static void copyAndNegateData(Chart chart, Vector fromData, Vector toData)
    {
        int fromSize = fromData.size();
        while (toData.size() > fromSize)
        {
            toData.removeElementAt(fromSize);
        }

        int i;

        for (i = 0; i < toData.size(); i++)
        {
            if (fromData.elementAt(i) instanceof ErrorDatum)
            {
                ErrorDatum errorDatum = new ErrorDatum(((Datum) fromData.elementAt(i)).getX(), (0.0 - ((Datum) fromData.elementAt(i)).getY()), (0.0 - ((Datum) fromData.elementAt(i)).getY2()), i, chart.getGlobals());
                errorDatum.setErrorMsg(((ErrorDatum) fromData.elementAt(i)).getErrorMsg());
                toData.setElementAt(errorDatum, i);
            }
            else
            {
                ((Datum) toData.elementAt(i)).setY(0.0 - ((Datum) fromData.elementAt(i)).getY());
                ((Datum) toData.elementAt(i)).setX(((Datum) fromData.elementAt(i)).getX());
                ((Datum) toData.elementAt(i)).setY2(0.0 - ((Datum) fromData.elementAt(i)).getY2());
            }

            String label = ((Datum) fromData.elementAt(i)).getLabel();
            ((Datum) toData.elementAt(i)).setLabel(label);
        }

        if (toData.size() < fromSize)
        {
            for (i = toData.size(); i < fromSize; i++)
            {
                Datum d = (Datum) fromData.elementAt(i);
                Datum newD = null;
                if (d instanceof ErrorDatum)
                {
                    newD = new ErrorDatum(d.getX(), -d.getY(), -d.getY2(), i, chart.getGlobals());
                    ((ErrorDatum) newD).setErrorMsg(((ErrorDatum) d).getErrorMsg());
                }
                else
                {
                    newD = new Datum(d.getX(), -d.getY(), -d.getY2(), i, chart.getGlobals());
                }
                newD.setLabel(d.getLabel());
                toData.addElement(newD);
            }
        }
    }

    /**
     * Same shape as copyData, but only X, labels and error messages are kept; Y and Y2 become 0.0,
     * giving a zero-height copy of the series.
     */
    public static void copyEmptyData(Chart chart, Vector fromData, Vector toData)
    {
        int fromSize = fromData.size();
        while (toData.size() > fromSize)
        {
            toData.removeElementAt(fromSize);
        }

        int i;

        for (i = 0; i < toData.size(); i++)
        {
            if (fromData.elementAt(i) instanceof ErrorDatum)
            {
                ErrorDatum errorDatum = new ErrorDatum(((Datum) fromData.elementAt(i)).getX(), 0.0, 0.0, i, chart.getGlobals());
                errorDatum.setErrorMsg(((ErrorDatum) fromData.elementAt(i)).getErrorMsg());
                toData.setElementAt(errorDatum, i);
            }
            else
            {
                ((Datum) toData.elementAt(i)).setY(0.0);
                ((Datum) toData.elementAt(i)).setX(((Datum) fromData.elementAt(i)).getX());
                ((Datum) toData.elementAt(i)).setY2(0.0);
            }

            String label = ((Datum) fromData.elementAt(i)).getLabel();
            ((Datum) toData.elementAt(i)).setLabel(label);
        }

        if (toData.size() < fromSize)
        {
            for (i = toData.size(); i < fromSize; i++)
            {
                Datum d = (Datum) fromData.elementAt(i);
                Datum newD = null;
                if (d instanceof ErrorDatum)
                {
                    newD = new ErrorDatum(((Datum) fromData.elementAt(i)).getX(), 0.0, 0.0, i, chart.getGlobals());
                    ((ErrorDatum) newD).setErrorMsg(((ErrorDatum) d).getErrorMsg());
                }
                else
                {
                    newD = new Datum(((Datum) fromData.elementAt(i)).getX(), 0.0, 0.0, i, chart.getGlobals());
                }
                newD.setLabel(d.getLabel());
                toData.addElement(newD);
            }
        }
    }

    //with an input value of 89 it will max to 100
    public static int roundUpToChartMax(float f)
    {
        // Inputs below 1 give 1 and inputs below 10 give 10. Otherwise f is divided by 10 until it
        // is at most 10, counting the divisions, then rounded, incremented and scaled back. For
        // 150: 15, then 1.5 with count 2; round gives 2, plus 1 is 3, times 100 is 300.
        int count = 0;
        if (f < 1)
        {
            return 1;
        }
        if (f < 10)
        {
            return 10;
        }
        while (f > 10)
        {
            f = f / 10;
            ++count;
        }
        int max = Math.round(f) + 1;
        for (int i = 0; i < count; i++)
        {
            max = max * 10;
        }
        return max;
    }

    /**
     * Iterates and returns the current maximum number for the Y axis of a chart
     *
     * @param dataset A List of data points plotted in a chart
     * @return The sum of the largest Y value of each dataset, plus one
     */
    public static double getMaxYAxisValue(List<? extends Dataset> dataset)
    {
        List<Double> maxYValues = new ArrayList<>();
        for (Dataset data: dataset)
        {
            // Each dataset's maximum starts from 0, so a dataset with no Y values, or only
            // negative ones, contributes 0.
            double maxY = 0;
            for (double yValue: data.getYValues())
            {
                if (yValue > maxY)
                {
                    maxY = yValue;
                }
            }
            maxYValues.add(maxY);
        }

        // The sum starts at 1, which supplies the "plus one": maxima of 4 and 7 give 12, and an
        // empty list gives 1.
        double maxYAxisValue = 1;

        for (Double maxY: maxYValues)
        {
            maxYAxisValue += maxY;
        }

        if (maxYAxisValue == 0)
        {
            return 1;
        }
        else
        {
            return maxYAxisValue;
        }
    }
}
