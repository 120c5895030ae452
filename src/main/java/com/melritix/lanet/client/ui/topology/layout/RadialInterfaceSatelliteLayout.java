/*
 * Places each satellite vertex on a circle around the device that owns its neighbouring interface,
 * using the parent layout's device and interface positions. getBaseVertex picks the interface, and
 * calculateBaseTransform moves the origin to the device position, turning it toward the interface
 * in interface-relative mode. calculateRelativePosition then gives the satellite's offset from
 * that origin. Insertion-ordered satellite sets per interface give each satellite a stable fan
 * index. startIteration prunes those sets and drops cached device radii, and doResetLayout empties
 * the sets.
 */
package com.melritix.lanet.client.ui.topology.layout;

import com.google.common.collect.Iterables;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.layout.AbstractVertexLayout;
import com.melritix.commons.jung.layout.LayoutUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RadialInterfaceSatelliteLayout extends AbstractVertexLayout<Object, Object, Object> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * LazyMap creates an empty LinkedHashSet for any missing key on get; insertion order fixes
     * each satellite's index within its interface.
     */
    private final Map<InterfaceId, Set<Object>> interfaceConnectionCountMap = LazyMap.decorate(new LinkedHashMap<>(), () -> new LinkedHashSet<>());
    /**
     * Half the integer bounding width of the device's rendered shape, computed on the first get in
     * each iteration; a 40-wide shape gives 20.
     */
    private final Map<DeviceSerial, Double> deviceRadiusMap = LazyMap.decorate(new HashMap(), new Transformer<DeviceSerial, Double>() {
        @Override
        public Double transform(DeviceSerial deviceSerial) {
            Transformer<Object, Shape> vertexShapeTransformer = renderContext.getVertexShapeTransformer();
            Shape deviceShape = vertexShapeTransformer.transform(deviceSerial);
            Rectangle2D deviceBounds = deviceShape.getBounds();
            return deviceBounds.getWidth() / 2;
        }
    });
    
    /**
     * Gap beyond the device half-width; the constructor rejects negative values.
     */
    private final double distance;
    /**
     * Angle step between satellites of the same interface, fed to AffineTransform.rotate, which
     * takes radians.
     */
    private final double thetaOffset;
    /**
     * When true, the base transform turns toward the interface and the relative angle starts at 0.
     * When false, there is no turn, and the relative angle is the device-to-interface direction.
     */
    private final boolean relativeToInterface;

    /**
     * Creates an instance for the specified distance and offset.
     */
    public RadialInterfaceSatelliteLayout(double distance, double thetaOffset) {
        this(distance, thetaOffset, false);
    }

    /**
     * Creates an instance for the specified distance and offset.
     */
    public RadialInterfaceSatelliteLayout(double distance, double thetaOffset, boolean relativeToInterface) {
        if (distance < 0) {
            throw new IllegalArgumentException("distance is negative");
        }
        this.distance = distance;
        this.thetaOffset = thetaOffset;
        this.relativeToInterface = relativeToInterface;
    }

    @Override
    public void startIteration() {
        super.startIteration();
        // Clearing forces each device radius to be recomputed, so a changed shape size takes
        // effect.
        deviceRadiusMap.clear();
        for (Set<Object> ifConnections : interfaceConnectionCountMap.values()) {
            for (Iterator<Object> iterator = ifConnections.iterator(); iterator.hasNext(); ) {
                Object ifConnection = iterator.next();
                // Drops satellites that are no longer laid out, and any later satellite in the set
                // moves one index inward.
                if (!this.positionInfoMap.containsKey(ifConnection)) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    protected void doResetLayout() {
        this.clearRelativePositions();
        interfaceConnectionCountMap.clear();
    }

    @Override
    protected InterfaceId getBaseVertex(Object oldBaseVertex, Object vertex) {
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }
        // if previous base vertex still exists, then keep it
        if (oldBaseVertex != null && graph.containsVertex(oldBaseVertex) && graph.isNeighbor(vertex, oldBaseVertex)) {
            return (InterfaceId) oldBaseVertex;
        }
        // Otherwise falls back to a neighbour of type InterfaceId taken from LayoutUtils.
        InterfaceId baseVertex = LayoutUtils.getNeighbor(graph, vertex, InterfaceId.class);
        return baseVertex;
    }

    /**
     * Because the map is lazy, the get creates an empty set for an interface not yet seen, giving
     * 0.
     */
    private int getConnectionCount(InterfaceId interfaceId) {
        Set<Object> connections = interfaceConnectionCountMap.get(interfaceId);
        if (connections != null) {
            return connections.size();
        }
        return 0;
    }

    /**
     * Example: the interface lies at angle pi/2 from the device, with 3 satellites and thetaOffset
     * 0.2. The rotation is pi/2 - 0.3, so relative angles of 0.2, 0.4 and 0.6 land at -0.1, +0.1
     * and +0.3 around the interface direction.
     */
    protected AffineTransform calculateBaseTransform(Object baseVertex, Object vertex) {
        if (baseVertex == null) {
            return null;
        }
        InterfaceId neighborInterface = (InterfaceId) baseVertex;
        DeviceSerial deviceSerial = neighborInterface.getDeviceSerial();
        Vector2D devicePosition = parentLayout.getPosition(deviceSerial);
        AffineTransform transform = AffineTransform.getTranslateInstance(devicePosition.getX(), devicePosition.getY());

        if (relativeToInterface) {
            Vector2D interfacePosition = parentLayout.getPosition(neighborInterface);
            Vector2D deviceToInterface = interfacePosition.subtract(devicePosition);
            int connectionCount = getConnectionCount(neighborInterface);
            transform.rotate(deviceToInterface.getTheta() - connectionCount * thetaOffset / 2);
        }
        return transform;
    }

    /**
     * The radius is the device half-width plus distance, e.g. 20 + 30 = 50. Rotation uses the
     * satellite's 1-based position in the set, so the k-th distinct satellite gets k * thetaOffset.
     */
    protected Vector2D calculateRelativePosition(Object baseVertex, Object vertex) {
        if (baseVertex == null) {
            return Vector2D.ZERO;
        }
        InterfaceId neighborInterface = (InterfaceId) baseVertex;
        DeviceSerial deviceSerial = neighborInterface.getDeviceSerial();
        Vector2D interfacePosition = parentLayout.getPosition(neighborInterface);
        Vector2D devicePosition = parentLayout.getPosition(deviceSerial);
        Vector2D deviceToInterface = interfacePosition.subtract(devicePosition);
        double deviceRadius = deviceRadiusMap.get(deviceSerial);

        Set<Object> connections = interfaceConnectionCountMap.get(neighborInterface);

        // Adding before indexOf ensures the vertex is found (index at least 0); re-adding a known
        // satellite keeps its original position.
        connections.add(vertex);

        int connectionCount = Iterables.indexOf(connections, vertex::equals) + 1;

        // In interface-relative mode, the base transform already supplies the direction.
        double theta = relativeToInterface ? 0 : deviceToInterface.getTheta();
        return Vector2D.fromPolar(deviceRadius + distance, theta).rotate(connectionCount * thetaOffset);
    }
}
