package com.melritix.lanet.profiler;

/**
 * Thrown when a profiling session cannot be started, run or written out.
 */
public class ProfilerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProfilerException(String message) {
        super(message);
    }

    public ProfilerException(String message, Throwable cause) {
        super(message, cause);
    }
}
