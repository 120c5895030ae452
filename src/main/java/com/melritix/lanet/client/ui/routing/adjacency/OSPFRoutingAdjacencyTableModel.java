/*
 * Table model for OSPF neighbors that adds two columns to the shared adjacency model: the
 * neighbor's router ID and its adjacency state. Both are read from the row's
 * OSPFRoutingNeighborDto, and columns 0 to 2 go to the superclass.
 */
package com.melritix.lanet.client.ui.routing.adjacency;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.remote.dto.routing.OSPFRoutingNeighborDto;

import java.util.List;

public class OSPFRoutingAdjacencyTableModel extends RoutingAdjacencyTableModel<OSPFRoutingNeighborDto> {

    /**
     * Five headers, so getColumnCount returns 5. Router ID is at index 3 and State at index 4,
     * which must match the cases in getValueAt.
     */
    private final String[] OSPFCOLUMNS = new String[]{"Device", "Interface",
        "Neighbor IP", "Router ID", "State"};

    public OSPFRoutingAdjacencyTableModel(ClientServices services, List<OSPFRoutingNeighborDto> neighborDtos, RoutingProtocol routingProtocol) {
        super(services, neighborDtos, routingProtocol);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index maps to a neighbor id, and the id keys the inherited DTO map.
        RoutingNeighborId neighborId = neighborIds.get(rowIndex);
        OSPFRoutingNeighborDto neighborDto = neighborDtoMap.get(neighborId);
        // Only indexes 3 and 4 are OSPF-specific; every other index is handed to the superclass.
        switch (columnIndex) {
            case 3:
                return neighborDto.getNeighborRouterId();
            case 4:
                return neighborDto.getNeighborState();
            default:
                return super.getValueAt(rowIndex, columnIndex);
        }
    }

    @Override
    public int getColumnCount() {
        return OSPFCOLUMNS.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return OSPFCOLUMNS[columnIndex];
    }

}
