// Stand-in for KavaChart's DiscontinuousLine (commercial, not served by Maven Central): a Line that is
// also broken where the data has a gap, a step in x more than twice the usual step.
package com.ve.kavachart.chart;

import java.awt.Graphics;
import java.util.Arrays;

public class DiscontinuousLine extends Line {

    public DiscontinuousLine() {
    }

    public DiscontinuousLine(Dataset[] datasets, AxisInterface xAxis, AxisInterface yAxis, Plotarea plotarea) {
        super(datasets, xAxis, yAxis, plotarea);
    }

    @Override
    public void draw(Graphics g) {
        if (datasets == null) {
            super.draw(g);
            return;
        }
        Dataset[] original = datasets;
        Dataset[] split = new Dataset[original.length];
        for (int i = 0; i < original.length; i++) {
            split[i] = original[i] == null ? null : withGapsBroken(original[i]);
        }
        datasets = split;
        try {
            super.draw(g);
        } finally {
            datasets = original;
        }
    }

    /** A copy of the dataset with a NaN point put into each gap, so the line breaks there. */
    private static Dataset withGapsBroken(Dataset dataset) {
        double[] x = dataset.getXValues();
        if (x.length < 3) {
            return dataset;
        }
        double[] steps = new double[x.length - 1];
        for (int i = 1; i < x.length; i++) {
            steps[i - 1] = x[i] - x[i - 1];
        }
        double[] sorted = steps.clone();
        Arrays.sort(sorted);
        double usual = sorted[sorted.length / 2];
        Dataset copy = new Dataset();
        copy.setName(dataset.getName());
        for (int i = 0; i < x.length; i++) {
            if (i > 0 && usual > 0 && steps[i - 1] > 2 * usual) {
                copy.addDatum(new Datum(x[i] - steps[i - 1] / 2, Double.NaN, false, null));
            }
            copy.addDatum(dataset.getDataElementAt(i));
        }
        copy.shareGc(dataset);
        return copy;
    }
}
