/*
 * Sets up the XML binding for the device configuration model: it tells the generic XmlBinding how
 * to write and read each entity, model and list type as XML elements, and how to turn field values
 * into text. The constructor hands the superclass two things, built once per instance: a list of
 * XmlFormat objects, one per persisted type or named list, and a BasicStringConverter that starts
 * from the standard string converter and adds the stringers for this model's enums, addresses and
 * versions. There is no other state and no other method, so all behaviour comes from what is
 * registered here.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.bindings;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.text.BasicStringConverter;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.xml.serial.XmlBinding;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.commons.xml.serial.formats.ListFormat;
import com.melritix.commons.xml.serial.formats.MapFormat;
import com.melritix.commons.xml.serial.formats.StatelessFormat;
import com.melritix.commons.xml.serial.formats.StringFormat;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.deviceconfig.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.InterfaceModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNumberMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AnyMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AtmClpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrDeMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDlciMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpNbarCustom;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpTopmostMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PrecedenceRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.AccessGroupNameMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.AccessGroupNumberMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.AclFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.AclModelFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.AclRemarkFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.AclRuleFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.AclRulePortSpecFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ByteRangeMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.CefFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ClassBasedQueueingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ClassFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ClassMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ClassModelFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.CompressionHeaderIpFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ConfigModelFormat2;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.CosMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DestinationAddressMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DestinationAsMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DestinationMacAddressMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DestinationPortRangeMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DeviceCapabilitiesFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DirectionMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DiscardClassRandomDetectThresholdFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DscpMarkingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DscpMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DscpRandomDetectThresholdFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.FairQueueingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.FrameRelayDeMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.FrameRelayDlciMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.FrameRelayFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.FrameRelayMapClassFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.FrameRelayServicePortFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.HttpProtocolMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.InputInterfaceMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.InterfaceFormat1;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.InterfaceModelFormat1;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.InterfaceRelationFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.InterfaceServicePortFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpFlowTopTalkersFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpFttClassMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpNbarCustomFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpNbarPortmapFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpPrecedenceMarkingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpPrecedenceMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.MappingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.MappingModelFormat1;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.MplsExpMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.MplsExpTopmostMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NbarProtocolEntryFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NbarProtocolFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NestingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NextHopAddressMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NumberedInputInterfaceMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NumberedOutputInterfaceMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PacketRangeMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PolicingActionFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PolicingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PolicyFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PolicyModelFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PortRangeFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PppMultilinkFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PrecedenceRandomDetectThresholdFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PriorityQueueingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ProtocolIpFttMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ProtocolMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.QosGroupMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.RandomDetectFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.RmonAlarmFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.RmonEventFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.RtpProtocolMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.SamplerMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ServiceAclFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ServicePolicyFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ShapingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.SourceAddressMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.SourceAsMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.SourceMacAddressMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.SourcePortRangeMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.TosMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.UnknownFeatureFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.UnknownFlowTopTalkersMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.UnknownMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.DscpStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.IosVersionStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.IpProtocolStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.Ipv4AddressStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.MacAddressStringer;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * Holds nothing of its own; every Binding3 instance carries the same set of formats and stringers,
 * passed to XmlBinding at construction, so instances are interchangeable and the binding exists
 * only through this configuration.
 */
