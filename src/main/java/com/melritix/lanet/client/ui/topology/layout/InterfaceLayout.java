/*
 * Positions the interface vertexes of a topology graph around their device, whose position comes
 * from the parent layout given to init. Each device gets an inner DeviceInterfaceLayout holding
 * polar offsets in a stored form: radii up to 1 are fractions of a region that grows with the
 * device's interface count, and larger radii are raw offsets beyond that region. Once per
 * iteration, on first access, a device layout reconciles its offsets with the interfaces known to
 * the hierarchy monitor model and the graph. It frees the slots of vanished interfaces and places
 * new ones in the widest angular gap. Interfaces that a chained shared layout manages are read and
 * written through that layout instead, and persist and restore save and reload the stored offsets.
 */
package com.melritix.lanet.client.ui.topology.layout;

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
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// lays out interface vertexes around their device. positions are kept per
// device in a DeviceInterfaceLayout, relative to the device's position.
// interfaces managed by a shared layout are delegated to that layout.
public class InterfaceLayout implements VertexLayout<Object,Object,InterfaceId> {
	private static final Logger LOGGER = LogManager.getLogger();

	// margin subtracted from the device radius to get the region in which
	// stored r values from 0 to 1 are scaled.
	private static final double UNSCALED_MARGIN = 92;
	private static final double MAX_R = 93.0;
	// the default stored radius for newly positioned interfaces.
	private static final double UNSHARED_DEFAULT_R = 47.0;
	// these two are just the max/offset we use for successively deep shared
	// layouts.
	private static final double INITIAL_SHARED_DEFAULT_R = 0.75;
	private static final double SHARED_DEFAULT_R_OFFSET = 0.25;

	/**
	 * Lazily creates an empty DeviceInterfaceLayout, flagged for rescan, on the first get for a
	 * serial, so get never returns null; resetLayout and restore empty it.
	 */
	protected Map<DeviceSerial,DeviceInterfaceLayout> perDeviceLayoutMap;
	/**
	 * Stored radius given to newly placed interfaces: 47 for a layout with no shared layout, which
	 * fromStoredPosition reads as 46 beyond the scaled region.
	 */
	protected final double defaultR;
	/**
	 * Next layout in the chain; interfaces it reports as managed are delegated to it. Null for the
	 * main layout.
	 */
	protected final InterfaceLayout sharedLayout;

	// only the main layout's version of this is used. it maps device serials
	// to their positions.
	private VertexLayout<Object,Object,Object> parentLayout;

	/**
	 * Set by init and consulted by isManagedInterface and by every device layout's refresh;
	 * releaseView clears it, so init must run again before positions are read.
	 */
	protected Graph<Object,Object> graph;

	/**
	 * Source of the hierarchy monitor model used to learn which interfaces each device has.
	 */
	private final ClientServices services;

	// initialization of the main class
	public InterfaceLayout(ClientServices services) {
		// With no shared layout, defaultR becomes UNSHARED_DEFAULT_R.
		this(null, services);
	}

	public InterfaceLayout(InterfaceLayout sharedLayout, ClientServices services) {
		ValidationUtils.checkNull(services);
		this.sharedLayout = sharedLayout;
		this.services = services;
		if (sharedLayout != null) {
			// the default r decreases with each deeper shared layout.
			if (sharedLayout.defaultR > 1.0) {
				// Along a chain the defaults run 47, 0.75, 0.5, 0.25, 0, 0: a layout sharing the
				// unshared one starts at 0.75, and each deeper level subtracts 0.25 and stops at
				// 0.
				defaultR = INITIAL_SHARED_DEFAULT_R;
			} else {
				defaultR = Math.max(0.0, sharedLayout.defaultR-SHARED_DEFAULT_R_OFFSET);
			}
		} else {
			defaultR = UNSHARED_DEFAULT_R;
		}
		perDeviceLayoutMap = LazyMap.decorate(
			new HashMap<DeviceSerial,DeviceInterfaceLayout>(),
			new Transformer<DeviceSerial,DeviceInterfaceLayout>() {
				public DeviceInterfaceLayout transform(DeviceSerial deviceSerial) {
					return new DeviceInterfaceLayout(deviceSerial);
				}
			}
		);
	}

