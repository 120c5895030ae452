/*
 * Keeps the maintenance mode definition free of devices and interfaces that no longer exist. Two
 * listeners are registered in the constructor: one reacts to device removal reported by the SDF
 * config manager, the other to interface removal reported by the hierarchy monitor model. Each
 * listener turns its event into a function from the old definition to a new one and passes it to
 * applyMaintenanceModeDefinitionChange. shutdown must be called to detach both listeners.
 */
package com.melritix.lanet.server.core.maintenancemode;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;

public class ServerMaintenanceModeManagerSynchronizer {

	private final MaintenanceModeManager maintenanceModeManager;

	private final SdfConfigManager sdfConfigManager;
	private final SdfConfigListener internalSdfConfigListener;

	private final HierarchyMonitorModel hierarchyMonitorModel;
	private final MonitorModelListener internalHierarchyChangeListener;

	public ServerMaintenanceModeManagerSynchronizer(MaintenanceModeManager maintenanceModeManager,
			SdfConfigManager sdfConfigManager, HierarchyMonitorModel hierarchyMonitorModel) {
		ValidationUtils.checkAllNull(sdfConfigManager, hierarchyMonitorModel);

		// The manager is assigned before either listener is registered, so a callback that fires
		// during registration already finds the manager set.
		this.maintenanceModeManager = maintenanceModeManager;

		this.sdfConfigManager = sdfConfigManager;
		this.internalSdfConfigListener = new InternalSdfConfigListener();
		this.sdfConfigManager.addSdfConfigListener(internalSdfConfigListener);

		this.hierarchyMonitorModel = hierarchyMonitorModel;
		this.internalHierarchyChangeListener = new InternalMonitorModelListener();
		this.hierarchyMonitorModel.addMonitorModelListener(internalHierarchyChangeListener);
	}

	/**
	 * Detaches both listeners, after which this object makes no further definition changes.
	 */
	public void shutdown() {
		sdfConfigManager.removeSdfConfigListener(internalSdfConfigListener);
		hierarchyMonitorModel.removeMonitorModelListener(internalHierarchyChangeListener);
	}

	private class InternalSdfConfigListener extends SdfConfigAdapter {
		@Override
		public void deviceConfigEvent(DeviceConfigEvent event) {
			// Other event types are ignored. For a removed device A with muted devices {A, B} and
			// muted interfaces {A/eth0, C/eth1}, the new definition keeps devices {B} and
			// interfaces {C/eth1}.
			if (DeviceConfigEvent.Type.DEVICE_REMOVED.equals(event.getType())) {
				maintenanceModeManager.applyMaintenanceModeDefinitionChange(definition ->
						new MaintenanceModeDefinition(
								CollectionUtils.immutableRemove(definition.getMutedDevices(), event.getSerial()),
								CollectionUtils.immutableRemoveIf(definition.getMutedInterfaces(), interfaceEntity -> event.getSerial().equals(interfaceEntity.getDeviceSerial()))
						)
				);
			}
		}

		@Override
		public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
			// Applies the same pruning as the single-device case to every serial in the bulk
			// event, so one definition change covers the whole batch.
			if (DeviceConfigBulkEvent.Type.DEVICE_REMOVED.equals(event.getType())) {
				maintenanceModeManager.applyMaintenanceModeDefinitionChange(definition ->
						new MaintenanceModeDefinition(
								CollectionUtils.immutableRemoveAll(definition.getMutedDevices(), event.getSerials()),
								CollectionUtils.immutableRemoveIf(definition.getMutedInterfaces(), interfaceEntity -> event.getSerials().contains(interfaceEntity.getDeviceSerial()))
						)
				);
			}
		}
	}

	private class InternalMonitorModelListener extends MonitorModelAdapter {

		@Override
		public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
			// Only this exact serial and interface pair is dropped from the muted interfaces. The
			// muted device set passes through unchanged, so a muted device stays muted.
			InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);

			maintenanceModeManager.applyMaintenanceModeDefinitionChange(definition ->
					new MaintenanceModeDefinition(
							definition.getMutedDevices(),
							CollectionUtils.immutableRemove(definition.getMutedInterfaces(), interfaceEntityId)
					)
			);
		}

	}

}
