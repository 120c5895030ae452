/*
 * Turns the text of a device running configuration into changes on a ConfigChanger, so that the
 * config model behind it gets filled with the classes, interfaces, relations and other entities
 * the patterns recognise. parse splits the text into lines and offers each line to a fixed,
 * ordered table of patterns. The first pattern that returns a context claims the line, and that
 * context is handed to the patterns for the next line, so indented sub-commands are read inside
 * their section. A context is closed with finishConfigState when a different one takes over, and
 * once more at the end; interface relations gathered along the way are resolved only after every
 * line has been read. parseDebug runs the same loop on fully trimmed lines without the section
 * reset or the closing calls, parseInterfaceNames only collects interface names, and main feeds a
 * chosen file through parse.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceRelationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.CommentAndEmptyPattern;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.TimeRangeAbsoluteStatementPattern;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.TimeRangeDefinitionPattern;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.TimeRangePeriodicStatementPattern;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.DescriptionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl.ExtendedAclPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl.ExtendedNamedAclPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl.NamedAclPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl.NamedRemarkAclPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl.RemarkAclPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl.StandardAclPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl.StandardNamedAclPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.ClassMapPatternV2;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.ClassmapPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchAccessGroupPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchAddressPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchAnyPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchClassmapPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchCosPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchCosPatternV2;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchDiscardClassPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchDscpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchDscpPatternV2;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchFrameRelayDePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchFrameRelayDlciPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchInputInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchIpRtpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchMplsExperimentalTopmostPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchNbar2ProtocolPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchPacketLengthPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchPacketLengthPatternV2;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchPrecedencePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchPrecedencePatternV2;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchProtocolHttpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchProtocolPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchProtocolRtpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchQosGroupPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchQosGroupPatternV2;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.MatchUnsupportedPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap.TableMapPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowcache.IpFlowCacheTimeoutActivePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowcache.IpFlowCacheTimeoutInactivePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter.FlowExporterDescriptionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter.FlowExporterDestinationPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter.FlowExporterExportTypePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter.FlowExporterOptionTablesPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter.FlowExporterPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter.FlowExporterSourceInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter.FlowExporterTemplateDataTimeoutPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter.FlowExporterTransportPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowmonitor.FlowMonitorCachePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowmonitor.FlowMonitorDescriptionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowmonitor.FlowMonitorExporterPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowmonitor.FlowMonitorPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowmonitor.FlowMonitorRecordPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowrecordconfigs.FlowRecordConfigCollectFieldPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowrecordconfigs.FlowRecordConfigDescriptionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowrecordconfigs.FlowRecordConfigMatchFieldPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowrecordconfigs.FlowRecordConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.IpFlowTopTalkersPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchByteRangePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchClassMapPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchDestinationAsPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchDestinationPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchDestinationPortPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchDirectionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchFlowSamplerPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchInInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchIpFttProtocolPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchNextHopPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchOutInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchPacketRangePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchSourceAsPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchSourcePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchSourcePortPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.MatchTosPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.NumTopTalkersPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers.SortByTopTalkersPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.FrameRelayClassPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.FrameRelayDlciPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.InterfaceAclPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.InterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.InterfaceServicePolicyPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.InterfaceVlanRangePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.IpAddressPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.IpFlowEgressPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.IpFlowIngressPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.IpFlowMonitorPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.IpNbarProtocolDiscoveryPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.IpNhrpMapGroupPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.IpNhrpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.IpPolicyRouteMapPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.IpRouteCacheFlowPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.MaceEnablePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.MlsQosTrustPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.NhrpMapGroupPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.NoIpRouteCacheCefPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.PppMultilinkFragmentDelayPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.PppMultilinkInterleavePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.PppMultilinkPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.QosPreClassifyPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.SwitchportAccessVlanPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.SwitchportModePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.SwitchportPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.SwitchportTrunkAllowedPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.SwitchportTrunkNativeVlanPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces.TunnelSourcePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaBucketsKeptPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaClockTolerancePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaDataPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaDistStatsKeptPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaDurationPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaEnhancedHistoryPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaFilterPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaFrequencyPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaGroupScheduePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaHighProbingPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaHoursStatsKeptPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaLivesKeptPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaLsrPathPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaOwnerPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaPrecisionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaRequestDataSizePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaStatsDistIntervalPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaTagPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaThresholdPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaTimeoutPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaTosPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaVerifyDataPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.IpSlaVrfPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaDhcpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaDnsPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaFtpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaHttpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaIcmpEchoPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaIcmpJitterPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaJitterPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaPathEchoPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaPathJitterPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaUdpEchoPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaUnknownPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol.IpSlaVideoPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.responder.IpSlaBasicResponderPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.schedule.IpSlaSchedulePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainBRsMCDefinitionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainBranchMCHubDefinitionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainClassSequencePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainCollectorPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainCustomThresholdPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainInterfacePathPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainLoadBalancePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainMatchDscpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainPassthroughPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainPasswordPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainPathPreferencePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainSourceInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainTypePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain.IwanDomainVrfPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mapclass.FrameRelayMapClassPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mapclass.FrameRelayMapClassServicePolicyPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls.MlsAgingLongPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls.MlsAgingNormalPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls.MlsFlowIpInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls.MlsNdeInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls.MlsNdeSenderVersionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls.MlsNetflowPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls.MlsQosPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls.NoMlsFlowIpInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls.NoMlsNdeInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls.NoMlsNetflowPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.objectgroups.ObjectGroupPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.BandwidthPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.ClassFlowMonitorPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.ClassPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.CompressionHeaderIpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.DblPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.DropPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.FairQueuePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.NetflowSamplerPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.NexusQueueingPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.PoliceActionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.PolicePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.PolicePercentPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.PoliceTwoRatePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.PoliceTwoRatePatternV2;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.PolicyMapPatternV2;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.PolicymapPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.PolicymapServicePolicyPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.PriorityPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.QueueLimitPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.RandomDetectCosPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.RandomDetectDiscardClassBasedPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.RandomDetectDiscardClassPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.RandomDetectDscpBasedPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.RandomDetectDscpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.RandomDetectEcnPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.RandomDetectExponentialWeightingConstantPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.RandomDetectPrecedenceBasedPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.RandomDetectPrecedencePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.SetAtmClpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.SetCosPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.SetDiscardClassPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.SetDscpPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.SetFrDePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.SetPrecedencePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.SetQosGroupPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.ShapeMaxBuffersPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.ShapePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.ShapePatternV2;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.ShapePercentPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap.UnknownFeatureActionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.IpLocalPolicyRouteMapPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapEntryPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapMatchAddressPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapMatchLengthPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapMatchUnknownPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapSetDefaultInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapSetDefaultNextHopPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapSetDefaultNextHopVerifyPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapSetInterfacePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapSetNextHopPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapSetNextHopVerifyPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapSetPrecedencePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapSetTosPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap.RouteMapSetUnknownPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.IpCefPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.IpFlowExportDestinationPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.IpFlowExportSourcePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.IpFlowExportVersionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.IpNbarCustomPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.IpNbarPortmapPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.MediatraceInitiatorPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.MediatraceResponderPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.NoIpClasslessPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.RmonAlarmPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.RmonEventPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.SnmpServerIfIndexPersistPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.SnmpServerTrapSourcePattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router.VersionPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.vrf.IpVrfForwardingPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.vrf.IpVrfPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.vrf.RdPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.vrf.VrfDefinitionPattern;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static, and the only fields are the logger and the shared pattern table. Results
 * go into the ConfigChanger passed to each call, and this class's own code stores nothing between
 * calls.
 */
