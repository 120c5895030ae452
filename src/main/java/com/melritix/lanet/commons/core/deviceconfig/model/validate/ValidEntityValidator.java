/*
 * Supplies an EntityValidator whose checks are as loose as the types allow. Each predicate
 * validator here returns true, and each range validator is bounded by the extremes of Integer or
 * Long. Callers ask a getter for the validator of one field (ACL, NBAR, QoS queueing, policing and
 * shaping, match statements, IP SLA settings and schedules) and then run it on a value. No getter
 * reads its arguments, so an IOS version, ACL type, config model or flag passed in never changes
 * what comes back. Every validator except the match statement one is a static constant built once
 * at class load, so repeated calls return the same object.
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
 * Keeps no instance state; all results come from the static constants below or, for match
 * statements, from a fresh object per call.
 */
public class ValidEntityValidator implements EntityValidator {

  /**
   * Returns true without reading the value, so null, empty and strings of any length all pass. One
   * instance backs every String getter, including names, descriptions, addresses, masks, URLs and
   * the IP SLA text fields.
   */
  private static final Validator<String> STRING_VALIDATOR = new Validator<String>() {
    @Override
    public boolean validate(final String value) {
      return true;
    }
  };
  /**
   * Bounds are Integer.MIN_VALUE and Integer.MAX_VALUE, so no int lies outside them. This one
   * object is returned by every Integer range getter, for example the DLCI, port range, TOS, RED
   * and IP SLA getters.
   */
  private static final RangeValidator<Integer> INTEGER_RANGE_VALIDATOR = new RangeValidator<>(Integer.MIN_VALUE, Integer.MAX_VALUE, true);
  /**
   * Same pattern with Long.MIN_VALUE and Long.MAX_VALUE. It serves the getters typed as Long, such
   * as rates, burst sizes, byte ranges and packet ranges.
   */
  private static final RangeValidator<Long> LONG_RANGE_VALIDATOR = new RangeValidator<>(Long.MIN_VALUE, Long.MAX_VALUE, true);
  /**
   * Passes any rule, null included, whatever IOS version or ACL type the caller gave
   * getAclRuleValidator.
   */
  private static final Validator<AclRule> ACL_RULE_VALIDATOR = new Validator<AclRule>() {
    @Override
    public boolean validate(final AclRule aclRule) {
      return true;
    }
  };
  /**
   * Shared by getIpSlaValidator and getIpSlaEnhancedHistoryValidator. Both therefore get the same
   * object, which returns true for any IpSla.
   */
  private static final Validator<IpSla> IP_SLA_VALIDATOR = new Validator<IpSla>() {
    @Override
    public boolean validate(final IpSla ipSla) {
      return true;
    }
  };
  /**
   * One instance backs the jitter clock rate, codec precision and high probing getters. It never
   * reads the JitterIpSla it is given.
   */
  private static final Validator<JitterIpSla> JITTER_IPSLA_VALIDATOR = new Validator<JitterIpSla>() {
    @Override
    public boolean validate(final JitterIpSla jitterIpSla) {
      return true;
    }
  };
  /**
   * Accepts every FilterType constant and null alike. It is returned by
   * getIpSlaUnsupportedFilterValidator.
   */
  private static final Validator<IpSla.FilterType> IPSLA_FILTER_TYPE_VALIDATOR = new Validator<IpSla.FilterType>() {
    @Override
    public boolean validate(final IpSla.FilterType filterType) {
      return true;
    }
  };
  /**
   * Returned for the path-echo LSR path check; the PathEchoIpSla argument is ignored and the
   * answer is always true.
   */
  private static final Validator<PathEchoIpSla> PATH_ECHO_PATH_VALIDATOR = new Validator<PathEchoIpSla>() {
    @Override
    public boolean validate(final PathEchoIpSla pathEcho) {
      return true;
    }
  };
  /**
   * Counterpart of the path-echo validator for PathJitterIpSla, returned by
   * getIpSlaPathJitterLsrPathValidator.
   */
  private static final Validator<PathJitterIpSla> PATH_JITTER_PATH_VALIDATOR = new Validator<PathJitterIpSla>() {
    @Override
    public boolean validate(final PathJitterIpSla pathJitter) {
      return true;
    }
  };
  /**
   * A plain Validator rather than a RangeValidator, so it carries no bounds. It returns true for
   * any Integer, including null, and backs only getIpSlaUnsupportedIntegerTypeValidator.
   */
  private static final Validator<Integer> IPSLA_INTEGER_VALIDATOR = new Validator<Integer>() {
    @Override
    public boolean validate(final Integer integer) {
      return true;
    }
  };
  /**
   * Passes every NBAR protocol entry; handed out by getNbarProtocolEntryValidator.
   */
  private static final Validator<NbarProtocolEntry> NBAR_PROTOCOL_ENTRY_VALIDATOR = new Validator<NbarProtocolEntry>() {
    @Override
    public boolean validate(final NbarProtocolEntry npe) {
      return true;
    }
  };
  /**
   * Shared by the fair-queueing and class-based queueing queue depth getters, so both kinds of
   * QueueLimit pass the same way.
   */
  private static final Validator<QueueLimit> QUEUE_LIMIT_VALIDATOR = new Validator<QueueLimit>() {
    @Override
    public boolean validate(final QueueLimit queueLimit) {
      return true;
    }
  };
  /**
   * Backs five group schedule getters: probe, frequency, frequency range, frequency timeout and
   * period timeout.
   */
  private static final Validator<IpSlaGroupSchedule> GROUP_SCHEDULE_VALIDATOR = new Validator<IpSlaGroupSchedule>() {
    @Override
    public boolean validate(final IpSlaGroupSchedule groupSchedule) {
      return true;
    }
  };
  /**
   * Backs both the schedule life and the age-out getters.
   */
  private static final Validator<IpSlaSchedule> SCHEDULE_VALIDATOR = new Validator<IpSlaSchedule>() {
    @Override
    public boolean validate(final IpSlaSchedule schedule) {
      return true;
    }
  };
  /**
   * Backs both recurring schedule getters, recurring and recurring life/age-out.
   */
  private static final Validator<IpSlaScheduleEntity> SCHEDULE_ENTITY_VALIDATOR = new Validator<IpSlaScheduleEntity>() {
    @Override
    public boolean validate(final IpSlaScheduleEntity scheduleEntity) {
      return true;
    }
  };

