/*
 * Static helpers that pull typed values from a poll's stat map without throwing. The four getters
 * share one lookup that falls back to an empty string or a zero when the value is unavailable. The
 * two parsers turn a single stat into an IPv4 address or a BGP connection state, and return null
 * when they cannot.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.domain.StatObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatMapUtil {

    private static final Logger LOGGER = LogManager.getLogger();

    public static String getString(Oid key, PollStats stats) {
        return getTypedStatOrDefault(key, stats, String.class, "");
    }

    public static Integer getInteger(Oid key, PollStats stats) {
        return getTypedStatOrDefault(key, stats, Integer.class, 0);
    }

    public static Float getFloat(Oid key, PollStats stats) {
        return getTypedStatOrDefault(key, stats, Float.class, 0f);
    }

    public static Long getLong(Oid key, PollStats stats) {
        return getTypedStatOrDefault(key, stats, Long.class, 0L);
    }

    /**
     * @param statObject the raw stat
     * @return the Ipv4Address of this StatObject, else null if not an Ipv4Address or null
     */
    public static IpAddress parseIpv4Address(StatObject statObject) {
        ValidationUtils.checkNull(statObject);
        Object statValue = statObject.getValue();
        if (statValue != null && statValue instanceof String) {
            final String ipAddressString = (String) statValue;
            try {
                Ipv4Address ipAddress = Ipv4Address.parse(ipAddressString);
                return ipAddress;
            } catch (ParseException e) {
                LOGGER.warn(String.format("Unable to parse string for Ipv4Address %s", ipAddressString));
                return null;
            }
        }
        return null;
    }


    /**
     * Only Long values are mapped: the number is narrowed to int and looked up in
     * BgpConnectionState. A number with no matching state is reported by IllegalArgumentException,
     * logged, and gives null. Any other type, including Integer, gives null without logging.
     */
    public static BgpConnectionState parseBgpConnectionState(StatObject statObject) {
        ValidationUtils.checkNull(statObject);
        Object statValue = statObject.getValue();
        if (statValue != null && statValue instanceof Long) {
            final Long connectionStateNumeric = (Long) statValue;
            try {
                BgpConnectionState connectionState = BgpConnectionState.getEnumForNumericState(connectionStateNumeric.intValue());
                return connectionState;
            } catch (IllegalArgumentException e) {
                LOGGER.warn(String.format("Unable to parse bgpConnectionState. Value %d was out of range.", connectionStateNumeric));
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a value of type of the passed Class for the StatObject keyed by key on the passed PollStats if
     * such a stat exists and can be cast to that type otherwise returns the defaultValue.
     */
    private static <T> T getTypedStatOrDefault(Oid key, PollStats stats, Class<T> clazz, T defaultValue) {
        // The default is returned, with a warning, when the stats report an error, when the key is
        // absent, or when the value is not an instance of clazz. The type check is exact, so a
        // stored Integer read through getLong gives 0L rather than a widened value.
        ValidationUtils.checkAllNull(stats, clazz);
        if (!stats.hasError()) {
            if (!stats.containsKey(key)) {
                LOGGER.warn("stats does not contain key: {}", key);
                return defaultValue;
            }
            Object statObject = stats.get(key).getValue();
            if (clazz.isInstance(statObject)) {
                return clazz.cast(statObject);
            } else {
                LOGGER.warn("Value in map not of type {}", clazz.getSimpleName());
                return defaultValue;
            }
        } else {
            LOGGER.warn("Error getting value from map.");
            return defaultValue;
        }

    }

}
