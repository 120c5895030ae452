/*
 * Table model for IS-IS neighbors that adds hold timer, neighbor type, usage, last update and
 * state columns to the shared adjacency model. Indexes 3 to 7 come from the row's
 * ISISRoutingNeighborDto, and the first three columns are left to the superclass.
 */
package com.melritix.lanet.client.ui.routing.adjacency;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.remote.dto.routing.ISISRoutingNeighborDto;

import java.util.List;

public class ISISRoutingAdjacencyTableModel extends RoutingAdjacencyTableModel<ISISRoutingNeighborDto> {

    /**
     * Eight headers, so getColumnCount returns 8. The order must match the cases 3 to 7 in
     * getValueAt, because a header and its value are linked only by position.
     */
    private final String[] ISISCOLUMNS = new String[]{"Device", "Interface",
        "Neighbor IP", "Hold Time", "Neighbor Type", "Neighbor Usage", "Last Update", "State"};

    public ISISRoutingAdjacencyTableModel(ClientServices services, List<ISISRoutingNeighborDto> neighborDtos, RoutingProtocol routingProtocol) {
        super(services, neighborDtos, routingProtocol);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index gives the neighbor id, and that id looks up the IS-IS DTO in the inherited
        // map before any column is chosen.
        RoutingNeighborId neighborId = neighborIds.get(rowIndex);
        ISISRoutingNeighborDto neighborDto = neighborDtoMap.get(neighborId);
        switch (columnIndex) {
            // The column labelled Hold Time is read from getHoldTimer; the header text and the
            // getter name differ.
            case 3:
                return neighborDto.getHoldTimer();
            case 4:
                return neighborDto.getNeighborType();
            case 5:
                return neighborDto.getNeighborUsage();
            case 6:
                return neighborDto.getLastUpdate();
            case 7:
                return neighborDto.getNeighborState();
            default:
                return super.getValueAt(rowIndex, columnIndex);
        }
    }

    @Override
    public int getColumnCount() {
        return ISISCOLUMNS.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return ISISCOLUMNS[columnIndex];
    }

}
