/*
 * Shortens IP addresses and labels for display within a character budget. An IPv6 address is
 * formatted in full form. When the budget is small, its middle is replaced by ": ... :", keeping
 * one to three groups on each side. The private helpers turn the budget into a group count and
 * then into cut positions. IPv4 addresses come back formatted and are never cut.
 */
package com.melritix.lanet.commons.netflow.formats;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

public class NFTruncationUtils {

    /**
     * A budget under 25 keeps one group on each side, 25 to 34 keeps two and 35 to 38 keeps three.
     * From 39 up, the count is 4, which means no cut.
     */
    private static int getTruncatedIpv6OctetCount(int maxChars) {
        if (maxChars < 25) {
            return 1;
        } else if (maxChars >= 25 && maxChars < 35) {
            return 2;
        } else if (maxChars >= 35 && maxChars < 39) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * End index of the kept prefix, which grows by 5 per group: four hex digits plus a colon.
     */
    private static int getStartingOctetPos(int octetNum) {
        switch (octetNum) {
            case 1:
                return 4;
            case 2:
                return 9;
            case 3:
                return 14;
            default:
                return 19;
        }
    }

    /**
     * Start index of the kept suffix, which moves left by 5 for each extra group kept.
     */
    private static int getEndingOctetPos(int octetNum) {
        switch (octetNum) {
            case 1:
                return 35;
            case 2:
                return 30;
            case 3:
                return 25;
            default:
                return 20;
        }
    }

    public static String getTruncatedIpv6Address(IpAddress ipAddress, int maxChars) {
        ValidationUtils.checkNull(ipAddress);

        // handle IPv6 addresses
        if (ipAddress.getVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
            String ipv6Address = ipAddress.format(Ipv6Address.FormatStyle.FULL);
            int octetCount = getTruncatedIpv6OctetCount(maxChars);

            if (octetCount < 4) {
                int startPos = getStartingOctetPos(octetCount);
                int endPos = getEndingOctetPos(octetCount);

                StringBuilder result = new StringBuilder(maxChars);
                // For one group, "2001:0db8:0000:0000:0000:0000:0000:0001" keeps the text before
                // index 4 and from index 35, giving "2001: ... :0001".
                result.append(ipv6Address.substring(0, startPos));
                result.append(": ... :");
                result.append(ipv6Address.substring(endPos, ipv6Address.length()));
                return result.toString();
            } else {
                return ipv6Address;
            }

        } else { // IPv4
            return ipAddress.format();
        }
    }

    /**
     * @param label label to be truncated.
     * @param maxChars max number of characters to truncate to. Ellipsis is included; labels are only truncated when maxChars is greater than 3.
     * @return truncated label ending with ellipsis if truncated.
     */
    public static String getTruncatedLabel(String label, int maxChars) {
        // For "abcdefgh" with maxChars 6, three characters are kept and "abc..." is returned, six
        // characters long.
        ValidationUtils.checkEmptyString(label);

        if (label.length() <= maxChars || maxChars <= 3) {
            return label;
        } else {
            StringBuilder result = new StringBuilder();
            result.append(label.substring(0, maxChars - 3));
            result.append("...");
            return result.toString();
        }
    }
}
