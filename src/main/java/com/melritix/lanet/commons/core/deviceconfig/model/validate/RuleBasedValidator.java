package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeCompressionHeaderIpOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDropOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFrameRelayOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePppMultilinkOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplacePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ByteRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationPortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DirectionMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NextHopAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedInputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedOutputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolIpFttMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchLength;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SamplerMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourcePortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.IosVersion;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Combines entity, change and config validation in one type. ruleSet holds the enabled rules and
 * is fixed after construction. Entity-level validators come from a GenericEntityValidator and are
 * returned as they are.
 */
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {

    private static final String DEFAULT_CLASS_NAME = "class-default";
    private static final int MAX_NBAR_PROTOCOL_REMAPPED_PORTS = 16;

    /**
     * Created once at class load and shared by every instance, rather than built again for each
     * check.
     */
    private static final EntityRef MODEL_REF = EntityRef.forConfigModel();
    private static final EntityRef DEFAULT_CLASS_REF = EntityRef.forClass(DEFAULT_CLASS_NAME);

    /**
     * Groups these two marking types so code can test a marking against both with a single
     * contains call.
     */
    private static final Set<Marking.Type> DSCP_IP_PRECEDENCE_MARKING_TYPES =
            EnumSet.of(Marking.Type.DSCP, Marking.Type.IP_PRECEDENCE);

    /**
     * Fetched once through getInstance and shared by all instances of this class.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    private final Set<Rule> ruleSet;

    /**
     * Built with no arguments, so the rule set given to this validator is not passed on to it.
     */
    private final ChangeValidator changeValidator = new RuleBasedChangeValidator();

    /**
     * Fixed per instance and built with no arguments, so the chosen rule set never reaches it.
     * Every entity getter below goes through this one object.
     */
    private final EntityValidator entityValidator = new GenericEntityValidator();

    /**
     * Enables every Rule constant. A constant added to Rule later is switched on by default
     * without changing this constructor.
     */
    public RuleBasedValidator() {
        ruleSet = EnumSet.allOf(Rule.class);
    }

    /**
     * Copies into a private EnumSet so later changes to the caller's set have no effect here.
     * An empty set, EnumSet or not, enables no rules. A null element causes a
     * NullPointerException.
     */
    public RuleBasedValidator(Set<Rule> ruleSet) {
        if (ruleSet == null) throw new IllegalArgumentException("ruleSet is null");
        this.ruleSet = ruleSet.isEmpty() ? EnumSet.noneOf(Rule.class) : EnumSet.copyOf(ruleSet);
    }

    /**
     * Read-only view of the private copy. Calls that try to modify it throw
     * UnsupportedOperationException. No shown code changes ruleSet after construction, so the
     * view's contents stay stable.
     */
    public Set<Rule> getRuleSet() {
        return Collections.unmodifiableSet(ruleSet);
    }

    @Override
    public boolean isValidConfig(ConfigModel model) {
        return checkValidConfig(model).getValue();
    }

    /**
     * A null error set puts checkValid in throwing mode, so only the first violation is reported.
     */
    @Override
    public AnnotatedBoolean<InvalidConfigException> checkValidConfig(ConfigModel model) {
        try {
            checkValid(model, null);
            return AnnotatedBoolean.getTrue();
        } catch (InvalidConfigException ice) {
            return AnnotatedBoolean.getFalse(ice);
        }
    }

    /**
     * Passing a set puts checkValid in collecting mode, so every violation is returned.
     */
    @Override
    public Set<ValidationError> getValidationErrors(ConfigModel model) {
        try {
            Set<ValidationError> errors = new HashSet<>();
            checkValid(model, errors);
            return errors;
        } catch (InvalidConfigException ice) {
            // should not happen
            throw new RuntimeException("unexpected exception", ice);
        }
    }

    @Override
    public boolean isValidChange(ConfigModel model, ChangeOp change) {
        return changeValidator.isValidChange(model, change);
    }

    @Override
    public AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeOp change) {
        return changeValidator.checkValidChange(model, change);
    }

    /**
     * This getter and every one after it forward unchanged to entityValidator. None of them reads
     * ruleSet, so entity-level checks stay the same whichever rules were passed to the
     * constructor.
     */
    @Override
    public Validator<String> getNbarProtocolNameValidator(NbarProtocol.Type type) {
        return entityValidator.getNbarProtocolNameValidator(type);
    }

    @Override
    public Validator<NbarProtocolEntry> getNbarProtocolEntryValidator() {
        return entityValidator.getNbarProtocolEntryValidator();
    }

    @Override
    public Validator<String> getAclIdValidator(Acl.Type type) {
        return entityValidator.getAclIdValidator(type);
    }

    @Override
    public Validator<String> getAclRemarkTextValidator() {
        return entityValidator.getAclRemarkTextValidator();
    }

    @Override
    public Validator<AclRule> getAclRuleValidator(IosVersion iosVersion, Acl.Type type) {
        return entityValidator.getAclRuleValidator(iosVersion, type);
    }

    @Override
    public RangeValidator<Integer> getFrameRelayDlciValidator() {
        return entityValidator.getFrameRelayDlciValidator();
    }

    @Override
    public Validator<String> getClassNameValidator() {
        return entityValidator.getClassNameValidator();
    }

    @Override
    public Validator<String> getClassDescriptionValidator() {
        return entityValidator.getClassDescriptionValidator();
    }

    @Override
    public Validator<String> getPolicyNameValidator() {
        return entityValidator.getPolicyNameValidator();
    }

    @Override
    public Validator<String> getPolicyDescriptionValidator() {
        return entityValidator.getPolicyDescriptionValidator();
    }

    @Override
    public Validator<String> getInterfaceNameValidator() {
        return entityValidator.getInterfaceNameValidator();
    }

    @Override
    public Validator<String> getInterfaceDescriptionValidator() {
        return entityValidator.getInterfaceDescriptionValidator();
    }

    @Override
    public RangeValidator<Integer> getPppMultilinkFragmentDelayValidator() {
        return entityValidator.getPppMultilinkFragmentDelayValidator();
    }

    @Override
    public Validator<String> getIpSlaNumberValidator() {
        return entityValidator.getIpSlaNumberValidator();
    }

    @Override
    public Validator<String> getIpSlaIpAddressMaskValidator() {
        return entityValidator.getIpSlaIpAddressMaskValidator();
    }

    @Override
    public Validator<IpSla> getIpSlaValidator(IosVersion iosVersion) {
        return entityValidator.getIpSlaValidator(iosVersion);
    }

    @Override
    public RangeValidator<Integer> getIpSlaBucketValidator() {
        return entityValidator.getIpSlaBucketValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaDistOfStatsKeptValidator() {
        return entityValidator.getIpSlaDistOfStatsKeptValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaEnhancedHistoryIntervalValidator() {
        return entityValidator.getIpSlaEnhancedHistoryIntervalValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaEnhancedHistoryBucketValidator() {
        return entityValidator.getIpSlaEnhancedHistoryBucketValidator();
    }

    @Override
    public Validator<IpSla> getIpSlaEnhancedHistoryValidator() {
        return entityValidator.getIpSlaEnhancedHistoryValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaFrequencyValidator() {
        return entityValidator.getIpSlaFrequencyValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaHoursOfStatsKeptValidator() {
        return entityValidator.getIpSlaHoursOfStatsKeptValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaLivesKeptValidator() {
        return entityValidator.getIpSlaLivesKeptValidator();
    }

    @Override
    public Validator<String> getIpSlaOwnerValidator() {
        return entityValidator.getIpSlaOwnerValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaStatsDistIntervalValidator() {
        return entityValidator.getIpSlaStatsDistIntervalValidator();
    }

    @Override
    public Validator<String> getIpSlaTagValidator() {
        return entityValidator.getIpSlaTagValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaThresholdValidator() {
        return entityValidator.getIpSlaThresholdValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaIcmpJitterThresholdValidator() {
        return entityValidator.getIpSlaIcmpJitterThresholdValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaVideoDurationValidator() {
        return entityValidator.getIpSlaVideoDurationValidator();
    }

    @Override
    public Validator<String> getIpSlaVideoTrafficProfileValidator() {
        return entityValidator.getIpSlaVideoTrafficProfileValidator();
    }

    @Override
    public Validator<String> getIpSlaVideoVrfValidator() {
        return entityValidator.getIpSlaVideoVrfValidator();
    }

    @Override
    public Validator<Integer> getIpSlaGroupSchedulePeriodValidator() {
        return entityValidator.getIpSlaGroupSchedulePeriodValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaTimeoutValidator() {
        return entityValidator.getIpSlaTimeoutValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaTosValidator() {
        return entityValidator.getIpSlaTosValidator();
    }

    @Override
    public Validator<String> getIpSlaDhcpCircuitIdValidator() {
        return entityValidator.getIpSlaDhcpCircuitIdValidator();
    }

    @Override
    public Validator<String> getIpSlaDhcpRemoteIdValidator() {
        return entityValidator.getIpSlaDhcpRemoteIdValidator();
    }

    @Override
    public Validator<String> getIpSlaFtpUrlValidator() {
        return entityValidator.getIpSlaFtpUrlValidator();
    }

    @Override
    public Validator<String> getIpSlaHttpVersionValidator() {
        return entityValidator.getIpSlaHttpVersionValidator();
    }

    @Override
    public Validator<String> getIpSlaHttpProxyValidator() {
        return entityValidator.getIpSlaHttpProxyValidator();
    }

    @Override
    public Validator<IpSla.FilterType> getIpSlaUnsupportedFilterValidator() {
        return entityValidator.getIpSlaUnsupportedFilterValidator();
    }

    @Override
    public Validator<Integer> getIpSlaUnsupportedIntegerTypeValidator() {
        return entityValidator.getIpSlaUnsupportedIntegerTypeValidator();
    }

    @Override
    public Validator<String> getIpSlaHttpUrlValidator() {
        return entityValidator.getIpSlaHttpUrlValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaRequirePortValidator() {
        return entityValidator.getIpSlaRequirePortValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaOptionalPortValidator() {
        return entityValidator.getIpSlaOptionalPortValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaJitterPacketValidator() {
        return entityValidator.getIpSlaJitterPacketValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaPathJitterPacketValidator() {
        return entityValidator.getIpSlaPathJitterPacketValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaJitterIntervalValidator(boolean hasMonitor) {
        return entityValidator.getIpSlaJitterIntervalValidator(hasMonitor);
    }

    @Override
    public RangeValidator<Integer> getIpSlaPathJitterIntervalValidator() {
        return entityValidator.getIpSlaPathJitterIntervalValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaIcmpJitterIntervalValidator() {
        return entityValidator.getIpSlaIcmpJitterIntervalValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaJitterCodecAdvantageFactorValidator() {
        return entityValidator.getIpSlaJitterCodecAdvantageFactorValidator();
    }

    @Override
    public Validator<JitterIpSla> getIpSlaJitterClockRateValidator() {
        return entityValidator.getIpSlaJitterClockRateValidator();
    }

    @Override
    public Validator<JitterIpSla> getIpSlaJitterCodecPrecisionValidator() {
        return entityValidator.getIpSlaJitterCodecPrecisionValidator();
    }

    @Override
    public Validator<JitterIpSla> getIpSlaJitterHighProbingValidator() {
        return entityValidator.getIpSlaJitterHighProbingValidator();
    }

    @Override
    public Validator<PathEchoIpSla> getIpSlaPathEchoLsrPathValidator() {
        return entityValidator.getIpSlaPathEchoLsrPathValidator();
    }

    @Override
    public Validator<PathJitterIpSla> getIpSlaPathJitterLsrPathValidator() {
        return entityValidator.getIpSlaPathJitterLsrPathValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaPathEchoHopsKeptValidator() {
        return entityValidator.getIpSlaPathEchoHopsKeptValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaPathEchoPathsKeptValidator() {
        return entityValidator.getIpSlaPathEchoPathsKeptValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaPathEchoSamplesKeptValidator() {
        return entityValidator.getIpSlaPathEchoSamplesKeptValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaJitterSizeValidator(boolean hasMonitor, boolean
            hasMicroseconds) {
        return entityValidator.getIpSlaJitterSizeValidator(hasMonitor, hasMicroseconds);
    }

    @Override
    public RangeValidator<Integer> getIpSlaSizeValidator() {
        return entityValidator.getIpSlaSizeValidator();
    }

    @Override
    public RangeValidator<Integer> getIpSlaUdpEchoSizeValidator() {
        return entityValidator.getIpSlaUdpEchoSizeValidator();
    }

    @Override
    public Validator<String> getTimeRangeNameValidator() {
        return entityValidator.getTimeRangeNameValidator();
    }

    @Override
    public Validator<String> getAclNameValidator() {
        return entityValidator.getAclNameValidator();
    }

    @Override
    public Validator<Integer> getAclNumberValidator() {
        return entityValidator.getAclNumberValidator();
    }

    @Override
    public Validator<String> getProtocolNameValidator() {
        return entityValidator.getProtocolNameValidator();
    }

    @Override
    public Validator<String> getHttpProtocolMatchUrlValidator() {
        return entityValidator.getHttpProtocolMatchUrlValidator();
    }

    @Override
    public Validator<Integer> getCosValueValidator() {
        return entityValidator.getCosValueValidator();
    }

    @Override
    public Validator<Integer> getMplsValueValidator() {
        return entityValidator.getMplsValueValidator();
    }

    @Override
    public RangeValidator<Long> getPercentRateValidator() {
        return entityValidator.getPercentRateValidator();
    }

    @Override
    public RangeValidator<Long> getRemainingRatioValidator() {
        return entityValidator.getRemainingRatioValidator();
    }

    @Override
    public RangeValidator<Integer> getFairQueueingNumQueuesValidator() {
        return entityValidator.getFairQueueingNumQueuesValidator();
    }

    @Override
    public Validator<QueueLimit> getFairQueueingQueueDepthValidator() {
        return entityValidator.getFairQueueingQueueDepthValidator();
    }

    @Override
    public RangeValidator<Integer> getFairQueueingQueueDepthBytesValidator() {
        return entityValidator.getFairQueueingQueueDepthBytesValidator();
    }

    @Override
    public RangeValidator<Integer> getFairQueueingQueueDepthMsValidator() {
        return entityValidator.getFairQueueingQueueDepthMsValidator();
    }

    @Override
    public RangeValidator<Integer> getFairQueueingQueueDepthPacketsValidator() {
        return entityValidator.getFairQueueingQueueDepthPacketsValidator();
    }

    @Override
    public RangeValidator<Long> getPriorityQueueingKbpsRateValidator() {
        return entityValidator.getPriorityQueueingKbpsRateValidator();
    }

    @Override
    public RangeValidator<Long> getPriorityQueueingBurstSizeValidator() {
        return entityValidator.getPriorityQueueingBurstSizeValidator();
    }

    @Override
    public RangeValidator<Long> getClassBasedQueueingKbpsRateValidator() {
        return entityValidator.getClassBasedQueueingKbpsRateValidator();
    }

    @Override
    public RangeValidator<Integer> getClassBasedQueueingQueueDepthBytesValidator() {
        return entityValidator.getClassBasedQueueingQueueDepthBytesValidator();
    }

    @Override
    public RangeValidator<Integer> getClassBasedQueueingQueueDepthPercentValidator() {
        return entityValidator.getClassBasedQueueingQueueDepthPercentValidator();
    }

    @Override
    public RangeValidator<Integer> getClassBasedQueueingQueueDepthMsValidator() {
        return entityValidator.getClassBasedQueueingQueueDepthMsValidator();
    }

    @Override
    public RangeValidator<Integer> getClassBasedQueueingQueueDepthPacketsValidator() {
        return entityValidator.getClassBasedQueueingQueueDepthPacketsValidator();
    }

    @Override
    public Validator<QueueLimit> getClassBasedQueueingQueueDepthValidator() {
        return entityValidator.getClassBasedQueueingQueueDepthValidator();
    }

    @Override
    public RangeValidator<Integer> getUserDefinedOffsetValidator() {
        return entityValidator.getUserDefinedOffsetValidator();
    }

    @Override
    public RangeValidator<Long> getPolicingPpsRateValidator() {
        return entityValidator.getPolicingPpsRateValidator();
    }

    @Override
    public RangeValidator<Long> getPolicingBpsRateValidator() {
        return entityValidator.getPolicingBpsRateValidator();
    }

    @Override
    public RangeValidator<Long> getPolicingBpsRateValidatorV2() {
        return entityValidator.getPolicingBpsRateValidatorV2();
    }

    @Override
    public RangeValidator<Long> getPolicingBurstSizeValidator() {
        return entityValidator.getPolicingBurstSizeValidator();
    }

    @Override
    public RangeValidator<Long> getPolicingBurstSizeValidatorV2() {
        return entityValidator.getPolicingBurstSizeValidatorV2();
    }

    @Override
    public RangeValidator<Long> getPolicingExcessBurstSizeValidator() {
        return entityValidator.getPolicingExcessBurstSizeValidator();
    }

    @Override
    public RangeValidator<Long> getPolicingExcessBurstSizeValidatorV2() {
        return entityValidator.getPolicingExcessBurstSizeValidatorV2();
    }

    @Override
    public RangeValidator<Integer> getPolicingBurstTimeValidator() {
        return entityValidator.getPolicingBurstTimeValidator();
    }

    @Override
    public RangeValidator<Integer> getPolicingBurstTimeValidatorV2() {
        return entityValidator.getPolicingBurstTimeValidatorV2();
    }

    @Override
    public RangeValidator<Integer> getPolicingExcessBurstTimeValidator() {
        return entityValidator.getPolicingExcessBurstTimeValidator();
    }

    @Override
    public RangeValidator<Integer> getPolicingExcessBurstTimeValidatorV2() {
        return entityValidator.getPolicingExcessBurstTimeValidatorV2();
    }

    @Override
    public RangeValidator<Long> getShapingBpsRateValidator() {
        return entityValidator.getShapingBpsRateValidator();
    }

    @Override
    public RangeValidator<Long> getShapingBurstSizeValidator() {
        return entityValidator.getShapingBurstSizeValidator();
    }

    @Override
    public RangeValidator<Long> getShapingExcessBurstSizeValidator() {
        return entityValidator.getShapingExcessBurstSizeValidator();
    }

    @Override
    public RangeValidator<Integer> getShapingBurstTimeValidator() {
        return entityValidator.getShapingBurstTimeValidator();
    }

    @Override
    public RangeValidator<Integer> getShapingExcessBurstTimeValidator() {
        return entityValidator.getShapingExcessBurstTimeValidator();
    }

    @Override
    public RangeValidator<Integer> getRandomDetectThresholdValidator() {
        return entityValidator.getRandomDetectThresholdValidator();
    }

    @Override
    public RangeValidator<Integer> getRandomDetectMarkProbDenomValidator() {
        return entityValidator.getRandomDetectMarkProbDenomValidator();
    }

    @Override
    public RangeValidator<Integer> getRandomDetectExpWeightedConstantValidator() {
        return entityValidator.getRandomDetectExpWeightedConstantValidator();
    }

    @Override
    public RangeValidator<Integer> getRandomDetectClassValueValidator() {
        return entityValidator.getRandomDetectClassValueValidator();
    }

    @Override
    public Validator<MatchStatement> getMatchStatementValidator() {
        return entityValidator.getMatchStatementValidator();
    }

    @Override
    public RangeValidator<Integer> getNumTopTalkersValidator() {
        return entityValidator.getNumTopTalkersValidator();
    }

    @Override
    public Validator<String> getMatchArgValidator() {
        return entityValidator.getMatchArgValidator();
    }

    @Override
    public Validator<String> getAddressMatchAddressValidator() {
        return entityValidator.getAddressMatchAddressValidator();
    }

    @Override
    public Validator<String> getAddressMatchMaskValidator() {
        return entityValidator.getAddressMatchMaskValidator();
    }

    @Override
    public RangeValidator<Long> getByteRangeMatchValidator() {
        return entityValidator.getByteRangeMatchValidator();
    }

    @Override
    public RangeValidator<Integer> getAsMatchAsNumValidator() {
        return entityValidator.getAsMatchAsNumValidator();
    }

    @Override
    public Validator<String> getDirectionMatchValidator() {
        return entityValidator.getDirectionMatchValidator();
    }

    @Override
    public Validator<String> getInterfaceMatchNameValidator() {
        return entityValidator.getInterfaceMatchNameValidator();
    }

    @Override
    public RangeValidator<Integer> getInterfaceMatchNumberValidator() {
        return entityValidator.getInterfaceMatchNumberValidator();
    }

    @Override
    public RangeValidator<Long> getPacketRangeMatchValidator() {
        return entityValidator.getPacketRangeMatchValidator();
    }

    @Override
    public RangeValidator<Integer> getPortRangeMatchValidator() {
        return entityValidator.getPortRangeMatchValidator();
    }

    @Override
    public RangeValidator<Integer> getProtocolNumberMatchValidator() {
        return entityValidator.getProtocolNumberMatchValidator();
    }

    @Override
    public Validator<String> getFlowSamplerMatchNameValidator() {
        return entityValidator.getFlowSamplerMatchNameValidator();
    }

    @Override
    public RangeValidator<Integer> getTosMatchValueValidator() {
        return entityValidator.getTosMatchValueValidator();
    }

    @Override
    public Validator<String> getRouteMapNameValidator() {
        return entityValidator.getRouteMapNameValidator();
    }

    @Override
    public RangeValidator<Integer> getRouteMapSequenceValidator() {
        return entityValidator.getRouteMapSequenceValidator();
    }

    @Override
    public RangeValidator<Integer> getRouteMapMatchLengthValidator() {
        return entityValidator.getRouteMapMatchLengthValidator();
    }

    @Override
    public Validator<String> getIpAddressValidator() {
        return entityValidator.getIpAddressValidator();
    }

    @Override
    public Validator<String> getIpAddressMaskValidator() {
        return entityValidator.getIpAddressMaskValidator();
    }

	/**
	 * Checks the whole model section by section, passing every error set to each check. In the
	 * inline range checks below, a null error set ends validation by exception at the first
	 * failure.
	 */
	private void checkValid(ConfigModel model, Set<ValidationError> errors) throws InvalidConfigException {
		// TIME RANGES
		for (TimeRangeDefinition timeRangeDefinition : model.getTimeRangeDefinitions()) {
			assertValid(entityValidator.getTimeRangeNameValidator().validate(timeRangeDefinition.getName()),
					EntityRef.forTimeRangeDefinition(timeRangeDefinition.getName()),
					Rule.TIME_RANGE_NAME_MUST_BE_VALID, errors);
		}

		// ROUTE MAP ENTRIES
		final boolean hqfSupported = model.getDeviceCapabilities() != null && model.getDeviceCapabilities().isHqfSupported();
		for (RouteMapEntry entry : model.getRouteMapEntries()) {
			checkValidRouteMapEntry(entry, EntityRef.forRouteMapEntry(entry.getRouteMapName(), entry.getSequence()), errors);

			Set<RouteMapMatch> matches = model.getRouteMapMatches(entry);
			// The index counts every match in the entry, not only LENGTH matches, so error refs
			// point at the match's position in the full set. For example, with matches [other,
			// LENGTH] the length match is reported as index 1.
			int i = 0;
			for (RouteMapMatch match : matches) {
				if (match.getType() == RouteMapMatch.Type.LENGTH) {
					RouteMapMatchLength matchLength = (RouteMapMatchLength) match;
					EntityRef entityRef = EntityRef.forRouteMapMatch(entry.getRouteMapName(), entry.getSequence(), i);
					// Minimum and maximum are each range-checked on their own; nothing here
					// requires minimum to be at most maximum.
					assertValid(entityValidator.getRouteMapMatchLengthValidator().validate(matchLength.getMinLength()),
							entityRef, Rule.REQUIRE_VALID_ROUTE_MAP_MATCH_LENGTH,
							makeErrorMessage("Minimum length", entityValidator.getRouteMapMatchLengthValidator()), errors);
					assertValid(entityValidator.getRouteMapMatchLengthValidator().validate(matchLength.getMaxLength()),
							entityRef, Rule.REQUIRE_VALID_ROUTE_MAP_MATCH_LENGTH,
							makeErrorMessage("Maximum length", entityValidator.getRouteMapMatchLengthValidator()), errors);
				}
				// The increment must stay outside the LENGTH branch, or indexes would count only
				// length matches.
				i++;
			}
		}

		// NBAR PROTOCOLS
		for (NbarProtocol protocol : model.getNbarProtocols()) {
			String name = protocol.getName();
			NbarProtocol.Type type = protocol.getType();
			EntityRef protocolRef = EntityRef.forNbarProtocol(name);
			assertValid(entityValidator.getNbarProtocolNameValidator(type).validate(name), protocolRef,
					Rule.REQUIRE_VALID_NBAR_PROTOCOL_NAME, errors);

			NbarProtocolEntry tcpSettings = protocol.getTcpSettings();
			NbarProtocolEntry udpSettings = protocol.getUdpSettings();
			// A user-defined protocol needs exactly one of TCP or UDP settings. The XOR fails both
			// when neither is set and when both are set.
			if (type.equals(NbarProtocol.Type.USER_DEFINED)) {
				assertValid(tcpSettings == null ^ udpSettings == null, protocolRef,
						Rule.REQUIRE_ONE_ENTRY_FOR_USER_DEFINED_NBAR_PROTOCOL, errors);
				// Remapped TCP ports are allowed only when a TCP entry exists; an empty port list
				// always passes.
				assertValid(protocol.getRemappedTcpPorts().isEmpty() || tcpSettings != null, protocolRef,
						Rule.REQUIRE_ENTRY_FOR_REMAPPED_PORTS_FOR_USER_DEFINED_NBAR_PROTOCOL, errors);
				assertValid(protocol.getRemappedUdpPorts().isEmpty() || udpSettings != null, protocolRef,
						Rule.REQUIRE_ENTRY_FOR_REMAPPED_PORTS_FOR_USER_DEFINED_NBAR_PROTOCOL, errors);
			}
			if (tcpSettings != null) {
				assertValid(entityValidator.getNbarProtocolEntryValidator().validate(tcpSettings), protocolRef,
						Rule.REQUIRE_VALID_NBAR_PROTOCOL_ENTRY, errors);
			}
			if (udpSettings != null) {
				assertValid(entityValidator.getNbarProtocolEntryValidator().validate(udpSettings), protocolRef,
						Rule.REQUIRE_VALID_NBAR_PROTOCOL_ENTRY, errors);
			}

			// At most 16 remapped ports per transport, and this applies to every protocol type,
			// not only user-defined ones.
			assertValid(protocol.getRemappedTcpPorts().size() <= MAX_NBAR_PROTOCOL_REMAPPED_PORTS, protocolRef,
					Rule.REQUIRE_VALID_NBAR_PROTOCOL_REMAPPED_PORTS, errors);
			assertValid(protocol.getRemappedUdpPorts().size() <= MAX_NBAR_PROTOCOL_REMAPPED_PORTS, protocolRef,
					Rule.REQUIRE_VALID_NBAR_PROTOCOL_REMAPPED_PORTS, errors);
		}

		// IP SLA SCHEDULE
		for (IpSlaScheduleEntity scheduleEntity : model.getIpSlaSchedule()) {
			assertValid(entityValidator.getIpSlaNumberValidator().validate(scheduleEntity.getId()),
					EntityRef.forIpSla(scheduleEntity.getId()), Rule.REQUIRE_VALID_IPSLA_SCHEDULE,
					"Invalid range for scheduled ipsla entries", errors);
			assertValid(entityValidator.getIpSlaScheduleLifeValidator().validate(scheduleEntity),
					EntityRef.forIpSla(scheduleEntity.getId()), Rule.REQUIRE_VALID_IPSLA_SCHEDULE,
					"Schedule life must be between 0-2,147,483,647.", errors);
			assertValid(entityValidator.getIpSlaAgeOutValidator().validate(scheduleEntity),
					EntityRef.forIpSla(scheduleEntity.getId()), Rule.REQUIRE_VALID_IPSLA_SCHEDULE,
					"Schedule ageout must be between 0-2,073,600 seconds.", errors);
			assertValid(entityValidator.getIpSlaScheduleRecurringValidator().validate(scheduleEntity),
					EntityRef.forIpSla(scheduleEntity.getId()), Rule.REQUIRE_VALID_IPSLA_SCHEDULE,
					"Schedule life must be less than a day if recurring mode is enabled.", errors);
			assertValid(entityValidator.getIpSlaScheduleRecurringLifeAgeOutValidator().validate(scheduleEntity),
					EntityRef.forIpSla(scheduleEntity.getId()), Rule.REQUIRE_VALID_IPSLA_SCHEDULE,
					"Schedule life and ageout sum must be greater than a day if recurring mode is enabled.", errors);
		}

		// IP SLA GROUP SCHEDULES
		DeviceCapabilities.IpSlaConfigType configType = DeviceCapabilities.IpSlaConfigType.UNSUPPORTED;
		// Without device capabilities the type stays UNSUPPORTED, so group schedules and all
		// per-test IP SLA checks below are skipped.
		if (model.getDeviceCapabilities() != null) {
			configType = model.getDeviceCapabilities().getIpSlaConfigType();
		}

		// Only MONITOR and NORMAL devices get group schedule and IP SLA validation.
		if (configType.equals(DeviceCapabilities.IpSlaConfigType.MONITOR)
				|| configType.equals(DeviceCapabilities.IpSlaConfigType.NORMAL)) {
			// hasMonitor changes the limits used by the jitter interval and jitter size
			// validators.
			boolean hasMonitor = false;
			if (configType.equals(DeviceCapabilities.IpSlaConfigType.MONITOR)) {
				hasMonitor = true;
			}
			for (IpSlaGroupSchedule groupSchedule : model.getIpSlaGroupSchedules()) {
				assertValid(entityValidator.getIpSlaGroupSchedulePeriodValidator().validate(groupSchedule.getSchedulePeriod()),
						EntityRef.forIpSlaGroupSchedule(groupSchedule.getId()),
						Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE,
						"Schedule period must be between 1-604,800 seconds.", errors);
				assertValid(entityValidator.getIpSlaGroupScheduleFrequencyValidator().validate(groupSchedule),
						EntityRef.forIpSlaGroupSchedule(groupSchedule.getId()),
						Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE,
						"Schedule frequency must be between 1-604,800 seconds.", errors);
				assertValid(entityValidator.getIpSlaGroupScheduleFrequencyRangeValidator().validate(groupSchedule),
						EntityRef.forIpSlaGroupSchedule(groupSchedule.getId()),
						Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE,
						"Schedule frequency range values must be between 1-604,800 seconds.  "
								+ "The starting frequency must also be less than the ending frequency range.", errors);
				// These timeout validators take the model because they compare against the
				// timeouts of the tests in the group.
				assertValid(entityValidator.getIpSlaGroupScheduleFrequencyTimeoutValidator(model).validate(groupSchedule),
						EntityRef.forIpSlaGroupSchedule(groupSchedule.getId()),
						Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE,
						"Schedule frequency must greater than or equal to the group schedule's smallest "
								+ "IpSla test timeout value.", errors);
				assertValid(entityValidator.getIpSlaGroupSchedulePeriodTimeoutValidator(model).validate(groupSchedule),
						EntityRef.forIpSlaGroupSchedule(groupSchedule.getId()),
						Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE,
						"Schedule period must greater than or equal to the group schedule's smallest "
								+ "IpSla test timeout value.", errors);
				assertValid(entityValidator.getIpSlaScheduleLifeValidator().validate(groupSchedule),
						EntityRef.forIpSlaGroupSchedule(groupSchedule.getId()),
						Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE,
						"Schedule life must be between 0-2,147,483,647.", errors);
				assertValid(entityValidator.getIpSlaAgeOutValidator().validate(groupSchedule),
						EntityRef.forIpSlaGroupSchedule(groupSchedule.getId()),
						Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE,
						"Schedule ageout must be between 0-2,073,600 seconds.", errors);
				assertValid(entityValidator.getIpSlaGroupScheduleProbeValidator().validate(groupSchedule),
						EntityRef.forIpSlaGroupSchedule(groupSchedule.getId()),
						Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE,
						"Schedule must have at least 1 IP SLA test.", errors);
			}
			for (IpSla ipSla : model.getIpSlas()) {
				// GENERAL IP SLA Validations
				assertValid(entityValidator.getIpSlaNumberValidator().validate(ipSla.getId()), EntityRef.forIpSla(ipSla.getId()),
						Rule.REQUIRE_VALID_IPSLA, "IP Sla Entry is not within range from 1-4294967295", errors);
				// Frequency, threshold and timeout are optional; a null value skips its range
				// check.
				if (ipSla.getFrequency() != null) {
					assertValid(entityValidator.getIpSlaFrequencyValidator().validate(ipSla.getFrequency()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA,
							makeErrorMessage("Frequency", entityValidator.getIpSlaFrequencyValidator()), errors);
				}
				if (ipSla.getThreshold() != null) {
					assertValid(entityValidator.getIpSlaThresholdValidator().validate(ipSla.getThreshold()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA,
							makeErrorMessage("Threshold", entityValidator.getIpSlaThresholdValidator()), errors);
				}
				if (ipSla.getTimeout() != null) {
					assertValid(entityValidator.getIpSlaTimeoutValidator().validate(ipSla.getTimeout()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA,
							makeErrorMessage("Timeout", entityValidator.getIpSlaTimeoutValidator()), errors);
				}
				assertValid(entityValidator.getIpSlaTagValidator().validate(ipSla.getTag()), EntityRef.forIpSla(ipSla.getId()),
						Rule.REQUIRE_VALID_IPSLA, "Invalid Tag", errors);
				assertValid(entityValidator.getIpSlaOwnerValidator().validate(ipSla.getOwner()), EntityRef.forIpSla(ipSla.getId()),
						Rule.REQUIRE_VALID_IPSLA, "Invalid Owner", errors);
				assertValid(entityValidator.getIpSlaEnhancedHistoryValidator().validate(ipSla), EntityRef.forIpSla(ipSla.getId()),
						Rule.REQUIRE_VALID_IPSLA, "Invalid Enhanced History Parameters", errors);

				// SPECIFIC IP SLA Validations
				switch (ipSla.getType()) {
				// Each case casts to the subtype for its type, so a type that disagrees with the
				// object's class throws ClassCastException.
				case DHCP:
					DhcpIpSla dhcp = (DhcpIpSla) ipSla;
					assertValid(entityValidator.getIpSlaIpAddressMaskValidator().validate(dhcp.getSubnetMask()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DHCP, "Subnet Mask is invalid.",
							errors);
					assertValid(
							entityValidator.getIpSlaStatsDistIntervalValidator().validate(ipSla.getStatsDistInterval()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DHCP,
							makeErrorMessage("Stats Dist Interval",
									entityValidator.getIpSlaStatsDistIntervalValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaDistOfStatsKeptValidator().validate(ipSla.getDistOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DHCP,
							makeErrorMessage("Dist of Stats Kept", entityValidator.getIpSlaDistOfStatsKeptValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaHoursOfStatsKeptValidator().validate(ipSla.getHoursOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DHCP,
							makeErrorMessage("Hours of Stats Kept", entityValidator.getIpSlaHoursOfStatsKeptValidator()),
							errors);
					assertValid(entityValidator.getIpSlaBucketValidator().validate(ipSla.getBucketsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DHCP,
							makeErrorMessage("Buckets Kept", entityValidator.getIpSlaBucketValidator()), errors);
					assertValid(entityValidator.getIpSlaLivesKeptValidator().validate(ipSla.getLivesKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DHCP,
							makeErrorMessage("Lives Kept", entityValidator.getIpSlaLivesKeptValidator()), errors);
					// For DHCP and DNS the TOS value goes through the unsupported-value validator
					// instead of a range check.
					assertValid(entityValidator.getIpSlaUnsupportedIntegerTypeValidator().validate(ipSla.getTos()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DHCP,
							"TOS is not supported for this protocol.", errors);
					assertValid(entityValidator.getIpSlaDhcpCircuitIdValidator().validate(dhcp.getCircuitId()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DHCP,
							"Circuit Id for DHCP is invalid.", errors);
					assertValid(entityValidator.getIpSlaDhcpRemoteIdValidator().validate(dhcp.getRemoteId()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DHCP,
							"Remote Id for DHCP is invalid.", errors);
					break;
				case DNS:
					assertValid(
							entityValidator.getIpSlaStatsDistIntervalValidator().validate(ipSla.getStatsDistInterval()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DNS,
							makeErrorMessage("Stats Dist Interval",
									entityValidator.getIpSlaStatsDistIntervalValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaDistOfStatsKeptValidator().validate(ipSla.getDistOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DNS,
							makeErrorMessage("Dist of Stats Kept", entityValidator.getIpSlaDistOfStatsKeptValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaHoursOfStatsKeptValidator().validate(ipSla.getHoursOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DNS,
							makeErrorMessage("Hours of Stats Kept",
									entityValidator.getIpSlaHoursOfStatsKeptValidator()),
							errors);
					assertValid(entityValidator.getIpSlaBucketValidator().validate(ipSla.getBucketsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DNS,
							makeErrorMessage("Buckets Kept", entityValidator.getIpSlaBucketValidator()), errors);
					assertValid(entityValidator.getIpSlaLivesKeptValidator().validate(ipSla.getLivesKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DNS,
							makeErrorMessage("Lives Kept", entityValidator.getIpSlaLivesKeptValidator()), errors);
					assertValid(entityValidator.getIpSlaUnsupportedIntegerTypeValidator().validate(ipSla.getTos()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_DNS,
							"TOS is not supported for this protocol.", errors);
					break;
				case FTP:
					FtpIpSla ftpIpSla = (FtpIpSla) ipSla;
					assertValid(
							entityValidator.getIpSlaStatsDistIntervalValidator().validate(ipSla.getStatsDistInterval()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_FTP,
							makeErrorMessage("Stats Dist Interval",
									entityValidator.getIpSlaStatsDistIntervalValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaDistOfStatsKeptValidator().validate(ipSla.getDistOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_FTP,
							makeErrorMessage("Dist of Stats Kept", entityValidator.getIpSlaDistOfStatsKeptValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaHoursOfStatsKeptValidator().validate(ipSla.getHoursOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_FTP,
							makeErrorMessage("Hours of Stats Kept",
									entityValidator.getIpSlaHoursOfStatsKeptValidator()),
							errors);
					assertValid(entityValidator.getIpSlaBucketValidator().validate(ipSla.getBucketsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_FTP,
							makeErrorMessage("Buckets Kept", entityValidator.getIpSlaBucketValidator()), errors);
					assertValid(entityValidator.getIpSlaLivesKeptValidator().validate(ipSla.getLivesKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_FTP,
							makeErrorMessage("Lives Kept", entityValidator.getIpSlaLivesKeptValidator()), errors);
					assertValid(entityValidator.getIpSlaTosValidator().validate(ipSla.getTos()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_FTP,
							makeErrorMessage("TOS", entityValidator.getIpSlaTosValidator()), errors);
					assertValid(entityValidator.getIpSlaFtpUrlValidator().validate(ftpIpSla.getDestAddress()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_FTP, "Url for FTP is invalid",
							errors);
					break;
				case HTTP:
					HttpIpSla httpIpSla = (HttpIpSla) ipSla;
					assertValid(
							entityValidator.getIpSlaStatsDistIntervalValidator().validate(ipSla.getStatsDistInterval()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_HTTP,
							makeErrorMessage("Stats Dist Interval",
									entityValidator.getIpSlaStatsDistIntervalValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaDistOfStatsKeptValidator().validate(ipSla.getDistOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_HTTP,
							makeErrorMessage("Dist of Stats Kept", entityValidator.getIpSlaDistOfStatsKeptValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaHoursOfStatsKeptValidator().validate(ipSla.getHoursOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_HTTP,
							makeErrorMessage("Hours of Stats Kept",
									entityValidator.getIpSlaHoursOfStatsKeptValidator()),
							errors);
					assertValid(entityValidator.getIpSlaTosValidator().validate(ipSla.getTos()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_HTTP,
							makeErrorMessage("TOS", entityValidator.getIpSlaTosValidator()), errors);
					// HTTP rejects lives kept, filtering and buckets kept through the unsupported
					// validators.
					assertValid(entityValidator.getIpSlaUnsupportedIntegerTypeValidator().validate(ipSla.getLivesKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_HTTP,
							"Lives Kept is not supported for this protocol.", errors);
					assertValid(entityValidator.getIpSlaUnsupportedFilterValidator().validate(ipSla.getFilterType()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_HTTP,
							"Filtering is not supported for this protocol.", errors);
					assertValid(
							entityValidator.getIpSlaUnsupportedIntegerTypeValidator().validate(ipSla.getBucketsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_HTTP,
							"Buckets Kept is not supported for this protocol.", errors);
					assertValid(entityValidator.getIpSlaHttpUrlValidator().validate(httpIpSla.getDestAddress()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_HTTP, "Url for HTTP is invalid",
							errors);
					assertValid(entityValidator.getIpSlaHttpVersionValidator().validate(httpIpSla.getVersion()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_HTTP, "Version for HTTP is invalid",
							errors);
					assertValid(entityValidator.getIpSlaHttpProxyValidator().validate(httpIpSla.getProxy()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_HTTP, "Proxy for HTTP is invalid",
							errors);
					break;
				case ECHO:
					IcmpEchoIpSla icmpEcho = (IcmpEchoIpSla) ipSla;
					assertValid(
							entityValidator.getIpSlaStatsDistIntervalValidator().validate(ipSla.getStatsDistInterval()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_ICMP_ECHO,
							makeErrorMessage("Stats Dist Interval",
									entityValidator.getIpSlaStatsDistIntervalValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaDistOfStatsKeptValidator().validate(ipSla.getDistOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_ICMP_ECHO,
							makeErrorMessage("Dist of Stats Kept", entityValidator.getIpSlaDistOfStatsKeptValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaHoursOfStatsKeptValidator().validate(ipSla.getHoursOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_ICMP_ECHO,
							makeErrorMessage("Hours of Stats Kept",
									entityValidator.getIpSlaHoursOfStatsKeptValidator()),
							errors);
					assertValid(entityValidator.getIpSlaBucketValidator().validate(ipSla.getBucketsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_ICMP_ECHO,
							makeErrorMessage("Buckets Kept", entityValidator.getIpSlaBucketValidator()), errors);
					assertValid(entityValidator.getIpSlaLivesKeptValidator().validate(ipSla.getLivesKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_ICMP_ECHO,
							makeErrorMessage("Lives Kept", entityValidator.getIpSlaLivesKeptValidator()), errors);
					assertValid(entityValidator.getIpSlaTosValidator().validate(ipSla.getTos()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_ICMP_ECHO,
							makeErrorMessage("TOS", entityValidator.getIpSlaTosValidator()), errors);
					assertValid(entityValidator.getIpSlaSizeValidator().validate(icmpEcho.getSize()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_ICMP_ECHO,
							makeErrorMessage("Packet Size", entityValidator.getIpSlaSizeValidator()), errors);
					break;
				case UDP_ECHO:
					UdpEchoIpSla udpEcho = (UdpEchoIpSla) ipSla;
					assertValid(
							entityValidator.getIpSlaStatsDistIntervalValidator().validate(ipSla.getStatsDistInterval()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
							makeErrorMessage("Stats Dist Interval",
									entityValidator.getIpSlaStatsDistIntervalValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaDistOfStatsKeptValidator().validate(ipSla.getDistOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
							makeErrorMessage("Dist of Stats Kept", entityValidator.getIpSlaDistOfStatsKeptValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaHoursOfStatsKeptValidator().validate(ipSla.getHoursOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
							makeErrorMessage("Hours of Stats Kept",
									entityValidator.getIpSlaHoursOfStatsKeptValidator()),
							errors);
					assertValid(entityValidator.getIpSlaTosValidator().validate(ipSla.getTos()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
							makeErrorMessage("TOS", entityValidator.getIpSlaTosValidator()), errors);
					assertValid(entityValidator.getIpSlaLivesKeptValidator().validate(ipSla.getLivesKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
							makeErrorMessage("Lives Kept", entityValidator.getIpSlaLivesKeptValidator()), errors);
					assertValid(entityValidator.getIpSlaBucketValidator().validate(ipSla.getBucketsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
							makeErrorMessage("Buckets Kept", entityValidator.getIpSlaBucketValidator()), errors);
					// The destination port is required and the source port is optional.
					assertValid(entityValidator.getIpSlaRequirePortValidator().validate(udpEcho.getDestPort()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
							"Destination Port is invalid", errors);
					assertValid(entityValidator.getIpSlaOptionalPortValidator().validate(udpEcho.getSourcePort()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_UDP_ECHO, "Source Port is invalid",
							errors);
					assertValid(entityValidator.getIpSlaUdpEchoSizeValidator().validate(udpEcho.getSize()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
							makeErrorMessage("Packet Size", entityValidator.getIpSlaUdpEchoSizeValidator()), errors);
					break;
				case JITTER:
					JitterIpSla jitter = (JitterIpSla) ipSla;
					assertValid(
							entityValidator.getIpSlaStatsDistIntervalValidator().validate(ipSla.getStatsDistInterval()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							makeErrorMessage("Stats Dist Interval",
									entityValidator.getIpSlaStatsDistIntervalValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaDistOfStatsKeptValidator().validate(ipSla.getDistOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							makeErrorMessage("Dist of Stats Kept", entityValidator.getIpSlaDistOfStatsKeptValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaHoursOfStatsKeptValidator().validate(ipSla.getHoursOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							makeErrorMessage("Hours of Stats Kept",
									entityValidator.getIpSlaHoursOfStatsKeptValidator()),
							errors);
					assertValid(entityValidator.getIpSlaTosValidator().validate(ipSla.getTos()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							makeErrorMessage("TOS", entityValidator.getIpSlaTosValidator()), errors);
					assertValid(entityValidator.getIpSlaUnsupportedIntegerTypeValidator().validate(ipSla.getLivesKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							"Lives Kept is not supported for this protocol.", errors);
					assertValid(entityValidator.getIpSlaUnsupportedFilterValidator().validate(ipSla.getFilterType()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							"Filtering is not supported for this protocol.", errors);
					assertValid(
							entityValidator.getIpSlaUnsupportedIntegerTypeValidator().validate(ipSla.getBucketsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							"Buckets Kept is not supported for this protocol.", errors);
					assertValid(entityValidator.getIpSlaRequirePortValidator().validate(jitter.getDestPort()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							"Destination Port is invalid", errors);
					assertValid(entityValidator.getIpSlaOptionalPortValidator().validate(jitter.getSourcePort()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER, "Source Port is invalid",
							errors);
					assertValid(entityValidator.getIpSlaJitterPacketValidator().validate(jitter.getPackets()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							makeErrorMessage("Number of Packets", entityValidator.getIpSlaJitterPacketValidator()), errors);
					assertValid(entityValidator.getIpSlaJitterIntervalValidator(hasMonitor).validate(jitter.getInterval()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER, "Interval is invalid",
							errors);
					// The size limits depend on both monitor mode and micro precision. The same
					// two arguments rebuild the validator for the message, so both calls must stay
					// in step.
					assertValid(entityValidator.getIpSlaJitterSizeValidator(hasMonitor, jitter.isMicroPrecision())
							.validate(jitter.getSize()), EntityRef.forIpSla(ipSla.getId()),
							Rule.REQUIRE_VALID_IPSLA_JITTER,
							makeErrorMessage("Packet Size",
									entityValidator.getIpSlaJitterSizeValidator(hasMonitor, jitter.isMicroPrecision())),
							errors);
					// The advantage factor is checked only for these three codecs; other codec
					// types skip it.
					switch (jitter.getCodecType()) {
					case G711ALAW:
					case G711ULAW:
					case G729A:
						assertValid(entityValidator.getIpSlaJitterCodecAdvantageFactorValidator()
								.validate(jitter.getAdvantageFactor()), EntityRef.forIpSla(ipSla.getId()),
								Rule.REQUIRE_VALID_IPSLA_JITTER,
								makeErrorMessage("Advantage Factor is invalid",
										entityValidator.getIpSlaJitterCodecAdvantageFactorValidator()),
								errors);
						break;
					default:
						break;
					}
					assertValid(entityValidator.getIpSlaJitterClockRateValidator().validate(jitter),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							"Clock Rate", errors);
					assertValid(entityValidator.getIpSlaJitterCodecPrecisionValidator().validate(jitter),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							"Codec Precision", errors);
					assertValid(entityValidator.getIpSlaJitterHighProbingValidator().validate(jitter),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_JITTER,
							"High Probing", errors);
					break;
				case VIDEO:
					VideoIpSla video = (VideoIpSla) ipSla;
					assertValid(entityValidator.getIpSlaRequirePortValidator().validate(video.getDestPort()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_VIDEO,
							"Destination Port is invalid", errors);
					// Video requires both ports, unlike UDP echo and jitter, where the source port
					// is optional.
					assertValid(entityValidator.getIpSlaRequirePortValidator().validate(video.getSourcePort()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_VIDEO, "Source Port is invalid",
							errors);
					assertValid(entityValidator.getIpSlaVideoDurationValidator().validate(video.getDuration()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_VIDEO,
							makeErrorMessage("Duration is invalid", entityValidator.getIpSlaVideoDurationValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaVideoTrafficProfileValidator().validate(video.getTrafficProfile()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_VIDEO,
							"Traffic Profile is invalid", errors);
					assertValid(entityValidator.getIpSlaVideoVrfValidator().validate(video.getVrf()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_VIDEO, "VRF is invalid", errors);
					break;
				case PATH_ECHO:
					PathEchoIpSla pathEcho = (PathEchoIpSla) ipSla;
					assertValid(
							entityValidator.getIpSlaStatsDistIntervalValidator().validate(ipSla.getStatsDistInterval()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
							makeErrorMessage("Stats Dist Interval",
									entityValidator.getIpSlaStatsDistIntervalValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaDistOfStatsKeptValidator().validate(ipSla.getDistOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
							makeErrorMessage("Dist of Stats Kept", entityValidator.getIpSlaDistOfStatsKeptValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaHoursOfStatsKeptValidator().validate(ipSla.getHoursOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
							makeErrorMessage("Hours of Stats Kept",
									entityValidator.getIpSlaHoursOfStatsKeptValidator()),
							errors);
					assertValid(entityValidator.getIpSlaBucketValidator().validate(ipSla.getBucketsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
							makeErrorMessage("Buckets Kept", entityValidator.getIpSlaBucketValidator()), errors);
					assertValid(entityValidator.getIpSlaLivesKeptValidator().validate(ipSla.getLivesKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
							makeErrorMessage("Lives Kept", entityValidator.getIpSlaLivesKeptValidator()), errors);
					assertValid(entityValidator.getIpSlaPathEchoLsrPathValidator().validate(pathEcho),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_ECHO, "Lsr Path is invalid.",
							errors);
					assertValid(
							entityValidator.getIpSlaPathEchoHopsKeptValidator().validate(pathEcho.getHopsOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
							makeErrorMessage("Hops Kept", entityValidator.getIpSlaPathEchoHopsKeptValidator()), errors);
					assertValid(
							entityValidator.getIpSlaPathEchoPathsKeptValidator().validate(pathEcho.getPathsOfStatsKept()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
							makeErrorMessage("Paths Kept", entityValidator.getIpSlaPathEchoPathsKeptValidator()), errors);
					assertValid(entityValidator.getIpSlaPathEchoSamplesKeptValidator()
							.validate(pathEcho.getSamplesOfHistoryKept()), EntityRef.forIpSla(ipSla.getId()),
							Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
							makeErrorMessage("Samples Kept", entityValidator.getIpSlaPathEchoSamplesKeptValidator()),
							errors);
					assertValid(entityValidator.getIpSlaTosValidator().validate(ipSla.getTos()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
							makeErrorMessage("TOS", entityValidator.getIpSlaTosValidator()), errors);
					assertValid(entityValidator.getIpSlaSizeValidator().validate(pathEcho.getSize()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
							makeErrorMessage("Packet Size", entityValidator.getIpSlaSizeValidator()), errors);
					break;
				// Path jitter checks no stats, bucket or lives fields, only size, packets,
				// interval, LSR path and TOS.
				case PATH_JITTER:
					PathJitterIpSla pathJitter = (PathJitterIpSla) ipSla;
					assertValid(entityValidator.getIpSlaSizeValidator().validate(pathJitter.getSize()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_JITTER,
							makeErrorMessage("Packet Size", entityValidator.getIpSlaSizeValidator()), errors);
					assertValid(
							entityValidator.getIpSlaPathJitterPacketValidator().validate(pathJitter.getNumOfPackets()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_JITTER,
							makeErrorMessage("Number of Packets",
									entityValidator.getIpSlaPathJitterPacketValidator()),
							errors);
					assertValid(
							entityValidator.getIpSlaPathJitterIntervalValidator().validate(pathJitter.getInterval()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_JITTER,
							"Interval is invalid", errors);
					assertValid(entityValidator.getIpSlaPathJitterLsrPathValidator().validate(pathJitter),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_JITTER, "Lsr Path is invalid.",
							errors);
					assertValid(entityValidator.getIpSlaTosValidator().validate(ipSla.getTos()),
							EntityRef.forIpSla(ipSla.getId()), Rule.REQUIRE_VALID_IPSLA_PATH_JITTER,
							makeErrorMessage("TOS", entityValidator.getIpSlaTosValidator()), errors);
					break;
				// Other IP SLA types get only the general checks above.
				default:
					break;
				}
			}
		}
		// ACLS
		IosVersion iosVersion = model.getIosVersion();
		for (Acl acl : model.getAcls()) {
			String aclId = acl.getId();

			assertValid(entityValidator.getAclIdValidator(acl.getType()).validate(aclId), EntityRef.forAcl(aclId),
					Rule.REQUIRE_VALID_ACL_ID, errors);

			List<AclCommand> aclCommands = model.getAclCommands(aclId);
			// i is the position in the full command list, remarks included, so rule errors point
			// at the command's position in the ACL.
			for (int i = 0; i < aclCommands.size(); i++) {
				AclCommand aclCommand = aclCommands.get(i);
				if (aclCommand instanceof AclRule) {
					assertValid(entityValidator.getAclRuleValidator(iosVersion, acl.getType()).validate((AclRule) aclCommand),
							EntityRef.forAclEntry(aclId, i), Rule.REQUIRE_VALID_ACL_RULE, errors);
				} else if (aclCommand instanceof AclRemark) {
					// Remark errors are reported against the ACL as a whole, not against the
					// remark's entry.
					assertValid(entityValidator.getAclRemarkTextValidator().validate(((AclRemark) aclCommand).getText()),
							EntityRef.forAcl(aclId), Rule.REQUIRE_VALID_ACL_REMARK, errors);
				}
			}

			// Whole ACL validation.
			List<AclRule> rules = aclCommands.stream().filter(aclCommand -> (aclCommand instanceof AclRule))
					.map(aclCommand -> (AclRule) aclCommand).collect(Collectors.toList());
			// Duplicate detection relies on AclRule equality and hashing; the size differs only
			// when at least two rules are equal.
			HashSet<AclRule> ruleSet = new HashSet<>(rules);
			if (rules.size() != ruleSet.size()) {
				// Find dups.
				for (AclRule rule : CollectionUtils.setDifference(rules, ruleSet)) {
					// indexOf returns the first equal rule's position within the full command
					// list, remarks included.
					int i = aclCommands.indexOf(rule);
					assertValid(false, EntityRef.forAclEntry(aclId, i), Rule.PROHIBIT_DUPLICATE_ACL_RULE,
							errors);
				}
			}
		}

		// INTERFACES
		for (Interface interface_ : model.getInterfaces()) {
			String interfaceName = interface_.getName();
			PppMultilink pppMultilink = model.getPppMultilink(interfaceName);
			FrameRelay frameRelay = model.getFrameRelay(interfaceName);

			assertValid(entityValidator.getInterfaceNameValidator().validate(interfaceName),
					EntityRef.forInterface(interfaceName), Rule.REQUIRE_VALID_INTERFACE_NAME, errors);
			// Preclassify is allowed only on tunnels or on interfaces whose name starts with the
			// case-sensitive prefix "Virtual-Template".
			assertValid(!interface_.isPreclassify() || interface_.isTunnel()
					|| interface_.getName().startsWith("Virtual-Template"),
					EntityRef.forInterface(interfaceName),
					Rule.PROHIBIT_PRECLASSIFY_ON_NON_TUNNEL_AND_VIRTUAL_TEMPLATE_INTERFACE, errors);
			// A PPP multilink entry may exist only on an interface flagged as multilink.
			assertValid(pppMultilink == null || interface_.isMultilink(),
					EntityRef.forInterface(interfaceName),
					Rule.PROHIBIT_PPP_MULTILINK_ON_NON_MULTILINK_INTERFACE, errors);
			if (pppMultilink != null) {
				Integer fragmentDelay = pppMultilink.getFragmentDelay();
				// The fragment delay is optional; null skips the range check.
				if (fragmentDelay != null) {
					RangeValidator<Integer> fragmentDelayValidator = entityValidator
							.getPppMultilinkFragmentDelayValidator();
					assertValid(fragmentDelayValidator.validate(fragmentDelay), EntityRef.forInterface(interfaceName),
							Rule.REQUIRE_VALID_PPP_MULTILINK,
							makeErrorMessage("Fragment delay", fragmentDelayValidator), errors);
				}
			}
			if (frameRelay != null) {
				RangeValidator<Integer> dlciValidator = entityValidator.getFrameRelayDlciValidator();
				assertValid(dlciValidator.validate(frameRelay.getDlci()), EntityRef.forInterface(interfaceName),
						Rule.REQUIRE_VALID_FRAME_RELAY, makeErrorMessage("DLCI", dlciValidator), errors);
				String mapClassName = frameRelay.getMapClassName();
				if (mapClassName != null) {
					// In each direction, the interface and its frame-relay map class must not both
					// carry a service policy. Input on one and output on the other passes; input
					// on both fails.
					for (InterfaceDirection dir : InterfaceDirection.values()) {
						if (model.hasServicePolicyForServicePort(new InterfaceServicePort(interfaceName, dir))
								&& model.hasServicePolicyForServicePort(
										new FrameRelayServicePort(mapClassName, dir))) {
							assertValid(false, EntityRef.forInterface(interfaceName),
									Rule.PROHIBIT_INTERFACE_SERVICE_POLICY_AND_FRAME_RELAY_SERVICE_POLICY_TOGETHER,
									errors);
						}
					}
				}
			}
		}

		// CLASSES
		boolean hasDefaultClass = model.hasClass("class-default");
		assertValid(hasDefaultClass, MODEL_REF, Rule.REQUIRE_DEFAULT_CLASS, errors);
		if (hasDefaultClass) {
			com.melritix.lanet.commons.core.deviceconfig.model.entity.Class defaultClass = model.getClass("class-default");
			String description = defaultClass.getDescription();
			// class-default must have a non-null, empty description; any text fails.
			assertValid(description != null && description.length() == 0, DEFAULT_CLASS_REF,
					Rule.REQUIRE_VALID_CLASS_DESCRIPTION, errors);
			MatchInfo defaultMo = defaultClass.getMatchOperator();
			// class-default must use MATCH_ANY; MATCH_ALL fails.
			assertValid(defaultMo != null && defaultMo.equals(MatchInfo.MATCH_ANY), DEFAULT_CLASS_REF,
					Rule.REQUIRE_VALID_CLASS_MATCH_OPERATOR, errors);

			List<MatchStatement> matches = model.getMatchStatements("class-default");
			// One error is added per match statement on class-default, each pointing at its own
			// index.
			for (int i = 0; i < matches.size(); i++) {
				assertValid(false, EntityRef.forMatchStatement("class-default", i),
						Rule.PROHIBIT_MATCH_STATEMENTS_ON_DEFAULT_CLASS, errors);
			}
		}
		for (Policy policy : model.getPolicies()) {
			EntityRef policyRef = EntityRef.forPolicy(policy.getName());
			assertValid(entityValidator.getPolicyNameValidator().validate(policy.getName()), policyRef,
					Rule.REQUIRE_VALID_POLICY_NAME, errors);
			assertValid(entityValidator.getPolicyDescriptionValidator().validate(policy.getDescription()),
					policyRef, Rule.REQUIRE_VALID_POLICY_DESCRIPTION, errors);

			Mapping defaultMapping = new Mapping(policy.getName(), "class-default");
			// Every QOS policy must map class-default, and that mapping must be last. For example,
			// with 3 mappings it must sit at index 2.
			if (policy.getType() == PolicyMapType.QOS && !model.hasMapping(defaultMapping)) {
				assertValid(false, policyRef, Rule.REQUIRE_DEFAULT_CLASS_MAPPING, errors);
			} else if (policy.getType() == PolicyMapType.QOS && model.hasMapping(defaultMapping)) {
				int count = model.getMappingCountForPolicy(policy.getName());
				assertValid(model.indexOfMapping(defaultMapping) == (count -1),
						EntityRef.forMapping(defaultMapping), Rule.REQUIRE_DEFAULT_CLASS_MAPPING_LAST, errors);
			}
		}

		// class-default is visited here too, so it also passes through the general name,
		// description and operator checks.
		for (com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz : model.getClasses()) {
			EntityRef classRef = EntityRef.forClass(clazz.getName());
			assertValid(entityValidator.getClassNameValidator().validate(clazz.getName()), classRef,
					Rule.REQUIRE_VALID_CLASS_NAME, errors);
			assertValid(entityValidator.getClassDescriptionValidator().validate(clazz.getDescription()), classRef,
					Rule.REQUIRE_VALID_CLASS_DESCRIPTION, errors);
			MatchInfo mo = clazz.getMatchOperator();
			assertValid(mo != null && (mo.equals(MatchInfo.MATCH_ALL) || mo.equals(MatchInfo.MATCH_ANY)), classRef,
					Rule.REQUIRE_VALID_CLASS_MATCH_OPERATOR, errors);

			List<MatchStatement> matches = model.getMatchStatements(clazz.getName());
			int index = 0;
			for (MatchStatement match : matches) {
				assertValid(entityValidator.getMatchStatementValidator().validate(match),
						EntityRef.forMatchStatement(clazz.getName(), index),
						Rule.REQUIRE_VALID_MATCH_STATEMENT, errors);
				if (match instanceof ClassMatch) {
					// A class match must name a class that exists in the model.
					assertValid(model.hasClass(((ClassMatch) match).getClassName()),
							EntityRef.forMatchStatement(clazz.getName(), index),
							Rule.REQUIRE_CLASS_FOR_CLASS_MATCH, errors);
				}
				index++;
			}
		}

		// IP FLOW TOP TALKERS
		if (model.hasIpFlowTopTalkers()) {
			EntityRef flowTopTalkersRef = EntityRef.forIpFlowTopTalkers();
			assertValid(entityValidator.getNumTopTalkersValidator().validate(model.getIpFlowTopTalkers().getNumTopTalkers()),
					flowTopTalkersRef, Rule.REQUIRE_VALID_NUM_TOP_TALKERS,
					makeErrorMessage("Number of top talkers", entityValidator.getNumTopTalkersValidator()), errors);
		}
		// FLOW TOP TALKERS MATCH STATEMENTS
		List<FlowTopTalkersMatch> flowTopTalkersMatches = model.getFlowTopTalkersMatches();
		for (FlowTopTalkersMatch match : flowTopTalkersMatches) {
			if (match instanceof SourceAddressMatch) {
				// Source address matches are read through the AddressMatch base type.
				AddressMatch m = (AddressMatch) match;
				assertValid(entityValidator.getAddressMatchAddressValidator().validate(m.getAddress()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Source address is invalid", errors);
				assertValid(entityValidator.getIpAddressMaskValidator().validate(m.getMask()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Source address mask is invalid", errors);
			} else if (match instanceof DestinationAddressMatch) {
				DestinationAddressMatch m = (DestinationAddressMatch) match;
				assertValid(entityValidator.getAddressMatchAddressValidator().validate(m.getAddress()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Destination address is invalid", errors);
				assertValid(entityValidator.getIpAddressMaskValidator().validate(m.getMask()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Destination address mask is invalid", errors);

			} else if (match instanceof NextHopAddressMatch) {
				NextHopAddressMatch m = (NextHopAddressMatch) match;
				assertValid(entityValidator.getAddressMatchAddressValidator().validate(m.getAddress()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Next Hop address is invalid", errors);
				assertValid(entityValidator.getIpAddressMaskValidator().validate(m.getMask()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Next Hop address mask is invalid", errors);

			} else if (match instanceof ByteRangeMatch) {
				ByteRangeMatch m = (ByteRangeMatch) match;
				Long min = m.getMinByteNum();
				Long max = m.getMaxByteNum();
				// Bounds are optional. Order is compared only when both are present; for example,
				// min 500 with max 100 fails.
				if (min != null) {
					assertValid(entityValidator.getByteRangeMatchValidator().validate(min),
							EntityRef.forFlowTopTalkersMatch(match.getType()),
							Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Minimum byte value is invalid",
							errors);
				}
				if (max != null) {
					assertValid(entityValidator.getByteRangeMatchValidator().validate(max),
							EntityRef.forFlowTopTalkersMatch(match.getType()),
							Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Maximum byte value is invalid",
							errors);
				}
				if (min != null && max != null && min > max) {
					// With no error set the first ordering failure throws; otherwise it is
					// recorded and checking continues.
					if (errors == null) {
						throw new InvalidConfigException(Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT.getErrorMessage());
					} else {
						errors.add(new RuleError(EntityRef.forFlowTopTalkersMatch(match.getType()),
								Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
								"Maximum byte value smaller than minimum value"));
					}
				}

			} else if (match instanceof SourceAsMatch) {
				assertValid(
						entityValidator.getAsMatchAsNumValidator().validate(((SourceAsMatch) match).getAsNum()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
						makeErrorMessage("Source AS number", entityValidator.getAsMatchAsNumValidator()), errors);

			} else if (match instanceof DestinationAsMatch) {
				assertValid(
						entityValidator.getAsMatchAsNumValidator().validate(((DestinationAsMatch) match).getAsNum()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
						makeErrorMessage("Destination AS number", entityValidator.getAsMatchAsNumValidator()),
						errors);

			} else if (match instanceof DirectionMatch) {
				assertValid(
						entityValidator.getDirectionMatchValidator().validate(((DirectionMatch) match).getDirection()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Direction is invalid", errors);

			} else if (match instanceof NumberedInputInterfaceMatch) {
				String interName = ((NumberedInputInterfaceMatch) match).getInterfaceName();
				assertValid(entityValidator.getInterfaceMatchNameValidator().validate(interName),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Input interface name is invalid",
						errors);
				// The interface name must be well formed and also exist in the model.
				assertValid(model.hasInterface(interName), EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Input interface does not exist",
						errors);

			} else if (match instanceof NumberedOutputInterfaceMatch) {
				String interName = ((NumberedOutputInterfaceMatch) match).getInterfaceName();
				assertValid(entityValidator.getInterfaceMatchNameValidator().validate(interName),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Output interface name is invalid",
						errors);
				assertValid(model.hasInterface(interName), EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Output interface does not exist",
						errors);

			} else if (match instanceof PacketRangeMatch) {
				PacketRangeMatch m = (PacketRangeMatch) match;
				Long min = m.getMinPacketNum();
				Long max = m.getMaxPacketNum();
				if (min != null) {
					assertValid(entityValidator.getPacketRangeMatchValidator().validate(min),
							EntityRef.forFlowTopTalkersMatch(match.getType()),
							Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Minimum packet value is invalid",
							errors);
				}
				if (max != null) {
					assertValid(entityValidator.getPacketRangeMatchValidator().validate(max),
							EntityRef.forFlowTopTalkersMatch(match.getType()),
							Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Maximum packet value is invalid",
							errors);
				}
				if (min != null && max != null && min > max) {
					if (errors == null) {
						throw new InvalidConfigException(Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT.getErrorMessage());
					} else {
						errors.add(new RuleError(EntityRef.forFlowTopTalkersMatch(match.getType()),
								Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
								"Maximum packet value smaller than minimum value"));
					}
				}

			} else if (match instanceof SourcePortRangeMatch) {
				SourcePortRangeMatch m = (SourcePortRangeMatch) match;
				Integer min = m.getMinPortNum();
				Integer max = m.getMaxPortNum();
				if (min != null) {
					assertValid(entityValidator.getPortRangeMatchValidator().validate(min),
							EntityRef.forFlowTopTalkersMatch(match.getType()),
							Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
							"Minimum source port value is invalid", errors);
				}
				if (max != null) {
					assertValid(entityValidator.getPortRangeMatchValidator().validate(max),
							EntityRef.forFlowTopTalkersMatch(match.getType()),
							Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
							"Maximum source port value is invalid", errors);
				}
				if (min != null && max != null && min > max) {
					if (errors == null) {
						throw new InvalidConfigException(Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT.getErrorMessage());
					} else {
						errors.add(new RuleError(EntityRef.forFlowTopTalkersMatch(match.getType()),
								Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
								"Maximum source port value smaller than minimum value"));
					}
				}
			} else if (match instanceof DestinationPortRangeMatch) {
				DestinationPortRangeMatch m = (DestinationPortRangeMatch) match;
				Integer min = m.getMinPortNum();
				Integer max = m.getMaxPortNum();
				if (min != null) {
					assertValid(entityValidator.getPortRangeMatchValidator().validate(min),
							EntityRef.forFlowTopTalkersMatch(match.getType()),
							Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
							"Minimum destination port value is invalid", errors);
				}
				if (max != null) {
					assertValid(entityValidator.getPortRangeMatchValidator().validate(max),
							EntityRef.forFlowTopTalkersMatch(match.getType()),
							Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
							"Maximum destination port value is invalid", errors);
				}
				if (min != null && max != null && min > max) {
					if (errors == null) {
						throw new InvalidConfigException(Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT.getErrorMessage());
					} else {
						errors.add(new RuleError(EntityRef.forFlowTopTalkersMatch(match.getType()),
								Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
								"Maximum destination port value smaller than minimum value"));
					}
				}
			} else if (match instanceof ProtocolIpFttMatch) {
				assertValid(entityValidator.getProtocolNumberMatchValidator()
						.validate(((ProtocolIpFttMatch) match).getProtocol()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
						makeErrorMessage("Protocol", entityValidator.getProtocolNumberMatchValidator()), errors);

			} else if (match instanceof SamplerMatch) {
				assertValid(entityValidator.getFlowSamplerMatchNameValidator()
						.validate(((SamplerMatch) match).getSamplerName()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT, "Sampler name is invalid", errors);

			} else if (match instanceof TosMatch) {
				assertValid(entityValidator.getTosMatchValueValidator().validate(((TosMatch) match).getValue()),
						EntityRef.forFlowTopTalkersMatch(match.getType()),
						Rule.REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT,
						makeErrorMessage("ToS value", entityValidator.getTosMatchValueValidator()), errors);
			}
		}

		// MAPPINGS
		for (Mapping mapping : model.getMappings()) {
			// A mapping may have at most one nested child policy.
			assertValid(model.getNestingCountForMapping(mapping) <= 1, EntityRef.forMapping(mapping),
					Rule.LIMIT_ONE_NESTING_PER_MAPPING, errors);

			// Each queueing type may appear at most once per mapping. The index of the second
			// occurrence is computed for every type, even when the count is at most one.
			for (Queueing.Type type : Queueing.Type.values()) {
				int count = QueueingUtils.getQueueingTypeCount(model.getQueueings(mapping), type);
				assertValid(count <= 1, EntityRef.forQueueing(mapping,
						QueueingUtils.getIndexOfSecondOccurrenceOfQueueingOfType(model, mapping, type)),
						Rule.ENFORCE_NO_DUPLICATE_QUEUING_TYPES, errors);
			}
		}

		// This walks every policy used as a nested child, checking its queueing and shaping
		// against its ancestors.
		for (String policyName : model.getNestingChildPolicyNames()) {
			// childShaping is kept per child policy, across all of its mappings.
			Shaping childShaping = null;
			for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
				for (Queueing childQueueing : model.getQueueings(mapping)) {
					boolean ancestorMappingHasShaping = false;
					// The ancestor shaping scan does not depend on childQueueing, so it gives the
					// same answer for every queueing of the policy.
					for (Mapping ancestorMapping : model.getNestedAncestorMappingsForPolicy(policyName)) {
						if (model.getShaping(ancestorMapping) != null) {
							ancestorMappingHasShaping = true;
							break;
						}
					}
					// Without HQF, any queueing in a nested child needs shaping on at least one
					// ancestor mapping.
					assertValid(hqfSupported || ancestorMappingHasShaping,
							EntityRef.forPolicy(policyName),
							Rule.REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING, errors);
					if (hqfSupported) {
						// Only CBQ and PQ with KBPS or PERCENT count; any other queueing leaves
						// this false.
						boolean childIsKbpsOrPercent = false;
						if (childQueueing instanceof ClassBasedQueueing) {
							ClassBasedQueueing.RateUnit unit = ((ClassBasedQueueing) childQueueing).getRateUnit();
							childIsKbpsOrPercent = unit == ClassBasedQueueing.RateUnit.KBPS
									|| unit == ClassBasedQueueing.RateUnit.PERCENT;
						} else if (childQueueing instanceof PriorityQueueing) {
							PriorityQueueing.RateUnit unit = ((PriorityQueueing) childQueueing).getRateUnit();
							childIsKbpsOrPercent = unit == PriorityQueueing.RateUnit.KBPS
									|| unit == PriorityQueueing.RateUnit.PERCENT;
						}
						for (Mapping ancestorMapping : model.getNestedAncestorMappingsForPolicy(policyName)) {
							for (Queueing ancestorQueueing : model.getQueueings(ancestorMapping)) {
								assertValid(ancestorQueueing != null,
										EntityRef.forPolicy(policyName),
										Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF, errors);
								boolean ancestorIsPercentRemaining = ancestorQueueing instanceof ClassBasedQueueing
										&& ((ClassBasedQueueing) ancestorQueueing).getRateUnit() == ClassBasedQueueing.RateUnit.PERCENT_REMAINING;
								// Under HQF, a kbps or percent child must not sit under an
								// ancestor CBQ in percent-remaining.
								assertValid(!childIsKbpsOrPercent || !ancestorIsPercentRemaining,
										EntityRef.forPolicy(policyName),
										Rule.PROHIBIT_PERCENT_OR_KBPS_QUEUEING_UNDER_PERCENT_REMAINING_FOR_HQF, errors);
								// Under HQF, no child queueing may sit under an ancestor priority
								// queueing.
								assertValid(!(ancestorQueueing instanceof PriorityQueueing),
										EntityRef.forPolicy(policyName),
										Rule.PROHIBIT_QUEUEING_UNDER_PRIORITY_QUEUEING_FOR_HQF, errors);
							}
						}
					}
				}
				// Finds the first mapping of the child policy that shapes. This runs once per
				// mapping of the outer loop.
				for (Mapping m : model.getMappingsForPolicy(policyName)) {
					childShaping = model.getShaping(m);
					if (childShaping != null) {
						break;
					}
				}
				// Under HQF, when the child policy shapes, every ancestor mapping must shape as
				// well.
				if (hqfSupported && childShaping != null) {
					for (Mapping ancestorMapping : model.getNestedAncestorMappingsForPolicy(policyName)) {
						Shaping ancestorShaping = model.getShaping(ancestorMapping);
						assertValid(ancestorShaping != null, EntityRef.forPolicy(policyName),
								Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_SHAPING_FOR_HQF, errors);
					}
				}
			}
		}
		// Only policies with no nesting as a parent are checked. At most two levels above, plus
		// this one, allows three levels; three levels above fails.
		for (String policyName : model.getPolicyNames()) {
			if (!model.hasNestingForParentPolicy(policyName)) {
				assertValid(model.getNestingLevelsAbovePolicy(policyName) <= 2,
						EntityRef.forPolicy(policyName), Rule.LIMIT_NESTING_TO_THREE_LEVELS, errors);
			}
		}

		// SERVICE POLICIES
		for (ServicePolicy<?> sp : model.getServicePolicies()) {
			// Inbound service policies must not shape, queue or compress in any of their mappings.
			if (sp.getInterfaceDirection().equals(InterfaceDirection.INPUT)) {
				String policyName = sp.getPolicyName();
				for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
					assertValid(model.getShaping(mapping) == null, EntityRef.forShaping(mapping),
							Rule.PROHIBIT_SHAPING_ON_INBOUND_SERVICE_POLICY, errors);
					assertValid(model.getQueueings(mapping).isEmpty(), EntityRef.forQueueing(mapping, -1),
							Rule.PROHIBIT_QUEUEING_ON_INBOUND_SERVICE_POLICY, errors);
					assertValid(model.getCompressionHeaderIp(mapping) == null,
							EntityRef.forCompressionHeaderIp(mapping),
							Rule.PROHIBIT_COMPRESSION_ON_INBOUND_SERVICE_POLICY, errors);
				}
			}
			// Without HQF, no mapping of a policy below a nested child of a service policy may
			// shape.
			for (Mapping mapping : model.getMappingsForPolicy(sp.getPolicyName())) {
				for (Nesting nesting : model.getNestingsForMapping(mapping)) {
					for (String descendant : model
							.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
						for (Mapping descMapping : model.getMappingsForPolicy(descendant)) {
							assertValid(hqfSupported || model.getShaping(descMapping) == null,
									EntityRef.forShaping(descMapping),
									Rule.PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY, errors);
						}
					}
				}
			}
			for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
				Interface interfac = model.getInterface(interfaceName);
				// Subinterface, tunnel and loopback attachments forbid queueing in the attached
				// policy's own mappings.
				if (interfac.isSubinterface()) {
					for (Mapping mapping : model.getMappingsForPolicy(sp.getPolicyName())) {
						assertValid(model.getQueueings(mapping).isEmpty(), EntityRef.forQueueing(mapping, -1),
								Rule.PROHIBIT_QUEUEING_ON_SUBINTERFACE_SERVICE_POLICY, errors);
					}
				}
				if (interfac.isTunnel()) {
					for (Mapping mapping : model.getMappingsForPolicy(sp.getPolicyName())) {
						assertValid(model.getQueueings(mapping).isEmpty(), EntityRef.forQueueing(mapping, -1),
								Rule.PROHIBIT_QUEUEING_ON_TUNNEL_SERVICE_POLICY, errors);
					}
				}
				if (interfac.isLoopback()) {
					for (Mapping mapping : model.getMappingsForPolicy(sp.getPolicyName())) {
						assertValid(model.getQueueings(mapping).isEmpty(), EntityRef.forQueueing(mapping, -1),
								Rule.PROHIBIT_QUEUEING_ON_LOOPBACK_SERVICE_POLICY, errors);
					}
				}
				// On IOS, a service policy on a non-subinterface must have no CoS match in its
				// descendant policies' classes.
				if (!interfac.isSubinterface()
						&& model.getDeviceCapabilities().getOsType() == CiscoOsType.IOS) {
					Set<String> classNames = new HashSet<>();
					for (String descPolicyName : model.getNestedDescendantPoliciesForPolicy(sp.getPolicyName())) {
						for (Mapping mapping : model.getMappingsForPolicy(descPolicyName)) {
							String className = mapping.getClassName();
							// The set ensures a class shared by several descendants is checked,
							// and reported, only once.
							if (classNames.add(className)) {
								List<MatchStatement> matches = model.getMatchStatements(className);
								for (int i = 0; i < matches.size(); i++) {
									assertValid(!(matches.get(i) instanceof CosMatch),
											EntityRef.forMatchStatement(className, i),
											Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY,
											errors);
								}
							}
						}
					}
				}
			}
		}

		// Additional policy checks with the added context from the actual configuration.
		for (String policyName : model.getPolicyNames()) {
			// These are per-policy accumulators. The first CBQ rate unit and offset seen become
			// the reference, and once a conflict flag is set no further comparison is made.
			ClassBasedQueueing.RateUnit policyCbqRateUnit = null;
			boolean policyCbqRateUnitConflict = false;
			Integer userDefinedOffset = null;
			boolean userDefinedOffsetConflict = false;
			for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
				Set<Marking> markings = model.getMarkings(mapping);
				Policing policing = model.getPolicing(mapping);
				if (policing != null) {
					CiscoOsType osType = model.getDeviceCapabilities().getOsType();
					checkPolicingRates(EntityRef.forPolicing(mapping), errors, policing, osType);
					checkPolicingUnits(EntityRef.forPolicing(mapping), errors, policing);
				}
				RandomDetect randomDetect = model.getRandomDetect(mapping);
				if (randomDetect != null) {
					checkValidRandomDetect(randomDetect, EntityRef.forRandomDetect(mapping), errors);
				}
				Shaping shaping = model.getShaping(mapping);
				if (shaping != null) {
					EntityRef shapingRef = EntityRef.forShaping(mapping);
					checkValidShaping(shaping, shapingRef, errors);
					CiscoOsType osType = model.getDeviceCapabilities().getOsType();
					// On NX-OS the shaping rate is brought to bps before the range check. For
					// example, 5 MBPS becomes 5,000,000 and 10 GBPS becomes 10,000,000,000. The
					// rate is a long, so the int factor is widened before multiplying and 1000 *
					// 1000 * 1000 itself still fits in an int.
					if (osType == CiscoOsType.NX_OS) {
						long rate = shaping.getRate();
						switch (shaping.getRateUnit()) {
						case BPS:
						case PERCENT:
							break;
						case KBPS:
							rate *= 1000;
							break;
						case MBPS:
							rate *= 1000 * 1000;
							break;
						case GBPS:
							rate *= 1000 * 1000 * 1000;
							break;
						default:
							// An unknown unit ends validation with an IllegalArgumentException
							// instead of adding an error.
							throw new IllegalArgumentException("Unsupported rate unit: " + shaping.getRateUnit());
						}
						// A percent rate is left unscaled and never goes through the bps range
						// check.
						if (shaping.getRateUnit() != Shaping.RateUnit.PERCENT) {
							assertValid(entityValidator.getShapingValueValidator().validate(rate),
									EntityRef.forShaping(mapping),
									Rule.SHAPING_MUST_BE_BETWEEN_8000_BPS_AND_1_GBPS, errors);
						}
					}
					// The first shaping or CBQ offset becomes the reference, even if it is null; a
					// later non-null value replaces a null one. Nulls never conflict. For example,
					// 10 then 20 conflicts, while 10 then null does not.
					if (!userDefinedOffsetConflict) {
						if (userDefinedOffset == null) {
							userDefinedOffset = shaping.getUserDefinedOffset();
						} else if (shaping.getUserDefinedOffset() != null
								&& !userDefinedOffset.equals(shaping.getUserDefinedOffset())) {
							userDefinedOffsetConflict = true;
						}
					}
				}
				// DBL needs CBQ or shaping on the same mapping, except on class-default, which is
				// exempt.
				if (model.getDbl(mapping) != null) {
					boolean hasBandwidthOrShaping = false;
					for (Queueing queueing : model.getQueueings(mapping)) {
						if (queueing instanceof ClassBasedQueueing) {
							hasBandwidthOrShaping = true;
						}
					}
					hasBandwidthOrShaping = hasBandwidthOrShaping || model.getShaping(mapping) != null;

					if (!"class-default".equals(mapping.getClassName())) {
						assertValid(hasBandwidthOrShaping, EntityRef.forDbl(mapping),
								Rule.BANDWIDTH_OR_SHAPE_COMMAND_IS_REQUIRED_TO_CONFIGURE_DBL, errors);
					}
				}
				// Everything in this loop runs once per queueing, so a mapping without queueings
				// skips the drop, marking, policing and random-detect checks made here.
				for (int i = 0; i < model.getQueueings(mapping).size(); i++) {
					Queueing queueing = model.getQueueings(mapping).get(i);
					// This reassigns the shaping variable declared above with the same mapping's
					// shaping.
					shaping = model.getShaping(mapping);
					CompressionHeaderIp compressionHeaderIp = model.getCompressionHeaderIp(mapping);
					Drop drop = model.getDrop(mapping);
					EntityRef queueingRef = EntityRef.forQueueing(mapping, i);
					EntityRef policingRef = EntityRef.forPolicing(mapping);
					EntityRef shapingRef = EntityRef.forShaping(mapping);
					EntityRef randomDetectRef = EntityRef.forRandomDetect(mapping);
					EntityRef dropRef = EntityRef.forDrop(mapping);

					if (drop != null) {
						// Drop excludes markings, policing, shaping, random-detect and
						// compression. It also excludes a child policy and may not be used on
						// class-default.
						if (!markings.isEmpty() || policing != null || shaping != null || randomDetect != null
								|| compressionHeaderIp != null) {
							assertValid(false, dropRef, Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER,
									errors);
						}
						assertValid(model.getNestingCountForMapping(mapping) == 0, dropRef,
								Rule.PROHIBIT_CHILD_POLICY_ON_CLASS_WITH_DROP, errors);
						assertValid(!"class-default".equals(mapping.getClassName()), dropRef,
								Rule.PROHIBIT_DROP_ON_DEFAULT_CLASS, errors);
					}

					// Runs only when this rule is in the configured rule set. With two or more
					// DSCP or precedence markings, each one is flagged.
					if (!markings.isEmpty()
							&& ruleSet.contains(Rule.PROHIBIT_MULTIPLE_DSCP_AND_PRECEDENCE_MARKINGS)) {
						List<Marking> dscpAndPrecedenceMarkings = new ArrayList<>(markings.size());
						for (Marking marking : markings) {
							if (DSCP_IP_PRECEDENCE_MARKING_TYPES.contains(marking.getType())) {
								dscpAndPrecedenceMarkings.add(marking);
							}
						}
						if (dscpAndPrecedenceMarkings.size() > 1) {
							for (Marking marking : dscpAndPrecedenceMarkings) {
								assertValid(false, EntityRef.forMarking(mapping, marking),
										Rule.PROHIBIT_MULTIPLE_DSCP_AND_PRECEDENCE_MARKINGS, errors);
							}
						}
					}
					checkValidQueueing(queueing, queueingRef, errors);
					// Nexus Queueings
					if (queueing.getType() == Queueing.Type.NEXUS) {
						NexusQueueing nxQueueing = (NexusQueueing) queueing;
						// A Nexus queueing with both a rate and a unit conflicts with shaping on
						// any mapping of the same policy.
						if (nxQueueing.getRate() != null && nxQueueing.getRateUnit() != null) {
							for (Mapping m : model.getMappingsForPolicy(mapping.getPolicyName())) {
								if (model.getShaping(m) != null) {
									assertValid(false, queueingRef,
											Rule.CANNOT_CONFIGURE_BANDWIDTH_OR_SHAPING_IF_PRIORITY_IS_CONFIGURED,
											"Both bandwidth and shaping are configured.", errors);
								}
							}
						}
						// A priority level conflicts with any Nexus queueing that has a rate,
						// anywhere in the policy, including this queueing, and with any shaping in
						// the policy.
						if (nxQueueing.getPriorityLevel() != null) {
							for (Mapping m : model.getMappingsForPolicy(mapping.getPolicyName())) {
								for (Queueing q : model.getQueueings(m)) {
									if (q instanceof NexusQueueing) {
										if (((NexusQueueing) q).getRate() != null) {
											assertValid(false, queueingRef,
													Rule.CANNOT_CONFIGURE_BANDWIDTH_OR_SHAPING_IF_PRIORITY_IS_CONFIGURED,
													"Both bandwidth and priority are configured.", errors);
										}
									}
								}
								if (model.getShaping(m) != null) {
									assertValid(false, queueingRef,
											Rule.CANNOT_CONFIGURE_BANDWIDTH_OR_SHAPING_IF_PRIORITY_IS_CONFIGURED,
											"Both priority and shaping are configured.", errors);
								}
							}
						}
						checkNexusQueueing(EntityRef.forQueueing(mapping, i), nxQueueing, errors);
					}
					if (policing != null) {
						checkValidPolicing(policing, policingRef, errors,
								model.getDeviceCapabilities().getOsType());
					}
					if (shaping != null) {
						checkValidShaping(shaping, shapingRef, errors);
					}
					// Fair queueing is allowed outside class-default only with HQF.
					assertValid(
							!(queueing instanceof FairQueueing) || hqfSupported
									|| mapping.getClassName().equals("class-default"),
							queueingRef, Rule.RESTRICT_FAIR_QUEUEING_TO_DEFAULT_CLASS, errors);
					// Shaping together with priority queueing is reported twice, once on each
					// entity.
					if (shaping != null && queueing instanceof PriorityQueueing) {
						assertValid(false, shapingRef, Rule.PROHIBIT_SHAPING_AND_PRIORITY_QUEUEING_TOGETHER,
								errors);
						assertValid(false, queueingRef, Rule.PROHIBIT_SHAPING_AND_PRIORITY_QUEUEING_TOGETHER,
								errors);
					}
					if (randomDetect != null) {
						checkValidRandomDetect(randomDetect, randomDetectRef, errors);
						// Random detect on class-default needs fair or class-based queueing, and
						// elsewhere class-based queueing, unless HQF is supported. NX-OS is exempt
						// outside class-default.
						if ("class-default".equals(mapping.getClassName())) {
							assertValid(queueing instanceof FairQueueing
									|| queueing instanceof ClassBasedQueueing || hqfSupported, randomDetectRef,
									Rule.REQUIRE_FAIR_OR_CLASS_BASED_QUEUEING_ON_DEFAULT_CLASS_WITH_RANDOM_DETECT,
									errors);
						} else if (model.getDeviceCapabilities().getOsType() != CiscoOsType.NX_OS) {
							assertValid(queueing instanceof ClassBasedQueueing || hqfSupported, randomDetectRef,
									Rule.REQUIRE_CLASS_BASED_QUEUEING_ON_NON_DEFAULT_CLASS_WITH_RANDOM_DETECT,
									errors);
						}
					}
					// All CBQs in a policy must share one rate unit.
					if (queueing instanceof ClassBasedQueueing) {
						ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
						if (!policyCbqRateUnitConflict) {
							if (policyCbqRateUnit == null) {
								policyCbqRateUnit = cbq.getRateUnit();
							} else if (!policyCbqRateUnit.equals(cbq.getRateUnit())) {
								policyCbqRateUnitConflict = true;
							}
						}
						if (!userDefinedOffsetConflict) {
							if (userDefinedOffset == null) {
								userDefinedOffset = cbq.getUserDefinedOffset();
							} else if (cbq.getUserDefinedOffset() != null
									&& !userDefinedOffset.equals(cbq.getUserDefinedOffset())) {
								userDefinedOffsetConflict = true;
							}
						}
					}
				}
			}

			// The second pass flags every CBQ when the units conflict. For an offset conflict it
			// flags only CBQs and shapings that carry an offset.
			if (policyCbqRateUnitConflict || userDefinedOffsetConflict) {
				for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
					for (int i = 0; i < model.getQueueings(mapping).size(); i++) {
						Queueing queuing = model.getQueueings(mapping).get(i);
						if (queuing instanceof ClassBasedQueueing) {
							if (policyCbqRateUnitConflict) {
								assertValid(false, EntityRef.forQueueing(mapping, i),
										Rule.REQUIRE_SAME_CLASS_BASED_QUEUEING_RATE_UNIT, errors);
							}
							if (userDefinedOffsetConflict
									&& ((ClassBasedQueueing) queuing).getUserDefinedOffset() != null) {
								assertValid(false, EntityRef.forQueueing(mapping, i),
										Rule.REQUIRE_SAME_USER_DEFINED_OFFSET, errors);
							}
						}
					}
					Shaping shaping = userDefinedOffsetConflict ? model.getShaping(mapping) : null;
					if (shaping != null && shaping.getUserDefinedOffset() != null) {
						assertValid(false, EntityRef.forShaping(mapping),
								Rule.REQUIRE_SAME_USER_DEFINED_OFFSET, errors);
					}
				}
			}

			// Under HQF, non-default class percents must total under 100. For example, 60 + 39
			// passes and 60 + 40 fails.
			if (model.getDeviceCapabilities() != null && model.getDeviceCapabilities().isHqfSupported()) {
				// Enforce bandwidth
				List<Mapping> mappings = model.getMappingsForPolicy(policyName);
				long nonDefaultClassQueueingRate = QueueingUtils.getCbqNonDefaultClassPercentRates(model, mappings)
						+ QueueingUtils.getPqNonDefaultClassPercentRates(model, mappings);
				assertValid(nonDefaultClassQueueingRate < 100, EntityRef.forPolicy(policyName),
						Rule.ENFORCE_MAX_NON_DEFAULT_CLASS_99PCT_BANDWIDTH, errors);
			}
		}

		for (String policyName : model.getPolicyNames()) {
			// Enforce total percent rate <= 100%.
			List<Mapping> mappings = model.getMappingsForPolicy(policyName);

			long cbqPercentRates = QueueingUtils.getCbqPercentRates(model, mappings);
			long pqPercentRates = QueueingUtils.getPqPercentRates(model, mappings);
			long cbqPercentRemainingRates = QueueingUtils.getCbqPercentRemainingRates(model, mappings);
			long cbqKbpsRates = QueueingUtils.getCbqKbpsRates(model, mappings);
			long pqKbpsRates = QueueingUtils.getPqKbpsRates(model, mappings);
			// A policy fails when CBQ plus PQ percents exceed 100; for example, 70 + 40 = 110.
			boolean percentExceeds100 = (cbqPercentRates + pqPercentRates) > 100;
			boolean percentRemainingExceeds100 = cbqPercentRemainingRates > 100;
			boolean kbpsExceedsMrb = false;
			boolean kbpsExceedsShaped = false;

			for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(policyName)) {
				for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
					// The interface speed is used as kbps here; the HQF checks run once per
					// attached interface.
					long interfaceKbps = model.getInterface(interfaceName).getSpeed();
					if (hqfSupported) {
						assertValid(
								checkSufficientBandwidthAllocation(model, interfaceKbps, policyName),
								EntityRef.forInterface(interfaceName),
								Rule.REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF, errors);
						assertValid(checkValidKbpsForPercent(model,
										interfaceKbps, policyName),
								EntityRef.forInterface(interfaceName),
								Rule.REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF, errors);
					}
				}
			}
			// Shaping on the parent mapping that nests this policy caps the policy's total
			// queueing on each interface of the parent's service policies.
			for (Nesting nesting : model.getNestingsForChild(policyName)) {
				String parentPolicyName = nesting.getParentPolicyName();
				Shaping shaping = model.getShaping(nesting.getMapping());
				if (shaping != null) {
					for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(parentPolicyName)) {
						for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
							// Interface speed is taken as kbps and scaled to bps. For example,
							// 10,000 kbps becomes 10,000,000 bps, and a 50 percent shape on it
							// gives 5,000,000 bps.
							long interfaceBps = model.getInterface(interfaceName).getSpeed() * 1000L;
							long shapedBps;
							// Only BPS and PERCENT shaping can be compared against the interface
							// here. Any other unit ends validation with a RuntimeException rather
							// than a recorded error.
							switch (shaping.getRateUnit()) {
							case BPS:
								shapedBps = shaping.getRate();
								break;
							case PERCENT:
								shapedBps = (interfaceBps * shaping.getRate()) / 100L;
								break;
							default:
								throw new RuntimeException(
										"unsupported shaping rate unit: " + shaping.getRateUnit());
							}

							// Queueing demand in bps is the fixed kbps rates times 1000 plus the
							// percent share of the shaped rate. For example, 1000 kbps CBQ plus
							// 500 kbps PQ gives 1,500,000 bps. Adding 30 percent of 5,000,000 bps
							// gives 1,500,000 more, so the total is 3,000,000 bps, which fits
							// under 5,000,000.
							long queueingBps = (cbqKbpsRates + pqKbpsRates) * 1000L
									+ ((cbqPercentRates + pqPercentRates) * shapedBps) / 100;
							if (queueingBps > shapedBps) {
								kbpsExceedsShaped = true;
								assertValid(false, EntityRef.forInterface(interfaceName),
										Rule.ENFORCE_MAX_SHAPED_BANDWIDTH, errors);
							}
						}
					}
				}
			}

			// The second pass pins each failed total onto the queueings whose rate unit fed into
			// it.
			if (percentExceeds100 || percentRemainingExceeds100 || kbpsExceedsMrb || kbpsExceedsShaped) {
				for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
					for (int i = 0; i < model.getQueueings(mapping).size(); i++) {
						Queueing queueing = model.getQueueings(mapping).get(i);
						EntityRef queueingRef = EntityRef.forQueueing(mapping, i);

						if (queueing instanceof ClassBasedQueueing) {
							switch (((ClassBasedQueueing) queueing).getRateUnit()) {
							case KBPS:
								assertValid(!kbpsExceedsShaped, queueingRef, Rule.ENFORCE_MAX_SHAPED_BANDWIDTH,
										errors);
								break;
							case PERCENT:
								assertValid(!percentExceeds100, queueingRef, Rule.ENFORCE_MAX_PERCENT_BANDWIDTH,
										errors);
								assertValid(!kbpsExceedsShaped, queueingRef, Rule.ENFORCE_MAX_SHAPED_BANDWIDTH,
										errors);
								break;
							// Percent-remaining CBQs are flagged when their total exceeds 100.
							case PERCENT_REMAINING:
								assertValid(!percentRemainingExceeds100 || !(queueing instanceof ClassBasedQueueing),
										queueingRef, Rule.ENFORCE_MAX_PERCENT_BANDWIDTH, errors);
								break;
							default:
								break;
							}
						} else if (queueing instanceof PriorityQueueing) {
							// A PQ with no rate unit is not checked against the totals.
							PriorityQueueing.RateUnit rateUnit = ((PriorityQueueing) queueing).getRateUnit();
							if (null != rateUnit) {
								switch (rateUnit) {
								case KBPS:
									assertValid(!kbpsExceedsShaped, queueingRef, Rule.ENFORCE_MAX_SHAPED_BANDWIDTH,
											errors);
									break;
								case PERCENT:
									assertValid(!percentExceeds100, queueingRef, Rule.ENFORCE_MAX_PERCENT_BANDWIDTH,
											errors);
									assertValid(!kbpsExceedsShaped, queueingRef, Rule.ENFORCE_MAX_SHAPED_BANDWIDTH,
											errors);
									break;
								default:
									break;
								}
							}
						}
					}
				}
			}
		}
	}

    /**
     * This passes no entity reference and no error set, so the entityRef guard does not apply.
     * Only InvalidConfigException becomes false. The IllegalArgumentException and RuntimeException
     * throws below, and a ClassCastException from a type/subclass mismatch, still propagate.
     */
    private boolean isValidQueueing(Queueing queueing) {
        try {
            checkValidQueueing(queueing, null, null);
            return true;
        } catch (InvalidConfigException ice) {
            return false;
        }
    }

    /**
     * entityRef is required only when errors are collected. Each case's cast relies on getType()
     * matching the concrete subclass.
     */
    private void checkValidQueueing(Queueing queueing, EntityRef entityRef,
                                    Set<ValidationError> errors) throws InvalidConfigException {
        if (queueing == null) {
            throw new IllegalArgumentException("queueing is null");
        }
        if (errors != null && entityRef == null) {
            throw new IllegalArgumentException("entityRef is null");
        }

        switch (queueing.getType()) {
            case NEXUS: {
                NexusQueueing nxQueueing = (NexusQueueing) queueing;
                if (nxQueueing.getRate() != null &&
                        (nxQueueing.getRateUnit() == ClassBasedQueueing.RateUnit.PERCENT ||
                                nxQueueing.getRateUnit() == ClassBasedQueueing.RateUnit.PERCENT_REMAINING)) {
                    // NEXUS percents must be between 1 and 100 inclusive.
                    boolean isValid = 1 <= nxQueueing.getRate() && nxQueueing.getRate() <= 100;
                    assertValid(isValid, entityRef, Rule.PERCENT_VALUE_MUST_BE_BETWEEN_1_AND_100,
                            "(Percent value: " + nxQueueing.getRate() + ")",
                            errors);
                }

                // Any rate with a unit alongside a priority level is reported, independently of
                // the percent range check above, so one entity can yield both rules.
                if (nxQueueing.getRate() != null && nxQueueing.getRateUnit() != null && nxQueueing.getPriorityLevel() != null) {
                    assertValid(false, entityRef, Rule.CANNOT_CONFIGURE_BANDWIDTH_OR_SHAPING_IF_PRIORITY_IS_CONFIGURED,
                            "Bandwidth and priority are configured.", errors);
                }

                break;
            }
            case FAIR: {
                FairQueueing fq = (FairQueueing) queueing;
                Integer numQueues = fq.getNumQueues();
                QueueLimit queueDepth = fq.getQueueDepth();

                if (numQueues != null) {
                    RangeValidator<Integer> numQueuesValidator = entityValidator.getFairQueueingNumQueuesValidator();
                    assertValid(numQueuesValidator.validate(numQueues), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                            makeErrorMessage("Number of queues", numQueuesValidator), errors);
                }

                if (queueDepth != null) {
                    int value = queueDepth.getValue();

                    switch (queueDepth.getUnit()) {
                        case BYTES: {
                            RangeValidator<Integer> bytesValidator =
                                entityValidator.getFairQueueingQueueDepthBytesValidator();
                            assertValid(bytesValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", bytesValidator), errors);
                            break;
                        }
                        case MS: {
                            RangeValidator<Integer> msValidator =
                                entityValidator.getFairQueueingQueueDepthMsValidator();
                            assertValid(msValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", msValidator), errors);
                            break;
                        }
                        case PACKETS: {
                            RangeValidator<Integer> packetsValidator =
                                entityValidator.getFairQueueingQueueDepthPacketsValidator();
                            assertValid(packetsValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", packetsValidator), errors);
                            break;
                        }
                        default:
                            // Unknown units throw RuntimeException rather than
                            // InvalidConfigException, so isValidQueueing does not turn them into
                            // false.
                            throw new RuntimeException("unhandled unit type: " + queueDepth.getUnit());
                    }
                }

                break;
            }

            case CLASS_BASED: {
                ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
                // Unlike priority queueing, a rate unit is required here, because switching on a
                // null enum throws NullPointerException.
                switch (cbq.getRateUnit()) {
                    case KBPS: {
                        RangeValidator<Long> kbpsRateValidator =
                            entityValidator.getClassBasedQueueingKbpsRateValidator();
                        assertValid(kbpsRateValidator.validate(Long.valueOf(cbq.getRate())), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                makeErrorMessage("Kbps rate", kbpsRateValidator), errors);
                        break;
                    }
                    case PERCENT: {
                        RangeValidator<Long> percentRateValidator =
                            entityValidator.getPercentRateValidator();
                        assertValid(percentRateValidator.validate(Long.valueOf(cbq.getRate())), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                makeErrorMessage("Percent rate", percentRateValidator), errors);
                        break;
                    }
                    // Percent of remaining shares the plain percent range.
                    case PERCENT_REMAINING: {
                        RangeValidator<Long> percentRemainingRateValidator =
                            entityValidator.getPercentRateValidator();
                        assertValid(percentRemainingRateValidator.validate(Long.valueOf(cbq.getRate())), entityRef,
                                Rule.REQUIRE_VALID_QUEUEING,
                                makeErrorMessage("Percent of remaining rate", percentRemainingRateValidator), errors);
                        break;
                    }
                    case BPS: {
                        RangeValidator<Long> kbpsRateValidator =
                            entityValidator.getClassBasedQueueingKbpsRateValidator();
                        assertValid(kbpsRateValidator.validate(Long.valueOf(cbq.getRate() / 1000L)), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                makeErrorMessage("Kbps rate", kbpsRateValidator), errors);
                        break;
                    }
                    case REMAINING_RATIO: {
                        RangeValidator<Long> remainingRatioValidator =
                            entityValidator.getRemainingRatioValidator();
                        assertValid(remainingRatioValidator.validate(Long.valueOf(cbq.getRate())), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                makeErrorMessage("Remaining ratio", remainingRatioValidator), errors);
                        break;
                    }
                    default:
                        throw new RuntimeException("unhandled class-based queueing rate unit: " + cbq.getRateUnit());
                }

                QueueLimit queueDepth = cbq.getQueueDepth();
                if (queueDepth != null) {
                    int value = queueDepth.getValue();

                    switch (queueDepth.getUnit()) {
                        case BYTES: {
                            RangeValidator<Integer> bytesValidator =
                                entityValidator.getClassBasedQueueingQueueDepthBytesValidator();
                            assertValid(bytesValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", bytesValidator), errors);
                            break;
                        }
                        case MS: {
                            RangeValidator<Integer> msValidator =
                                entityValidator.getClassBasedQueueingQueueDepthMsValidator();
                            assertValid(msValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", msValidator), errors);
                            break;
                        }
                        case PACKETS: {
                            RangeValidator<Integer> packetsValidator =
                                entityValidator.getClassBasedQueueingQueueDepthPacketsValidator();
                            assertValid(packetsValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", packetsValidator), errors);
                            break;
                        }
                        // Class-based queue depth also accepts PERCENT, which the fair-queueing
                        // switch rejects with a RuntimeException.
                        case PERCENT: {
                            RangeValidator<Integer> percentValidator =
                                entityValidator.getClassBasedQueueingQueueDepthPercentValidator();
                            assertValid(percentValidator.validate(value), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Queue depth", percentValidator), errors);
                            break;
                        }
                        default:
                            throw new RuntimeException("unhandled unit type: " + queueDepth.getUnit());
                    }
                }

                Integer userDefinedOffset = cbq.getUserDefinedOffset();
                if (userDefinedOffset != null) {
                    RangeValidator<Integer> userDefinedOffsetValidator =
                        entityValidator.getUserDefinedOffsetValidator();

                    assertValid(userDefinedOffsetValidator.validate(userDefinedOffset), entityRef,
                            Rule.REQUIRE_VALID_QUEUEING,
                            makeErrorMessage("User-defined overhead accounting offset", userDefinedOffsetValidator),
                            errors);
                }
                break;
            }

            case PRIORITY: {
                PriorityQueueing pq = (PriorityQueueing) queueing;
                Long burstSize = pq.getBurstSize();
                if (burstSize != null) {
                    RangeValidator<Long> burstSizeValidator =
                        entityValidator.getPriorityQueueingBurstSizeValidator();
                    assertValid(burstSizeValidator.validate(burstSize), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                            makeErrorMessage("Burst size", burstSizeValidator), errors);
                }

                // The rate unit is optional here, and with none the rate is not checked. Only KBPS
                // and PERCENT are accepted.
                if (pq.getRateUnit() != null) {
                    switch (pq.getRateUnit()) {
                        case KBPS: {
                            RangeValidator<Long> kbpsRateValidator =
                                entityValidator.getPriorityQueueingKbpsRateValidator();
                            assertValid(kbpsRateValidator.validate(pq.getRate()), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Kbps rate", kbpsRateValidator), errors);
                            break;
                        }
                        case PERCENT: {
                            RangeValidator<Long> percentRateValidator =
                                entityValidator.getPercentRateValidator();
                            assertValid(percentRateValidator.validate(pq.getRate()), entityRef, Rule.REQUIRE_VALID_QUEUEING,
                                    makeErrorMessage("Percent rate", percentRateValidator), errors);
                            break;
                        }
                        default:
                            throw new RuntimeException("unhandled priority queueing rate unit: " + pq.getRateUnit());
                    }
                }

                break;
            }
            default:
                throw new RuntimeException("unhandled queueing type: " + queueing.getType());
        }
    }

    /**
     * This follows the same pattern as isValidQueueing, but passes the entity reference and OS
     * type through.
     */
    private boolean isValidPolicing(Policing policing, EntityRef entityRef, final CiscoOsType osType) {
        try {
            checkValidPolicing(policing, entityRef, null, osType);
            return true;
        } catch (InvalidConfigException ice) {
            return false;
        }
    }

    private void checkValidPolicing(Policing policing, EntityRef entityRef,
                                    Set<ValidationError> errors, final CiscoOsType osType) throws InvalidConfigException {
        if (policing == null) {
            throw new IllegalArgumentException("policing is null");
        }
        if (errors != null && entityRef == null) {
            throw new IllegalArgumentException("entityRef is null");
        }

        RangeValidator<Long> rateValidator = entityValidator.getPolicingBpsRateValidator();
        // The factor is kilobits per one unit of the CIR rate (BPS 0.001, KBPS 1, MBPS 1000, GBPS
        // 1000000). It goes only to the error message, and the range check runs on the raw rate.
        // BPS keeps the original validator, while KBPS and larger units switch to the V2
        // validator.
        double factor = 0.001;
        // Unknown units throw here, before any rule is checked. PERCENT keeps the defaults, but
        // its validator is replaced in the next switch, so its factor is never used.
        switch (policing.getCirRateUnit()) {
            case BPS:
            case PERCENT:
                break;
            case KBPS:
                factor = 1;
                rateValidator = entityValidator.getPolicingBpsRateValidatorV2();
                break;
            case MBPS:
                factor = 1000;
                rateValidator = entityValidator.getPolicingBpsRateValidatorV2();
                break;
            case GBPS:
                factor = 1000000;
                rateValidator = entityValidator.getPolicingBpsRateValidatorV2();
                break;
            default:
                throw new IllegalArgumentException("Unsupported rate unit: " + policing.getCirRateUnit());
        }
        switch (policing.getCirRateUnit()) {
            case BPS:
            case GBPS:
            case MBPS:
            case KBPS: {
                assertValid(rateValidator.validate(Long.valueOf(policing.getCirRate())), entityRef, Rule.REQUIRE_VALID_POLICING,
                        makeErrorMessage("Kbps rate", rateValidator, factor), errors);

                // Rate-based policing takes burst sizes only. Burst times belong to percent
                // policing, and the PERCENT branch enforces the reverse.
                assertValid(policing.getBurstTime() == null, entityRef, Rule.REQUIRE_VALID_POLICING,
                        "Burst time can't be set for Kbps policing.", errors);
                assertValid(policing.getExcessBurstTime() == null, entityRef, Rule.REQUIRE_VALID_POLICING,
                        "Excess burst time can't be set for Kbps policing.", errors);

                Long burstSize = policing.getBurstSize();
                if (burstSize != null) {
                    RangeValidator<Long> burstSizeValidator = entityValidator.getPolicingBurstSizeValidator();
                    assertValid(burstSizeValidator.validate(burstSize), entityRef, Rule.REQUIRE_VALID_POLICING,
                            makeErrorMessage("Burst size", burstSizeValidator), errors);
                }

                Long excessBurstSize = policing.getExcessBurstSize();
                if (excessBurstSize != null) {
                    RangeValidator<Long> excessBurstSizeValidator =
                        entityValidator.getPolicingExcessBurstSizeValidator();
                    assertValid(excessBurstSizeValidator.validate(excessBurstSize), entityRef, Rule.REQUIRE_VALID_POLICING,
                            makeErrorMessage("Excess Burst size", excessBurstSizeValidator), errors);

                    // An excess burst size without a committed burst size is still range-checked,
                    // and is then also reported for the missing burst size.
                    assertValid(burstSize != null, entityRef, Rule.REQUIRE_VALID_POLICING,
                            "Excess burst size can't be set without burst size.", errors);
                }

                checkPolicingRates(entityRef, errors, policing, osType);

                break;
            }

            // The percent validator replaces whatever the first switch chose.
            case PERCENT: {
                rateValidator = entityValidator.getPercentRateValidator();
                assertValid(rateValidator.validate(Long.valueOf(policing.getCirRate())), entityRef, Rule.REQUIRE_VALID_POLICING,
                        makeErrorMessage("Percent rate", rateValidator), errors);

                assertValid(policing.getBurstSize() == null, entityRef, Rule.REQUIRE_VALID_POLICING,
                        "Burst size can't be set for percent policing.", errors);
                assertValid(policing.getExcessBurstSize() == null, entityRef, Rule.REQUIRE_VALID_POLICING,
                        "Excess burst size can't be set for percent policing.", errors);

                Integer burstTime = policing.getBurstTime();
                if (burstTime != null) {
                    RangeValidator<Integer> burstTimeValidator = entityValidator.getPolicingBurstTimeValidator();
                    assertValid(burstTimeValidator.validate(burstTime), entityRef, Rule.REQUIRE_VALID_POLICING,
                            makeErrorMessage("Burst time", burstTimeValidator), errors);
                }

                Integer excessBurstTime = policing.getExcessBurstTime();
                if (excessBurstTime != null) {
                    RangeValidator<Integer> excessBurstTimeValidator =
                        entityValidator.getPolicingExcessBurstTimeValidator();
                    assertValid(excessBurstTimeValidator.validate(excessBurstTime), entityRef, Rule.REQUIRE_VALID_POLICING,
                            makeErrorMessage("Excess Burst time", excessBurstTimeValidator), errors);

                    // The same dependency applies for times: an excess burst time is
                    // range-checked, then reported if no burst time is set.
                    assertValid(burstTime != null, entityRef, Rule.REQUIRE_VALID_POLICING,
                            "Excess burst time can't be set without burst time.", errors);
                }

                checkPolicingRates(entityRef, errors, policing, osType);

                break;
            }

            default:
                throw new RuntimeException("Unhandled policing rate unit: " + policing.getCirRateUnit());
        }

        PolicingAction conformAction = policing.getConformAction();
        PolicingAction exceedAction = policing.getExceedAction();
        PolicingAction violateAction = policing.getViolateAction();
        // && binds tighter than ||, so this accepts three cases: no exceed action, a non-drop
        // conform action, or conform and exceed both being drop actions. An exceed action with no
        // conform action always fails, and a drop conform action allows only a drop exceed action.
        assertValid(exceedAction == null || conformAction != null && !conformAction.isDropAction() ||
                conformAction != null && conformAction.isDropAction() && exceedAction.isDropAction(),
                entityRef, Rule.REQUIRE_VALID_POLICING,
                "Exceed action cannot be specified unless a non-drop conform action is specified.",
                errors);
        // NX-OS configurations skip the violate-action rule entirely, so only the conform/exceed
        // pairing is enforced for them.
        if (osType == CiscoOsType.NX_OS) {
            return;
        }
        // This is the same rule one step down: a violate action needs an exceed action, and a drop
        // exceed action allows only a drop violate action.
        assertValid(violateAction == null || exceedAction != null && !exceedAction.isDropAction() ||
                exceedAction != null && exceedAction.isDropAction() && violateAction.isDropAction(),
                entityRef, Rule.REQUIRE_VALID_POLICING,
                "Violate action cannot be specified unless a non-drop exceed action is specified.",
                errors);
    }

    /**
     * Burst and excess burst units must be in the same family: time (MS, US) or size (BYTES, KB,
     * MB, GB). A missing burst unit or a missing excess unit passes.
     */
    private void checkPolicingUnits(EntityRef entityRef, Set<ValidationError> errors,
                                    Policing policing) throws InvalidConfigException {
        ValidationUtils.checkNull(entityRef);
        ValidationUtils.checkNull(policing);

        if (policing.getBurstSizeUnit() == null) {
            return;
        }

        // make sure burst size and excess burst size units match
        switch (policing.getBurstSizeUnit()) {
            case MS:
            case US:
                if (policing.getExcessBurstSizeUnit() == null) {
                    return;
                }
                switch (policing.getExcessBurstSizeUnit()) {
                    case MS:
                    case US:
                        return;

                    default:
                        assertValid(false, entityRef, Rule.COMMITTED_BURST_AND_EXCESS_BURST_MUST_BE_OF_SAME_TYPE, errors);
                        return;
                }

            case BYTES:
            case KB:
            case MB:
            case GB:
                if (policing.getExcessBurstSizeUnit() == null) {
                    return;
                }
                // Any non-time excess unit is accepted here, so BYTES with GB passes.
                switch (policing.getExcessBurstSizeUnit()) {
                    case MS:
                    case US:
                        assertValid(false, entityRef, Rule.COMMITTED_BURST_AND_EXCESS_BURST_MUST_BE_OF_SAME_TYPE, errors);
                        return;

                    default:
                        return;
                }


            default:
                throw new IllegalArgumentException("Unsupported burst size unit: " + policing.getBurstSizeUnit());
        }
    }

    private void checkNexusQueueing(EntityRef entityRef, NexusQueueing queueing,
                                    Set<ValidationError> errors) throws InvalidConfigException {
        ValidationUtils.checkNull(entityRef);
        ValidationUtils.checkNull(queueing);

        // The queue depth value goes through one validator whatever its unit.
        if (queueing.getQueueDepth() != null) {
            int value = queueing.getQueueDepth().getValue();
            String msg = "(Value is " + value + ".)";

            assertValid(entityValidator.getQueueLimitValueValidator().validate(value),
                    entityRef, Rule.QUEUE_LIMIT_VALUE_MUST_BE_VALID, msg, errors);
        }

        if (queueing.getPriorityLevel() != null) {
            // A level other than 1 or 2 reports the rule. A null level is not checked.
            if (queueing.getPriorityLevel().intValue() != 1 && queueing.getPriorityLevel().intValue() != 2) {
                String msg = "(Value is " + queueing.getPriorityLevel() + ".)";
                assertValid(false, entityRef, Rule.PRIORITY_LEVEL_MUST_BE_1_OR_2, msg, errors);
            }
        }

        if (queueing.getRateUnit() == null) {
            return;
        }

        // Unboxing here requires a rate whenever a rate unit is set. Rates are normalised to bps
        // in a long, so 10 GBPS becomes 10,000,000,000. That value needs a long, although the
        // multiplier 1000000000 itself still fits in an int.
        long rate = queueing.getRate();
        switch (queueing.getRateUnit()) {
            case BPS:
                break;
            case KBPS:
                rate *= 1000;
                break;
            case MBPS:
                rate *= 1000000;
                break;
            case GBPS:
                rate *= 1000000000;
                break;
            // Percent rates have no bps equivalent, so they return before the bandwidth check.
            // Their 1 to 100 range is checked in checkValidQueueing.
            case PERCENT:
            case PERCENT_REMAINING:
                return;
            default:
                throw new IllegalArgumentException("Unsupported rate unit: " + queueing.getRateUnit());
        }

        // The message shows the rate as entered with its unit, not the normalised bps value.
        String msg = "(Data rate is " + queueing.getRate() + " ";
        msg += queueing.getRateUnit().getDisplayName() + ".)";

        assertValid(entityValidator.getQueueingRateValidator().validate(rate),
                entityRef, Rule.BANDWIDTH_MUST_BE_BETWEEN_1BPS_AND_10GBPS, msg, errors);
    }

    /**
     * Validates the specified policing model.
     *
     * @param entityRef for error reporting purposes
     * @param errors    existing error set
     * @param policing  the policing model
     * @param osType    the OS type for which rate validations should be performed
     * @throws InvalidConfigException if a rule fails and no error set is given
     */
    private void checkPolicingRates(EntityRef entityRef, Set<ValidationError> errors, Policing policing, CiscoOsType osType) throws InvalidConfigException {
        // can't be null!
        ValidationUtils.checkNull(entityRef);
        ValidationUtils.checkNull(policing);
        ValidationUtils.checkNull(osType);

        if (policing.getPirRate() != null) {
            String msg = "CIR is " + policing.getCirRate() + ", and PIR is " + policing.getPirRate() + ".";
            assertValid(policing.getPirRate() >= policing.getCirRate(), entityRef, Rule.PIR_MUST_BE_GREATER_THAN_OR_EQUAL_TO_CIR, msg, errors);
        }

        // The PIR/CIR check above applies to every OS type, but the CIR range check below applies
        // only to NX-OS.
        if (osType != CiscoOsType.NX_OS) {
            return;
        }

        // The CIR is normalised to bps before the range test, e.g. 500 KBPS becomes 500,000 bps
        // and 2 GBPS becomes 2,000,000,000 bps.
        Long rateBps = policing.getCirRate();
        Policing.RateUnit unit = policing.getCirRateUnit();
        switch (unit) {
            case BPS:
                break;

            case KBPS:
                rateBps *= 1000;
                break;

            case MBPS:
                rateBps *= 1000000;
                break;

            case GBPS:
                rateBps *= 1000000000;
                break;

            default:
                // can't check
                return;
        }
        
        // The accepted CIR range is 8,000 bps to 80,000,000,000 bps, with both ends inclusive.
        final long MAX_GBPS = 80;
        final long MIN_BPS = 8 * 1000;// 8000 bps or 8 kbps
        final long MAX_BPS = MAX_GBPS * 1000 * 1000 * 1000;// 80 gbps

        boolean isBurstSizeWithinRange = MIN_BPS <= rateBps && rateBps <= MAX_BPS;

        // This holds the 80 Gbps maximum expressed in the CIR's own unit, and it is used only for
        // the message. For example, KBPS gives 80,000,000 and MBPS gives 80,000.
        long maxBurstSize = MAX_GBPS;
        switch (unit) {
            case BPS:
                maxBurstSize *= 1000000000;
                break;

            case KBPS:
                maxBurstSize *= 1000000;
                break;

            case MBPS:
                maxBurstSize *= 1000;
                break;

            case GBPS:
                break;

            default:
                // can't check
                return;
        }
        // The default DecimalFormat groups digits for the default locale, so 80000000 prints as
        // 80,000,000 under an English locale.
        DecimalFormat df = new DecimalFormat();
        String msg = "CIR is " + df.format(policing.getCirRate()) + " ";
        msg += unit.getDisplayName() + ". Maximum is " + MAX_GBPS + " gbps";

        // With GBPS the maximum already reads "80 gbps", so no converted figure is appended.
        if (unit != Policing.RateUnit.GBPS) {
            msg += " (" + df.format(maxBurstSize) + " " + unit.getDisplayName() + ")";
        }
        msg += ".";

        assertValid(isBurstSizeWithinRange, entityRef, Rule.CIR_MUST_BE_WITHIN_RANGE, msg, errors);
    }

    // convenience
    private boolean isValidShaping(Shaping shaping) {
        try {
            // With a null error set, the first failed enforced rule throws, and that throw becomes
            // false here. Argument and unit errors are runtime exceptions and still propagate.
            checkValidShaping(shaping, null, null);
        } catch (InvalidConfigException ice) {
            return false;
        }
        return true;
    }

    private void checkValidShaping(Shaping shaping, EntityRef entityRef, Set<ValidationError> errors) throws InvalidConfigException {
        if (shaping == null) {
            throw new IllegalArgumentException("shaping is null");
        }
        // A source reference is needed only when failures are recorded into a set, not when they
        // are thrown.
        if (errors != null && entityRef == null) {
            throw new IllegalArgumentException("entityRef is null");
        }

        // Absolute units are normalised to bps, e.g. 2 MBPS becomes 2,000,000. BPS and PERCENT
        // fall to the default and keep the value as given.
        Long rate = shaping.getRate();
        switch (shaping.getRateUnit()) {
            case KBPS:
                rate *= 1000;
                break;

            case MBPS:
                rate *= 1000000;
                break;

            case GBPS:
                rate *= 1000000000;
                break;

            default:
                rate *= 1;
        }

        // Any new rate unit must be added to both switches. The default here throws even when
        // errors are being collected.
        switch (shaping.getRateUnit()) {
            case BPS:
            case KBPS:
            case MBPS:
            case GBPS:
                // All absolute units share one bps range and may carry burst and excess burst
                // sizes but not burst times. Percent shaping is the reverse.
                RangeValidator<Long> rateValidator = entityValidator.getShapingBpsRateValidator();
                assertValid(rateValidator.validate(rate), entityRef, Rule.REQUIRE_VALID_SHAPING,
                        makeErrorMessage("Kbps rate", rateValidator, .001), errors);
                assertValid(shaping.getBurstTime() == null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Burst time can't be set for Kbps shaping.", errors);
                assertValid(shaping.getExcessBurstTime() == null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Excess burst time can't be set for Kbps shaping.", errors);

                Long burstSize = shaping.getBurstSize();
                if (burstSize != null) {
                    RangeValidator<Long> burstSizeValidator = entityValidator.getShapingBurstSizeValidator();
                    assertValid(burstSizeValidator.validate(burstSize), entityRef, Rule.REQUIRE_VALID_SHAPING,
                            makeErrorMessage("Burst size", burstSizeValidator), errors);
                }
                Long excessBurstSize = shaping.getExcessBurstSize();
                if (excessBurstSize != null) {
                    RangeValidator<Long> excessBurstSizeValidator = entityValidator.getShapingExcessBurstSizeValidator();
                    assertValid(excessBurstSizeValidator.validate(excessBurstSize), entityRef, Rule.REQUIRE_VALID_SHAPING,
                            makeErrorMessage("Excess Burst size", excessBurstSizeValidator), errors);
                    // Excess burst size depends on burst size. Its own range error is recorded
                    // before this dependency error.
                    assertValid(burstSize != null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Excess burst size can't be set without burst size.", errors);
                }
                break;


            case PERCENT:
                rateValidator = entityValidator.getPercentRateValidator();
                assertValid(rateValidator.validate(rate), entityRef, Rule.REQUIRE_VALID_SHAPING,
                        makeErrorMessage("Percent rate", rateValidator), errors);
                assertValid(shaping.getBurstSize() == null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Burst size can't be set for percent shaping.", errors);
                assertValid(shaping.getExcessBurstSize() == null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Excess burst size can't be set for percent shaping.", errors);

                Integer burstTime = shaping.getBurstTime();
                if (burstTime != null) {
                    RangeValidator<Integer> burstTimeValidator = entityValidator.getShapingBurstTimeValidator();
                    assertValid(burstTimeValidator.validate(burstTime), entityRef, Rule.REQUIRE_VALID_SHAPING,
                            makeErrorMessage("Burst time", burstTimeValidator), errors);
                }
                Integer excessBurstTime = shaping.getExcessBurstTime();
                if (excessBurstTime != null) {
                    RangeValidator<Integer> excessBurstTimeValidator = entityValidator.getShapingExcessBurstTimeValidator();
                    assertValid(excessBurstTimeValidator.validate(excessBurstTime), entityRef, Rule.REQUIRE_VALID_SHAPING,
                            makeErrorMessage("Excess Burst time", excessBurstTimeValidator), errors);
                    assertValid(burstTime != null, entityRef, Rule.REQUIRE_VALID_SHAPING, "Excess burst time can't be set without burst time.", errors);
                }

                break;

            default:
                throw new RuntimeException("unhandled shaping rate unit: " + shaping.getRateUnit());
        }

        // The offset is checked for every rate unit once the unit-specific checks have passed.
        Integer userDefinedOffset = shaping.getUserDefinedOffset();
        if (userDefinedOffset != null) {
            RangeValidator<Integer> userDefinedOffsetValidator = entityValidator.getUserDefinedOffsetValidator();
            assertValid(userDefinedOffsetValidator.validate(userDefinedOffset), entityRef, Rule.REQUIRE_VALID_SHAPING,
                    makeErrorMessage("User-defined overhead accounting offset",
                            userDefinedOffsetValidator), errors);
        }
    }

    // convenience
    private boolean isValidRandomDetect(RandomDetect randomDetect) {
        try {
            checkValidRandomDetect(randomDetect, null, null);
        } catch (InvalidConfigException ice) {
            return false;
        }
        return true;
    }

    private void checkValidRandomDetect(RandomDetect randomDetect, EntityRef entityRef, Set<ValidationError> errors) throws InvalidConfigException {
        if (randomDetect == null) {
            throw new IllegalArgumentException("randomDetect is null");
        }
        if (errors != null && entityRef == null) {
            throw new IllegalArgumentException("entityRef is null");
        }

        Integer expWeightedConstant = randomDetect.getExpWeightedConstant();
        if (expWeightedConstant != null) {
            RangeValidator<Integer> expWeightedConstantValidator = entityValidator.getRandomDetectExpWeightedConstantValidator();
            assertValid(expWeightedConstantValidator.validate(expWeightedConstant), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                    makeErrorMessage("Exp weighted constant",
                            expWeightedConstantValidator), errors);
        }

        RandomDetect.Type randomDetectType = randomDetect.getType();

        List<RandomDetectThreshold> randomDetectThresholds = randomDetect.getRandomDetectThresholds();
        // When the threshold list is empty, only the exp weighted constant is checked.
        for (RandomDetectThreshold randomDetectThreshold : randomDetectThresholds) {
            RandomDetect.Type thresholdType = randomDetectThreshold.getType();
            // A mismatch is only recorded when errors are collected, so the loop still runs the
            // remaining checks on that threshold.
            assertValid(randomDetectType.equals(thresholdType), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT, "WRED thresholds must match the WRED type.", errors);

            int minThreshold = randomDetectThreshold.getMinThreshold();
            int maxThreshold = randomDetectThreshold.getMaxThreshold();

            // an empty CoS threshold is not range-checked
            boolean checkThreshold = true;
            if (randomDetectThreshold instanceof CosRandomDetectThreshold) {
                CosRandomDetectThreshold threshold = (CosRandomDetectThreshold) randomDetectThreshold;
                // This matches a CoS threshold left entirely at defaults: no CoS values, no unit,
                // not percent, not aggregate, and both thresholds 0.
                if (threshold.getCosValues().isEmpty() && threshold.getUnit() == null && !threshold.isPercent() && !threshold.isAggregate()
                        && minThreshold == 0 && maxThreshold == 0) {
                    checkThreshold = false;
                }
            }

            if (checkThreshold) {
                RangeValidator<Integer> thresholdValidator = entityValidator.getRandomDetectThresholdValidator();

                assertValid(thresholdValidator.validate(minThreshold), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                        makeErrorMessage("Min threshold", thresholdValidator), errors);
                assertValid(thresholdValidator.validate(maxThreshold), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                        makeErrorMessage("Max threshold", thresholdValidator), errors);
                // Min must be strictly less than max, so equal values fail, e.g. 20 and 20.
                assertValid(minThreshold < maxThreshold, entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                        "Min threshold must not be greater than or equal to max threshold.", errors);
            }

            Integer markProbDenom = randomDetectThreshold.getMarkProbDenom();
            if (markProbDenom != null) {
                RangeValidator<Integer> markProbDenomValidator = entityValidator.getRandomDetectMarkProbDenomValidator();

                assertValid(markProbDenomValidator.validate(markProbDenom), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                        makeErrorMessage("Mark prob denom", markProbDenomValidator), errors);
            }

            if (RandomDetect.Type.DISCARD_CLASS.equals(thresholdType)) {
                // The cast assumes every DISCARD_CLASS threshold is a
                // DiscardClassRandomDetectThreshold. The type is taken from the threshold itself,
                // not from the WRED type.
                DiscardClassRandomDetectThreshold discardThreshold = (DiscardClassRandomDetectThreshold) randomDetectThreshold;

                RangeValidator<Integer> classValueValidator = entityValidator.getRandomDetectClassValueValidator();
                assertValid(classValueValidator.validate(discardThreshold.getDiscardClassValue()), entityRef, Rule.REQUIRE_VALID_RANDOM_DETECT,
                        makeErrorMessage("Discard class value", classValueValidator), errors);
            }
        }
    }

    // convenience
    private boolean isValidRouteMapEntry(RouteMapEntry routeMapEntry) {
        try {
            checkValidRouteMapEntry(routeMapEntry, null, null);
        } catch (InvalidConfigException ice) {
            return false;
        }
        return true;
    }

    private void checkValidRouteMapEntry(RouteMapEntry routeMapEntry, EntityRef entityRef, Set<ValidationError> errors) throws InvalidConfigException {
        if (routeMapEntry == null) {
            throw new IllegalArgumentException("routeMapEntry is null");
        }
        if (errors != null && entityRef == null) {
            throw new IllegalArgumentException("entityRef is null");
        }

        // This context is appended only to the sequence message. The name check records no
        // message.
        String msg = " [Route map name: " + routeMapEntry.getRouteMapName() + ". ";
        msg += "Sequence number: " + routeMapEntry.getSequence() + "]";

        assertValid(entityValidator.getRouteMapNameValidator().validate(routeMapEntry.getRouteMapName()), entityRef, Rule.REQUIRE_VALID_ROUTE_MAP_ENTRY_NAME, errors);
        assertValid(entityValidator.getRouteMapSequenceValidator().validate(routeMapEntry.getSequence()), entityRef, Rule.REQUIRE_VALID_ROUTE_MAP_ENTRY_SEQUENCE,
                makeErrorMessage("Sequence number", entityValidator.getRouteMapSequenceValidator()) + msg, errors);
    }

    /**
     * This records the failure with a null message.
     */
    private void assertValid(boolean test, EntityRef source, Rule rule, Set<ValidationError> errors) throws InvalidConfigException {
        assertValid(test, source, rule, null, errors);
    }

    // throws when no error set is given, otherwise records the failure
    private void assertValid(boolean test, EntityRef source, Rule rule, String errorMessage, Set<ValidationError> errors) throws InvalidConfigException {
        if (errors != null && source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (rule == null) {
            throw new IllegalArgumentException("rule is null");
        }

        // When throwing, the exception carries the rule's own message and the detailed message is
        // dropped. When collecting, the detailed message is kept with the rule.
        if (!test && ruleSet.contains(rule)) {
            if (errors == null) {
                throw new InvalidConfigException(rule.getErrorMessage());
            } else {
                errors.add(new RuleError(source, rule, errorMessage));
            }
        }
    }

    /**
     * Checks that each class in each mapping of this policy is granted sufficient bandwidth allocation.
     *
     * @param model      config model
     * @param availableBw amount of available bandwidth for this policy
     * @param policyName the name of this policy
     * @return true if there is sufficient bandwidth allocation
     */
    private boolean checkSufficientBandwidthAllocation(ConfigModel model, long availableBw, String policyName) {

        // calculate bandwidth allocated for policy and verify that this doesn't exceed the available bandwidth
        long queueingPercentRate = QueueingUtils.getPercentRatesForPolicy(model, policyName);
        // The allocation is the sum of absolute rates plus percent rates scaled by the available
        // bandwidth. For example, 200 + 30 * 1000 / 100 = 500 against 1000 available. Integer
        // division truncates, so 33% of 10 counts as 3.
        long queueingKbpsRate = QueueingUtils.getKbpsRatesForPolicy(model, policyName);
        long allocatedRate = queueingKbpsRate + queueingPercentRate * availableBw / 100L;
        // An allocation exactly equal to the available bandwidth is accepted.
        if ((allocatedRate > 0L) && (allocatedRate > availableBw)) {
            return false;
        }

        // Verify that if some mappings are shaped, their allocated rate doesn't exceeds their shaping rate
        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
            for (Queueing q : model.getQueueings(mapping)) {
                long mappingQueueingPercentRate = QueueingUtils.getPercentRate(q);
                long mappingQueueingKbpsRate = QueueingUtils.getKbpsRate(q);
                // This stays null when the queueing has neither a percent nor an absolute rate.
                Long mappingQueueingRate = null;
                // bandwidth calculated as a percentage of the total available bandwidth
                if ((mappingQueueingPercentRate > 0) || (mappingQueueingKbpsRate > 0)) {
                    mappingQueueingRate = mappingQueueingKbpsRate + mappingQueueingPercentRate * availableBw / 100;
                }

                long allocatedBw = 0;
                Shaping shaping = model.getMappingModel(mapping).getShaping();
                if (shaping != null) {
                    // The shaping rate is divided by 1000, e.g. 2,000,000 becomes 2,000, to match
                    // the scale of the queueing rates.
                    allocatedBw = shaping.getRate() / 1000;
                }
                // The budget passed to child policies is the smaller of the shaping and queueing
                // rates, or whichever one exists. When neither exists the budget is 0, so any
                // positive child allocation fails.
                if ((mappingQueueingRate != null) && (allocatedBw == 0 || mappingQueueingRate < allocatedBw)) {
                    allocatedBw = mappingQueueingRate;
                }

                // Each child policy is checked recursively against this mapping's budget, and the
                // first failure short-circuits the whole check.
                for (Nesting nesting : model.getNestingsForMapping(mapping)) {
                    if (!checkSufficientBandwidthAllocation(model, allocatedBw, nesting.getChildPolicyName())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Checks that each class in each mapping of this policy is granted sufficient bandwidth allocation,
     * starting from the ancestor policies attached to interfaces.
     *
     * @param model      config model
     * @param policyName the name of this policy
     * @return true if there is sufficient bandwidth allocation
     */
    private boolean checkSufficientBandwidthAllocationForNestedPolicy(ConfigModel model, String policyName) {

        // The walk goes up the ancestors until a policy that is its own ancestor is found. That
        // policy is checked against the speed of every interface its service policies are attached
        // to.
        for (String ancestorPolicyName : model.getNestedAncestorPoliciesForPolicy(policyName)) {

            if (ancestorPolicyName.equals(policyName)) {
                for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(ancestorPolicyName)) {
                    for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
                        long interfaceBw = model.getInterface(interfaceName).getSpeed();

                        if (!checkSufficientBandwidthAllocation(model, interfaceBw, ancestorPolicyName)) {
                            return false;
                        }
                    }
                }
            } else {
                // Recursively keep looking if we still don't have a parent policy attached to an interface
                if (!checkSufficientBandwidthAllocationForNestedPolicy(model, ancestorPolicyName)) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean checkValidKbpsForPercent(ConfigModel model, long availableBw, String policyName) {
        // Verify that percent rates translate into valid kbps rates for the available bandwidth
        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {

            // A mapping with no queueings is skipped, and later mappings are still examined.
            if (model.getQueueings(mapping).isEmpty()) {
                continue;
            }
            for (Queueing queueing : model.getQueueings(mapping)) {
                if (queueing instanceof ClassBasedQueueing) {
                    ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
                    ClassBasedQueueing.RateUnit unit = cbq.getRateUnit();

                    if (unit == ClassBasedQueueing.RateUnit.PERCENT) {
                        // A percent rate must still produce a valid absolute rate, e.g. 10% of
                        // 100,000 gives 10,000, which must lie within the class-based queueing
                        // range.
                        if (!entityValidator.getClassBasedQueueingKbpsRateValidator().validate(cbq.getRate() * availableBw / 100)) {
                            return false;
                        }
                    }
                } else if (queueing instanceof PriorityQueueing) {
                    PriorityQueueing pq = (PriorityQueueing) queueing;
                    PriorityQueueing.RateUnit unit = pq.getRateUnit();

                    if (unit == PriorityQueueing.RateUnit.PERCENT) {
                        if (!entityValidator.getPriorityQueueingKbpsRateValidator().validate(pq.getRate() * availableBw / 100)) {
                            return false;
                        }
                    }
                }

                long mappingPercentRate = QueueingUtils.getPercentRate(queueing);
                long mappingKbpsRate = QueueingUtils.getKbpsRate(queueing);
                // Unlike the allocation check, the child budget here is this queueing's own rate
                // and is not capped by shaping.
                long allocatedBw = mappingKbpsRate + mappingPercentRate * availableBw / 100;

                for (Nesting nesting : model.getNestingsForMapping(mapping)) {
                    if (!checkValidKbpsForPercent(model, allocatedBw, nesting.getChildPolicyName())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private boolean checkValidKbpsForPercentForNestedPolicy(ConfigModel model, String policyName) {

        // This walks the ancestors the same way as the nested allocation check, so each policy is
        // validated against the speed of every interface its service policies are attached to.
        for (String ancestorPolicyName : model.getNestedAncestorPoliciesForPolicy(policyName)) {

            if (ancestorPolicyName.equals(policyName)) {
                for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(ancestorPolicyName)) {
                    for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
                        long interfaceBw = model.getInterface(interfaceName).getSpeed();

                        if (!checkValidKbpsForPercent(model, interfaceBw, ancestorPolicyName)) {
                            return false;
                        }
                    }
                }
            } else {
                // Recursively keep looking if we still don't have a parent policy attached to an interface
                if (!checkValidKbpsForPercentForNestedPolicy(model, ancestorPolicyName)) {
                    return false;
                }
            }
        }

        return true;
    }

    private static String makeErrorMessage(String fieldName, RangeValidator<?> range) {
        // This produces messages such as "Burst size must be between 1 and 10." using the
        // validator's raw bound values.
        return String.format("%s must be between %s and %s.", fieldName, range.getLowerBound().getValue(), range
                .getUpperBound().getValue());
    }


    /**
     * Builds "<field> must be between <low> and <high>." from a range whose bounds hold Long
     * values; any other bound type fails the cast. Each bound is multiplied by scaleFactor before
     * formatting, so a range stored in one unit can be shown in another. For example, bounds 8 and
     * 80,000,000 with scaleFactor 1000 print as "8,000" and "80,000,000,000", and a bound of 1
     * with scaleFactor 0.001 prints as "0.001".
     */
    private static String makeErrorMessage(String fieldName, RangeValidator<Long> range, double scaleFactor) {
        // A new formatter is made on each call because NumberFormat instances are not thread-safe.
        // It uses the default locale, so grouping and decimal separators follow it.
        NumberFormat format = NumberFormat.getInstance();
        // Whole results print without a decimal part, and fractions are rounded to at most three
        // digits.
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(3);

        return String.format("%s must be between %s and %s.",
                fieldName,
                format.format(range.getLowerBound().getValue().longValue() * scaleFactor),
                format.format(range.getUpperBound().getValue().longValue() * scaleFactor));
    }

    /**
     * Maps each service port type to the interface names it applies to. Only FRAME_RELAY asks the
     * model for its list, by map class name. The other handled types wrap their single interface
     * name in an immutable one-element list.
     */
    private static List<String> getInterfaceNamesForServicePort(ConfigModel model, ServicePort sp) {
        // A new ServicePort type must get a case here, or it reaches the exception below. A null
        // type throws NullPointerException from the switch itself.
        switch (sp.getType()) {
            case INTERFACE:
                return Collections.singletonList(((InterfaceServicePort) sp).getName());
            case FRAME_RELAY:
                return model.getInterfaceNamesForFrameRelayMapClass(((FrameRelayServicePort) sp).getMapClassName());
            case DMVPN:
                return Collections.singletonList(((DmvpnServicePort) sp).getInterfaceName());
            case VLAN_RANGE:
                return Collections.singletonList(((PerPortVlanRangeServicePort) sp).getInterfaceName());
        }

        // Shouldn't get here.
        throw new RuntimeException("unhandled service port type: " + sp.getType());
    }

    /**
     * A service policy covers exactly the interfaces of its service port.
     */
    private static List<String> getInterfaceNamesForServicePolicy(ConfigModel model, ServicePolicy<?> sp) {
        return getInterfaceNamesForServicePort(model, sp.getServicePort());
    }

    /**
     * Each constant carries the user-facing text shown when the rule is broken. Numbers and limits
     * inside the texts are fixed wording and are not checked by this enum.
     */
    public enum Rule {
        REQUIRE_DEFAULT_CLASS("The default class is required."),
        REQUIRE_DEFAULT_CLASS_MAPPING("The default class must belong to each policy."),
        REQUIRE_DEFAULT_CLASS_MAPPING_LAST("The default class must be last."),
        PROHIBIT_EDITING_DEFAULT_CLASS("The default class can't be edited."),
        PROHIBIT_MATCH_STATEMENTS_ON_DEFAULT_CLASS("The default class does not permit match statements."),
        PROHIBIT_MATCH_PROTOCOL_WHEN_NBAR_UNAVAILABLE("Match protocol not permitted when NBAR is unavailable."),
        PROHIBIT_MATCH_RTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE("Match RTP protocol not permitted when NBAR is unavailable."),
        PROHIBIT_MATCH_HTTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE("Match HTTP protocol not permitted when NBAR is unavailable."),
        LIMIT_ONE_NESTING_PER_MAPPING("A policy is already nested under the given class."),
        LIMIT_NESTING_TO_THREE_LEVELS("Nested policies cannot exceed three levels."),
        REQUIRE_VALID_NBAR_PROTOCOL_NAME("The NBAR protocol name is invalid."),
        REQUIRE_VALID_NBAR_PROTOCOL_ENTRY("The NBAR protocol entry is invalid."),
        REQUIRE_VALID_NBAR_PROTOCOL_REMAPPED_PORTS("The NBAR protocol remapped ports are invalid."),
        REQUIRE_ONE_ENTRY_FOR_USER_DEFINED_NBAR_PROTOCOL("User-defined NBAR protocols must have exactly one TCP or a UDP entry."),
        REQUIRE_VALID_IPSLA_SCHEDULE("The IP SLA scheduling setting are invalid."),
        REQUIRE_VALID_IPSLA_GROUP_SCHEDULE("The IP SLA group schedule settings are invalid."),
        REQUIRE_VALID_IPSLA("The IP SLA settings are invalid."),
        REQUIRE_VALID_IPSLA_DHCP("DHCP settings are invalid."),
        REQUIRE_VALID_IPSLA_DNS("DNS settings are invalid."),
        REQUIRE_VALID_IPSLA_FTP("FTP settings are invalid."),
        REQUIRE_VALID_IPSLA_HTTP("HTTP settings are invalid."),
        REQUIRE_VALID_IPSLA_JITTER("Jitter settings are invalid."),
        REQUIRE_VALID_IPSLA_VIDEO("Video settings are invalid."),
        REQUIRE_VALID_IPSLA_ICMP_ECHO("ICMP Echo settings are invalid."),
        REQUIRE_VALID_IPSLA_UDP_ECHO("UDP Echo settings are invalid."),
        REQUIRE_VALID_IPSLA_PATH_ECHO("Path Echo settings are invalid."),
        REQUIRE_VALID_IPSLA_PATH_JITTER("Path Jitter settings are invalid."),
        REQUIRE_ENTRY_FOR_REMAPPED_PORTS_FOR_USER_DEFINED_NBAR_PROTOCOL("Cannot remap ports for unsupported IP protocol, in user-defined NBAR protocol."),
        REQUIRE_VALID_ACL_ID("The ACL ID is invalid."),
        REQUIRE_VALID_ACL_REMARK("The ACL remark is invalid."),
        REQUIRE_VALID_ACL_RULE("The ACL rule is invalid."),
        REQUIRE_VALID_INTERFACE_NAME("The interface name is invalid."),
        REQUIRE_VALID_FRAME_RELAY("The frame relay is invalid."),
        REQUIRE_VALID_PPP_MULTILINK("The link fragmentation settings are invalid."),
        REQUIRE_VALID_POLICY_NAME("The policy name is invalid."),
        REQUIRE_VALID_POLICY_DESCRIPTION("The policy description is invalid."),
        REQUIRE_VALID_CLASS_NAME("The class name is invalid."),
        REQUIRE_VALID_CLASS_DESCRIPTION("The class description is invalid."),
        REQUIRE_VALID_CLASS_MATCH_OPERATOR("The match operator is invalid."),
        REQUIRE_VALID_QUEUEING("The queueing settings are invalid."),
        REQUIRE_VALID_POLICING("The policing settings are invalid."),
        REQUIRE_VALID_SHAPING("The shaping settings are invalid."),
        REQUIRE_VALID_MATCH_STATEMENT("The match statement settings are invalid."),
        REQUIRE_VALID_RANDOM_DETECT("The WRED settings are invalid."),
        PROHIBIT_DUPLICATE_ACL_RULE("The ACL rule is the same as another rule."),
        PROHIBIT_MULTIPLE_DSCP_AND_PRECEDENCE_MARKINGS("Cannot mark on multiple DSCP and/or IP Precedence values simultaneously."),
        PROHIBIT_SHAPING_ON_INBOUND_SERVICE_POLICY("Shaping is not allowed on inbound service policies."),
        PROHIBIT_QUEUEING_ON_INBOUND_SERVICE_POLICY("Queueing is not allowed on inbound service policies."),
        RESTRICT_FAIR_QUEUEING_TO_DEFAULT_CLASS("Fair queueing is only allowed for the default class."),
        PROHIBIT_SHAPING_AND_PRIORITY_QUEUEING_TOGETHER("Shaping and priority queueing cannot be used together."),
        REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING("Queueing is not allowed on a nested policy without shaping in an ancestor policy."),
        PROHIBIT_QUEUEING_ON_SUBINTERFACE_SERVICE_POLICY("Queueing is not allowed on a subinterface service policy."),
        PROHIBIT_QUEUEING_ON_TUNNEL_SERVICE_POLICY("Queueing is not allowed on a tunnel interface service policy."),
        PROHIBIT_QUEUEING_ON_LOOPBACK_SERVICE_POLICY("Queueing is not allowed on a loopback interface service policy."),
        PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY("Shaping is not allowed on policies nested below a service policy."),
        PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY("COS match statements are not allowed on, or nested below, service policies on an interface "
                + "which is not a subinterface."),
        REQUIRE_SAME_CLASS_BASED_QUEUEING_RATE_UNIT("All class-based queueing rate units must be of the same type."),
        ENFORCE_MAX_PERCENT_BANDWIDTH("The maximum percent bandwidth was exceeded."),
        ENFORCE_MAX_SHAPED_BANDWIDTH("The sum of the queueing rates for classes in a policy nested below a service policy with shaping must not exceed the shaped "
                + "bandwidth setting for all interfaces the service policy is applied to."),
        PROHIBIT_ADDING_UNKNOWN_ELEMENTS("Unknown elements cannot be added."),
        PROHIBIT_REMOVING_UNKNOWN_ELEMENTS("Unknown elements cannot be removed."),
        PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER("Drop and feature actions cannot be used together."),
        PROHIBIT_DROP_ON_DEFAULT_CLASS("Drop cannot be applied to a default class."),
        PROHIBIT_CHILD_POLICY_ON_CLASS_WITH_DROP("A class with a drop action cannot have a child policy."),
        PROHIBIT_RANDOM_DETECT_WITH_WFQ_QUEUE_LIMIT("WRED and weighted fair queueing queue-limit cannot be used together."),
        REQUIRE_FAIR_OR_CLASS_BASED_QUEUEING_ON_DEFAULT_CLASS_WITH_RANDOM_DETECT("WRED requires class based or fair queuing on default class."),
        REQUIRE_CLASS_BASED_QUEUEING_ON_NON_DEFAULT_CLASS_WITH_RANDOM_DETECT("WRED requires class based queueing."),
        REQUIRE_CLASS_FOR_CLASS_MATCH("Class match statement requires an existing class with the same name."),
        PROHIBIT_ADDING_NBAR_PROTOCOL_MATCH_FOR_UNDEFINED_OR_NON_EXISTENT_PROTOCOL("NBAR protocol match statement requires a defined protocol with the same name."),
        PROHIBIT_CIRCULAR_CLASS_MATCH("Class match statement cannot refer to its own class."),
        PROHIBIT_ADDING_INPUT_INTERFACE_MATCH_FOR_NON_EXISTENT_INTERFACE("Input interface match statement requires an existing interface with the same name."),
        PROHIBIT_PRECLASSIFY_ON_NON_TUNNEL_AND_VIRTUAL_TEMPLATE_INTERFACE("Pre-classify can only be set on tunnel and virtual-template interfaces."),
        PROHIBIT_PPP_MULTILINK_ON_NON_MULTILINK_INTERFACE("PPP-multilink can only be set on multilink interfaces."),
        PROHIBIT_INTERFACE_SERVICE_POLICY_AND_FRAME_RELAY_SERVICE_POLICY_TOGETHER("A service policy on an interface "
                + "and a service policy on a map class on the same interface cannot exist together for the same interface direction."),
        PROHIBIT_INTERFACE_SERVICE_POLICY_AND_DMVPN_SERVICE_POLICY_TOGETHER("A service policy on an interface "
                + "and a service policy on a DMVPN group on the same interface cannot exist together for the same interface direction."),
        REQUIRE_VALID_ROUTE_MAP_ENTRY_NAME("The route map entry name is invalid."),
        REQUIRE_VALID_ROUTE_MAP_ENTRY_SEQUENCE("The route map entry sequence number is invalid."),
        REQUIRE_VALID_ROUTE_MAP_MATCH_LENGTH("The match length values are invalid."),
        REQUIRE_VALID_NUM_TOP_TALKERS("The number of flow-top-talkers is invalid."),
        REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT("The match is invalid."),
        PROHIBIT_MULTIPLE_INSTANCES_FLOW_TOP_TALKERS("An instance of the 'ip flow-top-talkers'"
                + "feature already exists; multiple instances of this feature cannot exist together on the"
                + "same device."),
        REQUIRE_VALID_FLOW_TOP_TALKERS("No instance of flow-top-talkers."),
        REQUIRE_FLOW_TOP_TALKERS_FOR_MATCH("FlowTopTalkers match statements still remain."),
        REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF("When using HQF, queueing in a nested class requires queueing or shaping in the parent class."),
        REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_SHAPING_FOR_HQF("When using HQF, shaping in a nested class requires queueing or shaping in the parent class."),
        PROHIBIT_PERCENT_OR_KBPS_QUEUEING_UNDER_PERCENT_REMAINING_FOR_HQF("When using HQF, percent or kbps rate queueing prohibited "
                + "when nested under percent remaining queueing."),
        PROHIBIT_QUEUEING_UNDER_PRIORITY_QUEUEING_FOR_HQF("When using HQF, queueing is prohibited when nested under priority queueing."),
        REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF("When using HQF, all queues must be supplied with sufficient bandwidth for their allocation, including "
                + "the bandwidth allocated to nested policies."),
        REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF("When using HQF, all queues specified using percent rate must convert to a valid Kbps rate value when the "
                + "available bandwidth rate is applied to the percentage."),
        PROHIBIT_COMPRESSION_ON_INBOUND_SERVICE_POLICY("Compression is not allowed on inbound service policies."),
        ENFORCE_MAX_NON_DEFAULT_CLASS_99PCT_BANDWIDTH("When using HQF, the sum of all non-default class bandwidth cannot exceed 99%."),
        ENFORCE_NO_DUPLICATE_QUEUING_TYPES("At most, only one queuing of each type can be added to a policy."),
        CANNOT_CREATE_NOR_MODIFY_QUEUING_CLASS_MAP("A queuing class map cannot be created nor modified; only system-defined queuing class maps can be used."),
        DISCARD_CLASS_CAN_ONLY_BE_SET_ON_INGRESS_POLICIES("Discard class can only be set on ingress policies."),
        PIR_MUST_BE_GREATER_THAN_OR_EQUAL_TO_CIR("Peak information rate (PIR) must be greater than or equal to committed information rate (CIR)."),
        CIR_MUST_BE_WITHIN_RANGE("Committed information rate (CIR) must be between 8,000 bps and 80 gbps."),
        COMMITTED_BURST_AND_EXCESS_BURST_MUST_BE_OF_SAME_TYPE("Committed burst (BC) and excess burst (BE) must both be of the same type."),
        CANNOT_MODIFY_NOR_DELETE_DEFAULT_IN_OUT_QUEUING_POLICY_MAP("\"default-in-policy\" and \"default-out-policy\" cannot be modified nor deleted."),
        CANNOT_ADD_QUEUING_POLICIES_TO_IOS_DEVICES("Can only add queuing policies to NX-OS devices, not IOS devices."),
        CANNOT_ADD_CHILD_POLICY_TO_PARENT_POLICY_OF_DIFFERENT_TYPE("Can only add child policy to parent policy of same type."),
        CANNOT_CONFIGURE_BANDWIDTH_OR_SHAPING_IF_PRIORITY_IS_CONFIGURED("Cannot configure bandwidth or shaping in the same policy map if priority is configured."),
        PERCENT_VALUE_MUST_BE_BETWEEN_1_AND_100("Percent value must be between 1 and 100, inclusive."),
        BANDWIDTH_MUST_BE_BETWEEN_1BPS_AND_10GBPS("Bandwidth rate must be between 1 bps and 10 gbps, inclusive."),
        QUEUE_LIMIT_VALUE_MUST_BE_VALID("Size or duration for queue limit must be between 1 and 52,428,800, inclusive."),
        PRIORITY_LEVEL_MUST_BE_1_OR_2("Priority level must be 1 or 2."),
        SHAPING_MUST_BE_BETWEEN_8000_BPS_AND_1_GBPS("Shaping must be betwen 8,000 bps and 10 gbps, inclusive."),
        BANDWIDTH_OR_SHAPE_COMMAND_IS_REQUIRED_TO_CONFIGURE_DBL("Bandwidth or shape command is required to configure DBL."),
        TIME_RANGE_NAME_MUST_BE_VALID("A time-range name must start with an alphabetic character and must not contain any quotes or spaces"),
        REQUIRE_SAME_USER_DEFINED_OFFSET("All user-defined offset values for overhead accounting must be the same");

        private String errorMessage;

        /**
         * Every constant must supply a message. A null one makes enum initialization fail, so no
         * constant of this type can be used.
         */
        Rule(String errorMessage) {
            if (errorMessage == null) {
                throw new IllegalArgumentException("errorMessage is null");
            }
            this.errorMessage = errorMessage;
        }

        /**
         * The name() fallback is only reached if errorMessage is null. The constructor rejects
         * null, so the constant's own message is returned.
         */
        public String getErrorMessage() {
            return (errorMessage != null) ? errorMessage : name();
        }
    }

    /*
     * RuleError
     */
    private static final class RuleError implements ValidationError {

        /**
         * Immutable after construction. source and rule are required, and errorMessage is an
         * optional detail that may be null.
         */
        private final EntityRef source;
        private final Rule rule;
        private final String errorMessage;

        /**
         * Null source or rule is rejected here so later code can rely on both. A null errorMessage
         * means the rule's message alone is reported.
         */
        public RuleError(EntityRef source, Rule rule, String errorMessage) {
            if (source == null) {
                throw new IllegalArgumentException("source is null");
            }
            if (rule == null) {
                throw new IllegalArgumentException("rule is null");
            }
            this.source = source;
            this.rule = rule;
            this.errorMessage = errorMessage;
        }

        @Override
        public EntityRef getSource() {
            return source;
        }

        @Override
        public String getErrorMessage() {
            // The detail follows the rule text after two spaces. For example, rule text "The ACL
            // ID is invalid." with detail "Must be 1-99." gives "The ACL ID is invalid.  Must be
            // 1-99.". With no detail, the rule text is returned unchanged.
            return rule.getErrorMessage() + ((errorMessage == null) ? "" : ("  " + errorMessage));
        }

        @Override public String toString() {
            return "RuleError[source=" + source + ",rule=" + rule + ",errorMessage=" + errorMessage + "]";
        }

        /**
         * Value equality over all three fields, so the same rule reported twice for the same
         * source and detail counts as one error in sets or when compared.
         */
        @Override public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RuleError)) {
                return false;
            }
            RuleError other = (RuleError) o;
            // Objects.equals treats two null details as equal. Only errorMessage can be null here,
            // because the constructor rejects null source and rule.
            return Objects.equals(source, other.source) &&
                    Objects.equals(rule, other.rule) &&
                    Objects.equals(errorMessage, other.errorMessage);
        }

        @Override public int hashCode() {
            // Hashes the same three fields equals compares, so equal errors always hash alike. A
            // null detail contributes 0.
            return Objects.hashCode(source) ^ Objects.hashCode(rule) ^ Objects.hashCode(errorMessage);
        }
    }

    /*
     * RuleBasedChangeValidator
     */

    private class RuleBasedChangeValidator extends AbstractContextChangeValidator {

        /**
         * Passes a new StructuralChangeValidator and the flag true to the base constructor. The
         * class is non-static, so every instance is bound to an enclosing RuleBasedValidator.
         */
        public RuleBasedChangeValidator() {
            super(new StructuralChangeValidator(), true);
        }


        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            AddNbarProtocolOp change,
                                                                            Context context) {
            // Checks run in a fixed order and return on the first failure, so the exception
            // reports only the first enabled rule that is broken.
            NbarProtocol protocol = change.getProtocol();
            NbarProtocol.Type type = protocol.getType();
            NbarProtocolEntry tcpSettings = protocol.getTcpSettings();
            NbarProtocolEntry udpSettings = protocol.getUdpSettings();

            if (ruleSet.contains(Rule.REQUIRE_VALID_NBAR_PROTOCOL_NAME)) {
                // The name validator is chosen per protocol type, so the same name can be valid
                // for one type and invalid for another.
                if (!entityValidator.getNbarProtocolNameValidator(type).validate(protocol.getName())) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            String.format("can't add nbar protocol of type %s with invalid name: %s", protocol.getType().name(), protocol.getName())));
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_ONE_ENTRY_FOR_USER_DEFINED_NBAR_PROTOCOL)) {
                if (type.equals(NbarProtocol.Type.USER_DEFINED)) {
                    // XOR of the two null checks means exactly one of TCP or UDP settings is set.
                    // Both null fails, and so do both present.
                    if (!((tcpSettings == null) ^ (udpSettings == null))) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                "can't add user-defined nbar protocol which doesn't have exactly one tcp or udp entry"));
                    }
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_ENTRY_FOR_REMAPPED_PORTS_FOR_USER_DEFINED_NBAR_PROTOCOL)) {
                if (type.equals(NbarProtocol.Type.USER_DEFINED)) {
                    // Remapped ports for a protocol need a definition of the same transport. For
                    // example, TCP remaps with only UDP settings are refused.
                    if (!protocol.getRemappedTcpPorts().isEmpty() && tcpSettings == null) {
                        return AnnotatedBoolean
                                .getFalse(new InvalidChangeException(
                                        "can't add user-defined nbar protocol with remapped tcp ports, but no tcp definition"));
                    }
                    if (!protocol.getRemappedUdpPorts().isEmpty() && udpSettings == null) {
                        return AnnotatedBoolean
                                .getFalse(new InvalidChangeException(
                                        "can't add user-defined nbar protocol with remapped udp ports, but no udp definition"));
                    }
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_NBAR_PROTOCOL_ENTRY)) {
                if (tcpSettings != null && !entityValidator.getNbarProtocolEntryValidator().validate(tcpSettings)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add nbar protocol with invalid tcp settings"));
                }
                if (udpSettings != null && !entityValidator.getNbarProtocolEntryValidator().validate(udpSettings)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add nbar protocol with invalid udp settings"));
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_NBAR_PROTOCOL_REMAPPED_PORTS)) {
                // The limit applies to every protocol type, not only user-defined ones. 16
                // remapped ports pass and 17 fail, counted separately for TCP and UDP.
                if (protocol.getRemappedTcpPorts().size() > MAX_NBAR_PROTOCOL_REMAPPED_PORTS) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add nbar protocol with more than 16 16 remapped tcp ports"));
                }
                if (protocol.getRemappedUdpPorts().size() > MAX_NBAR_PROTOCOL_REMAPPED_PORTS) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add nbar protocol with more than 16 16 remapped udp ports"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            ReplaceNbarProtocolOp change,
                                                                            Context context) {
            NbarProtocol protocol = change.getProtocol();
            NbarProtocol.Type type = protocol.getType();
            NbarProtocolEntry tcpSettings = protocol.getTcpSettings();
            NbarProtocolEntry udpSettings = protocol.getUdpSettings();
            // The protocol name must already exist in the model, since the old protocol's entries
            // are read from it without a null check.
            NbarProtocol oldProtocol = model.getNbarProtocol(protocol.getName());
            NbarProtocolEntry oldTcpSettings = oldProtocol.getTcpSettings();
            NbarProtocolEntry oldUdpSettings = oldProtocol.getUdpSettings();

            if (ruleSet.contains(Rule.REQUIRE_ONE_ENTRY_FOR_USER_DEFINED_NBAR_PROTOCOL)) {
                if (type.equals(NbarProtocol.Type.USER_DEFINED)) {
                    // A replace is held to the one-entry rule only when its TCP or UDP entry
                    // differs from the stored one. A stored protocol that already breaks the rule
                    // can be replaced with the same entries, so a replace never fails for an entry
                    // it leaves unchanged.
                    if ((!Objects.equals(oldTcpSettings, tcpSettings) || !Objects.equals(oldUdpSettings, udpSettings)) && !((tcpSettings == null) ^ (udpSettings == null))) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                "can't replace user-defined nbar protocol which doesn't have exactly one tcp or udp entry"));
                    }
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_ENTRY_FOR_REMAPPED_PORTS_FOR_USER_DEFINED_NBAR_PROTOCOL)) {
                if (type.equals(NbarProtocol.Type.USER_DEFINED)) {
                    if (!protocol.getRemappedTcpPorts().isEmpty() && tcpSettings == null) {
                        return AnnotatedBoolean
                                .getFalse(new InvalidChangeException(
                                        "can't replace user-defined nbar protocol with remapped tcp ports, but no tcp definition"));
                    }
                    if (!protocol.getRemappedUdpPorts().isEmpty() && udpSettings == null) {
                        return AnnotatedBoolean
                                .getFalse(new InvalidChangeException(
                                        "can't replace user-defined nbar protocol with remapped udp ports, but no udp definition"));
                    }
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_NBAR_PROTOCOL_ENTRY)) {
                // only entries that changed are validated again
                if (tcpSettings != null && !tcpSettings.equals(oldTcpSettings) && !entityValidator.getNbarProtocolEntryValidator().validate(tcpSettings)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't replace nbar protocol with invalid tcp settings"));
                }
                if (udpSettings != null && !udpSettings.equals(oldUdpSettings) && !entityValidator.getNbarProtocolEntryValidator().validate(udpSettings)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't replace nbar protocol with invalid udp settings"));
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_NBAR_PROTOCOL_REMAPPED_PORTS)) {
                if (protocol.getRemappedTcpPorts().size() > MAX_NBAR_PROTOCOL_REMAPPED_PORTS) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't replace nbar protocol with more than 16 16 remapped tcp ports"));
                }
                if (protocol.getRemappedUdpPorts().size() > MAX_NBAR_PROTOCOL_REMAPPED_PORTS) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't replace nbar protocol with more than 16 16 remapped udp ports"));
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            RemoveNbarProtocolOp change,
                                                                            Context context) {
            // Removing an NBAR protocol is always accepted by this validator.
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            AddAclOp change,
                                                                            Context context) {
            Acl acl = change.getAcl();

            if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_ID)) {
                if (!entityValidator.getAclIdValidator(acl.getType()).validate(acl.getId())) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add acl with invalid id"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            ReplaceAclOp change,
                                                                            Context context) {
            Acl newAcl = change.getAcl();
            String aclId = newAcl.getId();
            // The ACL id must already exist in the model; the old ACL is read without a null
            // check.
            Acl oldAcl = model.getAcl(aclId);
            // Id and rule compatibility are checked only when the ACL type changes. A replace that
            // keeps the type always passes here.
            if (!oldAcl.getType().equals(newAcl.getType())) {
                if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_ID)) {
                    // Rejects only when the new type refuses an id that the old type accepted. An
                    // id invalid under both types is let through, so changing the type never
                    // blocks on a problem the ACL already had.
                    if (!entityValidator.getAclIdValidator(newAcl.getType()).validate(aclId) && entityValidator.getAclIdValidator(oldAcl.getType()).validate(aclId)) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                "can't change acl type because acl id is not compatible"));
                    }
                }
                Validator<AclRule> oldRuleValidator = entityValidator.getAclRuleValidator(model.getIosVersion(), oldAcl.getType());
                Validator<AclRule> newRuleValidator = entityValidator.getAclRuleValidator(model.getIosVersion(), newAcl.getType());
                // Every existing rule of the ACL is checked against both types, and remarks are
                // skipped. The first incompatible rule stops the loop.
                for (AclCommand aclCommand : model.getAclCommands(aclId)) {
                    if (aclCommand instanceof AclRule) {
                        AclRule rule = (AclRule) aclCommand;
                        // Same reasoning as for the id: a rule fails the type change only if the
                        // old type accepted it and the new one does not. Rules already invalid
                        // under the old type are not held against the change.
                        if (!newRuleValidator.validate(rule) && oldRuleValidator.validate(rule)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                    "can't change acl type because rule is not compatible"));
                        }
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            AddAclCommandOp change,
                                                                            Context context) {
            AclCommand aclCommand = change.getAclCommand();
            // Only rules and remarks are checked. Any other command kind is accepted unchecked.
            if (aclCommand instanceof AclRule) {
                AclRule rule = (AclRule) aclCommand;
                // The ACL and IOS version are fetched only when at least one of the two
                // rule-related checks is enabled.
                if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_RULE) || ruleSet.contains(Rule.PROHIBIT_DUPLICATE_ACL_RULE)) {
                    Acl acl = change.getAcl();
                    IosVersion iosVersion = model.getIosVersion();
                    if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_RULE)) {
                        if (!entityValidator.getAclRuleValidator(iosVersion, acl.getType()).validate(rule)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                    String.format("can't add invalid acl rule: %s / %s", acl, rule)));
                        }
                    }
                    if (ruleSet.contains(Rule.PROHIBIT_DUPLICATE_ACL_RULE)) {
                        // Duplicates are found by equality against the ACL's current commands. A
                        // rule equal to an existing one is refused wherever it would be placed.
                        if (model.getAclCommands(acl.getId()).contains(rule)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                    String.format("can't add duplicate acl rule: %s / %s", acl, rule)));
                        }
                    }
                }
            } else if (aclCommand instanceof AclRemark) {
                AclRemark remark = (AclRemark) aclCommand;
                if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_REMARK)) {
                    if (!entityValidator.getAclRemarkTextValidator().validate(remark.getText())) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                "can't add invalid acl remark"));
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            InsertAclCommandOp change,
                                                                            Context context) {
            AclCommand aclCommand = change.getAclCommand();
            if (aclCommand instanceof AclRule) {
                if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_RULE) || ruleSet.contains(Rule.PROHIBIT_DUPLICATE_ACL_RULE)) {
                    String aclId = change.getAclId();
                    // Unlike the add case, which takes the ACL from the change, insert looks the
                    // ACL up by id. That ACL must already be in the model.
                    Acl acl = model.getAcl(aclId);
                    AclRule rule = (AclRule) aclCommand;
                    IosVersion iosVersion = model.getIosVersion();
                    if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_RULE)) {
                        if (!entityValidator.getAclRuleValidator(iosVersion, acl.getType()).validate(rule)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                    "can't add invalid acl rule"));
                        }
                    }
                    if (ruleSet.contains(Rule.PROHIBIT_DUPLICATE_ACL_RULE)) {
                        if (model.getAclCommands(aclId).contains(rule)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                    "can't add duplicate acl rule"));
                        }
                    }
                }
            } else if (aclCommand instanceof AclRemark) {
                AclRemark remark = (AclRemark) aclCommand;
                if (ruleSet.contains(Rule.REQUIRE_VALID_ACL_REMARK)) {
                    if (!entityValidator.getAclRemarkTextValidator().validate(remark.getText())) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                "can't add invalid acl remark"));
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                                                                            AddInterfaceOp change,
                                                                            Context context) {
            Interface interface_ = change.getInterface();
            if (ruleSet.contains(Rule.REQUIRE_VALID_INTERFACE_NAME)) {
                if (!entityValidator.getInterfaceNameValidator().validate(interface_.getName())) {
                    return AnnotatedBoolean
                            .getFalse(new InvalidChangeException("can't add interface with invalid name"));
                }
            }
            if (ruleSet.contains(Rule.PROHIBIT_PRECLASSIFY_ON_NON_TUNNEL_AND_VIRTUAL_TEMPLATE_INTERFACE)) {
                // Preclassify is allowed on tunnels and on interfaces whose name starts with the
                // exact, case-sensitive prefix "Virtual-Template". All others are refused.
                if (interface_.isPreclassify() && !interface_.isTunnel() && !interface_.getName().startsWith("Virtual-Template")) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException(
                            "can't add pre-classify on a non tunnel or virtual-template interface"));
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplaceInterfaceOp change, Context context)
        {
            Interface newInterface = change.getInterface();

            // The old interface is looked up by the new interface's name; if none exists, the next
            // call throws NullPointerException.
            Interface oldInterface = model.getInterface(newInterface.getName());

            String interfaceName = newInterface.getName();

            oldInterface.isSubinterface();
            newInterface.isSubinterface();

            boolean oldTunnel = oldInterface.isTunnel();
            boolean newTunnel = newInterface.isTunnel();

            boolean oldMultilink = oldInterface.isMultilink();
            boolean newMultilink = newInterface.isMultilink();

            boolean oldPreclassify = oldInterface.isPreclassify();
            boolean newPreclassify = newInterface.isPreclassify();

            // Fires only when the preclassify or tunnel flag changes and the result is preclassify
            // on a non-tunnel interface whose name does not start with "Virtual-Template". An
            // unchanged config is not rejected.
            if ((oldPreclassify != newPreclassify || oldTunnel != newTunnel) &&
                    newPreclassify &&
                    !newTunnel &&
                    !newInterface.getName().startsWith("Virtual-Template") &&
                    ruleSet.contains(Rule.PROHIBIT_PRECLASSIFY_ON_NON_TUNNEL_AND_VIRTUAL_TEMPLATE_INTERFACE))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't have pre-classify on non-tunnel and virtual-template interface"));
            }

            // Catches the interface losing multilink status while a ppp multilink is still
            // configured on it.
            if (ruleSet.contains(Rule.PROHIBIT_PPP_MULTILINK_ON_NON_MULTILINK_INTERFACE) &&
                    oldMultilink &&
                    !newMultilink &&
                    model.getPppMultilink(newInterface.getName()) != null)
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't have ppp-multilink on non-multilink interface"));
            }

            if (ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH))
            {
                // Collects the nestings under every service policy attached to this interface,
                // since any of them may shape against the interface speed.
                Set<Nesting> nestings = new HashSet<Nesting>();

                for (ServicePolicy<?> servicePolicy : model.getServicePolicies())
                {
                    if (getInterfaceNamesForServicePolicy(model, servicePolicy).contains(interfaceName))
                    {
                        nestings.addAll(model.getNestingsForParent(servicePolicy.getPolicyName()));
                    }
                }

                // Speed is scaled by 1000, e.g. 1544 becomes 1,544,000 bps. The L suffix keeps the
                // product in long arithmetic.
                long oldInterfaceBps = oldInterface.getSpeed() * 1000L;
                long newInterfaceBps = newInterface.getSpeed() * 1000L;

                for (Nesting nesting : nestings)
                {
                    // Only nestings whose parent mapping has shaping are checked.
                    Shaping shaping = model.getShaping(nesting.getMapping());

                    if (shaping != null)
                    {
                        List<Mapping> nestedMappings = model.getMappingsForPolicy(nesting.getChildPolicyName());

                        long cbqPercentRates = QueueingUtils.getCbqPercentRates(model, nestedMappings);
                        long pqPercentRates = QueueingUtils.getPqPercentRates(model, nestedMappings);
                        long cbqKbpsRates = QueueingUtils.getCbqKbpsRates(model, nestedMappings);
                        long pqKbpsRates = QueueingUtils.getPqKbpsRates(model, nestedMappings);

                        long oldShapedBps;
                        long newShapedBps;

                        switch (shaping.getRateUnit())
                        {
                            // A bps shaping rate is absolute, so old and new shaped rates are
                            // equal and only the percent reservations below can differ.
                            case BPS:
                                oldShapedBps = shaping.getRate();
                                newShapedBps = shaping.getRate();
                                break;

                            // A percent shaping rate scales with interface speed, so only this
                            // unit can turn a speed change into oversubscription. For example,
                            // 10,000 kbps at 50% gives 5,000,000 bps; integer division truncates.
                            case PERCENT:
                                oldShapedBps = oldInterfaceBps * shaping.getRate() / 100;
                                newShapedBps = newInterfaceBps * shaping.getRate() / 100;
                                break;

                            // Any other unit aborts validation with an exception instead of
                            // returning a failed result.
                            default:
                                throw new RuntimeException("unsupported shaping rate unit: " + shaping.getRateUnit());
                        }

                        // Kbps reservations are converted to bps; percent reservations are taken
                        // of the shaped rate, not the interface speed. For example, 512 kbps plus
                        // 30% of 5,000,000 bps gives 512,000 + 1,500,000 = 2,012,000 bps.
                        long oldQueueingBps = (cbqKbpsRates + pqKbpsRates) * 1000 +
                                (cbqPercentRates + pqPercentRates) * oldShapedBps / 100;

                        long newQueueingBps = (cbqKbpsRates + pqKbpsRates) * 1000 +
                                (cbqPercentRates + pqPercentRates) * newShapedBps / 100;

                        // Rejects only a change that newly oversubscribes the shaped rate. A
                        // nesting already over its shaped rate before the change stays accepted,
                        // so existing configs are never blocked by it.
                        if ((oldQueueingBps <= oldShapedBps) && (newQueueingBps > newShapedBps))
                        {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't reduce interface speed to a value which causes the allocated bandwidth below a service policy with shaping to exceed the shaped bandwidth"));
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangePppMultilinkOp change, Context context)
        {
            PppMultilink oldPppMultilink = model.getPppMultilink(change.getInterfaceName());

            PppMultilink newPppMultilink = change.getPppMultilink();

            Interface interfac = model.getInterface(change.getInterfaceName());

            if (newPppMultilink != null)
            {
                if (ruleSet.contains(Rule.REQUIRE_VALID_PPP_MULTILINK))
                {
                    // A null fragment delay skips validation, so only a set delay can fail.
                    Integer fragmentDelay = newPppMultilink.getFragmentDelay();

                    if (fragmentDelay != null)
                    {
                        if (!entityValidator.getPppMultilinkFragmentDelayValidator().validate(fragmentDelay))
                        {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set ppp multilink with invalid fragment delay"));
                        }
                    }
                }
            }

            if (ruleSet.contains(Rule.PROHIBIT_PPP_MULTILINK_ON_NON_MULTILINK_INTERFACE))
            {
                // Only adding a ppp multilink where none existed is blocked. Replacing or removing
                // an existing one passes even on a non-multilink interface.
                if (!interfac.isMultilink() && oldPppMultilink == null && newPppMultilink != null)
                {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add ppp-multilink to non-multilink interface"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeFrameRelayOp change, Context context)
        {
            String interfaceName = change.getInterfaceName();

            FrameRelay frameRelay = change.getFrameRelay();

            if (frameRelay != null)
            {
                if (ruleSet.contains(Rule.REQUIRE_VALID_FRAME_RELAY))
                {
                    // The dlci is checked only when a frame relay is being set; removing it (null)
                    // passes.
                    if (!entityValidator.getFrameRelayDlciValidator().validate(frameRelay.getDlci()))
                    {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set frame relay with invalid dlci value"));
                    }
                }
            }

            if (frameRelay != null && ruleSet.contains(Rule.PROHIBIT_INTERFACE_SERVICE_POLICY_AND_FRAME_RELAY_SERVICE_POLICY_TOGETHER))
            {
                String mapClassName = frameRelay.getMapClassName();

                if (mapClassName != null)
                {
                    FrameRelay oldFrameRelay = model.getFrameRelay(interfaceName);

                    String oldMapClassName = oldFrameRelay != null ? oldFrameRelay.getMapClassName() : null;

                    // A null old map class never equals the new name, so newly attaching a map
                    // class is checked too. Keeping the same map class skips the check.
                    if (!mapClassName.equals(oldMapClassName))
                    {
                        // Rejects when the interface and the map class both carry a service policy
                        // in the same direction; opposite directions are allowed.
                        for (InterfaceDirection dir : InterfaceDirection.values())
                        {
                            if (model.hasServicePolicyForServicePort(new InterfaceServicePort(interfaceName, dir)) &&
                                    model.hasServicePolicyForServicePort(new FrameRelayServicePort(mapClassName, dir)))
                            {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add frame relay map class to interface:  the map class has a service policy in the same direction as a service policy which exists on the interface"));
                            }
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddPolicyOp change, Context context)
        {
            Policy policy = change.getPolicy();

            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) && policy.isHasUnknownElement())
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add policy with unknown elements"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_POLICY_NAME) && !entityValidator.getPolicyNameValidator().validate(policy.getName()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add policy with invalid name"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_POLICY_DESCRIPTION) && !entityValidator.getPolicyDescriptionValidator().validate(policy.getDescription()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add policy with invalid description"));
            }

            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS_MAPPING))
            {
                // A QoS policy must be followed immediately by adding its class-default mapping;
                // the expected op is built and compared with the next change in the context.
                // Policies of other types pass regardless.
                if (!opFactory.makeAddMappingOp(policy.getName(), "class-default", policy.getType()).equals(getNextSimpleChange(context)) &&
                        policy.getType() == PolicyMapType.QOS)
                {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add policy without subsequently adding default class mapping"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplacePolicyOp change, Context context)
        {
            Policy policy = change.getPolicy();

            // Unlike adding, replacing a policy checks neither its name nor a following
            // class-default mapping.
            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) && policy.isHasUnknownElement())
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown elements to policy"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_POLICY_DESCRIPTION) && !entityValidator.getPolicyDescriptionValidator().validate(policy.getDescription()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid description on policy"));
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RenamePolicyOp change, Context context)
        {
            if (ruleSet.contains(Rule.REQUIRE_VALID_POLICY_NAME) && !entityValidator.getPolicyNameValidator().validate(change.getNewName()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't rename policy to invalid name"));
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddClassOp change, Context context)
        {
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = change.getClazz();

            MatchInfo mo = clazz.getMatchOperator();

            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) && clazz.isHasUnknownElement())
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add class with unknown elements"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_NAME) && !entityValidator.getClassNameValidator().validate(clazz.getName()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add class with invalid name"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_DESCRIPTION) && !entityValidator.getClassDescriptionValidator().validate(clazz.getDescription()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add class with invalid description"));
            }

            // Only MATCH_ALL and MATCH_ANY are accepted; a null operator fails because equals is
            // called on the constants.
            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_MATCH_OPERATOR) && !MatchInfo.MATCH_ALL.equals(mo) && !MatchInfo.MATCH_ANY.equals(mo))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add class with invalid match operator"));
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplaceClassOp change, Context context)
        {
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = change.getClazz();

            MatchInfo mo = clazz.getMatchOperator();

            // Unlike adding, replacing a class does not validate its name.
            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) && clazz.isHasUnknownElement())
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown elements to class"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_DESCRIPTION) && !entityValidator.getClassDescriptionValidator().validate(clazz.getDescription()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid description on class"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_MATCH_OPERATOR) && !MatchInfo.MATCH_ALL.equals(mo) && !MatchInfo.MATCH_ANY.equals(mo))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid match operator on class"));
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveClassOp change, Context context)
        {
            String className = change.getClassName();

            // The comparison is exact and case-sensitive.
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS) && className.equals("class-default"))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove default class"));
            }

            if (ruleSet.contains(Rule.REQUIRE_CLASS_FOR_CLASS_MATCH))
            {
                // Scans the match statements of every class; the first class match that names the
                // removed class blocks the removal.
                for (String className2 : model.getClassNames())
                {
                    for (MatchStatement match : model.getMatchStatements(className2))
                    {
                        if (match instanceof ClassMatch)
                        {
                            if (((ClassMatch) match).getClassName().equals(className))
                            {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove class because a class match statement refers to it"));
                            }
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RenameClassOp change, Context context)
        {
            // Only renaming away from class-default is blocked here; renaming another class to
            // that name is left to the name validator.
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS) && change.getOldName().equals("class-default"))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't rename default class"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_CLASS_NAME) && !entityValidator.getClassNameValidator().validate(change.getNewName()))
            {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't rename class to invalid name"));
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddFlowTopTalkersOp change, Context context)
        {
            if (ruleSet.contains(Rule.PROHIBIT_MULTIPLE_INSTANCES_FLOW_TOP_TALKERS))
            {
                // At most one ip flow-top-talkers may exist, so adding a second is rejected.
                if (model.hasIpFlowTopTalkers())
                {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("an ip flow-top-talkers is already configured on model"));
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_NUM_TOP_TALKERS))
            {
                // Accepts 0 through 200 inclusive.
                if (change.getIpFlowTopTalkers().getNumTopTalkers() < 0 || change.getIpFlowTopTalkers().getNumTopTalkers() > 200)
                {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add ip flow-top-talkers feature without valid number of top talkers flows"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }


        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveFlowTopTalkersOp change, Context context) {
            // Any existing flow-top-talkers match blocks removal, whichever instance it refers to.
            if (ruleSet.contains(Rule.REQUIRE_FLOW_TOP_TALKERS_FOR_MATCH) && model.getFlowTopTalkersMatches().size() != 0 ) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove flow-top-talkers instance because a match statement refers to it"));
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddFlowTopTalkersMatchOp change, Context context) {
            if (ruleSet.contains(Rule.REQUIRE_VALID_FLOW_TOP_TALKERS) && !model.hasIpFlowTopTalkers()) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add flow-top-talkers matches without valid instance of"
                        + "flow-top-talkers"));
            }
            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS)) {
                // Unknown flow-top-talkers matches are refused only when this rule is in the set;
                // otherwise they are accepted.
                if (change.getMatch() instanceof UnknownFlowTopTalkersMatch) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown flow-top-talkers match statements"));
                }
            }
            return AnnotatedBoolean.getTrue();
        }


        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddMappingOp change, Context context) {
            final Mapping mapping = change.getMapping();
            final String policyName = mapping.getPolicyName();
            final String className = mapping.getClassName();
            final int count = model.getMappingCountForPolicy(policyName);

            // The default mapping of the same policy is built only so it can be compared by equals
            // and looked up by index.
            final Mapping defaultMapping = new Mapping(policyName, "class-default");
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS_MAPPING_LAST)) {
                if (!mapping.equals(defaultMapping) && model.hasMapping(defaultMapping)) {
                    // An add is judged as if the mapping lands at index count, so it is refused
                    // only when class-default currently sits last, at count-1. Adding
                    // class-default itself is never blocked here.
                    if (model.indexOfMapping(defaultMapping) == count-1) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add mapping after default mapping"));
                    }
                }
            }

            // Any COS match in the mapped class, together with any non-subinterface interface on a
            // service policy of an ancestor policy, rejects the add.
            if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY)) {
                // search for COS match statements in mapping's class
                boolean hasCosMatch = false;
                for (MatchStatement match : model.getMatchStatements(className)) {
                    if (match instanceof CosMatch) {
                        hasCosMatch = true;
                        break;
                    }
                }

                if (hasCosMatch) {
                    // for all service-policies in all ancestor policies, check that their interfaces are subinterfaces
                    for (String ancPolicyName : model.getNestedAncestorPoliciesForPolicy(policyName)) {
                        for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(ancPolicyName)) {
                            for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
                                if (!model.getInterface(interfaceName).isSubinterface()) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add mapping: would join a non-subinterface service policy to a COS match statement"));
                                }
                            }
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, InsertMappingOp change, Context context) {
            final Mapping mapping = change.getMapping();
            final String policyName = mapping.getPolicyName();
            final String className = mapping.getClassName();
            final int index = change.getIndex();
            final int count = model.getMappingCountForPolicy(policyName);

            final Mapping defaultMapping = new Mapping(policyName, "class-default");
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS_MAPPING_LAST)) {
                if (mapping.equals(defaultMapping)) {
                    // Insert positions run from 0 to count, so the end of the list is index count.
                    // Any other index would leave a mapping after class-default.
                    if (index != count) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert default mapping to a position other than last"));
                    }
                }
                else {
                    if (index == count && model.hasMapping(defaultMapping)) {
                        if (model.indexOfMapping(defaultMapping) == count-1) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert mapping after default mapping"));
                        }
                    }
                }
            }

            // This is the same COS and subinterface test as for an added mapping, applied to an
            // inserted one.
            if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY)) {
                // search for COS match statements in mapping's class
                boolean hasCosMatch = false;
                for (MatchStatement match : model.getMatchStatements(className)) {
                    if (match instanceof CosMatch) {
                        hasCosMatch = true;
                        break;
                    }
                }

                if (hasCosMatch) {
                    // for all service-policies in all ancestor policies, check that their interfaces are subinterfaces
                    for (String ancPolicyName : model.getNestedAncestorPoliciesForPolicy(policyName)) {
                        for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(ancPolicyName)) {
                            for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
                                if (!model.getInterface(interfaceName).isSubinterface()) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add mapping: would join a non-subinterface service policy to a COS match statement"));
                                }
                            }
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, MoveMappingOp change, Context context) {
            final Mapping mapping = change.getMapping();
            final String policyName = mapping.getPolicyName();
            final int index = change.getIndex();
            final int count = model.getMappingCountForPolicy(policyName);

            final Mapping defaultMapping = new Mapping(policyName, "class-default");
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS_MAPPING_LAST)) {
                if (mapping.equals(defaultMapping)) {
                    // A move targets a position among the existing mappings, so the last position
                    // is count-1, not count as for insert.
                    if (index != count-1) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't move default mapping to a position other than last"));
                    }
                }
                else {
                    // A non-default mapping moved to the last slot would land after class-default
                    // when class-default is currently last.
                    if (index == count - 1 && model.hasMapping(defaultMapping)) {
                        if (model.indexOfMapping(defaultMapping) == count-1) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't move mapping to after default mapping"));
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveMappingOp change, Context context) {
            final Mapping mapping = change.getMapping();
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS_MAPPING)
                    && mapping.getClassName().equals("class-default")
                    && !opFactory.makeRemovePolicyOp(mapping.getPolicyName()).equals(getNextSimpleChange(context))) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove default mapping without subsequently removing its policy"));
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddNestingOp change, Context context) {
            final Nesting nesting = change.getNesting();
            final Drop drop = model.getDrop(nesting.getMapping());

            // A nesting that already exists is reported valid before any rule runs, so re-adding
            // it never fails. The drop lookup above is only used further down.
            if (model.hasNesting(nesting)) {
                return AnnotatedBoolean.getTrue();
            }

            if (ruleSet.contains(Rule.LIMIT_ONE_NESTING_PER_MAPPING)) {
                int number = model.getNestingCountForMapping(nesting.getMapping());
                if (number>0) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting to a mapping which already contains a nesting"));
                }
            }

            // The drop is looked up before the early return but is only tested here, after the
            // one-nesting-per-mapping rule.
            if (drop!=null && ruleSet.contains(Rule.PROHIBIT_CHILD_POLICY_ON_CLASS_WITH_DROP)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting to a mapping which already contains a drop action"));
            }

            if (ruleSet.contains(Rule.CANNOT_ADD_CHILD_POLICY_TO_PARENT_POLICY_OF_DIFFERENT_TYPE)) {
                if (model.getPolicy(nesting.getChildPolicyName()).getType() != model.getPolicy(nesting.getParentPolicyName()).getType()) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting where the parent and child policies are different types"));
                }
            }

            if (ruleSet.contains(Rule.LIMIT_NESTING_TO_THREE_LEVELS)) {
                //ensure that we don't have more than three levels of nested policies
                int levelsAbove = model.getNestingLevelsAbovePolicy(nesting.getParentPolicyName());
                int levelsBelow = model.getNestingLevelsBelowPolicy(nesting.getChildPolicyName());

                // The new nesting itself joins two levels, parent and child, so at most one more
                // level may sit above the parent or below the child. With 1 above and 0 below
                // there are three levels, which is allowed. With 1 above and 1 below there would
                // be four, which is refused.
                if (levelsAbove + levelsBelow > 1) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("Can't add nesting which causes nested policies to exceed three levels"));
                }
            }

            // When device capabilities are null, HQF is treated as unsupported, so this rule
            // applies.
            if (ruleSet.contains(Rule.PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY)) {
                // only applies when the hierarchical queueing framework is not supported
                if (model.getDeviceCapabilities() == null || !model.getDeviceCapabilities().isHqfSupported()) {
                    // we will check service-policies to the PARENT of the nested change
                    boolean ancestorServicePolicy = false;
                    // Only service policies above the parent count here; the child's own subtree
                    // is what gets searched for shaping below.
                    for (String ancPolicyName : model.getNestedAncestorPoliciesForPolicy(nesting.getParentPolicyName())) {
                        if (model.isPolicyServicePolicy(ancPolicyName)) {
                            ancestorServicePolicy = true;
                            break;
                        }
                    }

                    if (ancestorServicePolicy) {
                        // check descendant policies of CHILD policy
                        for (String descendant : model.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
                            for (Mapping mapping : model.getMappingsForPolicy(descendant)) {
                                if (model.getShaping(mapping) != null) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting: would join a service policy to a descendant policy with shaping"));
                                }
                            }
                        }
                    }
                }
            }

            if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY)) {
                // check service-policies to the PARENT of the nested change
                boolean ancestorNonSubinterfaceServicePolicy = false;
                // The first non-subinterface interface found on any service policy of any ancestor
                // ends all three loops. One such interface is enough to forbid COS matches below.
                for (String ancPolicyName : model.getNestedAncestorPoliciesForPolicy(nesting.getParentPolicyName())) {
                    for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(ancPolicyName)) {
                        // check its interfaces
                        for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
                            if (!model.getInterface(interfaceName).isSubinterface()) {
                                ancestorNonSubinterfaceServicePolicy = true;
                                break;
                            }
                        }
                        if (ancestorNonSubinterfaceServicePolicy) {
                            break;
                        }
                    }
                    if (ancestorNonSubinterfaceServicePolicy) {
                        break;
                    }
                }

                if (ancestorNonSubinterfaceServicePolicy) {
                    Set<String> classNames = new HashSet<String>();

                    // check descendant policies of CHILD policy
                    for (String descPolicyName : model.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
                        for (Mapping mapping : model.getMappingsForPolicy(descPolicyName)) {
                            // add returns false for a class already seen, so a class mapped into
                            // several descendant policies has its match statements scanned only
                            // once.
                            if (classNames.add(mapping.getClassName())) {
                                // check if class contains a COS match
                                for (MatchStatement match : model.getMatchStatements(mapping.getClassName())) {
                                    if (match instanceof CosMatch) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting: would join a non-subinterface service policy to a COS match statement"));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // check bandwidth allocations for shaping
            Shaping shaping;
            // shaping is assigned only when the first two conditions hold, because &&
            // short-circuits. The switch below relies on that, since it runs only inside this
            // branch.
            if (ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH)
                    && model.isPolicyServicePolicy(nesting.getParentPolicyName())   //if the parent is a service policy
                    &&  (shaping = model.getShaping(nesting.getMapping())) != null) {   //and the nesting's mapping has shaping

                // get list of all mappings in nested policy
                List<Mapping> nestedMappings = model.getMappingsForPolicy(nesting.getChildPolicyName());
                // Tally CBQ and PQ bitrates in percentages and Kbps separately
                long cbqPercentRates = QueueingUtils.getCbqPercentRates(model, nestedMappings);
                long pqPercentRates = QueueingUtils.getPqPercentRates(model, nestedMappings);
                long cbqKbpsRates = QueueingUtils.getCbqKbpsRates(model, nestedMappings);
                long pqKbpsRates = QueueingUtils.getPqKbpsRates(model, nestedMappings);

                // ensure that the sum of queueing+priority rates doesn't exceed that of the matching service-policy
                // check all interfaces in the parent policy's service policy (should only be one, but who knows)
                for (String interfaceName : model.getServicePolicyInterfaceNamesForPolicy(nesting.getParentPolicyName())) {
                    // convert interface speed to bps
                    long interfaceBps = model.getInterface(interfaceName).getSpeed() * 1000L;

                    long shapedBps;
                    // if mapping has shaping, use its bitrate
                    switch (shaping.getRateUnit()) {
                        case BPS:
                            shapedBps = shaping.getRate();
                            break;
                        case PERCENT:
                            // The multiply comes before the divide so integer division does not
                            // truncate. An interface speed of 10,000 (scaled by 1000 to 10,000,000
                            // bps) at 25% gives 2,500,000 bps.
                            long rate_percent = shaping.getRate();
                            // convert percentage to bps
                            shapedBps = (interfaceBps * rate_percent /100);
                            break;
                        default:
                            // An unknown shaping unit throws instead of returning false, so the
                            // caller gets an exception rather than a rejected change.
                            throw new RuntimeException("unsupported shaping rate unit: " + shaping.getRateUnit());
                    }

                    // Kbps totals are scaled by 1000 to bps, and percent totals are taken from the
                    // shaped rate, not the interface rate. For example, CBQ 200 Kbps plus PQ 100
                    // Kbps gives 300,000 bps. CBQ 20% plus PQ 10% of a 1,000,000 bps shape gives
                    // another 300,000 bps. The 600,000 bps total is within the shape, so the check
                    // passes.
                    long queueingBps = ((cbqKbpsRates + pqKbpsRates) * 1000) + ((cbqPercentRates + pqPercentRates)*shapedBps /100);

                    // Each interface of the parent's service policy is checked on its own, and the
                    // first one whose shaped rate is exceeded rejects the change.
                    if (queueingBps > shapedBps) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy to a service policy with shaping, because the nested policy's allocated bandwidth exceeds the shaped bandwidth"));
                    }
                }
            }

            //check mappings in child policy if they cause an invalid configuration with HQF
            if (model.getDeviceCapabilities() != null && model.getDeviceCapabilities().isHqfSupported()) {
                // Every mapping of the nesting's class is checked against the queueing and shaping
                // of the parent mapping.
                final List<Mapping> childMappings = model.getMappingsForClass(nesting.getClassName());
                for (Mapping mapping : childMappings) {
                    Shaping childShaping = model.getShaping(mapping);
                    for (Queueing childQueueing : model.getQueueings(mapping)) {
                        // Queueing types other than CBQ or PQ stay false, so the percent-remaining
                        // rule below never fires for them.
                        boolean childQueueingIsKbpsOrPercent = false;
                        if (childQueueing instanceof ClassBasedQueueing) {
                            ClassBasedQueueing.RateUnit unit = ((ClassBasedQueueing)childQueueing).getRateUnit();
                            childQueueingIsKbpsOrPercent = (unit == ClassBasedQueueing.RateUnit.KBPS || unit == ClassBasedQueueing.RateUnit.PERCENT);
                        } else if (childQueueing instanceof PriorityQueueing) {
                            PriorityQueueing.RateUnit unit = ((PriorityQueueing)childQueueing).getRateUnit();
                            childQueueingIsKbpsOrPercent = (unit == PriorityQueueing.RateUnit.KBPS || unit == PriorityQueueing.RateUnit.PERCENT);
                        }
                        //Cannot nest a queueing action in policy without queueing action in parent policy
                        final Shaping ancestorShaping = model.getShaping(nesting.getMapping());
                        // This test depends only on the parent mapping, so it gives the same
                        // result for every child queueing. It rejects on the first child mapping
                        // that has any queueing.
                        if (model.getQueueings(nesting.getMapping()).isEmpty() && ancestorShaping == null) {
                            if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF)) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because nested policy has queueing but parent policy has no queueing"));
                            }
                        }

                        for (Queueing ancestorQueueing : model.getQueueings(nesting.getMapping())) {
                            if (ancestorQueueing instanceof PriorityQueueing) {
                                if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_UNDER_PRIORITY_QUEUEING_FOR_HQF)) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because parent policy has priority queueing and nested policy has queueing"));
                                }
                            }
                            if (ancestorQueueing instanceof ClassBasedQueueing) {
                                // Only a percent-remaining parent combined with a Kbps or percent
                                // child is refused. Other CBQ units in the parent pass.
                                if (((ClassBasedQueueing)ancestorQueueing).getRateUnit() == ClassBasedQueueing.RateUnit.PERCENT_REMAINING
                                        && childQueueingIsKbpsOrPercent
                                        && ruleSet.contains(Rule.PROHIBIT_PERCENT_OR_KBPS_QUEUEING_UNDER_PERCENT_REMAINING_FOR_HQF)) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because parent policy has percent remaining rate queueing and nested policy has Kbps or percent rate queueing"));
                                }
                            }
                        }
                    }
                    // Child shaping, even with no child queueing, also needs queueing or shaping
                    // on the parent mapping. This is governed by its own rule.
                    if (childShaping != null) {
                        final Shaping ancestorShaping = model.getShaping(nesting.getMapping());
                        if (model.getQueueings(nesting.getMapping()).isEmpty() && ancestorShaping == null) {
                            if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_SHAPING_FOR_HQF)) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because nested policy has queueing but parent policy has no queueing"));
                            }
                        }
                    }
                }

                //Cannot nest a queueing action to a parent policy with insufficient BW
                //case BW in parent policy < BW in nested queueings
                if (ruleSet.contains(Rule.REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF)) {
                    // The bandwidth and kbps-conversion checks run once, after all child mappings
                    // pass, and only on devices that report HQF support.
                    if (!checkSufficientBandwidthAllocationForNestedPolicy(model, nesting.getParentPolicyName())) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because parent policy has service policy with insufficient bandwidth for queues in nested policy"));
                    }
                }

                //case Value in nested queueing on device must be integer
                //that is, kbps value in nested = percent from parent is correct.
                if (ruleSet.contains(Rule.REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF)) {
                    if (!checkValidKbpsForPercentForNestedPolicy(model, nesting.getParentPolicyName())) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because percent rate queueing converts to an invalid kbps rate"));
                    }
                }
            }

            // We've passed all of the other checks - this usage is valid.
            return AnnotatedBoolean.getTrue();
        }

        /**
         * Vetoes removing a nesting only when the shaping it supplies is still needed by a nested
         * queueing on a non-HQF device.
         */
        @Override
            protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                    RemoveNestingOp change, AbstractContextChangeValidator.Context context) {
                Nesting nesting = change.getNesting();

                // A nesting absent from the model removes nothing, so the change is accepted.
                if (!model.hasNesting(nesting)) {
                    return AnnotatedBoolean.getTrue();
                }

                if (ruleSet.contains(Rule.REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING)) {
                    // HQF devices skip this rule entirely. Returning here is safe only because no
                    // other rule follows in this method.
                    if (model.getDeviceCapabilities() != null && model.getDeviceCapabilities().isHqfSupported()) {
                        // Not a requirement for hqf devices
                        return AnnotatedBoolean.getTrue();
                    }
                    // This collects descendants of the removed nesting's child policy where at
                    // least one mapping has a queueing. Only these can lose a required ancestor
                    // shaping.
                    Set<String> descPoliciesWithQueueing = new HashSet<>();
                    for (String descPolicy : model.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
                        boolean hasQueueing = false;
                        for (Mapping descMapping : model.getMappingsForPolicy(descPolicy)) {
                            if (!model.getQueueings(descMapping).isEmpty()) {
                                hasQueueing = true;
                                break;
                            }
                        }
                        if (hasQueueing) {
                            descPoliciesWithQueueing.add(descPolicy);
                        }
                    }
                    // This drops descendants that already have no shaping ancestor. Only those
                    // this removal could newly orphan are rechecked below.
                    Iterator<String> iter = descPoliciesWithQueueing.iterator();
                    while (iter.hasNext()) {
                        String descPolicy = iter.next();
                        boolean hasShaping = false;
                        for (Mapping ancestorMapping : model.getNestedAncestorMappingsForPolicy(descPolicy)) {
                            if (model.getShaping(ancestorMapping) != null) {
                                hasShaping = true;
                                break;
                            }
                        }
                        if (!hasShaping) {
                            iter.remove();
                        }
                    }
                    if (!descPoliciesWithQueueing.isEmpty()) {
                        // Removal is rejected only when it breaks a requirement that the current
                        // model meets. The model after removal is compared against the current
                        // one, so descendants that already lack ancestor shaping never cause a
                        // rejection here.
                        ConfigModel newModel = model.removeNesting(nesting);
                        for (String descPolicy : descPoliciesWithQueueing) {
                            boolean hasShaping = false;
                            for (Mapping ancestorMapping : newModel.getNestedAncestorMappingsForPolicy(descPolicy)) {
                                if (newModel.getShaping(ancestorMapping) != null) {
                                    hasShaping = true;
                                    break;
                                }
                            }
                            if (!hasShaping) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove nesting: it joins a nested queueing to its required ancestor shaping"));
                            }
                        }
                    }
                }

                return AnnotatedBoolean.getTrue();
            }

            /**
             * Enabled rules are tested in the order written, and the first violation returns with
             * its own message. A rule absent from ruleSet is never evaluated.
             */
            @Override
            protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                    AddServicePolicyOp change, AbstractContextChangeValidator.Context context) {

                ServicePolicy<?> sp = change.getServicePolicy();
                InterfaceDirection direction = sp.getInterfaceDirection();
                String policyName = sp.getPolicyName();

                // Port types not listed in the switch pass this rule unchecked.
                if (ruleSet.contains(Rule.PROHIBIT_INTERFACE_SERVICE_POLICY_AND_FRAME_RELAY_SERVICE_POLICY_TOGETHER)) {
                    switch (sp.getType()) {
                        case INTERFACE:
                            String interfaceName = ((InterfaceServicePort) sp.getServicePort()).getName();
                            FrameRelay frameRelay = model.getFrameRelay(interfaceName);
                            String mapClassName;
                            // The assignment inside the condition runs only when frameRelay is
                            // non-null. mapClassName is read only after it is proven non-null.
                            if (frameRelay != null &&
                                    (mapClassName = frameRelay.getMapClassName()) != null &&
                                    model.hasServicePolicyForServicePort(new FrameRelayServicePort(mapClassName, direction))) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add interface service policy: a frame "
                                        + "relay service policy already exists for the same interface and direction"
                                        + sp.getPolicyName() + ", " + interfaceName + ", " + direction));
                            }
                            break;
                        case FRAME_RELAY:
                            FrameRelayServicePort frsp = (FrameRelayServicePort) sp.getServicePort();
                            for (String name : model.getInterfaceNamesForFrameRelayMapClass(frsp.getMapClassName())) {
                                if (model.hasServicePolicyForServicePort(new InterfaceServicePort(name, direction))) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add frame relay service policy: an interface "
                                            + "service policy already exists for the same interface and direction. "
                                            + sp.getPolicyName() + ", " + name + ", " + direction));
                                }
                            }
                            break;
                    }
                }

                if (ruleSet.contains(Rule.PROHIBIT_INTERFACE_SERVICE_POLICY_AND_DMVPN_SERVICE_POLICY_TOGETHER)) {
                    switch (sp.getType()) {
                        case INTERFACE:
                            String interfaceName = ((InterfaceServicePort) sp.getServicePort()).getName();
                            List<String> nhrpGroups = model.getNhrpInterfaceGroups(interfaceName);
                            // A null group list is treated the same as no NHRP groups.
                            if (nhrpGroups != null) {
                                for (String nhrpGroup : nhrpGroups) {
                                    // Only the output direction is checked here, whatever the
                                    // direction of the policy being added.
                                    if (model.hasServicePolicyForNhrpGroup(interfaceName, nhrpGroup, InterfaceDirection.OUTPUT)) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add interface service policy: a DMVPN service policy"
                                                + " for an NHRP group already exists for the same interface and direction. "
                                                + sp.getPolicyName() + ", " + interfaceName + ", " + InterfaceDirection.OUTPUT));
                                    }
                                }
                            }
                            break;

                        case DMVPN:
                            String interface2Name = ((DmvpnServicePort) sp.getServicePort()).getInterfaceName();
                            // Here too only an output interface policy is checked, whatever the
                            // DMVPN policy's direction.
                            if (model.hasServicePolicyForServicePort(new InterfaceServicePort(interface2Name, InterfaceDirection.OUTPUT))) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add DMVPN service policy: an interface service policy"
                                        + " already exists for the same interface and direction. "
                                        + sp.getPolicyName() + ", " + interface2Name + ", " + InterfaceDirection.OUTPUT));
                            }
                            break;

                        case VLAN_RANGE:
                            PerPortVlanRangeServicePort vlanRange = (PerPortVlanRangeServicePort) sp.getServicePort();
                            // The conflict check uses the VLAN range port's own direction rather
                            // than the direction read from the service policy.
                            InterfaceDirection vlanDirection = vlanRange.getInterfaceDirection();
                            if (model.hasServicePolicyForServicePort(
                                    new InterfaceServicePort(vlanRange.getInterfaceName(), vlanDirection))) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add per-port VLAN service policy: an interface service policy"
                                        + " already exists for the same interface and direction. "
                                        + sp.getPolicyName()
                                        + ", " + vlanRange.getInterfaceName()
                                        + ", " + vlanRange.getInterfaceDirection()));
                            }
                            break;
                    }
                }

                // Shaping and queueing bans apply only to policies added in the input direction.
                if (direction.equals(InterfaceDirection.INPUT)) {
                    if (ruleSet.contains(Rule.PROHIBIT_SHAPING_ON_INBOUND_SERVICE_POLICY)) {
                        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
                            if (model.getShaping(mapping) != null) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add input service policy: policy has shaping"));
                            }
                        }
                    }

                    if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_INBOUND_SERVICE_POLICY)) {
                        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
                            if (!model.getQueueings(mapping).isEmpty()) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add input service policy: policy has queueing"));
                            }
                        }
                    }
                }

                // On non-HQF devices, only policies nested under this policy's mappings are
                // checked for shaping. The policy's own mappings are not.
                if (ruleSet.contains(Rule.PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY) &&
                        (model.getDeviceCapabilities() == null || !model.getDeviceCapabilities().isHqfSupported())) {
                    for (Nesting nesting : model.getNestingsForParent(policyName)) {
                        for (String descendant : model.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
                            for (Mapping descMapping : model.getMappingsForPolicy(descendant)) {
                                if (model.getShaping(descMapping) != null) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add service policy: descendant policy has shaping"));
                                }
                            }
                        }
                    }
                }

                // The type test comes before the cast, so the cast to InterfaceServicePort runs
                // only for interface ports.
                if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_SUBINTERFACE_SERVICE_POLICY) &&
                        sp.getType().equals(ServicePort.Type.INTERFACE) &&
                        model.getInterface(((InterfaceServicePort) sp.getServicePort()).getName()).isSubinterface()) {
                    for (Mapping mapping : model.getMappingsForPolicy(sp.getPolicyName())) {
                        if (!model.getQueueings(mapping).isEmpty()) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add subinterface service policy: policy has queueing"));
                        }
                    }
                }

                if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_TUNNEL_SERVICE_POLICY) &&
                        sp.getType().equals(ServicePort.Type.INTERFACE) &&
                        model.getInterface(((InterfaceServicePort) sp.getServicePort()).getName()).isTunnel()) {
                    for (Mapping mapping : model.getMappingsForPolicy(sp.getPolicyName())) {
                        if (!model.getQueueings(mapping).isEmpty()) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add tunnel interface service policy: policy has queueing"));
                        }
                    }
                }

                if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_LOOPBACK_SERVICE_POLICY) &&
                        sp.getType().equals(ServicePort.Type.INTERFACE) &&
                        model.getInterface(((InterfaceServicePort) sp.getServicePort()).getName()).isLoopback()) {
                    for (Mapping mapping : model.getMappingsForPolicy(sp.getPolicyName())) {
                        if (!model.getQueueings(mapping).isEmpty()) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add loopback service policy: policy has queueing"));
                        }
                    }
                }

                if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY) ||
                        ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH)) {
                    // The interface list is computed once and shared by the CoS rule and the
                    // bandwidth rule.
                    List<String> interfaceNames = getInterfaceNamesForServicePolicy(model, sp);

                    if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY)) {
                        boolean hasNonSubinterface = false;
                        for (String interfaceName : interfaceNames) {
                            if (!model.getInterface(interfaceName).isSubinterface()) {
                                hasNonSubinterface = true;
                                break;
                            }
                        }

                        // A single non-subinterface among the policy's interfaces is enough to
                        // enforce the CoS rule.
                        if (hasNonSubinterface) {
                            Set<String> classNames = new HashSet<>();
                            for (String descPolicy : model.getNestedDescendantPoliciesForPolicy(policyName)) {
                                for (Mapping descMapping : model.getMappingsForPolicy(descPolicy)) {
                                    String className = descMapping.getClassName();
                                    // The set makes each class's match statements scanned once,
                                    // even when several mappings in the descendant policies share
                                    // a class.
                                    if (classNames.add(className)) {
                                        for (MatchStatement match : model.getMatchStatements(className)) {
                                            if (match instanceof CosMatch) {
                                                return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                                        "can't add non-subinterface service policy: descendant class has cos match"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH) &&
                            (model.getDeviceCapabilities() == null || !model.getDeviceCapabilities().isHqfSupported())) {
                        for (Nesting nesting : model.getNestingsForParent(policyName)) {
                            Shaping shaping = model.getShaping(nesting.getMapping());
                            if (shaping != null) {
                                List<Mapping> nestedMappings = model.getMappingsForPolicy(nesting.getChildPolicyName());
                                long cbqPercentRates = QueueingUtils.getCbqPercentRates(model, nestedMappings);
                                long pqPercentRates = QueueingUtils.getPqPercentRates(model, nestedMappings);
                                long cbqKbpsRates = QueueingUtils.getCbqKbpsRates(model, nestedMappings);
                                long pqKbpsRates = QueueingUtils.getPqKbpsRates(model, nestedMappings);
                                for (String interfaceName : interfaceNames) {
                                    // Speed is multiplied by 1000 to compare in bps. This block
                                    // runs only on non-HQF devices.
                                    long interfaceBps = model.getInterface(interfaceName).getSpeed() * 1000L;
                                    long shapedBps;
                                    switch (shaping.getRateUnit()) {
                                        case BPS:
                                            shapedBps = shaping.getRate();
                                            break;
                                        case PERCENT:
                                            // For example, a speed of 100000 gives 100,000,000
                                            // bps, and a 50 percent shape gives 50,000,000 bps.
                                            shapedBps = interfaceBps * shaping.getRate() / 100L;
                                            break;
                                        default:
                                            // Any unit other than BPS or PERCENT throws instead of
                                            // returning false, which aborts the whole validation.
                                            throw new RuntimeException("unsupported shaping rate unit: " + shaping.getRateUnit());
                                    }
                                    // Kbps rates are scaled to bps, and percent rates are taken of
                                    // the shaped rate, not the interface speed. For example, with
                                    // a 50,000,000 bps shape, kbps rates 2000 + 1000 give
                                    // 3,000,000 bps and percents 30 + 20 give 25,000,000 bps. The
                                    // total of 28,000,000 fits.
                                    long queueingBps = (cbqKbpsRates + pqKbpsRates) * 1000L + (cbqPercentRates + pqPercentRates) * shapedBps / 100L;
                                    // The comparison is strict, so nested allocations exactly
                                    // equal to the shaped rate are accepted.
                                    if (queueingBps > shapedBps) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                                    "can't add service policy:  allocated bandwidth in nested policy exceeds shaped bandwidth"));
                                    }
                                }
                            }
                        }
                    }
                }

                // This check applies only to policies added in the input direction.
                if (direction.equals(InterfaceDirection.INPUT)
                        && ruleSet.contains(Rule.PROHIBIT_COMPRESSION_ON_INBOUND_SERVICE_POLICY)) {
                    for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
                        if (model.getCompressionHeaderIp(mapping) != null) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't apply service policy because compression is applied"));
                        }
                    }
                }

                // HQF checks run per interface the policy reaches. The first interface failing
                // either enabled rule rejects the change.
                if (model.getDeviceCapabilities() != null && model.getDeviceCapabilities().isHqfSupported()) {
                    List<String> interfaceNames = getInterfaceNamesForServicePolicy(model, sp);
                    for (String interfaceName : interfaceNames) {
                        // The unscaled getSpeed value is passed to both HQF checks.
                        long interfaceBps = model.getInterface(interfaceName).getSpeed();
                        if (ruleSet.contains(Rule.REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF) &&
                                !checkSufficientBandwidthAllocation(model, interfaceBps, policyName)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't apply service policy because policy or nested policy has insufficient bandwidth for queueing"));
                        }
                        if (ruleSet.contains(Rule.REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF) &&
                                !checkValidKbpsForPercent(model, interfaceBps, policyName)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't apply service policy because percent rate queueing converts to an invalid kbps rate"));
                        }
                    }
                }

                // Reached only when every enabled rule passed.
                return AnnotatedBoolean.getTrue();
            }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
        AddMatchStatementOp change, Context context) {
      String className = change.getClassName();
      MatchStatement match = change.getMatchStatement();

      // The default class is recognised only by the exact name "class-default".
      if (ruleSet.contains(Rule.PROHIBIT_MATCH_STATEMENTS_ON_DEFAULT_CLASS) &&
          className.equals("class-default")) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add match statements to default class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) &&
          match.getType().equals(MatchStatement.Type.UNKNOWN)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add unknown match statements"));
      }
      // This rule delegates to the generic entity validator; the message assumes the only failure
      // is a wrong variable count.
      if (ruleSet.contains(Rule.REQUIRE_VALID_MATCH_STATEMENT) &&
          !entityValidator.getMatchStatementValidator().validate(match)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add match statement - number of variables are invalid"));
      }
      if (ruleSet.contains(Rule.REQUIRE_CLASS_FOR_CLASS_MATCH) &&
          match instanceof ClassMatch &&
          !model.hasClass(((ClassMatch) match).getClassName())) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add class match statement for non-existent class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_ADDING_NBAR_PROTOCOL_MATCH_FOR_UNDEFINED_OR_NON_EXISTENT_PROTOCOL) &&
          match instanceof ProtocolMatch) {
        String protocolName = ((ProtocolMatch) match).getProtocolName();
        // hasNbarProtocol is checked first, so getNbarProtocol is only called for a protocol that
        // exists. A protocol that exists but is not defined is also rejected.
        if (!model.hasNbarProtocol(protocolName) ||
            !model.getNbarProtocol(protocolName).isDefined()) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(String.format(
              "can't add NBAR protocol match statement for non-existent or undefined protocol: %s",
              protocolName)));
        }
      }
      // Only a direct self-reference is caught here. A class reaching itself through another class
      // is not checked.
      if (ruleSet.contains(Rule.PROHIBIT_CIRCULAR_CLASS_MATCH) &&
          match instanceof ClassMatch &&
          ((ClassMatch) match).getClassName().equals(className)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add class match statement which refers to its own class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_ADDING_INPUT_INTERFACE_MATCH_FOR_NON_EXISTENT_INTERFACE) &&
          match instanceof InputInterfaceMatch &&
          !model.hasInterface(((InputInterfaceMatch) match).getInterfaceName())) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add input interface match statement which refers to a non-existent interface"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY) &&
          match instanceof CosMatch) {
        // Collect every policy that maps this class, plus the ancestors of each policy it is
        // nested in. For example, if the class is mapped in policy P and P sits inside Q, the set
        // ends up as {P, Q}.
        Set<String> policyNames = new HashSet<>();
        for (Mapping mapping : model.getMappingsForClass(className)) {
          String policyName = mapping.getPolicyName();
          // add() returns false for a policy already in the set, so ancestors are looked up once
          // per distinct policy. Ancestors only added through addAll are not expanded again.
          if (policyNames.add(policyName)) {
            policyNames.addAll(model.getNestedAncestorPoliciesForPolicy(policyName));
          }
        }
        // The match is rejected if any service policy of any collected policy is on a
        // non-subinterface. When no service policies are found, the check passes.
        for (String policyName : policyNames) {
          for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(policyName)) {
            // service policy applied to interface/subinterface?
            for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
              if (!model.getInterface(interfaceName).isSubinterface()) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException(
                    "can't add cos match statement to class on or below non-subinterface service policy"));
              }
            }
          }
        }
      }
      // Without device capabilities, none of the NBAR availability rules can be evaluated, so they
      // are skipped and these match types are allowed.
      if (model.getDeviceCapabilities() != null) {
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't add match protocol statements when NBAR is disabled"));
        }
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_RTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.RTP_PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't add match rtp protocol statements when NBAR is disabled"));
        }
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_HTTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.HTTP_PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't add match http protocol statements when NBAR is disabled"));
        }
      }
      return AnnotatedBoolean.getTrue();
    }

    /**
     * These are the same checks as for adding a match statement, except that no NBAR protocol
     * existence or definition check is made on insert.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
        InsertMatchStatementOp change, Context context) {
      String className = change.getClassName();
      MatchStatement match = change.getMatchStatement();

      if (ruleSet.contains(Rule.PROHIBIT_MATCH_STATEMENTS_ON_DEFAULT_CLASS) &&
          className.equals("class-default")) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't insert match statements to default class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) &&
          match.getType().equals(MatchStatement.Type.UNKNOWN)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't insert unknown match statements"));
      }
      if (ruleSet.contains(Rule.REQUIRE_VALID_MATCH_STATEMENT) &&
          !entityValidator.getMatchStatementValidator().validate(match)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add match statement - number of variables are invalid"));
      }
      if (ruleSet.contains(Rule.REQUIRE_CLASS_FOR_CLASS_MATCH) &&
          match instanceof ClassMatch &&
          !model.hasClass(((ClassMatch) match).getClassName())) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add class match statement for non-existent class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_CIRCULAR_CLASS_MATCH) &&
          match instanceof ClassMatch &&
          ((ClassMatch) match).getClassName().equals(className)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add class match statement which refers to its own class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_ADDING_INPUT_INTERFACE_MATCH_FOR_NON_EXISTENT_INTERFACE) &&
          match instanceof InputInterfaceMatch &&
          !model.hasInterface(((InputInterfaceMatch) match).getInterfaceName())) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add input interface match statement which refers to a non-existent interface"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY) &&
          match instanceof CosMatch) {
        Set<String> policyNames = new HashSet<>();
        for (Mapping mapping : model.getMappingsForClass(className)) {
          String policyName = mapping.getPolicyName();
          if (policyNames.add(policyName)) {
            policyNames.addAll(model.getNestedAncestorPoliciesForPolicy(policyName));
          }
        }
        for (String policyName : policyNames) {
          for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(policyName)) {
            // service policy applied to interface/subinterface?
            for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
              if (!model.getInterface(interfaceName).isSubinterface()) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException(
                    "can't add cos match statement to class on or below non-subinterface service policy"));
              }
            }
          }
        }
      }
      if (model.getDeviceCapabilities() != null) {
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't insert match protocol statements when NBAR is disabled"));
        }
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_RTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.RTP_PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't insert match rtp protocol statements when NBAR is disabled"));
        }
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_HTTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.HTTP_PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't insert match http protocol statements when NBAR is disabled"));
        }
      }
      return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
        RemoveMatchStatementOp change, Context context) {
      MatchStatement match = change.getMatchStatement();

      // Only UNKNOWN match statements are restricted. Removing one is allowed only if, after this
      // and any directly following match-statement removals, the next change removes the same
      // class.
      if (ruleSet.contains(Rule.PROHIBIT_REMOVING_UNKNOWN_ELEMENTS) &&
          match.getType().equals(MatchStatement.Type.UNKNOWN)) {
        String className = change.getClassName();
        // skip over consecutive match statement removals to find the next change
        for (; context != null && context.getChange() instanceof RemoveMatchStatementOp;
            context = getNextSimpleChangeContext(context));
        // Running out of changes (null context) counts as not removing the class, so the removal
        // is rejected.
        if (context == null || !(context.getChange() instanceof RemoveClassOp) ||
            !((RemoveClassOp) context.getChange()).getClassName().equals(className)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't remove unknown match statements without subsequently removing the class"));
        }
      }
      return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
        AddQueueingOp change, Context context) {
      // Delegates to the overload that takes the context before the change.
      return checkValidChange(model, context, change);
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
        RemoveQueueingOp change, Context context) {
      return checkValidChange(model, context, change);
    }

        private AnnotatedBoolean<InvalidChangeException> checkValidChange(
            ConfigModel config, Context context, ChangeFeatureOp change
        ) {
            Mapping mapping = change.getMapping();
            Queueing queueing = null;
            if (change instanceof AddQueueingOp) {
                AddQueueingOp op = (AddQueueingOp) change;
                queueing = op.getQueueing();
            } else {
                // Any op that is not an AddQueueingOp is cast to RemoveQueueingOp, so other
                // ChangeFeatureOp types throw ClassCastException.
                RemoveQueueingOp op = (RemoveQueueingOp) change;
                queueing = op.getQueueing();
            }
            String policyName = mapping.getPolicyName();

            Drop drop = config.getDrop(mapping);
            RandomDetect randomDetect = config.getRandomDetect(mapping);
            List<ServicePolicy<?>> servicePolicies = config.getServicePoliciesForPolicy(policyName);

            // A null queueing means removal. This branch always returns, so every check after it
            // sees a non-null queueing.
            if (queueing == null) {
                // removing queueing

                if (config.getDeviceCapabilities() != null
                    && config.getDeviceCapabilities().isHqfSupported()) {
                    // removing queueing is prohibited when this class has no
                    // shaping and a class of a policy nested in it has queueing
                    if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF)) {
                        // The check applies only when this class has no shaping of its own.
                        // Queueing in any class of any policy nested under this mapping then
                        // blocks removal.
                        if (config.getShaping(mapping) == null) {
                            for (Nesting nesting : config.getNestingsForMapping(mapping)) {
                                List<Mapping> mappings =
                                    config.getMappingsForPolicy(nesting.getChildPolicyName());
                                for (Mapping nestedMapping : mappings) {
                                    if (!config.getQueueings(nestedMapping).isEmpty()) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove queueing when nested class has queueing"));
                                    }
                                }
                            }
                        }
                    }
                    // On HQF devices, removal passes when the rule is absent or no nested class
                    // has queueing.
                    return AnnotatedBoolean.getTrue();
                } else {
                    // no further checks for non-HQF devices
                    return AnnotatedBoolean.getTrue();
                }
            }

            // A class that already has a drop action cannot also get queueing.
            if (drop != null
                && queueing != null
                && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)
            ) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing with drop"));
            }

            if (randomDetect != null
                && queueing == null
            ) {
                boolean hqfSupported = config.getDeviceCapabilities() != null
                    && config.getDeviceCapabilities().isHqfSupported();

                // The default class is recognised only by the literal name "class-default".
                if ("class-default".equals(mapping.getClassName())) {
                    if (ruleSet.contains(Rule.REQUIRE_FAIR_OR_CLASS_BASED_QUEUEING_ON_DEFAULT_CLASS_WITH_RANDOM_DETECT)
                        && !hqfSupported
                    ) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove queueing when WRED is applied"));
                    }
                } else {
                    if (ruleSet.contains(Rule.REQUIRE_CLASS_BASED_QUEUEING_ON_NON_DEFAULT_CLASS_WITH_RANDOM_DETECT)
                        && !hqfSupported
                    ) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove queueing when WRED is applied"));
                    }
                }
            }

            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS)
                && queueing.isHasUnknownElement()
            ) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing with unknown elements"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_QUEUEING)) {
                if (!isValidQueueing(queueing)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid queueing"));
                }
            }

            // Priority queueing is rejected on a class that already has shaping. Other queueing
            // types pass this check.
            if (ruleSet.contains(Rule.PROHIBIT_SHAPING_AND_PRIORITY_QUEUEING_TOGETHER)
                && queueing instanceof PriorityQueueing
                && config.getShaping(mapping) != null
            ) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing on a mapping which already contains shaping"));
            }

            // Fair queueing is limited to class-default unless the device supports HQF. Missing
            // device capabilities count as no HQF support.
            if (ruleSet.contains(Rule.RESTRICT_FAIR_QUEUEING_TO_DEFAULT_CLASS)
                && (config.getDeviceCapabilities() == null || !config.getDeviceCapabilities().isHqfSupported())
                && queueing instanceof FairQueueing
                && ! mapping.getClassName().equals("class-default")
            ) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set fair queueing on a mapping other than the default mapping"));
            }

            if (queueing != null
                && ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_INBOUND_SERVICE_POLICY)
            ) {
                // One inbound service policy using this policy is enough to reject queueing.
                for (ServicePolicy<?> sp : servicePolicies) {
                    if (sp.getInterfaceDirection().equals(InterfaceDirection.INPUT)) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing on an inbound service policy"));
                    }
                }
            }

            // class-based queueings of the other classes in the policy must agree on rate unit and user-defined offset
            if ((ruleSet.contains(Rule.REQUIRE_SAME_CLASS_BASED_QUEUEING_RATE_UNIT)
                    || ruleSet.contains(Rule.REQUIRE_SAME_USER_DEFINED_OFFSET))
                && queueing instanceof ClassBasedQueueing
            ) {
                // Compares against class-based queueings in every other class of the same policy.
                // The edited mapping is excluded, so replacing its own queueing never conflicts
                // with itself.
                for (Mapping otherMapping : config.getMappingsForPolicy(mapping.getPolicyName())) {
                    if (!mapping.equals(otherMapping)) {
                        for (Queueing otherQueueing : config.getQueueings(otherMapping)) {
                            if (otherQueueing instanceof ClassBasedQueueing) {
                                if (ruleSet.contains(Rule.REQUIRE_SAME_CLASS_BASED_QUEUEING_RATE_UNIT)
                                    && !((ClassBasedQueueing)queueing).getRateUnit()
                                            .equals(((ClassBasedQueueing)otherQueueing).getRateUnit())
                                ) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set class-based queueing whose rate unit doesn't match existing class-based queueings"));
                                }

                                if (ruleSet.contains(Rule.REQUIRE_SAME_USER_DEFINED_OFFSET)) {
                                    Integer userDefinedOffset = ((ClassBasedQueueing) queueing).getUserDefinedOffset();
                                    Integer otherUserDefinedOffset = ((ClassBasedQueueing) otherQueueing).getUserDefinedOffset();
                                    // Offsets are compared only when both sides set one, so a null
                                    // offset on either side passes.
                                    if (userDefinedOffset != null
                                        && otherUserDefinedOffset != null
                                        && !userDefinedOffset.equals(otherUserDefinedOffset)
                                    ) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set user-defined offset that differs from other offset settings"));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Every interface named by the service policy must resolve through getInterface.
            if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_SUBINTERFACE_SERVICE_POLICY)
                && queueing != null
                && config.isPolicyServicePolicy(policyName)
            ) {
                // check out all service policies for this policy
                for (ServicePolicy<?> sp : config.getServicePolicies()) {
                    if (sp.getPolicyName().equals(policyName)) {
                        for (String interfaceName : getInterfaceNamesForServicePolicy(config, sp)) {
                            if (config.getInterface(interfaceName).isSubinterface()) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add queueing to subinterface service policy"));
                            }
                        }
                    }
                }
            }

            if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_TUNNEL_SERVICE_POLICY)
                    && queueing != null
                    && config.isPolicyServicePolicy(policyName)) {

                for (ServicePolicy<?> sp : config.getServicePolicies()) {
                    if (sp.getPolicyName().equals(policyName)) {
                        for (String interfaceName : getInterfaceNamesForServicePolicy(config, sp)) {
                            if (config.getInterface(interfaceName).isTunnel()) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add queueing to tunnel interface service policy"));
                            }
                        }
                    }
                }
            }

            if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_LOOPBACK_SERVICE_POLICY)
                    && queueing != null
                    && config.isPolicyServicePolicy(policyName)
            ) {
                for (ServicePolicy<?> sp : config.getServicePolicies()) {
                    if (sp.getPolicyName().equals(policyName)) {
                        for (String interfaceName : getInterfaceNamesForServicePolicy(config, sp)) {
                            if (config.getInterface(interfaceName).isLoopback()) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add queueing to loopback service policy"));
                            }
                        }
                    }
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING)) {
                // Applies only when queueing is added to a class without queueing in a policy that
                // is nested as a child. Shaping on any single ancestor mapping is enough.
                if (config.getQueueings(mapping).isEmpty() // adding queueing
                    && queueing != null
                    && !config.getNestingsForChild(policyName).isEmpty()
                ) {
                    boolean ancestorMappingHasShaping = false;
                    for (Mapping ancestorMapping : config.getNestedAncestorMappingsForPolicy(policyName)) {
                        if (config.getShaping(ancestorMapping) != null) {
                            ancestorMappingHasShaping = true;
                            break;
                        }
                    }
                    if (!ancestorMappingHasShaping) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add queueing to nested policy without shaping in ancestor policy"));
                    }
                }
            }

            // reject changes that would over-allocate percent, percent remaining or shaped bandwidth in the policy
            if (ruleSet.contains(Rule.ENFORCE_MAX_PERCENT_BANDWIDTH)
                || ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH)
            ) {
                // Net bandwidth change of this edit. Old rates of the mapping's current queueings
                // are subtracted, so replacing 20 percent with 30 percent gives deltaPercent 10,
                // and replacing 30 with 20 gives -10. A change that only lowers every rate skips
                // all bandwidth checks below.
                long queueingKbps = QueueingUtils.getKbpsRate(queueing);
                long queueingPercent = QueueingUtils.getPercentRate(queueing);
                long queueingPercentRemaining = QueueingUtils.getPercentRemainingRate(queueing);

                long deltaKbps = queueingKbps;
                long deltaPercent= queueingPercent;
                long deltaPercentRemaining = queueingPercentRemaining;
                // if changing previously allocated queueing, subtract previous allocation (0 for adding queueings)
                for (Queueing q : config.getQueueings(mapping)) {
                    deltaKbps -= QueueingUtils.getKbpsRate(q);
                    deltaPercent -= QueueingUtils.getPercentRate(q);
                    deltaPercentRemaining -= QueueingUtils.getPercentRemainingRate(q);
                }

                if (deltaKbps > 0 || deltaPercent > 0 || deltaPercentRemaining > 0) {
                    List<Mapping> mappings = config.getMappingsForPolicy(mapping.getPolicyName());

                    if (ruleSet.contains(Rule.ENFORCE_MAX_PERCENT_BANDWIDTH)
                        && deltaPercent > 0) {
                        long percent = QueueingUtils.getPercentRates(config, mappings);
                        // Only a change that moves the policy from at most 100 to over 100 is
                        // rejected. The total already includes this mapping's old rate, so sum
                        // plus delta is the new total. With others at 60 and this class at 20
                        // (total 80), setting 30 gives 80 + 10 = 90 and passes. A policy already
                        // above 100 is not rejected here.
                        if (percent <= 100 && percent + deltaPercent > 100) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing: percent allocated bandwidth would exceed 100"));
                        }
                    }

                    if (ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH)
                        && (deltaKbps > 0 || deltaPercent > 0)) {
                        // Checked only against nestings where this policy is the child and the
                        // parent class has shaping.
                        for (Nesting nesting : config.getNestingsForChild(policyName)) {
                            String parentPolicyName = nesting.getParentPolicyName();
                            // only nestings whose parent class has shaping are checked
                            Shaping shaping;
                            if ((shaping = config.getShaping(nesting.getMapping())) != null) {
                                // some policies may not have applied service policies
                                List<ServicePolicy<?>> parentServicePolicies = config.getServicePoliciesForPolicy(parentPolicyName);
                                // A parent policy that is not applied to any interface has no
                                // interface speed to compare against, so it is skipped.
                                if (!parentServicePolicies.isEmpty()) {
                                    // Policy totals do not depend on the interface, so they are
                                    // computed once per nesting.
                                    long kbpsRates = QueueingUtils.getKbpsRates(config, mappings);
                                    long percentRates = QueueingUtils.getPercentRates(config, mappings);

                                    for (ServicePolicy<?> sp : parentServicePolicies) {
                                        for (String interfaceName : getInterfaceNamesForServicePolicy(config, sp)) {
                                            Interface intf = config.getInterface(interfaceName);
                                            // Interface speed is taken as kbps and scaled to bps,
                                            // so 100000 becomes 100,000,000.
                                            long interfaceBps = intf.getSpeed() * 1000L;
                                            long shapedBps;
                                            switch (shaping.getRateUnit()) {
                                            case BPS:
                                                shapedBps = shaping.getRate();
                                                break;
                                            case PERCENT:
                                                // A 50 percent shaping on 100,000,000 bps gives
                                                // 50,000,000. Any other rate unit throws rather than
                                                // returning a false result.
                                                shapedBps = (interfaceBps * shaping.getRate()) / 100;
                                                break;
                                            default:
                                                throw new RuntimeException("unsupported shaping rate unit: "
                                                                           + shaping.getRateUnit());
                                            }

                                            // queueing percent is counted as percent of interface speed (not shaped speed)
                                            long ratesBps = kbpsRates * 1000 + (percentRates * interfaceBps) / 100;

                                            long deltaRatesBps = deltaKbps * 1000 + (deltaPercent * interfaceBps) / 100;

                                            // Same crossing rule as the percent check: reject only
                                            // when this change pushes the total from at or under
                                            // the shaped rate to over it. Each interface of each
                                            // parent service policy is checked, and one failing
                                            // interface rejects the change.
                                            if (ratesBps <= shapedBps && ratesBps + deltaRatesBps > shapedBps) {
                                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing: allocated bandwidth would exceed shaped bandwidth on one or more interfaces"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Percent-remaining is totalled separately from plain percent, with the same
                    // rule of rejecting only a crossing above 100.
                    if (ruleSet.contains(Rule.ENFORCE_MAX_PERCENT_BANDWIDTH) && deltaPercentRemaining > 0) {
                        // the percent remaining allocated in the policy must not exceed 100
                        long percentRemaining = QueueingUtils.getPercentRemainingRates(config, mappings);
                        if (percentRemaining <= 100 && percentRemaining + deltaPercentRemaining > 100) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing: allocated percent of remaining bandwidth would exceed 100"));
                        }
                    }
                }
            }

            if (config.getDeviceCapabilities() != null
                && config.getDeviceCapabilities().isHqfSupported()
            ) {
                if (queueing != null) {
                    // The inner loop runs only for ancestors that have queueing. An ancestor with
                    // no queueing is never checked for shaping here.
                    for (Mapping ancestorMapping : config.getNestedAncestorMappingsForPolicy(policyName)) {
                        Shaping parentShaping = config.getShaping(ancestorMapping);
                        for (Queueing parentQueueing : config.getQueueings(ancestorMapping)) {
                            if (parentShaping == null) {
                                if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF)) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("cannot set queueing: parent of nested policy does not have queueing"));
                                } else {
                                    // Without the rule, a queueing under an unshaped ancestor
                                    // skips the remaining parent checks for that queueing.
                                    continue;
                                }
                            }

                            if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_UNDER_PRIORITY_QUEUEING_FOR_HQF)
                                && parentQueueing instanceof PriorityQueueing
                            ) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("cannot set queueing: parent of nested policy has priority queueing"));
                            }

                            // Only class-based and priority queueing carry a rate unit here. Other
                            // queueing types, such as fair queueing, never count as kbps or
                            // percent.
                            boolean childIsKbpsOrPercent = false;

                            if (queueing instanceof ClassBasedQueueing) {
                                ClassBasedQueueing.RateUnit unit =
                                        ((ClassBasedQueueing)queueing).getRateUnit();
                                childIsKbpsOrPercent =
                                    unit == ClassBasedQueueing.RateUnit.KBPS ||
                                    unit == ClassBasedQueueing.RateUnit.PERCENT;
                            } else if (queueing instanceof PriorityQueueing) {
                                PriorityQueueing.RateUnit unit =
                                        ((PriorityQueueing)queueing).getRateUnit();
                                childIsKbpsOrPercent =
                                    unit == PriorityQueueing.RateUnit.KBPS ||
                                    unit == PriorityQueueing.RateUnit.PERCENT;
                            }

                            if (ruleSet.contains(Rule.PROHIBIT_PERCENT_OR_KBPS_QUEUEING_UNDER_PERCENT_REMAINING_FOR_HQF)
                                && childIsKbpsOrPercent
                                && parentQueueing instanceof ClassBasedQueueing
                                && ((ClassBasedQueueing)parentQueueing).getRateUnit() ==
                                    ClassBasedQueueing.RateUnit.PERCENT_REMAINING
                            ) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("cannot set queueing: nested policy has Kbps or priority rate queueing but parent policy has percent remaining rate queueing"));
                            }
                        }
                    }

                    if (ruleSet.contains(Rule.ENFORCE_MAX_NON_DEFAULT_CLASS_99PCT_BANDWIDTH)) {
                        // check queueing of policy for which queueing will be added (not any nested or parent policy)
                        List<Mapping> mappings = config.getMappingsForPolicy(policyName);
                        // Sums the non-default-class percent rates of this policy as currently
                        // configured, without the new queueing. A total of 100 or more is
                        // rejected, so 99 is the largest accepted value; 60 + 40 = 100 fails.
                        long nonDefaultClassQueueingRate =
                            QueueingUtils.getCbqNonDefaultClassPercentRates(config, mappings) +
                            QueueingUtils.getPqNonDefaultClassPercentRates(config, mappings);
                        if (nonDefaultClassQueueingRate >= 100) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("cannot set queueing: sum of bandwidth for non-default class queueing exceeds 99%"));
                        }
                    }
                } else {
                    // removing queueing
                    if (config.getShaping(mapping) == null) {
                        // It is impossible to remove queueing from a class
                        // when the class has no shaping and a child class has
                        // queueing or shaping.
                        if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF)) {
                            for (Nesting nesting : config.getNestingsForMapping(mapping)) {
                                for (Mapping childMapping : config.getMappingsForPolicy(nesting.getChildPolicyName())) {
                                    if (! config.getQueueings(childMapping).isEmpty() ||
                                        config.getShaping(childMapping) != null) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException("cannot remove queueing: nested policy has queueing or shaping applied but this policy has no queueing or shaping applied"));
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs on every HQF add that reaches this point, whatever the earlier results
                // were.
                if (ruleSet.contains(Rule.REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF)
                    && !checkSufficientBandwidthAllocationForNestedPolicy(config, policyName)
                ) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't apply service policy because policy or nested policy has insufficient bandwidth for queueing"));
                }

                if (ruleSet.contains(Rule.REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF)
                    && !checkValidKbpsForPercentForNestedPolicy(config, policyName)
                ) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't apply service policy because percent rate queueing converts to an invalid kbps rate"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        
        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ChangePolicingOp change, final Context context) {
            final Policing policing = change.getPolicing();
            final Mapping mapping = change.getMapping();
            final Policing oldPolicing = model.getPolicing(mapping);
            final Drop drop = model.getDrop(mapping);
            
            // Validity is checked for every non-null policing. The drop conflict applies only when
            // policing is newly added, so an existing policing next to a drop can still be edited.
            if (ruleSet.contains(Rule.REQUIRE_VALID_POLICING) && policing != null && !isValidPolicing(policing, EntityRef.forPolicing(mapping), model.getDeviceCapabilities().getOsType())) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid policing"));
            }
            else if (drop != null && (oldPolicing == null) && (policing != null) && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                // can't add policing when drop exists
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set policing with drop"));
            }
            return AnnotatedBoolean.getTrue();
        }
        
        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ChangeShapingOp change, final Context context) {
            final Mapping mapping = change.getMapping();
            final Shaping shaping = change.getShaping();
            final String policyName = mapping.getPolicyName();
            final Shaping oldShaping = model.getShaping(mapping);
            final Drop drop = model.getDrop(mapping);
            
            if (shaping != null && ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) && shaping.isHasUnknownElement()) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set shaping with unknown elements"));
            }
            else if (shaping != null && ruleSet.contains(Rule.REQUIRE_VALID_SHAPING) && !isValidShaping(shaping)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid shaping"));
            }
            else {
                // A priority queue on the same mapping blocks any non-null shaping, including a
                // change to an existing shaping.
                for (final Queueing queueing : model.getQueueings(mapping)) {
                    if (shaping != null && queueing instanceof PriorityQueueing && ruleSet.contains(Rule.PROHIBIT_SHAPING_AND_PRIORITY_QUEUEING_TOGETHER)) {
                        // can't set shaping on mapping which already contains queueing
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set shaping on a mapping which already contains queueing"));
                    }
                }

                // Only adding shaping where none existed is checked. A shaping already present on
                // an inbound policy can still be changed.
                if ((oldShaping == null) && (shaping != null) && ruleSet.contains(Rule.PROHIBIT_SHAPING_ON_INBOUND_SERVICE_POLICY)) {
                    // can't set shaping if on an service-policy that is inbound
                    for (final ServicePolicy<?> sp : model.getServicePoliciesForPolicy(policyName)) {
                        if (sp.getInterfaceDirection().equals(InterfaceDirection.INPUT)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set shaping on an inbound service policy"));
                        }
                    }
                }

                // Of these three branches, the first two need a new shaping and the third needs
                // its removal, so at most one kind of check runs per change.
                if ((drop != null) && (oldShaping == null) && (shaping != null) && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set shaping with drop"));
                }
                else if ((shaping != null) && ruleSet.contains(Rule.PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY) && (model.getShaping(mapping) == null) && ((model.getDeviceCapabilities() == null) || !model.getDeviceCapabilities().isHqfSupported())) {
                    // can't set shaping on a policy-map which is nested
                    // below the policy of any service-policy
                    for (final ServicePolicy<?> sp : model.getServicePolicies()) {
                        // Only policies nested below a service policy's children are searched. The
                        // service-policy policy itself is rejected only if it also appears among
                        // those descendants.
                        for (final Nesting nesting : model.getNestingsForPolicy(sp.getPolicyName())) {
                            for (final String descendant : model.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
                                if (descendant.equals(policyName)) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add shaping to descendant of service policy"));
                                }
                            }
                        }
                    }
                }
                else if (ruleSet.contains(Rule.REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING) && ((model.getShaping(mapping) != null) && (shaping == null))) {
                    // can't remove shaping if it is the only shaping
                    // among the ancestors of a nested policy that
                    // has queueing
                    final Set<String> descPoliciesWithQueueing = new HashSet<>();
                    // Collect every nested descendant policy in which at least one class has
                    // queueing. Policies without queueing do not need an ancestor shaping.
                    for (final String descPolicy : model.getNestedDescendantPoliciesForMapping(mapping)) {
                        boolean hasQueueing = false;
                        for (final Mapping descMapping : model.getMappingsForPolicy(descPolicy)) {
                            if (!model.getQueueings(descMapping).isEmpty()) {
                                hasQueueing = true;
                                break;
                            }
                        }

                        if (hasQueueing) {
                            descPoliciesWithQueueing.add(descPolicy);
                        }
                    }

                    for (final String descPolicy : descPoliciesWithQueueing) {
                        int ancestorShapings = 0;
                        for (final Mapping ancestorMapping : model.getNestedAncestorMappingsForPolicy(descPolicy)) {
                            if (model.getShaping(ancestorMapping) != null) {
                                ++ancestorShapings;
                            }
                        }
                        // The descendants come from below this mapping, so this mapping is one of
                        // their shaped ancestors. A count of exactly one means its shaping is the
                        // only one left, and removing it would leave the queueing unshaped.
                        if (ancestorShapings == 1) {
                            // removing the shaping would leave no shaping
                            // yet queueing exists, return false.
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove shaping because queueing in a nested policy requires it"));
                        }
                    }
                }

                // Runs only when the changed mapping belongs to a policy attached as a service
                // policy. Each nested child policy is checked separately, on every interface that
                // service policy is applied to.
                if (ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH) && (shaping != null) && model.isPolicyServicePolicy(mapping.getPolicyName())) {
                    // enforce max shaped bandwidth.  For each interface
                    // the service policy is assigned to, the bandwidth
                    // allocated by queueing in the nested policies must
                    // not exceed the new shaped rate when it is lowered

                    for (final Nesting nesting : model.getNestingsForMapping(mapping)) {
                        final List<Mapping> nestedMappings = model.getMappingsForPolicy(nesting.getChildPolicyName());

                        // These sums depend only on the nested mappings, so they are computed once
                        // per nesting and reused for every interface.
                        final long cbqPercentRates = QueueingUtils.getCbqPercentRates(model, nestedMappings);
                        final long pqPercentRates = QueueingUtils.getPqPercentRates(model, nestedMappings);
                        final long cbqKbpsRates = QueueingUtils.getCbqKbpsRates(model, nestedMappings);
                        final long pqKbpsRates = QueueingUtils.getPqKbpsRates(model, nestedMappings);

                        for (final String interfaceName : model.getServicePolicyInterfaceNamesForPolicy(mapping.getPolicyName())) {
                            // Interface speed is treated as kbps, like the queueing kbps rates.
                            // For example, a speed of 100000 becomes 100,000,000 bps.
                            final long interfaceBps = model.getInterface(interfaceName).getSpeed() * 1000L;
                            final long shapedBps;
                            // get the bps of the shaping
                            switch(shaping.getRateUnit()) {
                            case BPS:
                                shapedBps = shaping.getRate();
                                break;
                            case PERCENT:
                                // Percent shaping is relative to the interface speed. For example,
                                // 40 percent of 100,000,000 bps is 40,000,000 bps. Integer
                                // division truncates.
                                shapedBps = interfaceBps * shaping.getRate() / 100;
                                break;
                            default:
                                // An unknown rate unit throws rather than returning an invalid
                                // result, so callers see an exception instead of an
                                // InvalidChangeException.
                                throw new RuntimeException("unsupported shaping rate unit: " + shaping.getRateUnit());
                            }
                            // With no existing shaping, the old rate is taken as the full
                            // interface rate. So any new shaping below line rate is checked
                            // against the queueing already nested below.
                            long oldShapedBps = interfaceBps;
                            if (oldShaping != null) {
                                switch(oldShaping.getRateUnit()) {
                                case BPS:
                                    oldShapedBps = oldShaping.getRate();
                                    break;
                                case PERCENT:
                                    oldShapedBps = interfaceBps * oldShaping.getRate() / 100;
                                    break;
                                default:
                                    throw new RuntimeException("unsupported shaping rate unit: " + shaping.getRateUnit());
                                }
                            }

                            // Only lowering the rate is checked. Raising it or keeping it equal
                            // can never fail this rule.
                            if (shapedBps < oldShapedBps) {
                                // since the proposed rate is less than the old rate, it has to be verified
                                final long queueingBps = (cbqKbpsRates + pqKbpsRates) * 1000 + (cbqPercentRates + pqPercentRates) * shapedBps / 100;
                                final long oldQueueingBps = (cbqKbpsRates + pqKbpsRates) * 1000 + (cbqPercentRates + pqPercentRates) * oldShapedBps / 100;

                                // A policy that was already over-allocated before the change is
                                // not rejected here. Only a change that moves it from within
                                // bounds to over bounds is refused.
                                if (oldQueueingBps <= oldShapedBps && queueingBps > shapedBps) {
                                    // the old shaping was within bounds but the new one would not be
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set shaping on a service policy smaller than the bandwidth " + "currently allocated to policies nested below it"));
                                }
                            }
                        }
                    }
                }

                if ((model.getDeviceCapabilities() != null) && model.getDeviceCapabilities().isHqfSupported()) {
                    // extra rules when HQF is supported by the device
                    if (shaping == null && model.getQueueings(mapping).isEmpty()) {
                        for (final Nesting nesting : model.getNestingsForMapping(mapping)) {
                            for (final Mapping childMapping : model.getMappingsForPolicy(nesting.getChildPolicyName())) {
                                if ((model.getShaping(childMapping) != null || !model.getQueueings(childMapping).isEmpty()) && ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_SHAPING_FOR_HQF)) {
                                    // can't remove shaping from policy because nested policy has shaping or queueing and this policy will have no shaping or queueing

                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove shaping from policy because nested policy has shaping or queueing and this policy will have no shaping or queueing"));
                                }
                            }
                        }
                    }

                    if (shaping != null) {
                        if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_SHAPING_FOR_HQF)) {
                            // Setting shaping, whether new or changed, requires every ancestor
                            // mapping to have shaping or queueing. A single ancestor with neither
                            // rejects the change.
                            for (final Mapping ancestorMapping : model.getNestedAncestorMappingsForPolicy(policyName)) {
                                if (model.getShaping(ancestorMapping) == null && model.getQueueings(ancestorMapping).isEmpty()) {
                                    // can't add shaping to policy because ancestor policy does not have  shaping or queueing

                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add shaping to policy because ancestor policy does not have " + " shaping or queueing"));
                                }
                            }
                        }
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ChangeDropOp change, final Context context) {
            final Mapping mapping = change.getMapping();
            final Drop drop = change.getDrop();
            model.hasFeatureActionForMapping(mapping);
            final Drop oldDrop = model.getDrop(mapping);
            // All three drop rules apply only when a drop is added to a mapping that had none.
            // Replacing or removing a drop is always accepted here.
            if ((oldDrop == null) && (drop != null) && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER) && model.hasFeatureActionForMapping(mapping)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add drop when other feature actions exist"));
            }
            // The default class is matched by its literal name "class-default".
            if ((oldDrop == null) && (drop != null) && ruleSet.contains(Rule.PROHIBIT_DROP_ON_DEFAULT_CLASS) && "class-default".equals(mapping.getClassName())) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't have drop under class-default"));
            }
            if ((oldDrop == null) && (drop != null) && ruleSet.contains(Rule.PROHIBIT_CHILD_POLICY_ON_CLASS_WITH_DROP) && model.getNestingCountForMapping(mapping) != 0) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't have a drop action under a class with a child policy"));
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final AddMarkingOp change, final Context context) {
            final Mapping mapping = change.getMapping();
            final Marking marking = change.getMarking();
            final Drop drop = model.getDrop(mapping);

            // A drop blocks every new marking, whatever its type.
            if (drop != null && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add marking with drop"));
            }
            else if (DSCP_IP_PRECEDENCE_MARKING_TYPES.contains(marking.getType()) && ruleSet.contains(Rule.PROHIBIT_MULTIPLE_DSCP_AND_PRECEDENCE_MARKINGS)) {
                final Set<Marking> markings = model.getMarkings(mapping);

                for (final Marking m : markings) {
                    if (DSCP_IP_PRECEDENCE_MARKING_TYPES.contains(m.getType())) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add multiple markings for dscp and/or ip precedence"));
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ChangeCompressionHeaderIpOp change, final Context context) {
            final Drop drop = model.getDrop(change.getMapping());
            final CompressionHeaderIp compressionHeaderIp = change.getCompressionHeaderIp();
            final CompressionHeaderIp oldCompressionHeaderIp = model.getCompressionHeaderIp(change.getMapping());
            // Only the first addition of IP header compression is checked. Changing or removing an
            // existing one always passes.
            if (oldCompressionHeaderIp == null) {
                if (compressionHeaderIp != null) {
                    if (drop != null && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add drop with compession header ip"));
                    }
                    if (model.isPolicyInboundServicePolicy(change.getMapping().getPolicyName()) && ruleSet.contains(Rule.PROHIBIT_COMPRESSION_ON_INBOUND_SERVICE_POLICY)) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add compession to policy applied on inbound service policy"));
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ChangeRandomDetectOp change, final Context context) {
            // Missing device capabilities count as no HQF support.
            final boolean hqfSupported = (model.getDeviceCapabilities() != null && model.getDeviceCapabilities().isHqfSupported());
            final Mapping mapping = change.getMapping();
            final Drop drop = model.getDrop(mapping);
            final RandomDetect randomDetect = change.getRandomDetect();
            final RandomDetect oldRandomDetect = model.getRandomDetect(mapping);

            if ((drop != null) && (oldRandomDetect == null) && (randomDetect != null) && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add drop with WRED"));
            }
            else if (randomDetect != null && ruleSet.contains(Rule.REQUIRE_VALID_RANDOM_DETECT) && !isValidRandomDetect(randomDetect)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid WRED"));
            }
            else if (randomDetect != null && oldRandomDetect == null && ruleSet.contains(Rule.REQUIRE_FAIR_OR_CLASS_BASED_QUEUEING_ON_DEFAULT_CLASS_WITH_RANDOM_DETECT) && !hqfSupported && "class-default".equals(mapping.getClassName())) {
                //  require class default queueing for random detect on class-default when not using HQF.
                if (model.getQueueings(mapping).isEmpty()) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add WRED on class default without class based or fair queueing"));
                }
                else {
                    for (final Queueing queueing : model.getQueueings(mapping)) {
                        if (!Queueing.Type.CLASS_BASED.equals(queueing.getType()) && !Queueing.Type.FAIR.equals(queueing.getType())) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add WRED on class default without class based or fair queueing"));
                        }
                    }
                }
            }
            else if (randomDetect != null && oldRandomDetect == null && ruleSet.contains(Rule.REQUIRE_CLASS_BASED_QUEUEING_ON_NON_DEFAULT_CLASS_WITH_RANDOM_DETECT) && !hqfSupported && !"class-default".equals(mapping.getClassName())) {
                // random detect on non-default class requires class based queueing
                if (model.getQueueings(mapping).isEmpty()) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add WRED on class without class-based queueing"));
                }
                else {
                    for (final Queueing queueing : model.getQueueings(mapping)) {
                        if (!Queueing.Type.CLASS_BASED.equals(queueing.getType()) && model.getDeviceCapabilities().getOsType() == CiscoOsType.IOS) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add WRED on class without class-based queueing"));
                        }
                        if (Queueing.Type.NEXUS.equals(queueing.getType()) && ((NexusQueueing) queueing).getRate()==null && model.getDeviceCapabilities().getOsType() == CiscoOsType.NX_OS) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add WRED on class without setting bandwidth first"));
                        }
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final AddUnknownFeatureOp change, final Context context) {
            final Drop drop = model.getDrop(change.getMapping());
            // When unknown elements are prohibited, every AddUnknownFeatureOp is rejected, so the
            // drop check below only matters when that rule is off.
            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown elements"));
            }
            else if (drop != null && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add drop with unknown elements"));
            }
            return AnnotatedBoolean.getTrue();
        }


    /**
     * Rejects removing an unknown feature unless its mapping is removed next. The check runs only
     * when PROHIBIT_REMOVING_UNKNOWN_ELEMENTS is in the rule set; otherwise every such removal
     * passes.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveUnknownFeatureOp change, Context nextChangeContext) {
      if (ruleSet.contains(Rule.PROHIBIT_REMOVING_UNKNOWN_ELEMENTS)) {
        Mapping mapping = change.getMapping();
        // Skips any run of RemoveUnknownFeatureOp that directly follows, so several
        // unknown-feature removals can share one later mapping removal. The skipped ops are not
        // checked against this mapping.
        do {
          nextChangeContext = getNextSimpleChangeContext(nextChangeContext);
        }
        while (nextChangeContext != null && nextChangeContext.getChange() instanceof RemoveUnknownFeatureOp);
        // The first change after that run must be a RemoveMappingOp for an equal mapping. Reaching
        // the end of the changes, or finding any other op, rejects this removal.
        if (nextChangeContext == null
            || !(nextChangeContext.getChange() instanceof RemoveMappingOp)
            || !((RemoveMappingOp) nextChangeContext.getChange()).getMapping().equals(mapping)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove unknown feature actions without subsequently removing their mapping"));
        }
      }
      return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRouteMapEntryOp change, Context nextChangeContext) {
      RouteMapEntry entry = change.getRouteMapEntry();
      // This check does not depend on the rule set, so invalid entries are always rejected.
      if (!isValidRouteMapEntry(entry)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add invalid route map entry"));
      }
      return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRouteMapMatchOp change, Context nextChangeContext) {
      if (change.getRouteMapMatch().getType() == RouteMapMatch.Type.LENGTH) {
        // The cast relies on the LENGTH type tag being set only on RouteMapMatchLength instances.
        final RouteMapMatchLength matchLength = (RouteMapMatchLength) change.getRouteMapMatch();
        // Both minimum and maximum length must pass the validator; either one failing rejects the
        // match. Without REQUIRE_VALID_ROUTE_MAP_MATCH_LENGTH, any lengths are accepted.
        if (ruleSet.contains(Rule.REQUIRE_VALID_ROUTE_MAP_MATCH_LENGTH)
            && (!entityValidator.getRouteMapMatchLengthValidator().validate(matchLength.getMinLength())
            || !entityValidator.getRouteMapMatchLengthValidator().validate(matchLength.getMaxLength()))) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException("route map match length values are invalid"));
        }
      }
      return AnnotatedBoolean.getTrue();
    }
    }

  //
  // EntityValidator.
  //
  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleProbeValidator() {
    return entityValidator.getIpSlaGroupScheduleProbeValidator();
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyValidator() {
    return entityValidator.getIpSlaGroupScheduleFrequencyValidator();
  }

  @Override
  public Validator<IpSlaSchedule> getIpSlaScheduleLifeValidator() {
    return entityValidator.getIpSlaScheduleLifeValidator();
  }

  @Override
  public Validator<IpSlaSchedule> getIpSlaAgeOutValidator() {
    return entityValidator.getIpSlaAgeOutValidator();
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyRangeValidator() {
    return entityValidator.getIpSlaGroupScheduleFrequencyRangeValidator();
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyTimeoutValidator(ConfigModel configModel) {
    return entityValidator.getIpSlaGroupScheduleFrequencyTimeoutValidator(configModel);
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupSchedulePeriodTimeoutValidator(ConfigModel configModel) {
    return entityValidator.getIpSlaGroupSchedulePeriodTimeoutValidator(configModel);
  }

  @Override
  public Validator<IpSlaScheduleEntity> getIpSlaScheduleRecurringValidator() {
    return entityValidator.getIpSlaScheduleRecurringValidator();
  }

  @Override
  public Validator<IpSlaScheduleEntity> getIpSlaScheduleRecurringLifeAgeOutValidator() {
    return entityValidator.getIpSlaScheduleRecurringLifeAgeOutValidator();
  }

  @Override
  public RangeValidator<Long> getShapingValueValidator() {
    return entityValidator.getShapingValueValidator();
  }

  @Override
  public RangeValidator<Integer> getQueueLimitValueValidator() {
    return entityValidator.getQueueLimitValueValidator();
  }

  @Override
  public RangeValidator<Long> getQueueingRateValidator() {
    return entityValidator.getQueueingRateValidator();
  }

}
