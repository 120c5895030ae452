/*
 * Callback that receives the result once an automatic discovery run finishes.
 */
package com.melritix.lanet.commons.core.discovery;

public interface AutoDiscoveryCompletedListener {

    void autoDiscoveryCompleted(AutoDiscoveryResult autoDiscoveryResult);

}
