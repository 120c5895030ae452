/*
 * Pairs an IPv4 host address with a contiguous subnet mask, taking the mask either as a prefix
 * length or as a mask address that must pass isValidSubnetMask. Both constructors reject null and
 * invalid input, store the mask as an Ipv4Address and precompute the hash. Formatting, equality
 * and ordering all work from the address and mask pair, and the prefix length is recovered by
 * counting the mask's set bits.
 */
package com.melritix.lanet.commons.domain.ip;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class Ipv4SubnetAddress implements Comparable<Ipv4SubnetAddress>
{
    private final Ipv4Address address;
    private final Ipv4Address subnetMask;
    private final int hashCode;

    public Ipv4SubnetAddress(Ipv4Address address, int subnetMaskBitCount)
    {
	    if (address == null)
	    {
	        throw new IllegalArgumentException("Network Address is null");
	    }
	    
	    if (subnetMaskBitCount < 0 || subnetMaskBitCount > 32)
	    {
	        throw new IllegalArgumentException("Subnet mask bit count out of range: " + subnetMaskBitCount);
	    }
	    
        Ipv4Address subnetMask;
	    // The zero case needs its own branch: Java masks int shift counts to five bits, so
	    // shifting by -1 would act as a shift by 31 and give an all-ones mask instead of none.
	    if (subnetMaskBitCount > 0)
	    {
	        // The arithmetic shift copies the sign bit rightward, so for 24 the value 0x80000000
	        // >> 23 is 0xFFFFFF00, that is 255.255.255.0.
	        subnetMask = new Ipv4Address(0x80000000 >> (subnetMaskBitCount - 1));
	    }
	    else
	    {
	        subnetMask = new Ipv4Address(0);
	    }
	    
	    this.address = address;
	    this.subnetMask = subnetMask;
	    
	    // Objects.hashCode equals hashCode for these non-null fields, so both constructors produce
	    // the same hash for equal pairs.
	    this.hashCode = Objects.hashCode(this.address) ^ Objects.hashCode(this.subnetMask);
	}

    public Ipv4SubnetAddress(Ipv4Address address, Ipv4Address subnetMask)
    {
	    if (address == null)
        {
    		throw new IllegalArgumentException("Network Address is null");
    	}

	    if (subnetMask == null)
        {
    		throw new IllegalArgumentException("Subnet mask is null");
    	}

	    if (!isValidSubnetMask(subnetMask))
	    {
	        throw new IllegalArgumentException(subnetMask + " is not a valid subnet mask");
	    }
    	
    	this.address = address;
    	this.subnetMask = subnetMask;

        this.hashCode = this.address.hashCode() ^ this.subnetMask.hashCode();
    }

    public static boolean isValidSubnetMask(Ipv4Address address)
    {
        int value = address.getValue();

        // Count the number of '0' bits at the beginning
        // of the mask. A mask must start with a '1' bit.
        int leadingZeroes = Integer.numberOfLeadingZeros(value);

        // Count the number of consecutive '0' bits at the end
        // of the mask. All the previous bits must be '1'.
        int trailingZeroes = Integer.numberOfTrailingZeros(value);

        // Count the number of '1' bits
        int bits = Integer.bitCount(value);

        return value == 0 || // no mask or
            (leadingZeroes == 0 && // first bit is '1' and
             bits > 0 && // at least one bit is set and
             bits + trailingZeroes == 32); // there are no zero between '1' to '0'
    }

    public Ipv4Address getHostAddress()
    {
    	return this.address;
    }
    
    public Ipv4Address getSubnetMask()
    {
    	return this.subnetMask;
    }
    
    public int getSubnetMaskBitCount()
    {
	    return Integer.bitCount(this.subnetMask.getValue());
    }
    
    public String format()
    {
    	return this.address.format() + "/" + getSubnetMaskBitCount();
    }
    
    @Override
    public String toString()
    {
    	return "Ipv4SubnetAddress[" + format() + "]";
    }
    
    @Override
    public boolean equals(Object o)
    {
    	if (this == o)
        {
    		return true;
    	}
    	
    	if (!(o instanceof Ipv4SubnetAddress))
        {
    		return false;
    	}
    	
    	Ipv4SubnetAddress s = (Ipv4SubnetAddress)o;
    	return Objects.equals(this.address, s.address) && Objects.equals(this.subnetMask, s.subnetMask);
    }
    
    @Override
    public int hashCode()
    {
    	return this.hashCode;
    }

	@Override
    public int compareTo(Ipv4SubnetAddress subnetAddress)
    {
	    if (subnetAddress == null)
	    {
	        throw new IllegalArgumentException("subnetAddress is null");
	    }
	    
	    // Orders by host address first and uses the mask only to break ties.
	    int result = this.address.compareTo(subnetAddress.getHostAddress());
	    if (result == 0)
	    {
	        result = this.subnetMask.compareTo(subnetAddress.getSubnetMask());
	    }
	    
	    return result;
    }
}
