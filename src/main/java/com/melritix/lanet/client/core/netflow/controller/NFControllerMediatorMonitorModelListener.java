/*
 * Keeps the mediator in step with the routers of a monitor model. When a router is added, one
 * controller of each NFControllerType is registered for its serial, and when a router is removed,
 * the entries for all five types are dropped. Because addController skips pairs that already
 * exist, a repeated add for the same serial keeps the existing controllers.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

public class NFControllerMediatorMonitorModelListener extends MonitorModelAdapter {

    private final NFControllerMediator mediator;

    public NFControllerMediatorMonitorModelListener(NFControllerMediator mediator) {
        ValidationUtils.checkNull(mediator);
        this.mediator = mediator;
    }

    @Override
    public void routerAdded(RouterMonitorModel router) {
        mediator.addController(NFControllerType.DEVICE, router.getSerial());
        mediator.addController(NFControllerType.INTERFACE, router.getSerial());
        mediator.addController(NFControllerType.HISTORICAL_PLAYBACK, router.getSerial());
        mediator.addController(NFControllerType.HISTORICAL_REPORT, router.getSerial());
        mediator.addController(NFControllerType.HISTORICAL_TIME_SERIES, router.getSerial());

    }

    @Override
    public void routerRemoved(DeviceSerial serial) {
        mediator.removeController(NFControllerType.DEVICE, serial);
        mediator.removeController(NFControllerType.INTERFACE, serial);
        mediator.removeController(NFControllerType.HISTORICAL_PLAYBACK, serial);
        mediator.removeController(NFControllerType.HISTORICAL_REPORT, serial);
        mediator.removeController(NFControllerType.HISTORICAL_TIME_SERIES, serial);
    }
}