  /**
   * The protocol type is not consulted, so every NBAR type gets the same string validator.
   */
  @Override
  public Validator<String> getNbarProtocolNameValidator(final NbarProtocol.Type type) { return STRING_VALIDATOR; }

  @Override
  public Validator<NbarProtocolEntry> getNbarProtocolEntryValidator() { return NBAR_PROTOCOL_ENTRY_VALIDATOR; }

  /**
   * Same string validator for every ACL type.
   */
  @Override
  public Validator<String> getAclIdValidator(final Acl.Type type) { return STRING_VALIDATOR; }

  @Override
  public Validator<String> getAclRemarkTextValidator() { return STRING_VALIDATOR; }

  /**
   * Neither the IOS version nor the ACL type affects the result.
   */
  @Override
  public Validator<AclRule> getAclRuleValidator(IosVersion iosVersion, Acl.Type type) { return ACL_RULE_VALIDATOR; }

  /**
   * The IOS version is ignored; every version gets IP_SLA_VALIDATOR.
   */
  @Override
  public Validator<IpSla> getIpSlaValidator(IosVersion iosVersion) { return IP_SLA_VALIDATOR; }

  /**
   * The DLCI is bounded only by the full int range here.
   */
  @Override
  public RangeValidator<Integer> getFrameRelayDlciValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getClassNameValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getClassDescriptionValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getPolicyNameValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getPolicyDescriptionValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getInterfaceNameValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getInterfaceDescriptionValidator() {
    return STRING_VALIDATOR;
  }

