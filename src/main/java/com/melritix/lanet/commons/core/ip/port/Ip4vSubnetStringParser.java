package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.StringParser;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

/**
 * Parses a String of the pattern <subnet>/<mask bits> into an Ipv4Subnet
 *
 */

public class Ip4vSubnetStringParser implements StringParser<Ipv4Subnet>
{
    @Override
    public Ipv4Subnet parse(String string) throws Exception
    {
        if(string == null)
        {
            throw new ParseException(string + " is not in the expected format xxx.xxx.xxx/xx");
        }

        String []parts = string.split("/");

        if(parts.length == 2)
        {
            try{
                Ipv4Address ipv4Address = Ipv4Address.parse(parts[0]);
                // A non-numeric mask throws NumberFormatException, which is not wrapped. Only
                // ParseException from the address parse becomes a ConversionException.
                int subnetMask = Integer.parseInt(parts[1]);

                return new Ipv4Subnet(ipv4Address, subnetMask);
            }catch(ParseException pe)
            {
                throw new ConversionException(pe);
            }

        }
        else
        {
            throw new ParseException(string + " is not in the expected format xxx.xxx.xxx/xx");
        }
    }
}
