/*
 * Callback that receives a discovery progress message and a percentage.
 */
package com.melritix.lanet.client.ui.wizard.discover;

public interface DiscoveryProgressListener {
    public void discoveryProgress(String message, int percent);
}
