/*
 * Parses IP addresses from text. parse delegates to IpAddress.parse. parseSnmpOctetString decodes
 * SNMP-style address strings by address type, 1 for IPv4 and 2 for IPv6. For each type it chooses
 * between colon-separated hex, dotted or standard text, and raw characters taken as bytes.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.StringParser;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.util.StringTokenizer;

public class IpAddressStringParser implements StringParser<IpAddress>
{
    @Override
    public IpAddress parse(final String string) throws Exception
    {
        return IpAddress.parse(string);
    }

    public static IpAddress parseSnmpOctetString(final int addressType, final String addressString) throws ParseException
    {
        try
        {
            switch (addressType) {
                case 1:   // IP v4.
                    if (addressString.contains(":")) {
                        return new Ipv4Address(delimitedHexStringToBytes(addressString, ':', 16));
                    } else if (addressString.contains(".")) {
                        return Ipv4Address.parse(addressString);
                    } else {
                        return new Ipv4Address(charArrayToByteArray(addressString.toCharArray()));
                    }
                case 2:   // IP v6.
                    if (addressString.contains(":")) {
                        return Ipv6Address.parse(addressString);
                    } else {
                        return new Ipv6Address(charArrayToByteArray(addressString.toCharArray()));
                    }
            }
        }
        catch(IllegalArgumentException e)
        {
            // A NumberFormatException from hex parsing is an IllegalArgumentException, so it is
            // rewrapped here as a ParseException naming the input and type.
            throw new ParseException(
                    String.format("Error parsing %s with address type %d", addressString, addressType), e);
        }

        // Reached only when the type is neither 1 nor 2, since every case above either returns or
        // throws.
        throw new ParseException("unknown address type: " + addressType);
    }

    private static byte[] charArrayToByteArray(char[] chars)
    {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < bytes.length; i++)
        {
            // The cast keeps only the low 8 bits of each char, so chars above 255 lose their high
            // bits.
            bytes[i] = (byte)chars[i];
        }
        return bytes;
    }

    /**
     * Converts a delimited hex string to its byte array representation
     * @param string - the input string
     * @param delimiter - the delimiter
     * @param radix - the radix
     * @return - the byte array
     * @throws NumberFormatException
     */
    private static byte[] delimitedHexStringToBytes(final String string, final char delimiter, final int radix) throws NumberFormatException
    {
        final String delim = "" + delimiter;
        // StringTokenizer skips empty tokens, so "c0::a8" yields two bytes, not three.
        final StringTokenizer st = new StringTokenizer(string, delim);
        final byte[] value = new byte[st.countTokens()];

        String s;
        int n = 0;
        while (st.hasMoreTokens())
        {
          s = st.nextToken();
          // The cast truncates to 8 bits: "1ff" parses to 511 and is stored as -1.
          value[n] = (byte)Integer.parseInt(s, radix);
          n++;
        }
        return value;
    }
}
