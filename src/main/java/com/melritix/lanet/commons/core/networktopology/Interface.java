/*
 * An interface with a name and an IP address, owned by one Device, which can be attached to at
 * most one Network at a time. linkToNetwork creates a NetworkLink and registers it with the
 * network. removedFromDevice asks that link to leave the network and then clears both references.
 * The owning device is fixed at construction.
 */
package com.melritix.lanet.commons.core.networktopology;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

public class Interface implements Node {

    private final String name;

    private final IpAddress address;

    private final Device device;

    private boolean statusUp;

    /**
     * link and network are both null or both set; linkToNetwork and removedFromDevice change them
     * together.
     */
    private NetworkLink link;

    private Network network;

    public Interface(final Device device, final String name, final IpAddress address,
            final boolean statusUp) {
        if (device == null) {
            throw new IllegalArgumentException("device is null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        this.device = device;

        this.name = name;
        this.address = address;
        this.statusUp = statusUp;

        link = null;
        network = null;
    }

    public void linkToNetwork(final Network network) {
        if (this.network != null) {
            throw new IllegalArgumentException("interface is already connected to a network"
                    + this.network);
        }
        if (network == null) {
            throw new IllegalArgumentException("network is null");
        }
        this.network = network;
        // The fields are set before addLink and reset in the catch. A rejected link, such as a
        // duplicate address, therefore leaves the interface unlinked so it can be linked again.
        link = new NetworkLink(this, network);
        try {
            this.network.addLink(link);
        } catch (final IllegalArgumentException e) {
            this.network = null;
            link = null;
            throw e;
        }
    }

    public void removedFromDevice() {

        if (link != null) {
            // When the interface is not linked there is no network call, so calling this on an
            // unlinked or already detached interface only resets null fields.
            link.removeFromNetwork();
        }
        network = null;
        link = null;
    }

    public void setStatusUp(final boolean statusUp) {
        this.statusUp = statusUp;
    }

    public String getName() {
        return name;
    }

    public IpAddress getAddress() {
        return address;
    }

    public Network getNetwork() {
        return network;
    }

    public boolean isStatusUp() {
        return statusUp;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public String getPrettyString() {
        return name;
    }

    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder();
        string.append("[Interface ");
        // Prints only the device serial; Device.toString prints its interfaces, so printing the
        // whole device here would loop.
        string.append("device=").append(device.getSerial());
        string.append(", name=").append(name);
        string.append(", address=").append(address);
        string.append(", link=").append(link);
        string.append(", network=").append(network);
        string.append(", statusUp=").append(statusUp);
        string.append("]");
        return string.toString();
    }

}
