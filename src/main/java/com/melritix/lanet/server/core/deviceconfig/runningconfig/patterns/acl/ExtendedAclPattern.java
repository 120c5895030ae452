/*
 * Parses a numbered extended ACL line into an AclRule and appends it to that ACL in the model,
 * creating the ACL on its first line. The regex is assembled from shared pieces. Its rule part is
 * package-visible together with createRule, so code in this package can build rules from a regex
 * with a different leading group. createRule reads the capture groups by fixed number and turns
 * addresses, object groups, port operators, dscp or precedence and log keywords into rule fields.
 * createPortSpec converts port numbers or names to integers.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.acl.ParseAclUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule.LogType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule.PortSpec;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule.PortSpec.MatchType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtendedAclPattern implements IRunningConfigPattern {
    private static final String ADDRESS_OR_MASK = "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}";
    private static final String NUM_OR_NAME = "[A-Za-z0-9-]+";
    private static final String OBJECT_GROUP = "object-group\\s+(\\S+)";
    /**
     * Each address is any, an object-group name, host plus address, or address plus wildcard mask,
     * and adds five capture groups in that order.
     */
    private static final String ADDRESS = "(?:\\s+(?:(any)|" + OBJECT_GROUP + "|(?:host\\s+(" + ADDRESS_OR_MASK + "))|(" + ADDRESS_OR_MASK + ")\\s+(" + ADDRESS_OR_MASK + ")))";
    /**
     * Optional port operator adding seven groups: the outer one holds the whole operator text, the
     * inner ones hold the eq, gt, lt and neq operands and the two range bounds, each a number or a
     * name.
     */
    private static final String OPERATION = "(?:\\s+(eq\\s+(" + NUM_OR_NAME + ")|gt\\s+(" + NUM_OR_NAME + ")|lt\\s+(" + NUM_OR_NAME + ")|neq\\s+(" + NUM_OR_NAME + ")|range\\s+(" + NUM_OR_NAME + ")\\s+(" + NUM_OR_NAME + ")))?";
    private static final String DSCP = "dscp";
    private static final String DSCP_OR_PRECEDENCE_MATCH = "(?:\\s+(" + DSCP + "|precedence)\\s+(\\S+))?";
    private static final String LOG = "(?:\\s+(log))?";
    private static final String LOG_INPUT = "(?:\\s+(log-input))?";

    /**
     * With one leading group the numbers are: 2 permit, 3 deny, 4 protocol, 5 service object
     * group, 6 to 10 source, 11 to 17 source ports, 18 to 22 destination, 23 to 29 destination
     * ports, 30 and 31 dscp or precedence, 32 log-input, 33 log, 34 the rest of the line. Adding a
     * group shifts every later number createRule uses.
     */
    static final String RULE_REG_EX = "\\s+" +
            "(?:(permit)|(deny))" +
            "\\s+" +
            "(?:(ahp|eigrp|esp|gre|icmp|igmp|ip|ipinip|nos|ospf|pcp|pim|tcp|udp|[0-9]{1,3})|" +
            OBJECT_GROUP +
            ")" +
            ADDRESS +
            OPERATION +
            ADDRESS +
            OPERATION +
            DSCP_OR_PRECEDENCE_MATCH +
            LOG_INPUT +
            LOG +
            "(.*)$";
    /**
     * Group 1 is the ACL number, the one leading group that puts the rule groups at the numbers
     * createRule expects.
     */
    private static final String REG_EX = "^access-list\\s+" + "(\\d+)" + RULE_REG_EX;
    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            final String id = new String(matcher.group(1).trim()).intern();
            Acl acl = new Acl(id, Acl.Type.NUMBERED_EXTENDED);
            // The ACL is added only when its number is first seen; each matching line then appends
            // one rule, so rules keep the order of the lines.
            if (!changer.getConfigModel().hasAcl(id)) {
                changer.performChange(new AddAclOp(acl));
            }
            changer.performChange(new AddAclCommandOp(acl, createRule(matcher)));
            // Returned unchanged because a numbered entry is a single top-level line that opens no
            // block.
            return context;
        }
        return null;
    }

    /**
     * Builds the rule from a match of a regex made of one leading group followed by RULE_REG_EX, as
     * in numbered and in named extended ACLs.
     */
    static AclRule createRule(Matcher matcher) {
            // When group 2 is null the alternation guarantees that deny matched.
            final boolean permit = (matcher.group(2) != null);
            boolean tcp = false;
            String etc = null;
            IpProtocol ipProtocol = null;
            Ipv4WildcardAddress srcWildcardAddress = null;
            Ipv4WildcardAddress destWildcardAddress = null;
            PortSpec srcSpec = null;
            PortSpec destSpec = null;
            DSCPType ipDscp = null;
            IpPrecedence ipPrecedence = null;
            LogType logType = null;
            ObjectGroup serviceObjectGroup = null;
            ObjectGroup sourceObjectGroup = null;
            ObjectGroup destObjectGroup = null;
            // Protocol "ip" leaves ipProtocol null. The tcp flag, set only for "tcp" or "6", picks
            // the TCP table for named ports; every other protocol, including a service object
            // group, uses UDP names.
            if (matcher.group(4) != null) {
                final String protocol = new String(matcher.group(4).trim()).intern();
                if (!(protocol.equals("ip"))) {
                    if (protocol.equals("tcp") || protocol.equals("6")) {
                        tcp = true;
                    }
                    int protocolNumber;
                    try {
                        // A numeric protocol such as 17 is used as is; a name such as gre is
                        // resolved by ParseAclUtils.
                        protocolNumber = Integer.parseInt(protocol);
                    } catch (NumberFormatException nfe) {
                        //ok it's not an int. Let's directly use the human name instead.
                        protocolNumber = ParseAclUtils.getProtocolNumber(protocol);
                    }
                    ipProtocol = new IpProtocol(protocolNumber);
                }
            } else if (matcher.group(5) != null) {
                serviceObjectGroup = new ObjectGroup(matcher.group(5).trim(), ObjectGroup.Type.SERVICE);
            }
            // An object-group source leaves srcWildcardAddress null; the any form falls through to
            // the last branch, which uses the no-argument wildcard address.
            if (matcher.group(7) != null) {
                sourceObjectGroup = new ObjectGroup(matcher.group(7).trim(), ObjectGroup.Type.NETWORK);
            } else if (matcher.group(9) != null) {
                final Ipv4Address srcAddress = new Ipv4Address(matcher.group(9).trim());
                if (matcher.group(10) != null) {
                    final Ipv4Address srcMask = new Ipv4Address(matcher.group(10).trim());
                    srcWildcardAddress = new Ipv4WildcardAddress(srcAddress, srcMask);
                } else {
                    srcWildcardAddress = new Ipv4WildcardAddress(srcAddress);
                }
            } else if (matcher.group(8) != null) {
                final Ipv4Address srcAddress = new Ipv4Address(matcher.group(8).trim());
                srcWildcardAddress = new Ipv4WildcardAddress(srcAddress);
            } else {
                srcWildcardAddress = new Ipv4WildcardAddress();

            }
            // Group 11 is set whenever a source operator matched, and the inner group that is set
            // names the operator; "range 1000 2000" fills groups 16 and 17 and gives a RANGE spec
            // of 1000 and 2000.
            if (matcher.group(11) != null) {
                if (matcher.group(12) != null) { //eq
                    srcSpec = createPortSpec(MatchType.EQUAL, Arrays.asList(matcher.group(12).trim()), tcp);
                } else if (matcher.group(13) != null) { //gt
                    srcSpec = createPortSpec(MatchType.GREATER_THAN, Arrays.asList(matcher.group(13).trim()), tcp);
                } else if (matcher.group(14) != null) { //lt
                    srcSpec = createPortSpec(MatchType.LESS_THAN, Arrays.asList(matcher.group(14).trim()), tcp);
                } else if (matcher.group(15) != null) {//neq
                    srcSpec = createPortSpec(MatchType.NOT_EQUAL, Arrays.asList(matcher.group(15).trim()), tcp);
                } else { //range sure otherwise we wouldn't be here
                    srcSpec = createPortSpec(MatchType.RANGE, Arrays.asList(matcher.group(16).trim(), matcher.group(17).trim()), tcp);
                }
            }
            // Same choice as for the source, using destination groups 18 to 22 and then 23 to 29
            // for ports.
            if (matcher.group(19) != null) {
                destObjectGroup = new ObjectGroup(matcher.group(19).trim(), ObjectGroup.Type.NETWORK);
            } else if (matcher.group(21) != null) {
                final Ipv4Address destAddress = new Ipv4Address(matcher.group(21).trim());
                if (matcher.group(22) != null) {
                    final Ipv4Address destMask = new Ipv4Address(matcher.group(22).trim());
                    destWildcardAddress = new Ipv4WildcardAddress(destAddress, destMask);
                } else {
                    destWildcardAddress = new Ipv4WildcardAddress(destAddress);
                }

            } else if (matcher.group(20) != null) {
                final Ipv4Address destAddress = new Ipv4Address(matcher.group(20).trim());
                destWildcardAddress = new Ipv4WildcardAddress(destAddress);

            } else {
                destWildcardAddress = new Ipv4WildcardAddress();

            }
            if (matcher.group(23) != null) {
                if (matcher.group(24) != null) { //eq
                    destSpec = createPortSpec(MatchType.EQUAL, Arrays.asList(matcher.group(24).trim()), tcp);
                } else if (matcher.group(25) != null) { //gt
                    destSpec = createPortSpec(MatchType.GREATER_THAN, Arrays.asList(matcher.group(25).trim()), tcp);
                } else if (matcher.group(26) != null) { //lt
                    destSpec = createPortSpec(MatchType.LESS_THAN, Arrays.asList(matcher.group(26).trim()), tcp);
                } else if (matcher.group(27) != null) {//neq
                    destSpec = createPortSpec(MatchType.NOT_EQUAL, Arrays.asList(matcher.group(27).trim()), tcp);
                } else { //range sure otherwise we wouldn't be here
                    destSpec = createPortSpec(MatchType.RANGE, Arrays.asList(matcher.group(28).trim(), matcher.group(29).trim()), tcp);
                }
            }
            // Group 31 is always set along with group 30; a dscp value is looked up by name in
            // DSCPType, any other as a precedence display name ignoring case.
            if (matcher.group(30) != null) {
                String type = matcher.group(30).trim();
                String value = matcher.group(31).trim();
                if (DSCP.equals(type)) {
                    ipDscp = DSCPType.getTypeByName(value);
                } else {
                    ipPrecedence = IpPrecedence.getEnumforDisplayNameIgnoreCase(value);
                }
            }
            // When a line has both log-input and log, LOG is kept because group 33 is checked
            // first.
            if (matcher.group(33) != null) {
                logType = LogType.LOG;
            } else if (matcher.group(32) != null) {
                logType = LogType.LOG_INPUT;
            }

            // The trailing group always takes part in a match, so etc gets whatever follows the
            // last recognised keyword, such as established, or an empty string.
            if (matcher.group(34) != null) {
                etc = new String(matcher.group(34).trim());
            }
            return new AclRule(permit, srcWildcardAddress, destWildcardAddress, ipProtocol, srcSpec, destSpec, ipDscp, ipPrecedence, logType, etc, serviceObjectGroup, sourceObjectGroup, destObjectGroup);
    }

    /**
     * Decimal text is parsed directly; other text is looked up as a TCP or UDP port name. Unknown
     * names are dropped without an error, so the list can be shorter than the input; a range with
     * one unknown bound yields a single port.
     */
    private static PortSpec createPortSpec(MatchType type, List<String> ports, boolean tcp) {
        List<Integer> portList = new ArrayList<Integer>();
        for (String port : ports) {
            try {
                Integer portNum = new Integer(port);
                portList.add(portNum);
            } catch (NumberFormatException nfe) {
                //will attempt to use the human name instead.
                if (tcp) {
                    try {
                        int value = ParseAclUtils.getTcpPortNumber(port);
                        portList.add(value);
                    } catch (NoSuchObjectException e) {
                        // unknown port name is skipped
                    }
                } else {
                    try {
                        int value = ParseAclUtils.getUdpPortNumber(port);
                        portList.add(value);
                    } catch (NoSuchObjectException e) {
                        // unknown port name is skipped
                    }
                }
            }
        }
        return new PortSpec(type, portList);
    }

    /**
     * Returns the one compiled pattern shared by all instances.
     */
    public Pattern getPattern() {
        return pattern;
    }
}
