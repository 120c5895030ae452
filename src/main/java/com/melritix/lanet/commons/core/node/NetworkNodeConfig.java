/*
 * Immutable settings for a network node's broker. They cover whether the broker is enabled, its
 * name and the random-name flag, its role and ports, its neighbor list, a public flag and four
 * feature switches. The only public constructor takes the name and the random-name flag and fills
 * in the rest with defaults. Each other value is changed through a set* method, which calls the
 * private twelve-argument constructor with every current field and one replaced, so validation
 * runs again on each change. Calls are chained, for example new NetworkNodeConfig("n",
 * false).setBrokerEnabled(true).setBrokerPort(5000), and only the last result holds every change.
 */
package com.melritix.lanet.commons.core.node;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class NetworkNodeConfig {

    /**
     * Defaults applied by the public constructor: JMX off, dynamic-only networking on, conduit
     * subscriptions on and the control panel on.
     */
    private static final boolean DEFAULT_ENABLE_BROKER_JMX = false;
    private static final boolean DEFAULT_NETWORK_DYNAMIC_ONLY = true;
    private static final boolean DEFAULT_CONDUIT_NETWORK_SUBSCRIPTIONS = true;
    private static final boolean DEFAULT_ENABLE_CONTROL_PANEL = true;

    private final boolean brokerEnabled;
    private final String brokerName;
    private final boolean brokerNameRandom;
    /**
     * Nullable: null means unset and skips the port range check.
     */
    private final Integer brokerPort;
    /**
     * Nullable and never checked.
     */
    private final String brokerRole;
    /**
     * Nullable and, unlike brokerPort, never range-checked.
     */
    private final Integer centralServerPort;

    /**
     * Built through CollectionUtils.toImmutableList and returned by the getter typed only as List.
     */
    private final ImmutableList<NeighborConfig> brokerNeighbors;

    private final boolean brokerPublic;
    private final boolean enableBrokerJmx;
    private final boolean networkDynamicOnly;
    private final boolean conduitNetworkSubscriptions;
    private final boolean enableControlPanel;

    /**
     * Starts with the broker disabled, the role and both ports null, no neighbors and the public
     * flag false.
     */
    public NetworkNodeConfig(final String brokerName, final boolean brokerNameRandom) {
        this(false, brokerName, brokerNameRandom, null, null, null, CollectionUtils.<NeighborConfig>emptyImmutableList(), false, DEFAULT_ENABLE_BROKER_JMX, DEFAULT_NETWORK_DYNAMIC_ONLY, DEFAULT_CONDUIT_NETWORK_SUBSCRIPTIONS, DEFAULT_ENABLE_CONTROL_PANEL);
    }

    /**
     * Take care when editing the set* calls. brokerRole comes before brokerPort here, while the
     * fields are declared the other way round. brokerPort and centralServerPort are adjacent
     * Integers, and the last five arguments are all booleans, so swapping any of these still
     * compiles and silently misassigns the values.
     */
    private NetworkNodeConfig(final boolean brokerEnabled, final String brokerName, final boolean brokerNameRandom, final String brokerRole, final Integer brokerPort, final Integer centralServerPort, final List<NeighborConfig> brokerNeighbors, final boolean brokerPublic, final boolean enableBrokerJmx, final boolean networkDynamicOnly, final boolean conduitNetworkSubscriptions, final boolean enableControlPanel) {
        // Only three rules are enforced: a non-null name, a brokerPort of 0 to 65535 when present,
        // and a non-null neighbor list. Each violation throws IllegalArgumentException.
        if (brokerName == null) {
            throw new IllegalArgumentException("brokerName is null");
        }
        if (brokerPort != null) {
            if (brokerPort.intValue() < 0 || brokerPort.intValue() > 65535) {
                throw new IllegalArgumentException("brokerPort is out of range");
            }
        }
        if (brokerNeighbors == null) {
            throw new IllegalArgumentException("brokerNeighbors is null");
        }
        this.brokerEnabled = brokerEnabled;
        this.brokerName = brokerName;
        this.brokerNameRandom = brokerNameRandom;
        this.brokerRole = brokerRole;
        this.centralServerPort = centralServerPort;
        this.brokerPort = brokerPort;
        this.brokerNeighbors = CollectionUtils.toImmutableList(brokerNeighbors);
        this.brokerPublic = brokerPublic;
        this.enableBrokerJmx = enableBrokerJmx;
        this.networkDynamicOnly = networkDynamicOnly;
        this.conduitNetworkSubscriptions = conduitNetworkSubscriptions;
        this.enableControlPanel = enableControlPanel;
    }

    public String getBrokerName() {
        return this.brokerName;
    }

    public NetworkNodeConfig setBrokerEnabled(final boolean brokerEnabled) {
        return new NetworkNodeConfig(brokerEnabled, this.brokerName, this.brokerNameRandom, this.brokerRole, this.brokerPort, this.centralServerPort, this.brokerNeighbors, this.brokerPublic, this.enableBrokerJmx, this.networkDynamicOnly, this.conduitNetworkSubscriptions, this.enableControlPanel);
    }

    public boolean isBrokerEnabled() {
        return this.brokerEnabled;
    }

    /**
     * A null role is accepted and stored.
     */
    public NetworkNodeConfig setBrokerRole(final String brokerRole) {
        return new NetworkNodeConfig(this.brokerEnabled, this.brokerName, this.brokerNameRandom, brokerRole, this.brokerPort, this.centralServerPort, this.brokerNeighbors, this.brokerPublic, this.enableBrokerJmx, this.networkDynamicOnly, this.conduitNetworkSubscriptions, this.enableControlPanel);
    }

    public String getBrokerRole() {
        return this.brokerRole;
    }

    /**
     * Null clears the value, and any Integer, even a negative one, is accepted.
     */
    public NetworkNodeConfig setCentralServerPort(final Integer centralServerPort) {
        return new NetworkNodeConfig(this.brokerEnabled, this.brokerName, this.brokerNameRandom, this.brokerRole, this.brokerPort, centralServerPort, this.brokerNeighbors, this.brokerPublic, this.enableBrokerJmx, this.networkDynamicOnly, this.conduitNetworkSubscriptions, this.enableControlPanel);
    }

    public Integer getCentralServerPort() {
        return this.centralServerPort;
    }

    /**
     * There is no setter for this flag, so it can only be set through the public constructor.
     */
    public boolean isBrokerNameRandom() {
        return this.brokerNameRandom;
    }

    /**
     * A null name throws IllegalArgumentException.
     */
    public NetworkNodeConfig setBrokerName(final String brokerName) {
        return new NetworkNodeConfig(this.brokerEnabled, brokerName, this.brokerNameRandom, this.brokerRole, this.brokerPort, this.centralServerPort, this.brokerNeighbors, this.brokerPublic, this.enableBrokerJmx, this.networkDynamicOnly, this.conduitNetworkSubscriptions, this.enableControlPanel);
    }

    public Integer getBrokerPort() {
        return this.brokerPort;
    }

    public boolean isBrokerPublic() {
        return this.brokerPublic;
    }

    /**
     * Null clears the port, and 70000 throws IllegalArgumentException.
     */
    public NetworkNodeConfig setBrokerPort(final Integer brokerPort) {
        return new NetworkNodeConfig(this.brokerEnabled, this.brokerName, this.brokerNameRandom, this.brokerRole, brokerPort, this.centralServerPort, this.brokerNeighbors, this.brokerPublic, this.enableBrokerJmx, this.networkDynamicOnly, this.conduitNetworkSubscriptions, this.enableControlPanel);
    }

    public List<NeighborConfig> getBrokerNeighbors() {
        return this.brokerNeighbors;
    }

    /**
     * A null list throws, and an empty list is allowed.
     */
    public NetworkNodeConfig setBrokerNeighbors(final List<NeighborConfig> brokerNeighbors) {
        return new NetworkNodeConfig(this.brokerEnabled, this.brokerName, this.brokerNameRandom, this.brokerRole, this.brokerPort, this.centralServerPort, brokerNeighbors, this.brokerPublic, this.enableBrokerJmx, this.networkDynamicOnly, this.conduitNetworkSubscriptions, this.enableControlPanel);
    }

    public NetworkNodeConfig setBrokerPublic(final boolean brokerPublic) {
        return new NetworkNodeConfig(this.brokerEnabled, this.brokerName, this.brokerNameRandom, this.brokerRole, this.brokerPort, this.centralServerPort, this.brokerNeighbors, brokerPublic, this.enableBrokerJmx, this.networkDynamicOnly, this.conduitNetworkSubscriptions, this.enableControlPanel);
    }

    public boolean isEnableBrokerJmx() {
        return this.enableBrokerJmx;
    }

    /**
     * The default is false, and it is the only one of the four feature switches that starts off.
     */
    public NetworkNodeConfig setEnableBrokerJmx(final boolean enableBrokerJmx) {
        return new NetworkNodeConfig(this.brokerEnabled, this.brokerName, this.brokerNameRandom, this.brokerRole, this.brokerPort, this.centralServerPort, this.brokerNeighbors, this.brokerPublic, enableBrokerJmx, this.networkDynamicOnly, this.conduitNetworkSubscriptions, this.enableControlPanel);
    }

    public boolean isNetworkDynamicOnly() {
        return this.networkDynamicOnly;
    }

    /**
     * The default is true.
     */
    public NetworkNodeConfig setNetworkDynamicOnly(final boolean networkDynamicOnly) {
        return new NetworkNodeConfig(this.brokerEnabled, this.brokerName, this.brokerNameRandom, this.brokerRole, this.brokerPort, this.centralServerPort, this.brokerNeighbors, this.brokerPublic, this.enableBrokerJmx, networkDynamicOnly, this.conduitNetworkSubscriptions, this.enableControlPanel);
    }

    public boolean isConduitNetworkSubscriptions() {
        return this.conduitNetworkSubscriptions;
    }

    /**
     * The default is true.
     */
    public NetworkNodeConfig setConduitNetworkSubscriptions(final boolean conduitNetworkSubscriptions) {
        return new NetworkNodeConfig(this.brokerEnabled, this.brokerName, this.brokerNameRandom, this.brokerRole, this.brokerPort, this.centralServerPort, this.brokerNeighbors, this.brokerPublic, this.enableBrokerJmx, this.networkDynamicOnly, conduitNetworkSubscriptions, this.enableControlPanel);
    }

    public boolean isEnableControlPanel() {
        return this.enableControlPanel;
    }

    /**
     * The default is true, and like every setter this one leaves the receiver unchanged.
     */
    public NetworkNodeConfig setEnableControlPanel(final boolean enableControlPanel) {
        return new NetworkNodeConfig(this.brokerEnabled, this.brokerName, this.brokerNameRandom, this.brokerRole, this.brokerPort, this.centralServerPort, this.brokerNeighbors, this.brokerPublic, this.enableBrokerJmx, this.networkDynamicOnly, this.conduitNetworkSubscriptions, enableControlPanel);
    }
}
