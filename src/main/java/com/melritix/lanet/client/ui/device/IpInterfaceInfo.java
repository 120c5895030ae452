/*
 * Immutable value pairing an interface name with its IP address and subnet mask, each run through
 * ValidationUtils in the constructor before being stored. Equality and hashing use all three
 * fields, but ordering uses only the IP address. Two instances can therefore compare as 0 and
 * still be unequal when their names or masks differ.
 */
package com.melritix.lanet.client.ui.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class IpInterfaceInfo implements Comparable
{
    private final String interfaceName;
    private final IpAddress ipAddress;
    private final IpAddress subnetMask;

    public IpInterfaceInfo( String interfaceName, IpAddress ipAddress, IpAddress subnetMask )
    {
        ValidationUtils.checkEmptyString( interfaceName );
        ValidationUtils.checkNull( ipAddress );
        ValidationUtils.checkNull( subnetMask );

        this.interfaceName = interfaceName;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
    }

    public String getInterfaceName()
    {
        return interfaceName;
    }

    public IpAddress getIpAddress()
    {
        return ipAddress;
    }

    public IpAddress getSubnetMask()
    {
        return subnetMask;
    }

    /**
     * Prints the address in IPv6 compressed-zeros style, then the interface name in parentheses,
     * with no space between them.
     */
    public String toString()
    {
        return ((ipAddress != null) ? ipAddress.format( Ipv6Address.FormatStyle.COMPRESS_ZEROS ) :
                "No IP Address") + "(" + interfaceName + ")";
    }

    public boolean equals( Object obj )
    {
        if ( (obj != null) && (obj.getClass().equals( getClass() )) )
        {
            IpInterfaceInfo other = (IpInterfaceInfo) obj;
            return (Objects.equals( interfaceName, other.getInterfaceName() )) &&
                    (Objects.equals( ipAddress, other.getIpAddress() )) &&
                    (Objects.equals( subnetMask, other.getSubnetMask() ));
        }
        else
        {
            return false;
        }
    }

    /**
     * Seeds with 5 and folds in each field hash with multiplier 97, covering the same three fields
     * equals compares; a null field adds 0.
     */
    public int hashCode()
    {
        int hash = 5;
        hash = 97 * hash + (this.interfaceName != null ? this.interfaceName.hashCode() : 0);
        hash = 97 * hash + (this.ipAddress != null ? this.ipAddress.hashCode() : 0);
        hash = 97 * hash + (this.subnetMask != null ? this.subnetMask.hashCode() : 0);
        return hash;
    }

    /**
     * Orders by IP address alone. This instance is treated as greater than null or than an object
     * of another class, by returning 1.
     */
    public int compareTo( Object o )
    {
        if ( (o != null) && (o.getClass().equals( getClass() )) )
        {
            IpInterfaceInfo other = (IpInterfaceInfo) o;
            return this.ipAddress.compareTo( other.getIpAddress() );
        }
        return 1;
    }
}
