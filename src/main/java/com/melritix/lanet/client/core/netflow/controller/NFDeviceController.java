/*
 * Extends the per-device controller with read access to the device state snapshot, to cached net
 * flow entries looked up by view and entry id, to the last cached data end timestamp per view, and
 * to the latest command id for a command name.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceStateSnapshot;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.UUID;

public interface NFDeviceController extends NFController {
    NFDeviceStateSnapshot getDeviceState();

    NetFlowEntry getCachedNetFlowEntry(final NFViewId viewId, final UUID netflowEntryId);

    Long getLastCachedDataEndTimestamp(final NFViewId viewId);

    NFCommandId getLatestCommandId(final NFCommands commandName);
}
