package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.domain.device.IosVersion;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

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
     * EnumSet.copyOf throws IllegalArgumentException for an empty set that is not itself an
     * EnumSet, because it has no element to learn the enum type from; an empty EnumSet is accepted
     * and enables no rules. A null element causes a NullPointerException.
     */
    public RuleBasedValidator(Set<Rule> ruleSet) {
        if (ruleSet == null) throw new IllegalArgumentException("ruleSet is null");
        this.ruleSet = EnumSet.copyOf(ruleSet);
    }

    /**
     * Read-only view of the private copy. Calls that try to modify it throw
     * UnsupportedOperationException. No shown code changes ruleSet after construction, so the
     * view's contents stay stable.
     */
    public Set<Rule> getRuleSet() {
        return Collections.unmodifiableSet(ruleSet);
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

}
