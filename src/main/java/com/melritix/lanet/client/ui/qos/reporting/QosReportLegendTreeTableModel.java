/*
 * Builds the legend tree shown by the report legend table from a flat list of QosBaseLegend
 * objects, and supplies its column layout. Legends whose paths have one element become flat rows.
 * Otherwise seven-element paths become roots, and each legend whose path is three elements longer
 * and starts with a row's path becomes that row's child, found recursively. Leaf rows take their
 * checkbox state from the QosLegendSelectionModel, and the bandwidth chart types add 95th and 99th
 * percentile columns.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.grid.TreeTableModel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.qos.interfce.QosBaseLegend;
import com.melritix.lanet.client.ui.qos.interfce.QosBaseLegendRow;
import com.melritix.lanet.client.ui.qos.interfce.QosLegendSelectionModel;
import com.melritix.lanet.client.ui.qos.interfce.QosPercentileLegendRow;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QosReportLegendTreeTableModel extends TreeTableModel<QosBaseLegendRow> {

    private final QosLegendSelectionModel selectionModel;
    private final QoSHistoricalChartType qosHistoricalChartType;
    private final boolean includePercentile;

    public QosReportLegendTreeTableModel(QoSHistoricalChartType qosHistoricalChartType, List<QosBaseLegend> legends, QosLegendSelectionModel selectionModel) {
        ValidationUtils.checkNull(qosHistoricalChartType);
        ValidationUtils.checkNull(legends);
        ValidationUtils.checkNull(selectionModel);
        this.qosHistoricalChartType = qosHistoricalChartType;
        this.selectionModel = selectionModel;
        // Percentile columns and QosPercentileLegendRow rows are used only for the
        // interface-bandwidth and device-bandwidth-comparison chart types.
        includePercentile = QoSHistoricalChartType.INTERFACE_BANDWIDTH.equals(qosHistoricalChartType) ||
        		QoSHistoricalChartType.DEVICE_BW_COMPARISON.equals(qosHistoricalChartType);
        // The caller's list is passed directly, so createLegendRows may reverse it or remove
        // entries from it; updateLegends passes a copy instead.
        List<QosBaseLegendRow> legendRows = createLegendRows(legends);
        setOriginalRows(legendRows);
        
    }

    private List<QosBaseLegendRow> createLegendRows(List<QosBaseLegend> legends) {
        List<QosBaseLegendRow> legendRows = new ArrayList<>();
        if (legends.isEmpty()) {
            return legendRows;
        }

        // The first legend's path length decides the layout for the whole list.
        int leafLength = (legends.get(0)).getPath().size();
        List<QosBaseLegend> availableLegends;
        if (leafLength == 1) {
            // Reverses the passed list in place, so rows appear in the opposite of the input
            // order.
            Collections.reverse(legends);
            for (QosBaseLegend legend : legends) {
            	// Without percentile columns, legends whose maximum is zero or less are left out;
            	// with them, every legend gets a row.
            	if (!(legend.getMax().floatValue() <= 0.0F) || includePercentile) {
	                if (includePercentile) {
	                	QosPercentileLegendRow row = new QosPercentileLegendRow(legend);
	                	// Percentile rows that are not selected by default are forced to state 0
	                	// in both the selection model and the row, overriding any stored state.
	                	if (row.isDefaultSelected()) {
	                		row.setSelectionState(selectionModel.getSelectionState(row.getLegend()));
	                	} else {
	                	    selectionModel.setSelectionState(row.getLegend(), 0);
	                		row.setSelectionState(0);
	                	}
	                	legendRows.add(row);
	                } else {
	                    QosBaseLegendRow row = new QosBaseLegendRow(legend);
	                    row.setSelectionState(selectionModel.getSelectionState(row.getLegend()));
	                    legendRows.add(row);
	                }
            	}
            }
        } else {
            // Iterating a copy lets matched legends be removed from legends without disturbing the
            // loop, and each removal keeps a legend from being attached twice.
            availableLegends = new ArrayList();
            availableLegends.addAll(legends);
            int pathLength = 7;
            for (QosBaseLegend legend : availableLegends) {
                if (legend.getPath().size() == pathLength) {
                    legends.remove(legend);
                    QosBaseLegendRow row = new QosBaseLegendRow(legend);
                    // Only leaf legends get a stored selection state; branch rows keep their
                    // initial state.
                    if (legend.getIsLeaf()) {
                        row.setSelectionState(selectionModel.getSelectionState(legend));
                    }
                    ImmutablePair<QosBaseLegendRow, List<QosBaseLegend>> result = findChildLegends(row, legends);
                    row = result.getFirst();
                    legends = result.getSecond();
                    legendRows.add(row);
                }
            }

            // Root rows are ordered by average, highest first.
            Collections.sort(legendRows, new QosReportLegendTreeTableModel.ReverseAverageComparator());
        }

        return legendRows;
    }

    private ImmutablePair<QosBaseLegendRow, List<QosBaseLegend>> findChildLegends(QosBaseLegendRow parentRow, List<QosBaseLegend> legends) {
        List<QosBaseLegend> availableLegends = new ArrayList();
        availableLegends.addAll(legends);
        for (QosBaseLegend legend : availableLegends) {
            List<String> p = new ArrayList<>();
            p.addAll(legend.getPath());
            // A legend is a child when its path minus the last three elements equals the parent's
            // path; for example, a 10-element path goes under a 7-element root whose elements it
            // starts with. Every remaining path needs at least three elements.
            p = p.subList(0, p.size() - 3);
            if (p.equals(parentRow.getLegend().getPath())) {
                legends.remove(legend);
                QosBaseLegendRow childRow = new QosBaseLegendRow(legend);
                if (legend.getIsLeaf()) {
                    childRow.setSelectionState(selectionModel.getSelectionState(legend));
                }

                ImmutablePair<QosBaseLegendRow, List<QosBaseLegend>> result = findChildLegends(childRow, legends);
                childRow = result.getFirst();
                availableLegends = legends;
                parentRow.addChild(childRow);
            }
        }

        List<QosBaseLegendRow> childRows = parentRow.getChildren();
        if (childRows != null && childRows.size() > 1) {
            // Only the first two children's averages are compared, and they must be Float values.
            // If the first is not greater, the whole list is reversed, so averages 2, 5, 9 become
            // 9, 5, 2, while a descending list stays as it is.
            if (!((Float)childRows.get(0).getValueAt(1) > (Float)childRows.get(1).getValueAt(1))) {
                Collections.reverse(childRows);
            }
        }

        return new ImmutablePair<>(parentRow, legends);
    }


    /**
     * Works on a copy so the in-place reverse and removals in createLegendRows leave the caller's
     * list intact, then expands every node and notifies listeners.
     */
    public void updateLegends(List<QosBaseLegend> legends) {
        List<QosBaseLegend> newLegends = new ArrayList<>();
        newLegends.addAll(legends);
        List<QosBaseLegendRow> legendRows = createLegendRows(newLegends);
        setOriginalRows(legendRows);
        expandAll();
        fireTableDataChanged();
    }

    /**
     * Only the row's state changes here; the selection model is not told.
     */
    public void toggleSelectionState(QosBaseLegendRow legendRow) {
        legendRow.toggleSelectionState();
        fireTableDataChanged();
    }

    public int getColumnCount() {
    	// Five columns (name, average, 95th, 99th, peak) with percentiles, otherwise three (name,
    	// average, peak).
    	if (includePercentile) {
    		return 5;
    	} else {
            return 3;
    	}
    }

    public int getColumnType(int columnIndex) {
        return columnIndex < 1 ? 1 : 0;
    }

    public boolean isCellEditable(int row, int col) {
        return col == 0;
    }

    public String getColumnName(int column) {
        if (includePercentile) {
        	switch (column) {
        	case 0: return "Name";
        	case 1: return "Average";
        	case 2: return "95th";
        	case 3: return "99th";
        	case 4: return "Peak";
        	default: return "";
        	}
        } else {
        	switch (column) {
        	case 0: return "Name";
        	case 1: return "Average";
        	case 2: return "Peak";
        	default: return "";
        	}
        }
    }

    /**
     * Columns 1 to 4 are all numeric, so this mapping fits both the three- and five-column
     * layouts, although the case comments follow the five-column one.
     */
    public Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case 0:
            return QosBaseLegendRow.class;
        case 1: // average
            return Number.class;
        case 2: // 95th
        	return Number.class;
        case 3: // 99th
        	return Number.class;
        case 4: // peak
            return Number.class;
        default:
            return super.getColumnClass(columnIndex);
        }
    }

    private class ReverseAverageComparator implements Comparator<QosBaseLegendRow> {
        private ReverseAverageComparator() {
        }

        /**
         * Orders by average, highest first, comparing float values; equal averages compare as 0.
         */
        public int compare(QosBaseLegendRow o1, QosBaseLegendRow o2) {
            Number v1 = (Number)o1.getValueAt(1);
            Number v2 = (Number)o2.getValueAt(1);
            if (v1.floatValue() > v2.floatValue()) {
                return -1;
            } else {
                return v1.floatValue() < v2.floatValue() ? 1 : 0;
            }
        }
    }
}
