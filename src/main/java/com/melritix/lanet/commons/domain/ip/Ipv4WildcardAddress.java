/*
 * Models an IPv4 address match in wildcard-mask form, where set bits in the mask mark address bits
 * that may take any value. Instances come from a host (all-zero mask), a subnet (inverted subnet
 * mask), an explicit base and mask, or nothing (match anything), and never change afterwards.
 * getAclString renders them as "any", "host a.b.c.d" or base followed by mask, and
 * getSafeBaseAddress clears base bits that the mask leaves free.
 */
package com.melritix.lanet.commons.domain.ip;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class Ipv4WildcardAddress implements Serializable
{
	private static final Ipv4Address ZERO_BASE = new Ipv4Address(0);
	private static final Ipv4Address ANY_MASK = new Ipv4Address(0xFFFFFFFF);
	private static final Ipv4Address HOST_MASK = ZERO_BASE;
	
	private final Ipv4Address baseAddress;
	private final Ipv4Address wildcardMask;
	

    // ------------------------------------------------------------ modifiers

	public Ipv4WildcardAddress()
	{
		this(ZERO_BASE, ANY_MASK);
	}

	public Ipv4WildcardAddress(Ipv4Address hostAddress)
	{
		this(hostAddress, HOST_MASK);
	}

	public Ipv4WildcardAddress(String hostAddress)
	{
		this(new Ipv4Address(hostAddress));
	}

	public Ipv4WildcardAddress(Ipv4Subnet subnet)
	{
		if (subnet == null)
        {
			throw new IllegalArgumentException("baseAddress is null");
		}
		
		this.baseAddress = subnet.getNetworkAddress();
        int wildCard = subnet.getSubnetMask().getValue() ^ ANY_MASK.getValue();
        this.wildcardMask = new Ipv4Address(wildCard);
	}
	
    public Ipv4WildcardAddress(Ipv4Address baseAddress, Ipv4Address wildcardMask)
    {
        if (baseAddress == null)
        {
            throw new IllegalArgumentException("baseAddress is null");
        }
        if (wildcardMask == null)
        {
            throw new IllegalArgumentException("wildcardMask is null");
        }

        this.baseAddress = baseAddress;
        this.wildcardMask = wildcardMask;
    }
    
    public Ipv4WildcardAddress(String baseAddress, String wildcardMask)
    {
    	this(new Ipv4Address(baseAddress), new Ipv4Address(wildcardMask));
    }

    
    // ------------------------------------------------------------ static methods

    public static Ipv4Address getSafeBaseAddress(Ipv4Address baseAddress, Ipv4Address wildcardMask)
    {
        if (baseAddress == null)
        {
            throw new IllegalArgumentException("baseAddress is null");
        }
        if (wildcardMask == null)
        {
            throw new IllegalArgumentException("wildcardMask is null");
        }
        
        int baseAddressValue = baseAddress.getValue();
        int wildcardMaskValue = wildcardMask.getValue();
        
        return (baseAddressValue & wildcardMaskValue) != 0 ?
            new Ipv4Address(baseAddressValue & (baseAddressValue ^ wildcardMaskValue)) :
            baseAddress;
    }

    
    // ------------------------------------------------------------ instance methods

	public Ipv4Address getBaseAddress()
	{
		return this.baseAddress;
	}
	
	public Ipv4Address getWildcardMask()
	{
		return this.wildcardMask;
	}
	
	public boolean isAnyAddress()
	{
		return this.wildcardMask.equals(ANY_MASK);
	}
	
	public boolean isHostAddress()
	{
		return this.wildcardMask.equals(HOST_MASK);
	}
	
	public String getAclString()
	{
		if (isAnyAddress())
        {
			return "any";
		}
		else if (isHostAddress())
        {
			return "host " + this.baseAddress.format();
		}
		else
        {
			return this.baseAddress.format() + " " + this.wildcardMask.format();
		}	
	}


    // ------------------------------------------------------------ object methods

	@Override
    public String toString()
    {
    	return "Ipv4Subnet[baseAddress=" + this.baseAddress.format() + 
        	                 ",wildcardMask=" + this.wildcardMask.format() + "]";
    }
	
    @Override
    public boolean equals(Object o)
    {
    	if (this == o)
        {
            return true;
        }
    	
    	if (!(o instanceof Ipv4WildcardAddress))
        {
            return false;
        }
    	
    	Ipv4WildcardAddress w = (Ipv4WildcardAddress)o;
    	
    	return Objects.equals(this.baseAddress, w.baseAddress) && Objects.equals(this.wildcardMask, w.wildcardMask);
    }

    @Override
    public int hashCode()
    {
    	return Objects.hashCode(this.baseAddress) ^ Objects.hashCode(this.wildcardMask);
    }

}
