/*
 * Contract for passing in one device's poll outcome and getting back a site name paired with an
 * availability state.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface SiteAvailabilityTracker {
    Pair<String, SiteAvailabilityState> acceptDeviceMeasurement(DeviceSerial serial, boolean wasUp);
}
