package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpAddressFilterValidator implements Validator<String> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * -1 with a zero mask marks exact-match mode; otherwise it is a masked network address.
     */
    private int networkIpValue;
    private long maskValue;
    private String ipString;

    private IpAddressFilterValidator(String ipString) {
        networkIpValue = -1;
        this.ipString = ipString;
    }

    /**
     * Arithmetic right shift copies the sign bit. For /24, MIN_VALUE >> 23 is 0xFFFFFF00, and for
     * /32 it is all ones.
     */
    private IpAddressFilterValidator(int ipValue, int subnetMaskBits) {
        // A shift by -1 would wrap to 31, so /0 needs an explicit empty mask.
        maskValue = subnetMaskBits == 0 ? 0 : Integer.MIN_VALUE >> (subnetMaskBits - 1);
        networkIpValue = ipValue & (int) maskValue;
        ipString = new Ipv4Address(networkIpValue).format() + "/" + String.valueOf(subnetMaskBits);
    }

    /**
     * Creates an appropriate IpAddressFilterValidator.
     *
     * @param ipMatchString Either a single IP address or an IP address followed
     *                      by a slash and a number from 0 to 32 representing the
     *                      network portion of the address.
     */
    public static IpAddressFilterValidator newInstance(String ipMatchString) throws IllegalArgumentException {

        // A null argument throws NullPointerException here. Only a slash after at least one
        // character selects subnet mode.
        int pos = ipMatchString.indexOf("/");
        if (pos > 0) {
            // Subnet mode.
            String ipString = ipMatchString.substring(0, pos);
            try {
                int ipValue = Ipv4Address.parseValue(ipString);
                String subnetMaskString = ipMatchString.substring(pos + 1, ipMatchString.length());
                try {
                    int subnetMaskBits = Integer.parseInt(subnetMaskString);
                    // Allow number of subnet bits to be 0-32 inclusive, everything except
                    // /31 (255.255.255.254).  0 allows everything match (0.0.0.0)
                    // and 32 is host-only (255.255.255.255).  /31 is not a standard network mask.
                    if ((subnetMaskBits <= -1) || (subnetMaskBits >= 33) || (subnetMaskBits == 31)) {
                        throw new IllegalArgumentException(
                                new StringBuilder("Invalid subnet specified: /")
                                        .append(subnetMaskString)
                                        .append(".")
                                        .toString());
                    }

                    // All 0-32 values except 31 reach this point.
                    return new IpAddressFilterValidator(ipValue, subnetMaskBits);
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(
                            new StringBuilder("Invalid subnet specified: /")
                                    .append(subnetMaskString)
                                    .append(".")
                                    .toString(), nfe);
                }
            } catch (ParseException pe) {
                throw new IllegalArgumentException(
                        new StringBuilder("Invalid IP address \"")
                                .append(ipString)
                                .append("\".").toString(), pe);
            }
        } else {
            // String must be exactly an IP address
            // parseValue() is called to ensure that the
            // IP address passed into the constructor is valid.
            try {
                // Only validates the text; exact mode keeps the caller's string, not the parsed
                // value.
                Ipv4Address.parseValue(ipMatchString);
                return new IpAddressFilterValidator(ipMatchString);
            } catch (ParseException pe) {
                throw new IllegalArgumentException(
                        new StringBuilder("Invalid IP address \"")
                                .append(ipMatchString)
                                .append("\".").toString(), pe);
            }
        }
    }

    public String getIpString() {
        return ipString;
    }

    @Override
    public boolean validate(String t) {
        // Null never matches, in either mode.
        if (t != null) {
            if (networkIpValue != -1 || maskValue != 0) {
                // Subnet mode.  Need to determine if the
                // network addresses are the same.
                try {
                    int ipValue = Ipv4Address.parseValue(t);
                    // The int is widened to long, and so is the mask, both with sign extension.
                    // The masked result therefore equals the int network value when the networks
                    // match.
                    return ((ipValue & maskValue) == networkIpValue);
                } catch (ParseException pe) {
                    LOGGER.error("validate() could not parse IP address \"" + t + "\".", pe);
                    return false;
                }
            } else {
                // Simple comparison.
                return ipString.equals(t);
            }
        } else {
            return false;
        }
    }
}
