/*
 * Registers and unregisters a ReplicateHistoricalDeviceInfoListener as a stream; removeStream
 * takes the listener that was given to addStream.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.listener.ReplicateHistoricalDeviceInfoListener;

public interface HistoricalDeviceInfoClientServerManagerService2
{
    void addStream(ReplicateHistoricalDeviceInfoListener l);
    
    void removeStream(ReplicateHistoricalDeviceInfoListener l);
}
