/*
 * Pair of callbacks a task monitor invokes around a task, both given one id.
 */
package com.melritix.commons.monitor;

public interface TaskProbe extends Probe {

    void start(long id, Object data);

    void stop(long id, Object data);

}
