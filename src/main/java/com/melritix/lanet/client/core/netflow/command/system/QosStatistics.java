/*
 * Holds QoS statistics for one device over one query time range. Device-wide values are keyed by
 * info element id; per-interface values are nested by direction, then interface id, then info
 * element id. Fields are set only in a constructor: the two-argument form uses empty maps, and the
 * four-argument form wraps every level with CollectionUtils.toImmutableMap. Lookups pass their
 * arguments to ValidationUtils.checkNull and walk the nesting, returning null or false when a
 * level is absent. toString formats the time range through formatter fields shared under the
 * instance lock.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public class QosStatistics {
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so these two instances are used
     * only inside the synchronized getTimeRangeString.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.S");

    private final DeviceSerial deviceSerial;
    private final LongRange queryTimeRange;
    private final Map<InfoElementId, Object> qosDeviceStatsMap;
    private final Map<InterfaceDirection, Map<InterfaceId, Map<InfoElementId, Object>>> qosInterfaceStatsMap;


    public QosStatistics(DeviceSerial deviceSerial, LongRange queryTimeRange) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(queryTimeRange);
        this.deviceSerial = deviceSerial;
        this.queryTimeRange = queryTimeRange;
        // With the shared empty maps, every getter returns null and every has-method returns
        // false.
        this.qosDeviceStatsMap = Collections.EMPTY_MAP;
        this.qosInterfaceStatsMap = Collections.EMPTY_MAP;
    }

    public QosStatistics(DeviceSerial deviceSerial, LongRange queryTimeRange,
                         Map<InfoElementId, Object> qosDeviceStatsMap,
                         Map<InterfaceDirection, Map<InterfaceId, Map<InfoElementId, Object>>> qosInterfaceStatsMap) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(queryTimeRange);
        ValidationUtils.checkNull(qosDeviceStatsMap);
        ValidationUtils.checkNull(qosInterfaceStatsMap);
        this.deviceSerial = deviceSerial;
        this.queryTimeRange = queryTimeRange;
        this.qosDeviceStatsMap = CollectionUtils.toImmutableMap(qosDeviceStatsMap);

        // The outer map and each direction map are copied so their entries can be replaced here
        // without writing into the caller's maps.
        final Map<InterfaceDirection, Map<InterfaceId, Map<InfoElementId, Object>>> qosInterfaceStatsMapCopy = new HashMap<>(qosInterfaceStatsMap);
        // Only setValue is called while iterating, so no entries are added or removed and the
        // iterator stays valid.
        final Iterator<Map.Entry<InterfaceDirection, Map<InterfaceId, Map<InfoElementId, Object>>>> interfaceIterator = qosInterfaceStatsMapCopy.entrySet().iterator();
        while (interfaceIterator.hasNext()) {
            final Map.Entry<InterfaceDirection, Map<InterfaceId, Map<InfoElementId, Object>>> interfaceEntry = interfaceIterator.next();
            // Each direction map is copied too, so the setValue calls below replace values in this
            // copy and not in the caller's nested map.
            final Map<InterfaceId, Map<InfoElementId, Object>> interfaceDirectionMap = new HashMap<>(interfaceEntry.getValue());

            final Iterator<Map.Entry<InterfaceId, Map<InfoElementId, Object>>> ifDirectionIterator = interfaceDirectionMap.entrySet().iterator();
            while (ifDirectionIterator.hasNext()) {
                final Map.Entry<InterfaceId, Map<InfoElementId, Object>> ifDirectionEntry = ifDirectionIterator.next();
                final Map<InfoElementId, Object> interfaceDataMap = ifDirectionEntry.getValue();
                // The innermost map is wrapped first, then its direction map, then the outer map,
                // so every level ends up wrapped.
                ifDirectionEntry.setValue(CollectionUtils.toImmutableMap(interfaceDataMap));
            }
            interfaceEntry.setValue(CollectionUtils.toImmutableMap(interfaceDirectionMap));
        }
        this.qosInterfaceStatsMap = CollectionUtils.toImmutableMap(qosInterfaceStatsMapCopy);
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public LongRange getQueryTimeRange() {
        return queryTimeRange;
    }

    /**
     * A key mapped to null counts as absent, exactly like a missing key.
     */
    public boolean hasQosDeviceStatistic(InfoElementId dataId) {
        ValidationUtils.checkNull(dataId);
        Object value = qosDeviceStatsMap.get(dataId);
        return (value != null);
    }

    public <T> T getQosDeviceStatistic(InfoElementId dataId) {
        ValidationUtils.checkNull(dataId);
        // The cast is unchecked. A wrong T is not caught here; it surfaces as a ClassCastException
        // where the caller uses the result.
        return (T) qosDeviceStatsMap.get(dataId);
    }

    public boolean hasQosInterfaceStatistic(InterfaceId interfaceId,
                                            InterfaceDirection interfaceDirection,
                                            InfoElementId dataId) {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(interfaceDirection);
        ValidationUtils.checkNull(dataId);
        // Direction is looked up first, then interface. If either level is missing, the result is
        // false, which is the same as a missing info element.
        Map<InterfaceId, Map<InfoElementId, Object>> interfaceMap = qosInterfaceStatsMap.get(interfaceDirection);
        if (interfaceMap != null) {
            Map<InfoElementId, Object> infoMap = interfaceMap.get(interfaceId);
            if (infoMap != null) {
                final Object value = infoMap.get(dataId);
                return (value != null);
            }
        }
        return false;
    }

    public <T> T getQosInterfaceStatistic(InterfaceId interfaceId,
                                          InterfaceDirection interfaceDirection,
                                          InfoElementId dataId) {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(interfaceDirection);
        ValidationUtils.checkNull(dataId);
        // Mirrors hasQosInterfaceStatistic but returns the stored value. It returns null both when
        // a level is missing and when the stored value is null.
        Map<InterfaceId, Map<InfoElementId, Object>> ifDirectionMap = qosInterfaceStatsMap.get(interfaceDirection);
        if (ifDirectionMap != null) {
            Map<InfoElementId, Object> infoMap = ifDirectionMap.get(interfaceId);
            if (infoMap != null) {
                return (T) infoMap.get(dataId);
            }
        }
        return null;
    }


    /**
     * A range prints its start as full date and time, and its end as time of day only, joined by "
     * - ". A single point prints its full date and time. Synchronizing on the instance keeps
     * concurrent toString calls from sharing a formatter at once.
     */
    private synchronized String getTimeRangeString(LongRange timeRange) {
        if (timeRange.isRange()) {
            return dateFormat.format(timeRange.getStart()) + " - " + timeFormat.format(timeRange.getEnd());
        } else {
            return dateFormat.format(timeRange.getValue());
        }
    }

    @Override
    public String toString() {
        // The maps print through their own toString, so the output includes every stored
        // statistic.
        return getClass().getSimpleName() + "[deviceSerial=" + getDeviceSerial().getSerialString() +
                ", queryTimeRange=" + getTimeRangeString(queryTimeRange) +
                ", qosDeviceStatsMap=" + qosDeviceStatsMap +
                ", qosInterfaceStatsMap=" + qosInterfaceStatsMap +
                "]";
    }

}
