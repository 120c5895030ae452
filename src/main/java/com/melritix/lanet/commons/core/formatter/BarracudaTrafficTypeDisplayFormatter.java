/*
 * Maps a numeric traffic-type code to a readable name. FFDefaultIntegerValue and Integer inputs
 * are resolved through the nested enum's id-to-name map, which its static initializer builds once.
 * Null, other types and codes outside the four defined ids yield "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class BarracudaTrafficTypeDisplayFormatter implements DisplayFormatter {

    @Override
    public String getDisplayString(Object value, Locale locale) {
        if (value != null) {
            if (value instanceof FFDefaultIntegerValue) {
                final FFDefaultIntegerValue integerValue = (FFDefaultIntegerValue) value;
                // Example: a raw value of 2 maps to "Local Out"; 4 is not in the map, so the
                // lookup returns null and "-" is returned.
                final String trafficTypeDisplayName = TrafficType.getTrafficTypeDisplayName(integerValue.getRawValue());

                return (trafficTypeDisplayName != null ? trafficTypeDisplayName : "-");
            } else if (value instanceof Integer) {
                final Integer integerValue = (Integer) value;
                final String trafficTypeDisplayName = TrafficType.getTrafficTypeDisplayName(integerValue);

                return (trafficTypeDisplayName != null ? trafficTypeDisplayName : "-");
            }
        }

        return "-";
    }

    /**
     * enumeration of traffic types
     */
    enum TrafficType {
        FORWARDING(0x00, "Forwarding"), LOCAL_IN(0x01, "Local In"), LOCAL_OUT(0x02, "Local Out"), LOOPBACK(0x03, "Loopback");

        private final int id;
        private final String displayName;
        /**
         * Filled by the static block after every constant is constructed; a repeated id would make
         * Collectors.toMap throw, and the enum would then fail to initialize.
         */
        private static final Map<Integer, String> TRAFFIC_TYPE_DISPLAY_NAME_MAP;

        static {
            TRAFFIC_TYPE_DISPLAY_NAME_MAP =
                    Arrays.asList(TrafficType.values()).stream().collect(Collectors.toMap(trafficType -> trafficType.id, trafficType -> trafficType.displayName));
        }

        TrafficType(int id, String displayName) {
            ValidationUtils.checkEmptyString(displayName);
            this.id = id;
            this.displayName = displayName;
        }

        public static String getTrafficTypeDisplayName(int id) {
            return TRAFFIC_TYPE_DISPLAY_NAME_MAP.get(id);
        }
    }
}