	/**
	 * Only parentLayout and graph are kept; size is checked for null but otherwise unused, and
	 * renderContext and view are ignored. Must run before any position is read, since positions
	 * are offsets from the parent's device positions.
	 */
	public void init(VertexLayout<Object,Object,Object> parentLayout,
		Graph<Object,Object> graph, RenderContext<Object,Object> renderContext,
		VisualizationViewer<Object,Object> view, Dimension size)
	{
		if (parentLayout == null) {
			throw new IllegalArgumentException("parentLayout is null");
		}
		if (graph == null) {
			throw new IllegalArgumentException("graph is null");
		}
		if (size == null) {
			throw new IllegalArgumentException("size is null");
		}

		this.parentLayout = parentLayout;
		this.graph = graph;
	}

	public void releaseView() {
		graph = null;
	}

	/**
	 * Emptying the map makes each device start over lazily with no stored offsets, so every
	 * interface is placed again at its default radius and gap; the shared chain is reset the same
	 * way.
	 */
	public void resetLayout() {
		perDeviceLayoutMap.clear();
		if (sharedLayout != null) sharedLayout.resetLayout();
	}

	/**
	 * Only flags the device layouts created so far; each rescans on its next access. Devices first
	 * seen later start flagged anyway.
	 */
	public void startIteration() {
		if (sharedLayout != null) {
			sharedLayout.startIteration();
		}
		for (DeviceInterfaceLayout interfaceLayout : perDeviceLayoutMap.values()) {
			interfaceLayout.startIteration();
		}
	}

	public Vector2D getPosition(InterfaceId interfaceId) {
		if (interfaceId == null) {
			throw new IllegalArgumentException("interfaceId is null");
		}

		DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
		Vector2D devicePosition = parentLayout.getPosition(deviceSerial);
		DeviceInterfaceLayout deviceInterfaceLayout = perDeviceLayoutMap.get(deviceSerial);
		// Reading the count triggers the device layout's refresh, so stored offsets are reconciled
		// before the lookup.
		return getPosition(interfaceId, devicePosition, deviceInterfaceLayout.getInterfaceCount());
	}

	/**
	 * The device position and count are passed through so that a shared layout converts with the
	 * same device frame and radius as the layout that owns the device.
	 */
	public Vector2D getPosition(InterfaceId interfaceId, Vector2D devicePosition, int interfaceCount) {
		if (interfaceId == null) {
			throw new IllegalArgumentException("interfaceId is null");
		}
		if (devicePosition == null) {
			throw new IllegalArgumentException("devicePosition is null");
		}
		if (interfaceCount < 0) {
			throw new IllegalArgumentException("interfaceCount is negative");
		}

		if (sharedLayout != null && sharedLayout.isManagedInterface(interfaceId)) {
			return sharedLayout.getPosition(interfaceId, devicePosition, interfaceCount);
		}

		DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
		// An interface with no stored offset gets Vector2D.ZERO, which converts back to a zero
		// offset and so sits on the device position.
		Vector2D storedPosition = perDeviceLayoutMap.get(deviceSerial).getStoredPosition(interfaceId);
		Vector2D interfacePosition = fromStoredPosition(storedPosition, interfaceCount);
		return devicePosition.add(interfacePosition);
	}

	public void setPosition(InterfaceId interfaceId, Vector2D position) {
		if (interfaceId == null) {
			throw new IllegalArgumentException("interfaceId is null");
		}
		if (position == null) {
			throw new IllegalArgumentException("position is null");
		}

		DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
		Vector2D devicePosition = parentLayout.getPosition(deviceSerial);
		DeviceInterfaceLayout deviceInterfaceLayout = perDeviceLayoutMap.get(deviceSerial);
		setPosition(interfaceId, position, devicePosition, deviceInterfaceLayout.getInterfaceCount());
	}

	public void setPosition(InterfaceId interfaceId, Vector2D position, Vector2D devicePosition, int interfaceCount) {
		if (interfaceId == null) {
			throw new IllegalArgumentException("interfaceId is null");
		}
		if (position == null) {
			throw new IllegalArgumentException("position is null");
		}
		if (devicePosition == null) {
			throw new IllegalArgumentException("devicePosition is null");
		}
		if (interfaceCount < 0) {
			throw new IllegalArgumentException("interfaceCount is negative");
		}

		if (sharedLayout != null && sharedLayout.isManagedInterface(interfaceId)) {
			sharedLayout.setPosition(interfaceId, position, devicePosition, interfaceCount);
		} else {
			DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
			// Only the offset from the device is kept, so moving the device carries its interfaces
			// with it.
			Vector2D interfacePosition = position.subtract(devicePosition);
			perDeviceLayoutMap.get(deviceSerial).setStoredPosition(interfaceId, toStoredPosition(interfacePosition, interfaceCount));
		}
	}
	// stored r values from 0 to 1 are scaled to the region inside the device
	// radius less UNSCALED_MARGIN. past 1, the value is an unscaled offset
	// beyond that region.

