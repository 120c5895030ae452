/*
 * Turns an IP address wrapper into table text. It prefers the wrapper's mapped name when the
 * wrapper has one and any of the useIpMapping, useDnsLookup or useVsomMapping client preferences
 * is on. Otherwise it formats the address in the IPv6 style given at construction. Preferences are
 * read on every parse, so a change takes effect at the next render without rebuilding the parser.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.device.IpAddressNameWrapper;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

public class IpAddressNameWrapperToStringParser implements ToStringParser<IpAddressNameWrapper> {

    private final Ipv6Address.FormatStyle ipv6FormatStyle;
    private final ClientServices services;
    private final String nullValueString;

    public IpAddressNameWrapperToStringParser(Ipv6Address.FormatStyle ipv6FormatStyle, ClientServices services, String nullValueString) {
        ValidationUtils.checkNull(ipv6FormatStyle);
        ValidationUtils.checkNull(services);

        ValidationUtils.checkNull(nullValueString);

        this.ipv6FormatStyle = ipv6FormatStyle;
        this.services = services;
        this.nullValueString = nullValueString;
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(IpAddressNameWrapper value) throws Exception {
        if (value == null) {
            return getNullValueString();
        }

        ClientPreferences preferences = services.getClientPreferences();
        boolean useIpMappings = preferences.getGeneralBooleanPreference("useIpMapping");
        boolean lookupDns = preferences.getGeneralBooleanPreference("useDnsLookup");
        boolean useVsomMapping = preferences.getGeneralBooleanPreference("useVsomMapping");
        // Example: with only DNS lookup on, a wrapper that has a mapped name shows that name. With
        // all three off, the formatted address is shown even if a name exists.
        if ((useIpMappings || lookupDns || useVsomMapping) && value.hasMappedName()) {
            return value.getMappedName();
        }

        return value.format(ipv6FormatStyle);
    }

}
