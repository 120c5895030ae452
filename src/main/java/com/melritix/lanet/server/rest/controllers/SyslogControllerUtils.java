/*
 * Static converters between the REST request/response types for syslog connection info and the
 * SyslogNotifierConfig domain object, used by SyslogController in both directions.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.server.rest.requests.syslog.SyslogConnectionInfoRequest;
import com.melritix.lanet.server.rest.responses.syslog.SyslogConnectionInfoResponse;

public class SyslogControllerUtils {

    /**
     * Arguments are positional and must follow the constructor's order. The request's
     * engineer-console flag goes first and is read back by convertToResponse as isEnabled. Two
     * same-typed fields in swapped positions would compile without error.
     */
    public static SyslogNotifierConfig covertToSyslogConfig(
            SyslogConnectionInfoRequest syslogConnectionInfo) {
        return new SyslogNotifierConfig(
                syslogConnectionInfo.isEngineerConsoleEnable(),
                syslogConnectionInfo.getSyslogAddress(),
                syslogConnectionInfo.getSyslogPort(),
                syslogConnectionInfo.getSyslogProtocol(),
                syslogConnectionInfo.getAppName(),
                syslogConnectionInfo.getProcessIdFormat(),
                syslogConnectionInfo.getTimeStampFormat(),
                syslogConnectionInfo.getHostNameFormat(),
                syslogConnectionInfo.getSyslogFacility());
    }


    /**
     * The argument order here differs from covertToSyslogConfig (facility second, address fifth),
     * so each mapping must be checked against its own constructor.
     */
    public static SyslogConnectionInfoResponse convertToResponse(SyslogNotifierConfig config) {
        return new SyslogConnectionInfoResponse(
                config.isEnabled(),
                config.getFacility(),
                config.getProtocol(),
                config.getPort(),
                config.getServerAddress(),
                config.getAppName(),
                config.getHostnameFormat(),
                config.getTimestampFormat(),
                config.getProcessIdFormat());
    }
}
