/*
 * Wraps an IPv4 address for display in UI lists, showing its formatted form through toString and
 * sorting through the shared comparator.
 */
package com.melritix.lanet.client.ui.devicemanager;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.Comparator;

public class IpAddressWrapper
{
    private Ipv4Address myIp;
    /**
     * Delegates to the addresses' own compareTo, so both wrappers must hold non-null addresses.
     */
    public static final Comparator<IpAddressWrapper> IpAddressComparator =
            new Comparator<IpAddressWrapper>()
            {
                public int compare( IpAddressWrapper addy1, IpAddressWrapper addy2 )
                {
                    return addy1.getIp().compareTo( addy2.getIp() );
                }

            };

    public IpAddressWrapper( Ipv4Address ip )
    {
        this.myIp = ip;
    }

    public Ipv4Address getIp()
    {
        return this.myIp;
    }

    public String toString()
    {
        return this.myIp.format();
    }
}
