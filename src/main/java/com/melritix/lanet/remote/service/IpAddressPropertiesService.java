/*
 * Contract for applying a list of IpAddressPropertyChangeOp changes in one call and for adding or
 * removing ReplicateIpAddressPropertiesListener streams.
 */
package com.melritix.lanet.remote.service;

import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;

import java.util.List;

public interface IpAddressPropertiesService
{
    void performChanges(List<IpAddressPropertyChangeOp> ops);

    void addStream(ReplicateIpAddressPropertiesListener listener);

    void removeStream(ReplicateIpAddressPropertiesListener listener);
}
