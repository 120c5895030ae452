/*
 * Holds a fixed collection of IP addresses and address ranges and answers whether a given address
 * belongs to it. The constructor sorts each input range into one of two frozen sets: single
 * addresses, which contains checks with one lookup, and masked or multi-address ranges, which
 * contains scans one by one. Instances never change after construction, so empty() can hand out
 * one shared instance, and equality and hashing compare the two sets rather than the input list.
 */
package com.melritix.lanet.commons.domain.ip;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class IpAddressSet implements Serializable
{
    /**
     * Built from an empty list, so both sets are empty and isEmpty returns true for it.
     */
    private static final IpAddressSet EMPTY = new IpAddressSet(Collections.<IpAddressRange>emptyList());

    private final ImmutableSet<IpAddress> addresses;
    private final ImmutableSet<IpAddressRange> ranges;

    // ------------------------------------------------------------ static creation

    public static IpAddressSet empty()
    {
        return EMPTY;
    }


    // ------------------------------------------------------------ modifiers

    public IpAddressSet(List<IpAddressRange> ranges)
    {
        if (ranges == null)
            throw new IllegalArgumentException("ranges is null");

        ImmutableSetBuilder<IpAddress> addressesBuilder = new ImmutableSetBuilder<IpAddress>();
        ImmutableSetBuilder<IpAddressRange> rangesBuilder = new ImmutableSetBuilder<IpAddressRange>();

        for (IpAddressRange range : ranges)
        {
            // A range with a mask or spanning more than one address must be tested through
            // isValueInRange; anything else is a single address, stored by value so contains can
            // find it without a scan.
            if (range.hasMask())
                rangesBuilder.add(range);
            else if (range.isRange())
                rangesBuilder.add(range);
            else
                addressesBuilder.add(range.getValue());
        }

        this.addresses = addressesBuilder.freeze();
        this.ranges = rangesBuilder.freeze();
    }

    // ------------------------------------------------------------ instance methods

    public boolean contains(IpAddress address)
    {
        if (address == null)
            throw new IllegalArgumentException("address is null");

        // Exact matches are tried first; the loop below runs only when this lookup misses.
        if (this.addresses.contains(address))
            return true;
        else if (!this.ranges.isEmpty())
        {
            for (IpAddressRange range : this.ranges)
            {
                if (range.isValueInRange(address))
                    return true;
            }
        }

        return false;
    }

    public boolean isEmpty()
    {
        return this.addresses.isEmpty() && this.ranges.isEmpty();
    }


    // ------------------------------------------------------------ object overrides

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        else if (!(o instanceof IpAddressSet))
            return false;

        IpAddressSet ias = (IpAddressSet)o;

        return Objects.equals(this.addresses, ias.addresses) &&
               Objects.equals(this.ranges, ias.ranges);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.addresses, this.ranges);
    }

    @Override
    public String toString()
    {
        return "IpAddressSet[addresses=" + this.addresses + ",ranges=" + this.ranges + "]";
    }


}
