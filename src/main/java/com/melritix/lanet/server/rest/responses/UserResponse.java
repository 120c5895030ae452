/*
 * Immutable JSON view of a user account that Jackson can both write and read back. The
 * @JsonCreator constructor maps each named JSON property onto a parameter, runs the mandatory
 * values through ValidationUtils, and stores every value in a final field that a plain getter
 * returns. The one conversion is the session timeout, which arrives as a number and is kept as
 * text. Nothing is changed after construction.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * User
 */
@Immutable
public class UserResponse extends MetadataWrappedResponse {

    private final String userName;
    private final String directory;
    private final String ldapServerId;
    private final String role;
    private final Boolean activated;
    /**
     * Holds the decimal text of the long given to the constructor, so the getter returns a String
     * such as "1800" rather than a number.
     */
    private final String sessionTimeoutInterval;
    private final String authMethod;
    private final String authMethodValue;
    private final UserDeviceAccessResponse deviceAccess;
    private final String displayName;

    private final String ldapServerName;

    private final String aaaUserName;

    private final String ssoUserName;

    @JsonCreator
    public UserResponse(@JsonProperty(value = "userName") String userName,
            @JsonProperty(value = "directory") String directory,
            @JsonProperty(value = "role") String role,
            @JsonProperty(value = "activated") Boolean activated,
            @JsonProperty(value = "sessionTimeoutInterval") long sessionTimeoutInterval,
            @JsonProperty(value = "authMethod") String authMethod,
            @JsonProperty(value = "authMethodValue") String authMethodValue,
            @JsonProperty(value = "deviceAccess") UserDeviceAccessResponse deviceAccess,
            @JsonProperty(value = "ldapServerId") String ldapServerId,
            @JsonProperty(value = "displayName") String displayName,
            @JsonProperty(value = "ldapServerName") String ldapServerName,
            @JsonProperty(value = "aaaUserName") String aaaUserName,
            @JsonProperty(value = "ssoUserName") String ssoUserName) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(directory);
        ValidationUtils.checkEmptyString(role);
        // activated goes through checkNull instead of checkEmptyString because it is a Boolean,
        // not text.
        ValidationUtils.checkNull(activated);
        ValidationUtils.checkEmptyString(displayName);

        this.userName = userName;
        this.directory = directory;
        this.role = role;
        this.activated = activated;
        // String.valueOf writes the long as decimal text, so 1800 becomes "1800". Under Jackson's
        // default settings, an absent property gives the primitive 0, which becomes "0".
        this.sessionTimeoutInterval = String.valueOf(sessionTimeoutInterval);
        this.authMethod = authMethod;
        this.authMethodValue = authMethodValue;
        this.deviceAccess = deviceAccess;
        this.ldapServerId = ldapServerId;
        this.displayName = displayName;
        this.ldapServerName = ldapServerName;
        this.aaaUserName = aaaUserName;
        this.ssoUserName = ssoUserName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDirectory() {
        return directory;
    }

    public String getRole() {
        return role;
    }

    public Boolean getActivated() {
        return activated;
    }

    public String getSessionTimeoutInterval() {
        return sessionTimeoutInterval;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public String getAuthMethodValue() {
        return authMethodValue;
    }

    public UserDeviceAccessResponse getDeviceAccess() {
        return deviceAccess;
    }

    public String getLdapServerId() {
        return ldapServerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLdapServerName() {
        return ldapServerName;
    }

    public String getAaaUserName() {
        return aaaUserName;
    }

    public String getSsoUserName() {
        return ssoUserName;
    }
}
