/*
 * Converts one ACL rule to and from an element. Its attributes hold the permit flag, optional
 * source and destination address/wildcard pairs, protocol, DSCP or precedence, log type, free-form
 * unknown settings, and optional object-group names with their types. Optional child elements hold
 * the source and destination port specifications. Reading collects all attributes, checks the
 * combinations that must go together or exclude each other, then reads the port children and
 * assembles the rule. Writing emits only non-null fields, so absent fields stay absent on the next
 * read.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class AclRuleFormat extends XmlFormat<AclRule> {

    /**
     * Lists every attribute newInstance may read. XML attribute names are case-sensitive, so
     * ip-Dscp and ip-Precedence must be written exactly as listed.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
                "permit", "source-address", "source-wildcard-mask",
                "dest-address", "dest-wildcard-mask", "protocol",
                "ip-Dscp", "ip-Precedence", "log-type", "unknown-settings", "service-group", "source-group", "dest-group",
                "service-group-type", "source-group-type", "dest-group-type");

    public AclRuleFormat() {
        super(AclRule.class);
    }

    @Override
    public AclRule newInstance(XmlFormat.InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // permit is the only attribute read without a default and is unboxed into a primitive, so
        // a null result would throw NullPointerException.
        final boolean permit = in.getAttribute(Boolean.class, "permit");

        final Ipv4Address sourceAddress = in.getAttribute(Ipv4Address.class, "source-address", null);
        final Ipv4Address sourceWildcardMask = in.getAttribute(Ipv4Address.class, "source-wildcard-mask", null);
        Ipv4WildcardAddress source = null;
        // The source pair is built whenever the address is present, even if the mask is absent, so
        // the mask passed on may be null. source stays null when the address is missing.
        if (sourceAddress != null) {
            source = new Ipv4WildcardAddress(sourceAddress, sourceWildcardMask);
        }

        final Ipv4Address destAddress = in.getAttribute(Ipv4Address.class, "dest-address", null);
        final Ipv4Address destWildcardMask = in.getAttribute(Ipv4Address.class, "dest-wildcard-mask", null);
        Ipv4WildcardAddress dest = null;
        // Unlike the source pair, the destination address and mask must appear together. Either
        // one alone rejects the element, and dest is built only when both are present.
        if (destAddress != null && destWildcardMask == null) {
            throw new XMLStreamException("dest-address specified without dest-wildcard-mask");
        }
        if (destAddress == null && destWildcardMask != null) {
            throw new XMLStreamException("dest-wildcard-mask specified without dest-address");
        }
        if (destAddress != null && destWildcardMask != null) {
            dest = new Ipv4WildcardAddress(destAddress, destWildcardMask);
        }

        final IpProtocol protocol = in.getAttribute(IpProtocol.class, "protocol", null);
        final DSCPType dscpType = in.getAttribute(DSCPType.class, "ip-Dscp", null);
        final IpPrecedence ipPrecedence = in.getAttribute(IpPrecedence.class, "ip-Precedence", null);
        // A rule may carry DSCP or IP precedence but not both, and setting both attributes fails
        // the read.
        if (dscpType != null && ipPrecedence != null) {
            throw new XMLStreamException("Both Dscp and Precedence set for acl.");
        }
        final AclRule.LogType logType = in.getAttribute(AclRule.LogType.class, "log-type", null);
        final String serviceGroupName = in.getAttribute(String.class, "service-group", null);
        final String sourceGroupName = in.getAttribute(String.class, "source-group", null);
        final String destGroupName = in.getAttribute(String.class, "dest-group", null);
        final String serviceGroupType = in.getAttribute(String.class, "service-group-type", null);
        final String sourceGroupType = in.getAttribute(String.class, "source-group-type", null);
        final String destGroupType = in.getAttribute(String.class, "dest-group-type", null);
        final String unknownSettings = in.getAttribute(String.class, "unknown-settings", null);

        // Port specs are optional child elements read after all attributes, source-port first and
        // dest-port second, the same order write emits them in.
        final AclRule.PortSpec sourcePortSpec = in.getNextElement(AclRule.PortSpec.class, "source-port", null, null);
        final AclRule.PortSpec destPortSpec = in.getNextElement(AclRule.PortSpec.class, "dest-port", null, null);

        ObjectGroup serviceGroup = null;
        ObjectGroup sourceGroup = null;
        ObjectGroup destGroup = null;
        // Each object group is built only when its name is present. The type string, which may be
        // absent, is turned into a type by ObjectGroup.Type.parseType.
        if (serviceGroupName != null) {
            serviceGroup = new ObjectGroup(serviceGroupName, ObjectGroup.Type.parseType(serviceGroupType));
        }
        if (sourceGroupName != null) {
            sourceGroup = new ObjectGroup(sourceGroupName, ObjectGroup.Type.parseType(sourceGroupType));

        }
        if (destGroupName != null) {
            destGroup = new ObjectGroup(destGroupName, ObjectGroup.Type.parseType(destGroupType));
        }
        // Arguments are positional: the port specs sit between protocol and DSCP, and the three
        // object groups come last.
        return new AclRule(permit, source, dest, protocol, sourcePortSpec, destPortSpec, dscpType, ipPrecedence, logType, unknownSettings, serviceGroup, sourceGroup, destGroup);
    }

    @Override
    public void write(XmlFormat.OutputElement out, AclRule rule) throws XMLStreamException {
        out.setAttribute(Boolean.class, "permit", rule.isPermit());
        final Ipv4WildcardAddress source = rule.getSourceAddress();
        // Both halves of each wildcard address are written together, which is the pairing
        // newInstance requires for the destination.
        if (source != null) {
            out.setAttribute(Ipv4Address.class, "source-address", source.getBaseAddress());
            out.setAttribute(Ipv4Address.class, "source-wildcard-mask", source.getWildcardMask());
        }
        final Ipv4WildcardAddress dest = rule.getDestAddress();
        if (dest != null) {
            out.setAttribute(Ipv4Address.class, "dest-address", dest.getBaseAddress());
            out.setAttribute(Ipv4Address.class, "dest-wildcard-mask", dest.getWildcardMask());
        }
        if (rule.getProtocol() != null) {
            out.setAttribute(IpProtocol.class, "protocol", rule.getProtocol());
        }
        if (rule.getIpDscp() != null) {
            out.setAttribute(DSCPType.class, "ip-Dscp", rule.getIpDscp());
        }
        if (rule.getIpPrecedence() != null) {
            out.setAttribute(IpPrecedence.class, "ip-Precedence", rule.getIpPrecedence());
        }
        if (rule.getLogType() != null) {
            out.setAttribute(AclRule.LogType.class, "log-type", rule.getLogType());
        }
        if (rule.getUnknownSettings() != null) {
            out.setAttribute(String.class, "unknown-settings", rule.getUnknownSettings());
        }

        // Group names are written first and their types in a second pass. Types are stored via
        // getDisplayName, so reading them back relies on parseType accepting the display name.
        if (rule.getServiceGroupObject() != null) {
            out.setAttribute(String.class, "service-group", rule.getServiceGroupObject().getName());
        }
        if (rule.getSourceGroupObject() != null) {
            out.setAttribute(String.class, "source-group", rule.getSourceGroupObject().getName());
        }
        if (rule.getDestGroupObject() != null) {
            out.setAttribute(String.class, "dest-group", rule.getDestGroupObject().getName());
        }

        if (rule.getServiceGroupObject() != null) {
            out.setAttribute(String.class, "service-group-type", rule.getServiceGroupObject().getType().getDisplayName());
        }
        if (rule.getSourceGroupObject() != null) {
            out.setAttribute(String.class, "source-group-type", rule.getSourceGroupObject().getType().getDisplayName());
        }
        if (rule.getDestGroupObject() != null) {
            out.setAttribute(String.class, "dest-group-type", rule.getDestGroupObject().getType().getDisplayName());
        }

        // Port children are added only when set, which matches the null default newInstance uses
        // when a port element is missing.
        if (rule.getSourcePortSpec() != null) {
            out.addElement(AclRule.PortSpec.class, "source-port", rule.getSourcePortSpec());
        }
        if (rule.getDestPortSpec() != null) {
            out.addElement(AclRule.PortSpec.class, "dest-port", rule.getDestPortSpec());
        }
    }

}
