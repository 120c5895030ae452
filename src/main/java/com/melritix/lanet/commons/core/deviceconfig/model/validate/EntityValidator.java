/*
 * Supplies the validators that check individual config entity values: names, numbers, ranges,
 * addresses and whole entities such as IpSla, AclRule or QueueLimit. Most getters take no
 * arguments. Those taking a type, an IosVersion, NTP or multi-packet flags, or a ConfigModel
 * return a validator tailored to that context. RangeValidator getters expose bounds along with the
 * check, while plain Validator getters give only a verdict.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.domain.device.IosVersion;

/**
 * Retrieves validators to be used to test entity values.
 *
 * @see ConfigValidator
 * @see ChangeValidator
 */
public interface EntityValidator {

    /**
     * Takes the NBAR protocol type, so which names pass can depend on it; pick the validator for
     * the type of the entry being checked.
     */
    Validator<String> getNbarProtocolNameValidator(NbarProtocol.Type type);

    Validator<NbarProtocolEntry> getNbarProtocolEntryValidator();

    /**
     * IP SLA numbers are validated as String rather than Integer, so raw text reaches the
     * validator unparsed.
     */
    Validator<String> getIpSlaNumberValidator();

    Validator<String> getIpSlaIpAddressMaskValidator();

    /**
     * Checks a whole IpSla against the given IosVersion, so accepted settings can vary with the
     * device's software version; pass the version of the device the model describes.
     */
    Validator<IpSla> getIpSlaValidator(IosVersion iosVersion);

    /**
     * RangeValidator getters are typed on Integer or on Long; the Long-typed ones below cover
     * rates, burst sizes and byte or packet counts.
     */
    RangeValidator<Integer> getIpSlaFrequencyValidator();

    Validator<String> getIpSlaOwnerValidator();

    Validator<String> getIpSlaTagValidator();

    RangeValidator<Integer> getIpSlaThresholdValidator();

    RangeValidator<Integer> getIpSlaIcmpJitterThresholdValidator();

    RangeValidator<Integer> getIpSlaVideoDurationValidator();

    Validator<String> getIpSlaVideoTrafficProfileValidator();

    Validator<String> getIpSlaVideoVrfValidator();

    RangeValidator<Integer> getIpSlaTimeoutValidator();

    RangeValidator<Integer> getIpSlaBucketValidator();

    RangeValidator<Integer> getIpSlaEnhancedHistoryIntervalValidator();

    RangeValidator<Integer> getIpSlaEnhancedHistoryBucketValidator();

    Validator<IpSla> getIpSlaEnhancedHistoryValidator();

    RangeValidator<Integer> getIpSlaDistOfStatsKeptValidator();

    RangeValidator<Integer> getIpSlaHoursOfStatsKeptValidator();

    RangeValidator<Integer> getIpSlaLivesKeptValidator();

    RangeValidator<Integer> getIpSlaStatsDistIntervalValidator();

    RangeValidator<Integer> getIpSlaTosValidator();

    Validator<String> getIpSlaDhcpCircuitIdValidator();

    Validator<IpSla.FilterType> getIpSlaUnsupportedFilterValidator();

    Validator<Integer> getIpSlaUnsupportedIntegerTypeValidator();

    Validator<String> getIpSlaDhcpRemoteIdValidator();

    Validator<String> getIpSlaFtpUrlValidator();

    Validator<String> getIpSlaHttpUrlValidator();

    Validator<String> getIpSlaHttpVersionValidator();

    Validator<String> getIpSlaHttpProxyValidator();

    RangeValidator<Integer> getIpSlaRequirePortValidator();

    RangeValidator<Integer> getIpSlaOptionalPortValidator();

    RangeValidator<Integer> getIpSlaJitterPacketValidator();

    RangeValidator<Integer> getIpSlaPathJitterPacketValidator();

    /**
     * Depends on whether NTP is enabled, so the allowed jitter interval can change with that
     * setting; pass the state that applies to the probe being checked.
     */
    RangeValidator<Integer> getIpSlaJitterIntervalValidator(boolean ntpEnabled);

    RangeValidator<Integer> getIpSlaPathJitterIntervalValidator();

    RangeValidator<Integer> getIpSlaIcmpJitterIntervalValidator();

    RangeValidator<Integer> getIpSlaJitterCodecAdvantageFactorValidator();

