/*
 * Builds predicates over Influx records that keep a record when its local or remote side is one of
 * a given set of interfaces. That side is a device serial and an interface name read from two
 * record fields. Both public factories delegate to one private builder and differ only in the
 * field keys they pass.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;

import java.util.Collection;
import java.util.function.Predicate;

public class BfdInfluxRecordFilters {

    public static Predicate<InfluxRecord> createLocalInterfacesFilter(Collection<InterfaceEntityId> interfaces) {
        ValidationUtils.checkNull(interfaces);
        return createInterfacesFilter("localDeviceSerial", "localInterfaceName", interfaces);
    }

    public static Predicate<InfluxRecord> createRemoteInterfacesFilter(Collection<InterfaceEntityId> interfaces) {
        ValidationUtils.checkNull(interfaces);
        return createInterfacesFilter("remoteDeviceSerial", "remoteInterfaceName", interfaces);
    }

    private static Predicate<InfluxRecord> createInterfacesFilter(String serialKey, String interfaceKey, Collection<InterfaceEntityId> interfaces) {
        ValidationUtils.checkNull(serialKey);
        ValidationUtils.checkNull(interfaceKey);
        ValidationUtils.checkNull(interfaces);
        // An empty collection means no restriction, so every record passes rather than none.
        if (interfaces.isEmpty()) {
            return influxRecord -> true;
        }

        // Converted to a set once, so each record test is a single lookup instead of a scan of the
        // caller's collection.
        ImmutableSet<InterfaceEntityId> matchingInterfaces = CollectionUtils.toImmutableSet(interfaces);
        return influxRecord -> {
            try {
                String serialString = influxRecord.getString(serialKey);
                String interfaceName = influxRecord.getString(interfaceKey);
                // A record missing either field cannot match any interface, so it is rejected
                // before an id is built from null.
                if (serialString == null || interfaceName == null) {
                    return false;
                }
                // Matching relies on InterfaceEntityId equality, so both the serial and the name
                // must equal those of a listed entry.
                InterfaceEntityId influxInterface = new InterfaceEntityId(new DeviceSerial(serialString), interfaceName);
                return matchingInterfaces.contains(influxInterface);
            } catch (InfluxException e) {
                return false;
            }
        };
    }


}
