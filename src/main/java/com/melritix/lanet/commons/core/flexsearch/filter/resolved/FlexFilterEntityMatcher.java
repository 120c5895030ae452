/*
 * Contract for checking a device serial and interface name against a flex filter string.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.resolved;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface FlexFilterEntityMatcher {

    String getFlexString();

    boolean entityExists(DeviceSerial serial, String interfaceName);

}
