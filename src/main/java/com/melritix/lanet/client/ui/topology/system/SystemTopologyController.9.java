package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.ui.topology.BaseTopologyController;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.event.UserDefinedAnnotationEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkAddEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkRemoveEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.topology.AnnotationListener;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import edu.uci.ics.jung.visualization.picking.PickedState;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.SwingUtilities;

public final class SystemTopologyController extends BaseTopologyController<NetworkTopology> implements ModelSubscriber,
        GroupServiceChangeListener {

	private final SystemTopologyModel model = new SystemTopologyModel();

	protected final BasicSelectionContext<Set> topologySelectionManager;
	private volatile Set<Object> currentSelection = new HashSet<Object>();

	private class ConfigListener extends SdfConfigAdapter {

		@Override
		public void deviceConfigEvent(DeviceConfigEvent event) {
			switch (event.getType()) {
			case DEVICE_INFO_CHANGED: {
				DeviceInfo deviceInfo = event.getDeviceInfo();
				DeviceSerial deviceSerial = deviceInfo.getSerial();
				String deviceName = getDeviceName(deviceInfo);
				// Edge tooltips include the device name, so they are rebuilt when device info
				// changes.
				model.updateSubnetGroupInterfaceEdgeToolTips(deviceSerial, deviceName);
				break;
			}
			default:
				// ignore
			}
		}

		@Override
		public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
			switch (event.getType()) {
			case GENERIC_NETWORK_OBJECT_ADDED: {
				GenericNetworkObject gno = event.getNewGenericNetworkObject();
				CollapsedGroupsAssociatedTopologyElements collapsedElements = model
				        .getAllCollapsedGroupElements();
				addGno(gno, collapsedElements);
				break;
			}
			case GENERIC_NETWORK_OBJECT_CHANGED: {
				GenericNetworkObject newGno = event.getNewGenericNetworkObject();
				CollapsedGroupsAssociatedTopologyElements collapsedElements = model
				        .getAllCollapsedGroupElements();
				updateGno(newGno, collapsedElements);
				break;
			}
			case GENERIC_NETWORK_OBJECT_REMOVED: {
				GenericNetworkObject gno = event.getOldGenericNetworkObject();
				GenericNetworkObjectId gnoId = gno.getId();
				CollapsedGroupsAssociatedTopologyElements collapsedElements = model
				        .getAllCollapsedGroupElements();
				removeGno(gnoId, collapsedElements);
				break;
			}
			default:
				// ignore
			}

			repaint();
		}

		@Override
		public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
			Collection<GenericNetworkObject> gnos = event.getGnos();

			switch (event.getType()) {
			case GENERIC_NETWORK_OBJECT_ADDED:
				// The collapsed-group elements are fetched again for each object, so each call
				// sees what the model returns after the previous object was applied. The repaint
				// runs once after the loop.
				for (GenericNetworkObject gno : gnos) {
					CollapsedGroupsAssociatedTopologyElements collapsedElements = model
					        .getAllCollapsedGroupElements();
					addGno(gno, collapsedElements);
				}
				break;
			case GENERIC_NETWORK_OBJECT_CHANGED:
				for (GenericNetworkObject gno : gnos) {
					CollapsedGroupsAssociatedTopologyElements collapsedElements = model
					        .getAllCollapsedGroupElements();
					updateGno(gno, collapsedElements);
				}
				break;
			case GENERIC_NETWORK_OBJECT_REMOVED:
				for (GenericNetworkObject gno : event.getGnos()) {
					CollapsedGroupsAssociatedTopologyElements collapsedElements = model
					        .getAllCollapsedGroupElements();
					removeGno(gno.getId(), collapsedElements);
				}
				break;
			// Unlike the single-object event, an unknown bulk type throws instead of being
			// ignored.
			default:
				throw new IllegalArgumentException("Unsupported GNO bulk operation: "
				        + event.getType());
			}

			repaint();
		}

		@Override
		public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
			// A LinkedHashSet drops duplicate serials and keeps event order.
			Set<DeviceSerial> updatedDevices = new LinkedHashSet<DeviceSerial>();
			// A global setting change can affect every device, so all known serials are checked.
			if (event.isGlobalSettingChanged()) {
				updatedDevices.addAll(model.getAllDeviceSerials());
			} else {
				updatedDevices.addAll(event.getUpdatedDevices());
			}

			// rebuild loaded devices with overridable interfaces and keep those whose model changed
			SubnetOverrideSettings subnetOverrideSettings = event.getSubnetOverrideSettings();
			List<TopologyDeviceModel> updatedModels = new ArrayList<TopologyDeviceModel>();
			for (DeviceSerial deviceSerial : updatedDevices) {
				final TopologyDeviceModel existingDevice = model.getDeviceModel(deviceSerial);
				// Only loaded devices with overridable interfaces are rebuilt. A serial with no
				// model is skipped.
				if ((existingDevice != null)
				        && existingDevice.isLoaded()
				        && existingDevice.hasSubnetOverridableInterfaces()) {
					final TopologyDeviceModel updatedDevice = createTopologyDeviceModel(
					        deviceSerial, subnetOverrideSettings);
					// Unchanged models are dropped, so updateDevices and link refreshes run only
					// for devices that actually differ.
					if (!Objects.equals(existingDevice, updatedDevice)) {
						updatedModels.add(updatedDevice);
					}
				}
			}

			updateDevices(updatedModels);

			// update link conditions
			for (TopologyDeviceModel updatedModel : updatedModels) {
				DeviceSerial deviceSerial = updatedModel.getDeviceSerial();
				// Link refreshes are queued after updateDevices so they use the new device models.
				queueInterDeviceLinksRefreshTask(deviceSerial);
			}

			repaint();
		}
	}

	private class SystemSelectionListener implements SelectionListener<Set> {

		@Override
		@SuppressWarnings("unchecked")
		public void selectionChanged(SelectionEvent<Set> event) {
			// Copies the new selection and drops null entries. An empty selection yields an empty
			// set, which deselects everything currently selected.
			Set eventSet = new HashSet((Collection) event.getNewSelection());
			Set set = new HashSet();

			Iterator iter = eventSet.iterator();

			while (iter.hasNext()) {
				Object obj = iter.next();

				if (obj == null) {
					continue;
				} else {
					set.add(obj);
				}
			}
			// ignore processing if selection is the same
			if (set.equals(currentSelection)) {
				return;
			}

			// Only the difference is pushed to the topologies, so objects that stay selected are
			// not picked again.
			Set addSet = CollectionUtils.setDifference(set, currentSelection);
			Set removeSet = CollectionUtils.setDifference(currentSelection, set);

			Iterator iterator = addSet.iterator();

			while (iterator.hasNext()) {
				Object obj = iterator.next();
				// topologyClassMap maps a class to true for vertices and false for edges. Objects
				// of unmapped classes are skipped.
				Boolean bool = topologyClassMap.get(obj.getClass());

				if (bool == null) {
					continue;
				}
				for (NetworkTopology topology : getTopologies()) {

					if (bool) {
						// vertex case
						topology.setVertexSelected(obj, true);
					} else {
						// edge case
						topology.setEdgeSelected(obj, true);
					}
				}
			}
			iter = removeSet.iterator();

			while (iter.hasNext()) {
				Object obj = iter.next();
				Boolean bool = topologyClassMap.get(obj.getClass());

				if (bool == null) {
					continue;
				}

				if (bool) {
					// vertex case
					for (NetworkTopology topology : getTopologies()) {
						topology.setVertexSelected(obj, false);
					}

					// if its device, then also remove the interfaces and subnets from selection
					if (obj instanceof DeviceSerial) {
						Set<InterfaceId> interfaceIds = model
						        .getDeviceSelectedInterfaces((DeviceSerial) obj);
						for (InterfaceId id : interfaceIds) {
							for (NetworkTopology topology : getTopologies()) {
								topology.setVertexSelected(id, false);
							}
						}

						Set<Ipv4Subnet> deviceSubnets = model
						        .getDeviceSubnets((DeviceSerial) obj);
						for (Ipv4Subnet subnet : deviceSubnets) {

							for (NetworkTopology topology : getTopologies()) {
								topology.setVertexSelected(subnet, false);
							}
						}
					}

				} else {
					// edge case
					for (NetworkTopology topology : getTopologies()) {
						topology.setEdgeSelected(obj, false);
					}
				}
			}
			// Stored as an immutable set so the copy compared at the next event cannot be changed
			// afterward.
			currentSelection = CollectionUtils.toImmutableSet(set);

		}
	}

	private class TopologySelectionListener implements ItemListener {
		/**
		 * Accumulates selected objects during selection state change so they may be applied to
		 * the other topologies after pending events are processed.
		 */
		private volatile Set<Object> selectedObjects = new LinkedHashSet<Object>();
		/**
		 * Accumulates deselected objects during selection state change so they may be applied to
		 * the other topologies after pending events are processed.
		 */
		private volatile Set<Object> deselectedObjects = new LinkedHashSet<Object>();

		/**
		 * Applies the batched selections/deselections to every topology other than the active one
		 * and updates the current selection.
		 */
		private void assignCurrentTopologySelectedObjects() {
			// Both sets are taken first and then replaced with fresh ones, so items that arrive
			// while the batch is applied go into the next batch instead of being lost or changing
			// a set during iteration.
			Set<Object> batchedSelectedObjects = selectedObjects;
			Set<Object> batchedDeselectedObjects = deselectedObjects;

			if (!batchedSelectedObjects.isEmpty() || !batchedDeselectedObjects.isEmpty()) {
				selectedObjects = new LinkedHashSet<Object>();
				deselectedObjects = new LinkedHashSet<Object>();

				NetworkTopology activeTopologyInstance = getTopologyInstance();
				for (NetworkTopology topology : getTopologies()) {
					// The active topology already holds this state because its own picks produced
					// the events, so only the other topologies are updated.
					if (topology != activeTopologyInstance) {
						PickedState<Object> topologyPickedVertexState = topology
						        .getView().getPickedVertexState();
						PickedState<Object> topologyPickedEdgeState = topology
						        .getView().getPickedEdgeState();

						// reapply selection
						for (Object batchedSelectedObject : batchedSelectedObjects) {
							// The object's type is unknown here, so it is picked in both the
							// vertex and edge states.
							topologyPickedVertexState.pick(batchedSelectedObject, true);
							topologyPickedEdgeState.pick(batchedSelectedObject, true);
						}

						// reapply deselection
						for (Object batchedDeselectedObject : batchedDeselectedObjects) {
							topologyPickedVertexState.pick(batchedDeselectedObject, false);
							topologyPickedEdgeState.pick(batchedDeselectedObject, false);
						}
					}
				}

				// Builds a new set and swaps it in rather than mutating currentSelection, because
				// other listeners read that field without locking.
				Set<Object> newSelectedObjects = new HashSet<Object>(currentSelection);
				newSelectedObjects.addAll(batchedSelectedObjects);
				newSelectedObjects.removeAll(batchedDeselectedObjects);
				currentSelection = Collections.unmodifiableSet(newSelectedObjects);
				// If this selection comes back through SystemSelectionListener, it equals
				// currentSelection and returns early, so it does not loop.
				topologySelectionManager.select(currentSelection);
			}
		}

		/**
		 * Debounces the batch: each check is re-queued on the event dispatch thread until both
		 * counts match those seen one turn earlier, so a burst of pick events is applied once.
		 * Only the set sizes are compared, not their contents.
		 */
		private void checkForChangingSelectedObjects(final int selectedObjects,
		        final int deselectedObjects) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					int newSelectedCount = TopologySelectionListener.this.selectedObjects.size();
					int newDeselectedCount = TopologySelectionListener.this.deselectedObjects
					        .size();

					if (selectedObjects == newSelectedCount
					        && deselectedObjects == newDeselectedCount) {
						// no changes since the listener event happened, process the batch
						assignCurrentTopologySelectedObjects();
					} else {
						// check for more changes in new event
						checkForChangingSelectedObjects(newSelectedCount, newDeselectedCount);
					}
				}
			});
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			Object item = e.getItem();
			// Moving the item between the two sets keeps them disjoint, so the latest event for an
			// item wins. For example, select then deselect leaves the item only in
			// deselectedObjects.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				selectedObjects.add(item);
				deselectedObjects.remove(item);
			} else if (e.getStateChange() == ItemEvent.DESELECTED) {
				deselectedObjects.add(item);
				selectedObjects.remove(item);
			}

			checkForChangingSelectedObjects(selectedObjects.size(), deselectedObjects.size());
		}
	}

	private class AnnListener implements AnnotationListener {
		@Override
		public void userDefinedEdgeEvent(UserDefinedEdgeEvent event) {
			switch (event.getType()) {
			case USER_DEFINED_EDGE_ADDED: {
				addUserDefinedEdge(event.getEdgeSpec());
				repaint();
				break;
			}
			case USER_DEFINED_EDGE_REMOVED: {
				removeUserDefinedEdge(event.getUserDefinedEdge());
				repaint();
				break;
			}
			default:
				// ignore
			}
		}

		@Override
		public void userDefinedAnnotationEvent(UserDefinedAnnotationEvent event, final Point2D location) {
			switch (event.getType()) {
			case USER_DEFINED_ANNOTATION_ADDED: {
				for (NetworkTopology topology : getTopologies()) {
					// Each topology gets the annotation at the same location.
					topology.addUserDefinedAnnotation(event.getUserDefinedAnnotation(), location);
				}
				break;
			}
			case USER_DEFINED_ANNOTATION_REMOVED: {
				for (NetworkTopology topology : getTopologies()) {
					topology.removeUserDefinedAnnotation(event.getUserDefinedAnnotation());
				}
				break;
			}
			case USER_DEFINED_ANNOTATION_UPDATED: {
				// An updated annotation is already in every topology, so only a repaint is needed.
				repaint();
				break;
			}
			default:
				// ignore
			}
		}

		@Override
		public void userDefinedEdgeBulkEvent(UserDefinedEdgeBulkEvent event) {
			switch (event.getType()) {
			case USER_DEFINED_EDGE_ADDED: {
				// The event type is cast through Object to its subclass. The type value decides
				// the subclass, and a mismatch throws ClassCastException.
				UserDefinedEdgeBulkAddEvent addEvent = (UserDefinedEdgeBulkAddEvent) (Object) event;
				addUserDefinedEdges(addEvent.getAddedEdgeSpecs());
				repaint();
				break;
			}
			case USER_DEFINED_EDGE_REMOVED: {
				UserDefinedEdgeBulkRemoveEvent removeEvent = (UserDefinedEdgeBulkRemoveEvent) (Object) event;
				removeUserDefinedEdges(removeEvent.getRemovedEdges());
				repaint();
				break;
			}
			default:
				// ignore
			}
		}
	}

	/**
	 * Listener listens to preference changes and repaints topologies when there are collapsed groups
	 */
	private class CollapsedGroupsSizePreferenceListener implements PreferenceChangeListener {
		@Override
		public void preferenceChange(PreferenceChangeEvent evt) {
			// The collapsed group size only affects drawing when groups are collapsed, so other
			// repaints are skipped.
			if (!model.getCollapsedGroups().isEmpty()) {
				repaint();
			}
		}
	}

	private class ShowLegendPreferenceListener implements PreferenceChangeListener {
		@Override
		public void preferenceChange(PreferenceChangeEvent evt) {
			// Shared by all preference keys, so other keys are ignored.
			if ("showTopLegend".equals(evt.getKey())) {
				// A null new value gives false and hides the legend.
				final boolean showLegend = Boolean.valueOf(evt.getNewValue());
				// Preference events arrive on a separate notification thread, so the Swing legend
				// is changed on the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (NetworkTopology topology : getTopologies()) {
							topology.getLegend().setVisible(showLegend);
						}
					}
				});
			}
		}
	}
}
