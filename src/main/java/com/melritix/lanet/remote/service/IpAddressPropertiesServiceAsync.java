/*
 * Callback form of IpAddressPropertiesService: the same three operations, each returning void and
 * taking an AsyncCallback<Void> as its last argument in place of a direct return.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;

import java.util.List;

public interface IpAddressPropertiesServiceAsync
{
    void performChanges(List<IpAddressPropertyChangeOp> ops, AsyncCallback<Void> callback);

    void addStream(ReplicateIpAddressPropertiesListener listener, AsyncCallback<Void> callback);

    void removeStream(ReplicateIpAddressPropertiesListener listener, AsyncCallback<Void> callback);
}
