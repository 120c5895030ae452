/*
 * Drives one device's flow view on top of the shared controller base. Requests that
 * NFViewUtils.isTimerRequest accepts are handled here against a local timer list, and every other
 * request goes to the superclass. Async dispatches are recorded per command type so callers can
 * ask for the newest id of a type, and cancelling all commands also stops the timer. The
 * constructor creates the DEVICE cache in the model. The read methods return the device state,
 * single cached flows, and the end time of the newest cached data for a view.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommand;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.command.factory.NFCommandFactory;
import com.melritix.lanet.client.core.netflow.model.NFDeviceCacheModel;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheKey;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceState;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceStateSnapshot;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.util.pubsub.Command;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;

public class NFDeviceControllerImpl extends NFControllerImpl<NFModel> implements NFDeviceController {
    /**
     * Holds at most one timer, because each START_FLOW_TIMER cancels and removes every earlier
     * entry before adding its own. Like latestCommandIds, it is accessed under its own lock.
     */
    @GuardedBy("timerCommands")
    private final List<Command<?>> timerCommands = new ArrayList<>();
    /**
     * One entry per command type, holding the id returned by the most recent async dispatch of
     * that type; a later dispatch of the same type overwrites it. Timer requests are never
     * recorded here.
     */
    @GuardedBy("latestCommandIds")
    private final EnumMap<NFCommands, NFCommandId> latestCommandIds = new EnumMap<>(NFCommands.class);

    public NFDeviceControllerImpl(DeviceSerial deviceSerial, NFModel model,
            NFCommandFactory<? extends NFController, NFModel, NFRequest> commandFactory) {
        super(deviceSerial, model, commandFactory);
        ValidationUtils.checkNull(deviceSerial);

        // getLastCachedDataEndTimestamp builds a key of this same DEVICE type when asked about a
        // DEVICE view, so that view reads this cache.
        NFCacheTypeKey cacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.DEVICE);
        getModel().createCache(cacheTypeKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Void executeSync(NFRequest request) {
        if (NFViewUtils.isTimerRequest(request)) {
            processTimerRequest(request);
        } else {
            super.executeSync(request);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public NFCommandId executeAsync(NFRequest request) {
        if (NFViewUtils.isTimerRequest(request)) {
            processTimerRequest(request);
            // The id is random and new on every call, carries the request's type and is not
            // stored, so getLatestCommandId never returns it.
            return new NFCommandId(UUID.randomUUID(), request.getType());
        }
        NFCommandId commandId;
        // Dispatch and record happen under one lock, so two concurrent dispatches of the same type
        // cannot record their ids out of order, and getLatestCommandId sees either both steps or
        // neither.
        synchronized (latestCommandIds) {
            commandId = super.executeAsync(request);
            latestCommandIds.put(commandId.getType(), commandId);
        }
        return commandId;
    }

    @Override
    public void cancelAllCommands() {
        super.cancelAllCommands();
        stopTimers();
    }

    private void stopTimers() {
        synchronized (timerCommands) {
            // Loops over a copy because removing from the list being iterated would throw
            // ConcurrentModificationException. When called from processTimerRequest, the monitor
            // is already held and is simply re-entered.
            for (Command<?> timerCommand : new ArrayList<>(timerCommands)) {
                timerCommand.cancel();
                timerCommands.remove(timerCommand);
            }
        }
    }

    private void processTimerRequest(NFRequest request) {
        NFCommands commandType = request.getType();
        // The lock is held for the whole switch, including the new timer's execute(). A concurrent
        // start or stop therefore waits until the old timers are cancelled and the new one is
        // registered.
        synchronized (timerCommands) {
        switch (commandType) {
        case START_FLOW_TIMER:
            // The new command is built before the old timer is cancelled and registered before it
            // executes, so a stop request that gets the lock afterwards finds and cancels it.
            NFCommand timerCommand = getInstance(getModel(), request);
            stopTimers();
            timerCommands.add(timerCommand);
            timerCommand.execute();
            break;
        case STOP_FLOW_TIMER:
            stopTimers();
            break;
        // Other types that pass isTimerRequest fall through with no effect.
        default:
            break;
        }
        }
    }

    @Override
    public NFDeviceStateSnapshot getDeviceState() {
        NFDeviceState deviceState = getModel().getDeviceState(getDeviceSerial());
        return new NFDeviceStateSnapshot(deviceState);
    }

    @Override
    public NetFlowEntry getCachedNetFlowEntry(NFViewId viewId, UUID flowUuid) {
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(flowUuid);

        return NFDisplayFilterCommandHelper.extractNetFlowEntryFromModel(viewId, getModel(), flowUuid);
    }

    /**
     * Maps a view's type to the cache type that holds its data. Any view type other than DEVICE,
     * INTERFACE and HISTORICAL_PLAYBACK yields null.
     */
    private NFCacheType getCacheTypeFromView(NFViewId viewId) {
        switch (viewId.getType()) {
        case DEVICE:
            return NFCacheType.DEVICE;
        case INTERFACE:
            return NFCacheType.INTERFACE;
        case HISTORICAL_PLAYBACK:
            return NFCacheType.PLAYBACK_DEVICE;
        default:
            return null;
        }
    }

    @Override
    public Long getLastCachedDataEndTimestamp(NFViewId viewId) {
        NFCacheType cacheType = getCacheTypeFromView(viewId);
        if (cacheType == null) {
            return null;
        } else {
            NFCacheTypeKey cacheTypeKey = new NFBasicCacheTypeKey(cacheType);
            NFDeviceCacheModel cacheModel = getModel().getDeviceCacheModel(cacheTypeKey);
            if (cacheModel == null || cacheModel.isEmpty()) {
                return null;
            } else {
                NFDeviceCacheKey cacheKey = cacheModel.getLatestKey();
                return cacheKey != null ? cacheKey.getEndTime() : null;
            }
        }
    }

    @Override
    public NFCommandId getLatestCommandId(NFCommands commandType) {
        synchronized (latestCommandIds) {
            return latestCommandIds.get(commandType);
        }
    }
}
