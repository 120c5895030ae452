/*
 * Table model for routing adjacencies that adds a Protocol column to the columns handled by
 * RoutingAdjacencyTableModel. Rows are looked up through the inherited neighborIds list and
 * neighborDtoMap. Only column 3 is answered here; columns 0 to 2 fall through to the superclass.
 */
package com.melritix.lanet.client.ui.routing.adjacency;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;

import java.util.List;

public class AllRoutingAdjacencyTableModel extends RoutingAdjacencyTableModel<RoutingNeighborDto> {

    /**
     * Column names by index. getColumnCount and getColumnName both read this array, so the count
     * is 4 and any index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private final String[] COLUMNS = new String[]{"Device", "Interface", "Neighbor IP", "Protocol"};

    public AllRoutingAdjacencyTableModel(ClientServices services, List<RoutingNeighborDto> neighborDtos, RoutingProtocol protocol) {
        super(services, neighborDtos, protocol);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index gives a neighbor id, and that id keys the DTO map. The DTO is fetched
        // before the switch, even for columns the superclass answers.
        final RoutingNeighborId neighborId = neighborIds.get(rowIndex);
        final RoutingNeighborDto neighborDto = neighborDtoMap.get(neighborId);
        switch (columnIndex) {
            case 3:
                // Each row shows the protocol recorded on its own DTO, not the protocol passed to
                // the constructor.
                return neighborDto.getRoutingProtocol().getShortDisplayName();
            default:
                return super.getValueAt(rowIndex, columnIndex);
        }
    }

    private Comparable getComparable(String s) {
        try {
            Ipv4Address ip = Ipv4Address.parse(s);
            return ip;
        } catch (ParseException e) {
            return s;
        }
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return COLUMNS[columnIndex];
    }

}
