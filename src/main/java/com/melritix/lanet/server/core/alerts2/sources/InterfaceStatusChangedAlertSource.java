/*
 * Relays interface status change events from the service hierarchy monitor model to alert
 * listeners under the INTERFACE_STATUS type. The constructor attaches a listener to the model,
 * each event passes through handleInterfaceStatusChanged to the base notifier, and shutdown
 * detaches that same listener.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.lanet.commons.core.service.ServiceHierarchyMonitorModel;
import com.melritix.lanet.commons.monitormodel.InterfaceStatusChangeEvent;
import com.melritix.lanet.commons.monitormodel.InterfaceStatusChangeListener;

/**
 * Wraps the {@link ServiceHierarchyMonitorModel}s {@link InterfaceStatusChangeEvent} in an
 * {@link AlertSource} so that alerting can react to these changes
 */
public class InterfaceStatusChangedAlertSource extends BasicAbstractAlertSource<InterfaceStatusChangeEvent> {
	private static final AlertSourceType ALERT_SOURCE_TYPE = AlertSourceType.INTERFACE_STATUS;

	private final ServiceHierarchyMonitorModel serviceHierarchyMonitorModel;
	/**
	 * Kept so that shutdown removes the same listener object that was passed to the model, since a
	 * fresh method reference would be a different object.
	 */
	private final InterfaceStatusChangeListener interfaceStatusChangeListener;

	public InterfaceStatusChangedAlertSource(ServiceHierarchyMonitorModel serviceHierarchyMonitorModel) {
		super(ALERT_SOURCE_TYPE);
		this.serviceHierarchyMonitorModel = serviceHierarchyMonitorModel;
		this.interfaceStatusChangeListener = this::handleInterfaceStatusChanged;
		this.serviceHierarchyMonitorModel.addInterfaceStatusChangeListener(interfaceStatusChangeListener);
	}


	@Override
	public boolean equals(Object o) {
		// Equality comes from the base class, which compares runtime class and source type only,
		// so any two instances are equal whatever model they watch.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public void shutdown() {
		this.serviceHierarchyMonitorModel.removeInterfaceStatusChangeListener(this.interfaceStatusChangeListener);
	}

	private void handleInterfaceStatusChanged(InterfaceStatusChangeEvent interfaceStatusChangeEvent) {
		notifyListeners(interfaceStatusChangeEvent);
	}
}
