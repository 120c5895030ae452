/*
 * A single callback, timeUpdate, which passes the implementer a long offset value.
 */
package com.melritix.lanet.commons.remote.listener;

public interface TimeServiceListener {

    void timeUpdate(long offSet);
}
