/*
 * Holds a top-talkers setting made of a count and a sort-by-packets flag. The two-argument
 * constructor limits the count to 1..200, while the no-argument constructor leaves it at 0 with
 * the flag false. Setters return this when nothing changes and otherwise rebuild through the
 * checking constructor.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Top-level entity that represents a "top talkers" configuration.
 */
@Immutable
public final class IpFlowTopTalkers implements Serializable {

    private final int numTopTalkers;

    private final boolean sortByPackets;

    public IpFlowTopTalkers(int numTopTalkers, boolean sortByPackets) {
        // Accepts 1 through 200 inclusive; for example, 0 or 201 throws IllegalArgumentException.
        if (numTopTalkers < 1 || numTopTalkers > 200) {
            throw new IllegalArgumentException("numTopTalkers out of range:" + numTopTalkers);
        }
        this.numTopTalkers = numTopTalkers;
        this.sortByPackets = sortByPackets;
    }

    public IpFlowTopTalkers() {
        // Skips the range check, so this is the only constructor that yields a count of 0.
        this.numTopTalkers = 0;
        this.sortByPackets = false;
    }

    public int getNumTopTalkers() {
        return numTopTalkers;
    }

    public IpFlowTopTalkers setNumTopTalkers(int numTopTalkers) {
        if (Objects.equals(this.numTopTalkers, numTopTalkers)) {
            return this;
        }
        return new IpFlowTopTalkers(numTopTalkers, sortByPackets);
    }

    public boolean isSortByPackets() {
        return sortByPackets;
    }

    public IpFlowTopTalkers setSortByPackets(boolean sortByPackets) {
        if (Objects.equals(this.sortByPackets, sortByPackets)) {
            return this;
        }
        return new IpFlowTopTalkers(numTopTalkers, sortByPackets);
    }

    @Override
    public String toString() {
        return "IpFlowTopTalkers[numTopTalkers=" + numTopTalkers + ",sortByPackets=" + sortByPackets + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpFlowTopTalkers)) {
            return false;
        }
        IpFlowTopTalkers i = (IpFlowTopTalkers) o;
        return Objects.equals(numTopTalkers, i.numTopTalkers) && Objects.equals(sortByPackets, i.sortByPackets);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes each primitive, so a count of 10 with true hashes as 10 ^ 1231,
        // using Boolean's fixed hash for true.
        return (Objects.hashCode(numTopTalkers) ^ Objects.hashCode(sortByPackets));
    }
}
