package com.melritix.lanet.commons.core.routing.forwardingtable;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Represents the route filter of a raw forwarding table.
 */
public class RouteFilterSettings implements Serializable {

    /**
     * isFilterEnabled compares only the size of the selected set against this count. Any selection
     * with this many protocols therefore counts as not filtering by protocol.
     */
    private static final int ROUTING_PROTOCOL_COUNT = RoutingProtocol.getEnumSetOfDisplayProtocols().size();

    /**
     * selected protocols to filter
     */
    private final Set<RoutingProtocol> selectedProtocols;

    /**
     * indicates whether a destination is selected
     */
    private final boolean destinationSelected;

    /**
     * selected destination address (IP address)
     */
    private final Ipv4Address selectedIpAddress;

    /**
     * selected destination (network)
     */
    private final Ipv4Subnet selectedNetwork;

    /**
     * indicates whether the default route is selected or not
     */
    private final boolean defaultRouteSelected;

    /**
     * The destination text as entered. It is not used in {@link RouteFilterSettings#hashCode} and {@link RouteFilterSettings#equals(Object)}
     */
    private final String destinationText;

    /**
     * Validator for "network/mask"
     */
    private static final Validator<String> NETWORK_VALIDATOR = new Validator<String>() {
        @Override
        public boolean validate(String ip) {
            // A null input throws NullPointerException here instead of returning false.
            if (ip.isEmpty()) {
                return false;
            }

            final String[] parts = ip.split("/");
            if (parts.length != 2) {
                return false;
            }

            try {
                // Address check.
                if (!Ipv4Address.checkIsFormatted(parts[0])) {
                    return false;
                }

                // Mask check.
                final int i = Integer.parseInt(parts[1]);
                if ((i < 0) || (i > 32)) {
                    return false;
                }

                return true;
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
    };

    private static final ImmutableSet<RoutingProtocol> DEFAULT_SELECTED_ROUTING_PROTOCOLS = CollectionUtils.toImmutableSet(Arrays.asList(RoutingProtocol.CONNECTED,
            RoutingProtocol.STATIC, RoutingProtocol.EIGRP, RoutingProtocol.OSPF, RoutingProtocol.IS_IS, RoutingProtocol.BGP, RoutingProtocol.RIP,
            RoutingProtocol.PERIODIC_DOWNLOADED_STATIC_ROUTE, RoutingProtocol.PER_USER_STATIC_ROUTE, RoutingProtocol.OTHER));

    /**
     * Gets the network validator.
     *
     * @return the network validator
     */
    public static Validator<String> getIpNetworkValidator() {
        return NETWORK_VALIDATOR;
    }

    /**
     * Empty constructor, default route is selected
     */
    public RouteFilterSettings() {
        // This uses the shared immutable default set, so getSelectedProtocols cannot be used to
        // change it.
        this.selectedProtocols = DEFAULT_SELECTED_ROUTING_PROTOCOLS;
        this.defaultRouteSelected = true;
        this.destinationSelected = false;
        this.selectedIpAddress = null;
        this.selectedNetwork = null;
        this.destinationText = null;
    }

    /**
     * @param selectedProtocols selected protocols to filter
     * @param defaultRouteSelected options
     * @param destinationSelected indicating whether the option is selected
     * @param selectedIpAddress IP address entered in the route filter
     * @param selectedNetwork network entered in the route filter
     * @param destinationText full string entered in the destination route filter
     */
    public RouteFilterSettings(List<RoutingProtocol> selectedProtocols, boolean defaultRouteSelected, boolean destinationSelected, Ipv4Address selectedIpAddress,
            Ipv4Subnet selectedNetwork, String destinationText) {
        // Transforms to Set and also removes duplicates
        this.selectedProtocols = Collections.unmodifiableSet(new HashSet<>(selectedProtocols));
        this.defaultRouteSelected = defaultRouteSelected;
        this.destinationSelected = destinationSelected;
        this.selectedIpAddress = selectedIpAddress;
        this.selectedNetwork = selectedNetwork;
        this.destinationText = destinationText;
    }

    /**
     * @return indicates whether the default route should be shown
     */
    public boolean isShowDefaultRoute() {
        return defaultRouteSelected;
    }

    /**
     * @return indicating whether there is a destination route selected or not
     */
    public boolean isDestinationSelected() {
        return destinationSelected;
    }

    /**
     * @return selected destination address (IP address)
     */
    public Ipv4Address getSelectedIpAddress() {
        return selectedIpAddress;
    }

    /**
     * @return selected destination (network)
     */
    public Ipv4Subnet getSelectedNetwork() {
        return selectedNetwork;
    }

    /**
     * @return selected protocols to filter
     */
    public Set<RoutingProtocol> getSelectedProtocols() {
        return selectedProtocols;
    }

    /**
     * Return whether the selected filter is active or not, that is if there is some criteria that would filter entries. A filter is active if either:
     * <ul>
     * <li>there is some routing protocol not selected</li>
     * <li>default route is not selected</li>
     * <li>there is a destination route selected</li>
     * </ul>
     *
     * @return whether the selected filter is active or not, that is if there is some criteria that would filter entries.
     * @see RouteFilterSettings
     */
    public boolean isFilterEnabled() {
        // The filter is active if any one of the three conditions holds. For example, the default
        // protocols with the default route shown and no destination are enabled only when the
        // default set's size differs from the display protocol count.
        return ((selectedProtocols.size() != ROUTING_PROTOCOL_COUNT) || !defaultRouteSelected || destinationSelected);
    }

    public String getDestinationText() {
        return destinationText;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof and returns false. destinationText is never compared.
        // When destinationSelected is false on both instances, the address and network are not
        // compared.
        if (!(obj instanceof RouteFilterSettings)) {
            return false;
        }
        final RouteFilterSettings rfs = (RouteFilterSettings)obj;
        return (Objects.equals(selectedProtocols, rfs.selectedProtocols) && (destinationSelected == rfs.destinationSelected) &&
                (!destinationSelected || (Objects.equals(selectedIpAddress, rfs.selectedIpAddress) && Objects.equals(selectedNetwork, rfs.selectedNetwork))) &&
               (defaultRouteSelected == rfs.defaultRouteSelected));
    }

    @Override
    public int hashCode() {
        // The address and network contribute only when a destination is selected, which matches
        // equals comparing them only then. The two flags use separate bits, 1 and 2, so they do
        // not cancel each other out.
        return Objects.hashCode(selectedProtocols) ^
               (destinationSelected ? Objects.hashCode(selectedNetwork) ^ Objects.hashCode(selectedIpAddress) : 0) ^
               (destinationSelected ? 1 : 0) ^
               (defaultRouteSelected ? 2 : 0);
    }
}
