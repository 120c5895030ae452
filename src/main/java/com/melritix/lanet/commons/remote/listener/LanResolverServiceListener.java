/*
 * A callback with one method, dataRefreshed, that takes no arguments and returns nothing.
 */
package com.melritix.lanet.commons.remote.listener;

public interface LanResolverServiceListener {

    void dataRefreshed();
}
