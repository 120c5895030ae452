/*
 * Exposes the SMTP settings of a mail config as JSON under the keys "hostName", "port", "username"
 * and "security". Only the static factory creates instances, and it copies exactly those four
 * values from an SmtpConfig.
 */
package com.melritix.lanet.server.rest.responses.emailer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.email.SmtpConfig;
import com.melritix.lanet.commons.email.SmtpSecurity;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class SmtpSettingsResponse extends MetadataWrappedResponse {

    @JsonProperty("hostName")
    private final String hostName;

    @JsonProperty("port")
    private final int port;

    @JsonProperty("username")
    private final String username;

    /**
     * The Java field is smtpSecurity, but the annotation makes the JSON key "security".
     */
    @JsonProperty("security")
    private final SmtpSecurity smtpSecurity;

    /**
     * Host and security go through checkNull, while username does not and so may be null; port is
     * a primitive int and has no null case.
     */
    private SmtpSettingsResponse(String hostName, int port, String username, SmtpSecurity smtpSecurity) {
        ValidationUtils.checkNull(hostName);
        ValidationUtils.checkNull(smtpSecurity);

        this.hostName = hostName;
        this.port = port;
        this.username = username;
        this.smtpSecurity = smtpSecurity;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public SmtpSecurity getSmtpSecurity() {
        return smtpSecurity;
    }

    /**
     * The config is checked first, then its server address, server port, username and security are
     * passed straight to the private constructor in that order.
     */
    public static SmtpSettingsResponse buildFromSmtpConfig(SmtpConfig smtpConfig) {
        ValidationUtils.checkNull(smtpConfig);

        return new SmtpSettingsResponse(smtpConfig.getServerAddress(), smtpConfig.getServerPort(), smtpConfig.getUsername(), smtpConfig.getSmtpSecurity());
    }
}