	protected static Vector2D toStoredPosition(Vector2D relativePosition, int interfaceCount) {
		double r = relativePosition.getR();
		double deviceRadius = TopologyLayoutUtils.calculateDeviceRadius(interfaceCount);
		// With a device radius of 142 the scaled region is 50: r=25 stores 0.5, r=80 stores 31,
		// and any r above 121 stores 72, which fromStoredPosition reads back as 121. If the radius
		// is at most UNSCALED_MARGIN, the region is 0 and any positive r takes an unscaled branch.
		double scaledRegion = Math.max(0.0, (deviceRadius - UNSCALED_MARGIN));
		if (r > (deviceRadius-21.0)) {
			r = 72.0;
		} else if (r > scaledRegion) {
			r = 1.0 + (r - scaledRegion);
		} else {
			r = r / scaledRegion;
		}
		return relativePosition.setR(r);
	}

	protected static Vector2D fromStoredPosition(Vector2D storedPosition, int interfaceCount) {
		double deviceRadius = TopologyLayoutUtils.calculateDeviceRadius(interfaceCount);
		double scaledRegion = Math.max(0.0, (deviceRadius - UNSCALED_MARGIN));
		double r = storedPosition.getR();
		// Inverse of toStoredPosition below its clamp: with a scaled region of 50, stored 0.5
		// gives 25 and stored 31 gives 80. A stored 1 gives the region's edge from either branch.
		if (r > 1.0) {
			r = r - 1.0 + scaledRegion;
		} else {
			r = r * scaledRegion;
		}
		return storedPosition.setR(r);
	}

	protected boolean isManagedInterface(InterfaceId interfaceId) {
		if (interfaceId == null) {
			throw new IllegalArgumentException("interfaceId is null");
		}

		// Walks from this layout along the shared chain. The monitor-model and name test does not
		// depend on the layout, so it settles the first pass; later passes only add each layout's
		// graph check.
		InterfaceLayout layout = this;
		do {
			HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
			// Local and Other count as managed even when the monitor model does not list them,
			// matching the two defaults that refresh always adds.
			if (monitorModel.getInterface(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName())
					!= null ||
				interfaceId.getInterfaceName().equals("Local") ||
				interfaceId.getInterfaceName().equals("Other")) {
				return true;
			}
			// Needs the graph set by init on every layout reached in the chain.
			if (layout.graph.containsVertex(interfaceId)) {
				return true;
			}
			layout = layout.sharedLayout;
		} while (layout != null);
		return false;
	}

	// finds the angle in the middle of the largest angular gap between
	// adjacent points
	protected static double getInsertionAngle(Collection<Vector2D> positions) {
		if (positions == null) {
			throw new IllegalArgumentException("positions is null");
		}

		int size = positions.size();
		if (size == 0) return 0.0;
		if (size == 1) return positions.iterator().next().getTheta() + Math.PI;
		// After sorting, each gap lies between neighbours in the list, plus the wraparound gap
		// from the last position back to the first.
		List<Vector2D> sortedPositions = new ArrayList<Vector2D>(positions);
		// sort positions in ascending theta
		Collections.sort(
			sortedPositions,
			new Comparator<Vector2D>() {
				public int compare(Vector2D p1, Vector2D p2) {
					double theta1, theta2;
					theta1 = p1.getTheta();
					theta2 = p2.getTheta();
					return theta1 < theta2 ? -1 : theta1 > theta2 ? 1 : 0;
				}
			}
		);

		// determines the angular gap between each pair of adjacent positions,
		// marking the largest such pair.
		int insertBefore = 0;
		// start with the wraparound <size-1,0> pair
		double largestDiff = GeomUtils.getAngularDifference2(
			sortedPositions.get(0).getTheta(),
			sortedPositions.get(size-1).getTheta()
		);
		for (int i = 1; i < size; i++) {
			double diff = GeomUtils.getAngularDifference2(
				sortedPositions.get(i).getTheta(),
				sortedPositions.get(i-1).getTheta()
			);
			// The strict comparison keeps the earliest of equal gaps, so the wraparound gap wins
			// ties.
			if (diff > largestDiff) {
				largestDiff = diff;
				insertBefore = i;
			}
		}
		// insert directly in the middle of the largest gap
		double insertionAngle = 
			sortedPositions.get(insertBefore).getTheta()-(largestDiff/2.0);
		// The result lies half the gap back from the position that ends it: if the widest gap ends
		// at 1.0 radians and spans 0.6, the angle is 0.7. It is not wrapped into a fixed range
		// here.
		return insertionAngle;
	}

