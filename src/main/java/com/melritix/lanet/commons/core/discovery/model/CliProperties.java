/*
 * Holds eight boolean flags about a CLI connection attempt, such as success, invalid host, bad
 * credentials or timeout. The no-argument constructor sets every flag to false. The full
 * constructor takes all eight flags in a fixed order. Each withX method builds a new instance with
 * one flag replaced and the other seven passed through unchanged, so callers change state by
 * chaining calls on the returned objects.
 */
package com.melritix.lanet.commons.core.discovery.model;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class CliProperties implements Serializable {

    /**
     * The field names are kept as spelled, and several differ from their getters, for example
     * isCliConnectionSuccessful reads this field.
     */
    private final boolean isCliConnectionSucesseful;
    private final boolean hasErrors;
    private final boolean isInvalidEnablePassword;
    private final boolean isInvalidHost;
    private final boolean isInvalidUserNameOrPassword;
    private final boolean isNoConnection;
    private final boolean hasTimeout;
    private final boolean enablePasswordMissing;

    /**
     * Default state where no flag is set, including success, which is false.
     */
    public CliProperties () {
        this.isCliConnectionSucesseful = false;
        this.hasErrors = false;
        this.isInvalidEnablePassword = false;
        this.isInvalidHost = false;
        this.isInvalidUserNameOrPassword = false;
        this.isNoConnection = false;
        this.hasTimeout = false;
        this.enablePasswordMissing = false;
    }

    /**
     * All eight parameters are booleans, so arguments given in the wrong order still compile and
     * land in the wrong flag; each withX call relies on this exact order.
     */
    public CliProperties(final boolean isCliConnectionSucesseful, final boolean hasErrors,
                         final boolean isInvalidEnablePassword, final boolean isInvalidHost,
                         final boolean isInvalidUserNameOrPassword, final boolean isNoResponse,
                         final boolean hasTimeout, final boolean enablePasswordMissing) {

        this.isCliConnectionSucesseful = isCliConnectionSucesseful;
        this.hasErrors = hasErrors;
        this.isInvalidEnablePassword = isInvalidEnablePassword;
        this.isInvalidHost = isInvalidHost;
        this.isInvalidUserNameOrPassword = isInvalidUserNameOrPassword;
        // The parameter named isNoResponse is stored as isNoConnection and is read back through
        // isNoConnection().
        this.isNoConnection = isNoResponse;
        this.hasTimeout = hasTimeout;
        this.enablePasswordMissing = enablePasswordMissing;
    }

    public boolean isCliConnectionSuccessful() {
        return isCliConnectionSucesseful;
    }

    /**
     * Copies the current flags into a new object and replaces only the success flag. For example,
     * new CliProperties().withCliConnectionSucesseful(true) gives success true with the other
     * seven false.
     */
    public CliProperties withCliConnectionSucesseful(boolean isCliConnectionSucesseful) {
        return new CliProperties(isCliConnectionSucesseful, hasErrors,
                isInvalidEnablePassword, isInvalidHost, isInvalidUserNameOrPassword,
                isNoConnection, hasTimeout, enablePasswordMissing);
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    /**
     * Same copy-and-replace pattern as above; only hasErrors takes the argument.
     */
    public CliProperties withHasErrors(boolean hasErrors) {
        return new CliProperties(isCliConnectionSucesseful, hasErrors,
                isInvalidEnablePassword, isInvalidHost, isInvalidUserNameOrPassword,
                isNoConnection, hasTimeout, enablePasswordMissing);
    }

    public boolean isInvalidEnablePassword() {
        return isInvalidEnablePassword;
    }

    public CliProperties withInvalidEnablePassword(final boolean isInvalidEnablePassword) {
        return new CliProperties(isCliConnectionSucesseful, hasErrors,
                isInvalidEnablePassword, isInvalidHost, isInvalidUserNameOrPassword,
                isNoConnection, hasTimeout, enablePasswordMissing);
    }

    public boolean isEnablePasswordMissing() {
        return enablePasswordMissing;
    }

    /**
     * Replaces only enablePasswordMissing; isInvalidEnablePassword is a separate flag and keeps
     * its value.
     */
    public CliProperties withEnablePasswordMissing(final boolean enablePasswordMissing) {
        return new CliProperties(isCliConnectionSucesseful, hasErrors,
                isInvalidEnablePassword, isInvalidHost, isInvalidUserNameOrPassword,
                isNoConnection, hasTimeout, enablePasswordMissing);
    }

    public boolean isInvalidHost() {
        return isInvalidHost;
    }

    public CliProperties withInvalidHost(boolean isInvalidHost) {
        return new CliProperties(isCliConnectionSucesseful, hasErrors,
                isInvalidEnablePassword, isInvalidHost, isInvalidUserNameOrPassword,
                isNoConnection, hasTimeout, enablePasswordMissing);
    }

    public boolean isInvalidUserNameOrPassword() {
        return isInvalidUserNameOrPassword;
    }

    public CliProperties withInvalidUserNameOrPassword(boolean isInvalidUserNameOrPassword) {
        return new CliProperties(isCliConnectionSucesseful, hasErrors,
                isInvalidEnablePassword, isInvalidHost, isInvalidUserNameOrPassword,
                isNoConnection, hasTimeout, enablePasswordMissing);
    }

    public boolean isNoConnection() {
        return isNoConnection;
    }

    /**
     * Replaces only isNoConnection; the others pass through from this instance.
     */
    public CliProperties withNoConnection(boolean isNoConnection) {
        return new CliProperties(isCliConnectionSucesseful, hasErrors,
                isInvalidEnablePassword, isInvalidHost, isInvalidUserNameOrPassword,
                isNoConnection, hasTimeout, enablePasswordMissing);
    }

    public boolean isHasTimeout() {
        return hasTimeout;
    }

    /**
     * Last of the withX methods. For example, new
     * CliProperties().withHasErrors(true).withHasTimeout(true) leaves exactly two flags true,
     * because each call starts from the previous result.
     */
    public CliProperties withHasTimeout(boolean hasTimeout) {
        return new CliProperties(isCliConnectionSucesseful, hasErrors, isInvalidEnablePassword, isInvalidHost, isInvalidUserNameOrPassword, isNoConnection, hasTimeout, enablePasswordMissing);
    }

    @Override
    public String toString() {
        // The text labels the isNoConnection value as isNoResponse, so log output uses a different
        // name than the getter.
        return "CliProperties [isCliConnectionSuccessful=" + isCliConnectionSucesseful + ", hasErrors=" + hasErrors
                + ", isInvalidEnablePassword=" + isInvalidEnablePassword + ", isInvalidHost=" + isInvalidHost
                + ", isInvalidUserNameOrPassword=" + isInvalidUserNameOrPassword + ", isNoResponse=" + isNoConnection
                + ", hasTimeout=" + hasTimeout + ", enablePasswordMissing=" + enablePasswordMissing + "]";
    }
}
