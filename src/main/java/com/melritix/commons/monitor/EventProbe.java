/*
 * Callback that receives each event's id and payload from an event monitor.
 */
package com.melritix.commons.monitor;

public interface EventProbe extends Probe {

    void record(long id, Object data);

}