    /**
     * Typed on the whole JitterIpSla rather than on one field, so the check can weigh a value
     * against other fields of the same probe.
     */
    Validator<JitterIpSla> getIpSlaJitterClockRateValidator();

    Validator<JitterIpSla> getIpSlaJitterCodecPrecisionValidator();

    Validator<JitterIpSla> getIpSlaJitterHighProbingValidator();

    Validator<PathEchoIpSla> getIpSlaPathEchoLsrPathValidator();

    Validator<PathJitterIpSla> getIpSlaPathJitterLsrPathValidator();

    RangeValidator<Integer> getIpSlaPathEchoHopsKeptValidator();

    RangeValidator<Integer> getIpSlaPathEchoPathsKeptValidator();

    RangeValidator<Integer> getIpSlaPathEchoSamplesKeptValidator();

    /**
     * Takes two plain booleans in the order multi-packets enabled, then NTP enabled; swapping them
     * still compiles, so callers must keep that order.
     */
    RangeValidator<Integer> getIpSlaJitterSizeValidator(boolean multiPacketsEnabled, boolean ntpEnabled);

    RangeValidator<Integer> getIpSlaSizeValidator();

    RangeValidator<Integer> getIpSlaUdpEchoSizeValidator();

    Validator<Integer> getIpSlaGroupSchedulePeriodValidator();

    /**
     * Group schedule checks take the whole IpSlaGroupSchedule, so frequency, its range and the
     * probe list are each judged on the full schedule.
     */
    Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyValidator();

    Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyRangeValidator();

    /**
     * Needs the ConfigModel because its result can depend on entities outside the schedule; pass
     * the model the schedule belongs to or will be added to.
     */
    Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyTimeoutValidator(ConfigModel model);

    Validator<IpSlaGroupSchedule> getIpSlaGroupSchedulePeriodTimeoutValidator(ConfigModel model);

    Validator<IpSlaSchedule> getIpSlaScheduleLifeValidator();

    Validator<IpSlaSchedule> getIpSlaAgeOutValidator();

    Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleProbeValidator();

    /**
     * ACL id rules are selected by Acl.Type; pass the type of the ACL the id is meant for.
     */
    Validator<String> getAclIdValidator(Acl.Type type);

    Validator<String> getAclRemarkTextValidator();

    /**
     * Takes both IosVersion and Acl.Type, and both must match the device and ACL the rule is
     * checked for.
     */
    Validator<AclRule> getAclRuleValidator(IosVersion iosVersion, Acl.Type type);

    RangeValidator<Integer> getFrameRelayDlciValidator();

    Validator<String> getClassNameValidator();

    Validator<String> getClassDescriptionValidator();

    Validator<String> getPolicyNameValidator();

    Validator<String> getPolicyDescriptionValidator();

    Validator<String> getInterfaceNameValidator();

    Validator<String> getInterfaceDescriptionValidator();

    RangeValidator<Integer> getPppMultilinkFragmentDelayValidator();

    Validator<String> getTimeRangeNameValidator();

    Validator<String> getAclNameValidator();

    /**
     * ACL numbers use a plain Validator<Integer> rather than a RangeValidator, so callers get no
     * bounds from it.
     */
    Validator<Integer> getAclNumberValidator();

    Validator<String> getProtocolNameValidator();

    Validator<String> getHttpProtocolMatchUrlValidator();

    /**
     * CoS and MPLS values are also plain Validators and expose no bounds.
     */
    Validator<Integer> getCosValueValidator();

    Validator<Integer> getMplsValueValidator();

    RangeValidator<Long> getPercentRateValidator();

    RangeValidator<Long> getRemainingRatioValidator();

    RangeValidator<Integer> getFairQueueingNumQueuesValidator();

    /**
     * Validates a QueueLimit as a whole; the following getters give separate ranges for depth in
     * packets, milliseconds and bytes.
     */
    Validator<QueueLimit> getFairQueueingQueueDepthValidator();

    RangeValidator<Integer> getFairQueueingQueueDepthPacketsValidator();

    RangeValidator<Integer> getFairQueueingQueueDepthMsValidator();

    RangeValidator<Integer> getFairQueueingQueueDepthBytesValidator();

    RangeValidator<Long> getPriorityQueueingKbpsRateValidator();

    RangeValidator<Long> getPriorityQueueingBurstSizeValidator();