	// the angle left open by a removed position, between its nearest
	// remaining neighbours on either side.
	protected static double getVacatedAngle(Vector2D removedPosition, Collection<Vector2D> positions) {
		if (removedPosition == null) {
			throw new IllegalArgumentException("removedPosition is null");
		}
		if (positions == null) {
			throw new IllegalArgumentException("positions is null");
		}

		// unpositionInterfaces only calls this with at least two positions remaining.
		int size = positions.size();
		if (size == 0 || size == 1) {
			// the entire circle is vacated
			return 2.0 * Math.PI;
		} else {
			Iterator<Vector2D> iter = positions.iterator();
			Vector2D position = iter.next();
			// Both minima are seeded from the first position; the loop keeps the nearest remaining
			// neighbour in each direction from the removed angle, and their sum is the width of
			// the hole.
			double smallestBeforeDiff =
				GeomUtils.getAngularDifference2(removedPosition.getTheta(), position.getTheta());
			double smallestAfterDiff =
				GeomUtils.getAngularDifference2(position.getTheta(),removedPosition.getTheta());
			while (iter.hasNext()) {
				position = iter.next();
				double beforeDiff =
					GeomUtils.getAngularDifference2(removedPosition.getTheta(), position.getTheta());
				double afterDiff =
					GeomUtils.getAngularDifference2(position.getTheta(), removedPosition.getTheta());
				if (beforeDiff < smallestBeforeDiff) smallestBeforeDiff = beforeDiff;
				if (afterDiff < smallestAfterDiff) smallestAfterDiff = afterDiff;
			}
			return smallestBeforeDiff+smallestAfterDiff;
		}
	}

	// stored interface positions of a single device, refreshed lazily once
	// per iteration.
	protected class DeviceInterfaceLayout implements VertexLayout<Object,Object,InterfaceId> {
		protected final DeviceSerial deviceSerial;
		/**
		 * Offsets in stored form relative to the device, converted only on read; persist and
		 * restore read and fill this map directly.
		 */
		protected final Map<InterfaceId,Vector2D> positions = new HashMap<InterfaceId,Vector2D>();
		/**
		 * Cached by refresh; read through getInterfaceCount so it is current.
		 */
		protected int interfaceCount;
		// instead of scanning for changes on every call, we do it once per
		// iteration, prior to actually getting or setting any positions.
		protected boolean rescan = true;

		public DeviceInterfaceLayout(DeviceSerial deviceSerial) {
			if (deviceSerial == null) {
				throw new IllegalArgumentException("deviceSerial is null");
			}

			this.deviceSerial = deviceSerial;
		}

		public void init(VertexLayout<Object,Object,Object> parentLayout,
			Graph<Object,Object> graph, RenderContext<Object,Object> renderContext,
			VisualizationViewer<Object,Object> view, Dimension size)
		{
				// all of these are unused.
		}

		public void releaseView() {
				// required but unused.
		}

		public void startIteration() {
			rescan = true;
		}

		public void resetLayout() {
		}

