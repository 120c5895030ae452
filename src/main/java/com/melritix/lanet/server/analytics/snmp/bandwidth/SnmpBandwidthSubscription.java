/*
 * Handle returned for a subscription, letting the caller replace its device list or interface
 * entity tags, or cancel it.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.EntityTag;

import java.util.List;

public interface SnmpBandwidthSubscription {

    void updateDevices(List<DeviceSerial> deviceSerials);

    void updateInterfaceEntityTags(List<EntityTag> interfaceEntityTags);

    void cancel();

}
