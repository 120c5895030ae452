/*
 * Turns monitor-model, device-config, group-service and tag notifications into calls on one
 * GroupTreeTableModelImpl. Each listener implementation is wrapped by ExecutorProxy with async()
 * and onEdt(), and the getters hand out only those wrappers. A device row is added only when no
 * row with the serial exists; otherwise the existing row is updated. A group event is applied in a
 * fixed order: removals from the pre-computed member map, then additions from it, then the listed
 * group operations with refresh suppressed, and finally one sort or refresh.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.GroupMembershipChangeOp;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.topology.groups.AddGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.DeleteDeviceGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.RemoveGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.RemoveMemberGroupChangeOp;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupTreeEventListeners {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The wrapped proxy, not the inner implementation, is what callers receive through the getter.
	 */
	private final MonitorModelListener monitorModelListener = (MonitorModelListener) ExecutorProxy.wrap(new MonitorModelListenerImpl()).async().onEdt();
	private final SdfConfigListener configManagerListener = (SdfConfigListener) ExecutorProxy.wrap(new ConfigManagerListener()).async().onEdt();
	private final GroupServiceChangeListener groupChangeListener = (GroupServiceChangeListener) ExecutorProxy.wrap(new GroupChangeListener()).async().onEdt();
	private final UserDefinedEntityPropertiesChangeListener tagListener = (UserDefinedEntityPropertiesChangeListener) ExecutorProxy.wrap(new TagListener()).async().onEdt();

	/**
	 * One model that all four listeners change.
	 */
	private final GroupTreeTableModelImpl tableModel;

	public GroupTreeEventListeners(GroupTreeTableModelImpl tableModel) {
		ValidationUtils.checkNull(tableModel);
		this.tableModel = tableModel;
	}

	public MonitorModelListener getMonitorModelListener() {
		return monitorModelListener;
	}

	public SdfConfigListener getConfigManagerListener() {
		return configManagerListener;
	}

	public GroupServiceChangeListener getGroupChangeListener() {
		return groupChangeListener;
	}

	public UserDefinedEntityPropertiesChangeListener getTagListener() {
		return tagListener;
	}

	private class MonitorModelListenerImpl extends MonitorModelAdapter {

		private void logMonitorModelEventMessage(DeviceSerial deviceSerial, Supplier<String> message) {
		}

		@Override
		public void routerAdded(RouterMonitorModel router) {
			// If a config event has already created a DOWN placeholder row for this serial, the
			// row is updated in place rather than added a second time.
			DeviceExpandableRow deviceRow = tableModel.getRowBySerial(router.getSerial());
			if (deviceRow == null) {
				tableModel.addDevice(router);
			} else {
				tableModel.updateDevice(router);
			}

			logMonitorModelEventMessage(router.getSerial(), () -> "routerAdded() with deviceStatus=" + router.getTrueStatus());
		}

		@Override
		public void routerRemoved(DeviceSerial serial) {
			tableModel.removeDevice(serial);

			logMonitorModelEventMessage(serial, () -> "routerRemoved()");
		}

		@Override
		public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
			tableModel.updateDevice(router);

			logMonitorModelEventMessage(router.getSerial(), () -> "routerStatusChanged() with deviceStatus=" + router.getTrueStatus());
		}

		@Override
		public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
			// A null list skips the model call but still reaches the log call below.
			if (addedInterfaces != null) {
				List<InterfaceMonitorModel> addedInterfaceModels = addedInterfaces.stream()
						.map(event -> event.getInterface()).collect(Collectors.toList());
				tableModel.addInterfaces(serial, addedInterfaceModels);
			}

			logMonitorModelEventMessage(serial, () -> "interfaceAdded() with " + addedInterfaces);
		}

		@Override
		public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
			tableModel.removeInterface(serial, interfaceName);

			logMonitorModelEventMessage(serial, () -> "interfaceRemoved() for " + interfaceName);
		}

		@Override
		public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
			tableModel.updateInterface(interfce);

			logMonitorModelEventMessage(serial, () -> "interfaceStatusChanged() for " + interfce
					+ " with deviceStatus=" + interfce.getTrueStatus());
		}

		@Override
		public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
			tableModel.addVlan(serial, vlan);
		}

		@Override
		public void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
			tableModel.removeVlan(serial, vlan);
		}

		@Override
		public void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
			tableModel.updateVlan(serial, vlan);
		}
	}

	private class ConfigManagerListener extends SdfConfigAdapter {
		@Override
		public void deviceConfigEvent(DeviceConfigEvent event) {
			// Only DEVICE_SETTINGS_CHANGED and DEVICE_ADDED are acted on; other event types are
			// ignored.
			if (event.getType() == DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED) {
				final DeviceSerial serial = event.getDeviceInfo().getSerial();
				tableModel.updateDeviceSetting(serial, event.getDeviceSettings(), event.getDeviceSettings().isMonitorOnly());
			} else if (event.getType() == DeviceConfigEvent.Type.DEVICE_ADDED) {
				// check if the device is already known
				DeviceExpandableRow deviceRow = tableModel.getRowBySerial(event.getDeviceInfo().getSerial());
				// A device that already has a row, for example one created by a routerAdded
				// callback, is left untouched.
				if (deviceRow == null) {
					// add unpolled devices in DOWN state
					RouterMonitorModel router = new RouterMonitorModel(event.getDeviceInfo(), event.getDeviceInfo().getSystemDescription());
					router.setTrueStatus(QosNodeStatus.DOWN);

					tableModel.addDevice(router);
				}
			}
		}

		@Override
		public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
			if (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED) {
				for (DeviceSerial serial : event.getSerials()) {
					DeviceSettings settings = event.getDeviceSettings(serial);
					// Settings are applied one serial at a time, the same way as in the
					// single-event path.
					tableModel.updateDeviceSetting(serial, settings, settings.isMonitorOnly());
				}
			} else if (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_ADDED) {
				// New routers are collected first and handed to addDevices in one call; serials
				// that already have rows are filtered out while collecting.
				List<RouterMonitorModel> devices = new ArrayList<>();
				for (DeviceInfo deviceInfo : event.getDeviceInfoMap().values()) {
					DeviceExpandableRow deviceRow = tableModel.getRowBySerial(deviceInfo.getSerial());
					if (deviceRow == null) {
						// add unpolled devices in DOWN state
						RouterMonitorModel router = new RouterMonitorModel(deviceInfo, deviceInfo.getSystemDescription());
						router.setTrueStatus(QosNodeStatus.DOWN);

						devices.add(router);
					}
				}

				tableModel.addDevices(devices);
			}
		}
	}

	private class GroupChangeListener implements GroupServiceChangeListener {
		@Override
		public void groupSettingsChanged(GroupsChangedEvent event) {
			// we need to treat member removal separately, because later there might be
			// REMOVE_GROUP operation for existing object, which won't allow to match the serial
			for (ImmutableSet<DeviceSerial> removedMembers : event.getRemovedMembersMap().values()) {
				tableModel.removeGroupMembers(removedMembers);
			}

			// also, we need to treat member addition separate, because later members,
			// which were added to the child groups, might come
			for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : event.getAddedMembersMap().entrySet()) {
				GroupIdentifier groupId = entry.getKey();
				ImmutableSet<DeviceSerial> addedMembers = entry.getValue();

				tableModel.addGroupMembers(groupId, addedMembers);
			}

			// With no group operations, only the member changes above are applied, and neither
			// sortTree nor refresh runs.
			if (event.getGroupChangeOps().isEmpty()) {
				return;
			}

			// Refresh is suppressed while the operations run and turned back on just before the
			// single sortTree or refresh call at the end.
			tableModel.setIgnoreRefresh(true);
			// The fast paths apply only when the update types are exactly one type; a mix such as
			// REMOVE_MEMBER with ADD_GROUP takes the general loop.
			if (event.getUpdateTypes().equals(Collections.singleton(GroupChangeOp.Type.REMOVE_MEMBER))) {
				// handle member removal only as a special case for the performance

				Set<DeviceSerial> removedMembers = new LinkedHashSet<>();
				for (GroupChangeOp groupChangeOp : event.getGroupChangeOps()) {
					if (groupChangeOp.getType() == GroupChangeOp.Type.REMOVE_MEMBER) {
						RemoveMemberGroupChangeOp removeMemberGroupChangeOp = (RemoveMemberGroupChangeOp) groupChangeOp;
						removedMembers.add(removeMemberGroupChangeOp.getDeviceSerial());
					}
				}
				tableModel.removeGroupMembers(removedMembers);
			} else if (event.getUpdateTypes().equals(Collections.singleton(GroupChangeOp.Type.DELETE_DEVICE))) {
				// handle device deletion only as a special case for the performance

				Set<DeviceSerial> deletedDevices = new LinkedHashSet<>();
				for (GroupChangeOp groupChangeOp : event.getGroupChangeOps()) {
					if (groupChangeOp.getType() == GroupChangeOp.Type.DELETE_DEVICE) {
						DeleteDeviceGroupChangeOp deleteDeviceGroupChangeOp = (DeleteDeviceGroupChangeOp) groupChangeOp;
						deletedDevices.add(deleteDeviceGroupChangeOp.getDeviceSerial());
					}
				}
				tableModel.removeGroupMembers(deletedDevices);
			} else {
				// Filtering is paused around the loop only if it was active, and it is resumed
				// afterwards.
				boolean isFiltering = tableModel.isFiltersApplied();
				if (isFiltering) {
					tableModel.pauseFiltering(true);
				}
				for (GroupChangeOp groupChangeOp : event.getGroupChangeOps()) {
					switch (groupChangeOp.getType()) {
					case ADD_GROUP:
						// Device serials addition is performed by addition of group member from the pre-processed data
						AddGroupChangeOp addGroupChangeOp = (AddGroupChangeOp) groupChangeOp;
						tableModel.addGroup(addGroupChangeOp.getGroup().getId());

						// add existing members to the new group
						Set<DeviceSerial> addedMembers = event.getAddedMembersMap().get(addGroupChangeOp.getGroup().getId());
						if (addedMembers != null) {
							tableModel.addGroupMembers(addGroupChangeOp.getGroup().getId(), addedMembers);
						}
						break;

					case REMOVE_GROUP:
						/*
						 * It is possible that there was no removed members to the group, because it was
						 * deleted on the server. In this case we should update table model accordingly
						 */
						RemoveGroupChangeOp removeGroupChangeOp = (RemoveGroupChangeOp) groupChangeOp;
						// get returns null when no member removals were recorded for the group; in
						// that case only the group row is removed.
						Set<DeviceSerial> removedMembers = event.getRemovedMembersMap().get(removeGroupChangeOp.getGroupId());
						if (removedMembers != null) {
							tableModel.removeGroupMembers(removedMembers);
						}

						tableModel.removeGroup(removeGroupChangeOp.getGroupId());
						break;

					case DELETE_DEVICE:
						DeleteDeviceGroupChangeOp deleteDeviceGroupChangeOp = (DeleteDeviceGroupChangeOp) groupChangeOp;
						// In the mixed path, each deleted device is removed one serial at a time.
						tableModel.removeGroupMember(deleteDeviceGroupChangeOp.getDeviceSerial());
						break;

					// Any other operation type, REMOVE_MEMBER included, causes no action in this
					// loop.
					default:
						break;
					}
				}

				if (isFiltering) {
					tableModel.pauseFiltering(false);
				}
			}
			tableModel.setIgnoreRefresh(false);

			// An event with neither added nor updated groups, such as a pure REMOVE_GROUP, only
			// refreshes and does not re-sort.
			if (event.hasAddedGroups() || event.hasUpdatedGroups()) {
				tableModel.sortTree();
			} else {
				tableModel.refresh();
			}
		}

		@Override
		public void groupStatusChanged(GroupStatusChangedEvent event) {
			// Only the status map's keys are used; the row's badge reads the status from the group
			// service, so only a row update is signalled.
			for (GroupIdentifier groupId : event.getGroupStatusMap().keySet()) {
				GroupExpandableRow groupRow = tableModel.getGroupRow(groupId);
				if (groupRow != null) {
					int rowIndex = tableModel.getRowIndex(groupRow);
					// A negative index is skipped, since fireTableRowsUpdated needs a valid row
					// index.
					if (rowIndex >= 0) {
						tableModel.fireTableRowsUpdated(rowIndex, rowIndex);
					}
				} else {
					// The RuntimeException is created only to attach a stack trace to the warning;
					// it is never thrown.
					LOGGER.warn("Unable to get group row for group ID " + groupId, new RuntimeException());
				}
			}
		}
	}

	private class TagListener implements UserDefinedEntityPropertiesChangeListener {

		@Override
		public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
			List<UserDefinedEntityPropertyChangeOp> changeOps = event.getChangeOps();
			List<EntityId> changedIds = new ArrayList<>();
			// A membership change expands to one GroupEntityId per group in its current-groups
			// map; any other change adds its own entity ID when that ID is not null. Because a
			// list is used, the same ID can appear more than once.
			for (UserDefinedEntityPropertyChangeOp changeOp : changeOps) {
				if (changeOp instanceof GroupMembershipChangeOp) {
					GroupMembershipChangeOp groupMembershipChangeOp = (GroupMembershipChangeOp) changeOp;
					Map<GroupIdentifier, ImmutableSet<DeviceSerial>> newGroupList = groupMembershipChangeOp.getCurrentGroups();
					changedIds.addAll(newGroupList.keySet().stream().map(groupId -> new GroupEntityId(groupId)).collect(Collectors.toSet()));
				} else if (changeOp.getEntityId() != null) {
					changedIds.add(changeOp.getEntityId());
				}
			}
			tableModel.updateTags(changedIds);
			// After the tags are updated, every row is signalled as changed, not only the rows
			// whose IDs were collected.
			tableModel.fireTableDataChanged();
		}
	}
}