		/**
		 * Runs at the start of every getter and setter. The set is the union of the monitor
		 * model's interfaces for this device, the graph's interface vertexes for it, and Local and
		 * Other, with duplicates collapsing.
		 */
		protected void refresh() {
			if (rescan) {
				Set<InterfaceId> interfaces = new HashSet<InterfaceId>();
				HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
				List<InterfaceMonitorModel> interfaceModels =
					monitorModel.getInterfacesForRouter(deviceSerial);

					// convert the interface models to interface IDs
					for (InterfaceMonitorModel interfaceModel : interfaceModels) {
						InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceModel.getName());
						interfaces.add(interfaceId);
					}

					// add interfaces found in the graph
					interfaces.addAll(
						TopologyLayoutUtils.getInterfacesList(graph, deviceSerial)
					);

						// the two default interfaces are always present
						interfaces.add(
							new InterfaceId(deviceSerial,"Local")
						);
						interfaces.add(
							new InterfaceId(deviceSerial, "Other")
						);
				// Counted before shared-managed interfaces are dropped, so the device radius
				// reflects every interface the device has, wherever it is laid out.
				this.interfaceCount = interfaces.size();

				if (InterfaceLayout.this.sharedLayout != null) {
					// interfaces managed by the shared layout aren't positioned here.
					Iterator<InterfaceId> iter = interfaces.iterator();
					while (iter.hasNext()) {
						InterfaceId interfaceId = iter.next();
						if (InterfaceLayout.this.sharedLayout.isManagedInterface(interfaceId)) {
							iter.remove();
						}
					}
				}

				// Vanished interfaces are freed before new ones are placed, so new ones can use
				// the space the removal opened. When the sets already match, offsets, including
				// those set by setPosition, stay untouched.
				if (!(interfaces.equals(positions.keySet()))) {
					unpositionInterfaces(CollectionUtils.setDifference(positions.keySet(), interfaces));
					positionInterfaces(CollectionUtils.setDifference(interfaces, positions.keySet()));
				}
				// now that all of the positions are correct, allow getter/setter
				// requests.
				rescan = false;
			}
		}

		// removes all of the specified interfaces and spreads the remaining
		// ones into the vacated space.
		protected void unpositionInterfaces(Collection<InterfaceId> interfaces) {
			if (interfaces == null) {
				throw new IllegalArgumentException("interfaces is null");
			}

			// Ids that are not stored are skipped, so duplicates and unknown ids change nothing.
			for (InterfaceId interfaceId : interfaces) {
				if (positions.containsKey(interfaceId)) {
					Vector2D position = positions.remove(interfaceId);
					if (positions.size() > 1) {
						// the remaining positions move away from the antipode
						// of the removed one, towards the hole it left.
						double antipode = position.getTheta()+Math.PI;
						// Measured after the removal, so the hole spans between the removed
						// angle's nearest remaining neighbours.
						double vacatedAngle = getVacatedAngle(position, positions.values());
						double occupiedAngle = Math.PI-(vacatedAngle/2.0);
						// With 4 remaining, a vacated π gives an occupied angle of π/2 and π/2 −
						// π/4 = π/4 to distribute, a factor of 0.5, so each position moves by half
						// of getAngularDifference1(theta, antipode). A vacated π/2 gives 0, and
						// nothing moves.
						double angleToDistribute = (vacatedAngle/2.0) - (Math.PI / positions.size());
						if (angleToDistribute > 0.0) {
							double movementFactor = angleToDistribute / occupiedAngle;
							for (Map.Entry<InterfaceId,Vector2D> entry : positions.entrySet()) {
								Vector2D vector = entry.getValue();
								double theta = vector.getTheta();
								double difference = GeomUtils.getAngularDifference1(theta, antipode);
								double newTheta = theta+(difference*movementFactor);
								entry.setValue(vector.setTheta(newTheta));
							}
						}
					}
				}
			}
		}

		protected void positionInterfaces(Collection<InterfaceId> interfaces) {
			if (interfaces == null) {
				throw new IllegalArgumentException("interfaces is null");
			}

			// here, we merely find the largest hole and split the difference
			// with a distributed algorithm
			for (InterfaceId interfaceId : interfaces) {
				// Each new interface sees the positions placed earlier in this loop, so the
				// collection's order decides which interface gets which gap.
				if (!positions.containsKey(interfaceId)) {
					double insertionTheta = getInsertionAngle(positions.values());
					if (!positions.isEmpty()) {
						// move the existing positions towards the antipode of
						// the insertion angle to make room.
						double antipode = insertionTheta + Math.PI;
						// With n existing positions, each moves 1/(n+1) of
						// getAngularDifference1(antipode, theta): the second interface moves the
						// first by a half, the third moves the other two by a third.
						double movementFactor = 1.0/(positions.size()+1.0);

						for (Map.Entry<InterfaceId,Vector2D> entry : positions.entrySet()) {
							Vector2D vector = entry.getValue();
							double theta = vector.getTheta();
							double difference = GeomUtils.getAngularDifference1(antipode, theta);
							double newTheta = theta+(difference*movementFactor);
							entry.setValue(vector.setTheta(newTheta));
						}
					}

					// New interfaces start at defaultR in stored form: for the main layout, 46
					// beyond the scaled region; for shared levels, a fraction of that region.
					Vector2D position = Vector2D.fromPolar(defaultR, insertionTheta);
					positions.put(interfaceId, position);
				}
			}
		}

