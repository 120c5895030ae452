/*
 * Table model for EIGRP neighbors that adds five EIGRP timer and queue columns to the shared
 * adjacency model. Indexes 3 to 7 are read from the row's EIGRPRoutingNeighborDto, and indexes 0
 * to 2 are passed to the superclass.
 */
package com.melritix.lanet.client.ui.routing.adjacency;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.remote.dto.routing.EIGRPRoutingNeighborDto;

import java.util.List;

public class EIGRPRoutingAdjacencyTableModel extends RoutingAdjacencyTableModel<EIGRPRoutingNeighborDto> {

    /**
     * Headers in display order, with eight entries so getColumnCount returns 8. The cases 3 to 7
     * in getValueAt must follow this order, so inserting a header means renumbering those cases.
     */
    private final String[] EIGRPCOLUMNS = new String[]{"Device", "Interface",
        "Neighbor IP", "Hold Time", "Uptime", "Srtt", "RTO", "Q Count"};

    public EIGRPRoutingAdjacencyTableModel(ClientServices services, List<EIGRPRoutingNeighborDto> neighborDtos, RoutingProtocol routingProtocol) {
        super(services, neighborDtos, routingProtocol);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index gives the neighbor id, which keys the inherited DTO map to reach the
        // EIGRP-specific fields.
        RoutingNeighborId neighborId = neighborIds.get(rowIndex);
        EIGRPRoutingNeighborDto neighborDto = neighborDtoMap.get(neighborId);
        switch (columnIndex) {
            // Values are returned exactly as the DTO getters give them; no formatting is done
            // here.
            case 3:
                return neighborDto.getHoldTime();
            case 4:
                return neighborDto.getUpTime();
            case 5:
                return neighborDto.getSrtt();
            case 6:
                return neighborDto.getRto();
            case 7:
                return neighborDto.getqCount();
            default:
                return super.getValueAt(rowIndex, columnIndex);
        }
    }

    @Override
    public int getColumnCount() {
        return EIGRPCOLUMNS.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return EIGRPCOLUMNS[columnIndex];
    }

}