  /**
   * Shares its result with the two-argument overload below.
   */
  public RangeValidator<Integer> getInterfaceMaxReservedBandwidthValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * The model and interface name are not read, so every interface in every model gets the same
   * range.
   */
  public RangeValidator<Integer> getInterfaceMaxReservedBandwidthValidator(final ConfigModel model, final String interfaceName) {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getPppMultilinkFragmentDelayValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getTimeRangeNameValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getAclNameValidator() {
    return STRING_VALIDATOR;
  }

  /**
   * Here the range validator is returned through the Validator<Integer> return type. Callers of
   * this getter can therefore reach only validate, not the RangeValidator API.
   */
  @Override
  public Validator<Integer> getAclNumberValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getProtocolNameValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getHttpProtocolMatchUrlValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<Integer> getCosValueValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<Integer> getMplsValueValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * Same Long bounds object as every other Long range getter in this class.
   */
  @Override
  public RangeValidator<Long> getPercentRateValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getRemainingRatioValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getFairQueueingNumQueuesValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * Returns the shared QueueLimit validator, not an integer range. Per-unit depth checks come from
   * the bytes, ms and packets getters that follow.
   */
  @Override
  public Validator<QueueLimit> getFairQueueingQueueDepthValidator() {
    return QUEUE_LIMIT_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getFairQueueingQueueDepthBytesValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getFairQueueingQueueDepthMsValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getFairQueueingQueueDepthPacketsValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPriorityQueueingKbpsRateValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPriorityQueueingBurstSizeValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getClassBasedQueueingKbpsRateValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getClassBasedQueueingQueueDepthBytesValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getClassBasedQueueingQueueDepthPercentValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getClassBasedQueueingQueueDepthMsValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getClassBasedQueueingQueueDepthPacketsValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * The same QueueLimit instance as the fair-queueing depth getter.
   */
  @Override
  public Validator<QueueLimit> getClassBasedQueueingQueueDepthValidator() {
    return QUEUE_LIMIT_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getUserDefinedOffsetValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPolicingPpsRateValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPolicingBpsRateValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  /**
   * Each V2 policing getter returns the same instance as its unversioned counterpart. Switching
   * between them changes nothing.
   */
  @Override
  public RangeValidator<Long> getPolicingBpsRateValidatorV2() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPolicingBurstSizeValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPolicingBurstSizeValidatorV2() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPolicingExcessBurstSizeValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPolicingExcessBurstSizeValidatorV2() {
    return LONG_RANGE_VALIDATOR;
  }

  /**
   * Burst times use the Integer bounds, while burst sizes use the Long ones.
   */
  @Override
  public RangeValidator<Integer> getPolicingBurstTimeValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getPolicingBurstTimeValidatorV2() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getPolicingExcessBurstTimeValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getPolicingExcessBurstTimeValidatorV2() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getShapingBpsRateValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getShapingBurstSizeValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getShapingExcessBurstSizeValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getShapingBurstTimeValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getShapingExcessBurstTimeValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * Every random-detect parameter shares the one Integer range object.
   */
  @Override
  public RangeValidator<Integer> getRandomDetectThresholdValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRandomDetectMarkProbDenomValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRandomDetectExpWeightedConstantValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRandomDetectClassValueValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * Unlike the other getters, this builds a new anonymous validator on every call. Two calls yield
   * distinct objects, though each returns true for any MatchStatement, null included.
   */
  @Override
  public Validator<MatchStatement> getMatchStatementValidator() {
    return new Validator<MatchStatement>() {
      @Override
      public boolean validate(final MatchStatement matchStatement) {
        return true;
      }
    };
  }

  @Override
  public RangeValidator<Integer> getNumTopTalkersValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getMatchArgValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getAddressMatchAddressValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getAddressMatchMaskValidator() {
    return STRING_VALIDATOR;
  }

  /**
   * Byte and packet range matches use the Long bounds; port, AS and protocol number matches use
   * the Integer bounds.
   */
  @Override
  public RangeValidator<Long> getByteRangeMatchValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getAsMatchAsNumValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getDirectionMatchValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getInterfaceMatchNameValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getInterfaceMatchNumberValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPacketRangeMatchValidator() {
    return LONG_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getPortRangeMatchValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getProtocolNumberMatchValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getFlowSamplerMatchNameValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getTosMatchValueValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRouteMapMatchLengthValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getRouteMapNameValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRouteMapSequenceValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * The IP SLA number is checked as text, so it shares the string validator rather than an Integer
   * range.
   */
  @Override
  public Validator<String> getIpSlaNumberValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaFrequencyValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaOwnerValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaTagValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaThresholdValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaIcmpJitterThresholdValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaVideoDurationValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaVideoTrafficProfileValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaVideoVrfValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaTimeoutValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaBucketValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaEnhancedHistoryIntervalValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaEnhancedHistoryBucketValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaDistOfStatsKeptValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaHoursOfStatsKeptValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaLivesKeptValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaStatsDistIntervalValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaTosValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaIpAddressMaskValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaPathEchoHopsKeptValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaPathEchoPathsKeptValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaPathEchoSamplesKeptValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * Returns the stored constant, so repeated calls give the same object.
   */
  @Override
  public Validator<PathEchoIpSla> getIpSlaPathEchoLsrPathValidator() {
    return PATH_ECHO_PATH_VALIDATOR;
  }

  @Override
  public Validator<PathJitterIpSla> getIpSlaPathJitterLsrPathValidator() {
    return PATH_JITTER_PATH_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaDhcpCircuitIdValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaDhcpRemoteIdValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaFtpUrlValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaHttpVersionValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaHttpProxyValidator() {
    return STRING_VALIDATOR;
  }

  /**
   * Returns the same object as getIpSlaValidator.
   */
  @Override
  public Validator<IpSla> getIpSlaEnhancedHistoryValidator() {
    return IP_SLA_VALIDATOR;
  }

  @Override
  public Validator<IpSla.FilterType> getIpSlaUnsupportedFilterValidator() {
    return IPSLA_FILTER_TYPE_VALIDATOR;
  }

  /**
   * Returns IPSLA_INTEGER_VALIDATOR rather than the Integer range constant.
   */
  @Override
  public Validator<Integer> getIpSlaUnsupportedIntegerTypeValidator() {
    return IPSLA_INTEGER_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaHttpUrlValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaRequirePortValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaOptionalPortValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaJitterPacketValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaPathJitterPacketValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * The hasMonitor flag is ignored; both values get the same Integer range.
   */
  @Override
  public RangeValidator<Integer> getIpSlaJitterIntervalValidator(boolean hasMonitor) {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaPathJitterIntervalValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaIcmpJitterIntervalValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaSizeValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaUdpEchoSizeValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaJitterCodecAdvantageFactorValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * All three jitter getters here return one shared JitterIpSla validator.
   */
  @Override
  public Validator<JitterIpSla> getIpSlaJitterClockRateValidator() {
    return JITTER_IPSLA_VALIDATOR;
  }

  @Override
  public Validator<JitterIpSla> getIpSlaJitterCodecPrecisionValidator() {
    return JITTER_IPSLA_VALIDATOR;
  }

  @Override
  public Validator<JitterIpSla> getIpSlaJitterHighProbingValidator() {
    return JITTER_IPSLA_VALIDATOR;
  }

  /**
   * Neither flag is read, so all four combinations of hasMonitor and hasMicroseconds return the
   * same object.
   */
  @Override
  public RangeValidator<Integer> getIpSlaJitterSizeValidator(boolean hasMonitor, boolean hasMicroseconds) {
    return INTEGER_RANGE_VALIDATOR;
  }

  /**
   * The general address and mask getters share the string validator with the IP SLA address
   * getter.
   */
  @Override
  public Validator<String> getIpAddressValidator() {
    return STRING_VALIDATOR;
  }

  @Override
  public Validator<String> getIpAddressMaskValidator() {
    return STRING_VALIDATOR;
  }

  /**
   * The range object is returned as a Validator<Integer>, like getAclNumberValidator.
   */
  @Override
  public Validator<Integer> getIpSlaGroupSchedulePeriodValidator() {
    return INTEGER_RANGE_VALIDATOR;
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleProbeValidator() {
    return GROUP_SCHEDULE_VALIDATOR;
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyValidator() {
    return GROUP_SCHEDULE_VALIDATOR;
  }

  @Override
  public Validator<IpSlaSchedule> getIpSlaScheduleLifeValidator() {
    return SCHEDULE_VALIDATOR;
  }

  @Override
  public Validator<IpSlaSchedule> getIpSlaAgeOutValidator() {
    return SCHEDULE_VALIDATOR;
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyRangeValidator() {
    return GROUP_SCHEDULE_VALIDATOR;
  }

  /**
   * The config model is ignored; the shared group schedule validator comes back for any model,
   * null included.
   */
  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyTimeoutValidator(ConfigModel configModel) {
    return GROUP_SCHEDULE_VALIDATOR;
  }

  /**
   * Same as the frequency timeout getter; the model argument does not influence the result.
   */
  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupSchedulePeriodTimeoutValidator(final ConfigModel configModel) {
    return GROUP_SCHEDULE_VALIDATOR;
  }

  /**
   * Recurring schedule entities are passed by the shared entity validator whatever their contents.
   */
  @Override
  public Validator<IpSlaScheduleEntity> getIpSlaScheduleRecurringValidator() {
    return SCHEDULE_ENTITY_VALIDATOR;
  }

  @Override
  public Validator<IpSlaScheduleEntity> getIpSlaScheduleRecurringLifeAgeOutValidator() {
    return SCHEDULE_ENTITY_VALIDATOR;
  }

  /**
   * Shaping values share the Long bounds with the other shaping getters above.
   */
  @Override
  public RangeValidator<Long> getShapingValueValidator() { return LONG_RANGE_VALIDATOR; }

  /**
   * Queue limit values share the Integer bounds used by the queue depth getters.
   */
  @Override
  public RangeValidator<Integer> getQueueLimitValueValidator() { return INTEGER_RANGE_VALIDATOR; }

  @Override
  public RangeValidator<Long> getQueueingRateValidator() {
    // Queueing rates share the Long range instance used by every other rate getter.
    return LONG_RANGE_VALIDATOR;
  }

}
