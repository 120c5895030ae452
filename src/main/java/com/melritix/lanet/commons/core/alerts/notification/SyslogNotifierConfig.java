/*
 * Holds the settings for sending alert notifications to a syslog server as an immutable value. It
 * covers whether sending is on, the server address and port, the transport protocol, the
 * application name, how the process id, timestamp and hostname fields are formatted, and the
 * facility. Each setX method returns a new instance with one field replaced and the rest copied,
 * so a change is made by chaining calls from DEFAULT_SYSLOG_CONFIG or another instance and keeping
 * the final result. equals and hashCode cover all nine fields, and the three nested enums give
 * each format choice a display label.
 */
package com.melritix.lanet.commons.core.alerts.notification;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.syslog.SyslogFacility;
import com.melritix.lanet.commons.syslog.SyslogProtocol;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class SyslogNotifierConfig implements NotifierConfig, Serializable {

    private final boolean enabled;
    private final String appName;
    private final int port;
    private final String serverAddress;
    private final SyslogProtocol protocol;
    /**
     * Backs getProcessIdFormat and setProcessIdFormat.
     */
    private final ProcessIdFormat processId;
    private final TimestampFormat timestampFormat;
    private final HostnameFormat hostnameFormat;
    private final SyslogFacility facility;

    /**
     * Starting point for new configs: disabled, empty server address, port 514 (the standard
     * syslog port), UDP, a fixed application name, device-hostname process id, UTC timestamps,
     * plain hostname and facility LOCAL0. Arguments follow the constructor's parameter order, so
     * the empty string is the server address and the percent-prefixed literal is the app name.
     */
    public static final SyslogNotifierConfig DEFAULT_SYSLOG_CONFIG = new SyslogNotifierConfig(
            false,
            "",
            514,
            SyslogProtocol.UDP,
            "%LIVEACTION",
            ProcessIdFormat.DEVICE_HOSTNAME,
            TimestampFormat.UTC,
            HostnameFormat.HOSTNAME,
            SyslogFacility.LOCAL0
    );

    /**
     * No argument is checked, so null strings or enums are stored as given. The parameter order
     * (server address before port, app name after protocol) differs from the field order, so
     * callers must follow this signature, not the field list.
     */
    public SyslogNotifierConfig(boolean enabled, String serverAddress, int port, SyslogProtocol protocol,
                         String appName, ProcessIdFormat processId, TimestampFormat timestampFormat,
                         HostnameFormat hostnameFormat, SyslogFacility facility) {
        this.enabled = enabled;
        this.serverAddress = serverAddress;
        this.port = port;
        this.protocol = protocol;
        this.appName = appName;
        this.processId = processId;
        this.timestampFormat = timestampFormat;
        this.hostnameFormat = hostnameFormat;
        this.facility = facility;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Like every setter here, this leaves the receiver unchanged and returns a copy; calling it
     * without keeping the return value has no effect.
     */
    public SyslogNotifierConfig setEnabled(boolean enabled) {
        return new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processId, timestampFormat, hostnameFormat, facility);
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public SyslogNotifierConfig setServerAddress(String serverAddress) {
        return new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processId, timestampFormat, hostnameFormat, facility);
    }

    public int getPort() {
        return port;
    }

    public SyslogNotifierConfig setPort(int port) {
        return new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processId, timestampFormat, hostnameFormat, facility);
    }

    public SyslogProtocol getProtocol() {
        return protocol;
    }

    public SyslogNotifierConfig setProtocol(SyslogProtocol protocol) {
        return new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processId, timestampFormat, hostnameFormat, facility);
    }

    public String getAppName() {
        return appName;
    }

    public SyslogNotifierConfig setAppName(String appName) {
        return new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processId, timestampFormat, hostnameFormat, facility);
    }

    public ProcessIdFormat getProcessIdFormat() {
        return processId;
    }

    public SyslogNotifierConfig setProcessIdFormat(ProcessIdFormat processIdFormat) {
        return new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processIdFormat, timestampFormat, hostnameFormat, facility);
    }

    public TimestampFormat getTimestampFormat() {
        return timestampFormat;
    }

    public SyslogNotifierConfig setTimestampFormat(TimestampFormat timestampFormat) {
        return new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processId, timestampFormat, hostnameFormat, facility);
    }

    public HostnameFormat getHostnameFormat() {
        return hostnameFormat;
    }

    public SyslogNotifierConfig setHostnameFormat(HostnameFormat hostnameFormat) {
        return new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processId, timestampFormat, hostnameFormat, facility);
    }

    public SyslogFacility getFacility() {
        return facility;
    }

    public SyslogNotifierConfig setFacility(SyslogFacility facility) {
        return new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processId, timestampFormat, hostnameFormat, facility);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means an instance of a subclass never equals a
        // plain SyslogNotifierConfig.
        if (o == null || getClass() != o.getClass()) return false;
        SyslogNotifierConfig that = (SyslogNotifierConfig) o;
        // Strings go through Objects.equals so null app names or addresses compare without error;
        // enum fields are compared by identity.
        return enabled == that.enabled &&
                port == that.port &&
                Objects.equals(appName, that.appName) &&
                Objects.equals(serverAddress, that.serverAddress) &&
                protocol == that.protocol &&
                processId == that.processId &&
                timestampFormat == that.timestampFormat &&
                hostnameFormat == that.hostnameFormat &&
                facility == that.facility;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal configs get equal hash codes.
        return Objects.hash(enabled, appName, port, serverAddress, protocol, processId, timestampFormat, hostnameFormat, facility);
    }

    /**
     * Timestamp choice; getDisplayName returns the label for presentation, not the constant name.
     */
    public enum TimestampFormat implements Labeled, Serializable {
        LOCALTIME("Local time"),
        UTC("UTC");

        private final String label;

        TimestampFormat(String label) {
            this.label = label;
        }

        @Override
        public String getDisplayName() {
            return label;
        }
    }

    /**
     * Hostname field choice, labelled for display like the other nested enums.
     */
    public enum HostnameFormat implements Labeled, Serializable {
        FQDN("Fully Qualified Domain Name"),
        HOSTNAME("Hostname"),
        IP_ADDRESS("IP address");

        private final String label;

        HostnameFormat(String label) {
            this.label = label;
        }

        @Override
        public String getDisplayName() {
            return label;
        }
    }

    /**
     * Choice of what the process id field carries, with display labels.
     */
    public enum ProcessIdFormat implements Labeled, Serializable {
        DEVICE_HOSTNAME("Device host name"),
        DEVICE_ADDRESS("Device IP address");

        private final String label;

        ProcessIdFormat(String label) {
            this.label = label;
        }

        @Override
        public String getDisplayName() {
            return label;
        }
    }
}
