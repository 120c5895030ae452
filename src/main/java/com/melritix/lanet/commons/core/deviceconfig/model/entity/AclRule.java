/*
 * Models one access-list entry as an immutable value and renders it as router CLI text. The
 * constructor requires a source address or a source group, turns empty unknown settings into null
 * and derives the time-range name from them. Every setter returns this or a new rule built through
 * that constructor. getCliCommandString picks a standard or extended builder from the Acl type,
 * and the numbered variants prefix "access-list <id> ". The nested PortSpec holds a validated port
 * list whose MatchType gives its keyword and allowed count, and LogType supplies the log keyword.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.acl.AclValues;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Basic ACL Rule. Supports both standard and extended.
 *
 */
@Immutable
public final class AclRule implements AclCommand {


    /**
     * Action of the rule: true renders as "permit" and false as "deny".
     */
    private final boolean permit;
    /**
     * May be null only when sourceGroupObject is set, because the constructor rejects both being
     * null. The extended renderer relies on this when it dereferences the address without a check.
     */
    private final Ipv4WildcardAddress sourceAddress;
    private final Ipv4WildcardAddress destAddress;
    private final IpProtocol protocol;
    private final PortSpec sourcePortSpec;
    private final PortSpec destPortSpec;
    /**
     * Free text appended verbatim at the end of each rendered command. An empty string is stored
     * as null, so this is either null or non-empty.
     */
    private final String unknownSettings;
    /**
     * Derived from unknownSettings in the constructor rather than passed in. It therefore stays in
     * step whenever unknownSettings changes through a setter.
     */
    private final String associatedTimeRangeName;
    private final DSCPType ipDscp;
    private final IpPrecedence ipPrecedence;
    private final LogType logType;
    private final ObjectGroup sourceGroupObject;
    private final ObjectGroup destGroupObject;
    private final ObjectGroup serviceGroupObject;


    /**
     * The parameter order differs from the field order: the service group comes before the source
     * and destination groups, and every setter passes them in that order.
     */
    public AclRule(
            boolean permit, Ipv4WildcardAddress source, Ipv4WildcardAddress dest, IpProtocol protocol,
            PortSpec sourcePortSpec, PortSpec destPortSpec, DSCPType ipDscpValue, IpPrecedence ipPrecedence,
            LogType logType, String unknownSettings, ObjectGroup serviceObjectGroup, ObjectGroup sourceGroupObject,
            ObjectGroup destGroupObject) {

        this.permit = permit;

        // At least one form of source is required. A null source with a non-null source group is
        // accepted, while both null throws IllegalArgumentException.
        if ((source == null) && (sourceGroupObject == null)) {
            throw new IllegalArgumentException("source is null");
        }
        // Normalizing here makes "" and null compare equal under equals and hashCode, and keeps
        // the parse below from ever seeing an empty string.
        if (unknownSettings != null && unknownSettings.isEmpty()) {
            unknownSettings = null;
        }

        this.sourceAddress = source;
        this.destAddress = dest;
        this.protocol = protocol;
        this.sourcePortSpec = sourcePortSpec;
        this.destPortSpec = destPortSpec;

        this.ipDscp = ipDscpValue;
        this.ipPrecedence = ipPrecedence;
        this.logType = logType;
        this.unknownSettings = unknownSettings;
        // Must run after the normalization above, so that empty settings yield a null name.
        this.associatedTimeRangeName = parseAssociatedTimeRangeNameFromUnknownSettings(unknownSettings);

        this.sourceGroupObject = sourceGroupObject;
        this.destGroupObject = destGroupObject;
        this.serviceGroupObject = serviceObjectGroup;
    }


    public boolean isPermit() {
        return permit;
    }


