package com.melritix.lanet.client.monitormodel;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of which devices are loading. init takes the loading devices from the model; from
 * then on routerAdded, routerRemoved and routerStatusChanged keep the set current, and a device
 * whose status moves away from LOADING is reported through deviceRefreshed. Subclasses that
 * override those three callbacks must call the super method.
 */
public abstract class AbstractDeferredInitializedEnhancedMonitorModelListener extends MonitorModelAdapter implements DeferredInitializedEnhancedMonitorModelListener {

	private final Set<DeviceSerial> loadingDevices = Collections.newSetFromMap(new ConcurrentHashMap<DeviceSerial, Boolean>());

	@Override
	public void init(HierarchyMonitorModel hierarchyMonitorModel) {
		ValidationUtils.checkNull(hierarchyMonitorModel);
		loadingDevices.clear();
		for (RouterMonitorModel router : hierarchyMonitorModel.getRouters()) {
			if (isLoading(router)) {
				loadingDevices.add(router.getSerial());
			}
		}
	}

	@Override
	public boolean isDeviceLoading(DeviceSerial serial) {
		return loadingDevices.contains(serial);
	}

	@Override
	public void routerAdded(RouterMonitorModel router) {
		if (isLoading(router)) {
			loadingDevices.add(router.getSerial());
		} else {
			loadingDevices.remove(router.getSerial());
		}
	}

	@Override
	public void routerRemoved(DeviceSerial serial) {
		loadingDevices.remove(serial);
	}

	@Override
	public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
		if (isLoading(router)) {
			loadingDevices.add(serial);
		} else if (loadingDevices.remove(serial)) {
			// the device has finished loading
			deviceRefreshed(router);
		}
	}

	private static boolean isLoading(RouterMonitorModel router) {
		return router.getTrueStatus() == QosNodeStatus.LOADING;
	}
}