		/**
		 * Refreshes first, so the count covers interfaces that appeared since the last iteration.
		 */
		public int getInterfaceCount() {
			refresh();
			return interfaceCount;
		}
		/**
		 * Returns the offset from the device, converted with the count just refreshed.
		 */
		public Vector2D getPosition(InterfaceId interfaceId) {
			if (interfaceId == null) {
				throw new IllegalArgumentException("interfaceId is null");
			}

			refresh();

			Vector2D storedPosition = positions.get(interfaceId);
			return storedPosition != null ?
				fromStoredPosition(storedPosition, getInterfaceCount()) : Vector2D.ZERO;
		}

		public void setPosition(InterfaceId interfaceId, Vector2D position) {
			if (interfaceId == null) {
				throw new IllegalArgumentException("interfaceId is null");
			}
			if (position == null) {
				throw new IllegalArgumentException("position is null");
			}

			refresh();

			positions.put(interfaceId, toStoredPosition(position, getInterfaceCount()));
		}

		/**
		 * Returns the stored form without conversion; InterfaceLayout converts it itself, using a
		 * count it may have received from another layout.
		 */
		public Vector2D getStoredPosition(InterfaceId interfaceId) {
			if (interfaceId == null) {
				throw new IllegalArgumentException("interfaceId is null");
			}

			refresh();

			Vector2D storedPosition = positions.get(interfaceId);
			return storedPosition != null ? storedPosition : Vector2D.ZERO;
		}

		/**
		 * Kept as given; a later refresh can still rotate it as interfaces come and go.
		 */
		public void setStoredPosition(InterfaceId interfaceId, Vector2D position) {
			if (interfaceId == null) {
				throw new IllegalArgumentException("interfaceId is null");
			}
			if (position == null) {
				throw new IllegalArgumentException("position is null");
			}

			refresh();

			positions.put(interfaceId, position);
		}
	}

	/**
	 * Written by persist and the only version restore accepts.
	 */
	private static final int FORMAT_VERSION_1 = 1;

	public void persist(PropNodePersister persister, PropNode node)
	throws PropNodePersistenceException {
		if (persister == null) {
			throw new IllegalArgumentException("persister is null");
		}
		if (node == null) {
			throw new IllegalArgumentException("node is null");
		}

		// Clearing first makes the node hold exactly the current layout, with nothing left from an
		// earlier save.
		node.clearProperties();
		node.removeChildren();

		node.putProperty("FormatVersion", FORMAT_VERSION_1);

		// Offsets are saved in stored form, so after a restore the interfaces stay relative to
		// wherever their device then is.
		for (DeviceInterfaceLayout deviceInterfaceLayout : perDeviceLayoutMap.values()) {
			for (Map.Entry<InterfaceId,Vector2D> entry : deviceInterfaceLayout.positions.entrySet()) {
				PropNode entryNode = node.addChild();
				persister.addChild(entryNode, "interface", entry.getKey());
				persister.addChild(entryNode, "position", entry.getValue());
			}
		}
	}

	public void restore(PropNodePersister persister, PropNode node)
	throws PropNodePersistenceException {
		if (persister == null) {
			throw new IllegalArgumentException("persister is null");
		}
		if (node == null) {
			throw new IllegalArgumentException("node is null");
		}

		try {
			int version = node.getInt("FormatVersion");
			if (version != FORMAT_VERSION_1) {
				throw new PropNodePersistenceException(
					"unsupported format version: "+version);
			}

			// Cleared only after the version check passes, so an unsupported format leaves the
			// current layout in place.
			perDeviceLayoutMap.clear();
			for (PropNode entryNode : node) {
				InterfaceId interfaceId = persister.getChild(entryNode, "interface", InterfaceId.class);
				Vector2D position = persister.getChild(entryNode, "position", Vector2D.class);
				// The lazy map creates the device layout on demand, flagged for rescan. Its first
				// access then drops restored interfaces the device no longer has and places new
				// ones.
				DeviceInterfaceLayout deviceInterfaceLayout = perDeviceLayoutMap.get(interfaceId.getDeviceSerial());
				deviceInterfaceLayout.positions.put(interfaceId, position);
			}
		} catch (NoSuchObjectException nsoe) {
			// A missing version or missing entry children surface as a persistence exception that
			// carries the cause.
			throw new PropNodePersistenceException("failed to read object", nsoe);
		}
	}
}
