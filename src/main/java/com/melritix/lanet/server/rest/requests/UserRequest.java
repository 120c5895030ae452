/*
 * Carries a user's account settings bound from JSON through the annotated constructor. The
 * constructor checks four fields in a fixed order, directory, role, display name, then activated;
 * if one check throws, the later ones do not run and no field is assigned. Every other value is
 * stored as given, and a present deviceAccess has already been built by its own constructor before
 * this one runs.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class UserRequest {

    private final String directory;
    private final String role;
    private final String ldapServerId;
    private final Boolean activated;
    /**
     * Primitive long, so an absent value arrives as 0 under Jackson's defaults, and no range check
     * is made.
     */
    private final long sessionTimeoutInterval;
    private final String authMethod;
    private final String authMethodValue;
    /**
     * Stored and returned exactly as received; nothing in this class transforms or checks it.
     */
    private final String password;
    private final  UserDeviceAccessRequest deviceAccess;
    private final String displayName;
    private final String aaaUserName;
    private final String ssoUserName;

    @JsonCreator
    public UserRequest(@JsonProperty("directory") String directory,
                       @JsonProperty("role") String role,
                       @JsonProperty("activated") Boolean activated,
                       @JsonProperty("sessionTimeoutInterval") long sessionTimeoutInterval,
                       @JsonProperty("authMethod") String authMethod,
                       @JsonProperty("authMethodValue") String authMethodValue,
                       @JsonProperty("password") String password,
                       @JsonProperty("deviceAccess") UserDeviceAccessRequest deviceAccess,
                       @JsonProperty("ldapServerId") String ldapServerId,
                       @JsonProperty("displayName") String displayName,
                       @JsonProperty("aaaUserName") String aaaUserName,
                       @JsonProperty("ssoUserName") String ssoUserName) {
        ValidationUtils.checkEmptyString(directory, "directory cannot be empty");

        ValidationUtils.checkEmptyString(role, "role cannot be empty");

        ValidationUtils.checkEmptyString(displayName, "display name cannot be null");

        // activated is boxed, so this check is what separates a missing or null JSON value from
        // false; the three string checks above run first.
        ValidationUtils.checkNull(activated, "activated cannot be null");

        this.directory = directory;
        this.role = role;
        this.activated = activated;
        this.sessionTimeoutInterval = sessionTimeoutInterval;
        this.authMethod = authMethod;
        this.authMethodValue = authMethodValue;
        this.password = password;
        // deviceAccess, authMethod, authMethodValue, aaaUserName and ssoUserName are not checked
        // and may be null.
        this.deviceAccess = deviceAccess;
        // ldapServerId is the ninth constructor parameter but the third field; JSON binding goes
        // by property name, so only direct Java callers depend on argument order.
        this.ldapServerId = ldapServerId;
        this.displayName = displayName;
        this.aaaUserName = aaaUserName;
        this.ssoUserName = ssoUserName;
    }

    public String getRole() {
        return role;
    }

    public Boolean getActivated() {
        return activated;
    }

    public long getSessionTimeoutInterval() {
        return sessionTimeoutInterval;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public String getAuthMethodValue() {
        return authMethodValue;
    }

    public String getDirectory() {
        return directory;
    }

    public String getPassword() {
        return password;
    }

    public UserDeviceAccessRequest getDeviceAccess() {
        return deviceAccess;
    }

    public String getLdapServerId() {
        return ldapServerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAaaUserName() {
        return aaaUserName;
    }

    public String getSsoUserName() {
        return ssoUserName;
    }
}