public class RunningConfig {
	/**
	 * Used only by main, to report read and parse failures.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Ordered pattern table shared by parse and parseDebug. The inner loop stops at the first
	 * pattern whose matches call returns a non-null context, so when two patterns could accept the
	 * same line, the one listed earlier wins. That is why ClassMapPatternV2 sits before
	 * ClassmapPattern and MatchCosPatternV2 before MatchCosPattern, for example. Moving an entry
	 * can change which pattern claims a line. The same instances serve every call, including calls
	 * made at the same time from different threads.
	 */
	private static final IRunningConfigPattern[] matchers = {
			new CommentAndEmptyPattern(),
			
			new VersionPattern(),
			new IpCefPattern(),
			new SnmpServerIfIndexPersistPattern(),
			new MlsQosPattern(),
			new RmonAlarmPattern(),
			new RmonEventPattern(),
			new SnmpServerTrapSourcePattern(),
			
			new InterfacePattern(),
			new QosPreClassifyPattern(),
			new IpAddressPattern(),
			new PppMultilinkPattern(),
			new PppMultilinkFragmentDelayPattern(),
			new PppMultilinkInterleavePattern(),
			new InterfaceServicePolicyPattern(),
			new FrameRelayDlciPattern(),
			new FrameRelayClassPattern(),
			new InterfaceAclPattern(),
			new NoIpRouteCacheCefPattern(),
			new IpNbarProtocolDiscoveryPattern(),
			new MlsQosTrustPattern(),
			new MaceEnablePattern(),
			
			new ClassMapPatternV2(),
			new ClassmapPattern(),
			new MatchAccessGroupPattern(),
			new MatchAnyPattern(),
			new MatchCosPatternV2(),
			new MatchCosPattern(),
			new MatchDscpPatternV2(),
			new MatchDscpPattern(),
			new MatchMplsExperimentalTopmostPattern(),
			new MatchPrecedencePatternV2(),
			new MatchPrecedencePattern(),
			new MatchProtocolHttpPattern(),
			new MatchProtocolRtpPattern(),
			new MatchNbar2ProtocolPattern(),
			new MatchProtocolPattern(),
			new MatchAddressPattern(),
			new MatchClassmapPattern(),
			new MatchFrameRelayDePattern(),
			new MatchFrameRelayDlciPattern(),
			new MatchInputInterfacePattern(),
			new MatchQosGroupPattern(),
			new MatchQosGroupPatternV2(),
			new MatchDiscardClassPattern(),
			new MatchIpRtpPattern(),
			new MatchPacketLengthPattern(),
			new MatchPacketLengthPatternV2(),
			new MatchUnsupportedPattern(),
			
			new NexusQueueingPattern(),
			
			new PolicyMapPatternV2(),
			new PolicymapPattern(),
			
			new ClassPattern(),
			new ClassFlowMonitorPattern(),
			
			new BandwidthPattern(),
			new CompressionHeaderIpPattern(),
			new DropPattern(),
			new FairQueuePattern(),
			new NetflowSamplerPattern(),
			new PoliceActionPattern(),
			new PolicePattern(),
			new PolicePercentPattern(),
			new PoliceTwoRatePatternV2(),
			new PoliceTwoRatePattern(),
			new PriorityPattern(),
			new QueueLimitPattern(),
			
			new RandomDetectCosPattern(),
			new RandomDetectDiscardClassBasedPattern(),
			new RandomDetectDiscardClassPattern(),
			new RandomDetectEcnPattern(),
			new RandomDetectExponentialWeightingConstantPattern(),
			new RandomDetectDscpBasedPattern(),
			new RandomDetectDscpPattern(),
			new RandomDetectPrecedenceBasedPattern(),
			new RandomDetectPrecedencePattern(),
			
			new PolicymapServicePolicyPattern(),
			new SetAtmClpPattern(),
			new SetDiscardClassPattern(),
			new SetDscpPattern(),
			new SetFrDePattern(),
			new SetPrecedencePattern(),
			new SetCosPattern(),
			new SetQosGroupPattern(),
			new ShapeMaxBuffersPattern(),
			new ShapePatternV2(),
			new ShapePattern(),
			new ShapePercentPattern(),
			new DblPattern(),
			
			new TableMapPattern(),
			new FrameRelayMapClassPattern(),
			new FrameRelayMapClassServicePolicyPattern(),
			
			new IpSlaBasicResponderPattern(),
			new IpSlaPattern(),
			new IpSlaSchedulePattern(),
			new IpSlaGroupScheduePattern(),
			new IpSlaDhcpPattern(),
			new IpSlaDnsPattern(),
			new IpSlaFtpPattern(),
			new IpSlaHttpPattern(),
			new IpSlaJitterPattern(),
			new IpSlaIcmpEchoPattern(),
			new IpSlaIcmpJitterPattern(),
			new IpSlaUdpEchoPattern(),
			new IpSlaPathEchoPattern(),
			new IpSlaPathJitterPattern(),
			new IpSlaVideoPattern(),
			new IpSlaUnknownPattern(),
			new IpSlaBucketsKeptPattern(),
			new IpSlaDistStatsKeptPattern(),
			new IpSlaFilterPattern(),
			new IpSlaFrequencyPattern(),
			new IpSlaHoursStatsKeptPattern(),
			new IpSlaLivesKeptPattern(),
			new IpSlaOwnerPattern(),
			new IpSlaStatsDistIntervalPattern(),
			new IpSlaTagPattern(),
			new IpSlaThresholdPattern(),
			new IpSlaTimeoutPattern(),
			new IpSlaTosPattern(),
			new IpSlaEnhancedHistoryPattern(),
			new IpSlaLsrPathPattern(),
			new IpSlaDurationPattern(),
			new IpSlaVrfPattern(),
			new IpSlaRequestDataSizePattern(),
			new IpSlaPrecisionPattern(),
			new IpSlaVerifyDataPattern(),
			new IpSlaHighProbingPattern(),
			new IpSlaClockTolerancePattern(),
			new IpSlaDataPattern(),
			
			new ObjectGroupPattern(),
			
			new TimeRangeDefinitionPattern(),
			new TimeRangePeriodicStatementPattern(),
			new TimeRangeAbsoluteStatementPattern(),
			
			new NamedAclPattern(),
			new NamedRemarkAclPattern(),
			new ExtendedNamedAclPattern(),
			new StandardNamedAclPattern(),
			new RemarkAclPattern(),
			new StandardAclPattern(),
			new ExtendedAclPattern(),
			
			new TunnelSourcePattern(),
			new IpNbarPortmapPattern(),
			new IpNbarCustomPattern(),
			new IpFlowExportDestinationPattern(),
			new IpFlowExportVersionPattern(),
			new IpFlowEgressPattern(),
			new IpFlowIngressPattern(),
			new IpRouteCacheFlowPattern(),
			new DescriptionPattern(),
			new NoIpClasslessPattern(),
			
			new FlowRecordConfigPattern(),
			new FlowRecordConfigDescriptionPattern(),
			new FlowRecordConfigMatchFieldPattern(),
			new FlowRecordConfigCollectFieldPattern(),
			new FlowExporterPattern(),
			new FlowExporterSourceInterfacePattern(),
			new FlowExporterDescriptionPattern(),
			new FlowExporterDestinationPattern(),
			new FlowExporterTransportPattern(),
			new FlowExporterExportTypePattern(),
			new FlowExporterTemplateDataTimeoutPattern(),
			new FlowExporterOptionTablesPattern(),
			new FlowMonitorPattern(),
			new FlowMonitorDescriptionPattern(),
			new FlowMonitorExporterPattern(),
			new FlowMonitorCachePattern(),
			new FlowMonitorRecordPattern(),
			new IpFlowMonitorPattern(),
			new IpFlowExportSourcePattern(),
			new IpFlowTopTalkersPattern(),
			new MatchByteRangePattern(),
			new MatchClassMapPattern(),
			new MatchDestinationAsPattern(),
			new MatchDestinationPattern(),
			new MatchDestinationPortPattern(),
			new MatchDirectionPattern(),
			new MatchFlowSamplerPattern(),
			new MatchInInterfacePattern(),
			new MatchIpFttProtocolPattern(),
			new MatchNextHopPattern(),
			new MatchOutInterfacePattern(),
			new MatchPacketRangePattern(),
			new MatchSourceAsPattern(),
			new MatchSourcePattern(),
			new MatchSourcePortPattern(),
			new MatchTosPattern(),
			new NumTopTalkersPattern(),
			new SortByTopTalkersPattern(),
			new IpFlowCacheTimeoutActivePattern(),
			new IpFlowCacheTimeoutInactivePattern(),
			
			new MediatraceInitiatorPattern(),
			new MediatraceResponderPattern(),
			
			new RouteMapEntryPattern(),
			new RouteMapMatchAddressPattern(),
			new RouteMapMatchLengthPattern(),
			new RouteMapMatchUnknownPattern(),
			new RouteMapSetDefaultNextHopVerifyPattern(),
			new RouteMapSetNextHopVerifyPattern(),
			new RouteMapSetDefaultInterfacePattern(),
			new RouteMapSetDefaultNextHopPattern(),
			new RouteMapSetNextHopPattern(),
			new RouteMapSetInterfacePattern(),
			new RouteMapSetPrecedencePattern(),
			new RouteMapSetTosPattern(),
			new RouteMapSetUnknownPattern(),
			
			new IpPolicyRouteMapPattern(),
			new IpLocalPolicyRouteMapPattern(),
				
			new SwitchportPattern(),
			new SwitchportModePattern(),
			new SwitchportAccessVlanPattern(),
			new SwitchportTrunkAllowedPattern(),
			new SwitchportTrunkNativeVlanPattern(),
				
			new IpVrfPattern(),
			new VrfDefinitionPattern(),
			new IpVrfForwardingPattern(),
			new RdPattern(),
			
			new MlsNetflowPattern(),
			new NoMlsNetflowPattern(),
			new MlsNdeSenderVersionPattern(),
			new MlsAgingLongPattern(),
			new MlsAgingNormalPattern(),
			new MlsFlowIpInterfacePattern(),
			new NoMlsFlowIpInterfacePattern(),
			new MlsNdeInterfacePattern(),
			new NoMlsNdeInterfacePattern(),
			
			new IwanDomainPattern(),
			new IwanDomainVrfPattern(),
			new IwanDomainTypePattern(),
			new IwanDomainSourceInterfacePattern(),
			new IwanDomainCollectorPattern(),
			new IwanDomainLoadBalancePattern(),
			new IwanDomainBRsMCDefinitionPattern(),
			new IwanDomainBranchMCHubDefinitionPattern(),
			new IwanDomainClassSequencePattern(),
			new IwanDomainMatchDscpPattern(),
			new IwanDomainCustomThresholdPattern(),
			new IwanDomainPathPreferencePattern(),
			new IwanDomainPasswordPattern(),
			new IwanDomainInterfacePathPattern(),
			new IwanDomainPassthroughPattern(),
			
			new InterfaceVlanRangePattern(),
			
			new IpNhrpMapGroupPattern(),
			new NhrpMapGroupPattern(),
			new IpNhrpPattern(),
			
			new UnknownFeatureActionPattern()
		};
	
	
	/**
	 * Seeds the model with queuing class maps when the device runs NX-OS. It adds one match-any
	 * class per ClassMapTypeQueuings value, then attaches CoS match statements to eight of those
	 * classes. The classes are created first because each AddMatchStatementOp names its target
	 * class by display name. For any other OS type nothing is added. An InvalidChangeException
	 * from performChange is not caught here, so a rejected change ends parse before any line of
	 * text is read.
	 */
	private static void addClassMapTypeQueuings(ConfigChanger configChanger, DeviceCapabilities capabilities) throws InvalidChangeException {
		// Both arguments are checked before use; parse only calls this method when capabilities is
		// non-null.
		ValidationUtils.checkNull(configChanger);
		ValidationUtils.checkNull(capabilities);
		
		
		// Only the NX_OS constant triggers the seeding; every other OS type falls through and the
		// method returns without touching the changer.
		if (capabilities.getOsType() == CiscoOsType.NX_OS) {
			// values() follows enum declaration order, so the classes are added in that order.
			for (ClassMapTypeQueuings classMap : ClassMapTypeQueuings.values()) {
				// The fully qualified name is needed because a bare Class would resolve to
				// java.lang.Class. The constructor has the same shape as the class-default entry
				// in parse, with an extra fourth argument of "queuing".
				configChanger.performChange(new AddClassOp(
						new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class(
								classMap.getDisplayName(), "", MatchInfo.MATCH_ANY, "queuing")));
			}
			
			// One list type serves every CoS match below, so all eight statements use the
			// comma-separated form.
			ListType queueingType = ListType.COMMA_SEPARATED;
			// Pattern for the rest of the method: each Q1 or PQ1 class gets CoS values 5, 6 and 7,
			// and its Q_DEFAULT partner gets the remaining values 0 to 4. Each pair therefore
			// covers CoS 0 to 7 with no overlap. ms is rebuilt with new CosMatch for every call,
			// so no two AddMatchStatementOp instances share a statement object.
			MatchStatement ms = new CosMatch(true, Arrays.asList(5, 6, 7), queueingType);
			// _2Q_4T_IN_Q1 is one of the constants iterated above, so its class already exists
			// when the statement is attached to it by display name.
			String className = ClassMapTypeQueuings._2Q_4T_IN_Q1.getDisplayName();
			configChanger.performChange(new AddMatchStatementOp(className, ms));
			// The 0 to 4 remainder for _2Q_4T_IN_Q_DEFAULT, the partner of _2Q_4T_IN_Q1.
			ms = new CosMatch(true, Arrays.asList(0, 1, 2, 3, 4), queueingType);
			className = ClassMapTypeQueuings._2Q_4T_IN_Q_DEFAULT.getDisplayName();
			configChanger.performChange(new AddMatchStatementOp(className, ms));
			// The remaining three pairs repeat the same 5-7 and 0-4 split for the _1P_3Q_4T,
			// _8Q_2T and _1P_7Q_4T classes. A new pair needs both of its classes in
			// ClassMapTypeQueuings, so that the loop creates them, plus its own two calls here.
			ms = new CosMatch(true, Arrays.asList(5, 6, 7), queueingType);
			className = ClassMapTypeQueuings._1P_3Q_4T_OUT_PQ1.getDisplayName();
			configChanger.performChange(new AddMatchStatementOp(className, ms));
			ms = new CosMatch(true, Arrays.asList(0, 1, 2, 3, 4), queueingType);
			className = ClassMapTypeQueuings._1P_3Q_4T_OUT_Q_DEFAULT.getDisplayName();
			configChanger.performChange(new AddMatchStatementOp(className, ms));
			ms = new CosMatch(true, Arrays.asList(5, 6, 7), queueingType);
			className = ClassMapTypeQueuings._8Q_2T_IN_Q1.getDisplayName();
			configChanger.performChange(new AddMatchStatementOp(className, ms));
			ms = new CosMatch(true, Arrays.asList(0, 1, 2, 3, 4), queueingType);
			className = ClassMapTypeQueuings._8Q_2T_IN_Q_DEFAULT.getDisplayName();
			configChanger.performChange(new AddMatchStatementOp(className, ms));
			ms = new CosMatch(true, Arrays.asList(5, 6, 7), queueingType);
			className = ClassMapTypeQueuings._1P_7Q_4T_OUT_PQ1.getDisplayName();
			configChanger.performChange(new AddMatchStatementOp(className, ms));
			ms = new CosMatch(true, Arrays.asList(0, 1, 2, 3, 4), queueingType);
			className = ClassMapTypeQueuings._1P_7Q_4T_OUT_Q_DEFAULT.getDisplayName();
			configChanger.performChange(new AddMatchStatementOp(className, ms));
		}
	}	
	
	
	/**
	 * Main entry point: it fills the model behind configChanger from the text in runningConfig and
	 * returns the same changer. The steps run in a fixed order. First come class-default and, when
	 * capabilities are given, the NX-OS queuing classes. Then every line goes through the pattern
	 * table, and the last open context is finished. Only after that are the collected interface
	 * relations resolved. capabilities may be null. An InvalidChangeException raised before the
	 * relation step is not caught here and leaves the method, while one raised when adding a
	 * resolved relation is ignored.
	 */
	public static ConfigChanger parse(ConfigChanger configChanger, String runningConfig, DeviceCapabilities capabilities) throws InvalidChangeException {
		// A null changer is rejected before anything touches the model.
		if (configChanger == null) {
			throw new IllegalArgumentException("Invalid runningConfig");
		}
		// A null text is rejected too. An empty string is accepted: it splits into a single empty
		// line and yields just the seeded classes, unless some pattern acts on that empty line.
		if (runningConfig == null) {
			throw new IllegalArgumentException("Invalid runningConfig");
		}

		// Filled in line order. An entry's second name may refer to an interface, or to an
		// address, that appears only further down the text.
		List<InterfaceRelation> interfaceRelations = new ArrayList<>();
		// class-default is added by default 
		configChanger.performChange(new AddClassOp(new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class("class-default", "", MatchInfo.MATCH_ANY)));
		
		// The queuing classes depend on the OS type, so they are skipped when no capabilities are
		// given, as in main.
		if (capabilities != null) {
			addClassMapTypeQueuings(configChanger, capabilities);
		}
		
		// Context handed to the patterns. It starts as a NoneContext and afterwards holds the
		// context of the last matched line. It is replaced by a fresh NoneContext whenever a line
		// is not indented.
		IRunningConfigContext globalContext = new NoneContext();
		// Result of the current matches call; null means the pattern did not claim the line.
		IRunningConfigContext localContext = null;
		// Context of the last matched line, kept so it can be finished when a different context
		// object takes over or when the text ends. If no line ever matches, it stays null and no
		// finish call is made at all.
		IRunningConfigContext previousContext = null;
		// Splits on "\n" only. A trailing newline adds no extra element, because String.split
		// drops trailing empty strings, but blank lines inside the text are kept as empty lines.
		String[] lines = runningConfig.split("\n");
		// Lines are handled strictly in order, since each line's context depends on the lines
		// matched before it.
		for (int i = 0; i < lines.length; i++) {
			// Only trailing space is removed. Leading indentation survives for the startsWith
			// check below, which is how sub-commands are told apart from section headers.
			String line = StringUtils.trimRight(lines[i]);
			// Index into matchers, advanced only on a miss. The loop ends at the first claim, or
			// after every pattern has declined. In the second case the line is ignored and both
			// contexts stay as they were, except that an unindented line has already reset
			// globalContext.
			int j = 0;
			while (j < matchers.length) {
				// Runs before each pattern is tried, but only the first run per line has an
				// effect, because globalContext is not changed again until a pattern claims the
				// line. Example: after an indented sub-command, a line "class-map match-any X" is
				// offered to the patterns with a fresh NoneContext, not the previous section's
				// context. An empty line counts as unindented, so it also resets the context.
				if (!line.startsWith(" ")) {
					// a non-indented line starts a new top-level section
					globalContext = new NoneContext();
				}
							
				// Each pattern receives the line, the changer and the current section context. A
				// non-null return both claims the line and supplies the context for the lines that
				// follow.
				if ((localContext = matchers[j].matches(line, configChanger, globalContext)) == null) {
					j++;
					continue;
				}
				
				// Compared by identity. If the patterns for a section's sub-commands return the
				// same context object as the previous matched line, that section stays open. A
				// different object means the old section is complete, and finishConfigState is
				// called on it before the new context is used. A NoneContext created by the reset
				// is a new object, so it differs from previousContext unless a pattern returns
				// that very object.
				if (previousContext != null && previousContext != localContext) {
					previousContext.finishConfigState(configChanger);
				}
				
				// collect interface relations; they are resolved once all interfaces are parsed
				if (localContext instanceof InterfaceContext) {
					// Only an InterfaceContext can carry a relation; other contexts pass straight
					// through.
					if (((InterfaceContext)localContext).getInterfaceRelation() != null) {
						// The relation is moved into the list and then cleared on the context. A
						// later line that returns the same context therefore does not add it a
						// second time, unless a pattern has set a new relation.
						interfaceRelations.add(((InterfaceContext)localContext).getInterfaceRelation());
						((InterfaceContext)localContext).setInterfaceRelation(null);
					}
				}

				// The claimed line's context becomes the parent for the next line. This is how an
				// indented line is read within the section opened by the last matched line.
				globalContext = localContext;
				// Both now refer to the same object, but only previousContext survives the reset
				// of globalContext on the next unindented line. The finish call therefore still
				// reaches the section that was actually open.
				previousContext = localContext;
				// Stops at the first claim; later patterns never see this line.
				break;
			}
		}
		// The last section has no following context to trigger its finish call, so it is finished
		// here; without this step the final block of the text would stay unfinished.
		if (previousContext != null) {
			previousContext.finishConfigState(configChanger);
		}
		
		// resolve the collected relations against the parsed interfaces (by name or IP address)
		List<Interface> interfaces = configChanger.getConfigModel().getInterfaces();
		for (InterfaceRelation interfaceRelation : interfaceRelations) {
			String interfaceName = interfaceRelation.getInterfaceName1();
			if (configChanger.getConfigModel().hasInterface(interfaceName)) {
				// interfaces is read once, before this loop, and scanned in model order; the first
				// interface that fits the second name decides the outcome.
				for (Interface interfce : interfaces) {
					// Interfaces without an IP address are skipped entirely, even when their name
					// equals the second name, since the comparison below calls format() on the
					// address.
					if (interfce.getIpAddress() != null) {
						// The name is compared first, then the formatted address, on the same
						// interface; either comparison is enough.
						if (interfce.getName().equals(interfaceRelation.getInterfaceName2()) || interfce.getIpAddress().format().equals(interfaceRelation.getInterfaceName2())) {
							// A relation from an interface to itself is not added, for example
							// when Tunnel0's own address is the second name. The break below still
							// ends the scan, so no other interface with that address is
							// considered.
							if (!interfaceName.equals(interfce.getName())) {
								// Built with the resolved interface name, so a relation first
								// given by address is stored in name form.
								InterfaceRelation interfRelation = new InterfaceRelation(interfaceName, interfce.getName());
								// A relation already in the model is not added again, for instance
								// when two config lines name the same pair, once by name and once
								// by address.
								if (!configChanger.getConfigModel().hasInterfaceRelation(interfRelation)) {
									// A rejected relation is dropped silently. The loop goes on
									// with the next collected relation, and the changer is still
									// returned.
									try {
										configChanger.performChange(new AddInterfaceRelationOp(interfRelation));
									} catch (InvalidChangeException ice) {
									}
								}
							}
							// Ends the scan at the first interface whose name or address matched,
							// whether or not a relation was added.
							break;
						}
					}
				}
			}
		}
		
		// The same instance that was passed in, now holding the parsed model.
		return configChanger;
	}
	
