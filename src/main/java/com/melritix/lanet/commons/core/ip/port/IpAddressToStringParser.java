/*
 * Formats an IpAddress as text for display. A null address becomes the configured placeholder;
 * otherwise the configured IPv6 style is applied, which IPv4 addresses ignore.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

public class IpAddressToStringParser implements ToStringParser<IpAddress>
{
    private final Ipv6Address.FormatStyle format;
    private final String nullValueString;

    public IpAddressToStringParser(Ipv6Address.FormatStyle format, String nullValueString)
    {
        ValidationUtils.checkNull(format);
        // Both settings are required, and a null placeholder is rejected here, so a null address
        // never maps to null.
        ValidationUtils.checkNull(nullValueString);
        this.format = format;
        this.nullValueString = nullValueString;
    }

    public String getNullValueString()
    {
        return this.nullValueString;
    }

    @Override
    public String parse(IpAddress value) throws Exception
    {
        if(value == null)
        {
            return getNullValueString();
        }
        else
        {
            return value.format(format);
        }
    }
}
