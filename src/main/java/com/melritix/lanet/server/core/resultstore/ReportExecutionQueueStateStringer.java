/*
 * Maps queue states to upper-case names and back, accepting names in any letter case. One
 * hand-written string-to-state table is built once in the static block, and the reverse table is
 * derived from it, so both directions cover exactly the same states. Null maps to UNKNOWN in both
 * directions. Anything outside the table is rejected with an exception.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;

import java.util.Map;

/**
 * Converts report execution queue states to and from their string form.
 *
 */
public class ReportExecutionQueueStateStringer implements Stringer<ReportExecutionQueueState> {
    public static final String CANCELLED = "cancelled";
    public static final String COMPLETED = "completed";
    public static final String QUEUED = "queued";
    public static final String RUNNING = "running";
    public static final String CANCELLING = "cancelling";
    public static final String FAILED = "failed";
    public static final String SHUTDOWN = "shutdown";
    public static final String TIMEOUT = "timeout";
    public static final String UNKNOWN = "unknown";

    /**
     * Keys are lower case, and fromString lowercases its input before looking it up here.
     */
    private static final Map<String, ReportExecutionQueueState> STRING_TO_ENUM;
    private static final Map<ReportExecutionQueueState, String> ENUM_TO_STRING;

    static {
        ImmutableMapBuilder<String, ReportExecutionQueueState> stringToEnumBuilder = new ImmutableMapBuilder<>();
        stringToEnumBuilder.put(CANCELLED, ReportExecutionQueueState.CANCELLED);
        stringToEnumBuilder.put(COMPLETED, ReportExecutionQueueState.COMPLETED);
        stringToEnumBuilder.put(QUEUED, ReportExecutionQueueState.QUEUED);
        stringToEnumBuilder.put(RUNNING, ReportExecutionQueueState.RUNNING);
        stringToEnumBuilder.put(CANCELLING, ReportExecutionQueueState.CANCELLING);
        stringToEnumBuilder.put(FAILED, ReportExecutionQueueState.FAILED);
        stringToEnumBuilder.put(UNKNOWN, ReportExecutionQueueState.UNKNOWN);
        stringToEnumBuilder.put(TIMEOUT, ReportExecutionQueueState.TIMEOUT);

        STRING_TO_ENUM = stringToEnumBuilder.freeze();

        ImmutableMapBuilder<ReportExecutionQueueState, String> enumToStringBuilder = new ImmutableMapBuilder<>();
        // Inverting the first table keeps the two maps in step. Each state is put only once above,
        // so no key repeats here.
        for (Map.Entry<String, ReportExecutionQueueState> entry : STRING_TO_ENUM.entrySet()) {
            enumToStringBuilder.put(entry.getValue(), entry.getKey());
        }

        ENUM_TO_STRING = enumToStringBuilder.freeze();
    }

    public Class<ReportExecutionQueueState> getType() {
        return ReportExecutionQueueState.class;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melritix.commons.text.Stringer#toString(java.lang.Object)
     */
    @Override
    public String toString(ReportExecutionQueueState t) {
        if (t == null) {
            // A null state prints as "UNKNOWN", matching what fromString(null) returns.
            return UNKNOWN.toUpperCase();
        }
        String string = ENUM_TO_STRING.get(t);
        if (string != null) {
            // Stored names are lower case, so COMPLETED comes out as "COMPLETED".
            return string.toUpperCase();
        }
        // Thrown for any state that has no entry in the tables built in the static block.
        throw new IllegalArgumentException("Unhandled state type: " + t);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melritix.commons.text.Stringer#fromString(java.lang.String)
     */
    @Override
    public ReportExecutionQueueState fromString(String s) throws ConversionException {
        if (s == null) {
            return ReportExecutionQueueState.UNKNOWN;
        }
        // Lowercasing makes the lookup case-insensitive: "Running", "RUNNING" and "running" all
        // give RUNNING.
        ReportExecutionQueueState reportExecutionQueueState = STRING_TO_ENUM.get(s.toLowerCase());
        if (reportExecutionQueueState != null) {
            return reportExecutionQueueState;
        }
        // Unrecognised text, including an empty string, fails with ConversionException rather than
        // falling back to UNKNOWN.
        throw new ConversionException("Unable to convert string " + s);
    }

}