public class Binding3 extends XmlBinding
{
    /**
     * Each call builds new format and stringer objects rather than sharing static ones, so adding
     * a format or stringer only needs a new entry in the lists passed below.
     */
    public Binding3()
    {
        super(
            Arrays.<XmlFormat>asList(
                new StringFormat<Integer>(Integer.class),
                new StringFormat<String>(String.class),
                new StringFormat<Dscp>(Dscp.class),
                new StringFormat<IpPrecedence>(IpPrecedence.class),
                new StringFormat<AclRule.LogType>(AclRule.LogType.class),
                new AclFormat(),
                new AclModelFormat(),
                new AclRemarkFormat(),
                new AclRuleFormat(),
                new AclRulePortSpecFormat(),
                new AccessGroupNameMatchFormat(),
                new AccessGroupNumberMatchFormat(),
                new DestinationAddressMatchFormat(),
                new SourceAddressMatchFormat(),
                new NextHopAddressMatchFormat(),
                new ByteRangeMatchFormat(),
                new StatelessFormat<AtmClpMarking>(AtmClpMarking.class),
                new StatelessFormat<AnyMatch>(AnyMatch.class),
                new CefFormat(),
                new ClassFormat(),
                new ClassModelFormat(),
                new ClassBasedQueueingFormat(),
                new ClassMatchFormat(),
                new CompressionHeaderIpFormat(),
                new ConfigModelFormat2(),
                new CosMatchFormat(),
                new DestinationAsMatchFormat(),
                new DestinationMacAddressMatchFormat(),
                new DestinationPortRangeMatchFormat(),
                new DeviceCapabilitiesFormat(),
                new DirectionMatchFormat(),
                new DiscardClassRandomDetectThresholdFormat(),
                new StatelessFormat<Drop>(Drop.class),
                new DscpMarkingFormat(),
                new DscpMatchFormat(),
                new DscpRandomDetectThresholdFormat(),
                new FairQueueingFormat(),
                new StatelessFormat<FrDeMarking>(FrDeMarking.class),
                new FrameRelayDeMatchFormat(),
                new FrameRelayDlciMatchFormat(),
                new FrameRelayFormat(),
                new FrameRelayMapClassFormat(),
                new FrameRelayServicePortFormat(),
                new HttpProtocolMatchFormat(),
                new InputInterfaceMatchFormat(),
                new InterfaceFormat1(),
                new InterfaceModelFormat1(),
                new InterfaceRelationFormat(),
                new InterfaceServicePortFormat(),
                new IpFlowTopTalkersFormat(),
                new IpFttClassMatchFormat(),
                new IpNbarCustomFormat(),
                new IpNbarPortmapFormat(),
                new IpPrecedenceMarkingFormat(),
                new IpPrecedenceMatchFormat(),
                new MappingFormat(),
                new MappingModelFormat1(),
                new MplsExpMatchFormat(),
                new MplsExpTopmostMatchFormat(),
                new NbarProtocolFormat(),
                new NbarProtocolEntryFormat(),
                new NestingFormat(),
                new NumberedInputInterfaceMatchFormat(),
                new NumberedOutputInterfaceMatchFormat(),
                new PacketRangeMatchFormat(),
                new PolicingFormat(),
                new PolicingActionFormat(),
                new PolicyFormat(),
                new PolicyModelFormat(),
                new PortRangeFormat(),
                new PppMultilinkFormat(),
                new PrecedenceRandomDetectThresholdFormat(),
                new PriorityQueueingFormat(),
                new ProtocolIpFttMatchFormat(),
                new ProtocolMatchFormat(),
                new QosGroupMatchFormat(),
                new RandomDetectFormat(),
                new RmonAlarmFormat(),
                new RmonEventFormat(),
                new RtpProtocolMatchFormat(),
                new SamplerMatchFormat(),
                new ServiceAclFormat(),
                new ServicePolicyFormat(),
                new ShapingFormat(),
                new SourceAsMatchFormat(),
                new SourceMacAddressMatchFormat(),
                new SourcePortRangeMatchFormat(),
                new TosMatchFormat(),
                new UnknownFeatureFormat(),
                new UnknownFlowTopTalkersMatchFormat(),
                new UnknownMatchFormat(),
                new ListFormat<Integer>(Integer.class, "cos-value", "cos-values"),
                new ListFormat<Integer>(Integer.class, "mpls-value", "mpls-values"),
                new ListFormat<Integer>(Integer.class, "port-number", "port-numbers"),
                new ListFormat<Integer>(Integer.class, "port-number", "remapped-tcp-ports"),
                new ListFormat<Integer>(Integer.class, "port-number", "remapped-udp-ports"),
                new ListFormat<String>(String.class, "unknown-element", "unknown-elements"),
                new ListFormat<Acl>(Acl.class, "acl", "acls"),
                new ListFormat<AclModel>(AclModel.class, "acl", "acls"),
                new ListFormat<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class>(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class.class, "class", "classes"),
                new ListFormat<ClassModel>(ClassModel.class, "class", "classes"),
                new ListFormat<Dscp>(Dscp.class, "dscp-value", "dscp-values"),
                new ListFormat<FrameRelayMapClass>(FrameRelayMapClass.class, "frame-relay-map-class", "frame-relay-map-classes"),
                new ListFormat<IpPrecedence>(IpPrecedence.class, "ip-precedence-value", "ip-precedence-values"),
                new ListFormat<Interface>(Interface.class, "interface", "interfaces"),
                new ListFormat<InterfaceModel>(InterfaceModel.class, "interface", "interfaces"),
                new ListFormat<InterfaceRelation>(InterfaceRelation.class, "interface-relation", "interface-relations"),
                new ListFormat<FlowTopTalkersMatch>(FlowTopTalkersMatch.class, "flow-top-talkers-match", "flow-top-talkers-matches"),
                new ListFormat<Mapping>(Mapping.class, "mapping", "mappings"),
                new ListFormat<Marking>(Marking.class, Arrays.<Serializable>asList(
                    ImmutablePair.makePair(DscpMarking.class, "dscp-marking"),
                    ImmutablePair.makePair(IpPrecedenceMarking.class, "ip-precedence-marking"),
                    ImmutablePair.makePair(FrDeMarking.class, "fr-de-marking"),
                    ImmutablePair.makePair(AtmClpMarking.class, "atm-clp-marking"),
                    "markings")),
                new ListFormat<MappingModel>(MappingModel.class, "mapping", "mappings"),
                new ListFormat<MatchStatement>(MatchStatement.class, Arrays.<ImmutablePair>asList(
                    ImmutablePair.makePair(AccessGroupNameMatch.class, "access-group-name-match-statement"),
                    ImmutablePair.makePair(AccessGroupNumberMatch.class, "access-group-number-match-statement"),
                    ImmutablePair.makePair(AnyMatch.class, "any-match-statement"),
                    ImmutablePair.makePair(ClassMatch.class, "class-match-statement"),
                    ImmutablePair.makePair(CosMatch.class, "cos-match-statement"),
                    ImmutablePair.makePair(DestinationMacAddressMatch.class, "destination-mac-address-match-statement"),
                    ImmutablePair.makePair(DscpMatch.class, "dscp-match-statement"),
                    ImmutablePair.makePair(FrameRelayDeMatch.class, "frame-relay-de-match-statement"),
                    ImmutablePair.makePair(FrameRelayDlciMatch.class, "frame-relay-dlci-match-statement"),
                    ImmutablePair.makePair(HttpProtocolMatch.class, "http-protocol-match-statement"),
                    ImmutablePair.makePair(InputInterfaceMatch.class, "input-interface-match-statement"),
                    ImmutablePair.makePair(IpPrecedenceMatch.class, "ip-precedence-match-statement"),
                    ImmutablePair.makePair(MplsExpMatch.class, "mpls-exp-match-statement"),
                    ImmutablePair.makePair(MplsExpTopmostMatch.class, "mpls-exp-topmost-match-statement"),
                    ImmutablePair.makePair(ProtocolMatch.class, "protocol-match-statement"),
                    ImmutablePair.makePair(QosGroupMatch.class, "qos-group-match-statement"),
                    ImmutablePair.makePair(RtpProtocolMatch.class, "rtp-protocol-match-statement"),
                    ImmutablePair.makePair(SourceMacAddressMatch.class, "source-mac-address-match-statement"),
                    ImmutablePair.makePair(UnknownMatch.class, "unknown-match-statement")),
                    "match-statements"),
                new ListFormat<NbarProtocol>(NbarProtocol.class, "nbar-protocol", "nbar-protocols"),
                new ListFormat<Policy>(Policy.class, "policy", "policies"),
                new ListFormat<RandomDetectThreshold>(RandomDetectThreshold.class, Arrays.<ImmutablePair>asList(
                    ImmutablePair.makePair(DiscardClassRandomDetectThreshold.class, "discard-class-threshold"),
                    ImmutablePair.makePair(DscpRandomDetectThreshold.class, "dscp-threshold"),
                    ImmutablePair.makePair(PrecedenceRandomDetectThreshold.class, "ip-precedence-threshold")),
                    "thresholds"),
                new ListFormat<RmonAlarm>(RmonAlarm.class, "rmon-alarm", "rmon-alarms"),
                new ListFormat<RmonEvent>(RmonEvent.class, "rmon-event", "rmon-events"),
                new ListFormat<ServiceAcl>(ServiceAcl.class, "service-acl", "service-acls"),
                new ListFormat<ServicePolicy>(ServicePolicy.class, "service-policy", "service-policies"),
                new ListFormat<Nesting>(Nesting.class, "nesting", "nestings"),
                new ListFormat<UnknownFeature>(UnknownFeature.class, "unknown-feature", "unknown-features"),
                new MapFormat<String, List<MatchStatement>>(
                    String.class,
                    "class-name",
                    new ParameterizedTypeImpl(List.class, null, new Type[]{MatchStatement.class}),
                    "match-statements",
                    "class-match-statements",
                    "class-match-statements-map")
            ),
            new BasicStringConverter(
                StringUtils.getStandardStringConverter(),
                new Stringer[]{
                    new EnumStringer<Acl.Type>(Acl.Type.class),
                    new EnumStringer<AclRule.PortSpec.MatchType>(AclRule.PortSpec.MatchType.class),
                    new EnumStringer<ClassBasedQueueing.RateUnit>(ClassBasedQueueing.RateUnit.class),
                    new EnumStringer<CompressionHeaderIp.Type>(CompressionHeaderIp.Type.class),
                    new DscpStringer(),
                    new EnumStringer<DSCPType>(DSCPType.class),
                    new EnumStringer<HttpProtocolMatch.HttpTrafficType>(HttpProtocolMatch.HttpTrafficType.class),
                    new EnumStringer<InterfaceDirection>(InterfaceDirection.class),
                    new EnumStringer<IpNbarCustom.Direction>(IpNbarCustom.Direction.class),
                    new EnumStringer<IpPrecedence>(IpPrecedence.class),
                    new IosVersionStringer(),
                    new IpProtocolStringer(),
                    new Ipv4AddressStringer(),
                    new MacAddressStringer(MacAddress.Format.DASH),
                    new EnumStringer<MatchInfo>(MatchInfo.class),
                    new EnumStringer<NbarProtocol.Type>(NbarProtocol.Type.class),
                    new EnumStringer<NbarProtocolEntry.MatchDirection>(NbarProtocolEntry.MatchDirection.class),
                    new EnumStringer<Policing.RateUnit>(Policing.RateUnit.class),
                    new EnumStringer<PolicingAction.Type>(PolicingAction.Type.class),
                    new EnumStringer<PriorityQueueing.RateUnit>(PriorityQueueing.RateUnit.class),
                    new EnumStringer<RandomDetect.Type>(RandomDetect.Type.class),
                    new EnumStringer<RtpProtocolMatch.RtpPayloadType>(RtpProtocolMatch.RtpPayloadType.class),
                    new EnumStringer<Shaping.Type>(Shaping.Type.class),
                    new EnumStringer<Shaping.RateUnit>(Shaping.RateUnit.class),
                    new EnumStringer<TosMatch.Service>(TosMatch.Service.class),
                    new EnumStringer<QueueLimit.Unit>(QueueLimit.Unit.class),
                    new EnumStringer<AclRule.LogType>(AclRule.LogType.class)
                }
            )
        );
    }
}
