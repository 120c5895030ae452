/*
 * Places satellite vertices on a grid beside a base neighbour vertex so that their cells do not
 * overlap cells already taken. getBaseVertex picks the base neighbour. calculateBaseTransform
 * anchors the satellite at the base's position in the parent layout, or at the device's position
 * for an interface base. calculateRelativePosition then searches grid candidates from a start
 * point until a free cell is found. Free space is judged against occupiedArea, a lazily built
 * union of cells around every positioned vertex. startIteration and the clean-up methods discard
 * that area, and setPositionChanged edits it. persist writes format 2, and restore reads formats 1
 * and 2.
 */
package com.melritix.lanet.client.ui.topology.layout;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.geom.LayerGridPositionGenerator;
import com.melritix.commons.geom.SpiralGridPositionGenerator;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.layout.AbstractVertexLayout;
import com.melritix.commons.jung.layout.LayoutUtils;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.client.core.topology.groups.model.GroupStateBean;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Relies on the inherited graph, parentLayout, renderContext and positionInfoMap fields. Each
 * satellite's position is kept relative to its base, and the base transform supplies the absolute
 * offset.
 */
public class TabularInterfaceSatelliteLayout extends AbstractVertexLayout<Object, Object, Object> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * On the first lookup for a serial, computes half the width of the device's rendered shape
     * bounds and caches it until startIteration. For example, a shape 340 wide gives a radius of
     * 170.
     */
    private final Map<DeviceSerial, Double> deviceRadiusMap = LazyMap.decorate(new HashMap<DeviceSerial, Double>(),
            new Transformer<DeviceSerial, Double>() {
                @Override
                public Double transform(DeviceSerial deviceSerial) {
                    Transformer<Object, Shape> vertexShapeTransformer = renderContext.getVertexShapeTransformer();
                    Shape deviceShape = vertexShapeTransformer.transform(deviceSerial);
                    Rectangle2D deviceBounds = deviceShape.getBounds();
                    return deviceBounds.getWidth() / 2;
                }
            });

    /**
     * Gap added beyond the base's own extent before the grid search starts, such as the device
     * radius or half the larger side of a generic object.
     */
    private final double distance;
    /**
     * Also the width of one grid cell in getCell, so candidates one xOffset apart have touching
     * but non-overlapping cells.
     */
    private final double xOffset;
    private final double yOffset;

    /**
     * Union of absolute cells for all positioned vertices. A null value means getOccupiedArea must
     * rebuild it from positionInfoMap.
     */
    private Area occupiedArea;

    /**
     * Creates a new instance of TabularInterfaceSatelliteLayout.
     * 
     * @param distance
     *            distance between the neighbor vertex and the satellite vertex
     * @param xOffset
     *            horizontal separation distance between each cell
     * @param yOffset
     *            vertical separation distance between each cell
     */
    public TabularInterfaceSatelliteLayout(double distance,
                                           double xOffset,
                                           double yOffset) {
        // Negative spacings are rejected, but zero is accepted.
        if (distance < 0) {
            throw new IllegalArgumentException("distance is negative");
        }
        if (xOffset < 0) {
            throw new IllegalArgumentException("xOffset is negative");
        }
        if (yOffset < 0) {
            throw new IllegalArgumentException("yOffset is negative");
        }
        this.distance = distance;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Override
    public void startIteration() {
        // Dropping both caches makes each iteration re-read shape sizes and rebuild the occupied
        // area from current positions.
        deviceRadiusMap.clear();
        occupiedArea = null;
    }

    @Override
    protected void doResetLayout() {
        clearRelativePositions();
    }

    @Override
    protected Object getBaseVertex(Object oldBaseVertex, Object vertex) {
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }

        // Keeps the previous base while it is still a neighbour, so a satellite with several
        // eligible neighbours does not hop between them from one run to the next.
        if (oldBaseVertex != null && graph.containsVertex(oldBaseVertex) && graph.containsVertex(vertex)
                && graph.isNeighbor(vertex, oldBaseVertex)) {
            return oldBaseVertex;
        }

        // Neighbours are tried by type in a fixed priority: interface, then subnet, then collapsed
        // group, then any generic network object.
        Object baseVertex = LayoutUtils.getNeighbor(graph, vertex, InterfaceId.class);
        if (baseVertex == null) {
            baseVertex = LayoutUtils.getNeighbor(graph, vertex, Ipv4Subnet.class);
        }

        if (baseVertex == null) {
            baseVertex = LayoutUtils.getNeighbor(graph, vertex, CollapsedTopologyGroup.class);
        }

        // A subnet vertex never takes a generic network object as its base, so it may end up with
        // a null base.
        if (baseVertex == null && !(vertex instanceof Ipv4Subnet)) {
            baseVertex = LayoutUtils.getNeighbor(graph, vertex, GenericNetworkObjectId.class);
        }

        return baseVertex;
    }

    protected AffineTransform calculateBaseTransform(Object baseVertex, Object vertex) {
        Vector2D basePosition = calculateBasePosition(baseVertex);
        // Null when there is no base vertex or when the parent layout yields no position.
        // Otherwise it is a pure translation to the anchor point.
        return (basePosition != null) ? AffineTransform.getTranslateInstance(basePosition.getX(), basePosition.getY())
                : null;
    }

    private Vector2D calculateBasePosition(Object baseVertex) {
        if (baseVertex == null) {
            return null;
        }

        // Interface bases anchor on their device. This is why the interface branch of
        // calculateRelativePosition returns an offset from the device position.
        if (baseVertex instanceof InterfaceId) {
            return parentLayout.getPosition(((InterfaceId) baseVertex).getDeviceSerial());
        }
        else {
            return parentLayout.getPosition(baseVertex);
        }
    }

    protected Vector2D calculateRelativePosition(Object baseVertex, Object vertex) {
        if (baseVertex == null) {
            return Vector2D.ZERO;
        }

        if (baseVertex instanceof InterfaceId) {
            InterfaceId neighborInterface = (InterfaceId) baseVertex;
            DeviceSerial deviceSerial = neighborInterface.getDeviceSerial();
            Vector2D interfacePosition = parentLayout.getPosition(neighborInterface);
            Vector2D devicePosition = parentLayout.getPosition(deviceSerial);
            // The direction from the device centre to its interface decides which way the
            // satellite sits and which way the grid search grows.
            Vector2D deviceToInterface = interfacePosition.subtract(devicePosition);
            double deviceRadius = deviceRadiusMap.get(deviceSerial);
            double theta = deviceToInterface.getTheta();
            // If the interface lies in the right half (|theta| at most π/2), the search grows
            // rightwards. If theta is positive, it grows downwards.
            boolean expandRight = (Math.abs(theta) <= Math.PI / 2);
            boolean expandDown = (theta > 0);

            // The start point lies along the device-to-interface direction at deviceRadius +
            // distance from the device centre. For example, a radius of 170 and a distance of 30
            // put it 200 away.
            Vector2D basePosition = devicePosition.add(deviceToInterface.setR(deviceRadius + distance));
            Vector2D position = getUnoccupiedPosition(basePosition, expandRight, expandDown);

            // Recording the chosen cell right away makes later satellites in the same iteration
            // avoid it. getUnoccupiedPosition has already built occupiedArea, so it is not null
            // here.
            occupiedArea.add(new Area(getCell(position, 0)));

            return position.subtract(devicePosition);
        }
        else if (baseVertex instanceof CollapsedTopologyGroup) {
            // A collapsed group's satellite is placed by a spiral search sized from the group's
            // bounds. The result is returned as the relative position directly and is not added to
            // occupiedArea.
            Shape groupShape = renderContext.getVertexShapeTransformer().transform(baseVertex);
            Rectangle groupBounds = groupShape.getBounds();
            return getUnoccupiedPositionForGroupBaseVertex(groupBounds, true, false);
        }
        else if (baseVertex instanceof GenericNetworkObjectId) {
            Shape gnoShape = renderContext.getVertexShapeTransformer().transform(baseVertex);
            Rectangle gnoBounds = gnoShape.getBounds();
            // Example: bounds of 60×40 give maxDiameter 60. The start point is then 60 / 2 +
            // distance to the right (angle 0) of the object's position.
            int maxDiameter = Math.max((int) gnoBounds.getWidth(), (int) gnoBounds.getHeight());
            Vector2D gnoPosition = parentLayout.getPosition(baseVertex);
            Vector2D position = getUnoccupiedPosition(gnoPosition.add(Vector2D.fromPolar(maxDiameter / 2 + distance, 0)),
                    true, true);
            occupiedArea.add(new Area(getCell(position, 0)));
            return position.subtract(gnoPosition);
        }
        else {
            // Any base not matched above is treated as a subnet. It starts exactly distance to the
            // right of the subnet's position and searches right and down.
            Ipv4Subnet neighborSubnet = (Ipv4Subnet) baseVertex;
            Vector2D subnetPosition = parentLayout.getPosition(neighborSubnet);
            Vector2D position = getUnoccupiedPosition(subnetPosition.add(Vector2D.fromPolar(distance, 0)), true, true);
            occupiedArea.add(new Area(getCell(position, 0)));
            return position.subtract(subnetPosition);
        }
    }

    private Vector2D getUnoccupiedPosition(Vector2D base,
                                           boolean expandRight,
                                           boolean expandDown) {
        if (base == null) {
            throw new IllegalArgumentException("base is null");
        }

        // Candidates are tried in the order the generator yields them, starting from base. The
        // loop ends only when a candidate's cell is clear.
        Iterator<Vector2D> positionGenerator = new LayerGridPositionGenerator(base, xOffset, yOffset, expandRight,
                expandDown);

        Area occupiedArea = getOccupiedArea();
        Vector2D position = positionGenerator.next();
        // The 0.001 margin shrinks the probe cell slightly, so a cell that only shares an edge
        // with an occupied cell counts as free. With xOffset 100, an occupied cell spans x
        // -50..50, and the probe at x 100 spans 50.0005..149.9995.
        while (occupiedArea.intersects(getCell(position, 0.001))) {
            position = positionGenerator.next();
        }

        return position;
    }

    private Vector2D getUnoccupiedPositionForGroupBaseVertex(Rectangle bounds,
                                                             boolean expandRight,
                                                             boolean expandDown) {
        Iterator<Vector2D> positionGenerator = new SpiralGridPositionGenerator(bounds.getWidth(), bounds.getHeight(),
                xOffset, yOffset, false);

        // Rebuilt on each call from relative positions and never cached, unlike getOccupiedArea.
        Area occupiedArea = getOccupiedAreaForGroupBaseVertex();
        Vector2D position = positionGenerator.next();
        while (occupiedArea.intersects(getCellForGroupBaseVertex(position, 0))) {
            position = positionGenerator.next();
        }

        return position;
    }

    private Area getOccupiedAreaForGroupBaseVertex() {
        Area area = new Area();

        // Iterator.remove is used so that stale entries can be dropped while iterating without a
        // concurrent modification error.
        Iterator<Entry<Object, PositionInfo>> iter = positionInfoMap.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Object, PositionInfo> entry = iter.next();

            Object vertex = entry.getKey();
            if (graph.containsVertex(vertex)) {
                PositionInfo positionInfo = entry.getValue();
                if (positionInfo.getRelativePosition() != null) {
                    Vector2D position = positionInfo.getRelativePosition();
                    area.add(new Area(getCellForGroupBaseVertex(position, 0)));
                }
            }
            else {
                // Pruning here also removes from positionInfoMap any entry whose vertex has left
                // the graph.
                iter.remove();
            }
        }

        return area;
    }

    private Area getOccupiedArea() {
        // Built once and then kept. Callers change it in place until startIteration, a clean-up
        // method or a reset sets it back to null.
        if (occupiedArea == null) {
            occupiedArea = getOccupiedAreaImpl();
        }
        return occupiedArea;
    }

    private Area getOccupiedAreaImpl() {
        Area area = new Area();

        // Only entries with a relative position are counted. Their cells are placed at the
        // absolute position, which is the same space used by the candidates in
        // getUnoccupiedPosition.
        Iterator<Entry<Object, PositionInfo>> iter = positionInfoMap.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Object, PositionInfo> entry = iter.next();

            Object vertex = entry.getKey();
            if (graph.containsVertex(vertex)) {
                PositionInfo positionInfo = entry.getValue();
                if (positionInfo.getRelativePosition() != null) {
                    Vector2D position = positionInfo.getAbsolutePosition();
                    area.add(new Area(getCell(position, 0)));
                }
            }
            else {
                // Building the area also removes position entries for vertices no longer in the
                // graph.
                iter.remove();
            }
        }

        return area;
    }

    private Rectangle2D getCellForGroupBaseVertex(Vector2D position, double margin) {
        // Shares the top-left corner of a normal cell but is three cells wide and tall, so it
        // extends right and down. With offsets 100 and 50 at the origin, it covers x -50..250 and
        // y -25..125.
        return new Rectangle2D.Double(position.getX() - (xOffset - margin) / 2, position.getY() - (yOffset - margin) / 2,
                xOffset * 3 - margin, yOffset * 3 - margin);
    }

    private Rectangle2D getCell(Vector2D position, double margin) {
        // Centred on position, with a size of xOffset by yOffset, each reduced by the margin.
        return new Rectangle2D.Double(position.getX() - (xOffset - margin) / 2, position.getY() - (yOffset - margin) / 2,
                xOffset - margin, yOffset - margin);
    }

    /**
     * Informs the layout of a vertex position change.
     */
    public final void setPositionChanged(Object vertex,
                                         Vector2D oldPosition,
                                         Vector2D newPosition) {
        // The cached area is adjusted only if it exists. When it is null, the next getOccupiedArea
        // call rebuilds it from positionInfoMap.
        if (oldPosition != null) {
            Area oldArea = new Area(getCell(oldPosition, 0));
            if (occupiedArea != null) {
                occupiedArea.subtract(oldArea);
            }
        }
        if (newPosition != null) {
            Area newArea = new Area(getCell(newPosition, 0));
            if (occupiedArea != null) {
                occupiedArea.add(newArea);
            }
        }
    }

    public void persist(PropNodePersister persister,
                        PropNode node) throws PropNodePersistenceException {
        if (persister == null)
            throw new IllegalArgumentException("persister is null");
        if (node == null)
            throw new IllegalArgumentException("node is null");

        // The node is emptied first so that the output holds only the current entries, tagged as
        // format 2.
        node.clearProperties();
        node.removeChildren();
        node.putProperty("FormatVersion", 2);

        for (Entry<Object, PositionInfo> entry : positionInfoMap.entrySet()) {
            PropNode entryNode = node.addChild();

            Object vertex = entry.getKey();
            PositionInfo positionInfo = entry.getValue();

            persister.addChild(entryNode, "vertex", vertex);
            persister.addChild(entryNode, "position", positionInfo.getRelativePosition());

            Object baseVertex = positionInfo.getBaseVertex();
            AffineTransform baseTransform = positionInfo.getBaseTransform();
            // The base vertex and transform are written only as a pair. Format 2 restore likewise
            // reads them only when both children exist.
            if (baseVertex != null && baseTransform != null) {
                persister.addChild(entryNode, "baseVertex", baseVertex);
                persister.addChild(entryNode, "baseTransform", baseTransform);
            }
        }
    }

    public void restore(PropNodePersister persister,
                        PropNode node) throws PropNodePersistenceException {
        if (persister == null)
            throw new IllegalArgumentException("persister is null");
        if (node == null)
            throw new IllegalArgumentException("node is null");

        try {
            int version = node.getInt("FormatVersion");

            // Format 1 kept the base under "neighbor" and stored no transform, so restored entries
            // have a null base transform.
            if (version == 1) {
                positionInfoMap.clear();

                for (PropNode entryNode : node) {
                    Object vertex = persister.getChild(entryNode, "vertex", Object.class);

                    Vector2D position = persister.getChild(entryNode, "position", Vector2D.class);

                    Object baseVertex = null;
                    if (entryNode.hasChild("neighbor")) {
                        baseVertex = persister.getChild(entryNode, "neighbor", Object.class);
                    }

                    PositionInfo positionInfo = new PositionInfo();
                    positionInfo.setBaseVertex(baseVertex);
                    positionInfo.setRelativePosition(position);

                    positionInfoMap.put(vertex, positionInfo);
                }
            }
            else if (version == 2) {
                positionInfoMap.clear();

                for (PropNode entryNode : node) {
                    Object vertex = persister.getChild(entryNode, "vertex", Object.class);
                    Vector2D position = persister.getChild(entryNode, "position", Vector2D.class);

                    Object baseVertex = null;
                    AffineTransform baseTransform = null;
                    if (entryNode.hasChild("baseVertex") && entryNode.hasChild("baseTransform")) {
                        baseVertex = persister.getChild(entryNode, "baseVertex", Object.class);
                        // A persisted group base that comes back as a GroupStateBean is replaced
                        // by a CollapsedTopologyGroup with the same id. That is the type
                        // getBaseVertex and calculateRelativePosition work with.
                        if (baseVertex instanceof GroupStateBean) {
                            GroupStateBean groupBean = (GroupStateBean) baseVertex;
                            baseVertex = new CollapsedTopologyGroup(groupBean.getId());
                        }

                        baseTransform = persister.getChild(entryNode, "baseTransform", AffineTransform.class);
                    }

                    PositionInfo positionInfo = new PositionInfo();
                    positionInfo.setBaseVertex(baseVertex);
                    positionInfo.setBaseTransform(baseTransform);
                    positionInfo.setRelativePosition(position);

                    positionInfoMap.put(vertex, positionInfo);
                }
            }
            else {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }
        }
        catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    /**
     * Removes subnet vertices that shouldn't be displayed.
     */
    public void cleanUpSubnets(Collection<Ipv4Subnet> subnetsToRemove) {
        // A null or empty collection changes nothing, and the cached area is kept.
        if (subnetsToRemove != null && !subnetsToRemove.isEmpty()) {
            for (Ipv4Subnet subnetToRemove : subnetsToRemove) {
                positionInfoMap.remove(subnetToRemove);
            }
            occupiedArea = null; // Invalidate cached Area
        }
    }

    public void cleanUp(HierarchyMonitorModel monitorModel,
                        SdfConfigManager configManager) {

        // Collects the subnets of router interfaces that TopologyUtils.hasSubnet accepts under the
        // current override settings. Interfaces with no subnet are skipped.
        Set<Ipv4Subnet> existingSubnets = new HashSet<Ipv4Subnet>();

        SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();
        for (RouterMonitorModel routerMonitorModel : monitorModel.getRouters()) {
            InterfaceConfiguration ifConfig = (routerMonitorModel != null) ? routerMonitorModel.getInterfaceConfiguration()
                    : null;

            for (InterfaceMonitorModel imm : monitorModel.getInterfacesForRouter(routerMonitorModel.getSerial())) {

                InterfaceId interfaceId = new InterfaceId(imm.getDeviceSerial(), imm.getName());

                if (TopologyUtils.hasSubnet(interfaceId, ifConfig, subnetOverrideSettings)) {
                    Ipv4Subnet subnet = imm.getSubnet();
                    if (subnet != null) {
                        existingSubnets.add(subnet);
                    }
                }
            }
        }

        // Iterates over a copy of the key set so that entries can be removed during the loop.
        // Every entry whose key is not one of the collected subnets is dropped, including entries
        // for non-subnet vertices.
        for (Object object : new HashSet<Object>(positionInfoMap.keySet())) {
            if (!existingSubnets.contains(object)) {
                positionInfoMap.remove(object);
            }
        }
        // The cache is cleared even if nothing was removed, so the next search rebuilds it from
        // the remaining entries.
        occupiedArea = null; // Invalidate cached Area
    }
}
