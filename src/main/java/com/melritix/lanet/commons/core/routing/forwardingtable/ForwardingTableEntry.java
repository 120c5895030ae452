package com.melritix.lanet.commons.core.routing.forwardingtable;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A single entry in a raw forwarding table.
 * <p>
 * Unless explicitly tagged otherwise, all parameters are required.
 */
public class ForwardingTableEntry implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The remote network represented by this row */
    protected final Ipv4Subnet network;

    /** The IP address of the next hop for this row (optional) */
    protected final Ipv4Address nextHopAddress;

    /** The interface name associated with this row (optional) */
    protected final String nextHopInterface;

    /** Indicates if the entry was found under candidate default routes */
    protected final boolean candidateDefaultRoute;

    /**
     * @param network the remote network
     * @param nextHopAddress the IP address of the next hop (optional)
     * @param nextHopInterface the interface name (optional)
     * @param candidateDefaultRoute indicate if the entry is a candidate default route
     */
    public ForwardingTableEntry(Ipv4Subnet network, Ipv4Address nextHopAddress, String nextHopInterface, boolean candidateDefaultRoute) {
        if (network == null) {
            throw new IllegalArgumentException("network is null");
        }

        this.network = network;
        this.nextHopAddress = nextHopAddress;
        this.nextHopInterface = nextHopInterface;
        this.candidateDefaultRoute = candidateDefaultRoute;
    }

    /**
     * Reads the layout written by writeToOutputStream, in the same order: network address, mask,
     * next hop, interface name and default-route flag. A next hop with value 0 comes back as null,
     * and so does an empty interface name, because those are the values the writer uses for null.
     */
    public ForwardingTableEntry(ObjectInputStream ois) throws IOException {
        final int networkAddress = ois.readInt();
        final int networkMask = ois.readInt();
        final int nextHopAddress = ois.readInt();
        final String nextHopInterface = ois.readUTF();
        final boolean candidateDefaultRoute = ois.readBoolean();

        // No null check is needed because the network is always built from the two ints read
        // above.
        network = new Ipv4Subnet(new Ipv4Address(networkAddress), new Ipv4Address(networkMask));
        this.nextHopAddress = (nextHopAddress == 0) ? null : new Ipv4Address(nextHopAddress);
        this.nextHopInterface = nextHopInterface.isEmpty() ? null : nextHopInterface;
        this.candidateDefaultRoute = candidateDefaultRoute;
    }

    public void logEntry() {
        LOGGER.debug("Remote Network: {}", () -> network.getNetworkAddress());
        LOGGER.debug("Remote Network Mask: {}", () -> network.getSubnetMask());

        if (nextHopAddress != null) {
            LOGGER.debug("Next Hop Address: {}", nextHopAddress);
        } else {
            LOGGER.debug("Next Hop Address: {}", nextHopAddress);
        }

        LOGGER.debug("Next Hop Interface: {}", nextHopInterface);
        LOGGER.debug("Candidate Default Route: {}", (candidateDefaultRoute ? "true" : "false"));
    }

    /**
     * check if the the address falls within the network range of this entry.
     * 
     * @param ipAddress the ip address to check
     * @return if the given address is within network range
     */
    public boolean isAddressInRange(Ipv4Address ipAddress) {
        return network.containsAddress(ipAddress);
    }

    /**
     * Gets the length of the subnet mask to route a given IP address. This is the number of prefix bits of the routed IP.
     * 
     * @param ipAddress the given IP
     * @return the length of the subnet mask to route the given IP
     * @throws IllegalArgumentException when the subnet IP address doesn't belong to the entry's network.
     */
    public int getMatchLength(Ipv4Address ipAddress) {
        if (!isAddressInRange(ipAddress)) {
            throw new IllegalArgumentException("ip address must be in entry's network");
        }

        return network.getSubnetMaskBitCount();
    }

    /**
     * Gets the network address.
     * 
     * @return the destination address
     */
    public Ipv4Address getRouteDestination() {
        return network.getNetworkAddress();
    }

    /**
     * @return the destination (dotted) network mask.
     */
    public Ipv4Address getRouteMask() {
        return network.getSubnetMask();
    }

    /**
     * @return whether the route's mask is used in a classful supernet mode; i.e. mask length is smaller than the classful network mask.
     */
    public boolean isClassfulSupernet() {
        final int address = network.getNetworkAddress().getValue();

        // Unsigned, aka >>> and not >> to get 0s on high bits & so values < starting bit are 0
        if ((address >>> 31) == 0) {
            return network.getSubnetMaskBitCount() < 8;
        } else if ((address >>> 30) == 2) {
            return network.getSubnetMaskBitCount() < 16;
        } else if ((address >>> 29) == 6) {
            return network.getSubnetMaskBitCount() < 24;
        }

        return false;
    }

    /**
     * @return whether the route's mask is used in a classful subnet mode; i.e. mask length is higher than the classful network mask.
     */
    public boolean isClassfulSubnet() {
        final int address = network.getNetworkAddress().getValue();

        // Unsigned, aka >>> and not >> to get 0s on high bits & so values < starting bit are 0
        if ((address >>> 31) == 0) {
            return network.getSubnetMaskBitCount() > 8;
        } else if ((address >>> 30) == 2) {
            return network.getSubnetMaskBitCount() > 16;
        } else if ((address >>> 29) == 6) {
            return network.getSubnetMaskBitCount() > 24;
        }

        return false;
    }

    /**
     * @param address test address
     * @return whether given address is conforms to the classful network of the route.
     */
    public boolean isAddressInClassfulNetwork(Ipv4Address address) {
        final int networkAddress = network.getNetworkAddress().getValue();
        final int testAddress = address.getValue();

        if ((networkAddress >>> 31) == 0) {
            return (networkAddress & 0xFF_00_00_00) == (testAddress & 0xFF_00_00_00);
        } else if ((networkAddress >>> 30) == 2) {
            return (networkAddress & 0xFF_FF_00_00) == (testAddress & 0xFF_FF_00_00);
        } else if ((networkAddress >>> 29) == 6) {
            return (networkAddress & 0xFF_FF_FF_00) == (testAddress & 0xFF_FF_FF_00);
        }

        return false;
    }

    /**
     * Gets the optional outgoing interface of this route, if known.
     * @return the outgoing interface, if any. Could be 'null'
     */
    public String getNextHopInterface() {
        return nextHopInterface;
    }

    /**
     * Gets the next physical hop (aka gateway), if known.
     * @return the gateway, if known. Could be 'null'
     */
    public Ipv4Address getNextHopAddress() {
        return nextHopAddress;
    }

    /**
     * @return true if the route specifies an outgoing interface
     */
    public boolean hasNextHopInterface() {
        return nextHopInterface != null;
    }

    /**
     * @return the network for this row
     */
    public Ipv4Subnet getNetwork() {
        return network;
    }

    /**
     * @return the default route property for this entry.
     */
    public boolean isCandidateDefaultRoute() {
        return candidateDefaultRoute;
    }

    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder();

        string.append("ForwardingTableEntry[").append(network.getNetworkAddress().format()).append("/").append(network.getSubnetMaskBitCount()).append(" NH: ");

        if (nextHopAddress != null) {
            string.append(nextHopAddress.format());
        } else {
            string.append(nextHopAddress);
        }

        string.append("]");

        return string.toString();
    }

    /**
     * The field order must match the stream constructor. A null next hop is written as 0 and a
     * null interface as an empty string. writeUTF throws UTFDataFormatException if the interface
     * name encodes to more than 65535 bytes.
     */
    public void writeToOutputStream(ObjectOutputStream oos) throws IOException {
        oos.writeInt(network.getNetworkAddress().getValue());
        oos.writeInt(network.getSubnetMask().getValue());
        oos.writeInt((nextHopAddress != null) ? nextHopAddress.getValue() : 0);
        oos.writeUTF((nextHopInterface != null) ? nextHopInterface : "");
        oos.writeBoolean(candidateDefaultRoute);
    }

    /**
     * This hashes the same four fields that equals compares. 1231 and 1237 are the values
     * Boolean.hashCode uses for true and false.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (candidateDefaultRoute ? 1231 : 1237);
        result = prime * result + ((network == null) ? 0 : network.hashCode());
        result = prime * result + ((nextHopAddress == null) ? 0 : nextHopAddress.hashCode());
        result = prime * result + ((nextHopInterface == null) ? 0 : nextHopInterface.hashCode());
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof lets subclasses through, so when this method is called on a base entry only
        // the four base fields are compared.
        if (!(obj instanceof ForwardingTableEntry)) {
            return false;
        }
        ForwardingTableEntry other = (ForwardingTableEntry) obj;
        if (candidateDefaultRoute != other.candidateDefaultRoute) {
            return false;
        }
        if (network == null) {
            if (other.network != null) {
                return false;
            }
        } else if (!network.equals(other.network)) {
            return false;
        }
        if (nextHopAddress == null) {
            if (other.nextHopAddress != null) {
                return false;
            }
        } else if (!nextHopAddress.equals(other.nextHopAddress)) {
            return false;
        }
        if (nextHopInterface == null) {
            if (other.nextHopInterface != null) {
                return false;
            }
        } else if (!nextHopInterface.equals(other.nextHopInterface)) {
            return false;
        }
        return true;
    }
}
