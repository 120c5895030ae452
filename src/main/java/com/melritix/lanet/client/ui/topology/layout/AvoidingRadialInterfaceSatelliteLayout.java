/*
 * Places satellite vertices, each linked to an interface vertex, in a ring around that interface's
 * device, reading device and interface positions from a parent layout. Positions are stored
 * relative to the device, computed lazily on first read and made absolute on every read by adding
 * the device position. When an interface's neighbor count changes, getPosition also pushes the
 * satellite outward in deltaR steps until it no longer overlaps the device shape or the device's
 * other satellites. init must come before any position is read or set.
 */
package com.melritix.lanet.client.ui.topology.layout;

import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.layout.LayoutUtils;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AvoidingRadialInterfaceSatelliteLayout implements VertexLayout<Object, Object, Object> {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Reading a vertex with no entry runs calculateRelativePosition and stores the result, so
     * entries reappear after resetLayout clears them.
     */
    protected Map<Object, Vector2D> positions = LazyMap.decorate(new HashMap<>(), new Transformer<Object, Vector2D>() {
        @Override
        public Vector2D transform(Object vertex) {
            return calculateRelativePosition(vertex);
        }
    });

    /**
     * Per interface, how many satellites have been placed so far; the current count picks the
     * rotation step for the next one.
     */
    private final Map<InterfaceId, Integer> layoutInterfaceConnectionCountMap = LazyMap.decorate(new HashMap<>(), () -> 0);
    /**
     * Per satellite, the interface neighbor count seen when avoidance last ran for it; missing
     * entries read as 0.
     */
    private final Map<Object, Integer> avoidanceInterfaceNeighborCountMap = LazyMap.decorate(new HashMap<>(), () -> 0);
    /**
     * Filled from the graph on demand and emptied by startIteration, so each radius is computed
     * once per iteration.
     */
    private final Map<DeviceSerial, Double> deviceRadiusMap = LazyMap.decorate(new HashMap<>(), new Transformer<DeviceSerial, Double>() {
        @Override
        public Double transform(DeviceSerial deviceSerial) {
            return TopologyLayoutUtils.calculateDeviceRadius(graph, deviceSerial);
        }
    });

    /**
     * Per device, the bounds of its satellites in device-relative coordinates, used as obstacles
     * by avoidance; vertices with no interface neighbor share the null key.
     */
    private final Map<DeviceSerial, Map<Object, Rectangle2D>> deviceVertexBoundsMap = LazyMap.decorate(new HashMap<>(), () -> new HashMap<>());
    /**
     * True while avoidance runs, so a nested getPosition call in that time skips avoidance and
     * only reads the stored position.
     */
    private boolean avoiding;

    private final double distance;
    private final double thetaOffset;
    private final double deltaR;
    private VertexLayout<Object, Object, Object> parentLayout;
    private Graph<Object, Object> graph;
    private VisualizationViewer<Object, Object> view;
    private RenderContext<Object, Object> renderContext;

    public AvoidingRadialInterfaceSatelliteLayout(Class<?> layoutClass, double distance, double thetaOffset, double deltaR) {
        // The radius is device radius plus distance, so a negative distance would pull satellites
        // inside the device radius; thetaOffset and deltaR are not checked.
        if (distance < 0) {
            throw new IllegalArgumentException("distance is negative");
        }

        this.distance = distance;
        this.thetaOffset = thetaOffset;
        this.deltaR = deltaR;
    }

    public void init(VertexLayout<Object, Object, Object> parentLayout, Graph<Object, Object> graph, RenderContext<Object, Object> renderContext, VisualizationViewer<Object, Object> view, Dimension size) {
        if (parentLayout == null) {
            throw new IllegalArgumentException("parentLayout is null");
        }
        if (graph == null) {
            throw new IllegalArgumentException("graph is null");
        }
        if (view == null) {
            throw new IllegalArgumentException("view is null");
        }
        if (renderContext == null) {
            throw new IllegalArgumentException("renderContext is null");
        }

        this.parentLayout = parentLayout;
        this.graph = graph;
        this.renderContext = renderContext;
        this.view = view;
    }

    /**
     * The parent layout is kept; setPosition then fails on the missing render context until init
     * is called again.
     */
    public void releaseView() {
        graph = null;
        renderContext = null;
        view = null;
    }

    public void startIteration() {
        deviceRadiusMap.clear();
    }

    /**
     * Clearing the connection counts restarts the rotation order. Clearing the neighbor counts
     * makes every satellite run avoidance again on its next read.
     */
    public void resetLayout() {
        positions.clear();

        layoutInterfaceConnectionCountMap.clear();
        avoidanceInterfaceNeighborCountMap.clear();
        deviceVertexBoundsMap.clear();
    }

    @Override
    public Vector2D getPosition(Object vertex) {
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }

        // Device-relative; a vertex with no entry gets its default placement created and stored
        // here.
        Vector2D position = positions.get(vertex);

        if (!avoiding) {
            InterfaceId interfaceId = LayoutUtils.getNeighbor(graph, vertex, InterfaceId.class);
            if (interfaceId != null) {
                int neighborCount = graph.getNeighborCount(interfaceId);
                // Avoidance runs only when the interface's neighbor count differs from the last
                // value recorded for this vertex. A new vertex records 0, so it is placed once and
                // then again whenever links are added or removed.
                if (avoidanceInterfaceNeighborCountMap.get(vertex) != neighborCount) {
                    avoidanceInterfaceNeighborCountMap.put(vertex, neighborCount);

                    avoiding = true;
                    try {
                        Map<Object, Rectangle2D> vertexBoundsMap = this.deviceVertexBoundsMap.get(getDeviceSerial(vertex));

                        Transformer<Object, Shape> vertexShapeTransformer = renderContext.getVertexShapeTransformer();

                        // Shape bounds are relative to the vertex's own origin, so adding the
                        // relative position gives device-relative bounds.
                        Rectangle2D relativeBounds = vertexShapeTransformer.transform(vertex).getBounds2D();
                        Rectangle2D vertexBounds = new Rectangle2D.Double(
                                (relativeBounds.getX() + position.getX()),
                                (relativeBounds.getY() + position.getY()),
                                (relativeBounds.getWidth()),
                                (relativeBounds.getHeight())
                        );

                        Area area = new Area();

                        DeviceSerial deviceSerial = getDeviceSerial(vertex);
                        if (deviceSerial != null) {
                            // Used unshifted because in device-relative coordinates the device
                            // sits at the origin.
                            Rectangle2D deviceBounds = vertexShapeTransformer.transform(deviceSerial).getBounds2D();
                            area.add(new Area(deviceBounds));
                        }

                        Iterator<Map.Entry<Object, Rectangle2D>> iter = vertexBoundsMap.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<Object, Rectangle2D> entry = iter.next();
                            // Bounds of satellites no longer in the graph are pruned, and the
                            // vertex's own old bounds are left out of the obstacle area.
                            if (!graph.containsVertex(entry.getKey())) {
                                iter.remove();
                            } else if (!entry.getKey().equals(vertex)) {
                                area.add(new Area(entry.getValue()));
                            }
                        }

                        // Each pass moves the vertex outward along its current angle by deltaR.
                        // Example: r = 30 and deltaR = 5, still overlapping at 35 but clear at 40,
                        // gives two passes and r = 40.
                        while (area.intersects(vertexBounds)) {
                            position = position.setR(position.getR() + deltaR);

                            vertexBounds = new Rectangle2D.Double(
                                    (relativeBounds.getX() + position.getX()),
                                    (relativeBounds.getY() + position.getY()),
                                    (relativeBounds.getWidth()),
                                    (relativeBounds.getHeight())
                            );
                        }

                        vertexBoundsMap.put(vertex, vertexBounds);

                        positions.put(vertex, position);

                        view.repaint();
                    } finally {
                        // Reset even if a step throws, so avoidance is not left switched off for
                        // every later read.
                        avoiding = false;
                    }
                }
            }
        }

        // Example: relative (30, 0) with the device at (100, 50) gives (130, 50).
        Vector2D devicePosition = getDevicePosition(vertex);
        position = position.add(devicePosition);

        return position;
    }

    @Override
    public final void setPosition(Object vertex, Vector2D position) {
        // Positions are stored relative to the position of the vertex's device.
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }
        if (position == null) {
            throw new IllegalArgumentException("position is null");
        }

        // Example: dropping a vertex at (130, 50) beside a device at (100, 50) stores (30, 0), so
        // the vertex follows the device when it moves.
        Vector2D devicePosition = getDevicePosition(vertex);
        position = position.subtract(devicePosition);

        positions.put(vertex, position);

        Transformer<Object, Shape> vertexShapeTransformer = renderContext.getVertexShapeTransformer();

        Rectangle2D relativeBounds = vertexShapeTransformer.transform(vertex).getBounds2D();
        Rectangle2D bounds = new Rectangle2D.Double(
                (relativeBounds.getX() + position.getX()),
                (relativeBounds.getY() + position.getY()),
                (relativeBounds.getWidth()),
                (relativeBounds.getHeight())
        );
        // Keeps the obstacles current after a move. The stored neighbor count is not touched, so
        // the new spot is only re-checked once the interface's link count changes.
        deviceVertexBoundsMap.get(getDeviceSerial(vertex)).put(vertex, bounds);
    }

    private DeviceSerial getDeviceSerial(Object vertex) {
        // The interface neighbor found by LayoutUtils.getNeighbor decides the device; a vertex
        // without one has no device.
        InterfaceId neighborInterface = LayoutUtils.getNeighbor(graph, vertex, InterfaceId.class);
        return (neighborInterface != null) ? neighborInterface.getDeviceSerial() : null;
    }

    private Vector2D getDevicePosition(Object vertex) {
        DeviceSerial deviceSerial = getDeviceSerial(vertex);
        // With no device, the device is taken to sit at the origin, so relative and absolute
        // positions are equal.
        return (deviceSerial != null) ? parentLayout.getPosition(deviceSerial) : Vector2D.ZERO;
    }

    private Vector2D calculateRelativePosition(Object vertex) {
        InterfaceId neighborInterface = LayoutUtils.getNeighbor(graph, vertex, InterfaceId.class);
        if (neighborInterface == null) {
            return Vector2D.ZERO;
        }

        DeviceSerial deviceSerial = neighborInterface.getDeviceSerial();

        Vector2D interfacePosition = parentLayout.getPosition(neighborInterface);

        Vector2D devicePosition = parentLayout.getPosition(deviceSerial);
        Vector2D deviceToInterface = interfacePosition.subtract(devicePosition);

        double deviceRadius = deviceRadiusMap.get(deviceSerial);
        int connectionCount = layoutInterfaceConnectionCountMap.get(neighborInterface);
        // Bumped on every computed placement, so each satellite on the same interface gets the
        // next rotation step.
        layoutInterfaceConnectionCountMap.put(neighborInterface, connectionCount + 1);

        double theta = deviceToInterface.getTheta();
        // Example: device radius 20, distance 10 and thetaOffset 0.3 put the first satellite 30
        // away in the interface's direction, the second at 30 turned by 0.3, and the third turned
        // by 0.6.
        Vector2D relativePosition = Vector2D.fromPolar(deviceRadius + distance, theta).rotate(connectionCount * thetaOffset);

        return relativePosition;
    }

}
