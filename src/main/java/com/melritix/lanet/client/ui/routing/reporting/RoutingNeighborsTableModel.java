/*
 * Table model that shows a list of routing neighbors in three read-only columns: device, protocol
 * and neighbor address. The list is stored by reference and read on each call.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class RoutingNeighborsTableModel extends AbstractTableModel {

    private String[] COLUMN_NAMES = new String[]{"Device", "Protocol", "Neighbor"};

    private final List<RoutingNeighborDto> routingNeighbors;

    public RoutingNeighborsTableModel(List<RoutingNeighborDto> routingNeighbors) {
        ValidationUtils.checkNull(routingNeighbors);
        this.routingNeighbors = routingNeighbors;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public int getRowCount() {
        return routingNeighbors.size();
    }

    @Override
    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index must lie within the list; the protocol column shows the protocol's short
        // display name.
        RoutingNeighborDto dto = routingNeighbors.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return dto.getHostDeviceName();
            case 1:
                return dto.getRoutingProtocol().getShortDisplayName();
            case 2:
                return dto.getNeighborAddress();

            default:
                return "value";
        }
    }

}
