/*
 * Positions topology group vertices within a parent vertex layout, and saves and restores the
 * group layout state. A new group gets the first point on a spiral grid around the origin whose
 * square cell misses every cell already taken by devices and placed groups. getPosition prefers a
 * drag position or group center from the controller's model view, and it keeps each group's
 * collapsed and expanded vertex objects at the same relative position. persist writes format
 * version 3, and restore reads version 2 or 3, applies positions directly and sends
 * collapsed-state changes to the group service as change operations. positionInfoMap is shared
 * with the base layout and is pruned when groups disappear, and setSystemTopologyController must
 * be called before getPosition, persist, restore or the event handlers, which use the controller
 * without a null check.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.geom.SpiralGridPositionGenerator;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.layout.AbstractVertexLayout;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.model.event.EditGroupsEvent;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayoutUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpChanges;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.UnauthorizedException;

/**
 * Controls group layouts.
 */
public class GroupLayout2 extends AbstractVertexLayout<Object, Object, TopologyGroup> implements GroupServiceChangeListener {
	private static final Logger LOGGER = LogManager.getLogger();

	private final static int ESTIMATED_MAX_INTERFACE_COUNT = 32;
	/**
	 * CELL_RADIUS is the device radius for 32 interfaces, rounded up, so every occupancy cell is a
	 * square with side CELL_WIDTH = 2 * CELL_RADIUS, and spiral grid points are spaced one cell
	 * width apart.
	 */
	private final static double CELL_RADIUS = Math.ceil(TopologyLayoutUtils.calculateDeviceRadius(ESTIMATED_MAX_INTERFACE_COUNT));
	private final static double CELL_WIDTH = 2 * CELL_RADIUS;

	private SystemTopologyController systemTopologyController;
	private final ClientGroupService groupService;
	private final ModelSubscriber groupListener;

	/**
	 * Registers this layout with the group service so that group add and remove events reach
	 * groupSettingsChanged; a null service is rejected by the validation before registration
	 * happens.
	 */
	public GroupLayout2(ClientGroupService groupService) {
		groupListener = new GroupListener();

		ValidationUtils.checkNull(groupService);
		this.groupService = groupService;
		this.groupService.addListener(this);
	}

	public void setSystemTopologyController(SystemTopologyController systemTopologyController) {
		this.systemTopologyController = systemTopologyController;
	}

	/**
	 * Builds the union of square cells around every placed vertex: devices use the parent layout's
	 * position, and groups use their absolute position only once a relative position has been
	 * assigned. The vertex collection is copied into a new list, so the loop walks a snapshot of
	 * the graph, and each group vertex is expected to have an entry in positionInfoMap.
	 */
	private Area getOccupiedArea() {
		Area area = new Area();
		Collection<Object> vertices = new ArrayList<Object>(graph.getVertices());
		if (vertices != null) {
			for (Object o : vertices) {
				if (o instanceof DeviceSerial) {
					Vector2D position = parentLayout.getPosition(o);
					area.add(new Area(getCell(position)));
				} else if (o instanceof TopologyGroup) {
					PositionInfo positionInfo = positionInfoMap.get(o);
					if (positionInfo.getRelativePosition() != null) {
						Vector2D position = positionInfo.getAbsolutePosition();
						area.add(new Area(getCell(position)));
					}
				}
			}
		}
		return area;
	}

	/**
	 * Makes a cell centered on the position; for example, if CELL_RADIUS were 10, position (5, 5)
	 * would give the square from (-5, -5) to (15, 15).
	 */
	private static Rectangle2D getCell(Vector2D position) {
		return new Rectangle2D.Double(position.getX() - CELL_RADIUS, position.getY() - CELL_RADIUS, CELL_WIDTH, CELL_WIDTH);
	}

	/**
	 * Takes candidates from the generator until one's cell does not intersect the occupied area,
	 * which is computed once before the loop; the loop ends only if the generator keeps producing
	 * points and one of them eventually lies clear.
	 */
	private Vector2D getUnoccupiedPosition(Iterator<Vector2D> positionGenerator) {
		Area occupiedArea = getOccupiedArea();
		Vector2D position = positionGenerator.next();

		while (occupiedArea.intersects(getCell(position))) {
			position = positionGenerator.next();
		}

		return position;
	}

