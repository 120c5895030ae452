package com.melritix.lanet.server.core.dns;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable data object that captures the results of DNS resolution.
 *
 * Results are usable if non-null, and if no error was encountered. The expiration millis indicates the suggested time that this data can be used,
 * at which point this object doesn't have any value and should be requested again.
 *
 * For a fetch result, if there was no matching name, the name is null, the status is marked complete (successfully).
 */
@Immutable
public final class DnsResolutionResult implements Serializable {
    /**
     * The class is Serializable, so adding, removing or retyping fields changes its serialized
     * form.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Shared marker value. Its expiry of 0 means it is always past expiry, and its non-null error
     * makes hasError true.
     */
    public static final DnsResolutionResult UNRESOLVED = new DnsResolutionResult();

    private final long expireMillis;
    private final String name;
    private final String ip;
    private final boolean validated;
    private final boolean finished;
    private final Throwable error;

    private DnsResolutionResult() {
        expireMillis = 0l;
        name = null;
        ip = null;
        validated = false;
        finished = false;
        error = new Throwable();
    }

    /**
     * Creates an instance to wrap a DNS resolution result.
     *
     * The expiration time represents the time at which we think that the data is no longer usable and should be re-requested
     *
     * For successful DNS name lookup, the result will be marked successful, the name field will contain the domain name. Not all IP addresses have
     * DNS name resolution, and in that case the name will be null, but the result will be marked successful.
     *
     * For failed DNS name lookup attempts, the result will mark as unsuccesful with a non-null error and null name field.
     *
     * @param expireMillis expiration millis, represents when the result is not assumed to be correct
     * @param name hostname attached to the given IP address
     * @param ip resolved ip fetched from the name
     * @param validated true if a PTR record was fetched and recognized
     * @param finished true if the resolution is correct and complete; false otherwise
     * @param error error that occurred while fetching the result; null if none occurred
     */
    DnsResolutionResult(long expireMillis, String name, String ip, boolean validated, boolean finished, Throwable error) {
        // No checks are made here. The resolver in this package passes three shapes: a name with
        // validated and finished both true; a null name with only finished true; or an error with
        // both flags false.
        this.expireMillis = expireMillis;
        this.name = name;
        this.ip = ip;
        this.validated = validated;
        this.finished = finished;
        this.error = error;
    }

    /**
     * Returns true if an error was encountered during DNS name resolution.
     *
     * Else, the result is assumed to have finished normally, and will only contain a name if it was also validated.
     *
     * @return true if an error occurred
     */
    public boolean hasError() {
        return error != null;
    }

    /**
     * Returns the time (milliseconds) at which this result should no longer be used.
     */
    public long getExpireMillis() {
        return expireMillis;
    }

    /**
     * Return the name of the target site, if any. The name will be null if the underlying record is not validated or if the request completed
     * unsuccessfully.
     * 
     * @return the host name
     */
    public String getName() {
        return name;
    }

    /**
     * Return the IP address of the target site.
     * 
     * @return the IP address presented as a String
     */
    public String getIp() {
        return ip;
    }

    /**
     * Indicates a ptr record has been fetched and recognized.
     * 
     * @return true if PTR record was found
     */
    public boolean isValidated() {
        return validated;
    }

    /**
     * Indicates that the task was completed.
     * 
     * @return true if task was completed
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Returns error; the object for which {@link #hasError()} is true.
     *
     * @return failure indication; null if hasError() is false
     */
    public Throwable getError() {
        return error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DnsResolutionResult that = (DnsResolutionResult) o;
        // Errors are compared by class only, because Throwable has no value equality. Two results
        // with the same kind of failure are therefore equal.
        return (expireMillis == that.expireMillis) && (validated == that.validated) && (finished == that.finished) &&
                Objects.equals(name, that.name) && Objects.equals(ip, that.ip) && ((error == null && that.error == null) ||
                (error != null && that.error != null && Objects.equals(error.getClass(), that.error.getClass())));
    }

    @Override
    public int hashCode() {
        // error is left out of the hash, which keeps hashCode consistent with equals comparing
        // errors only by class.
        return Objects.hash(expireMillis, name, ip, validated, finished);
    }

}
