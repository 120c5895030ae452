/*
 * Pairs a ConfigureException with a Reason category whose label supplies the user-facing text.
 * Every constructor funnels into the (cause, reason) one, which substitutes GENERAL for a null
 * reason, so getReason and getUserMessage never return or dereference null. Only the cause is
 * handed to the parent; no message string is passed up.
 */
package com.melritix.lanet.commons.core.deviceconfig.ex;

import com.melritix.commons.util.Labeled;

/**
 * Some badness relating to device configuration occurred.  This exception has an associated {@link Reason}
 * to help inform what went wrong.
 */
public class ConfigException extends ConfigureException {
    /**
     * Failure categories, each fixed to the text returned by getDisplayName; the connection
     * entries come in plain, refused and authentication variants for generic, SNMP, telnet and SSH
     * connections.
     */
    public enum Reason implements Labeled {
        GENERAL ("An unidentified error occurred."),
        PARSE ("An error occurred during parsing."),
        CONNECTION ("An error occurred while communicating with the device."),
        CONNECTION_REFUSED ("Could not communicate with the device: connection refused."),
        CONNECTION_AUTHENTICATION ("Could not communicate with the device: authentication failed."),
        SNMP_CONNECTION ("An error occurred while communicating with the device by SNMP."),
        SNMP_CONNECTION_REFUSED ("Could not contact the device by SNMP: connection refused."),
        SNMP_CONNECTION_AUTHENTICATION ("Could not communicate with the device by SNMP: authentication failed."),
        TELNET_CONNECTION ("An error occurred while communicating with the device by telnet."),
        TELNET_CONNECTION_REFUSED ("Could not contact the device by telnet: connection refused."),
        TELNET_CONNECTION_AUTHENTICATION ("Could not communicate with the device by telnet: authentication failed."),
        SSH_CONNECTION ("An error occurred while communicating with the device by SSH."),
        SSH_CONNECTION_REFUSED ("Could not contact the device by SSH; connection refused."),
        SSH_CONNECTION_AUTHENTICATION ("Could not communicate with the device by SSH: authentication failed.");

        private final String displayName;

        Reason(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Never null after construction, because the main constructor replaces a null argument with
     * GENERAL.
     */
    private final Reason reason;

    public ConfigException() {
        // Both arguments null gives no cause and, through the main constructor, reason GENERAL.
        this(null, null);
    }

    public ConfigException(Throwable cause) {
        this(cause, null);
    }

    public ConfigException(Reason reason) {
        this(null, reason);
    }

    public ConfigException(Throwable cause, Reason reason) {
        // The reason text is not given to the parent; callers reach it through getUserMessage
        // instead.
        super(cause);
        if (reason == null) {
            reason = Reason.GENERAL;
        }
        this.reason = reason;
    }

    public String getUserMessage() {
        // Example: new ConfigException(someCause) has reason GENERAL, so this returns "An
        // unidentified error occurred."
        return reason.getDisplayName();
    }
    
    public Reason getReason() {
        return reason;
    }
}