	@Override
	protected Vector2D calculateRelativePosition(Object baseVertex, TopologyGroup vertex) {
		// Both arguments are ignored: every new group searches the same spiral from (0, 0) with a
		// step of one cell width, so its placement depends only on what is already occupied.
		Iterator<Vector2D> positionGenerator = new SpiralGridPositionGenerator(0, 0, CELL_WIDTH, false);
		return getUnoccupiedPosition(positionGenerator);
	}

	@Override
	public void startIteration() {
		// groups don't need to do anything on each iteration, just return
		return;
	}

	/**
	 * The supplier is never invoked, so the message strings handed in are never built.
	 */
	private void logTopologyMessage(Supplier<String> message) {
		// Intentionally empty
	}

	/**
	 * Copies a group's relative position onto its twin object with the same id, collapsed to
	 * expanded or expanded to collapsed, so both objects stay at one spot. It does nothing before
	 * the controller is set or when the model view has no twin, and the twin is expected to
	 * already have a positionInfoMap entry. The first test excludes objects that are also
	 * ExpandedTopologyGroup, so those take the second branch.
	 */
	private void setOtherGroupObjectToSamePosition(TopologyGroup group) {
		if (systemTopologyController != null) {
			final GroupIdentifier groupId = group.getId();
			if (group instanceof CollapsedTopologyGroup && !(group instanceof ExpandedTopologyGroup)) {
				final PositionInfo collapsedPosition = positionInfoMap.get(group);
				final ExpandedTopologyGroup expandedGroup = systemTopologyController.getModelView().getExpandedTopologyGroup(groupId);
				if (expandedGroup != null) {
					PositionInfo expandedPosition = positionInfoMap.get(expandedGroup);
					expandedPosition.setRelativePosition(collapsedPosition.getRelativePosition());
				}
			} else if (group instanceof ExpandedTopologyGroup) {
				final PositionInfo expandedPosition = positionInfoMap.get(group);
				final CollapsedTopologyGroup collapsedGroup = systemTopologyController.getModelView().getCollapsedTopologyGroup(groupId);
				if (collapsedGroup != null) {
					PositionInfo collapsedPosition = positionInfoMap.get(collapsedGroup);
					collapsedPosition.setRelativePosition(expandedPosition.getRelativePosition());
				}
			}
		}
	}

	@Override
	public Vector2D getPosition(TopologyGroup vertex) {
		final GroupIdentifier groupId = vertex.getId();
		// While a group is dragged, the base layout's position is used, copied to the twin and
		// reported to the controller; a NaN at this point throws instead of being repaired.
		final boolean isDraggingGroup = systemTopologyController.getModelView().isDraggingGroup(groupId);

		Vector2D groupPosition;
		if (isDraggingGroup) {
			Vector2D groupPoisition = super.getPosition(vertex);
			setOtherGroupObjectToSamePosition(vertex);

			logTopologyMessage(() -> "Position for group " + groupId.getIdString() + " changed to " + groupPoisition.toPoint());

			if (groupPoisition.isNaN()) {
				throw new IllegalStateException("groupPosition contains a NaN value: " + groupPoisition);
			}
			systemTopologyController.setDraggingGroupPosition(groupId, groupPoisition.toPoint());
			return groupPoisition;

		} else {
			// A center from the model view overrides the stored relative position; without one, a
			// NaN relative position is cleared before delegating to super.getPosition.
			final Point2D groupCenter = systemTopologyController.getModelView().getGroupCenter(groupId);

			if (groupCenter != null) {
				final PositionInfo positionInfo = positionInfoMap.get(vertex);
				groupPosition = Vector2D.fromPoint(groupCenter);
				positionInfo.setRelativePosition(groupPosition);

			} else {

				// Invalid relative position if it contains a NaN value
				PositionInfo positionInfo = positionInfoMap.get(vertex);
				if ((positionInfo.getRelativePosition() != null) && positionInfo.getRelativePosition().isNaN()) {
					positionInfo.setRelativePosition(null);
				}

				groupPosition = super.getPosition(vertex);
			}

			// Any remaining NaN becomes (0, 0) and is stored as the relative position, so the next
			// call starts from a valid value instead of producing NaN again.
			if (groupPosition.isNaN()) {
				LOGGER.debug("groupPosition for {} contains a NaN value: {}", vertex, groupPosition);
				groupPosition = Vector2D.ZERO;
				// Assign a valid relative position for the next iteration
				PositionInfo positionInfo = positionInfoMap.get(vertex);
				positionInfo.setRelativePosition(groupPosition);
			}

			// Runs after every adjustment above, so the twin receives the final relative position.
			setOtherGroupObjectToSamePosition(vertex);

			return groupPosition;
		}
	}

