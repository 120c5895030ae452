/*
 * Maps an NBAR protocol name to a TCP flag and a list of port numbers. The protocol name is always
 * required. The three-argument constructor also requires a non-null list and converts it to an
 * ImmutableList, while the two-argument constructor starts from an empty list. addPortNumber and
 * setTcp return instances built by the three-argument constructor, and setTcp returns this when
 * the flag is unchanged.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable entity that represents an NBAR protocol port map.
 */
@Immutable
public final class IpNbarPortmap implements Serializable {

    private final String protocolName;

    private final boolean tcp;

    private final ImmutableList<Integer> portNumbers;

    public IpNbarPortmap(String protocolName, boolean tcp, List<Integer> portNumbers) {
        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        if (portNumbers == null) {
            throw new IllegalArgumentException("portNumbers is null");
        }
        this.protocolName = protocolName;
        this.tcp = tcp;
        this.portNumbers = CollectionUtils.toImmutableList(portNumbers);
    }

    public IpNbarPortmap(String protocolName, boolean tcp) {
        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        this.protocolName = protocolName;
        this.tcp = tcp;
        // Starts with no ports; addPortNumber then builds up the list one number at a time.
        this.portNumbers = CollectionUtils.emptyImmutableList();
    }

    /**
     * Rejects null before appending, and always returns a new instance built from the result of
     * CollectionUtils.immutableAdd.
     */
    public IpNbarPortmap addPortNumber(Integer portNumber) {
        if (portNumber == null) {
            throw new IllegalArgumentException("portNumber is null");
        }
        List<Integer> portNumbers = CollectionUtils.immutableAdd(this.portNumbers, portNumber);
        return new IpNbarPortmap(protocolName, tcp, portNumbers);
    }

    public IpNbarPortmap setTcp(boolean tcp) {
        if (this.tcp == tcp) {
            return this;
        }
        return new IpNbarPortmap(protocolName, tcp, portNumbers);
    }

    @Override
    public String toString() {
        return "IpNbarPortmap[protocolName=" + protocolName + ",tcp=" + tcp + ",portNumbers=" + portNumbers + "]";
    }

    public String getProtocolName() {
        return protocolName;
    }

    public boolean isTcp() {
        return tcp;
    }

    public List<Integer> getPortNumbers() {
        return portNumbers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpNbarPortmap)) {
            return false;
        }
        IpNbarPortmap inp = (IpNbarPortmap) o;
        return (Objects.equals(protocolName, inp.protocolName) && tcp == inp.tcp && Objects.equals(portNumbers, inp.portNumbers));
    }

    @Override
    public int hashCode() {
        // XORs the name and list hashes and flips the lowest bit when tcp is true. This stays
        // consistent with equals, which compares the same three fields.
        return (Objects.hashCode(protocolName) ^ Objects.hashCode(portNumbers)) ^ (tcp ? 1 : 0);
    }
}
