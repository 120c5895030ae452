/*
 * Places each new device on the first free cell of a spiral grid around the origin and saves or
 * loads device positions through a property node tree. A cell is a square sized from the device
 * radius computed for an estimated interface count. Occupied cells come from positions already
 * recorded for device vertices in the inherited position map.
 */
package com.melritix.lanet.client.ui.topology.layout;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.geom.SpiralGridPositionGenerator;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.layout.AbstractVertexLayout;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DeviceLayout extends AbstractVertexLayout<Object, Object, DeviceSerial> {

    /**
     * Interface count taken from the first ring entry, used only to size grid cells.
     */
    private static final int ESTIMATED_MAX_INTERFACE_COUNT = //
            InterfaceLayoutRingResolver.V1_INTERFACE_RINGS.get(0);

    private static final double CELL_RADIUS = Math.ceil(TopologyLayoutUtils.calculateDeviceRadius(ESTIMATED_MAX_INTERFACE_COUNT));
    private static final double CELL_WIDTH = 2 * CELL_RADIUS;

    @Override
    protected Vector2D calculateRelativePosition(Object baseVertex, DeviceSerial deviceSerial) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        // A fresh generator per call, so every search restarts at the origin.
        Iterator<Vector2D> positionGenerator = new SpiralGridPositionGenerator( //
                0, 0, CELL_WIDTH, false);

        Area occupiedArea = getOccupiedArea();

        Vector2D position;
        // Takes candidates until one whose cell does not overlap the interior of any occupied
        // cell; a cell that only shares an edge is free.
        for (position = positionGenerator.next(); occupiedArea.intersects(getCell(position)); position = positionGenerator.next()) ;

        return position;
    }

    private Area getOccupiedArea() {
        Area area = new Area();

        // Get a copy of all the vertices
        Collection<Object> vertices = new ArrayList<Object>(graph.getVertices());

        if (vertices != null) {
            for (Object vertex : vertices) {

                // Exact class match, so subclasses of DeviceSerial never count as occupying a
                // cell.
                if (vertex.getClass() == DeviceSerial.class) {
                    if (positionInfoMap.containsKey(vertex)) {
                        PositionInfo positionInfo = positionInfoMap.get(vertex);

                        if (positionInfo.getRelativePosition() != null) {
                            Vector2D position = positionInfo.getRelativePosition();

                            area.add(new Area(getCell(position)));
                        }
                    }
                }
            }
        }

        return area;
    }

    /**
     * Square of side CELL_WIDTH centered on the position.
     */
    private static Rectangle2D getCell(Vector2D position) {
        return new Rectangle2D.Double( //
                position.getX() - CELL_RADIUS, position.getY() - CELL_RADIUS, CELL_WIDTH, CELL_WIDTH);
    }

    public void persist(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        if (persister == null) {
            throw new IllegalArgumentException("persister is null");
        }

        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        // Existing content of the node is discarded, so the node holds only this layout afterward.
        node.clearProperties();
        node.removeChildren();

        node.putProperty("FormatVersion", 1);

        for (Map.Entry<DeviceSerial, PositionInfo> entry : positionInfoMap.entrySet()) {
            PropNode entryNode = node.addChild();

            persister.addChild(entryNode, "device", entry.getKey());
            persister.addChild(entryNode, "position", entry.getValue().getRelativePosition());
        }
    }

    public void restore(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        if (persister == null) {
            throw new IllegalArgumentException("persister is null");
        }

        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        try {
            int version = node.getInt("FormatVersion");
            if (version != 1) {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }

            // Each child supplies one device and its relative position, added to the current map
            // without clearing entries already there.
            for (PropNode entryNode : node) {
                DeviceSerial deviceSerial = persister.getChild(entryNode, "device", DeviceSerial.class);
                Vector2D position = persister.getChild(entryNode, "position", Vector2D.class);

                PositionInfo positionInfo = new PositionInfo();
                positionInfo.setRelativePosition(position);

                positionInfoMap.put(deviceSerial, positionInfo);
            }
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }
}
