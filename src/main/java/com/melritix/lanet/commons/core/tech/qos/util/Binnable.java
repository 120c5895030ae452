/*
 * Declares a single accessor returning a long time for implementing types.
 */
package com.melritix.lanet.commons.core.tech.qos.util;

public interface Binnable {

    public long getTime();
}
