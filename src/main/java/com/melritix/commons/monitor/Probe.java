/*
 * Parent interface of the event, lock and task probes, which gives each a name.
 */
package com.melritix.commons.monitor;

public interface Probe {

    String getName();

}
