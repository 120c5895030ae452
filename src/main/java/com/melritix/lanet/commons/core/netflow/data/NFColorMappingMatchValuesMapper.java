/*
 * Defines how to read flow match values from an entry of any type T: its addresses, protocol,
 * ports and DSCP, plus traffic and quality figures such as bytes, bit rate, packet loss, jitter
 * and delay.
 */
package com.melritix.lanet.commons.core.netflow.data;

import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.IpProtocol;

public interface NFColorMappingMatchValuesMapper<T> {
    IpAddress getSourceIp(T entry);

    IpAddress getDestinationIp(T entry);

    IpProtocol getIpProtocol(T entry);

    int getSourcePort(T entry);

    int getDestinationPort(T entry);

    Dscp getDscp(T entry);

    long getBytes(T entry);

    float getBitRate(T entry);

    long getPktLoss(T entry);

    double getJitter(T entry);

    long getDelay(T entry);
}
