/*
 * Ad hoc CLI credentials given directly in a request: port, connection type, username, password
 * and an optional enable password. The type string is validated and turned into an enum when the
 * object is created.
 */
package com.melritix.lanet.server.rest.requests.cli;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.cli.CliConnectionType;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

@Immutable
public class AdhocCliConnectionSettingsRequest implements CliConnectionSettingsRequest {
    private final int port;
    private final CliConnectionType type;
    private final String username;
    private final String password;
    private final String enablePassword;

    @JsonCreator
    public AdhocCliConnectionSettingsRequest(
            @JsonProperty("port") final int port,
            @JsonProperty("type") final String type,
            @JsonProperty("username") final String username,
            @JsonProperty("password") final String password,
            @JsonProperty("enablePassword") final String enablePassword) {
        // The type is checked before parseConnectionType is reached, where a null would fail on
        // toUpperCase.
        ValidationUtils.checkNull(type);
        ValidationUtils.checkEmptyString(username);
        // The enable password gets no check, unlike the username and password.
        ValidationUtils.checkEmptyString(password);

        this.port = port;
        // Only the parsed enum is kept. The original string is not retained.
        this.type = parseConnectionType(type);
        this.username = username;
        this.password = password;
        this.enablePassword = enablePassword;
    }

    public int getPort() {
        return port;
    }

    public CliConnectionType getType() {
        return type;
    }

    public String getPassword() {
        return password;
    }

    /**
     * May be null, since the constructor accepts a missing enable password.
     */
    @Nullable
    public String getEnablePassword() {
        return enablePassword;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Matching ignores case, because the input is upper-cased before the enum lookup. A name
     * matching no constant makes valueOf throw IllegalArgumentException.
     */
    private static CliConnectionType parseConnectionType(final String connectionTypeString){
        return CliConnectionType.valueOf(connectionTypeString.toUpperCase());
    }
}
