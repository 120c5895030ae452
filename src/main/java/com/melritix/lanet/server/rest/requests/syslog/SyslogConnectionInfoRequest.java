/*
 * Holds syslog connection settings sent to the REST layer, created by Jackson through the
 * annotated constructor and immutable afterwards. Unlike the SSO request, no argument is checked:
 * each value is stored exactly as received, and the getters return it. The three format values use
 * types nested in SyslogNotifierConfig, and facility and protocol come from the syslog commons
 * package.
 */
package com.melritix.lanet.server.rest.requests.syslog;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.syslog.SyslogFacility;
import com.melritix.lanet.commons.syslog.SyslogProtocol;

import net.jcip.annotations.Immutable;

@Immutable
public final class SyslogConnectionInfoRequest {

    /**
     * This is a primitive, so a body without engineerConsoleEnable gives false here rather than
     * null.
     */
    private final boolean engineerConsoleEnable;
    private final SyslogFacility syslogFacility;
    private final SyslogProtocol syslogProtocol;
    /**
     * This is a primitive int, so an absent port gives 0. No range check is made, so a value such
     * as 70000 is stored as given.
     */
    private final int syslogPort;
    /**
     * The reference-typed fields can be null when their property is absent, because the
     * constructor does not check them.
     */
    private final String syslogAddress;
    private final String appName;
    private final SyslogNotifierConfig.HostnameFormat hostNameFormat;
    private final SyslogNotifierConfig.TimestampFormat timeStampFormat;
    private final SyslogNotifierConfig.ProcessIdFormat processIdFormat;

    /**
     * The JSON names match the getter names, except that the boolean getter uses the is prefix.
     */
    @JsonCreator
    public SyslogConnectionInfoRequest(@JsonProperty("engineerConsoleEnable")boolean engineerConsoleEnable,
                                       @JsonProperty("syslogFacility")SyslogFacility syslogFacility,
                                       @JsonProperty("syslogProtocol")SyslogProtocol syslogProtocol,
                                       @JsonProperty("syslogPort")int syslogPort,
                                       @JsonProperty("syslogAddress")String syslogAddress,
                                       @JsonProperty("appName")String appName,
                                       @JsonProperty("hostNameFormat")SyslogNotifierConfig.HostnameFormat hostNameFormat,
                                       @JsonProperty("timeStampFormat")SyslogNotifierConfig.TimestampFormat timeStampFormat,
                                       @JsonProperty("processIdFormat")SyslogNotifierConfig.ProcessIdFormat processIdFormat) {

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

    public boolean isEngineerConsoleEnable(){
        return engineerConsoleEnable;
    }

    public SyslogFacility getSyslogFacility(){
        return syslogFacility;
    }

    public SyslogProtocol getSyslogProtocol(){
        return syslogProtocol;
    }

    public int getSyslogPort(){
        return syslogPort;
    }

    public String getSyslogAddress(){
        return syslogAddress;
    }

    public String getAppName(){
        return appName;
    }

    public SyslogNotifierConfig.HostnameFormat getHostNameFormat(){
        return hostNameFormat;
    }

    public SyslogNotifierConfig.TimestampFormat getTimeStampFormat(){
        return timeStampFormat;
    }

    public SyslogNotifierConfig.ProcessIdFormat getProcessIdFormat(){
        return processIdFormat;
    }
}
