/*
 * Configures the XML serialization of the device configuration model by handing the XmlBinding
 * superclass two things: a list of XmlFormat objects and a BasicStringConverter. Entity and model
 * types are each covered by a dedicated format class, and types with no state use StatelessFormat.
 * Collections are declared by ListFormat, SetFormat and MapFormat, and each is given the XML tag
 * names it reads and writes. Plain values such as numbers, enums, addresses and QoS codes become
 * element text through the converter's stringers. Everything is fixed in the constructor, and the
 * class declares no other members.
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
import com.melritix.commons.xml.serial.formats.SetFormat;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpRtpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpTopmostMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nbar2ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PeriodicTimeStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PrecedenceRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatchV2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.AbsoluteTimeStatementFormat;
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
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ConfigModelFormat3;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.CosMarkingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.CosMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.CosRandomDetectThresholdFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DblFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DestinationAddressMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DestinationAsMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DestinationMacAddressMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DestinationPortRangeMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DeviceCapabilitiesFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DirectionMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DiscardClassMarkingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DiscardClassMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DiscardClassRandomDetectThresholdFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.DmvpnServicePortFormat;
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
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.InterfaceFormat2;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.InterfaceModelFormat2;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.InterfaceRelationFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.InterfaceServicePortFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.InterfaceVlanGroupServicePortFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpFlowTopTalkersFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpFttClassMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpNbarCustomFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpNbarPortmapFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpPrecedenceMarkingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpPrecedenceMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.IpRtpMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.MappingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.MappingModelFormat2;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.MplsExpMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.MplsExpTopmostMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.Nbar2ProtocolMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NbarProtocolEntryFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NbarProtocolFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NestingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NextHopAddressMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NexusQueueingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NumberedInputInterfaceMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.NumberedOutputInterfaceMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PacketLengthMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PacketRangeMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PeriodicStatementFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PolicingActionFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PolicingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PolicyFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PolicyModelFormat2;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PortRangeFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PppMultilinkFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PrecedenceRandomDetectThresholdFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PriorityQueueingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ProtocolIpFttMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ProtocolMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.QosGroupMarkingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.QosGroupMatchV2Format;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.RandomDetectFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.RmonAlarmFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.RmonEventFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.RtpProtocolMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.SamplerMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ServiceAclFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ServicePolicyFormat1;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.ShapingFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.SourceAddressMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.SourceAsMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.SourceMacAddressMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.SourcePortRangeMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.TimeRangeDefinitionFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.TosMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.UnknownFeatureFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.UnknownFlowTopTalkersMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.UnknownMatchFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.CosStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.DiscardClassStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.DscpStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.IosVersionStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.IpProtocolStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.Ipv4AddressStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.MacAddressStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.QosStringer;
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
 * XML binding for the device configuration model, file format 8.0. It registers the same formats
 * as Binding7, except that the config and policy models also carry the time range definitions, so
 * it adds their formats and the sets they are written in.
 */
public class Binding8 extends XmlBinding {