	@Override
	protected void setPositionChanged(TopologyGroup vertex, Vector2D oldPosition, Vector2D newPosition) {
		setOtherGroupObjectToSamePosition(vertex);
	}

	/**
	 * Combines the collapsed and persistent flags into four constants; getCollapsedStateSetting
	 * maps a flag pair to its constant, so (true, false) gives COLLAPSED and (false, true) gives
	 * PERSISTENT_EXPANDED.
	 */
	private enum CollapsedStateSetting {
		COLLAPSED(true, false), PERSISTENT_COLLAPSED(true, true), EXPANDED(false, false), PERSISTENT_EXPANDED(false, true);

		private final boolean collapsed;
		private final boolean persistent;

		CollapsedStateSetting(boolean isCollapsed, boolean isPersistent) {
			collapsed = isCollapsed;
			persistent = isPersistent;
		}

		public static CollapsedStateSetting getCollapsedStateSetting(boolean isCollapsed, boolean isPersistent) {
			if (isCollapsed) {
				if (isPersistent) {
					return PERSISTENT_COLLAPSED;
				} else {
					return COLLAPSED;
				}
			}

			if (isPersistent) {
				return PERSISTENT_EXPANDED;
			} else {
				return EXPANDED;
			}
		}

		public boolean isCollapsed() {
			return collapsed;
		}

		public boolean isPersistent() {
			return persistent;
		}
	}

	/**
	 * Writes FormatVersion 3 and AutoCollapseThreshold as properties, then one child per group
	 * named after the group, holding isCollapsed, isPersistentCollapsedState and, when the
	 * topology has a point for the group's vertex, a "position" child written by the persister.
	 * Ids that the model view no longer resolves to a group are skipped, and restore reads this
	 * layout back under case 3.
	 */
	public void persist(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
		ValidationUtils.checkNull(persister);
		ValidationUtils.checkNull(node);

		// Ensure we are starting with a fully cleaned node
		node.clearProperties();
		node.removeChildren();

		node.putProperty("FormatVersion", 3);
		node.putProperty("AutoCollapseThreshold", systemTopologyController.getModelView().getGroupAutoCollapseThreshold());

		for (final GroupIdentifier groupId : systemTopologyController.getModelView().getGroupIds()) {
			final Group2 group = systemTopologyController.getModelView().getGroup(groupId);
			if (group != null) {
				// Put the group under a node in the propnode tree that is named after the group itself
				// persist both the collapsed state and whether the collapsed state should persist or not as child values
				// of this node

				final PropNode groupNode = node.addChild(group.getName());
				groupNode.putBoolean("isCollapsed", group.isCollapsed());
				groupNode.putBoolean("isPersistentCollapsedState", group.isPersistentCollapsedState());

				// persist the position information
				final TopologyGroup topologyGroup = systemTopologyController.getModelView().getTopologyGroup(groupId);
				if (topologyGroup != null) {
					// The point is read from the topology instance, the same place restore writes
					// to; a group with no point gets no position child and keeps its current
					// position when restored.
					final Point2D groupPoint = systemTopologyController.getTopologyInstance().getPosition(topologyGroup);
					if (groupPoint != null) {
						persister.addChild(groupNode, "position", groupPoint);
					}
				}
			}
		}
	}

	/**
	 * Maps each group name to the service's current group; if two groups share a name, the later
	 * one in the list replaces the earlier one.
	 */
	private Map<String, Group2> createGroupNameMap() {
		final Map<String, Group2> groupMap = new HashMap<>();

		for (final Group2 group : groupService.getGroupList()) {
			groupMap.put(group.getName(), group);
		}
		return groupMap;
	}

