/*
 * Response carrying the syslog connection settings: the engineer console flag, facility, protocol,
 * port, address, app name, and the hostname, timestamp and process id formats. Each field has an
 * explicit @JsonProperty name that Jackson uses when writing it, and the constructor stores all
 * nine values unchecked.
 */
package com.melritix.lanet.server.rest.responses.syslog;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.syslog.SyslogFacility;
import com.melritix.lanet.commons.syslog.SyslogProtocol;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import net.jcip.annotations.Immutable;

@Immutable
public final class SyslogConnectionInfoResponse extends MetadataWrappedResponse {
    @JsonProperty("engineerConsoleEnable")
    private final boolean engineerConsoleEnable;

    @JsonProperty("syslogFacility")
    private final SyslogFacility syslogFacility;

    @JsonProperty("syslogProtocol")
    private final SyslogProtocol syslogProtocol;

    /**
     * A plain int with no range check, so a value outside 0 to 65535 passes through unchanged.
     */
    @JsonProperty("syslogPort")
    private final int syslogPort;

    /**
     * ALWAYS keeps the key even when the address is null, so clients receive syslogAddress as an
     * explicit null instead of a missing key, whatever inclusion default applies elsewhere.
     */
    @JsonProperty("syslogAddress")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private final String syslogAddress;

    /**
     * Same rule as syslogAddress: a null appName is written as an explicit null.
     */
    @JsonProperty("appName")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private final String appName;

    /**
     * The three format fields have no ALWAYS rule, so whether a null one appears depends on the
     * class-level or mapper inclusion setting.
     */
    @JsonProperty("hostNameFormat")
    private final SyslogNotifierConfig.HostnameFormat hostNameFormat;

    @JsonProperty("timeStampFormat")
    private final SyslogNotifierConfig.TimestampFormat timeStampFormat;

    @JsonProperty("processIdFormat")
    private final SyslogNotifierConfig.ProcessIdFormat processIdFormat;

    public SyslogConnectionInfoResponse(
            final boolean engineerConsoleEnable,
            final SyslogFacility syslogFacility,
            final SyslogProtocol syslogProtocol,
            final int syslogPort,
            final String syslogAddress,
            final String appName,
            final SyslogNotifierConfig.HostnameFormat hostNameFormat,
            final SyslogNotifierConfig.TimestampFormat timeStampFormat,
            final SyslogNotifierConfig.ProcessIdFormat processIdFormat
    ) {
        this.engineerConsoleEnable = engineerConsoleEnable;
        this.syslogFacility = syslogFacility;
        this.syslogProtocol = syslogProtocol;
        this.syslogPort = syslogPort;
        this.syslogAddress = syslogAddress;
        this.appName = appName;
        this.hostNameFormat = hostNameFormat;
        this.timeStampFormat = timeStampFormat;
        this.processIdFormat = processIdFormat;
    }

    public boolean isEngineerConsoleEnable() {
        return engineerConsoleEnable;
    }

    public SyslogFacility getSyslogFacility() {
        return syslogFacility;
    }

    public SyslogProtocol getSyslogProtocol() {
        return syslogProtocol;
    }

    public int getSyslogPort() {
        return syslogPort;
    }

    public String getSyslogAddress() {
        return syslogAddress;
    }

    public String getAppName() {
        return appName;
    }

    public SyslogNotifierConfig.HostnameFormat getHostNameFormat() {
        return hostNameFormat;
    }

    public SyslogNotifierConfig.TimestampFormat getTimeStampFormat() {
        return timeStampFormat;
    }

    public SyslogNotifierConfig.ProcessIdFormat getProcessIdFormat() {
        return processIdFormat;
    }
}
