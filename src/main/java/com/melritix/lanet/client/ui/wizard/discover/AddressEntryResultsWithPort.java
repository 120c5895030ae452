package com.melritix.lanet.client.ui.wizard.discover;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Represents the results of Address Entry Panels. It contains information about the site/ip/port combinations selected
 * for discovery (collected from one single address entry panel). And it it contains likely network address errors, such
 * as overlapping address ranges, or address ranges where the first IP is higher than the last IP.
 * <p>
 * Contrary to {@link AddressEntryResults} the IP/Port addresses in this instance is already expanded in a simple set of
 * IP/ports.
 */
@Immutable
public class AddressEntryResultsWithPort {
    private final Set<Pair<Ipv4Address, Integer>> addressesToBeDiscovered = new HashSet<>();
    private final List<Pair<Ipv4Address, Integer>> addressesToBeDiscoveredOrderedList = new ArrayList<>();
    private final List<String> addressErrors = new ArrayList<>();

    /**
     * A null argument fails with NullPointerException in addAll.
     */
    public AddressEntryResultsWithPort(Set<Pair<Ipv4Address, Integer>> addressesToBeDiscovered, List<String> addressErrors) {
        this.addressesToBeDiscovered.addAll(addressesToBeDiscovered);
        // The list holds the same pairs as the set, sorted below for ordered display.
        addressesToBeDiscoveredOrderedList.addAll(addressesToBeDiscovered);
        // Only the address is compared, so pairs with the same IP and different ports keep the
        // arbitrary order they had in the set.
        Collections.sort(addressesToBeDiscoveredOrderedList, new Comparator<Pair<Ipv4Address, Integer>>() {
            @Override
            public int compare(Pair<Ipv4Address, Integer> o1, Pair<Ipv4Address, Integer> o2) {
                return o1.getFirst().compareTo((IpAddress) o2.getFirst());
            }
        });
        this.addressErrors.addAll(addressErrors);
    }

    public Set<Pair<Ipv4Address, Integer>> getAddressesToBeDiscovered() {
        return addressesToBeDiscovered;
    }

    public List<Pair<Ipv4Address, Integer>> getAddressesToBeDiscoveredOrdered() {
        return addressesToBeDiscoveredOrderedList;
    }

    public List<String> getAddressErrors() {
        return addressErrors;
    }
}
