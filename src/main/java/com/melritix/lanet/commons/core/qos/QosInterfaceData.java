/*
 * QoS row tied to one device interface, exposing its index, its name, and one inbound and one
 * outbound value.
 */
package com.melritix.lanet.commons.core.qos;

public interface QosInterfaceData extends QosQueryData {

    public int getInterfaceIndex();

    public String getInterfaceName();

    public float getDataIn();

    public float getDataOut();
}
