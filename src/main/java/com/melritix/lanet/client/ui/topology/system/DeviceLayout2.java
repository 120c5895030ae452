/*
 * Places device vertices of the system topology graph on a square grid and stores each device's
 * position. An instance built with no arguments is the shared owner of positions; instances built
 * around it forward position reads, position changes, iteration starts and resets to it, so every
 * view sees one set of positions. The shared instance reads a device's position from the
 * controller's model view while its group is being dragged, and otherwise from the stored relative
 * position. Devices without a stored position get the first cell of a spiral around the origin
 * that does not overlap the occupied area. persist and restore write and read the stored positions
 * as child nodes under format version 1.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.geom.SpiralGridPositionGenerator;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.layout.AbstractVertexLayout;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.layout.InterfaceLayoutRingResolver;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayoutUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.Group2;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceLayout2 extends AbstractVertexLayout<Object, Object, DeviceSerial> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The layout sizes every grid cell for a device with the interface count from the first entry
     * of the ring list, whatever the device's real interface count is.
     */
    private static final int ESTIMATED_MAX_INTERFACE_COUNT = InterfaceLayoutRingResolver.V1_INTERFACE_RINGS.get(0);
    /**
     * The device radius is rounded up to a whole unit, so cells are never smaller than the
     * calculated device.
     */
    private static final double CELL_RADIUS = Math.ceil(TopologyLayoutUtils.calculateDeviceRadius(ESTIMATED_MAX_INTERFACE_COUNT));
    /**
     * The cell is a full device diameter wide; it is both the size given to the spiral generator
     * and the side of the square that getCell tests for overlap.
     */
    private static final double CELL_WIDTH = 2 * CELL_RADIUS;

    private final Map<DeviceSerial, Vector2D> devicePreviousPositionMap;
    /**
     * This field is set after construction through the setter. While it is null, getPosition
     * returns ZERO, setPositionChanged ignores changes and doResetLayout falls back to the
     * superclass.
     */
    private SystemTopologyController systemTopologyController;
    /**
     * A null value marks this instance as the shared owner of positions. A non-null value makes
     * this instance a thin delegate to that owner.
     */
    private final DeviceLayout2 sharedDeviceLayout;

    public DeviceLayout2() { // For shared instance
        this.sharedDeviceLayout = null;
        this.devicePreviousPositionMap = null;
    }

    /**
     * A delegate keeps no controller of its own, because every method that needs the controller
     * forwards to the shared instance first.
     */
    public DeviceLayout2(DeviceLayout2 sharedDeviceLayout) {
        ValidationUtils.checkNull(sharedDeviceLayout);
        this.sharedDeviceLayout = sharedDeviceLayout;
        this.systemTopologyController = null;
        this.devicePreviousPositionMap = null;
    }

    public void setSystemTopologyController(SystemTopologyController systemTopologyController) {
        this.systemTopologyController = systemTopologyController;
    }

    @Override
    public void init(VertexLayout<Object, Object, Object> parentLayout, Graph<Object, Object> graph, RenderContext<Object, Object> renderContext, VisualizationViewer<Object, Object> view, Dimension size) {
        // Delegates forward position work to the shared layout, so only the shared one needs the
        // graph, view and size.
        if (sharedDeviceLayout == null) { // Only init shared instance
            super.init(parentLayout, graph, renderContext, view, size);
        }
    }

    private void logTopologyMessage(DeviceSerial deviceSerial, Supplier<String> message) {
        
    }

    @Override
    public Vector2D getPosition(DeviceSerial vertex) {
        if (sharedDeviceLayout != null) {
            return sharedDeviceLayout.getPosition(vertex);
        } else {
            // While the device's group is being dragged, the model view's member position wins. It
            // is also written back into the stored position, so the device stays where the drag
            // left it.
            if (systemTopologyController != null && systemTopologyController.getModelView().isInDraggingGroup(vertex)) {
                Point2D groupMemberPosition = systemTopologyController.getModelView().getGroupMemberPosition(vertex);
                
                if (groupMemberPosition != null) {
                    Vector2D newPosition = Vector2D.fromPoint(groupMemberPosition);
                    
                    // A NaN here would be stored as the device's position, so it is rejected at
                    // once.
                    if (newPosition.isNaN()) {
                        throw new IllegalStateException("newPosition contains a NaN value: " + newPosition);
                    }

                    PositionInfo positionInfo = positionInfoMap.get(vertex);
                    positionInfo.setRelativePosition(newPosition);

                    return newPosition;
                } else {
                    // Without a group member position, the method falls through to the stored
                    // position below.
                    logTopologyMessage(vertex, () -> "Unable to use stored device position for " + vertex.getSerialString() + ".");
                }
            }

            PositionInfo positionInfo = positionInfoMap.get(vertex);
            
            // A NaN position is cleared to null because calculateRelativePosition only checks for
            // null; the device is then laid out again instead of keeping an unusable value.
            if (positionInfo.getRelativePosition() != null && positionInfo.getRelativePosition().isNaN()) {
                positionInfo.setRelativePosition(null);
            }
                
            // Only devices known to the model view get a computed position. Unknown devices, and
            // any NaN result, come back as ZERO.
            if (systemTopologyController != null && systemTopologyController.getModelView().hasDevice(vertex)) {
                Vector2D devicePosition = super.getPosition(vertex);
                
                if (devicePosition.isNaN()) {
                    LOGGER.debug("devicePosition for {} contains a NaN value: {}", vertex, devicePosition);
                    devicePosition = Vector2D.ZERO;
                }
                
                return devicePosition;
            }

            return Vector2D.ZERO;
        }
    }

    @Override
    protected void setPositionChanged(DeviceSerial vertex, Vector2D oldPosition, Vector2D newPosition) {
        // NaN positions are dropped here, so a change can never store NaN.
        if (newPosition.isNaN()) {
            return;
        }
        
        if (sharedDeviceLayout != null) {
            sharedDeviceLayout.setPositionChanged(vertex, oldPosition, newPosition);
            // The delegate drops its own entry after forwarding, so the shared instance's map
            // stays the only place that holds the position.
            positionInfoMap.remove(vertex);
        } else {
            // Changes during a drag are ignored here, because getPosition already writes the
            // dragged member's position. Each accepted change also refreshes the device's bounds
            // in the controller.
            if (systemTopologyController != null && !systemTopologyController.getModelView().isInDraggingGroup(vertex)) {
                PositionInfo positionInfo = positionInfoMap.get(vertex);
                positionInfo.setRelativePosition(newPosition);
                systemTopologyController.updateDeviceBounds(vertex);
                logTopologyMessage(vertex, () -> "Position for device " + vertex.getSerialString() + " changed from " + oldPosition + " to " + newPosition);
            }
        }
    }

    /**
     * The occupied area and the spiral are only built once the first device without a valid
     * position is found, so a call where every device is placed costs no geometry work. The spiral
     * restarts at the origin on each call.
     */
    private void layoutUnpositionedDevices() {
        Set<DeviceSerial> allDevices = systemTopologyController.getModelView().getAllDeviceSerials();

        if (!allDevices.isEmpty()) {
            Area occupiedArea = null;
            Iterator<Vector2D> positionGenerator = null;

            for (DeviceSerial device : allDevices) {
                PositionInfo positionInfo = positionInfoMap.get(device);

                if (positionInfo.getRelativePosition() != null && !positionInfo.getRelativePosition().isNaN()) {
                    continue;
                }

                if (occupiedArea == null) {
                    occupiedArea = getOccupiedArea();
                }

                if (positionGenerator == null) {
                    positionGenerator = new SpiralGridPositionGenerator(0, 0, CELL_WIDTH, false);
                }

                Vector2D position = positionGenerator.next();

                // The spiral skips cells whose square overlaps the occupied area. For example,
                // with a cell radius of r, a candidate at (0,0) is tested as the square from
                // (-r,-r) to (r,r).
                while (occupiedArea.intersects(getCell(position))) {
                    position = positionGenerator.next();
                }

                positionInfo.setRelativePosition(position);
                // Updating the bounds keeps the controller's view of the device in step with the
                // new cell.
                systemTopologyController.updateDeviceBounds(device);
            }
        }
    }

    @Override
    public void startIteration() {
        if (sharedDeviceLayout != null) {
            sharedDeviceLayout.startIteration();
        } else {
            super.startIteration();

            // New devices are placed only after the superclass iteration has started.
            layoutUnpositionedDevices();
        }
    }

    @Override
    protected void doResetLayout() {
        if (sharedDeviceLayout != null) {
            // A delegate resets through the shared instance, so there is only one layout to reset.
            sharedDeviceLayout.resetLayout();
        } else {
            if (systemTopologyController != null) {
                systemTopologyController.resetLayout();

                // These are copies, so removeAll and sort below never change the model view's own
                // collections.
                Set<DeviceSerial> allDevices = new LinkedHashSet<>(systemTopologyController.getModelView().getAllDeviceSerials());
                List<Group2> groups = new ArrayList<>(systemTopologyController.getModelView().getAllGroups());

                // Groups are sorted by ascending member count. For example, groups of 3, 1 and 2
                // members are laid out in the order 1, 2, 3; Collections.sort is stable, so groups
                // of equal size keep their model order.
                Collections.sort(groups, new Comparator<Group2>() {
                    @Override
                    public int compare(Group2 o1, Group2 o2) {
                        if (o1.getMembers().size() > o2.getMembers().size()) {
                            return 1;
                        } else if (o1.getMembers().size() < o2.getMembers().size()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });

                // One spiral serves the groups and then the ungrouped devices, so each of them
                // takes the next cell in turn. No occupied-area check is made, because every
                // position is reassigned here.
                Iterator<Vector2D> positionGenerator = new SpiralGridPositionGenerator(0, 0, CELL_WIDTH, false);

                for (Group2 group : groups) {
                    Set<DeviceSerial> groupMembers = group.getMembers();
                    // Grouped devices are removed from the set, so the loop below only places
                    // devices that are in no group.
                    allDevices.removeAll(groupMembers);

                    for (DeviceSerial groupMember : groupMembers) {
                        Vector2D position = positionGenerator.next();
                        PositionInfo positionInfo = positionInfoMap.get(groupMember);
                        positionInfo.setRelativePosition(position);
                    }
                }

                for (DeviceSerial device : allDevices) {
                    Vector2D position = positionGenerator.next();
                    PositionInfo positionInfo = positionInfoMap.get(device);
                    positionInfo.setRelativePosition(position);
                }

                // The full set is read again because allDevices now holds only ungrouped devices,
                // and every device's bounds must be refreshed.
                allDevices = new LinkedHashSet<>(systemTopologyController.getModelView().getAllDeviceSerials());

                for (DeviceSerial device : allDevices) {
                    systemTopologyController.updateDeviceBounds(device);
                }
            } else {
                super.doResetLayout();
            }
        }
    }

    @Override
    protected Vector2D calculateRelativePosition(Object baseVertex, DeviceSerial deviceSerial) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        PositionInfo positionInfo = positionInfoMap.get(deviceSerial);

        // The device stays unplaced until layoutUnpositionedDevices gives it a cell; the absolute
        // position is then taken from its stored information.
        while (positionInfo.getRelativePosition() == null) {
            layoutUnpositionedDevices();
        }

        return positionInfo.getAbsolutePosition();
    }

    private Area getOccupiedArea() {
        // Without a controller the area is empty, so the first spiral cell is always accepted.
        return systemTopologyController != null ? systemTopologyController.getModelView().getOccupiedArea() : new Area();
    }

    private static Rectangle2D getCell(Vector2D position) {
        // The cell is the square of side CELL_WIDTH centred on the position. For example, a
        // position of (100,50) with a cell radius r gives a square from (100-r,50-r) to
        // (100+r,50+r).
        return new Rectangle2D.Double(position.getX() - CELL_RADIUS, position.getY() - CELL_RADIUS, CELL_WIDTH, CELL_WIDTH);
    }

    public void persist(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        if (persister == null) {
            throw new IllegalArgumentException("persister is null");
        }

        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        // The node's old properties and children are cleared first, so the saved data holds only
        // the current map. Each map entry becomes one child with a "device" object and a
        // "position" object.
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
            // Only format version 1 is read; any other version fails before the map is touched.
            int version = node.getInt("FormatVersion");

            if (version != 1) {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }

            // Each child is read as one device/position pair. A pair replaces any existing entry
            // for the same serial, and entries for other serials are kept.
            for (PropNode entryNode : node) {
                DeviceSerial deviceSerial = persister.getChild(entryNode, "device", DeviceSerial.class);
                Vector2D position = persister.getChild(entryNode, "position", Vector2D.class);

                PositionInfo positionInfo = new PositionInfo();
                positionInfo.setRelativePosition(position);

                positionInfoMap.put(deviceSerial, positionInfo);
            }
        } catch (NoSuchObjectException nsoe) {
            // A missing property or child object is reported as a persistence failure that keeps
            // the original cause.
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    private static String recalculatedPositionMessage(Vector2D devicePositionFinal, DeviceSerial vertex) {
        return "Getting position " + devicePositionFinal + " for device " + vertex.getSerialString() + " through recalculation";
    }
        
    private static String modelPositionMessage(Vector2D newPosition, DeviceSerial vertex) {
        return "Getting position " + newPosition + " for device " + vertex.getSerialString() + " from model";
    }
}
