package com.melritix.commons.debug.tools.profiler;

/**
 * Listener for receiving profiler events.  These events can subsequently
 * be written to a stream.
 */
public interface ProfilerEventListener {

    /**
     * Handles a profiler event.
     * @param event the profiler event
     */
    void profilerEvent(ProfilerProtobuf.ProfilerEventMsg event);
}