	/**
	 * Takes no arguments and builds a new format list and converter for each instance. The
	 * StringFormat entries for Integer, String, Dscp, IpPrecedence and AclRule.LogType write those
	 * values as element text, and the converter passed second holds stringers for these same
	 * types, such as DscpStringer and the enum stringers. The converter starts from the standard
	 * string converter and adds one stringer per enum or value type. MAC addresses are fixed to
	 * the dash-separated format. Every tag string here is part of the stored XML, so renaming one
	 * changes both what is written and what is read.
	 */
	public Binding8() {
		// ListFormat takes an element tag and a wrapper tag; for example, a list of Acl is written
		// as an acls element holding acl elements. Several lists share tags, such as Acl and
		// AclModel, and port-number is used under three different wrappers. Lists of an abstract
		// type, such as MatchStatement, Queueing and RandomDetectThreshold, pair each subclass
		// with its own tag so every item records its concrete class. The set tags are camelCase,
		// unlike the hyphenated tags elsewhere. The map needs ParameterizedTypeImpl because a
		// class literal cannot express List<MatchStatement>. Its values use the same
		// match-statements tag as the MatchStatement list.
		super(Arrays.<XmlFormat>asList(
			new StringFormat(Integer.class),
			new StringFormat(String.class),
			new StringFormat(Dscp.class),
			new StringFormat(IpPrecedence.class),
			new StringFormat(AclRule.LogType.class),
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
			new StatelessFormat(AtmClpMarking.class),
			new StatelessFormat(AnyMatch.class),
			new CefFormat(),
			new ClassFormat(),
			new ClassModelFormat(),
			new ClassBasedQueueingFormat(),
			new ClassMatchFormat(),
			new CompressionHeaderIpFormat(),
			new ConfigModelFormat3(),
			new CosMatchFormat(),
			new DblFormat(),
			new DestinationAsMatchFormat(),
			new DestinationMacAddressMatchFormat(),
			new DestinationPortRangeMatchFormat(),
			new DeviceCapabilitiesFormat(),
			new DirectionMatchFormat(),
			new DiscardClassMatchFormat(),
			new DiscardClassRandomDetectThresholdFormat(),
			new DmvpnServicePortFormat(),
			new StatelessFormat(Drop.class),
			new DscpMarkingFormat(),
			new CosMarkingFormat(),
			new CosRandomDetectThresholdFormat(),
			new DiscardClassMarkingFormat(),
			new DscpMatchFormat(),
			new DscpRandomDetectThresholdFormat(),
			new FairQueueingFormat(),
			new StatelessFormat(FrDeMarking.class),
			new FrameRelayDeMatchFormat(),
			new FrameRelayDlciMatchFormat(),
			new FrameRelayFormat(),
			new FrameRelayMapClassFormat(),
			new FrameRelayServicePortFormat(),
			new HttpProtocolMatchFormat(),
			new InputInterfaceMatchFormat(),
			new InterfaceVlanGroupServicePortFormat(),
			new InterfaceFormat2(),
			new InterfaceModelFormat2(),
			new InterfaceRelationFormat(),
			new InterfaceServicePortFormat(),
			new IpFlowTopTalkersFormat(),
			new IpFttClassMatchFormat(),
			new IpNbarCustomFormat(),
			new IpNbarPortmapFormat(),
			new IpPrecedenceMarkingFormat(),
			new IpPrecedenceMatchFormat(),
			new IpRtpMatchFormat(),
			new MappingFormat(),
			new MappingModelFormat2(),
			new MplsExpMatchFormat(),
			new MplsExpTopmostMatchFormat(),
			new NbarProtocolFormat(),
			new NbarProtocolEntryFormat(),
			new NestingFormat(),
			new NexusQueueingFormat(),
			new NumberedInputInterfaceMatchFormat(),
			new NumberedOutputInterfaceMatchFormat(),
			new PacketLengthMatchFormat(),
			new PacketRangeMatchFormat(),
			new PolicingFormat(),
			new PolicingActionFormat(),
			new PolicyFormat(),
			new PolicyModelFormat2(),
			new PortRangeFormat(),
			new PppMultilinkFormat(),
			new PrecedenceRandomDetectThresholdFormat(),
			new PriorityQueueingFormat(),
			new ProtocolIpFttMatchFormat(),
			new ProtocolMatchFormat(),
			new Nbar2ProtocolMatchFormat(),
			new QosGroupMatchV2Format(),
			new QosGroupMarkingFormat(),
			new RandomDetectFormat(),
			new RmonAlarmFormat(),
			new RmonEventFormat(),
			new RtpProtocolMatchFormat(),
			new SamplerMatchFormat(),
			new ServiceAclFormat(),
			new ServicePolicyFormat1(),
			new ShapingFormat(),
			new SourceAsMatchFormat(),
			new SourceMacAddressMatchFormat(),
			new SourcePortRangeMatchFormat(),
			new TimeRangeDefinitionFormat(),
			new AbsoluteTimeStatementFormat(),
			new PeriodicStatementFormat(),
			new TosMatchFormat(),
			new UnknownFeatureFormat(),
			new UnknownFlowTopTalkersMatchFormat(),
			new UnknownMatchFormat(),
			new ListFormat(Integer.class, "ip-rtp-value", "ip-rtp-values"),
			new ListFormat(Integer.class, "packet-length-value", "packet-length-values"),
			new ListFormat(Integer.class, "discard-class-value", "discard-class-values"),
			new ListFormat(Integer.class, "qos-group-value", "qos-group-values"),
			new ListFormat(Integer.class, "cos-value", "cos-values"),
			new ListFormat(Integer.class, "mpls-value", "mpls-values"),
			new ListFormat(Integer.class, "port-number", "port-numbers"),
			new ListFormat(Integer.class, "port-number", "remapped-tcp-ports"),
			new ListFormat(Integer.class, "port-number", "remapped-udp-ports"),
			new ListFormat(String.class, "unknown-element", "unknown-elements"),
			new ListFormat(Acl.class, "acl", "acls"),
			new ListFormat(AclModel.class, "acl", "acls"),
			new ListFormat(ObjectGroup.class, "object-group", "object-groups"),
			new ListFormat(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class.class, "class", "classes"),
			new ListFormat(ClassModel.class, "class", "classes"),
			new ListFormat(Dscp.class, "dscp-value", "dscp-values"),
			new ListFormat(FrameRelayMapClass.class, "frame-relay-map-class", "frame-relay-map-classes"),
			new ListFormat(IpPrecedence.class, "ip-precedence-value", "ip-precedence-values"),
			new ListFormat(Interface.class, "interface", "interfaces"),
			new ListFormat(InterfaceModel.class, "interface", "interfaces"),
			new ListFormat(InterfaceRelation.class, "interface-relation", "interface-relations"),
			new ListFormat(FlowTopTalkersMatch.class, "flow-top-talkers-match", "flow-top-talkers-matches"),
			new ListFormat(Mapping.class, "mapping", "mappings"),
			new ListFormat(Marking.class, Arrays.<Serializable>asList(
				ImmutablePair.makePair(DscpMarking.class, "dscp-marking"),
				ImmutablePair.makePair(IpPrecedenceMarking.class, "ip-precedence-marking"),
				ImmutablePair.makePair(FrDeMarking.class, "fr-de-marking"),
				ImmutablePair.makePair(AtmClpMarking.class, "atm-clp-marking"),
				ImmutablePair.makePair(CosMarking.class, "cos-marking"),
				ImmutablePair.makePair(DiscardClassMarking.class, "discard-marking"),
				ImmutablePair.makePair(QosGroupMarking.class, "qos-group-marking"),
				"markings"
			)),
			new ListFormat(MappingModel.class, "mapping", "mappings"),
			new ListFormat(MatchStatement.class, Arrays.asList(
				ImmutablePair.makePair(AccessGroupNameMatch.class, "access-group-name-match-statement"),
				ImmutablePair.makePair(AccessGroupNumberMatch.class, "access-group-number-match-statement"),
				ImmutablePair.makePair(AnyMatch.class, "any-match-statement"),
				ImmutablePair.makePair(ClassMatch.class, "class-match-statement"),
				ImmutablePair.makePair(CosMatch.class, "cos-match-statement"),
				ImmutablePair.makePair(DestinationMacAddressMatch.class, "destination-mac-address-match-statement"),
				ImmutablePair.makePair(DiscardClassMatch.class, "discard-class-match-statement"),
				ImmutablePair.makePair(DscpMatch.class, "dscp-match-statement"),
				ImmutablePair.makePair(FrameRelayDeMatch.class, "frame-relay-de-match-statement"),
				ImmutablePair.makePair(FrameRelayDlciMatch.class, "frame-relay-dlci-match-statement"),
				ImmutablePair.makePair(HttpProtocolMatch.class, "http-protocol-match-statement"),
				ImmutablePair.makePair(InputInterfaceMatch.class, "input-interface-match-statement"),
				ImmutablePair.makePair(IpPrecedenceMatch.class, "ip-precedence-match-statement"),
				ImmutablePair.makePair(IpRtpMatch.class, "ip-rtp-match-statement"),
				ImmutablePair.makePair(MplsExpMatch.class, "mpls-exp-match-statement"),
				ImmutablePair.makePair(MplsExpTopmostMatch.class, "mpls-exp-topmost-match-statement"),
				ImmutablePair.makePair(Nbar2ProtocolMatch.class, "nbar2-protocol-match-statement"),
				ImmutablePair.makePair(PacketLengthMatch.class, "packet-length-match-statement"),
				ImmutablePair.makePair(ProtocolMatch.class, "protocol-match-statement"),
				ImmutablePair.makePair(QosGroupMatchV2.class, "qos-groups-match-statement"),
				ImmutablePair.makePair(RtpProtocolMatch.class, "rtp-protocol-match-statement"),
				ImmutablePair.makePair(SourceMacAddressMatch.class, "source-mac-address-match-statement"),
				ImmutablePair.makePair(UnknownMatch.class, "unknown-match-statement")
			), "match-statements"),
			new ListFormat(Queueing.class, Arrays.asList(
				ImmutablePair.makePair(ClassBasedQueueing.class, "class-based-queueing"),
				ImmutablePair.makePair(FairQueueing.class, "fair-queueing"),
				ImmutablePair.makePair(PriorityQueueing.class, "priority-queueing"),
				ImmutablePair.makePair(NexusQueueing.class, "nexus-queueing")
			), "queueings"),
			new ListFormat(NbarProtocol.class, "nbar-protocol", "nbar-protocols"),
			new ListFormat(Policy.class, "policy", "policies"),
			new ListFormat(RandomDetectThreshold.class, Arrays.asList(
				ImmutablePair.makePair(DiscardClassRandomDetectThreshold.class, "discard-class-threshold"),
				ImmutablePair.makePair(DscpRandomDetectThreshold.class, "dscp-threshold"),
				ImmutablePair.makePair(PrecedenceRandomDetectThreshold.class, "ip-precedence-threshold"),
				ImmutablePair.makePair(CosRandomDetectThreshold.class, "cos-threshold")
			), "thresholds"),
			new ListFormat(RmonAlarm.class, "rmon-alarm", "rmon-alarms"),
			new ListFormat(RmonEvent.class, "rmon-event", "rmon-events"),
			new ListFormat(ServiceAcl.class, "service-acl", "service-acls"),
			new ListFormat(ServicePolicy.class, "service-policy", "service-policies"),
			new ListFormat(Nesting.class, "nesting", "nestings"),
			new ListFormat(UnknownFeature.class, "unknown-feature", "unknown-features"),
			new SetFormat(TimeRangeDefinition.class, "timeRangeDefinition", "timeRangeDefinitions"),
			new SetFormat(PeriodicTimeStatement.class, "periodicStatement", "periodicStatements"),
			new MapFormat(
				String.class,
				"class-name",
				new ParameterizedTypeImpl(List.class, null, new Type[]{MatchStatement.class}),
				"match-statements",
				"class-match-statements",
				"class-match-statements-map"
			)
		), new BasicStringConverter(StringUtils.getStandardStringConverter(), new Stringer[]{
			new EnumStringer<>(Acl.Type.class),
			new EnumStringer<>(AclRule.PortSpec.MatchType.class),
			new EnumStringer<>(ClassBasedQueueing.RateUnit.class),
			new EnumStringer<>(CompressionHeaderIp.Type.class),
			new CosStringer(),
			new DiscardClassStringer(),
			new DscpStringer(),
			new QosStringer(),
			new EnumStringer<>(DSCPType.class),
			new EnumStringer<>(HttpProtocolMatch.HttpTrafficType.class),
			new EnumStringer<>(InterfaceDirection.class),
			new EnumStringer<>(IpNbarCustom.Direction.class),
			new EnumStringer<>(IpPrecedence.class),
			new IosVersionStringer(),
			new IpProtocolStringer(),
			new Ipv4AddressStringer(),
			new MacAddressStringer(MacAddress.Format.DASH),
			new EnumStringer<>(MatchInfo.class),
			new EnumStringer<>(NbarProtocol.Type.class),
			new EnumStringer<>(NbarProtocolEntry.MatchDirection.class),
			new EnumStringer<>(Policing.RateUnit.class),
			new EnumStringer<>(PolicingAction.Type.class),
			new EnumStringer<>(PriorityQueueing.RateUnit.class),
			new EnumStringer<>(RandomDetect.Type.class),
			new EnumStringer<>(RtpProtocolMatch.RtpPayloadType.class),
			new EnumStringer<>(Shaping.Type.class),
			new EnumStringer<>(Shaping.RateUnit.class),
			new EnumStringer<>(TosMatch.Service.class),
			new EnumStringer<>(QueueLimit.Unit.class),
			new EnumStringer<>(AclRule.LogType.class)
		}));
	}
}
