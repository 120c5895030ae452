/*
 * Holds the SMTP server settings from a mailer config request. The constructor rejects an empty
 * host name, requires a port and checks that it is in range, then stores the fields. A missing
 * security value is replaced by SmtpSecurity.NONE. Username and password are optional and stored
 * unchecked.
 */
package com.melritix.lanet.server.rest.requests.emailer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.math.IntMath;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.email.SmtpSecurity;

import io.swagger.annotations.ApiModelProperty;

import net.jcip.annotations.Immutable;

@Immutable
public class SmtpSettingsRequest {
    /**
     * Equals 2^16 - 1 = 65535, the highest TCP port; checkedPow would throw on overflow, which
     * cannot happen at 2^16.
     */
    @JsonIgnore
    private static final int MAX_PORT_NUM = IntMath.checkedPow(2, 16) - 1;

    @ApiModelProperty(required = true)
    private final String hostName;

    @ApiModelProperty(required = true)
    private final int port;

    private final String username;

    private final String password;

    private final SmtpSecurity security;

    @JsonCreator
    public SmtpSettingsRequest(@JsonProperty("hostName") String hostName, @JsonProperty("port") Integer port, @JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("security") SmtpSecurity security) {
        ValidationUtils.checkEmptyString(hostName);
        ValidationUtils.checkNull(port);
        // For example, 70000 and -1 fail and throw IllegalArgumentException, while 0 and 65535
        // pass.
        if (!isValidPortNumber(port.intValue()))
            throw new IllegalArgumentException("Port number was out of range");
        this.hostName = hostName;
        this.port = port.intValue();
        this.username = username;
        this.password = password;
        // Defaulting here means getSecurity never returns null, so mapToAppMailerConfig always
        // passes a security mode.
        this.security = (security == null) ? SmtpSecurity.NONE : security;
    }

    public String getHostName() {
        return this.hostName;
    }

    public int getPort() {
        return this.port;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public SmtpSecurity getSecurity() {
        return this.security;
    }

    /**
     * Both bounds are inclusive, so the range is 0 to 65535.
     */
    private static boolean isValidPortNumber(int portNumber) {
        return (portNumber >= 0 && portNumber <= MAX_PORT_NUM);
    }
}
