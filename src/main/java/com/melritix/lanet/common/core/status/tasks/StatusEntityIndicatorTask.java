/*
 * Shared contract for tasks that produce one status result per entity of type T from enabled alert
 * types, device serials and a time range.
 */
package com.melritix.lanet.common.core.status.tasks;

import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.Set;

public interface StatusEntityIndicatorTask<T extends StatusEntityId<?>> {
    /**
     * The interface and site tasks pass each argument to ValidationUtils.checkNull first, and the
     * site task may return several results with the same ID.
     */
    public MultipleEntityStatusResults<T> query(Set<AlertIdentifierType> enabledAlertTypes, Set<DeviceSerial> deviceSerials, TimeRange timeRange);
}
