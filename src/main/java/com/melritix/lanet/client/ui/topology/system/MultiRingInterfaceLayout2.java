package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.geom.GeomUtils;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.client.ui.topology.layout.InterfaceLayoutRingResolver;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayoutUtils;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiRingInterfaceLayout2 implements VertexLayout<Object, Object, InterfaceId> {
    private static final Logger LOGGER = LogManager.getLogger();

    // How much outside the device spikes can interfaces be placed
    private static final double UNSCALED_MARGIN = 92.0;

    // The maximum value of the R component for any position
    private static final double MAX_R = 93.0;

    // Default R component of a position on the default ring for unshared interfaces
    private static final double UNSHARED_DEFAULT_R = 47.0;

    // Default R component of a position on the default ring for interfaces shared from a parent layout
    private static final double INITIAL_SHARED_DEFAULT_R = 47.0;

    // Offset for use when calculating default R component of a position on the default ring for shared layouts
    private static final double SHARED_DEFAULT_R_OFFSET = 0.0;

    // Mapping between device serial and the DeviceInterfaceLayout for that device
    protected final Map<DeviceSerial, DeviceInterfaceLayout> perDeviceLayoutMap;

    // Default R component of a position on the default ring for this layout
    protected final double defaultR;

    // Optional layout which shares interfaces with this layout
    protected final MultiRingInterfaceLayout2 sharedLayout;

    private final ClientServices services;

    // Parent layout which this layout is stacked onto
    protected VertexLayout<Object, Object, Object> parentLayout;

    // Graph instance which this layout is applied to
    protected Graph<Object, Object> graph;

    // The view over which the graph is rendered
    protected VisualizationViewer<Object, Object> view;

    // The singleton system topology controller instance
    protected SystemTopologyController systemTopologyController = null;

    private final boolean isHistoricalLayout;

    /**
     * Instantiates a new instance of the <code>MultiRingInterfaceLayout2</code> class.
     *
     * @param services         The ClientServices instance
     * @param historicalLayout True if this is a historical layout; false otherwise
     */
    public MultiRingInterfaceLayout2(final ClientServices services, final boolean historicalLayout) {
        this(null, services, historicalLayout);
    }

    /**
     * Instantiates a new instance of the <code>MultiRingInterfaceLayout2</code> class.
     *
     * @param sharedLayout     The optional layout which shares interfaces with this layout
     * @param services         The ClientServices instance
     * @param historicalLayout True if this is a historical layout; false otherwise
     */
    public MultiRingInterfaceLayout2(final MultiRingInterfaceLayout2 sharedLayout, final ClientServices services, final boolean historicalLayout) {
        ValidationUtils.checkNull(services);

        this.sharedLayout = sharedLayout;
        this.services = services;
        isHistoricalLayout = historicalLayout;

        if(sharedLayout != null) {
            // Derive the default R from the shared layout's default R
            defaultR = sharedLayout.defaultR > 1 ? INITIAL_SHARED_DEFAULT_R : Math.max(0, sharedLayout.defaultR - SHARED_DEFAULT_R_OFFSET);
        } else {
            defaultR = UNSHARED_DEFAULT_R;
        }

        // Create a synchronized hash map for the device mapping so that it is thread-safe and will auto-populate with new values
        perDeviceLayoutMap = Collections.synchronizedMap(LazyMap.decorate(new HashMap<>(), new Transformer<DeviceSerial, DeviceInterfaceLayout>() {
            @Override
            public DeviceInterfaceLayout transform(final DeviceSerial deviceSerial) {
                return new DeviceInterfaceLayout(deviceSerial);
            }
        }));
    }

    private void logDebuggingMessage(Supplier<String> message) {

    }

    private void logDebuggingMessage(DeviceSerial deviceSerial, Supplier<String> message) {

    }

    /**
     * Sets the system topology controller instance.
     *
     * @param systemTopologyController The system topology controller instance
     * @throws IllegalArgumentException Thrown when the controller is null.
     */
    public void setSystemTopologyController(final SystemTopologyController systemTopologyController) {
        ValidationUtils.checkNull(systemTopologyController);

        this.systemTopologyController = systemTopologyController;
    }

    /**
     * Initializes this layout.  Normally, this is called by the VisualizationViewer that uses this layout.
     *
     * @param parentLayout      The parent VertexLayout.
     * @param graph             The topology graph.
     * @param renderContext     The VisualizationViewer's RenderContext.
     * @param view              The VisualizationViewer.
     * @param size              The viewport size.
     * @throws IllegalArgumentException Thrown when<br>
     *          - The parentLayout is null.<br>
     *          - The graph is null.<br>
     *          - The view is null.<br>
     *          - The size is null.
     */
    public void init(final VertexLayout<Object, Object, Object> parentLayout, final Graph<Object, Object> graph,
            final RenderContext<Object, Object> renderContext, final VisualizationViewer<Object, Object> view,
            final Dimension size) {
        if (parentLayout == null) {
            throw new IllegalArgumentException("parentLayout is null");
        }

        if (graph == null) {
            throw new IllegalArgumentException("graph is null");
        }

        if (view == null) {
            throw new IllegalArgumentException("view is null");
        }

        if (size == null) {
            throw new IllegalArgumentException("size is null");
        }
        this.parentLayout = parentLayout;
        this.graph = graph;
        this.view = view;
    }

    /**
     * Releases this layout's view.  Normally, this is called by the VisualizationViewer that uses this layout.
     */
    public void releaseView() {
        graph = null;
    }

    protected void resetLayout(final Set<DeviceSerial> devices) {
        // Remove all shared device interface layouts from this layout
        for(final DeviceSerial device : devices) {
            perDeviceLayoutMap.remove(device);
        }

        if(sharedLayout != null) {
            sharedLayout.resetLayout(devices);
        }
    }

    /**
     * Resets the layout to be recomputed the next time getPosition() is called.  Normally, this is called by the
     * VisualizationViewer that uses this layout.
     */
    public void resetLayout() {
        // The device set comes from this layout's graph, and the same set is removed throughout
        // the shared chain.
        final Set<DeviceSerial> devices = TopologyLayoutUtils.getDevices(graph);

        // Each remove is already synchronized by the wrapper; the block holds the lock for the
        // whole batch.
        synchronized(perDeviceLayoutMap) {
            // Remove all shared device interface layouts from this layout
            for(final DeviceSerial device : devices) {
                perDeviceLayoutMap.remove(device);
            }
        }

        if(sharedLayout != null) {
            sharedLayout.resetLayout(devices);
        }

        // startIteration cascades down the shared chain again and flags the surviving device
        // layouts for rescan.
        startIteration();
    }

    /**
     * Starts this layout's iteration.  Normally, this is called by the VisualizationViewer that uses this layout.
     */
    public void startIteration() {
        // Start the shared layout's iteration first
        if(sharedLayout != null) {
            // The shared chain is flagged before this layout's own device layouts.
            sharedLayout.startIteration();
        }

        synchronized (perDeviceLayoutMap) {
            // Remove shared device interface layouts from the layouts map which no longer appear in the sdf data
            final SdfConfigManager configManager = services.getSdfConfigManager();
            final Set<DeviceSerial> currentDevices = new HashSet<>(configManager.getDeviceSerials());
            // Drops layouts for devices the config manager no longer reports. setDifference reads
            // keySet, so it must run under the lock.
            final Set<DeviceSerial> removedDevices = CollectionUtils.setDifference(perDeviceLayoutMap.keySet(), currentDevices);
            for (final DeviceSerial deviceSerial : removedDevices) {
                perDeviceLayoutMap.remove(deviceSerial);
            }

            // Start the iteration on each device interface layout
            for (final DeviceInterfaceLayout interfaceLayout : perDeviceLayoutMap.values()) {
                interfaceLayout.startIteration();
            }
        }
    }

    /**
     * Creates the device layout on first use. The result is an absolute ring number.
     */
    protected int getRing(final InterfaceId interfaceId) {
        final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        final DeviceInterfaceLayout deviceInterfaceLayout = perDeviceLayoutMap.get(deviceSerial);
        return deviceInterfaceLayout.getRing(interfaceId, true);
    }

    /**
     * Based on the device's interface count in the root graph, not on stored positions, so it can
     * be used before any refresh.
     */
    protected int getUsedRingsCount(final DeviceSerial deviceSerial) {
        final DeviceInterfaceLayout deviceIfLayout = perDeviceLayoutMap.get(deviceSerial);
        final int selectedInterfacesCount = deviceIfLayout.getSelectedInterfacesCount();
        return InterfaceLayoutRingResolver.getUsedRings(selectedInterfacesCount);
    }

    /**
     * Interfaces present in the graph of the layout at the root of the sharedLayout chain are
     * passed up until that root layout handles them. Only other interfaces use this layout's own
     * ring maps.
     */
    protected Vector2D getPosition(final InterfaceId interfaceId, final Vector2D devicePosition) {
        // If the managing instance is set, then request the position from that instance
        // Else get the position from the local device interface layout for this interface
        if(sharedLayout != null && sharedLayout.isManagedInterface(interfaceId)) {
            return sharedLayout.getPosition(interfaceId, devicePosition);
        } else {
            final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            final DeviceInterfaceLayout deviceInterfaceLayout = perDeviceLayoutMap.get(deviceSerial);
            // This is the ring's capacity from the resolver, not the number of interfaces
            // currently in its map.
            final int ring = getRing(interfaceId);
            final int interfaceCount = deviceInterfaceLayout.getInterfaceCount(ring);
            return getPosition(interfaceId, devicePosition, interfaceCount);
        }
    }

    /**
     * Gets the position of the specified interface.
     *
     * @param interfaceId   The interface id.
     * @return The position of the specified interface.
     * @throws IllegalArgumentException Thrown when<br>
     *          - The interfaceId is null.
     */
    @Override
    public Vector2D getPosition(final InterfaceId interfaceId) {
        if(interfaceId == null) {
            throw new IllegalArgumentException("interfaceId is null");
        }

        final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        // parentLayout is set by init. The device position is the origin for the relative
        // positions kept in the rings.
        final Vector2D devicePosition = parentLayout.getPosition(deviceSerial);

        return getPosition(interfaceId, devicePosition);
    }

    /**
     * Gets the position of the specified interface.
     *
     * @param interfaceId   The interface ID.
     * @param devicePosition The position of the device that the interface resides on.
     * @param interfaceCount The number of interfaces within the ring that the interface ID resides on.
     * @return The position of the specified interface, or the device position when none is stored.
     * @throws IllegalArgumentException Thrown when:<br>
     *          - The interfaceId is null.<br>
     *          - The devicePosition is null.<br>
     *          - The interfaceCount is negative.
     */
    protected Vector2D getPosition(final InterfaceId interfaceId, final Vector2D devicePosition, final int interfaceCount) {
        if(interfaceId == null) {
            throw new IllegalArgumentException("interfaceId is null");
        }

        if(devicePosition == null) {
            throw new IllegalArgumentException("devicePosition is null");
        }

        if(interfaceCount < 0) {
            throw new IllegalArgumentException("interfaceCount is negative");
        }

        // If the managing instance is set, then request the position from that instance
        // Else get the position from the local device interface layout for this interface
        if(sharedLayout != null && sharedLayout.isManagedInterface(interfaceId)) {
            return sharedLayout.getPosition(interfaceId, devicePosition, interfaceCount);
        } else {
            final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            final DeviceInterfaceLayout deviceIfLayout = perDeviceLayoutMap.get(deviceSerial);
            final Vector2D storedPosition = deviceIfLayout.getStoredPosition(interfaceId);

            // An interface without a stored position is drawn at the device's centre.
            if(storedPosition == null) {
                return devicePosition;
            } else {
                // Translate the position
                final Vector2D interfacePosition = fromStoredPosition(storedPosition
                        , getOutermostRingInterfaceCount(deviceSerial)
                        , interfaceCount);
                // Stored positions are relative to the device, so the device position is added
                // back.
                return devicePosition.add(interfacePosition);
            }
        }
    }

    /**
     * Sets the position of the specified interface.
     *
     * @param interfaceId    The interface ID.
     * @param position       The new position.
     * @param devicePosition The position of the device that the interface resides on.
     * @throws IllegalArgumentException Thrown when:<br>
     *          - The interfaceId is null.<br>
     *          - The position is null.
     */
    protected void setPosition(final InterfaceId interfaceId, final Vector2D position, final Vector2D devicePosition) {
        if(interfaceId == null) {
            throw new IllegalArgumentException("interfaceId is null");
        }

        if(position == null) {
            throw new IllegalArgumentException("position is null");
        }

        final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();

        // If the managing instance is set, then request the position from that instance
        // Else get the position from the local device interface layout for this interface
        if(sharedLayout != null && sharedLayout.isManagedInterface(interfaceId)) {
            sharedLayout.setPosition(interfaceId, position, devicePosition);
        } else {
            final DeviceInterfaceLayout deviceInterfaceLayout = perDeviceLayoutMap.get(deviceSerial);
            final int ring = getRing(interfaceId);
            final int interfaceCount = deviceInterfaceLayout.getInterfaceCount(ring);
            setPosition(interfaceId, position, devicePosition, interfaceCount);
        }
    }

    /**
     * Sets the position of the specified interface.
     *
     * @param interfaceId  The interface ID.
     * @param position     The new position.
     * @throws IllegalArgumentException Thrown when:<br>
     *          - The interfaceId is null.<br>
     *          - The position is null.
     */
    @Override
    public void setPosition(final InterfaceId interfaceId, final Vector2D position) {
        if(interfaceId == null) {
            throw new IllegalArgumentException("interfaceId is null");
        }

        if(position == null) {
            throw new IllegalArgumentException("position is null");
        }

        final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        final Vector2D devicePosition = parentLayout.getPosition(deviceSerial);

        // If the managing instance is set, then request the position from that instance
        // Else get the position from the local device interface layout for this interface
        if(sharedLayout != null && sharedLayout.isManagedInterface(interfaceId)) {
            // If the device that the interface belongs to is selected, then ignore the drag
            final Set<Object> selectedObjects = view.getPickedVertexState().getPicked();
            if(selectedObjects.contains(deviceSerial)) {
                return;
            } else {
                sharedLayout.setPosition(interfaceId, position, devicePosition);
            }
        } else {
            final DeviceInterfaceLayout deviceInterfaceLayout = perDeviceLayoutMap.get(deviceSerial);
            final int ring = getRing(interfaceId);
            final int interfaceCount = deviceInterfaceLayout.getInterfaceCount(ring);
            setPosition(interfaceId, position, devicePosition, interfaceCount);
        }
    }

    /**
     * Sets the position of the specified interface.
     *
     * @param interfaceId    The interface ID.
     * @param position       The new position.
     * @param devicePosition The position of the device that the interface resides on.
     * @param interfaceCount The number of interfaces within the ring that the interface ID resides on.
     * @throws IllegalArgumentException Thrown when:<br>
     *          - The interfaceId is null.<br>
     *          - The position is null.<br>
     *          - The devicePosition is null.<br>
     *          - The interfaceCount is negative.
     */
    protected void setPosition(final InterfaceId interfaceId, final Vector2D position, final Vector2D devicePosition, final int interfaceCount) {
        if(interfaceId == null) {
            throw new IllegalArgumentException("interfaceId is null");
        }

        if(position == null) {
            throw new IllegalArgumentException("position is null");
        }

        if(devicePosition == null) {
            throw new IllegalArgumentException("devicePosition is null");
        }

        if(interfaceCount < 0) {
            throw new IllegalArgumentException("interfaceCount is negative");
        }

        // If the managing instance is set, then request the position from that instance
        // Else get the position from the local device interface layout for this interface
        if(sharedLayout != null && sharedLayout.isManagedInterface(interfaceId)) {
            // If the device that the interface belongs to is selected, then ignore the drag
            final Set<Object> selectedObjects = view.getPickedVertexState().getPicked();
            final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            if(selectedObjects.contains(deviceSerial)) {
                return;
            } else {
                sharedLayout.setPosition(interfaceId, position, devicePosition, interfaceCount);
            }
        } else {
            final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            // Stored positions need to be relative to the device's position
            final Vector2D interfacePosition = position.subtract(devicePosition);
            final DeviceInterfaceLayout deviceInterfaceLayout = perDeviceLayoutMap.get(deviceSerial);
            // Convert the relative position into its stored (scaled) form
            deviceInterfaceLayout.setStoredPosition(interfaceId
                    , toStoredPosition(interfacePosition
                            ,getOutermostRingInterfaceCount(deviceSerial)
                            , interfaceCount));
        }
    }

    /**
     * Picks the capacity of the first ring after those used by the shared layout; a shared layout
     * using 2 rings selects the third entry. 0 is returned when that ring is past the end of the
     * list.
     */
    private int getOutermostRingInterfaceCountForThisInstance(final DeviceSerial deviceSerial) {
        final DeviceInterfaceLayout deviceIfLayout = perDeviceLayoutMap.get(deviceSerial);

        if(deviceIfLayout == null) {
            return 0;
        } else {
            final int selectedInterfacesCount = deviceIfLayout.getSelectedInterfacesCount();
            final List<Integer> interfaceCountRings = InterfaceLayoutRingResolver.getInterfaceCountRings(selectedInterfacesCount);
            int ring = 0;

            // If this layout shares the interfaces with a parent layout then offset this based on the number of used rings in the parent layout
            if(sharedLayout != null) {
                ring = sharedLayout.getUsedRingsCount(deviceSerial);
            }

            if(ring < interfaceCountRings.size()) {
                return interfaceCountRings.get(ring);
            } else {
                return 0;
            }
        }
    }

    /**
     * Gets the number of interfaces that the outermost ring of the device can hold.
     *
     * @param deviceSerial The device serial.
     * @return The number of interfaces in the outermost interface ring.
     */
    public int getOutermostRingInterfaceCount(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        final DeviceInterfaceLayout deviceIfLayout = perDeviceLayoutMap.get(deviceSerial);

        if(deviceIfLayout != null) {
            final int selectedInterfacesCount = deviceIfLayout.getSelectedInterfacesCount();
            return InterfaceLayoutRingResolver.getOutermostRingNumberOfInterfaces(selectedInterfacesCount);
        } else {
            return 9;
        }
    }

    /**
     * Gets the stored position from the given relative position.
     *
     * @param relativePosition   The position relative to the device.
     * @param maxInterfaceCount  The interface count of the outermost ring.
     * @param ringInterfaceCount The interface count of the ring holding the interface.
     * @return The stored position.
     */
    protected static Vector2D toStoredPosition(final Vector2D relativePosition, final int maxInterfaceCount, final int ringInterfaceCount) {
        // Stored r uses two scales. Up to 1 it is a fraction of scaledRegion, the part of the ring
        // radius beyond UNSCALED_MARGIN. Above 1 it is 1 plus the unscaled distance past
        // scaledRegion. Example: a ring radius of 150 gives scaledRegion 58, so r 29 is stored as
        // 0.5 and r 70 as 13. fromStoredPosition must undo exactly this mapping, so any change
        // here has to be mirrored there.
        double r = relativePosition.getR();

        // The maxInterfaceCount should be the value for whichever ring has the most interfaces
        final int maxInterfaceCount1 = ringInterfaceCount > maxInterfaceCount ? ringInterfaceCount : maxInterfaceCount;
        // Both converters take deviceRadius from the larger of the two counts and ringRadius from
        // the ring count. A value reads back to the same r only when it is read with the same
        // counts it was written with.
        final double deviceRadius = TopologyLayoutUtils.calculateInterfaceRingRadius(maxInterfaceCount1);
        final double ringRadius = TopologyLayoutUtils.calculateInterfaceRingRadius(ringInterfaceCount);
        final double scaledRegion = Math.max(0, ringRadius - UNSCALED_MARGIN);

        // Scale the r value relative to the scaled region
        if(r > deviceRadius - 21) {
            // Values above 1 are stored as an offset beyond the scaled region, clamped to the device radius
            r = 1 + deviceRadius - 21 - scaledRegion;
        } else if(r > scaledRegion) {
            // Values above 1 are stored as an offset beyond the scaled region
            r = 1 + r - scaledRegion;
        } else {
            // This branch is reached only for r up to scaledRegion, so r from 0 to scaledRegion
            // maps onto 0 to 1.
            r /= scaledRegion;
        }

        return relativePosition.setR(r);
    }

    /**
     * Gets the relative position from the given stored position.
     *
     * @param storedPosition     The given stored position.
     * @param maxInterfaceCount  The interface count of the outermost ring.
     * @param ringInterfaceCount The interface count of the ring holding the interface.
     * @return The position.
     */
    protected static Vector2D fromStoredPosition(final Vector2D storedPosition, final int maxInterfaceCount, final int ringInterfaceCount) {
        // The maxInterfaceCount should be the value for whichever ring has the most interfaces
        final int maxInterfaceCount1 = ringInterfaceCount > maxInterfaceCount ? ringInterfaceCount : maxInterfaceCount;
        final double deviceRadius = TopologyLayoutUtils.calculateInterfaceRingRadius(maxInterfaceCount1);
        final double ringRadius = TopologyLayoutUtils.calculateInterfaceRingRadius(ringInterfaceCount);
        final double scaledRegion = Math.max(0, ringRadius - UNSCALED_MARGIN);

        // Undo the scaling applied by toStoredPosition, clamped to the device radius
        double r = storedPosition.getR();
        // A stored 1 gives scaledRegion under either formula, so the two scales meet without a
        // jump. With scaledRegion 58, 0.5 reads back as 29 and 13 as 70.
        r = (r > 1) ? r - 1 + scaledRegion : r * scaledRegion;
        if (r > deviceRadius - 21) {
            // The clamp is applied on read as well. A value written under larger counts therefore
            // cannot place the interface beyond deviceRadius - 21 for the counts used now.
            r = deviceRadius - 21;
        }

        return storedPosition.setR(r);
    }

    /**
     * Returns true if the interface position is managed by this layout.
     *
     * @param interfaceId   The specified interface ID.
     * @return True if the interface position is managed by this layout; false otherwise.
     * @throws IllegalArgumentException Thrown when<br>
     *          - The interfaceId is null.
     */
    protected boolean isManagedInterface(final InterfaceId interfaceId) {
        if(interfaceId == null) {
            throw new IllegalArgumentException("interfaceId is null");
        }

        if(sharedLayout != null) {
            return sharedLayout.isManagedInterface(interfaceId);
        }
        // Only the layout at the root of the chain consults a graph; every other layout defers to
        // it.
        return graph.containsVertex(interfaceId);
    }

    /**
     * Returns the angle to use when inserting a new element into the collection.
     *
     * @param positions     The collection of positions.
     * @return The angle to use when inserting a new element into the collection.
     * @throws IllegalArgumentException Thrown when<br>
     *          - The positions is null.
     */
    protected static double getInsertionAngle(final Collection<Vector2D> positions) {
        if(positions == null) {
            throw new IllegalArgumentException("positions is null");
        }

        final int size = positions.size();

        // An empty ring starts at angle 0, and a second element goes to the side opposite the only
        // one.
        if(size == 0) {
            return 0;
        } else if(size == 1) {
            return positions.iterator().next().getTheta() + Math.PI;
        }

        // Dupe the positions and sort them by their angle
        final List<Vector2D> sortedPositions = new ArrayList<>(positions);
        // Sorting a copy leaves the caller's collection, usually a live ring map's values, in its
        // own order.
        Collections.sort(sortedPositions, new Comparator<Vector2D>() {
            @Override
            public int compare(final Vector2D p1, final Vector2D p2) {
                final double theta1 = p1.getTheta();
                final double theta2 = p2.getTheta();
                return theta1 < theta2 ? -1 : theta1 > theta2 ? 1 : 0;
            }
        });

        // Locate the largest angular difference between neighbours and take the middle of that gap
        int insertBefore = 0;
        // The first candidate is the gap that wraps from the last sorted element round to the
        // first, with insertBefore 0. The gap across the point where the sort order restarts
        // therefore competes too. The strict comparison keeps the earliest of equal gaps.
        double largestDiff = GeomUtils.getAngularDifference2(sortedPositions.get(0).getTheta(), sortedPositions.get(size - 1).getTheta());
        for(int i = 1; i < size; i++) {
            final double diff = GeomUtils.getAngularDifference2(sortedPositions.get(i).getTheta(), sortedPositions.get(i - 1).getTheta());
            if(diff > largestDiff) {
                largestDiff = diff;
                insertBefore = i;
            }
        }

        // The new angle sits half a gap before the element that ends the largest gap. Example: a
        // gap of 2 radians ending at theta 3 gives 2. The result is not wrapped, so a gap of 2
        // ending at theta 0.5 gives -0.5.
        final double insertionAngle = sortedPositions.get(insertBefore).getTheta() - (largestDiff / 2);
        return insertionAngle;
    }

    /**
     * Returns the vacated angle of the element for which the position has been removed.
     *
     * @param removedPosition   The removed element's position.
     * @param positions         The collection of positions (probably excluding the removed element).
     * @return The vacated angle of the element for which the position has been removed
     * @throws IllegalArgumentException Thrown when<br>
     *          - The removedPosition is null.<br>
     *          - The positions is null.
     */
    protected static double getVacatedAngle(final Vector2D removedPosition, final Collection<Vector2D> positions) {
        if(removedPosition == null) {
            throw new IllegalArgumentException("removedPosition is null");
        }

        if(positions == null) {
            throw new IllegalArgumentException("positions is null");
        }

        final int size = positions.size();

        // With zero or one remaining position the whole circle counts as vacated.
        if(size == 0 || size == 1) {
            return Math.PI * 2;
        }

        // Get the smallest angular difference before and after the removed element
        final Iterator<Vector2D> iter = positions.iterator();
        Vector2D position = iter.next();
        // For each side the nearest remaining neighbour is used. The sum is the width of the gap
        // the removed element sat in; 0.5 before and 0.7 after give 1.2.
        double smallestBeforeDiff = GeomUtils.getAngularDifference2(removedPosition.getTheta(), position.getTheta());
        double smallestAfterDiff = GeomUtils.getAngularDifference2(position.getTheta(), removedPosition.getTheta());
        while(iter.hasNext()) {
            position = iter.next();
            final double beforeDiff = GeomUtils.getAngularDifference2(removedPosition.getTheta(), position.getTheta());
            final double afterDiff = GeomUtils.getAngularDifference2(position.getTheta(), removedPosition.getTheta());
            if(beforeDiff < smallestBeforeDiff) {
                smallestBeforeDiff = beforeDiff;
            }
            if(afterDiff < smallestAfterDiff) {
                smallestAfterDiff = afterDiff;
            }
        }

        return smallestBeforeDiff + smallestAfterDiff;
    }

    /**
     * Layout object for a specific device.
     */
    protected class DeviceInterfaceLayout implements VertexLayout<Object, Object, InterfaceId> {

        // Device Serial which this interface layout applies to
        protected final DeviceSerial deviceSerial;

        // List of position maps which contain the position of each interface
        protected final List<Map<InterfaceId, Vector2D>> positions;

        // Whether the positions need to be recomputed
        protected boolean rescan;

        // Outermost ring count contains the number of interfaces that the outermost ring can hold.
        // It is calculated in the refresh method
        protected volatile int outermostRingCount;

        /**
         * Instantiates a new instance of the <code>DeviceInterfaceLayout</code> class.
         *
         * @param deviceSerial  The device serial.
         * @throws IllegalArgumentException Thrown when<br>
         *          - The deviceSerial is null.
         */
        public DeviceInterfaceLayout(final DeviceSerial deviceSerial) {
            this.positions = new ArrayList<>();
            this.rescan = true;
            this.outermostRingCount = 0;

            if(deviceSerial == null) {
                throw new IllegalArgumentException("deviceSerial is null");
            }

            this.deviceSerial = deviceSerial;
        }

        /**
         * Initializes this layout.  Does nothing for a device layout.
         *
         * @param parentLayout  The parent VertexLayout.
         * @param graph         The topology graph.
         * @param renderContext The VisualizationViewer's RenderContext.
         * @param view          The VisualizationViewer.
         * @param size          The viewport size.
         */
        public void init(final VertexLayout<Object, Object, Object> parentLayout, final Graph<Object, Object> graph, final RenderContext<Object, Object> renderContext, final VisualizationViewer<Object, Object> view, final Dimension size) {
        }

        /**
         * Releases this layout's view.  Does nothing for a device layout.
         */
        public void releaseView() {
        }

        /**
         * Starts this layout's iteration.  Normally, this is called by the VisualizationViewer that uses this layout.
         */
        public void startIteration() {
            rescan = true;
        }

        /**
         * Resets the layout.  Does nothing for a device layout.
         */
        public void resetLayout() {

        }

        private boolean isPositionsEmpty() {
            for(Map<InterfaceId, Vector2D> positionsMap : positions) {
                if(!positionsMap.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        protected int getRingLimit(final int ring) {
            final int selectedInterfacesCount = getSelectedInterfacesCount();
            return InterfaceLayoutRingResolver.getNumberOfInterfacesInRing(selectedInterfacesCount, ring);
        }

        protected int getOutermostRingInterfaceCount() {
            final int selectedInterfacesCount = getSelectedInterfacesCount();
            return InterfaceLayoutRingResolver.getOutermostRingNumberOfInterfaces(selectedInterfacesCount);
        }

        protected List<InterfaceId> getInterfaces() {
            return TopologyLayoutUtils.getInterfacesList(graph, deviceSerial);
        }

        protected List<InterfaceId> getInterfacesInThisInstance() {
            // LinkedHashSet keeps the graph's interface order and drops duplicates.
            final Set<InterfaceId> layoutInterfaces = new LinkedHashSet<>(getInterfaces());
            final Iterator<InterfaceId> iterator;

            if(sharedLayout != null) {
                iterator = layoutInterfaces.iterator();
                while (iterator.hasNext()) {
                    if (sharedLayout.isManagedInterface(iterator.next())) {
                        iterator.remove();
                    }
                }
            }

            return new ArrayList<>(layoutInterfaces);
        }

        /**
         * True if this specific instance has interfaces which are not managed by the shared layout
         * @return True if this specific instance has interfaces which are not managed by the shared layout; false otherwise.
         */
        protected boolean hasNonSelectedInterfaces() {
            // True as soon as this layout owns at least one interface. Without a sharedLayout that
            // is any interface of the device in the graph.
            final Set<InterfaceId> layoutInterfaces = new LinkedHashSet<>(getInterfaces());
            final Iterator<InterfaceId> iterator;

            if(sharedLayout != null) {
                iterator = layoutInterfaces.iterator();
                while (iterator.hasNext()) {
                    if (sharedLayout.isManagedInterface(iterator.next())) {
                        iterator.remove();
                    }
                }
            }

            // The layout has non-shared interfaces if at this point there are any left in the layoutInterfaces set
            return !layoutInterfaces.isEmpty();
        }

        protected List<InterfaceId> getSelectedInterfaces() {
            // Walks to the layout at the root of the sharedLayout chain. Selected interfaces are
            // the device's interfaces in that root graph, and their count drives ring capacities
            // in every layout of the chain.
            MultiRingInterfaceLayout2 ifLayout = MultiRingInterfaceLayout2.this;
            while(ifLayout.sharedLayout != null) {
                ifLayout = ifLayout.sharedLayout;
            }
            return TopologyLayoutUtils.getInterfacesList(ifLayout.graph, deviceSerial);
        }

        protected int getSelectedInterfacesCount() {
            final List<InterfaceId> selectedInterfaces = this.getSelectedInterfaces();
            return selectedInterfaces.size();
        }

        /**
         * Splits the interfaces this layout owns, those the shared layout does not manage, into
         * rings. Index 0 here is the first ring outside the shared layout's rings, and capacities
         * always come from getRingLimit with the absolute ring number.
         */
        protected List<Set<InterfaceId>> getInterfacesInRings() {
            final Set<InterfaceId> layoutInterfaces = new LinkedHashSet<>(this.getInterfacesInThisInstance());
            final int sharedLayoutRings = sharedLayout != null ? sharedLayout.getUsedRingsCount(deviceSerial) : 0;
            final List<List<InterfaceId>> workingInterfaceRings = new ArrayList<>();
            // A layout counts as new only when every ring map is empty. Emptied ring maps stay in
            // positions, so the list size alone would not tell.
            boolean newLayout = true;
            for(Map<InterfaceId, Vector2D> map : positions) {
                if(!map.isEmpty()) {
                    newLayout = false;
                    break;
                }
            }
            final HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();

            if(newLayout) {
                // There is no existing layout for this device.  Put the sorted interfaces
                // into the inner-most ring until it is full, then the next inner-most.
                final Set<InterfaceId> interfaces = layoutInterfaces;
                final LinkedList<InterfaceId> topologyInterfaces = TopologyUtils.getSortedInterfaces2(monitorModel, interfaces);
                List<InterfaceId> ringInterfaces = new ArrayList<>();
                Iterator<InterfaceId> iterator = topologyInterfaces.listIterator();
                while(iterator.hasNext()) {
                    // A ring is closed only when one more interface still has to be placed, so no
                    // empty trailing ring is added.
                    if(ringInterfaces.size() >= getRingLimit(sharedLayoutRings + workingInterfaceRings.size())) {
                        workingInterfaceRings.add(ringInterfaces);
                        ringInterfaces = new ArrayList<>();
                    }
                    ringInterfaces.add(iterator.next());
                }
                if(!ringInterfaces.isEmpty()) {
                    workingInterfaceRings.add(ringInterfaces);
                }
            } else {
                // Map out the current known interfaces into the rings they currently belong to
                // with preference to their current ring as per positions
                LinkedList<InterfaceId> topologyInterfaces = new LinkedList<>(layoutInterfaces);
                for(final Map<InterfaceId, Vector2D> ringPositions : this.positions) {
                    final List<InterfaceId> ringInterfaces = new ArrayList<>();
                    for(final InterfaceId interfaceId : ringPositions.keySet()) {
                        // remove returns false for interfaces that are no longer in the graph or
                        // were already claimed by an earlier ring. Such interfaces drop out here,
                        // and each interface stays in the first ring that holds it.
                        if(topologyInterfaces.remove(interfaceId)) {
                            ringInterfaces.add(interfaceId);
                        }
                    }

                    // Rings left empty are skipped, so every later ring moves one index inward.
                    if(!ringInterfaces.isEmpty()) {
                        workingInterfaceRings.add(ringInterfaces);
                    }
                }

                if(!topologyInterfaces.isEmpty()) {
                    // There are new interfaces discovered. Sort them
                    topologyInterfaces = TopologyUtils.getSortedInterfaces2(monitorModel, topologyInterfaces);
                }

                // Fill each ring up to its limit and move the interfaces which are in excess of the ring limit to the queue
                int ring = 0;

                final LinkedList<InterfaceId> excessInterfaces = new LinkedList<>();
                for(final List<InterfaceId> ringInterfaces : workingInterfaceRings) {
                    final int ringMax = getRingLimit(ring + sharedLayoutRings);
                    // Overflow from the previous ring is taken first, ahead of newly found
                    // interfaces, so existing interfaces keep their relative order.
                    while(excessInterfaces.size() > 0 && ringInterfaces.size() < ringMax) {
                        ringInterfaces.add(excessInterfaces.poll());
                    }

                    while(topologyInterfaces.size() > 0 && ringInterfaces.size() < ringMax) {
                        ringInterfaces.add(topologyInterfaces.poll());
                    }

                    // Interfaces past ringMax are cut from the end of the ring and carried into
                    // the next ring.
                    while(ringInterfaces.size() > ringMax) {
                        excessInterfaces.add(ringInterfaces.remove(ringMax));
                    }

                    ring++;
                }


                // This is true only when no ring overflowed; the inner-gap check below runs only
                // in that case.
                boolean hasGap = excessInterfaces.isEmpty();
                // Distribute the left over interfaces into new rings, filling the interior rings first
                excessInterfaces.addAll(topologyInterfaces);

                while(!excessInterfaces.isEmpty()) {
                    final int ringMax = getRingLimit(ring + sharedLayoutRings);
                    final List<InterfaceId> ringInterfaces = new ArrayList<>();

                    // The ringMax == 0 test lets a ring with limit 0 take all remaining interfaces
                    // instead of adding empty rings without end.
                    while(excessInterfaces.size() > 0 && (ringInterfaces.size() < ringMax || ringMax == 0)) {
                        ringInterfaces.add(excessInterfaces.poll());
                    }

                    workingInterfaceRings.add(ringInterfaces);

                    ring++;
                }

                // If there was no excess, check whether an inner ring is left with a gap
                if(hasGap) {
                    hasGap = false;
                    ring = 0;
                    Iterator<List<InterfaceId>> iterator = workingInterfaceRings.listIterator();
                    while(iterator.hasNext()) {
                        final List<InterfaceId> interfaceRing = iterator.next();
                        final int ringMax = getRingLimit(ring + sharedLayoutRings);
                        // Only a ring which is not full and is followed by another ring counts as a gap
                        if(interfaceRing.size() < ringMax && iterator.hasNext()) {
                            hasGap = true;
                            break;
                        }
                        ring++;
                    }


                    if(hasGap) {
                        // Redistribute all interfaces, filling the interior rings first
                        final LinkedList<InterfaceId> allInterfaces = new LinkedList<>();
                        // Refilling keeps the current ring-by-ring order of interfaces but drops
                        // their previous ring membership.
                        for(final List<InterfaceId> interfaceRing : workingInterfaceRings) {
                            allInterfaces.addAll(interfaceRing);
                        }
                        workingInterfaceRings.clear();

                        final List<Set<InterfaceId>> interfaceRings = new ArrayList<>();
                        Set<InterfaceId> interfaceRing = new LinkedHashSet<>();
                        int ringMax = getRingLimit(interfaceRings.size() + sharedLayoutRings);
                        while(!allInterfaces.isEmpty()) {
                            // When a ring is full it is closed and the next limit fetched.
                            // continue re-checks the new limit before anything is added.
                            if(interfaceRing.size() >= ringMax) {
                                interfaceRings.add(interfaceRing);
                                ringMax = getRingLimit(interfaceRings.size() + sharedLayoutRings);
                                interfaceRing = new LinkedHashSet<>();
                                continue;
                            }
                            interfaceRing.add(allInterfaces.poll());
                        }
                        if(!interfaceRing.isEmpty()) {
                            interfaceRings.add(interfaceRing);
                        }
                        return interfaceRings;
                    }
                }
            }

            final List<Set<InterfaceId>> interfaceRings = new ArrayList<>();

            for(final List<InterfaceId> interfaceRing : workingInterfaceRings) {
                interfaceRings.add(new LinkedHashSet<>(interfaceRing));
            }

            return interfaceRings;
        }

        /**
         * Rings are rebuilt only while rescan is set. rescan is cleared only after a full pass, so
         * returning early for no interfaces or no changes leaves it set and the next call
         * evaluates again.
         */
        protected void refresh() {
            if(rescan) {
                logDebuggingMessage(deviceSerial, () -> "Starting layout refresh");
                // Without a controller the device counts as loaded and as changed.
                final boolean isDeviceLoaded = systemTopologyController != null ? systemTopologyController.getModelView().isDeviceLoaded(deviceSerial) : true;
                // This query runs on every refresh while rescan is set, including for historical
                // layouts, whose result it does not affect.
                final boolean hasInterfaceChanges = systemTopologyController != null ? systemTopologyController.getModelView().getDoesDeviceHaveInterfaceChangesAndReset(deviceSerial) : true;

                // Treat empty positions or interfaces not managed by the shared layout as interface changes
                boolean interfaceChanges = hasInterfaceChanges || (this.isPositionsEmpty() || this.hasNonSelectedInterfaces());

                // && binds tighter than ||, so historical layouts always rebuild and others only
                // when loaded and changed. For a layout without sharedLayout,
                // hasNonSelectedInterfaces is true whenever the device has interfaces in the
                // graph, so such a layout counts as changed whenever rescan is set.
                if(isHistoricalLayout || isDeviceLoaded && interfaceChanges) {
                    final List<Set<InterfaceId>> interfaceRings = getInterfacesInRings();

                    if (interfaceRings.isEmpty()) {
                        logDebuggingMessage(deviceSerial, () -> "Layout refresh terminated due to the device not containing any interfaces");
                        return;
                    }

                    // Get the number of interfaces that the outermost ring can hold.
                    final int selectedInterfacesCount = getSelectedInterfacesCount();
                    outermostRingCount = InterfaceLayoutRingResolver.getOutermostRingNumberOfInterfaces(selectedInterfacesCount);

                    int ring = 0;
                    for (final Set<InterfaceId> interfaces : interfaceRings) {
                        // If the sharedLayout is set, then this layout contains interfaces shared from another layout instance.
                        // Remove any interfaces which are managed by that other layout
                        if (sharedLayout != null) {
                            final Iterator<InterfaceId> iter = interfaces.iterator();
                            while (iter.hasNext()) {
                                final InterfaceId interfaceId = iter.next();
                                if (sharedLayout.isManagedInterface(interfaceId)) {
                                    iter.remove();
                                }
                            }
                        }

                        final Map<InterfaceId, Vector2D> ringPositions;
                        // positions grows to match the ring count. Each new map is synchronized
                        // and keeps insertion order.
                        if (ring >= positions.size()) {
                            ringPositions = Collections.synchronizedMap(new LinkedHashMap<>());
                            positions.add(ringPositions);
                        } else {
                            ringPositions = positions.get(ring);
                        }

                        // A ring whose interface set is unchanged keeps its positions exactly.
                        if (!interfaces.equals(ringPositions.keySet())) {
                            // This ring has changed
                            if (ringPositions.isEmpty()) {
                                // The ring was previously empty --> an initial layout for this ring
                                positionInterfaces(ring, interfaces);
                            } else {
                                // Find interfaces which are removed from and added to this ring.
                                // Added interfaces take over the positions of removed ones pairwise;
                                // the remaining removed interfaces are unpositioned and the remaining added ones positioned.
                                final Set<InterfaceId> removedInterfaces = new LinkedHashSet<>(CollectionUtils.setDifference(ringPositions.keySet(), interfaces));
                                final Iterator<InterfaceId> removedIterator = removedInterfaces.iterator();

                                final Set<InterfaceId> addedInterfaces = new LinkedHashSet<>(CollectionUtils.setDifference(interfaces, ringPositions.keySet()));
                                final Iterator<InterfaceId> addedIterator = addedInterfaces.iterator();

                                // Example: removed {a, b} and added {c}. c takes a's position, b
                                // is unpositioned and its neighbours spread, and nothing new is
                                // positioned.
                                while (removedIterator.hasNext() && addedIterator.hasNext()) {

                                    final InterfaceId removedIfId = removedIterator.next();
                                    final InterfaceId addedIfId = addedIterator.next();

                                    final Vector2D position = ringPositions.remove(removedIfId);
                                    // Only hand over the position when the removed interface actually had one
                                    if (position != null) {
                                        removedIterator.remove();
                                        addedIterator.remove();
                                        ringPositions.put(addedIfId, position);
                                    }
                                }

                                if (!removedInterfaces.isEmpty()) {
                                    unpositionInterfaces(ring, removedInterfaces);
                                }

                                if (!addedInterfaces.isEmpty()) {
                                    positionInterfaces(ring, addedInterfaces);
                                }
                            }
                        }

                        ring++;
                    }

                    // Rings beyond the new count are emptied but left in the list, so positions
                    // never shrinks here.
                    ring = interfaceRings.size();
                    if (positions.size() > ring) {
                        for (; ring < positions.size(); ring++) {
                            if (!positions.get(ring).keySet().isEmpty()) {
                                // There are interfaces in a ring which no longer exists.  Remove them from that ring.
                                final Collection<InterfaceId> ringIDs = new HashSet<>(positions.get(ring).keySet());
                                unpositionInterfaces(ring, ringIDs);
                            }
                        }
                    }
                    rescan = false;
                    logDebuggingMessage(deviceSerial, () -> "Ended layout refresh");
                } else {
                    logDebuggingMessage(deviceSerial, () -> "Layout refresh terminated due to no changes being detected");
                }
            }
        }

        /**
         * Removes the specified interfaces from the specified ring and calculates new positions in that ring for any remaining interfaces.
         *
         * @param ring          The number of the ring where the interfaces are to be removed.
         * @param interfaces    The interfaces to remove from the ring.
         * @throws IllegalArgumentException Thrown when<br>
         *          - The interfaces is null.<br>
         */
        protected void unpositionInterfaces(final int ring, final Collection<InterfaceId> interfaces) {
            if(interfaces == null) {
                throw new IllegalArgumentException("interfaces is null");
            }

            final Map<InterfaceId, Vector2D> ringPositions = positions.get(ring);

            for(final InterfaceId interfaceId : interfaces) {
                if(ringPositions.containsKey(interfaceId)) {
                    // Remove the interface from this ring
                    final Vector2D position = ringPositions.remove(interfaceId);

                    // When there's more than 1 interface left on this ring, spread them into the vacated space
                    if(ringPositions.size() > 1) {
                        final double antipode = position.getTheta() + Math.PI;
                        // The removed position is already out of ringPositions, so the values
                        // passed hold only the remaining neighbours.
                        double vacatedAngle = getVacatedAngle(position, ringPositions.values());
                        double occupiedAngle = Math.PI - (vacatedAngle / 2);
                        // Example: four interfaces a quarter turn apart, one removed. vacatedAngle
                        // is π, occupiedAngle π/2, angleToDistribute π/2 - π/3 = π/6 and
                        // movementFactor 1/3. Each remaining theta then moves by a third of its
                        // angular difference from the antipode.
                        final double angleToDistribute = (vacatedAngle / 2) - (Math.PI / ringPositions.size());

                        // When half the vacated gap is no wider than an even share π/n, nothing
                        // moves.
                        if(angleToDistribute > 0) {
                            final double movementFactor = angleToDistribute / occupiedAngle;

                            for(final Map.Entry<InterfaceId, Vector2D> entry : ringPositions.entrySet()) {
                                final Vector2D vector = entry.getValue();
                                final double theta = vector.getTheta();
                                final double difference = GeomUtils.getAngularDifference1(theta, antipode);
                                final double newTheta = theta + (difference * movementFactor);
                                entry.setValue(vector.setTheta(newTheta));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Inserts the specified interfaces into the specified ring's position map.
         *
         * @param ring          The number of the ring where the interfaces are to be added.
         * @param interfaces    The interfaces to insert into the ring.
         * @throws IllegalArgumentException Thrown when<br>
         *          - The interfaces is null.<br>
         */
        protected void positionInterfaces(int ring, final Collection<InterfaceId> interfaces) {
            if(interfaces == null) {
                throw new IllegalArgumentException("interfaces is null");
            }

            // positions is indexed by this layout's local ring number, so the map is fetched
            // before the shared layout's rings are added. After the addition, ring only feeds the
            // radius.
            final Map<InterfaceId, Vector2D> ringPositions = positions.get(ring);
            // Take into consideration any inner rings which are occupied by shared layouts
            ring += sharedLayout != null ? sharedLayout.getUsedRingsCount(deviceSerial) : 0;

            if(ringPositions.isEmpty()) {
                final Map<InterfaceId, Vector2D> newPositions = new LinkedHashMap<>();
                // Spread the interfaces evenly around the device, starting on the left hand side
                final double movementFactor = (2 * Math.PI) / interfaces.size();
                double theta = Math.PI;
                for(InterfaceId interfaceId : interfaces) {
                    // The radius shrinks a little for each absolute ring, including rings used by
                    // the shared layout. With defaultR 47: ring 0 gives 47, ring 1 gives 47 -
                    // 84/47 ≈ 45.21, and ring 2 ≈ 43.43.
                    final Vector2D position = Vector2D.fromPolar(defaultR - (((ring * 4 * 21) / (defaultR))), theta);

                    // If this is an AggregateInterfaceId then convert to a regular InterfaceId
                    if(interfaceId instanceof AggregateInterfaceId) {
                        interfaceId = new InterfaceId(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName());
                    }

                    newPositions.put(interfaceId, position);
                    theta += movementFactor;
                }
                ringPositions.putAll(newPositions);
            } else {
                for(InterfaceId interfaceId : interfaces) {
                    if(!ringPositions.containsKey(interfaceId)) {
                        // Place the interface in the largest gap between existing interfaces,
                        // moving the existing interfaces to make space for it

                        // If this is an AggregateInterfaceId then convert to a regular InterfaceId
                        if(interfaceId instanceof AggregateInterfaceId) {
                            interfaceId = new InterfaceId(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName());
                        }

                        // The gap is chosen from the positions as they are before any are moved,
                        // and the new interface is then placed at that angle. Each existing theta
                        // moves by 1/(n+1) of getAngularDifference1(antipode, theta). With 3
                        // existing interfaces that is a quarter.
                        final double insertionTheta = getInsertionAngle(ringPositions.values());
                        final double antipode = insertionTheta + Math.PI;
                        final double movementFactor = 1.0 / (ringPositions.size() + 1.0);
                        for(final Map.Entry<InterfaceId, Vector2D> entry : ringPositions.entrySet()) {
                            final Vector2D vector = entry.getValue();
                            final double theta = vector.getTheta();
                            final double difference = GeomUtils.getAngularDifference1(antipode, theta);
                            final double newTheta = theta + (difference * movementFactor);
                            entry.setValue(vector.setTheta(newTheta));
                        }
                        // Insert the position between two existing points and have it be halfway between them
                        final Vector2D position = Vector2D.fromPolar(defaultR - (((ring * 4 * 21) / (defaultR))), insertionTheta);
                        ringPositions.put(interfaceId, position);
                    }
                }
            }
        }

        public int getInterfaceCount(final int ring) {
            final int selectedInterfacesCount = getSelectedInterfacesCount();
            return InterfaceLayoutRingResolver.getNumberOfInterfacesInRing(selectedInterfacesCount, ring);
        }

        /**
         * Returns the ring that the specified interface is on.
         * If the getOpenRing parameter is true, then get the next open ring before the end of the set of interfaces is reached.
         *
         * @param interfaceId   The interface ID.
         * @param getOpenRing   Whether to return the first ring with space when the interface is not found.
         * @return The ring that the specified interface is on.
         */
        protected int getRing(final InterfaceId interfaceId, final boolean getOpenRing) {
            int ringWithOpening = -1;
            int ring = 0;
            // Offset the ring numbers by the rings used by the shared layout.
            // For example, if the shared layout has 2 rings in use then the first ring of this layout is ring 2
            int sharedLayoutRings = 0;

            if(sharedLayout != null) {
                sharedLayoutRings = sharedLayout.getUsedRingsCount(deviceSerial);
            }
            // Ring numbers returned here are absolute. If the shared layout uses 2 rings, this
            // layout's first ring is reported as 2.
            ring = sharedLayoutRings;

            for (final Map<InterfaceId, Vector2D> ringPositions : positions) {
                if (ringPositions.containsKey(interfaceId)) {
                    return ring;
                } else if (getOpenRing && ringWithOpening < 0 && getRingLimit(ring) > ringPositions.size()) {
                    ringWithOpening = ring;
                }
                ring++;
            }

            // If an interface id cannot be located, return the first ring with space, or 0 if there is none.
            return ringWithOpening < 0 ? 0 : ringWithOpening;
        }

        /**
         * Gets the position of the specified interface.
         *
         * @param interfaceId   The interface id.
         * @return The position of the specified interface.
         * @throws IllegalArgumentException Thrown when<br>
         *          - The interfaceId is null.
         */
        @Override
        public Vector2D getPosition(final InterfaceId interfaceId) {
            if(interfaceId == null) {
                throw new IllegalArgumentException("interfaceId is null");
            }

            refresh();

            Vector2D storedPosition = null;
            int localInterfaceCount = 0;

            for(final Map<InterfaceId, Vector2D> ringPositions : positions) {
                storedPosition = ringPositions.get(interfaceId);

                if(storedPosition != null) {
                    // Here the count is the actual size of the ring map, not the ring's capacity.
                    localInterfaceCount = ringPositions.size();
                    break;
                }
            }

            if(storedPosition == null) {
                // An interface not in any ring maps to the device origin.
                return Vector2D.ZERO;
            } else {
                return fromStoredPosition(storedPosition, this.getOutermostRingInterfaceCount(), localInterfaceCount);
            }
        }

        /**
         * Sets the position of the specified interface.
         *
         * @param interfaceId  The interface id.
         * @param position     The new position.
         * @throws IllegalArgumentException Thrown when:<br>
         *          - The interfaceId is null.<br>
         *          - The position is null.
         */
        @Override
        public void setPosition(final InterfaceId interfaceId, final Vector2D position) {
            if(interfaceId == null) {
                throw new IllegalArgumentException("interfaceId is null");
            }

            if(position == null) {
                throw new IllegalArgumentException("position is null");
            }

            // Need to refresh the positions to be able to use the position maps
            refresh();

            int ring = 0;
            for(final Map<InterfaceId, Vector2D> ringPositions : positions) {
                if(ringPositions.containsKey(interfaceId)) {
                    // If this is an AggregateInterfaceId then convert to a regular InterfaceId
                    final InterfaceId interfaceId1;
                    if(interfaceId instanceof AggregateInterfaceId) {
                        interfaceId1 = new InterfaceId(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName());
                    } else {
                        interfaceId1 = interfaceId;
                    }

                    // Conversion uses the ring's actual size. An interface not in any ring is
                    // ignored.
                    ringPositions.put(interfaceId1, toStoredPosition(position, this.getOutermostRingInterfaceCount(), ringPositions.size()));
                    break;
                }
                ring++;
            }
        }

        /**
         * Gets the stored position of the specified interface.
         *
         * @param interfaceId   The interface id.
         * @return The stored position of the specified interface, or null if there is none.
         * @throws IllegalArgumentException Thrown when<br>
         *          - The interfaceId is null.
         */
        public Vector2D getStoredPosition(final InterfaceId interfaceId) {
            if(interfaceId == null) {
                throw new IllegalArgumentException("interfaceId is null");
            }

            // Need to refresh the positions to be able to use the position maps
            refresh();

            // null tells callers that no ring holds the interface.
            Vector2D storedPosition = null;
            for(final Map<InterfaceId, Vector2D> ringPositions : positions) {
                storedPosition = ringPositions.get(interfaceId);

                if(storedPosition != null) {
                    break;
                }
            }

            return storedPosition;
        }

        /**
         * Sets the stored position of the specified interface.
         *
         * @param interfaceId  The interface id.
         * @param position     The new stored position.
         * @throws IllegalArgumentException Thrown when:<br>
         *          - The interfaceId is null.<br>
         *          - The position is null.
         */
        public void setStoredPosition(final InterfaceId interfaceId, final Vector2D position) {
            if(interfaceId == null) {
                throw new IllegalArgumentException("interfaceId is null");
            }

            if(position == null) {
                throw new IllegalArgumentException("position is null");
            }

            // If the device for this interface is in a dragging group, then the position is not changed here
            if(systemTopologyController != null) {
                // This returns before refresh, so a device in a dragging group is neither
                // refreshed nor changed.
                if(systemTopologyController.getModelView().isInDraggingGroup(deviceSerial)) {
                    return;
                }
            }

            refresh();

            int ring = 0;
            for(final Iterator<Map<InterfaceId, Vector2D>> iterator = positions.iterator(); iterator.hasNext(); ring++) {
                final Map<InterfaceId, Vector2D> ringPositions = iterator.next();

                if(ringPositions.containsKey(interfaceId)) {
                    // If this is an AggregateInterfaceId then convert to a regular InterfaceId
                    final InterfaceId interfaceId1;
                    if (interfaceId instanceof AggregateInterfaceId) {
                        interfaceId1 = new InterfaceId(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName());
                    } else {
                        interfaceId1 = interfaceId;
                    }

                    // Only an interface already present in a ring is updated; others are ignored.
                    // The position is stored as given, already in stored form.
                    ringPositions.put(interfaceId1, position);
                    break;
                }
            }
        }
    }

    /**
     * Persist out the interface layout state using the given persister and prop node
     *
     * @param persister             The persister to use to persist.
     * @param node                  The node which the persisted state shall be written to.
     * @throws IllegalArgumentException Thrown when<br>
     *          - persister is null.<br>
     *          - node is null.
     */
    public void persist(final PropNodePersister persister, final PropNode node) throws PropNodePersistenceException {
        if (persister == null) {
            throw new IllegalArgumentException("persister is null");
        }
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        // Ensure that any existing nodes in the given node are removed before writing new ones
        node.clearProperties();
        node.removeChildren();

        // restore accepts only this version, so a format change needs both methods updated
        // together.
        node.putProperty("FormatVersion", 1);

        synchronized (perDeviceLayoutMap) {
            // Ring boundaries are not written. Entries go out per device in ring order, then
            // insertion order, and restore rebuilds the rings from that order.
            for (final DeviceInterfaceLayout deviceInterfaceLayout : perDeviceLayoutMap.values()) {
                for (final Map<InterfaceId, Vector2D> ringPositions : deviceInterfaceLayout.positions) {
                    for (final Map.Entry<InterfaceId, Vector2D> entry : ringPositions.entrySet()) {
                        final PropNode entryNode = node.addChild();
                        final InterfaceId interfaceId = entry.getKey();
                        final Vector2D vector2d = entry.getValue();

                        persister.addChild(entryNode, "interface", interfaceId);
                        persister.addChild(entryNode, "position", vector2d);
                    }
                }
            }
        }
    }

    /**
     * Restores the interface layout state from the given persisted prop node
     *
     * @param persister             The persister to use to read the state.
     * @param node                  The node which the persisted state shall be read from.
     * @throws IllegalArgumentException Thrown when<br>
     *          - persister is null.<br>
     *          - node is null.
     */
    public void restore(final PropNodePersister persister, final PropNode node) throws PropNodePersistenceException {
        if (persister == null) {
            throw new IllegalArgumentException("persister is null");
        }
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        try {
            final int version = node.getInt("FormatVersion");

            logDebuggingMessage(() -> "Restoring topology layout file version " + version);

            if (version != 1) {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }

            synchronized (perDeviceLayoutMap) {
                // Clear the existing data to prevent overlapping positions
                this.perDeviceLayoutMap.clear();

                // Collect the persisted interface positions per device, then split them into rings
                final Map<DeviceSerial, Map<InterfaceId, Vector2D>> deviceToRingPositionsMap = new LinkedHashMap<>();

                for (final PropNode entryNode : node ) {
                    final InterfaceId interfaceId = persister.getChild(entryNode, "interface", InterfaceId.class);
                    final Vector2D position = persister.getChild(entryNode, "position", Vector2D.class);
                    final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
                    // Entries are grouped per device in file order. A repeated interface keeps its
                    // first-seen place with the last position read.
                    Map<InterfaceId, Vector2D> interfacePositionsMap = deviceToRingPositionsMap.get(deviceSerial);

                    if (interfacePositionsMap == null) {
                        interfacePositionsMap = new LinkedHashMap<>();
                        deviceToRingPositionsMap.put(deviceSerial, interfacePositionsMap);
                    }

                    interfacePositionsMap.put(interfaceId, position);
                    logDebuggingMessage(deviceSerial, () -> "Restoring position for interfaceId=" + interfaceId + " to position=" + position);
                }

                for (final Map.Entry<DeviceSerial, Map<InterfaceId, Vector2D>> entry : deviceToRingPositionsMap.entrySet()) {
                    final Map<InterfaceId, Vector2D> interfacePositionsMap = entry.getValue();
                    final int interfaceCount = interfacePositionsMap.size();

                    if (interfaceCount > 0) {
                        // Ring capacities come from the number of persisted entries, not from the
                        // current graph. Example: if getInterfaceCountRings(20) returned [8, 16],
                        // the first 8 entries would form ring 0 and the remaining 12 ring 1.
                        final List<Integer> interfaceCountRings = InterfaceLayoutRingResolver.getInterfaceCountRings(interfaceCount);
                        final DeviceSerial deviceSerial = entry.getKey();
                        // The lazy map creates a fresh layout with rescan set, so the first
                        // refresh reconciles the restored rings with the graph.
                        final DeviceInterfaceLayout deviceIfLayout = perDeviceLayoutMap.get(deviceSerial);
                        final List<Map<InterfaceId, Vector2D>> deviceIfPositionsRings = deviceIfLayout.positions;
                        Map<InterfaceId, Vector2D> ifPositionsMap = new LinkedHashMap<>();
                        int ring = 0;
                        int maxRingInterfaces = interfaceCountRings.get(ring);

                        for (final Map.Entry<InterfaceId, Vector2D> ifEntry : interfacePositionsMap.entrySet()) {
                            if (ifPositionsMap.size() >= maxRingInterfaces) {
                                deviceIfPositionsRings.add(ifPositionsMap);
                                ifPositionsMap = new LinkedHashMap<>();
                                ring++;
                                maxRingInterfaces = interfaceCountRings.get(ring);

                                if (maxRingInterfaces == 0) {
                                    LOGGER.debug("maxRingInterfaces is 0 even though there are still interface positions to be added");
                                    // No ring can take more interfaces; the remaining stored positions are dropped
                                    break;
                                }
                            }

                            final InterfaceId interfaceId = ifEntry.getKey();
                            final Vector2D position = ifEntry.getValue();
                            ifPositionsMap.put(interfaceId, position);
                        }

                        if (!ifPositionsMap.isEmpty()) {
                            deviceIfPositionsRings.add(ifPositionsMap);
                        }
                    }
                }
            }
        } catch(NoSuchObjectException nsoe) {
            // A missing child is reported as a persistence failure, keeping the original exception
            // as the cause.
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }
}
