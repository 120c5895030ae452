/*
 * Adds one callback, stateFired, to the IP address properties change listener. It receives an
 * IpAddressPropertiesStateDto.
 */
package com.melritix.lanet.remote.listener;

import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.remote.dto.state.IpAddressPropertiesStateDto;

public interface ReplicateIpAddressPropertiesListener extends IpAddressPropertiesChangeListener {

    void stateFired(IpAddressPropertiesStateDto ipAddressPropertiesStateDto);

}