    /**
     * Setters follow one pattern: return this when the value is unchanged, otherwise build a new
     * rule through the constructor so its checks apply again. For example, setSourceAddress(null)
     * on a rule without a source group throws.
     */
    public AclRule setPermit(boolean permit) {
        if (this.permit == permit) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * Source address to match; null only when a source group object is set
     *
     * @return source address
     */
    public Ipv4WildcardAddress getSourceAddress() {
        return sourceAddress;
    }


    /**
     * Passing null is accepted only if a source group object is already set.
     */
    public AclRule setSourceAddress(Ipv4WildcardAddress sourceAddress) {
        if (Objects.equals(this.sourceAddress, sourceAddress)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * Destination address to match; can be null
     *
     * @return destination address
     */
    public Ipv4WildcardAddress getDestAddress() {
        return destAddress;
    }


    public AclRule setDestAddress(Ipv4WildcardAddress destAddress) {
        if (Objects.equals(this.destAddress, destAddress)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    public IpProtocol getProtocol() {
        return protocol;
    }


    public AclRule setProtocol(IpProtocol protocol) {
        if (Objects.equals(this.protocol, protocol)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * Source port spec to match; null indicates 'any' match; can be null
     *
     * @return source port spec
     */
    public PortSpec getSourcePortSpec() {
        return sourcePortSpec;
    }


    public AclRule setSourcePortSpec(PortSpec sourcePortSpec) {
        if (Objects.equals(this.sourcePortSpec, sourcePortSpec)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * Destination port spec to match; null indicates 'any' match; can be null
     *
     * @return destination port spec
     */
    public PortSpec getDestPortSpec() {
        return destPortSpec;
    }


    public AclRule setDestPortSpec(PortSpec destPortSpec) {
        if (Objects.equals(this.destPortSpec, destPortSpec)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * IP DSCP value to match; null indicates 'any' match; can be null
     *
     * @return DSCP value
     */
    public DSCPType getIpDscp() {
        return ipDscp;
    }


    public AclRule setIpDscp(DSCPType ipDscpValue) {
        if (Objects.equals(this.ipDscp, ipDscpValue)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscpValue,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * IP Precedence value to match; null indicates 'any' match; can be null
     *
     * @return IP precedence
     */
    public IpPrecedence getIpPrecedence() {
        return ipPrecedence;
    }


    public AclRule setIpPrecedence(IpPrecedence ipPrecedence) {
        if (Objects.equals(this.ipPrecedence, ipPrecedence)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * Log type to log; can be null
     *
     * @return log type
     */
    public LogType getLogType() {
        return logType;
    }


    public AclRule setLogType(LogType logType) {
        if (Objects.equals(this.logType, logType)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * Any additional unspecified settings for this rule; can be null.
     *
     * @return any unknown settings
     */
    public String getUnknownSettings() {
        return unknownSettings;
    }


    /**
     * Empty input is normalized before the comparison, so passing "" to a rule with no settings
     * returns this. A new instance also re-derives the time-range name.
     */
    public AclRule setUnknownSettings(String unknownSettings) {
        if (unknownSettings != null && unknownSettings.isEmpty()) {
            unknownSettings = null;
        }

        if (Objects.equals(this.unknownSettings, unknownSettings)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * Object group object of services to match
     *
     * @return object group
     */
    public ObjectGroup getServiceGroupObject() {
        return serviceGroupObject;
    }


    public AclRule setServiceGroupObject(ObjectGroup serviceGroupObject) {
        if (Objects.equals(this.serviceGroupObject, serviceGroupObject)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * Object group object of source IP addresses to match
     *
     * @return object group
     */
    public ObjectGroup getSourceGroupObject() {
        return sourceGroupObject;
    }


    /**
     * Clearing the group with null throws unless a source address is set, because the constructor
     * rechecks the source rule.
     */
    public AclRule setSourceGroupObject(ObjectGroup sourceGroupObject) {
        if (Objects.equals(this.sourceGroupObject, sourceGroupObject)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * Object group object of destination addresses to match
     *
     * @return object group
     */
    public ObjectGroup getDestGroupObject() {
        return destGroupObject;
    }


    public AclRule setDestGroupObject(ObjectGroup destGroupObject) {
        if (Objects.equals(this.destGroupObject, destGroupObject)) {
            return this;
        }
        return new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscp,
                ipPrecedence, logType, unknownSettings, serviceGroupObject, sourceGroupObject, destGroupObject);
    }


    /**
     * Returns the token that follows the first "time-range" keyword in the unknown settings, or
     * null.
     */
    public String getAssociatedTimeRangeName() {
        return associatedTimeRangeName;
    }


    @Override
    public String toString() {
        return "AclRule[permit=" + permit + ",sourceAddress=" + sourceAddress + ",destAddress=" + destAddress
                + ",protocol=" + protocol + ",sourcePortSpec=" + sourcePortSpec + ",destPortSpec=" + destPortSpec
                + ",ipDscp=" + ipDscp + ",ipPrecedence=" + ipPrecedence + ",logType=" + logType
                + ",unknownSettings=" + unknownSettings + ",sourceGroup=" + sourceGroupObject + ",dstGroup="
                + destGroupObject + ",srvGroup=" + serviceGroupObject + "]";
    }


    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof AclRule)) {
            return false;
        }

        final AclRule ar = (AclRule) o;

        // Compares every field, so two rules that differ only in log type or unknown settings are
        // unequal.
        return permit == ar.permit &&
                Objects.equals(sourceAddress, ar.sourceAddress) &&
                Objects.equals(destAddress, ar.destAddress) &&
                Objects.equals(protocol, ar.protocol) &&
                Objects.equals(sourcePortSpec, ar.sourcePortSpec) &&
                Objects.equals(destPortSpec, ar.destPortSpec) &&
                Objects.equals(ipDscp, ar.ipDscp) &&
                Objects.equals(ipPrecedence, ar.ipPrecedence) &&
                Objects.equals(logType, ar.logType) &&
                Objects.equals(unknownSettings, ar.unknownSettings) &&
                Objects.equals(serviceGroupObject, ar.serviceGroupObject) &&
                Objects.equals(sourceGroupObject, ar.sourceGroupObject) &&
                Objects.equals(destGroupObject, ar.destGroupObject);

    }


    @Override
    public int hashCode() {
        // XOR of the same fields that equals compares, so equal rules always produce equal hash
        // codes.
        return (permit ? 1 : 0) ^
                Objects.hashCode(sourceAddress) ^
                Objects.hashCode(destAddress) ^
                Objects.hashCode(protocol) ^
                Objects.hashCode(sourcePortSpec) ^
                Objects.hashCode(destPortSpec) ^
                Objects.hashCode(ipDscp) ^
                Objects.hashCode(ipPrecedence) ^
                Objects.hashCode(logType) ^
                Objects.hashCode(unknownSettings) ^
                Objects.hashCode(sourceGroupObject) ^
                Objects.hashCode(destGroupObject) ^
                Objects.hashCode(serviceGroupObject);
    }


    private static String parseAssociatedTimeRangeNameFromUnknownSettings(String unknownSettings) {
        if (unknownSettings == null) {
            return null;
        }
        // Splits on runs of whitespace after trimming. For example, "time-range WORK log" gives
        // the tokens [time-range, WORK, log] and the method returns WORK.
        String[] tokens = unknownSettings.trim().split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            // The bound i <= length-2 ensures that a following token exists. A trailing
            // "time-range" with nothing after it yields null, and only the first usable occurrence
            // is returned.
            if (tokens[i].equals("time-range") && (i <= tokens.length - 2)) {
                return tokens[i + 1];
            }
        }
        return null;
    }

    /**
     * Gets the cli commands necessary to implement this {@code AclCommand}.
     *
     * @param acl
     * the {@code Acl} this rule is a part of; must not be {@code null}
     * @param usePortNames
     * if {@code true} ports will be specified via names, otherwise they will be specified via numeric value
     *
     * @return the cli command string
     */
    @Override
    public String getCliCommandString(Acl acl, boolean usePortNames) {

        // Dereferences acl, so it must be non-null. Numbered types prepend "access-list <id> ",
        // while named types return only the rule body.
        switch (acl.getType()) {

            case NUMBERED_STANDARD:

                return makeNumberedStandardAclCommand(acl.getId());

            case NUMBERED_EXTENDED:

                return makeNumberedExtendedAclCommand(acl.getId(), usePortNames);

            case NAMED_STANDARD:

                return makeNamedStandardAclCommand();

            case NAMED_EXTENDED:

                return makeNamedExtendedAclCommand(usePortNames);

            default:

                // Any type not listed above fails with a RuntimeException instead of returning
                // partial text.
                throw new RuntimeException("unhandled acl type: " + acl.getType());
        }
    }

    private String makeNumberedStandardAclCommand(String id) {

        final StringBuilder command = new StringBuilder("access-list ");

        command.append(id).append(' ');

        appendStandardAclCommand(command);

        return command.toString();
    }

    private String makeNamedStandardAclCommand() {

        final StringBuilder command = new StringBuilder();

        appendStandardAclCommand(command);

        return command.toString();
    }

    /**
     * The standard form writes only the action, source address, log keyword and unknown settings.
     * Protocol, ports, destination, groups, DSCP and precedence are left out even when set.
     */
    private void appendStandardAclCommand(final StringBuilder build) {

        if (isPermit()) {
            build.append("permit ");
        }
        else {
            build.append("deny ");
        }

        // A rule built with only a source group has no source address, so nothing is written for
        // the source here.
        if (getSourceAddress() != null) {
            build.append(getSourceAddress().getAclString() + " ");
        }
        // LogType NONE has an empty command, so it still appends a lone space.
        if (getLogType() != null) {
            build.append(getLogType().getCliCommand() + " ");
        }

        // Appended last, with no trailing space. When absent, the command ends with the space left
        // by the previous token.
        if (getUnknownSettings() != null) {
            build.append(getUnknownSettings());
        }
    }


    private String makeNumberedExtendedAclCommand(String id, boolean usePortNames) {

        final StringBuilder command = new StringBuilder("access-list ");

        command.append(id).append(' ');

        appendExtendedAclCommand(command, usePortNames);

        return command.toString();
    }

    private String makeNamedExtendedAclCommand(boolean usePortNames) {

        final StringBuilder command = new StringBuilder();

        appendExtendedAclCommand(command, usePortNames);

        return command.toString();
    }

    /**
     * Writes tokens in a fixed order: action, protocol or service group, source, source ports,
     * destination, destination ports, dscp or precedence, log keyword, then unknown settings. Each
     * token except the last is followed by a space.
     */
    private void appendExtendedAclCommand(final StringBuilder builder, boolean usePortNames) {

        if (isPermit()) {
            builder.append("permit ");
        }
        else {
            builder.append("deny ");
        }

        final IpProtocol protocol = getProtocol();
        final ObjectGroup serviceGroupObject = getServiceGroupObject();

        // A service group replaces the protocol token entirely. Otherwise a null protocol renders
        // as "ip".
        if (serviceGroupObject != null) {
            builder.append("object-group ");
            builder.append(serviceGroupObject.getName()).append(' ');
        }
        else {
            if (protocol == null) {
                builder.append("ip ");
            }
            else {
                // usePortNames also decides how the protocol is written: the lowercase display
                // name when true, the numeric value when false.
                if (usePortNames) {
                    builder.append(protocol.getDisplayName().toLowerCase()).append(' ');
                }
                else {
                    builder.append(protocol.getValue()).append(' ');
                }
            }
        }

        if (getSourceGroupObject() != null) {
            builder.append("object-group ");
            builder.append(getSourceGroupObject().getName()).append(' ');
        }
        else {
            // No null check is needed here, because without a source group the constructor
            // guaranteed a source address.
            builder.append(getSourceAddress().getAclString()).append(' ');
        }

        // Source ports follow the source and are omitted entirely when null, which means any port.
        final PortSpec sPort = getSourcePortSpec();
        if (sPort != null) {
            if (usePortNames) {
                builder.append(getPortSpecWithNames(protocol, sPort)).append(' ');
            }
            else {
                builder.append(sPort.getAclString()).append(' ');
            }
        }

        if (getDestGroupObject() != null) {
            builder.append("object-group ");
            builder.append(getDestGroupObject().getName()).append(' ');
        }
        else if (getDestAddress() == null) {
            builder.append("any ");
        }
        else {
            builder.append(getDestAddress().getAclString()).append(' ');
        }

        final PortSpec dPort = getDestPortSpec();
        if (dPort != null) {
            if (usePortNames) {
                builder.append(getPortSpecWithNames(protocol, dPort)).append(' ');
            }
            else {
                builder.append(dPort.getAclString()).append(' ');
            }
        }

        // Having both set is rejected only here at render time, not at construction. The exception
        // ends rendering, and the local builder with its partial text is discarded.
        if ((getIpDscp() != null) && (getIpPrecedence() != null)) {
            throw new RuntimeException("Dscp and IpPrecedence cannot be set for " + this.toString());
        }

        if ((getIpDscp() != null) && (getIpPrecedence() == null)) {
            // DSCP is written using the enum's description() text, and precedence below using
            // getSimpleDisplayName().
            builder.append("dscp " + getIpDscp().description()).append(' ');
        }

        if ((getIpDscp() == null) && (getIpPrecedence() != null)) {
            builder.append("precedence ").append(getIpPrecedence().getSimpleDisplayName()).append(' ');
        }

        if (getLogType() != null) {
            builder.append(getLogType().getCliCommand()).append(' ');
        }

        if (getUnknownSettings() != null) {
            builder.append(getUnknownSettings());
        }
    }

    /**
     * Builds the same shape as PortSpec.getAclString, but swaps numbers for service names when the
     * protocol is TCP or UDP.
     */
    private static String getPortSpecWithNames(IpProtocol protocol, PortSpec portSpec) {

        final StringBuilder portBuf = new StringBuilder(
                portSpec.getMatchType().getCliCommand()).append(' ');


        // TCP and UDP are recognised by numeric protocol value, so any IpProtocol carrying the
        // same number qualifies. A null protocol leaves every port numeric.
        final boolean isTcp = protocol != null && protocol.getValue() == StandardIpProtocol.TCP.getValue();
        final boolean isUdp = protocol != null && protocol.getValue() == StandardIpProtocol.UDP.getValue();

        for (final Iterator<Integer> iter = portSpec.getPorts().iterator(); iter.hasNext(); ) {
            Integer port = iter.next();

            // Ports with no entry in the relevant map stay numeric. For example, TCP with EQUAL
            // [80, 12345], where only 80 has an entry, gives "eq <name-for-80> 12345".
            String portId = "" + port;
            if (isTcp) {
                String tcpPort = AclValues.getTcpPortMap().get(port);

                if (tcpPort != null) {
                    portId = tcpPort;
                }
            } else if (isUdp) {
                String udpPort = AclValues.getUdpPortMap().get(port);

                if (udpPort != null) {
                    portId = udpPort;
                }
            }

            portBuf.append(portId);

            if (iter.hasNext()) {
                portBuf.append(' ');
            }
        }

        return portBuf.toString();
    }

    /**
     * Value object for a port condition: a match keyword plus the port numbers it applies to,
     * validated once at construction.
     */
    @Immutable
    public static final class PortSpec implements Serializable {

        private static final int MIN_PORT_NUMBER = 0;
        private static final int MAX_PORT_NUMBER = 65535;
        private static final Validator<Integer> PORT_NUMBER_VALIDATOR = new RangeValidator(MIN_PORT_NUMBER, MAX_PORT_NUMBER);


        private final MatchType matchType;
        private final ImmutableList<Integer> ports;


        public PortSpec(MatchType matchType, Integer... ports) {
            this(matchType, Arrays.asList(ports));
        }


        /**
         * Checks run in this order: match type, list, each port non-null and between 0 and 65535
         * via the range validator, then the port count allowed by the match type.
         */
        public PortSpec(MatchType matchType, List<Integer> ports) {

            if (matchType == null) {
                throw new IllegalArgumentException("type is null");
            }
            if (ports == null) {
                throw new IllegalArgumentException("ports is null");
            }
            for (Integer port : ports) {
                if (port == null) {
                    throw new IllegalArgumentException("port is null");
                }
                ValidationUtils.validateParam("port", port.intValue(), PORT_NUMBER_VALIDATOR);
            }
            // For example, RANGE with [1000] fails here because it needs exactly two ports. EQUAL
            // with an empty list fails because it needs at least one.
            if (!matchType.validatePorts(ports)) {
                throw new IllegalArgumentException("invalid ports for match type");
            }

            this.matchType = matchType;
            this.ports = CollectionUtils.<Integer>toImmutableList(ports);
        }


        public MatchType getMatchType() {
            return matchType;
        }


        public List<Integer> getPorts() {
            return ports;
        }


        /**
         * Example: RANGE with [1000, 2000] renders "range 1000 2000", and EQUAL with [80, 443]
         * renders "eq 80 443", with no trailing space.
         */
        public String getAclString() {
            final StringBuilder portBuf = new StringBuilder(matchType.getCliCommand()).append(' ');
            for (final Iterator<Integer> iter = ports.iterator(); iter.hasNext(); ) {
                portBuf.append(iter.next());
                if (iter.hasNext()) {
                    portBuf.append(' ');
                }
            }
            return portBuf.toString();
        }


        @Override
        public String toString() {
            return "PortSpec[type=" + matchType + ",ports=" + ports + "]";
        }


        @Override
        public boolean equals(final Object o) {

            if (this == o) {
                return true;
            }

            if (!(o instanceof PortSpec)) {
                return false;
            }

            final PortSpec ps = (PortSpec) o;

            return Objects.equals(matchType, ps.matchType) && Objects.equals(ports, ps.ports);
        }


        @Override
        public int hashCode() {
            // Uses the same two fields as equals, which keeps the hash consistent with it.
            return Objects.hashCode(matchType) ^ Objects.hashCode(ports);
        }

        /**
         * Each constant carries a UI label, the CLI keyword and inclusive bounds on how many ports
         * it accepts. EQUAL and NOT_EQUAL accept one or more, GREATER_THAN and LESS_THAN exactly
         * one, and RANGE exactly two.
         */
        public static enum MatchType implements Labeled {
            EQUAL("Equal to", "eq", 1, Integer.MAX_VALUE),
            NOT_EQUAL("Not equal to", "neq", 1, Integer.MAX_VALUE),
            GREATER_THAN("Greater than", "gt", 1, 1),
            LESS_THAN("Less than", "lt", 1, 1),
            RANGE("Between", "range", 2, 2);


            private final String displayName;
            private final String cliString;
            private final int minPorts;
            private final int maxPorts;

            private MatchType(String displayName, String cliString, int minPorts, int maxPorts) {
                this.displayName = displayName;
                this.cliString = cliString;
                this.minPorts = minPorts;
                this.maxPorts = maxPorts;
            }


            @Override
            public String getDisplayName() {
                return displayName;
            }


            public String getCliCommand() {
                return cliString;
            }


            /**
             * Called by the PortSpec constructor after its null and range checks. A list passes
             * when its size lies between minPorts and maxPorts inclusive.
             */
            private boolean validatePorts(List<Integer> ports) {
                if (ports == null) {
                    throw new IllegalArgumentException("ports is null");
                }
                int count = ports.size();
                return (count >= minPorts) && (count <= maxPorts);
            }

        }
    }

    /**
     * Log keyword written after the match conditions. NONE maps to an empty CLI string.
     */
    public static enum LogType implements Labeled {

        NONE("None", ""),
        LOG("Log", "log"),
        LOG_INPUT("Log Input", "log-input");


        private final String displayName;

        private final String cliCommand;


        private LogType(String displayName, String cliCommand) {
            this.displayName = displayName;
            this.cliCommand = cliCommand;
        }


        @Override
        public String getDisplayName() {
            return displayName;
        }


        public String getCliCommand() {
            return cliCommand;
        }
    }
}
