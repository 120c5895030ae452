/*
 * Callback through which one device's custom OID poll results are delivered.
 */
package com.melritix.lanet.server.poller;

import com.melritix.lanet.server.poller.poller.custom.SingleDeviceOidPollResults;

public interface CustomOidResultsListener {

    void receiveCustomOidResults(SingleDeviceOidPollResults results);
}