	/**
	 * Variant of parse that trims both ends of every line and takes no capabilities, so no NX-OS
	 * queuing classes are added. Without leading spaces there is no indentation check:
	 * globalContext is never reset to NoneContext, and each line is offered to the patterns with
	 * the context of the last matched line. No previous context is tracked and finishConfigState
	 * is never called. Interface relations are collected and resolved the same way as in parse.
	 */
	public static ConfigChanger parseDebug(ConfigChanger configChanger, String runningConfig) throws InvalidChangeException {
		if (configChanger == null) {
			throw new IllegalArgumentException("Invalid runningConfig");
		}
		if (runningConfig == null) {
			throw new IllegalArgumentException("Invalid runningConfig");
		}
	
		// Same collection role as in parse.
		List<InterfaceRelation> interfaceRelations = new ArrayList<>();
		// class-default is added by default 
		configChanger.performChange(new AddClassOp(new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class("class-default", "", MatchInfo.MATCH_ANY)));
		// Set once here and afterwards only by claimed lines; there is no reset on unindented
		// lines.
		IRunningConfigContext globalContext = new NoneContext();
		IRunningConfigContext localContext = null;
		String[] lines = runningConfig.split("\n");
		for (int i = 0; i < lines.length; i++) {
			// String.trim removes leading and trailing whitespace, including a carriage return
			// left by "\r\n" line endings. It also removes the indentation that parse relies on.
			String line = lines[i].trim();
			int j = 0;
			while (j < matchers.length) {
				// Same first-match-wins rule over the same table as parse.
				if ((localContext = matchers[j].matches(line, configChanger, globalContext)) == null) {
					j++;
					continue;
				}
				
				// collect interface relations; they are resolved once all interfaces are parsed
				if (localContext instanceof InterfaceContext) {
					if (((InterfaceContext)localContext).getInterfaceRelation() != null) {
						interfaceRelations.add(((InterfaceContext)localContext).getInterfaceRelation());
						((InterfaceContext)localContext).setInterfaceRelation(null);
					}
				}

				// Becomes the context for the next line, with no identity comparison and no finish
				// call on the context it replaces.
				globalContext = localContext;
				break;
			}
		}
		
		// resolve the collected relations against the parsed interfaces (by name or IP address)
		List<Interface> interfaces = configChanger.getConfigModel().getInterfaces();
		// Same resolution rules as in parse, including skipping self relations and silently
		// dropping rejected ones.
		for (InterfaceRelation interfaceRelation : interfaceRelations) {
			String interfaceName = interfaceRelation.getInterfaceName1();
			if (configChanger.getConfigModel().hasInterface(interfaceName)) {
				for (Interface interfce : interfaces) {
					if (interfce.getIpAddress() != null) {
						if (interfce.getName().equals(interfaceRelation.getInterfaceName2()) || interfce.getIpAddress().format().equals(interfaceRelation.getInterfaceName2())) {
							if (!interfaceName.equals(interfce.getName())) {
								InterfaceRelation interfRelation = new InterfaceRelation(interfaceName, interfce.getName());
								if (!configChanger.getConfigModel().hasInterfaceRelation(interfRelation)) {
									try {
										configChanger.performChange(new AddInterfaceRelationOp(interfRelation));
									} catch (InvalidChangeException ice) {
									}
								}
							}
							break;
						}
					}
				}
			}
		}
		
		// Returns the changer passed in.
		return configChanger;
	}
	
