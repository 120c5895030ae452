/*
 * Receives a task's result on completion, interruption or error.
 */
package com.melritix.lanet.server.telemetry.asyncsampled.taskmanager;

public interface TelemetrySampleTaskCallback<T> {
    void finished(T sampledResult);
    void interrupted(T sampledResult);
    void error(T sampledResult);
}
