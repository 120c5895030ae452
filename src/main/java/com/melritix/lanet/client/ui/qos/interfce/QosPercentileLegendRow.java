/*
 * Legend row for percentile charts, whose columns show the row itself, the current value, the 95th
 * and 99th percentiles and the max. The four peak bandwidth and utilization datasets are handled
 * apart: they start with selection state 0 and report that they are not selected by default.
 */
package com.melritix.lanet.client.ui.qos.interfce;

public class QosPercentileLegendRow<K extends QosBaseLegend> extends QosBaseLegendRow<K> {

    private static final String INBOUND_PEAK_BANDWIDTH_DATASET_NAME = "Inbound Peak Bandwidth";
    private static final String OUTBOUND_PEAK_BANDWIDTH_DATASET_NAME = "Outbound Peak Bandwidth";
    private static final String INBOUND_PEAK_UTILIZATION_DATASET_NAME = "Inbound Peak Utilization";
    private static final String OUTBOUND_PEAK_UTILIZATION_DATASET_NAME = "Outbound Peak Utilization";

    public QosPercentileLegendRow(K legend) {
        super(legend);
        // Every other name keeps the selection state left by the base constructor.
        if (INBOUND_PEAK_BANDWIDTH_DATASET_NAME.equals(super.getLegend().getName())
                || OUTBOUND_PEAK_BANDWIDTH_DATASET_NAME.equals(super.getLegend().getName())
                || INBOUND_PEAK_UTILIZATION_DATASET_NAME.equals(super.getLegend().getName())
                || OUTBOUND_PEAK_UTILIZATION_DATASET_NAME.equals(super.getLegend().getName())) {
            setSelectionState(0);
        }
    }

    public boolean isDefaultSelected() {
        // Uses the same four names as the constructor check, so both lists must change together
        // when a dataset is added.
        if (INBOUND_PEAK_BANDWIDTH_DATASET_NAME.equals(super.getLegend().getName())
                || OUTBOUND_PEAK_BANDWIDTH_DATASET_NAME.equals(super.getLegend().getName())
                || INBOUND_PEAK_UTILIZATION_DATASET_NAME.equals(super.getLegend().getName())
                || OUTBOUND_PEAK_UTILIZATION_DATASET_NAME.equals(super.getLegend().getName())) {
            return false;
        }
        return true;
    }

    @Override
    public Object getValueAt(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return this;
            case 1:
                return legend.getCurrent();
            case 2: {
                // Percentiles exist only on QosLegend; other legend types return null in these
                // columns.
                if (legend instanceof QosLegend) {
                    return ((QosLegend) legend).getPercentile95();
                }
                return null;
            }
            case 3: {
                if (legend instanceof QosLegend) {
                    return ((QosLegend) legend).getPercentile99();
                }
                return null;
            }
            case 4:
                return legend.getMax();
            default:
                // Other indexes fall back to the base row.
                return super.getValueAt(columnIndex);
        }
    }
}
