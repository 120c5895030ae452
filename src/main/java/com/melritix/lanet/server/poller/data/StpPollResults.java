/*
 * Immutable snapshot of one spanning-tree poll: the poll time plus per-VLAN results keyed by VLAN
 * index. The constructor copies the given map into an insertion-ordered, read-only map, and a null
 * or empty map becomes the shared empty map. A shared empty instance with time zero stands for "no
 * poll yet".
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.server.core.snmp.queries.DeviceStpSnmpQueries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class StpPollResults {

    private static final StpPollResults EMPTY_INSTANCE = new StpPollResults(0L, Collections.<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>>emptyMap());

    private final long pollTime;
    private final Map<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>> vlanPollResultsMap;

    public StpPollResults(long pollTime, Map<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>> vlanPollResultsMap) {
        this.pollTime = pollTime;
        // Null and empty input are stored the same way, so getVlanPollResultsMap never returns
        // null.
        if (vlanPollResultsMap == null || vlanPollResultsMap.isEmpty()) {
            this.vlanPollResultsMap = Collections.emptyMap();
        } else {
            // The copy keeps the caller's iteration order, which the change check and struct
            // emission rely on for VLAN ordering.
            this.vlanPollResultsMap = Collections.unmodifiableMap(new LinkedHashMap<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>>(vlanPollResultsMap));
        }
    }

    public static StpPollResults getEmptyInstance() {
        return EMPTY_INSTANCE;
    }

    public boolean isEmptyInstance() {
        // Tests content, not identity: any instance with time zero and no VLANs reports true.
        return pollTime == 0L && vlanPollResultsMap.isEmpty();
    }

    public long getPollTime() {
        return pollTime;
    }

    public Map<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>> getVlanPollResultsMap() {
        return vlanPollResultsMap;
    }

    @Override
    public String toString() {
        return "StpPollResults[pollTime="
                + NFResources.getFormattedDateTime(getPollTime())
                + ", vlanPollResultsMap="
                + getVlanPollResultsMap() + ']';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass, so an instance is never equal to a subclass instance.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StpPollResults other = (StpPollResults) obj;
        return (getPollTime() == other.getPollTime())
                && getVlanPollResultsMap().equals(other.getVlanPollResultsMap());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit time into an int by XORing its high and low halves, as Long.hashCode
        // does.
        hash = 59 * hash + (int) (this.pollTime ^ (this.pollTime >>> 32));
        hash = 59 * hash + Objects.hashCode(this.vlanPollResultsMap);
        return hash;
    }


}
