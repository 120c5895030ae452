/*
 * Callback contract through which bandwidth events arrive, one event per call.
 */
package com.melritix.lanet.remote.service.bandwidth;

public interface BandwidthListener {

    public void bandwidthEvent(BandwidthEvent event);
}
