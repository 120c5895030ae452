/*
 * An immutable pair joining one Interface to one Network. Interface.linkToNetwork creates it, and
 * removedFromDevice uses it to leave the network.
 */
package com.melritix.lanet.commons.core.networktopology;

public class NetworkLink implements Link {

    private final Interface inter;

    private final Network network;

    public NetworkLink(final Interface inter, final Network network) {
        if (inter == null) {
            throw new IllegalArgumentException("inter is null");
        }
        if (network == null) {
            throw new IllegalArgumentException("network is null");
        }
        this.inter = inter;
        this.network = network;
    }

    public Interface getInterface() {
        return inter;
    }

    public Network getNetwork() {
        return network;
    }

    public void removeFromNetwork() {
        // The network drops this exact instance from its link map.
        network.removeLink(this);
    }

    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder();
        string.append("[NetworkLink");
        // Prints neither end, so Interface.toString, which appends its link, does not loop back
        // into itself.
        string.append("]");
        return string.toString();
    }
}
