/*
 * Places satellite vertices around the device their neighboring interface belongs to, and keeps
 * them from overlapping device shapes and each other. Positions are stored relative to the device
 * and turned into screen positions by adding the device position from the parent layout. Each call
 * to startIteration rebuilds a shared occupied area from device shapes and cached satellite
 * bounds. It then pushes every new or changed satellite outward along its interface direction
 * until it is clear. init must run before any other method, since every path reads the graph,
 * render context and parent layout it sets.
 */
package com.melritix.lanet.client.ui.topology.layout;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.layout.LayoutUtils;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AvoidingRadialInterfaceSatelliteLayout2<U> implements VertexLayout<Object, Object, U> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    /**
     * Device-relative satellite positions; a get on a missing vertex computes the plain radial
     * position and stores it, so use containsKey where a lookup should leave the map unchanged.
     */
    protected Map<Object, Vector2D> positions = LazyMap.decorate(new HashMap<>(), new Transformer<Object, Vector2D>() {
        @Override
        public Vector2D transform(Object vertex) {
            return calculateRelativePosition(vertex);
        }
    });

    // neighbor count of each vertex when it was last checked; a change triggers repositioning
    private final Map<Object, Integer> avoidanceInterfaceNeighborCountMap = LazyMap.decorate(new HashMap<Object, Integer>(), () -> 0);

    /**
     * Half the width of each device shape's integer bounds, computed on first lookup and cleared
     * at the start of every iteration so a reshaped device is measured again.
     */
    private final Map<DeviceSerial, Double> deviceRadiusMap = LazyMap.decorate(new HashMap<DeviceSerial, Double>(), new Transformer<DeviceSerial, Double>() {
        @Override
        public Double transform(DeviceSerial deviceSerial) {
            Transformer<Object, Shape> vertexShapeTransformer = renderContext.getVertexShapeTransformer();
            Shape deviceShape = vertexShapeTransformer.transform(deviceSerial);
            Rectangle2D deviceBounds = deviceShape.getBounds();
            return deviceBounds.getWidth() / 2;
        }
    });

    /**
     * Per device, the bounds of each placed satellite, offset by its device-relative position; a
     * get on an unknown device creates an empty map, so callers never see null here.
     */
    private final Map<DeviceSerial, Map<Object, Rectangle2D>> deviceVertexBoundsMap = LazyMap.decorate(new HashMap<>(), () -> new HashMap<Object, Rectangle2D>());
    private boolean avoiding;
    /**
     * Last seen shape of each device, compared by equals to detect a change.
     */
    private final Map<DeviceSerial, Shape> deviceBoundsMap = new HashMap<>();
    private final Map<InterfaceId, Vector2D> ifPositionsMap = new HashMap<>();

    /**
     * Only vertices whose runtime class is this class or a subclass of it are laid out as
     * satellites.
     */
    private final Class<U> vertexLayoutClass;

    /**
     * The screen distance between an interface and its device.
     */
    private final double distance;

    private final double thetaOffset;

    /**
     * Radial step used to push an overlapping satellite outward, one step per test.
     */
    private final double deltaR;

    /**
     * The device layout.
     */
    private VertexLayout<Object, Object, Object> parentLayout;
    private Graph<Object, Object> graph;

    private VisualizationViewer<Object, Object> view;
    private RenderContext<Object, Object> renderContext;
    /**
     * Device shapes, untranslated, and satellite bounds offset by device-relative positions,
     * united across all devices; satellites are tested against this single area.
     */
    private Area layoutArea = new Area();

    /**
     * Only distance is range-checked; thetaOffset and deltaR are stored as given.
     */
    public AvoidingRadialInterfaceSatelliteLayout2(Class<U> vertexLayoutClass, double distance, double thetaOffset, double deltaR) {
        if (distance < 0) {
            throw new IllegalArgumentException("distance is negative");
        }

        this.vertexLayoutClass = vertexLayoutClass;
        this.distance = distance;
        this.thetaOffset = thetaOffset;
        this.deltaR = deltaR;
    }

    /**
     * Stores the collaborators every later call depends on; the size argument is not kept.
     */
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
     * After this the graph and render context are null, so iterations and position calls fail
     * until init runs again.
     */
    public void releaseView() {
        graph = null;
        renderContext = null;
        view = null;
    }

    /**
     * Adds the device shape to the occupied area and reports whether it differs from the cached
     * shape. Dropping that device's cached satellite bounds makes the next pass find no bounds,
     * which reschedules every satellite of the device.
     */
    private boolean checkDeviceBounds(DeviceSerial deviceSerial) {
        boolean modified = false;
        Transformer<Object, Shape> vertexShapeTransformer = renderContext.getVertexShapeTransformer();
        Shape deviceBounds = vertexShapeTransformer.transform(deviceSerial);
        Shape oldDeviceBounds = deviceBoundsMap.put(deviceSerial, deviceBounds);
        layoutArea.add(new Area(deviceBounds));

        if (!Objects.equals(oldDeviceBounds, deviceBounds)) {
            layoutArea.add(new Area(deviceBounds));
            // The device bounds have changed so we must recalculate all the interface positions.
            deviceVertexBoundsMap.remove(deviceSerial);
            modified = true;
        }
        return modified;
    }

    /**
     * Starts at the radial position and grows only the radius, so the angle toward the interface
     * is kept. Example: device half-width 20, distance 10, deltaR 5 gives tries at radius 30, 35,
     * 40 until the bounds clear the area.
     */
    private Vector2D getNewPosition(U vertex) {
        avoiding = true;
        DeviceSerial deviceSerial = getDeviceSerial(vertex);
        Map<Object, Rectangle2D> vertexBoundsMap = deviceVertexBoundsMap.get(deviceSerial);
        Vector2D position = calculateRelativePosition(vertex);
        Transformer<Object, Shape> vertexShapeTransformer = renderContext.getVertexShapeTransformer();
        Rectangle2D relativeBounds = vertexShapeTransformer.transform(vertex).getBounds2D();
        Rectangle2D vertexBounds;
        while (layoutArea.intersects((vertexBounds = new Rectangle2D.Double(relativeBounds.getX() + position.getX(), relativeBounds.getY() + position.getY(), relativeBounds.getWidth(), relativeBounds.getHeight())))) {
            position = position.setR(position.getR() + deltaR);
        }
        // Recording the final bounds in the occupied area makes later satellites in the same pass
        // avoid this one, so scheduling order decides who gets the inner spots.
        vertexBoundsMap.put(vertex, vertexBounds);
        layoutArea.add(new Area(vertexBounds));
        positions.put(vertex, position);
        avoiding = false;
        return position;
    }

    /**
     * Starts a new layout iteration. This updates the cached device bounds and repositions the vertices that need it.
     */
    public void startIteration() {
        // The clock is read only when debug logging is on; otherwise the logged lambda is never
        // evaluated.
        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;

        // Both the radius cache and the occupied area are rebuilt from scratch on every iteration.
        deviceRadiusMap.clear();
        layoutArea = new Area();

        List<Object> vertices = new ArrayList<>(graph.getVertices());
        // 1. Find all the vertices for each device.
        // 2. Retrieve each device bounds and update cache if needed.
        Map<DeviceSerial, Map<Object, InterfaceId>> devicesToVerticesMap = new LinkedHashMap<>();
        Map<Object, InterfaceId> repositionVertexMap = new LinkedHashMap<>();
        for (Object vertex : vertices) {
            // True when the vertex's runtime class is vertexLayoutClass or a subclass of it.
            if (vertexLayoutClass.isAssignableFrom(vertex.getClass())) {
                // Vertices of the layout class with no interface neighbor are ignored entirely.
                InterfaceId interfaceId = LayoutUtils.getNeighbor(graph, vertex, InterfaceId.class);
                if (interfaceId != null) {
                    DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
                    Map<Object, InterfaceId> verticesMap = devicesToVerticesMap.get(deviceSerial);
                    if (verticesMap == null) {
                        verticesMap = new LinkedHashMap<>();
                        devicesToVerticesMap.put(deviceSerial, verticesMap);
                    }
                    verticesMap.put(vertex, interfaceId);
                    // check if neighbor count has changed
                    int neighborCount = graph.getNeighborCount(vertex);
                    // reposition if neighbor count has changed
                    if (avoidanceInterfaceNeighborCountMap.get(vertex) != neighborCount) {
                        // The count defaults to 0 and a satellite has at least its interface as a
                        // neighbor, so every newly seen satellite is scheduled here on its first
                        // iteration.
                        avoidanceInterfaceNeighborCountMap.put(vertex, neighborCount);
                        repositionVertexMap.put(vertex, interfaceId);
                    }
                }
            } else if (vertex instanceof DeviceSerial) {
                DeviceSerial deviceSerial = (DeviceSerial) vertex;
                // Device shapes go into the occupied area during this first loop, before any
                // satellite is placed.
                checkDeviceBounds(deviceSerial);
            }
        }

        // 1. Retrieve bounds of each vertex.
        for (Map.Entry<DeviceSerial, Map<Object, InterfaceId>> deviceEntry : devicesToVerticesMap.entrySet()) {
            DeviceSerial deviceSerial = deviceEntry.getKey();
            // device vertex map.
            Map<Object, InterfaceId> vertexMap = deviceEntry.getValue();
            Map<Object, Rectangle2D> vertexBoundsMap = deviceVertexBoundsMap.get(deviceSerial);
            if (vertexBoundsMap != null) {
                // Satellites no longer attached to this device lose their cached bounds and stored
                // position.
                Set<Object> removedVertices = CollectionUtils.setDifference(vertexBoundsMap.keySet(), vertexMap.keySet());
                for (Object removedVertex : removedVertices) {
                    vertexBoundsMap.remove(removedVertex);
                    positions.remove(removedVertex);
                }
            }
            for (Map.Entry<Object, InterfaceId> entry : vertexMap.entrySet()) {
                Object vertex = entry.getKey();
                InterfaceId interfaceId = entry.getValue();

                // Satellites kept in place contribute their cached bounds so the repositioned ones
                // avoid them.
                if (!repositionVertexMap.containsKey(vertex)) {
                    vertexBoundsMap = deviceVertexBoundsMap.get(deviceSerial);
                    Rectangle2D vertexBounds = vertexBoundsMap.get(vertex);
                    if (vertexBounds != null) {
                        layoutArea.add(new Area(vertexBounds));
                    } else {
                        // No cached bounds, because the satellite is new to this device or its
                        // device shape changed, so it is placed afresh.
                        repositionVertexMap.put(vertex, interfaceId);
                    }
                }
            }
        }

        // Placement follows graph vertex order, because both maps are linked.
        for (Map.Entry<Object, InterfaceId> entry : repositionVertexMap.entrySet()) {
            Object vertex = entry.getKey();
            InterfaceId interfaceId = entry.getValue();
            getNewPosition((U) vertex);
        }

        LOGGER.debug("Layout iteration completed in {}", () -> timeIntervalFormat.format(System.currentTimeMillis() - debugStartTime));
    }

    /**
     * Clearing the neighbor counts and bounds makes the next iteration reposition every satellite.
     */
    public void resetLayout() {
        positions.clear();
        avoidanceInterfaceNeighborCountMap.clear();
        deviceVertexBoundsMap.clear();
        deviceBoundsMap.clear();
        ifPositionsMap.clear();
    }

    @Override
    public Vector2D getPosition(Object vertex) {
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }
        Vector2D position;

        // Checked first so a plain lookup does not cache the computed radial position.
        if (positions.containsKey(vertex)) {
            position = positions.get(vertex);
        } else {
            position = calculateRelativePosition(vertex);
        }

        // A vertex without an interface neighbor gets a zero relative position and zero device
        // offset.
        Vector2D devicePosition = getDevicePosition(vertex);
        position = position.add(devicePosition);
        return position;
    }

    @Override
    public final void setPosition(Object vertex, Vector2D position) {
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }

        if (position == null) {
            throw new IllegalArgumentException("position is null");
        }

        // Converts the screen position back to device-relative form. It records the bounds so the
        // next iteration keeps this satellite where it was put, unless its neighbor count or
        // device shape changes.
        Vector2D devicePosition = getDevicePosition(vertex);
        position = position.subtract(devicePosition);

        positions.put(vertex, position);
        Transformer<Object, Shape> vertexShapeTransformer = renderContext.getVertexShapeTransformer();
        Rectangle2D relativeBounds = vertexShapeTransformer.transform(vertex).getBounds2D();
        Rectangle2D bounds = new Rectangle2D.Double(relativeBounds.getX() + position.getX(), relativeBounds.getY() + position.getY(), relativeBounds.getWidth(), relativeBounds.getHeight());
        Rectangle2D oldBounds = deviceVertexBoundsMap.get(getDeviceSerial(vertex)).put(vertex, bounds);
    }

    private DeviceSerial getDeviceSerial(Object vertex) {
        InterfaceId neighborInterface = LayoutUtils.getNeighbor(graph, vertex, InterfaceId.class);
        return neighborInterface != null ? neighborInterface.getDeviceSerial() : null;
    }

    private Vector2D getDevicePosition(Object vertex) {
        DeviceSerial deviceSerial = getDeviceSerial(vertex);
        // Unattached vertices fall back to the origin instead of asking the parent layout.
        return deviceSerial != null ? parentLayout.getPosition(deviceSerial) : Vector2D.ZERO;
    }

    /**
     * Calculates the position of the vertex relative to the device of its neighboring interface.
     *
     * @param vertex the vertex to position.
     * @return the cartesian position of this vertex relative to the device that it is attached to.
     */
    private Vector2D calculateRelativePosition(Object vertex) {
        InterfaceId neighborInterface = LayoutUtils.getNeighbor(graph, vertex, InterfaceId.class);
        if (neighborInterface == null) {
            // Vertex is not attached to an interface.
            return Vector2D.ZERO;
        }

        DeviceSerial deviceSerial = neighborInterface.getDeviceSerial();

        // Only the direction from device to interface is used; the interface's own distance from
        // the device is discarded.
        Vector2D interfacePosition = parentLayout.getPosition(neighborInterface);
        Vector2D devicePosition = parentLayout.getPosition(deviceSerial);

        Vector2D deviceToInterface = interfacePosition.subtract(devicePosition);

        // Reading this map measures the device shape through the render context the first time in
        // each iteration.
        double deviceRadius = deviceRadiusMap.get(deviceSerial);

        double theta = deviceToInterface.getTheta();
        // Example: half-width 20 and distance 15 put the satellite 35 units from the device center
        // along the device-to-interface direction.
        Vector2D relativePosition = Vector2D.fromPolar(deviceRadius + distance, theta);

        return relativePosition;
    }
}
