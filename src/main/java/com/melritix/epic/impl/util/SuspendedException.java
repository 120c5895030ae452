package com.melritix.epic.impl.util;

/**
 * Unchecked signal thrown by an iterator to suspend iteration; the iterator can be resumed by
 * calling it again. It is control flow, not an error, so no stack trace is captured.
 */
@SuppressWarnings("serial")
public class SuspendedException extends RuntimeException {

    public SuspendedException() {
        super(null, null, false, false);
    }

    public SuspendedException(String m) {
        super(m, null, false, false);
    }
}
