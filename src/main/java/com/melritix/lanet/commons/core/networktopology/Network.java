/*
 * A topology node that holds NetworkLinks keyed by interface IP address; EthernetBroadcastNetwork
 * implements it.
 */
package com.melritix.lanet.commons.core.networktopology;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Map;

public interface Network extends Node {

    void addLink(NetworkLink link);

    void removeLink(NetworkLink link);

    int getLinkCount();

    Map<IpAddress, NetworkLink> getLinks();

}
