/*
 * Immutable pairing of a non-null IP address with a port, usable as a hash key.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class IpAddressPort implements Serializable
{
    private final IpAddress address;
    private final int port;

    public IpAddressPort(IpAddress address, int port)
    {
        ValidationUtils.checkNull(address);

        this.address = address;
        // The port is stored as given, with no range check.
        this.port = port;
    }

    public IpAddress getAddress()
    {
        return this.address;
    }

    public int getPort()
    {
        return this.port;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }

        if(!(o instanceof IpAddressPort))
        {
            return false;
        }

        IpAddressPort iap = (IpAddressPort)o;

        return address.equals(iap.address) && port == iap.port;
    }

    @Override
    public int hashCode()
    {
        // XOR of the address hash with the port; equal pairs get equal hashes because equals
        // compares the same two fields.
        return address.hashCode() ^ port;
    }

    @Override
    public String toString() {
        return "IpAddressPort[address=" + address + "port=" + port + "]";
    }
}
