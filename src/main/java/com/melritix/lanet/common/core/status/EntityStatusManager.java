package com.melritix.lanet.common.core.status;

import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;

import java.util.Set;

/**
 * The entity status manager provides abstract methods for calculating the statuses of various network entities
 * (such as sites, devices, etc).
 *
 * @see EntityStatusIndicator
 * @see StatusEntityId
 * @see StatusEntityType
 */
public interface EntityStatusManager
{
    /**
     * Queries the current status for the entities of the given type.
     *
     * @param statusEntityType
     *      the type of the {@link StatusEntityId} to query for, must not be {@code null}
     * @param deviceSerials
     *      the collection of device serials to restrict the query to
     * @param timeRange
     *      an object containing the start and end timestamps for which the status query should
     *      be run, must not be {@code null}
     *
     * @return
     *      the status results for the queried entities
     *
     * @throws IllegalArgumentException
     *      if no task is registered for {@code statusEntityType}
     */
    public <T extends StatusEntityId<?>> MultipleEntityStatusResults<T> query(StatusEntityType<T> statusEntityType, Set<DeviceSerial> deviceSerials, TimeRange timeRange);

    /**
     * Closes the entity status manager
     */
    public void close();
}