	/**
	 * Reads the older format, where each child is named after a group, and ignores children whose
	 * name matches no current group. A collapsed group is placed at collapsedX/collapsedY. Its
	 * member children, named by device serial, go to originalX/originalY, or to the group point
	 * when that exists, and otherwise keep their current position.
	 */
	private void restoreVersion2(PropNode groupNode, Map<String, Group2.Builder> updatedGroupsBuilderMap) {
		for (final PropNode groupChild : groupNode.getChildren()) {
			final String groupName = groupChild.getName();

			if (updatedGroupsBuilderMap.containsKey(groupName)) {
				// The group exists, make sure to check and apply the persisted state to the group
				// to ensure accurate persistence of the state of the group.
				final Group2.Builder updatedGroupBuilder = updatedGroupsBuilderMap.get(groupName);
				final GroupIdentifier groupId = updatedGroupBuilder.getId();

				Point2D groupCollapsedPoint = null;
				final boolean isCollapsed = groupChild.getBoolean("isCollapsed");
				// Version 2 stored no persistence flag, so every matched group is treated as
				// persistently collapsed or persistently expanded.
				final boolean isPersisent = true;
				updatedGroupBuilder.setCollapsedState(isCollapsed);
				updatedGroupBuilder.setPersistentCollapsedState(isPersisent);
				if (isCollapsed) {
					// Ensure we have a valid position value before attempting to set it
					if (groupChild.hasDouble("collapsedX") && groupChild.hasDouble("collapsedY")) {
						final double groupX = groupChild.getDouble("collapsedX");
						final double groupY = groupChild.getDouble("collapsedY");
						groupCollapsedPoint = new Point2D.Double(groupX, groupY);
						systemTopologyController.getTopologyInstance().setPosition(new CollapsedTopologyGroup(groupId), groupCollapsedPoint);
					} else {
						LOGGER.warn("Collapsed group \"" + groupName + "\" is missing its position information so it will be expanded");
						// Can't be persistently collapsed if we don't have the position to put the group at
						updatedGroupBuilder.setCollapsedState(false);
					}

					// The propnode name of a node is the serial string of the device
					for (PropNode memberChild : groupChild.getChildren()) {
						final String serialString = memberChild.getName();
						final DeviceSerial serial = new DeviceSerial(serialString);

						Point2D devicePoint = null;
						// Again, let's make sure the the value is actually there before attempting to read it
						// and set it as the position value of this device within the topology
						if (memberChild.hasDouble("originalX") && memberChild.hasDouble("originalY")) {
							final double originalX = memberChild.getDouble("originalX");
							final double originalY = memberChild.getDouble("originalY");
							devicePoint = new Point2D.Double(originalX, originalY);

						} else if (groupCollapsedPoint != null) {
							LOGGER.warn("Collapsed group member " + memberChild.getName() + " is missing its position information "
							        + "so it will be set to the group location.");
							devicePoint = groupCollapsedPoint;
						}

						if (devicePoint != null) {
							systemTopologyController.getTopologyInstance().setPosition(serial, devicePoint);
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless node has an int FormatVersion. Builders are keyed by group name and
	 * seeded from the service's current groups; Collectors.toMap throws IllegalStateException if
	 * two groups share a name. Positions are written straight to the topology instance, while
	 * collapsed states are only gathered in the builders and sent at the end as one change
	 * request.
	 */
	public void restore(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
		ValidationUtils.checkNull(persister);
		ValidationUtils.checkNull(node);

		try {
			final String attributeName = "FormatVersion";
			if (node.hasInt(attributeName)) {

				final List<Group2> originalGroups = groupService.getGroupList();
				final Map<String, Group2.Builder> updatedGroupsBuilderMap =
				        originalGroups.stream().collect(Collectors.toMap(g -> g.getName(), g -> Group2.Builder.toBuilder(g)));

				final int version = node.getInt(attributeName);
				switch (version) {
					case 2:
						restoreVersion2(node, updatedGroupsBuilderMap);

						break;

					case 3:
						// The threshold is optional; when it is missing, the controller keeps its
						// current threshold.
						if (node.hasDouble("AutoCollapseThreshold")) {
							final double groupAutoCollapseThreshold = node.getDouble("AutoCollapseThreshold");
							systemTopologyController.setGroupAutoCollapseThreshold(groupAutoCollapseThreshold);
						}

						for (final PropNode entryNode : node.getChildren()) {
							final String groupName = entryNode.getName();
							final Group2.Builder updatedGroupBuilder = updatedGroupsBuilderMap.get(groupName);
							if (updatedGroupBuilder != null) {
								// Only try to apply if the group still exists
								boolean isPersistentCollapsedState = false;
								// A missing isPersistentCollapsedState means not persistent and a
								// missing isCollapsed means collapsed, so a child holding only
								// isCollapsed false becomes expanded and not persistent.
								if (entryNode.hasBoolean("isPersistentCollapsedState")) {
									isPersistentCollapsedState = entryNode.getBoolean("isPersistentCollapsedState");
								}

								// Defaults to collapsed
								boolean isCollapsed = true;
								if (entryNode.hasBoolean("isCollapsed")) {
									isCollapsed = entryNode.getBoolean("isCollapsed");
								}

								updatedGroupBuilder.setCollapsedState(isCollapsed);
								updatedGroupBuilder.setPersistentCollapsedState(isPersistentCollapsedState);

								if (entryNode.hasChild("position")) {
									final Point2D groupPosition = (Point2D) persister.getChild(entryNode, "position", Point2D.Double.class);

									// Apply the position to both the collapsed and the expanded group objects
									final GroupIdentifier groupId = updatedGroupBuilder.getId();
									final CollapsedTopologyGroup collapsedTopologyGroup = new CollapsedTopologyGroup(groupId);
									final ExpandedTopologyGroup expandedTopologyGroup = new ExpandedTopologyGroup(groupId);
									systemTopologyController.getTopologyInstance().setPosition(collapsedTopologyGroup, groupPosition);
									systemTopologyController.getTopologyInstance().setPosition(expandedTopologyGroup, groupPosition);
								}
							}
						}
						break;

					// Any other version, for example FormatVersion 4, throws before any group
					// change request is sent.
					default:
						throw new PropNodePersistenceException("Unsupported format version: " + version);
				}

				// The rebuilt groups are diffed against the originals, and only the changes the
				// factory reports as successful are sent; nothing is sent when the diff yields
				// none.
				final List<Group2> updatedGroups =
				        updatedGroupsBuilderMap.values().stream().map(b -> b.build()).collect(Collectors.toList());

				// Get the group change ops
				final GroupChangeOpChanges groupChangeOpChanges =
				        GroupChangeOpFactory.generateGroupChangeOps(new GroupState(originalGroups), new GroupState(updatedGroups));

				if (!groupChangeOpChanges.getSuccessfulChanges().isEmpty()) {
					// Call off to the groupService to apply the restored collapsed states
					try {
						groupService.handleGroupChangeRequest(groupChangeOpChanges.getSuccessfulChanges());
					} catch (final UnauthorizedException ue) {
						LOGGER.warn("An authorization exception occurred when restoring the group layout.", ue);
					}
				}

			}
		} catch (NoSuchObjectException nsoe) {
			// Callers receive PropNodePersistenceException as the only failure type from restore.
			throw new PropNodePersistenceException("failed to read object", nsoe);
		}
	}

	@Override
	public void groupSettingsChanged(GroupsChangedEvent event) {
		if (event.containsUpdateTypes(EnumSet.of(GroupChangeOp.Type.ADD_GROUP, GroupChangeOp.Type.REMOVE_GROUP))) {
			final List<GroupIdentifier> allGroupIds = systemTopologyController.getModelView().getGroupIds();
			final Iterator<Map.Entry<TopologyGroup, PositionInfo>> iterator = positionInfoMap.entrySet().iterator();
			while (iterator.hasNext()) {
				final Map.Entry<TopologyGroup, PositionInfo> entry = iterator.next();
				final Object vertex = entry.getKey();
				if (vertex instanceof TopologyGroup && !allGroupIds.contains(((TopologyGroup) vertex).getId())) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	public void groupStatusChanged(GroupStatusChangedEvent event) {
		// Intentionally empty
	}

	/**
	 * Applies the same positionInfoMap pruning as groupSettingsChanged, triggered by
	 * EditGroupsEvent instead; all other events are ignored.
	 */
	private class GroupListener implements ModelSubscriber {

		@Override
		public void update(ModelEvent event) {
			if (event instanceof EditGroupsEvent) {
				final List<GroupIdentifier> allGroupIds = systemTopologyController.getModelView().getGroupIds();
				final Iterator<Map.Entry<TopologyGroup, PositionInfo>> iterator = positionInfoMap.entrySet().iterator();
				while (iterator.hasNext()) {
					final Map.Entry<TopologyGroup, PositionInfo> entry = iterator.next();
					final Object vertex = entry.getKey();
					if (vertex instanceof TopologyGroup && !allGroupIds.contains(((TopologyGroup) vertex).getId())) {
						iterator.remove();
					}
				}
			}
		}
	};

}
