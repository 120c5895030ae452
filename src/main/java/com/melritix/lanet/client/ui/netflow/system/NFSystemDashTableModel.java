/*
 * Table model for per-color-mapping totals that rebuilds its rows from published pubsub events.
 * update swaps in a whole new list on a cancel event or a data event and then fires a data change.
 * That notification is always delivered on the Swing event thread. Columns map to
 * NFSystemDashField constants by index, and each row pairs a color-mapping wrapper with its
 * aggregate bytes and flow count.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.client.core.netflow.event.NFColorMappingAggregationDataUpdateEvent;
import com.melritix.lanet.client.core.netflow.event.NFSystemProcessCanceledEvent;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class NFSystemDashTableModel extends AbstractTableModel implements ModelSubscriber {

    /**
     * Null until the first event, which getRowCount reports as zero rows; it is volatile and
     * replaced whole rather than changed in place, so the event thread sees a complete list
     * written by the publishing thread.
     */
    private volatile List<Pair<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData>> colorMappingAggregationData;

    @Override
    public String getColumnName(int column) {
        NFSystemDashField field = NFSystemDashField.values()[column];
        return field.getHeaderName();
    }

    @Override
    public int getRowCount() {
        return (colorMappingAggregationData!=null ? colorMappingAggregationData.size() :0);
    }

    @Override
    public int getColumnCount() {
        return NFSystemDashField.values().length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // An empty or missing list, or an out-of-range row, yields an empty string instead of an
        // exception.
        if( colorMappingAggregationData==null || colorMappingAggregationData.isEmpty() || rowIndex<0 || rowIndex>= colorMappingAggregationData.size()) {
            return "";
        }

        Pair<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> row = colorMappingAggregationData.get(rowIndex);
        NFSystemDashField field = NFSystemDashField.values()[columnIndex];
        // Every current field has a case, so the default throws only if a constant is added to
        // NFSystemDashField without a matching case here.
        switch (field) {
            case FILTER_COLOR:
                return row.getFirst();
            case AGG_FLOWS:
                return row.getSecond().getAggregateFlowCount();
            case AGG_BYTES:
                return row.getSecond().getAggregateBytes();
            default:
                throw new IllegalArgumentException(field + " is not currently supported");
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Columns with no case fall back to String.
        NFSystemDashField field = NFSystemDashField.values()[columnIndex];
        Class<?> value = null;

        switch (field) {
            case FILTER_COLOR:
                value = ResolvedColorMappingDefinitionAlternateLabelWrapper.class;
                break;
            case AGG_FLOWS:
                value = Long.class;
                break;
            case AGG_BYTES:
                value = Long.class;
                break;
            default:
                value = String.class;
                break;
        }

        return value;
    }

    @Override
    public void fireTableDataChanged() {
        // Swing listeners must be told on the event thread, so the call runs directly when already
        // there and is queued with invokeLater otherwise.
        final Runnable runnable = new Runnable() {

            public void run() {
                NFSystemDashTableModel.super.fireTableDataChanged();

            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    @Override
    public void update(ModelEvent event) {
        // A canceled run clears the table to zero rows.
        if (event instanceof NFSystemProcessCanceledEvent) {
            colorMappingAggregationData = new ArrayList<Pair<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData>>();
            this.fireTableDataChanged();
        } else if (event instanceof NFColorMappingAggregationDataUpdateEvent) {
            NFColorMappingAggregationDataUpdateEvent dataEvent = (NFColorMappingAggregationDataUpdateEvent) event;
            // If every entry has zero bytes and zero flows, or the map is empty, the table is
            // emptied; e.g. two mappings at 0/0 give no rows, but if one has 10 bytes both rows
            // are kept, including the zero one.
            boolean isEmpty = true;
            for( AggregateFilterData data : dataEvent.getData().values() ) {
                if( data.getAggregateBytes()!=0 || data.getAggregateFlowCount()!=0) {
                    isEmpty = false;
                    break;
                }
            }
            if( !isEmpty ) {
                List<Pair<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData>> colorMappingAggregationDataList
                        = new ArrayList<Pair<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData>>();

                // Row order follows the event map's iteration order.
                for (Map.Entry<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> entry : dataEvent.getData().entrySet()) {
                    colorMappingAggregationDataList.add(ImmutablePair.makePair(entry.getKey(), entry.getValue()));
                }
                // The finished list is assigned in one step, so readers never see a partly built
                // list.
                colorMappingAggregationData = colorMappingAggregationDataList;
            } else {
                colorMappingAggregationData = new ArrayList<Pair<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData>>();
            }
            this.fireTableDataChanged();

        }
    }
}
