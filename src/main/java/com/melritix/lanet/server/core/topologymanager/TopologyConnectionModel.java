package com.melritix.lanet.server.core.topologymanager;

import java.util.Objects;

/**
 * A link between two site topology entities, given by their topology ids: L3 from a subnet cloud
 * to a device on it, L2 between two devices joined by a trunk.
 */
public class TopologyConnectionModel {
    public enum ConnectionType {
        L2,
        L3
    }

    private String source;
    private String target;
    private ConnectionType type;

    public TopologyConnectionModel(String source, String target, ConnectionType type) {
        this.source = source;
        this.target = target;
        this.type = type;
    }

    /**
     * Makes the connection between the entities standing for from and to, such as an Ipv4Subnet and
     * a DeviceSerial, with ids as TopologyManager.makeTopologyId makes them.
     */
    public static TopologyConnectionModel makeNew(Object from, Object to, ConnectionType type) {
        if (from == null || to == null || type == null) {
            throw new IllegalArgumentException("from, to and type must not be null");
        }
        return new TopologyConnectionModel(TopologyManager.makeTopologyId(from), TopologyManager.makeTopologyId(to), type);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public ConnectionType getType() {
        return type;
    }

    public void setType(ConnectionType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopologyConnectionModel that = (TopologyConnectionModel) o;
        return Objects.equals(source, that.source) && Objects.equals(target, that.target) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, target, type);
    }
}