    RangeValidator<Long> getClassBasedQueueingKbpsRateValidator();

    Validator<QueueLimit> getClassBasedQueueingQueueDepthValidator();

    RangeValidator<Integer> getClassBasedQueueingQueueDepthPacketsValidator();

    RangeValidator<Integer> getClassBasedQueueingQueueDepthMsValidator();

    RangeValidator<Integer> getClassBasedQueueingQueueDepthBytesValidator();

    /**
     * Only class-based queueing offers a percent queue-depth range; fair queueing has packets,
     * milliseconds and bytes only.
     */
    RangeValidator<Integer> getClassBasedQueueingQueueDepthPercentValidator();

    RangeValidator<Integer> getUserDefinedOffsetValidator();

    RangeValidator<Long> getPolicingPpsRateValidator();

    RangeValidator<Long> getPolicingBpsRateValidator();

    /**
     * Each V2 getter pairs with the getter of the same name without the suffix; an implementation
     * must supply both, and the caller chooses which one applies.
     */
    RangeValidator<Long> getPolicingBpsRateValidatorV2();

    RangeValidator<Long> getPolicingBurstSizeValidator();

    RangeValidator<Long> getPolicingBurstSizeValidatorV2();

    RangeValidator<Long> getPolicingExcessBurstSizeValidator();

    RangeValidator<Long> getPolicingExcessBurstSizeValidatorV2();

    RangeValidator<Integer> getPolicingBurstTimeValidator();

    RangeValidator<Integer> getPolicingBurstTimeValidatorV2();

    RangeValidator<Integer> getPolicingExcessBurstTimeValidator();

    RangeValidator<Integer> getPolicingExcessBurstTimeValidatorV2();

    RangeValidator<Long> getShapingBpsRateValidator();

    RangeValidator<Long> getShapingBurstSizeValidator();

    RangeValidator<Long> getShapingExcessBurstSizeValidator();

    RangeValidator<Integer> getShapingBurstTimeValidator();

    RangeValidator<Integer> getShapingExcessBurstTimeValidator();

    RangeValidator<Integer> getRandomDetectThresholdValidator();

    RangeValidator<Integer> getRandomDetectMarkProbDenomValidator();

    RangeValidator<Integer> getRandomDetectExpWeightedConstantValidator();

    RangeValidator<Integer> getRandomDetectClassValueValidator();

    RangeValidator<Long> getShapingValueValidator();

    RangeValidator<Long> getQueueingRateValidator();

    RangeValidator<Integer> getQueueLimitValueValidator();

    /**
     * Checks a whole MatchStatement, alongside the per-argument validators that follow for
     * addresses, ranges, protocols and the like.
     */
    Validator<MatchStatement> getMatchStatementValidator();

    RangeValidator<Integer> getNumTopTalkersValidator();

    Validator<String> getMatchArgValidator();

    Validator<String> getAddressMatchAddressValidator();

    Validator<String> getAddressMatchMaskValidator();

    RangeValidator<Long> getByteRangeMatchValidator();

    RangeValidator<Integer> getAsMatchAsNumValidator();

    Validator<String> getDirectionMatchValidator();

    Validator<String> getInterfaceMatchNameValidator();

    RangeValidator<Integer> getInterfaceMatchNumberValidator();

    RangeValidator<Long> getPacketRangeMatchValidator();

    RangeValidator<Integer> getPortRangeMatchValidator();

    RangeValidator<Integer> getProtocolNumberMatchValidator();

    Validator<String> getFlowSamplerMatchNameValidator();

    RangeValidator<Integer> getTosMatchValueValidator();

    Validator<String> getRouteMapNameValidator();

    RangeValidator<Integer> getRouteMapSequenceValidator();

    RangeValidator<Integer> getRouteMapMatchLengthValidator();

    /**
     * General IP address and mask validators, separate from the IP SLA and address-match variants
     * above.
     */
    Validator<String> getIpAddressValidator();

    Validator<String> getIpAddressMaskValidator();

    /**
     * Recurring schedules are checked on the IpSlaScheduleEntity, and their life and age-out
     * combination is checked by the separate getter below.
     */
    Validator<IpSlaScheduleEntity> getIpSlaScheduleRecurringValidator();

    Validator<IpSlaScheduleEntity> getIpSlaScheduleRecurringLifeAgeOutValidator();

}
