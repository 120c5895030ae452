/*
 * Holds routing neighbor DTOs for a JIDE multi-table grid. Each neighbor is keyed by a
 * RoutingNeighborId built from its device serial, routing protocol and id. Rows follow a sorted
 * list of those keys, and a map holds the DTO for each key. The constructor fills both from the
 * given list; updateNeighborDtos later merges one device's fresh list, re-sorts and fires a data
 * change. A row lookup goes from list index to key to DTO, and the first three columns, filled
 * from host device name, interface name and neighbor address, act as header columns, while
 * subclasses supply the column count.
 */
package com.melritix.lanet.client.ui.routing.adjacency;

import com.jidesoft.grid.AbstractMultiTableModel;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RoutingAdjacencyTableModel<K extends RoutingNeighborDto> extends AbstractMultiTableModel {

    protected final SdfConfigManager configManager;
    protected final HierarchyMonitorModel monitorModel;
    private final ConfigModelCache configModelCache;
    /**
     * Row order, kept sorted by RoutingNeighborId's natural order after construction and after
     * every update, so row i is the i-th smallest key.
     */
    protected List<RoutingNeighborId> neighborIds;
    /**
     * DTO for each key; it holds the same key set as neighborIds, which lets getNeighborAtRow
     * resolve any valid row.
     */
    protected Map<RoutingNeighborId, K> neighborDtoMap;

    /**
     * Set at construction and by setRoutingProtocol; the rows in this model are not filtered by
     * it.
     */
    protected RoutingProtocol routingProtocol = null;

    /**
     * Construct a model by copying data out of the list
     */
    public RoutingAdjacencyTableModel(ClientServices services, List<K> neighborDtos, RoutingProtocol routingProtocol) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(neighborDtos);

        this.configManager = services.getSdfConfigManager();
        this.monitorModel = services.getHierarchyMonitorModel();
        this.configModelCache = services.getConfigModelCache();

        this.routingProtocol = routingProtocol;

        neighborIds = new ArrayList<>();
        neighborDtoMap = new HashMap<>();
        // If the input holds the same key twice, the list gets two entries while the map keeps
        // only the later DTO, so both rows show that DTO.
        for (K k : neighborDtos) {
            DeviceSerial serial = k.getDeviceSerial();
            String id = k.getId();
            RoutingProtocol rp = k.getRoutingProtocol();
            RoutingNeighborId neighborId = new RoutingNeighborId(serial, rp, id);
            neighborIds.add(neighborId);
            neighborDtoMap.put(neighborId, k);
        }

        // Needs RoutingNeighborId to be Comparable; rows appear in key order, not input order.
        Collections.sort(neighborIds);
    }

    public void updateNeighborDtos(DeviceSerial serial, List<K> newDtos) {

        // Snapshot of this device's current entries. Each key matched below is struck from it, so
        // what remains afterwards are neighbors the device no longer reports.
        Map<RoutingNeighborId, K> deviceNeighborDtos = getNeighborDtosBySerial(serial);

        for (K k : newDtos) {
            RoutingNeighborId neighborId = new RoutingNeighborId(k.getDeviceSerial(), k.getRoutingProtocol(), k.getId());
            // List.contains is a linear scan, so merging n DTOs into m rows costs about n times m
            // comparisons.
            if (neighborIds.contains(neighborId)) {
                //update
                neighborDtoMap.put(neighborId, k);
                deviceNeighborDtos.remove(neighborId);
            } else {
                //add
                neighborIds.add(neighborId);
                neighborDtoMap.put(neighborId, k);
            }
        }
        //all remaining dtos in deviceNeighborDtos have been removed and should be deleted.
        for (Map.Entry<RoutingNeighborId, K> entry : deviceNeighborDtos.entrySet()) {
            neighborIds.remove(entry.getKey());
            neighborDtoMap.remove(entry.getKey());
        }

        // New keys were appended at the end, so the list is sorted again before listeners re-read
        // the rows.
        Collections.sort(neighborIds);
        fireTableDataChanged();

    }

    private Map<RoutingNeighborId, K> getNeighborDtosBySerial(DeviceSerial serial) {
        Map<RoutingNeighborId, K> deviceNeighborDtos = new HashMap<>();
        for (RoutingNeighborId neighborId : neighborIds) {
            if (neighborId.getSerial().equals(serial)) {
                deviceNeighborDtos.put(neighborId, neighborDtoMap.get(neighborId));
            }
        }
        return deviceNeighborDtos;
    }


    @Override
    public int getColumnType(int columnIndex) {
        // first three columns are header columns, the rest are regular columns
        return columnIndex < 3 ? 1 : 0;
    }


    public RoutingProtocol getRoutingProtocol() {
        return routingProtocol;
    }

    public void setRoutingProtocol(RoutingProtocol routingProtocol) {
        this.routingProtocol = routingProtocol;
    }

    @Override
    public int getRowCount() {
        return neighborIds.size();
    }

    /**
     * rowIndex is a model index; an index outside 0 to size-1 throws from List.get.
     */
    public K getNeighborAtRow(int rowIndex) {
        RoutingNeighborId neighborId = neighborIds.get(rowIndex);
        K neighbor = neighborDtoMap.get(neighborId);
        return neighbor;
    }

    /**
     * Linear scan over every DTO, comparing the id and the serial's string form; deviceName is
     * matched against the serial string. It throws rather than returning null when nothing
     * matches.
     */
    public K getNeighborWithIdAndDeviceName(String neighborId, String deviceName) {
        for (K neighbor : neighborDtoMap.values()) {
            if (neighbor.getId().equals(neighborId) && neighbor.getDeviceSerial().getSerialString().equals(deviceName)) {
                return neighbor;
            }
        }
        throw new IllegalArgumentException("Neighbor with id and name doesn't exist: " + neighborId + ", " + deviceName);
    }


    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        K neighbor = getNeighborAtRow(rowIndex);
        // Column 3 and above fall through to an empty string here.
        switch (columnIndex) {
            case 0:
                return neighbor.getHostDeviceName();
            case 1:
                return neighbor.getInterfaceName();
            case 2:
                return neighbor.getNeighborAddress();
        }
        return "";
    }


    /**
     * Returns an Ipv4Address when the text parses as one and the text itself otherwise, so
     * addresses compare as addresses rather than character by character.
     */
    private Comparable getComparable(String s) {
        try {
            Ipv4Address ip = Ipv4Address.parse(s);
            return ip;
        } catch (ParseException e) {
            return s;
        }
    }


    /**
     * Every column belongs to table 0; the header versus main split comes only from getColumnType.
     */
    @Override
    public int getTableIndex(int columnIndex) {
        return 0;
    }


    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public abstract int getColumnCount();

}
