/*
 * Builds the requests used to poll one interface of one device: one-shot initial data grabs and
 * repeating timer starts for the input and output directions, plus a stop-timer request. The
 * enable and pause actions put an initial grab and a timer start for each direction into a batch,
 * and send the stop request to halt polling.
 */
package com.melritix.lanet.client.ui.netflow.inter.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceTimerRequest;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.inter.NFInterfaceGrabRequest;

public class NFInterfaceQueryHandler {
    private final Object source;
    private final DeviceSerial deviceSerial;
    private final String interfaceName;
    private final TimeService timeService;

    public NFInterfaceQueryHandler(TimeService timeService,
                                   Object source,
                                   DeviceSerial deviceSerial,
                                   String interfaceName) {
        // All four arguments are required, so a null fails at construction rather than later
        // inside a request.
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);

        this.timeService = timeService;
        this.source = source;
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
    }

    public NFInterfaceGrabRequest createInitialInputRequest() {
        NFFlowInterface direction = NFFlowInterface.INPUT;

        // Initial grabs are stamped with the current time from the time service when they are
        // created. Their source is this handler's class, not the given source.
        return new NFInterfaceGrabRequest(getClass().toString(), NFCommands.INTERFACE_INITIAL_GRAB_DATA,
                deviceSerial, interfaceName, direction, timeService.getCurrentTimeMillis());
    }

    public NFInterfaceGrabRequest createInitialOutputRequest() {
        NFFlowInterface direction = NFFlowInterface.OUTPUT;

        return new NFInterfaceGrabRequest(getClass(), NFCommands.INTERFACE_INITIAL_GRAB_DATA,
                deviceSerial, interfaceName, direction, timeService.getCurrentTimeMillis());
    }

    public NFInterfaceTimerRequest createInputRequest() {
        NFFlowInterface direction = NFFlowInterface.INPUT;

        // Timer requests carry the given source and no time stamp.
        return new NFInterfaceTimerRequest(source, NFCommands.INTERFACE_START_TIMER,
                deviceSerial, interfaceName, direction);
    }

    public NFInterfaceTimerRequest createOutputRequest() {
        NFFlowInterface direction = NFFlowInterface.OUTPUT;

        return new NFInterfaceTimerRequest(source, NFCommands.INTERFACE_START_TIMER,
                deviceSerial, interfaceName, direction);
    }

    public NFRequest createStopRequest() {
        // The stop request carries only the command and this handler as its source, with no
        // serial, interface or direction.
        return new NFRequest(this, NFCommands.INTERFACE_STOP_TIMER);
    }
}
