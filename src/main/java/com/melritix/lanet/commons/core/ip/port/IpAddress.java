/*
 * Abstract base for IPv4 and IPv6 addresses. Subclasses supply bit access, bit editing, formatting
 * and the raw bytes. The base builds shared behaviour on top of these: a view of set-bit
 * positions, version-dispatching IPv6 formatting, IPv4 extraction, and parsing that tries IPv4
 * before IPv6.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class IpAddress implements Comparable<IpAddress>, Labeled, Serializable
{
    public static enum IpAddressVersion {IPV4, IPV6}

    public abstract IpAddressVersion getVersion();

    public abstract short getMaxBits();

    public abstract int getBitCount();

    /**
     * Returns a live view of the positions whose bit is set, in ascending order. size comes from
     * getBitCount while iteration probes getBit, so the two must agree. Each iterator scans from
     * its own cursor; an address with bits 0 and 3 set yields 0, then 3.
     */
    public Collection<Integer> getBitPositions()
    {
        return new AbstractCollection<Integer>()
        {
            @Override
            public Iterator<Integer> iterator() {
                return new Iterator<Integer>()
                {
                    private int position = 0;

                    @Override
                    public boolean hasNext() {
                        // hasNext moves the cursor past clear bits without consuming anything, so
                        // repeated calls are harmless and next returns the position hasNext found.
                        fetchNext();
                        return position < getMaxBits();
                    }

                    @Override
                    public Integer next() {
                        fetchNext();
                        if(position >= getMaxBits())
                        {
                            throw new NoSuchElementException();
                        }
                        else
                        {
                            // Post-increment returns the found position and steps past it, so the
                            // next scan starts one bit later.
                            return position++;
                        }
                    }

                    private void fetchNext()
                    {
                        while(position < getMaxBits() && !getBit(position))
                        {
                            position++;
                        }
                    }
                };
            }

            @Override
            public int size() {
                return getBitCount();
            }
        };
    }

    public abstract int getNumberOfTrailingZeroes();
    public abstract int getNumberOfTrailingOnes();

    public abstract boolean getBit(int position);
    public IpAddress setBit(int position, boolean set)
    {
        // Dispatches to setBit or clearBit; both return an IpAddress rather than changing this
        // one.
        return set ? setBit(position) : clearBit(position);
    }
    public abstract IpAddress setBit(int position);
    public abstract IpAddress setBits(List<Integer> bitPositions);
    public abstract IpAddress clearBit(int position);
    public abstract IpAddress clearBits(List<Integer> bitPositions);

    public abstract String format();

    public String format(Ipv6Address.FormatStyle formatStyle)
    {
        // The style argument matters only for IPv6; IPv4 addresses ignore it and use their plain
        // format.
        if(getVersion().equals(IpAddressVersion.IPV6))
        {
            Ipv6Address ipv6Address = ((Ipv6Address)this);
            return ipv6Address.format(formatStyle);
        }

        return format();
    }

    @Override
    public String getDisplayName()
    {
        return format();
    }

    public abstract boolean isIpv4Compatible();

    public abstract ImmutableByteBuffer getByteBuffer();

    public Ipv4Address getIpv4Address()
    {
        // IPv6 yields its embedded IPv4 address only when isIpv4Compatible is true, and null
        // otherwise; IPv4 returns this same object.
        if (getVersion().equals(IpAddressVersion.IPV6))
        {
            Ipv6Address ipv6Address = ((Ipv6Address) this);
            if (!ipv6Address.isIpv4Compatible())
                return null;

            return ipv6Address.getIpv4Address();
        }
        else if (getVersion().equals(IpAddressVersion.IPV4)) {
            return (Ipv4Address) this;
        }
        else
            return null;
    }

    public static IpAddress parse(String s) throws ParseException
    {
        try
        {
            // IPv4 is tried first, and only its ParseException falls through to IPv6. When both
            // fail, the original causes are dropped and only the input appears in the message.
            return Ipv4Address.parse(s);
        }
        catch(ParseException pe)
        {
            try
            {
                return Ipv6Address.parse(s);
            }
            catch(ParseException e)
            {
                throw new ParseException("failed to parse address: " + s);
            }
        }
    }

    public static IpAddress tryParse(String s)
    {
        try {
            return parse(s);
        } catch (ParseException pe) {
            // Null replaces the exception here, so callers must check the result.
            return null;
        }
    }

}
