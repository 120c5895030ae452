/*
 * Immutable request holding a Base64-encoded system configuration and an unchecked password for
 * importing it. Its toString hides the password.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class ImportConfigurationRequest {

    private final String base64EncodedSystemConfig;
    private final String password;

    /**
     * The configuration string is checked for emptiness before either field is set; the password
     * is taken as given, including null.
     */
    public ImportConfigurationRequest(@JsonProperty("base64EncodedSystemConfig") String base64EncodedSystemConfig,
                                      @JsonProperty("password") String password) {
        ValidationUtils.checkEmptyString(base64EncodedSystemConfig);
        this.base64EncodedSystemConfig = base64EncodedSystemConfig;
        this.password = password;
    }

    public String getBase64EncodedSystemConfig() {
        return base64EncodedSystemConfig;
    }

    public String getPassword() {
        return password;
    }

    /**
     * A null password prints as null and any other value as four asterisks, so the output shows
     * whether a password was given but not its length or content; the configuration is printed in
     * full.
     */
    @Override
    public String toString() {
        // the password is masked so it never ends up in logs
        return getClass().getSimpleName() + "[base64EncodedSystemConfig=" + base64EncodedSystemConfig +
                ", password=" + (password == null ? null : "****") + "]";
    }

}
