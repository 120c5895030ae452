/*
 * Turns a numeric log-operation code into its display name. A value wrapped in
 * FFDefaultIntegerValue or a plain Integer is looked up in the nested enum's id-to-name map. Null,
 * any other type, or a code with no enum constant yields "-". The enum builds that map once when
 * it is first initialized, so each call is only a map read.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class BarracudaLogOpDisplayFormatter implements DisplayFormatter {

    @Override
    public String getDisplayString(Object value, Locale locale) {
        if (value != null) {
            if (value instanceof FFDefaultIntegerValue) {
                final FFDefaultIntegerValue integerValue = (FFDefaultIntegerValue) value;
                // Example: a raw code of 0x0B, i.e. 11, maps to "Operation"; 29 has no constant,
                // so the lookup returns null and "-" is shown.
                final String logOpDisplayName = LogOp.getLogOpDisplayName(integerValue.getRawValue());

                return (logOpDisplayName != null ? logOpDisplayName : "-");
            } else if (value instanceof Integer) {
                final Integer integerValue = (Integer) value;
                // The Integer is unboxed for the int parameter of the lookup; it cannot be null
                // here because value was checked above.
                final String logOpDisplayName = LogOp.getLogOpDisplayName(integerValue);

                return (logOpDisplayName != null ? logOpDisplayName : "-");
            }
        }

        return "-";
    }

    /**
     * enumeration of log operations
     */
    enum LogOp {
        UNKNOWN(0x00, "Unknown"), ALLOW(0x01, "Allow"), LOCAL_ALLOW(0x02, "Local Allow"), BLOCK(0x03, "Block"),
        LOCAL_BLOCK(0x04, "Local Block"), REMOVE(0x05, "Remove"), LOCAL_REMOVE(0x06, "Local Remove"),
        DROP(0x07, "Drop"), TERMINATE(0x08, "Terminate"), LOCAL_TERMINATE(0x09, "Local Terminate"),
        CHANGE(0x0A, "Change"), OPERATION(0x0B, "Operation"), STARTUP(0x0C, "Startup"),
        CONFIGURATION(0x0D, "Configuration"), RULE(0x0E, "Rule"), STATE(0x0F, "State"),
        LOCAL_STATE(0x10, "Local State"), PROCESS(0x11, "Process"), ADMIN_ACTION(0x12, "Admin Action"),
        DENY(0x13, "Deny"), LOCAL_DENY(0x14, "Local Deny"), SECURITY_EVENT(0x15, "Security Event"), SYNC(0x16, "Sync"),
        FAIL(0x17, "Fail"), LOCAL_FAIL(0x18, "Local Fail"), ARP(0x19, "ARP"), DETECT(0x1A, "Detect"),
        LOCAL_DETECT(0x1B, "Local Detect"), INTERMEDIATE_REPORT(0x1C, "Intermediate Report"),
        ;

        private final int id;
        private final String displayName;
        /**
         * Filled by the static block after every constant exists; Collectors.toMap throws on a
         * repeated key, so two constants sharing an id would make the enum fail to initialize.
         */
        private static final Map<Integer, String> LOG_OP_DISPLAY_MAPPING;

        static {
            LOG_OP_DISPLAY_MAPPING =
                    Arrays.asList(LogOp.values()).stream().collect(Collectors.toMap(logOp -> logOp.id, logOp -> logOp.displayName));
        }

        LogOp(int id, String displayName) {
            ValidationUtils.checkEmptyString(displayName);
            this.id = id;
            this.displayName = displayName;
        }

        public static String getLogOpDisplayName(int id) {
            return LOG_OP_DISPLAY_MAPPING.get(id);
        }
    }

}
