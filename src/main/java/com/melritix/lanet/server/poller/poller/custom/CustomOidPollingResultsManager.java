/*
 * Extends read access to custom OID poll records with storage of a device's records and a shutdown
 * call.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;

public interface CustomOidPollingResultsManager
      extends CustomOidPollingResultsRetrievalManager
{
    void storeResults(DeviceSerial deviceSerial, List<OidPollResultRecord> results);

    void shutdown();
}