	/* Returns list of the interface names found in the configuration
	 * 
	 */
	public static List<String> parseInterfaceNames(String runningConfig) {
		// Only a null text is rejected; no model is involved in this method.
		if (runningConfig == null) {
			throw new IllegalArgumentException("Invalid runningConfig");
		}

		// Names in the order their lines appear; a name found on two lines appears twice.
		List<String> list = new ArrayList<String>();
		
		// Splits on "\n" like parse. Each line is trimmed below, so indentation does not matter
		// here.
		String[] lines = runningConfig.split("\n");
		// Uses the regex of InterfacePattern directly instead of its matches method, so no changer
		// or context is needed.
		Pattern pattern = new InterfacePattern().getPattern();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			Matcher m = pattern.matcher(line);
			// matches() requires the whole trimmed line to fit the regex, not just a prefix; lines
			// that don't fit are skipped.
			if (m.matches()) {
				// Group 1 of the regex is taken as the name, and new String makes a separate
				// string object from the group text.
				list.add(new String(m.group(1)));
			}
		}
		// Empty when no line fits, but never null.
		return list;
	}

	
	// for testing and debugging purposes
	public static void main(String [] args) {
		Log4jUtils.configureConsoleAppender();
		
		// A Swing file dialog picks the configuration file; the new JFrame only serves as the
		// dialog's parent.
		JFileChooser chooser = new JFileChooser();
        chooser.showOpenDialog(new JFrame());
        File file = chooser.getSelectedFile();
        // Cancelling the dialog leaves no selected file, and the program exits with status 0.
        if (file == null) {
        	System.exit(0);
        }
        
		BufferedReader br = null;
		String line;
		// The whole file is collected here with "\n" after each line, the separator parse splits
		// on. readLine strips the original line endings, so files with "\r\n" endings reach parse
		// without carriage returns.
		String lineAll = "";
		
		try {
			br = new BufferedReader(new FileReader(file));
			while ((line = br.readLine()) != null) {
				lineAll += line + "\n";
			}
		} catch (FileNotFoundException ex) {
			// Read failures are only logged. Parsing still runs on whatever text was read before
			// the failure, which may be nothing.
			LOGGER.error("Unable to open file", ex);
		} catch (IOException ioe) {
			LOGGER.error("Unable to open file", ioe);
		}
		
		// Fresh empty model for this standalone run.
		ConfigModel model = new ConfigModel();
		// The ConfigChangeKit gets a RuleBasedTransformer and five null arguments, and the changer
		// wraps the model created above.
		ConfigChanger changer = new SimpleConfigChanger(new ConfigChangeKit(new RuleBasedTransformer(), null, null, null, null, null), model);
		try {
			// Capabilities are null, so the NX-OS queuing classes are never added in this run.
			parse(changer, lineAll, null);
			// The reader is closed only after parse returns normally; if parse throws, the catch
			// below logs the error and the close call is skipped.
			br.close();
		} catch (Exception ex) {
			LOGGER.error("Error: ", ex);
		}
		
		// Ends the JVM explicitly, which also disposes of the Swing frame created for the dialog.
		System.exit(0);
	}
}
