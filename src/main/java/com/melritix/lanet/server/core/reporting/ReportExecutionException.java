/*
 * Checked exception for failed report runs, tagged with a type so callers can tell a timeout from
 * other failures.
 */
package com.melritix.lanet.server.core.reporting;

@SuppressWarnings("WeakerAccess")
public class ReportExecutionException extends Exception {

    public enum Type {
        UNKNOWN, TIMED_OUT
    }

    private final Type type;

    /**
     * Private, so instances come only from the two factory methods below.
     */
    private ReportExecutionException(Type type, String message, Exception cause) {
        super(message, cause);
        this.type = type;
    }

    /**
     * The timeout form has a fixed user-facing message, and its cause is a new blank Exception.
     */
    public static ReportExecutionException newTimeoutInstance() {
        return new ReportExecutionException(Type.TIMED_OUT,
                                            "Your report timed out. Please narrow your report criteria and try again.",
                                            new Exception());
    }

    public static ReportExecutionException newInstance(String message, Exception exception) {
        return new ReportExecutionException(Type.UNKNOWN, message, exception);
    }

    public Type getType() {
        return type;
    }
}
