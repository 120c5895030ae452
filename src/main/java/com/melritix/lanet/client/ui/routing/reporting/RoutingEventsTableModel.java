/*
 * Table model that shows a list of historical routing events in five read-only columns, reading
 * each cell straight from the event at that row. The list is stored by reference, so the table
 * reflects whatever it holds when queried, and changes to it must be announced with table model
 * events.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.routing.HistoricalRoutingEventDto;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class RoutingEventsTableModel extends AbstractTableModel {

    private String[] COLUMN_NAMES = new String[]{"Time", "Device", "Protocol", "Neighbor", "Event"};

    private final List<HistoricalRoutingEventDto> routingEvents;

    public RoutingEventsTableModel(List<HistoricalRoutingEventDto> routingEvents) {
        ValidationUtils.checkNull(routingEvents);
        this.routingEvents = routingEvents;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public int getRowCount() {
        return routingEvents.size();
    }

    @Override
    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index must lie within the list. Columns follow COLUMN_NAMES order, and column 4
        // shows the second value of the event's status change pair.
        HistoricalRoutingEventDto dto = routingEvents.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return dto.getEventDate();
            case 1:
                return dto.getHostDeviceName();
            case 2:
                return dto.getProtocol().getShortDisplayName();
            case 3:
                return dto.getNeighborAddress();
            case 4:
                return dto.getStatusChangePair().getSecond();

            default:
                // getColumnCount reports five columns, so this branch is reached only for an index
                // outside 0 to 4.
                return "value";
        }
    }

}
