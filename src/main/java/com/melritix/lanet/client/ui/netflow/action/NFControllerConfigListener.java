/*
 * Reacts to device configuration events for the single device of its controller, starting or
 * stopping NetFlow polling when the polling state of that device changes. When polling becomes
 * effectively enabled, it sends an empty device-view request and an initial device-view refresh,
 * both asynchronous, then starts the flow timer synchronously. It records the command ids of the
 * two asynchronous requests in runningCommands. When polling is disabled, it first sends an
 * empty-data request carrying the device's selected interfaces, then stops the timer and cancels
 * and forgets every recorded command. Bulk events are split into single events and fed through the
 * same path.
 */
package com.melritix.lanet.client.ui.netflow.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.NFTimerRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceViewEmptyRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Extends the config adapter and overrides only the single-device and bulk device callbacks.
 */
public class NFControllerConfigListener extends SdfConfigAdapter
{
    private final TimeService timeService;
    private final HierarchyMonitorModel monitorModel;
    private final NFViewSettingsManager nfViewSettingsManager;
    private final NFDeviceController controller;

    /**
     * Ids of commands started by startPolling; only stopPolling cancels and empties this set.
     */
    private Set<NFCommandId> runningCommands = new HashSet<>();

    public NFControllerConfigListener(TimeService timeService,
                                      HierarchyMonitorModel monitorModel,
                                      NFViewSettingsManager nfViewSettingsManager,
                                      NFDeviceController controller)
    {
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(nfViewSettingsManager);
        ValidationUtils.checkNull(controller);
        // Besides being non-null, the controller has to be an NFController instance, or checkType
        // rejects it.
        ValidationUtils.checkType(NFController.class, controller);
        this.timeService = timeService;
        this.monitorModel = monitorModel;
        this.nfViewSettingsManager = nfViewSettingsManager;
        this.controller = controller;
    }

    @Override
    public void deviceConfigEvent(DeviceConfigEvent deviceConfigEvent)
    {
        // Only settings-changed events whose serial matches this controller's device are handled;
        // other events are ignored.
        if (deviceConfigEvent.getType() == DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED &&
                controller.getDeviceSerial().equals(deviceConfigEvent.getSerial()))
        {
            // Nothing happens unless the polling state actually changed, so unrelated settings
            // edits neither restart nor stop polling.
            boolean isStateChanged = NFStatusStateUtils.isNetflowPollingStateChanged(deviceConfigEvent);

            if (isStateChanged)
            {
                boolean isNetFlowPollingEffectivelyEnabled = NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(deviceConfigEvent);

                if (isNetFlowPollingEffectivelyEnabled)
                    startPolling(deviceConfigEvent);
                else
                {
                    // Sends the empty-data request before stopping, so it goes out while the
                    // device still has the selected interfaces from this event.
                    fireEmptyDataRequest(deviceConfigEvent);
                    stopPolling(deviceConfigEvent);
                }
            }
        }
    }

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent event)
    {
        // Each single event is checked again against the serial in deviceConfigEvent, so events
        // for other devices in the bulk are dropped there.
        if (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED &&
                event.getSerials().contains(controller.getDeviceSerial()))
        {
            for (DeviceConfigEvent evt : event.getSingleDeviceConfigEvents())
            {
                deviceConfigEvent(evt);
            }
        }
    }

    private void fireEmptyDataRequest(DeviceConfigEvent event)
    {
        DeviceInfoRequestParameters infoParams = new DeviceInfoRequestParameters(event.getSerial());
        NFDeviceViewEmptyRequest emptyRequest = new NFDeviceViewEmptyRequest(getClass(), NFCommands.DEVICE_VIEW_EMPTY, infoParams,
                true, "", timeService.getCurrentTimeMillis());
        Set<String> selectedInterfaceNames = event.getDeviceSettings().getSelectedInterfaceNames();
        InterfaceInfoMap infoMap = getSelectedInterfaces(selectedInterfaceNames);
        emptyRequest.setSelectedInterfaceMap(infoMap);
        // The command id is not tracked, so the following stopPolling does not cancel it.
        controller.executeAsync(emptyRequest);
    }

    private void startPolling(DeviceConfigEvent deviceConfigEvent)
    {
        // Builds its parameters from the event's device info, so the event has to carry a device
        // info with an address.
        DeviceInfoRequestParameters params = new DeviceInfoRequestParameters(deviceConfigEvent.getSerial(),
                deviceConfigEvent.getDeviceInfo().getSystemName(), deviceConfigEvent.getDeviceInfo().getAddress().format());
        NFDeviceViewEmptyRequest emptyRequest = new NFDeviceViewEmptyRequest(getClass(),
                NFCommands.DEVICE_VIEW_EMPTY, params, false, "", timeService.getCurrentTimeMillis());
        // Ids are kept so a later stopPolling can cancel these commands.
        runningCommands.add(controller.executeAsync(emptyRequest));
        NFCommandId refreshDeviceViewInitial = NFViewUtils.refreshDeviceViewInitial(this.getClass(),
                NFViewId.getInstance(NFViewId.Type.DEVICE), nfViewSettingsManager, controller,
                timeService.getCurrentTimeMillis(), 0L, "", false);
        runningCommands.add(refreshDeviceViewInitial);
        NFTimerRequest timerRequest = new NFTimerRequest(this, NFCommands.START_FLOW_TIMER, params);
        // The timer is started synchronously after both asynchronous commands have been sent.
        controller.executeSync(timerRequest);
    }

    /**
     * Builds copies holding only name, IP address and subnet mask, keyed by the router model's
     * interface index. A missing router model or interface map gives an empty map.
     */
    private InterfaceInfoMap getSelectedInterfaces(Set<String> selectedInterfaces)
    {
        RouterMonitorModel routerModel = monitorModel.getRouter(controller.getDeviceSerial());
        HashMap<Integer, InterfaceInfo> selectedInterfaceInfoMap = new HashMap<Integer, InterfaceInfo>();
        if (routerModel != null && routerModel.getInterfaceInfoMap() != null)
        {
            for (Map.Entry<Integer, ? extends InterfaceInfo> entry : routerModel.getInterfaceInfoMap().entrySet())
            {
                // Keep only the interfaces whose names are among the selected ones
                for (String interfaceName : selectedInterfaces)
                {
                    if (entry.getValue().getInterfaceName().equals(interfaceName))
                    {
                        InterfaceInfo info = entry.getValue();
                        InterfaceInfo selectedInfo = new InterfaceInfo(info.getInterfaceName(), info.getIpAddress(), info.getSubnetMask());
                        selectedInterfaceInfoMap.put(entry.getKey(), selectedInfo);
                    }
                }
            }
        }

        return new InterfaceInfoMap(selectedInterfaceInfoMap);
    }

    /**
     * Stops the timer first, then cancels each tracked command; clearing afterwards keeps a later
     * start from cancelling stale ids again.
     */
    private void stopPolling(DeviceConfigEvent event)
    {
        NFRequest timerRequest = new NFRequest(this, NFCommands.STOP_FLOW_TIMER);
        controller.executeSync(timerRequest);
        for (NFCommandId id : runningCommands)
        {
            controller.cancelCommand(id);
        }
        runningCommands.clear();
    }
}
