/*
 * Serves as a FreeMarker method that tells a template whether an IP string is blacklisted, parsing
 * it as an IPv4 range first and as IPv6 only if that fails.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.domain.ip.IpUtils;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class IsIpBlackListedMethod implements TemplateMethodModel {
    private final IpAddressProperties ipAddressProperties;

    public IsIpBlackListedMethod(IpAddressProperties ipAddressProperties) {
        this.ipAddressProperties = ipAddressProperties;
    }

    @Override
    public Object exec(List args) throws TemplateModelException {
        if (args.size() != 1) {
            throw new TemplateModelException("Wrong arguments");
        }

        String ip = (String) args.get(0);

        if (ip == null || ip.equals("")) {
            return false;
        }

        try {
            IpAddress ipAddress = IpUtils.parseIpv4AddressRangeStringToValue(ip).getValue();
            return ipAddressProperties.isBlacklisted(ipAddress);
        } catch (ParseException e) {
            try {
                IpAddress ipAddress = IpUtils.parseIpv6AddressRangeStringToValue(ip).getValue();
                return ipAddressProperties.isBlacklisted(ipAddress);
            } catch (ParseException e2) {
                return false;
            }
        }
    }
}
