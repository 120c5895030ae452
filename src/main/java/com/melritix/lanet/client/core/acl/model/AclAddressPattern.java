/*
 * Holds compiled regular expressions for ACL addresses: a dotted four-number address, or the same
 * address followed by a slash and a prefix length, with optional spaces around the slash.
 */
package com.melritix.lanet.client.core.acl.model;

import java.util.regex.Pattern;

public class AclAddressPattern {

    private static final String NETWORK_EXP =  "^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)(?:\\s+)?\\/(?:\\s+)?(\\d+)$";
    private static final String IP_EXP =  "^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)$";

    public static Pattern NETWORK_PATTERN = Pattern.compile(NETWORK_EXP);
    public static Pattern IP_PATTERN = Pattern.compile(IP_EXP);

    public Pattern getNetworkPattern() {
        return NETWORK_PATTERN;
    }

    public Pattern getIpPattern() {
        return IP_PATTERN;
    }

}
