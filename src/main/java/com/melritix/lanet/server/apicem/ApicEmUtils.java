/*
 * Turns address and mask strings into an IpAddressRange. It returns null for an empty or
 * unparseable address and a subnet when the mask parses to fewer bits than the address maximum;
 * every other mask (empty, equal to the maximum, or not a number) gives a single-address range.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApicEmUtils
{
    private static final Logger LOGGER = LogManager.getLogger();

    public static IpAddressRange createValidAddressAndMask(String ipAddress, String mask)
    {
        if (ipAddress == null || ipAddress.isEmpty())
        {
            return null;
        }

        Ipv4Address ipv4Address = Ipv4Address.tryParse(ipAddress);
        if (ipv4Address == null)
        {
            return null;
        }

        if (mask == null || mask.isEmpty())
        {
            return IpAddressRange.newIpAddressInstance(ipv4Address);
        }

        try
        {
            Short maskBits = Short.parseShort(mask);
            // A mask covering every bit of the address describes one host, so it becomes a
            // single-address range instead of a subnet.
            if (maskBits.shortValue() == ipv4Address.getMaxBits())
            {
                return IpAddressRange.newIpAddressInstance(ipv4Address);
            }

            return IpAddressRange.newIpSubnetInstance(ipv4Address, maskBits);
        }
        catch (final NumberFormatException e)
        {
            LOGGER.info("Cannot parse netmask " + mask + " so using Ipaddress only.");
        }
        // Valid ipv4 address but an unparseable mask: fall back to the address only.
        return IpAddressRange.newIpAddressInstance(ipv4Address);
    }
}
