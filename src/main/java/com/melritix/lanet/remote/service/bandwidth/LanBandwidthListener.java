/*
 * Callback contract that receives LAN bandwidth events, each tied to one device serial.
 */
package com.melritix.lanet.remote.service.bandwidth;

public interface LanBandwidthListener {

    public void lanBandwidthEvent(LanBandwidthEvent event);
}
