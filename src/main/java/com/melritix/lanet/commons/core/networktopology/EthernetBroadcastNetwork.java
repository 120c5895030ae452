/*
 * A Network for one IPv4 subnet that stores its links by the IP address of each linked interface,
 * so two interfaces with the same address cannot both join. Interface.linkToNetwork adds links
 * here, and NetworkLink.removeFromNetwork takes them out again through removeLink.
 */
package com.melritix.lanet.commons.core.networktopology;

import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.HashMap;
import java.util.Map;

public class EthernetBroadcastNetwork implements Network {

    private final Ipv4Subnet subnet;

    /**
     * Interface address to link; getLinks returns this same map, not a copy.
     */
    private final Map<IpAddress, NetworkLink> links;

    public EthernetBroadcastNetwork(final Ipv4Subnet subnet) {
        if (subnet == null) {
            throw new IllegalArgumentException("subnet is null");
        }
        this.subnet = subnet;
        links = new HashMap<IpAddress, NetworkLink>();
    }

    @Override
    public void addLink(final NetworkLink link) {
        if (link == null) {
            throw new IllegalArgumentException("link is null");
        }
        final IpAddress key = link.getInterface().getAddress();
        // A second link for an address throws and leaves the existing link in place;
        // Interface.linkToNetwork then resets its own fields.
        if (links.containsKey(key)) {
            throw new IllegalArgumentException("link with address: " + key + " already exists");
        }
        links.put(link.getInterface().getAddress(), link);
    }

    @Override
    public int getLinkCount() {
        return links.size();
    }

    public void removeNetwork() {
        // Only this map is emptied; the interfaces keep their own network and link fields.
        links.clear();
    }

    @Override
    public void removeLink(final NetworkLink link) {
        // The map is keyed by address, so removal goes by value. NetworkLink does not override
        // equals, so the match is by identity, and a link that is not present is ignored.
        links.values().remove(link);
    }

    @Override
    public Map<IpAddress, NetworkLink> getLinks() {
        return links;
    }

    public Ipv4Subnet getSubnet() {
        return subnet;
    }

    @Override
    public String getPrettyString() {
        return subnet.format();
    }

    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder();
        string.append("EthernetBroadcastNetwork[");
        string.append("subnet=").append(subnet);
        string.append("]");
        return string.toString();
    }

}
