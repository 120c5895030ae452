package com.melritix.lanet.common.core.status;

import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;

import java.util.List;
import java.util.Set;

/**
 * Unlike EntityStatusManager.query, which returns one results object for the type, this returns a
 * list of results for the requested entity type.
 */
public interface EntityStatusDistributionManager
{
    /**
     * Returns a status breakdown for an entity type
     *
     * @param statusEntityType
     *      the type of the parent entity
     * @param deviceSerials
     *      the set of device serials to restrict the query to
     * @param timeRange
     *      the time range for the query
     * @return
     *      a list of status results
     */
    public <T extends StatusEntityId<?>> List<MultipleEntityStatusResults<T>> query(StatusEntityType<T> statusEntityType, Set<DeviceSerial> deviceSerials, TimeRange timeRange);
}
