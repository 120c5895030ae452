/*
 * Callback that receives a QosQueryEvent carrying changed interface bandwidth data.
 */
package com.melritix.lanet.commons.core.qos;

public interface QosInterfaceBandwidthListener extends QosListener {

    public void bandwidthChanged(QosQueryEvent qosQueryEvent);
}
