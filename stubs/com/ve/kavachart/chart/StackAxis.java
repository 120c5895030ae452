// Stand-in for KavaChart's StackAxis (commercial, not served by Maven Central): a value axis for
// stacked data; auto scaling reaches the highest sum of the stacked datasets at one index, or the
// highest single value of the other datasets if that is more.
package com.ve.kavachart.chart;

public class StackAxis extends Axis {

    private Dataset[] stacked;

    /** The datasets drawn stacked; null treats all the axis's datasets as stacked. */
    void setStackedDatasets(Dataset[] stacked) {
        this.stacked = stacked;
    }

    @Override
    protected double[] dataRange() {
        double[] range = stacked == null ? new double[]{Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY} : super.dataRange();
        Dataset[] sets = stacked == null ? datasets : stacked;
        if (sets == null || xValues) {
            return super.dataRange();
        }
        int length = 0;
        for (Dataset set : sets) {
            length = set == null ? length : Math.max(length, set.getData().size());
        }
        for (int i = 0; i < length; i++) {
            double sum = 0;
            for (Dataset set : sets) {
                Datum datum = set == null || i >= set.getData().size() ? null : set.datumAt(i);
                if (datum != null && !Double.isNaN(datum.getY())) {
                    sum += datum.getY();
                }
            }
            range[0] = Math.min(range[0], Math.min(sum, 0));
            range[1] = Math.max(range[1], sum);
        }
        return range;
    }
}
