/*
 * Holds a catalogue of validators for device-configuration values such as NBAR protocol names, ACL
 * ids and rules, IP SLA probe settings, QoS queueing, policing and shaping rates, match statements
 * and route maps, and hands them out through the EntityValidator getters. Most validators are
 * static fields built once when the class loads and shared by every caller; a few getters pick
 * among them by ACL type, NBAR type or IosVersion. Whole IP SLA entries go through a two-stage
 * check: BasicIpSlaValidator tests the common fields, then a per-type nested validator adds rules
 * that depend on whether the older monitor syntax applies. Anonymous validators read other static
 * fields only when validate runs, so a field may refer to one declared further down. The
 * schedule-related getters build a new validator object on every call instead of returning a
 * shared field.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.stringers.IntegerStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.AndValidator;
import com.melritix.commons.validator.NotValidator;
import com.melritix.commons.validator.OrValidator;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.StringerValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpTopmostMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.OverheadAccountingConstants;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla.IpSlaGroupScheduleAgeOutValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla.IpSlaGroupScheduleFrequencyRangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla.IpSlaGroupScheduleFrequencyTimeoutValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla.IpSlaGroupScheduleFrequencyValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla.IpSlaGroupScheduleLifeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla.IpSlaGroupSchedulePeriodTimeoutValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla.IpSlaGroupScheduleProbeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla.IpSlaScheduleRecurringLifeAgeOutValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla.IpSlaScheduleRecurringValidator;
import com.melritix.lanet.commons.domain.device.IosVersion;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4SubnetAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericEntityValidator implements EntityValidator {

  /**
   * Version thresholds for getAclRuleValidator and getIpSlaValidator, compared through
   * IosVersion.compareTo. Only major, minor and the third number are set, and the remaining parts
   * are null.
   */
  private final static IosVersion VERSION_12_2 = new IosVersion(12, 2, 0, null, null, null);
  private final static IosVersion VERSION_12_4_4 = new IosVersion(12, 4, 4, null, null, null);
  private final static IosVersion VERSION_12_4_20 = new IosVersion(12, 4, 20, null, null, null);

  /**
   * Upper limits on list length that MATCH_STATEMENT_VALIDATOR applies. For precedence, CoS and
   * DSCP they apply only to space-separated lists, while the MPLS limit applies to every
   * topmost-EXP match. For example, a space-separated DSCP list of 9 values fails because 9 > 8.
   */
  private final static int MAX_MATCH_PRECEDENCE_SIZE = 4;
  private final static int MAX_MATCH_COS_SIZE = 4;
  private final static int MAX_MATCH_DSCP_SIZE = 8;
  private final static int MAX_MATCH_MPLS_SIZE = 8;

  /**
   * Name rules chosen by getNbarProtocolNameValidator. Predefined names are 1 to 40 printable
   * ASCII characters with no space. Custom names are the literal "custom-" followed by exactly two
   * digits, so custom-05 passes and custom-5 fails. User-defined names are 1 to 24 letters, digits
   * or underscores.
   */
  private final static Validator<String> BUILTIN_PREDEFINED_NBAR_PROTOCOL_NAME_VALIDATOR = new RegexValidator("[\\x21-\\x7e]{1,40}");
  private final static Validator<String> BUILTIN_CUSTOM_NBAR_PROTOCOL_NAME_VALIDATOR = new RegexValidator("custom-[0-9]{2}");
  private final static Validator<String> USER_DEFINED_NBAR_PROTOCOL_NAME_VALIDATOR = new RegexValidator("[a-zA-Z0-9_]{1,24}");
  /**
   * Accepts an NBAR entry only if it is non-null, lists at most 16 ports, and either has a port
   * range of size 1000 or less or, when there is no range, lists at least one port. An entry with
   * 0 ports and a range of size 500 passes. An entry with 0 ports and no range fails, and so does
   * one with 17 ports.
   */
  private final static Validator<NbarProtocolEntry> NBAR_PROTOCOL_ENTRY_VALIDATOR = new Validator<NbarProtocolEntry>(){
    @Override
    public boolean validate(NbarProtocolEntry entry){
      int portCount;
      PortRange portRange;
      // The assignments inside the expression rely on && evaluating left to right and stopping
      // early, so getPorts and getPortRange are only reached once entry is known to be non-null.
      return (entry != null &&
              (portCount = entry.getPorts().size()) <= 16 &&
              ((portRange = entry.getPortRange()) == null ? portCount >= 1 : portRange.getSize() <= 1000));
    }
  };


  /**
   * Converts the id string with IntegerStringer and then requires 1 through Integer.MAX_VALUE, so
   * "0" fails and "1" passes.
   */
  private final static Validator<String> IPSLA_NUMBER_VALIDATOR = new StringerValidator(new IntegerStringer(), new RangeValidator<Integer>(1, Integer.MAX_VALUE));

  /**
   * Whole-entry validator that getIpSlaValidator returns for versions before 12.4.4. It passes
   * true to every per-type validator. A new validator object is built for each check, so no state
   * carries over between calls.
   */
  private final static Validator<IpSla> IP_SLA_MONITOR_VALIDATOR = new Validator<IpSla>() {
    @Override
    public boolean validate(IpSla ipSla) {

      // Common field checks run first; if any fails, the type-specific rules are skipped and false
      // is returned.
      boolean basicValidation = (new BasicIpSlaValidator()).validate(ipSla);

      if (basicValidation) {
        // The casts assume getType agrees with the runtime subclass; a mismatch throws
        // ClassCastException, and a null type throws NullPointerException at the switch. DHCP,
        // DNS, FTP and HTTP return their nested validator's result.
        switch (ipSla.getType()) {
          case DHCP:
            DhcpIpSla dhcp = (DhcpIpSla) ipSla;
            return (new DhcpValidator(true)).validate(dhcp);
          case DNS:
            DnsIpSla dns = (DnsIpSla) ipSla;
            return (new DnsValidator(true)).validate(dns);
          case FTP:
            FtpIpSla ftp = (FtpIpSla) ipSla;
            return (new FtpValidator(true)).validate(ftp);
          case HTTP:
            HttpIpSla http = (HttpIpSla) ipSla;
            return (new HttpValidator(true)).validate(http);
          case JITTER:
            JitterIpSla sla = (JitterIpSla) ipSla;
            break;
        }
        // Every type without a returning case, including JITTER, is accepted once the basic checks
        // have passed.
        return true;
      }
      return basicValidation;
    }
  };

  /**
   * Same two-stage flow as IP_SLA_MONITOR_VALIDATOR, but every per-type validator receives false.
   * getIpSlaValidator returns it for IosVersion 12.4.4 and later.
   */
  private final static Validator<IpSla> IP_SLA_VALIDATOR = new Validator<IpSla>() {
    @Override
    public boolean validate(IpSla ipSla) {
      boolean basicValidation = (new BasicIpSlaValidator()).validate(ipSla);

      if (basicValidation) {
        switch (ipSla.getType()) {
          case DHCP:
            DhcpIpSla dhcp = (DhcpIpSla) ipSla;
            return (new DhcpValidator(false)).validate(dhcp);
          case DNS:
            DnsIpSla dns = (DnsIpSla) ipSla;
            return (new DnsValidator(false)).validate(dns);
          case FTP:
            FtpIpSla ftp = (FtpIpSla) ipSla;
            return (new FtpValidator(false)).validate(ftp);
          case HTTP:
            HttpIpSla http = (HttpIpSla) ipSla;
            return (new HttpValidator(false)).validate(http);
          case JITTER:
            JitterIpSla sla = (JitterIpSla) ipSla;
            break;
        }
        return true;
      }
      return basicValidation;

    }
  };

  /**
   * Both port validators cover 1 through 65535 and differ only in the boolean passed to
   * RangeValidator, which getIpSlaRequirePortValidator and getIpSlaOptionalPortValidator expose
   * separately.
   */
  private final static RangeValidator<Integer> IPSLA_REQUIRE_PORT_VALIDATOR = new RangeValidator<>(1, 65535, false);
  private final static RangeValidator<Integer> IPSLA_OPTIONAL_PORT_VALIDATOR = new RangeValidator<>(1, 65535, true);

  /**
   * Accepts a dotted IPv4 address whose four parts each parse as an int from 0 to 255. A null
   * argument throws at isEmpty, so callers must pass a string. This validator also backs
   * getAddressMatchAddressValidator.
   */
  private final static Validator<String> IP_ADDRESS_VALIDATOR = new Validator<String>() {
    @Override
    public boolean validate(String ip) {
      if (ip.isEmpty()) {
        return false;
      }
      String[] parts = ip.split("\\.");
      if (parts.length != 4) {
        return false;
      }
      for (String s : parts) {
        try {
          int i = Integer.parseInt(s);
          if ((i < 0) || (i > 255)) {
            return false;
          }
        } catch (NumberFormatException nfe) {
          return false;
        }
      }
      return true;
    }
  };


  private final static Validator<String> IP_ADDRESS_MASK_VALIDATOR = new Validator<String>() {
    // Only the patterns are shared; each call creates its own matchers from them.
    Pattern dottedDecimalPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    Pattern cidrPattern = Pattern.compile("/(\\d{1,2})");

    @Override
    public boolean validate(String ip) {
      if (ip.isEmpty()) {
        return false;
      }
      // The CIDR matcher is created up front but is only consulted when the dotted form does not
      // match.
      Matcher cidr = cidrPattern.matcher(ip);
      if (dottedDecimalPattern.matcher(ip).matches()) {
        try {
          // The pattern allows octets up to 999, so Ipv4Address.parse can still reject the text;
          // that ParseException becomes false rather than propagating.
          Ipv4Address addr = Ipv4Address.parse(ip);
          return Ipv4SubnetAddress.isValidSubnetMask(addr);
        } catch (ParseException pe) {
          return false;
        }
      } else if (cidr.matches()) {
        // The group is at most two digits, so parseInt cannot throw or overflow here. The lower
        // bound of 0 is always met because the pattern admits no sign.
        int cidrLength = Integer.parseInt(cidr.group(1));
        return ((cidrLength >= 0) && (cidrLength <= 32));
      }

      return false;
    }
  };

  /**
   * Treats a null or empty string as an absent optional mask and accepts it. Any other text goes
   * to IP_ADDRESS_MASK_VALIDATOR, which would fail on empty input and throw on null.
   */
  private final static Validator<String> IPSLA_IP_ADDRESS_MASK_VALIDATOR = new Validator<String>() {
    @Override
    public boolean validate(String ip) {
      if (ip != null && !ip.isEmpty()) {
        return IP_ADDRESS_MASK_VALIDATOR.validate(ip);
      }
      return true;
    }
  };


  /**
   * Range bounds shared by BasicIpSlaValidator and the matching getters. The frequency minimum of
   * 1 matters to IPSLA_ENHANCED_HISTORY_VALIDATOR, which divides by the frequency.
   */
  private final static RangeValidator<Integer> IPSLA_FREQUENCY_VALIDATOR = (new RangeValidator<Integer>(1,604800, false));
  private final static RangeValidator<Integer> IPSLA_TIMEOUT_VALIDATOR = (new RangeValidator<Integer>(0,604800000, false));
  private final static RangeValidator<Integer> IPSLA_THRESHOLD_VALIDATOR = (new RangeValidator<Integer>(0,Integer.MAX_VALUE, false));
  private final static RangeValidator<Integer> IPSLA_ICMP_JITTER_THRESHOLD_VALIDATOR = (new RangeValidator<Integer>(1,60000, false));
  private final static RangeValidator<Integer> IPSLA_DURATION_VALIDATOR = (new RangeValidator<Integer>(1,Integer.MAX_VALUE, false));
  /**
   * Owner, tag and VRF accept 1 to 255 printable ASCII characters including space, and each passes
   * true to RegexValidator. The video traffic profile uses the same pattern but passes false.
   */
  private final static Validator<String> IPSLA_OWNER_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{1,255}", true);
  private final static Validator<String> IPSLA_TAG_VALIDATOR =  new RegexValidator("[\\x20-\\x7e]{1,255}", true);
  private final static Validator<String> IPSLA_VIDEO_TRAFFIC_PROFILE_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{1,255}", false);
  private final static Validator<String> IPSLA_VIDEO_VRF_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{1,255}", true);


  /**
   * Inclusive bounds for the statistics and history settings. BasicIpSlaValidator applies the
   * bucket, distribution, hours, lives and statistics-interval ranges to every entry.
   */
  private final static RangeValidator<Integer> IPSLA_GROUP_PERIOD_VALIDATOR = (new RangeValidator<Integer>(1,604800, false));
  private final static RangeValidator<Integer> IPSLA_STATS_DIST_INTERVAL_VALIDATOR = (new RangeValidator<Integer>(1,100, false));
  private final static RangeValidator<Integer> IPSLA_DIST_OF_STATS_KEPT_VALIDATOR = (new RangeValidator<Integer>(1,20, false));
  private final static RangeValidator<Integer> IPSLA_HOURS_OF_STATS_KEPT_VALIDATOR = (new RangeValidator<Integer>(0,25, false));
  private final static RangeValidator<Integer> IPSLA_LIVES_KEPT_VALIDATOR = (new RangeValidator<Integer>(0,2, false));
  private final static RangeValidator<Integer> IPSLA_BUCKET_VALIDATOR = (new RangeValidator<Integer>(1,60, false));
  /**
   * Unlike most IP SLA ranges here, the enhanced-history interval and bucket validators pass true
   * to RangeValidator. IPSLA_ENHANCED_HISTORY_VALIDATOR only calls them once both values are known
   * to be non-null.
   */
  private final static RangeValidator<Integer> IPSLA_ENHANCED_HISTORY_INTERVAL_VALIDATOR = (new RangeValidator<Integer>(1,3600, true));
  private final static RangeValidator<Integer> IPSLA_ENHANCED_HISTORY_BUCKETS_VALIDATOR = (new RangeValidator<Integer>(1,100, true));
  private final static RangeValidator<Integer> IPSLA_SIZE_VALIDATOR =  (new RangeValidator<Integer>(0,16384, false));
  private final static RangeValidator<Integer> IPSLA_UDP_ECHO_SIZE_VALIDATOR =  (new RangeValidator<Integer>(4,1500, false));
  /**
   * The TOS bounds 0 to 255 are the full range of one unsigned byte.
   */
  private final static RangeValidator<Integer> IPSLA_TOS_VALIDATOR =  (new RangeValidator<Integer>(0,255, true));
  /**
   * Circuit id and remote id accept 1 to 255 hexadecimal digits in either case.
   */
  private final static Validator<String> IPSLA_DHCP_CIRCUIT_ID_VALIDATOR = new RegexValidator("[A-Fa-f0-9]{1,255}", true);

  private final static Validator<String> IPSLA_DHCP_REMOTE_ID_VALIDATOR = new RegexValidator("[A-Fa-f0-9]{1,255}", true);

  /**
   * FTP and HTTP URLs must be 1 to 255 printable characters with no space. The HTTP version and
   * proxy validators use the same pattern but pass true to RegexValidator.
   */
  private final static Validator<String>  IPSLA_FTP_URL_VALIDATOR = new RegexValidator("[\\x21-\\x7e]{1,255}", false);

  private final static Validator<String>  IPSLA_HTTP_URL_VALIDATOR = new RegexValidator("[\\x21-\\x7e]{1,255}", false);

  private final static Validator<String>  IPSLA_HTTP_VERSION_VALIDATOR = new RegexValidator("[\\x21-\\x7e]{1,255}", true);

  private final static Validator<String>  IPSLA_HTTP_PROXY_VALIDATOR = new RegexValidator("[\\x21-\\x7e]{1,255}", true);

  /**
   * Jitter bounds. Path-jitter interval and packet counts are narrower (1 to 1000 and 1 to 100)
   * than plain jitter (1 to 60000), and ICMP jitter intervals start at 4.
   */
  private final static RangeValidator<Integer> IPSLA_JITTER_ADVANTAGE_FACTOR_VALIDATOR = (new RangeValidator<Integer>(0,20, false));
  private final static RangeValidator<Integer> IPSLA_JITTER_INTERVAL_VALIDATOR = (new RangeValidator<Integer>(1,60000, false));
  private final static RangeValidator<Integer> IPSLA_PATH_JITTER_INTERVAL_VALIDATOR = (new RangeValidator<Integer>(1,1000, false));
  private final static RangeValidator<Integer> IPSLA_ICMP_JITTER_INTERVAL_VALIDATOR = (new RangeValidator<Integer>(4,60000, false));

  private final static RangeValidator<Integer> IPSLA_JITTER_PACKETS_VALIDATOR =  (new RangeValidator<Integer>(1,60000, false));
  private final static RangeValidator<Integer> IPSLA_PATH_JITTER_PACKETS_VALIDATOR =  (new RangeValidator<Integer>(1,100, false));

  /**
   * Limits for the clock rate, chosen by unit inside IPSLA_JITTER_CLOCKRATE_VALIDATOR: 0 to 100000
   * for ABSOLUTE and 0 to 100 for PERCENT.
   */
  private final static Validator<Integer> IPSLA_JITTER_CLOCK_ABSOLUTE_VALIDATOR =  (new RangeValidator<Integer>(0,100000, false));
  private final static Validator<Integer> IPSLA_JITTER_CLOCK_PERCENT_VALIDATOR = (new RangeValidator<Integer>(0,100, false));
  /**
   * getIpSlaJitterSizeValidator picks between these two: 64 to 1500 when microsecond precision is
   * on, 16 to 1500 otherwise.
   */
  private final static RangeValidator<Integer> IPSLA_JITTER_SIZE_VALIDATOR =   (new RangeValidator<Integer>(16,1500, true));
  private final static RangeValidator<Integer> IPSLA_JITTER_MICROSECONDS_REQUEST_DATA_SIZE_VALIDATOR =   (new RangeValidator<Integer>(64,1500, true));
  /**
   * Passes only when the field is unset; any value, including 0, fails.
   */
  private final static Validator<Integer> IPSLA_UNSUPPORTED_INTEGER_FIELD_TYPE = new Validator<Integer>() {
    @Override
    public boolean validate(Integer value) {
      if (value == null) {
        return true;
      }
      return false;
    }
  };
  /**
   * Passes only for FilterType.NA. A null argument throws, because equals is called on it.
   */
  private final static Validator<IpSla.FilterType> IPSLA_UNSUPPORTED_FILTER_TYPE = new Validator<IpSla.FilterType>() {
    @Override
    public boolean validate(IpSla.FilterType fType) {
      if (fType.equals(IpSla.FilterType.NA)) {
        return true;
      }
      return false;
    }
  };
  /**
   * A null clock rate always passes. A set rate passes only with microsecond precision and a unit
   * of ABSOLUTE or PERCENT, each checked against its own limit. For example, rate 50 with PERCENT
   * and micro precision passes, the same rate without micro precision fails, and a null unit
   * fails.
   */
  private final static Validator<JitterIpSla> IPSLA_JITTER_CLOCKRATE_VALIDATOR = new Validator<JitterIpSla>() {
    @Override
    public boolean validate(JitterIpSla jitter) {
      Integer rate = jitter.getClockRate();
      boolean isMicroseconds = jitter.isMicroPrecision();
      JitterIpSla.ClockRateUnit unit = jitter.getClockUnit();
      if (rate == null) {
        return true;
      }
      if (isMicroseconds) {
        if (JitterIpSla.ClockRateUnit.ABSOLUTE == unit){
          return IPSLA_JITTER_CLOCK_ABSOLUTE_VALIDATOR.validate(rate);
        } else if (JitterIpSla.ClockRateUnit.PERCENT == unit){
          return IPSLA_JITTER_CLOCK_PERCENT_VALIDATOR.validate(rate);
        }
      }
      return false;
    }
  };


  /**
   * When microsecond precision is on and a codec other than NONE is set, the packet size must be
   * unset or at least 64. Micro precision with a codec and size 32 fails; without micro precision
   * any size passes. A null codec type throws at equals.
   */
  private final static Validator<JitterIpSla> IPSLA_JITTER_CODEC_PRECISION_VALIDATOR = new Validator<JitterIpSla>() {
    @Override
    public boolean validate(JitterIpSla jitter) {
      JitterIpSla.CodecType codecType = jitter.getCodecType();
      boolean isMicro = jitter.isMicroPrecision();
      Integer packetSize = jitter.getSize();
      if (isMicro && !codecType.equals(JitterIpSla.CodecType.NONE)){
        return (packetSize == null || packetSize >= 64);
      }
      return true;
    }
  };

  /**
   * Accepts any entry without high probing; with high probing on, microsecond precision is also
   * required, so the result equals hasMicroseconds.
   */
  private final static Validator<JitterIpSla> IPSLA_JITTER_HIGH_PROBING_VALIDATOR = new Validator<JitterIpSla>() {
    @Override
    public boolean validate(JitterIpSla jitter) {
      boolean highProbing = jitter.isHighProbing();
      boolean hasMicroseconds = jitter.isMicroPrecision();
      if (!highProbing) {
        return true;
      }
      return (hasMicroseconds && highProbing);
    }
  };

  /**
   * The enhanced-history interval and bucket count must be set together or left unset together,
   * and a lone value fails. When both are set, each must be in range and the interval must be a
   * whole multiple of the frequency and no smaller than it. Frequency 60 with interval 900 passes
   * because 900 % 60 = 0, interval 90 fails on a remainder of 30, and interval 30 fails for being
   * smaller.
   */
  private final static Validator<IpSla> IPSLA_ENHANCED_HISTORY_VALIDATOR = new Validator<IpSla>() {
    @Override
    public boolean validate(IpSla ipSla) {
      Integer historyInterval =  ipSla.getEnhancedHistoryInterval();
      Integer historyBucket =  ipSla.getEnhancedHistoryBucket();
      Integer frequency =  ipSla.getFrequency();
      if (historyInterval == null && historyBucket == null) {
        return true;
      } else if (historyInterval != null && historyBucket != null) {
        boolean isValid = (IPSLA_ENHANCED_HISTORY_INTERVAL_VALIDATOR.validate(historyInterval)
                      && IPSLA_ENHANCED_HISTORY_BUCKETS_VALIDATOR.validate(historyBucket));
        // The frequency is unboxed here, so a null frequency throws NullPointerException. A
        // frequency of 0 passes the >= test and then makes % throw ArithmeticException.
        return (isValid && historyInterval >= frequency && historyInterval % frequency == 0 );
      }
      return false;
    }
  };

  /**
   * Delegates the entry's LSR path list to HOST_NAME_OR_IP_LIST_VALIDATOR, which is declared
   * further down but is only read when validate runs.
   */
  private final static Validator<PathEchoIpSla> IPSLA_PATH_ECHO_LSR_PATH_VALIDATOR = new Validator<PathEchoIpSla>() {
    @Override
    public boolean validate(PathEchoIpSla pathEcho) {
      List<String> paths = pathEcho.getLsrPath();
      return HOST_NAME_OR_IP_LIST_VALIDATOR.validate(paths);
    }
  };

  /**
   * Same LSR path check as the path-echo validator, applied to path-jitter entries.
   */
  private final static Validator<PathJitterIpSla> IPSLA_PATH_JITTER_LSR_PATH_VALIDATOR = new Validator<PathJitterIpSla>() {
    @Override
    public boolean validate(PathJitterIpSla pathJitter) {
      List<String> paths = pathJitter.getLsrPath();
      return HOST_NAME_OR_IP_LIST_VALIDATOR.validate(paths);
    }
  };

  private final static Validator<List<String>> HOST_NAME_OR_IP_LIST_VALIDATOR = new Validator<List<String>>(){
    Validator<String> HOSTNAME_CIDR_VALIDATOR = new RegexValidator("([a-zA-Z0-9\\-]{1,63}(\\.([a-zA-Z0-9\\-]{1,63}))*)|(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(\\/([1-9]|([12][0-9])|(3[012])))?)");

    @Override
    public boolean validate(List<String> paths) {
      if(paths == null) {
        return true;
      }
      for(String path: paths){
        if(!HOSTNAME_CIDR_VALIDATOR.validate(path)){
          return false;
        }
      }
      return true;
    }
  };


  /**
   * Inclusive limits for path-echo hops (1 to 30), paths (1 to 128) and samples (1 to 30) kept.
   */
  private final static RangeValidator<Integer> IPSLA_PATH_ECHO_HOPS_KEPT_VALIDATOR = new RangeValidator<>(1, 30, false);
  private final static RangeValidator<Integer> IPSLA_PATH_ECHO_PATHS_KEPT_VALIDATOR = new RangeValidator<>(1, 128, false);
  private final static RangeValidator<Integer> IPSLA_PATH_ECHO_SAMPLES_KEPT_VALIDATOR = new RangeValidator<>(1, 30, false);

  /**
   * A numbered standard ACL id must parse to an integer in 1 to 99 or 1300 to 1999, and a numbered
   * extended id in 100 to 199 or 2000 to 2699. "150" therefore passes only as extended, and "1300"
   * passes only as standard.
   */
  private final static Validator<String> NUMBERED_STANDARD_ACL_ID_VALIDATOR = new StringerValidator(new IntegerStringer(), new OrValidator(
          new RangeValidator<Integer>(1, 99),
          new RangeValidator<Integer>(1300, 1999)));

  private final static Validator<String> NUMBERED_EXTENDED_ACL_ID_VALIDATOR = new StringerValidator(new IntegerStringer(), new OrValidator(
          new RangeValidator<Integer>(100, 199),
          new RangeValidator<Integer>(2000, 2699)));


  /**
   * Any Nexus ACL type accepts 1 to 64 printable characters with no space.
   */
  private final static Validator<String> NEXUS_ACL_ID_VALIDATOR = new RegexValidator("[\\x21-\\x7e]{1,64}");

  /**
   * A time-range name must start with a letter, followed by any printable characters except space
   * and the double quote, with no length cap.
   */
  private final static Validator<String> NAMED_TIME_RANGE_VALIDATOR = new RegexValidator("[a-zA-Z][\\x21\\x23-\\x7e]*");

  /**
   * A named ACL id must be 1 to 255 printable characters with no space, and it fails when
   * IntegerStringer accepts it as a number. So "101" is rejected as a name, while "acl101" passes.
   */
  private final static Validator<String> NAMED_ACL_ID_VALIDATOR = new AndValidator(
          new RegexValidator("[\\x21-\\x7e]{1,255}"),
          new NotValidator(new StringerValidator(new IntegerStringer())));

  /**
   * A remark may be empty and may hold up to 100 printable characters including spaces.
   */
  private final static Validator<String> ACL_REMARK_TEXT_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{0,100}");

  /**
   * Standard rules carry only source criteria. Any destination address, destination group,
   * protocol or port spec makes the rule fail, as does a null rule.
   */
  private final static Validator<AclRule> STANDARD_ACL_RULE_VALIDATOR = new Validator<AclRule>() {
    @Override
    public boolean validate(AclRule rule) {
      return (rule != null &&
              rule.getDestAddress() == null &&
              rule.getDestGroupObject() == null &&
              rule.getProtocol() == null &&
              rule.getSourcePortSpec() == null &&
              rule.getDestPortSpec() == null);
    }
  };

  /**
   * Rules for numbered extended ACLs; the named variants below repeat this structure with
   * different port-count limits.
   */
  private final static Validator<AclRule> NUMBERED_EXTENDED_ACL_RULE_VALIDATOR = new Validator<AclRule>() {
    @Override
    public boolean validate(AclRule rule) {
      AclRule.PortSpec sourcePortSpec = null;
      AclRule.PortSpec destPortSpec = null;
      IpProtocol protocol;
      // Four conditions are joined here. A destination address or group must be present. Port
      // specs are allowed only when the protocol value equals TCP or UDP. An EQUAL or NOT_EQUAL
      // port spec may list at most one port, while other match types have no count limit. DSCP and
      // precedence may not both be set. For example, TCP with destination EQUAL [80, 443] fails on
      // count, and ICMP with any port spec fails. The locals are reassigned before each port-count
      // test, so the earlier assignments do not affect those tests.
      return (rule != null &&
              (rule.getDestAddress() != null || rule.getDestGroupObject() != null) &&
              (((protocol = rule.getProtocol()) != null &&
                (protocol.getValue() == StandardIpProtocol.TCP.getValue() ||
                 protocol.getValue() == StandardIpProtocol.UDP.getValue())) ||
               ((sourcePortSpec = rule.getSourcePortSpec()) == null &&
                (destPortSpec = rule.getDestPortSpec()) == null)) &&
              ((sourcePortSpec = rule.getSourcePortSpec()) == null ||
               (!(sourcePortSpec.getMatchType() == AclRule.PortSpec.MatchType.EQUAL ||
                  sourcePortSpec.getMatchType() == AclRule.PortSpec.MatchType.NOT_EQUAL)) ||
               sourcePortSpec.getPorts().size() <= 1) &&
              ((destPortSpec = rule.getDestPortSpec()) == null ||
               (!(destPortSpec.getMatchType() == AclRule.PortSpec.MatchType.EQUAL ||
                  destPortSpec.getMatchType() == AclRule.PortSpec.MatchType.NOT_EQUAL)) ||
               destPortSpec.getPorts().size() <= 1) &&
              ((rule.getIpDscp() == null && rule.getIpPrecedence() == null) ||
               (rule.getIpDscp() != null && rule.getIpPrecedence() == null) ||
               (rule.getIpDscp() == null && rule.getIpPrecedence() != null)));
    }
  };

  /**
   * Same four conditions as the numbered extended validator, but EQUAL or NOT_EQUAL port specs may
   * list up to 10 ports. getAclRuleValidator returns it for NAMED_EXTENDED on versions above 12.2.
   */
  private final static Validator<AclRule> NAMED_EXTENDED_ACL_RULE_VALIDATOR = new Validator<AclRule>() {
    @Override
    public boolean validate(AclRule rule) {
      AclRule.PortSpec sourcePortSpec = null;
      AclRule.PortSpec destPortSpec = null;
      IpProtocol protocol;
      return (rule != null &&
              (rule.getDestAddress() != null || rule.getDestGroupObject() != null) &&
              (((protocol = rule.getProtocol()) != null &&
                (protocol.getValue() == StandardIpProtocol.TCP.getValue() ||
                 protocol.getValue() == StandardIpProtocol.UDP.getValue())) ||
               ((sourcePortSpec = rule.getSourcePortSpec()) == null &&
                (destPortSpec = rule.getDestPortSpec()) == null)) &&
              ((sourcePortSpec = rule.getSourcePortSpec()) == null ||
               (!(sourcePortSpec.getMatchType() == AclRule.PortSpec.MatchType.EQUAL ||
                  sourcePortSpec.getMatchType() == AclRule.PortSpec.MatchType.NOT_EQUAL)) ||
               sourcePortSpec.getPorts().size() <= 10) &&
              ((destPortSpec = rule.getDestPortSpec()) == null ||
               (!(destPortSpec.getMatchType() == AclRule.PortSpec.MatchType.EQUAL ||
                  destPortSpec.getMatchType() == AclRule.PortSpec.MatchType.NOT_EQUAL)) ||
               destPortSpec.getPorts().size() <= 10) &&
              ((rule.getIpDscp() == null && rule.getIpPrecedence() == null) ||
               (rule.getIpDscp() != null && rule.getIpPrecedence() == null) ||
               (rule.getIpDscp() == null && rule.getIpPrecedence() != null)));
    }
  };

  /**
   * Same rules and single-port limit as the numbered extended validator. getAclRuleValidator
   * returns it for NAMED_EXTENDED when the version is null or not above 12.2.
   */
  private final static Validator<AclRule> NAMED_EXTENDED_ACL_RULE_VALIDATOR_V12_2 = new Validator<AclRule>() {
    @Override
    public boolean validate(AclRule rule) {
      AclRule.PortSpec sourcePortSpec = null;
      AclRule.PortSpec destPortSpec = null;
      IpProtocol protocol;
      return (rule != null &&
              (rule.getDestAddress() != null || rule.getDestGroupObject() != null) &&
              (((protocol = rule.getProtocol()) != null &&
                (protocol.getValue() == StandardIpProtocol.TCP.getValue() ||
                 protocol.getValue() == StandardIpProtocol.UDP.getValue())) ||
               ((sourcePortSpec = rule.getSourcePortSpec()) == null &&
                (destPortSpec = rule.getDestPortSpec()) == null)) &&
              ((sourcePortSpec = rule.getSourcePortSpec()) == null ||
               (!(sourcePortSpec.getMatchType() == AclRule.PortSpec.MatchType.EQUAL ||
                  sourcePortSpec.getMatchType() == AclRule.PortSpec.MatchType.NOT_EQUAL)) ||
               sourcePortSpec.getPorts().size() <= 1) &&
              ((destPortSpec = rule.getDestPortSpec()) == null ||
               (!(destPortSpec.getMatchType() == AclRule.PortSpec.MatchType.EQUAL ||
                  destPortSpec.getMatchType() == AclRule.PortSpec.MatchType.NOT_EQUAL)) ||
               destPortSpec.getPorts().size() <= 1) &&
              ((rule.getIpDscp() == null && rule.getIpPrecedence() == null) ||
               (rule.getIpDscp() != null && rule.getIpPrecedence() == null) ||
               (rule.getIpDscp() == null && rule.getIpPrecedence() != null)));
    }
  };

  /**
   * Frame Relay DLCI values from 16 through 1007.
   */
  private final static RangeValidator<Integer> FRAME_RELAY_DLCI_VALIDATOR = new RangeValidator<Integer>(16, 1007);

  /**
   * Class and policy names are 1 to 40 printable characters with no space. Their descriptions may
   * be empty and may hold up to 200 characters including spaces.
   */
  private final static Validator<String> CLASS_NAME_VALIDATOR = new RegexValidator("[\\x21-\\x7e]{1,40}");

  private final static Validator<String> CLASS_DESCRIPTION_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{0,200}");

  private final static Validator<String> POLICY_NAME_VALIDATOR = new RegexValidator("[\\x21-\\x7e]{1,40}");

  private final static Validator<String> POLICY_DESCRIPTION_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{0,200}");

  /**
   * An interface name is 1 to 60 printable characters and may contain spaces;
   * getInterfaceMatchNameValidator hands out this same instance. A description may be empty and up
   * to 240 characters long.
   */
  private final static Validator<String> INTERFACE_NAME_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{1,60}");

  private final static Validator<String> INTERFACE_DESCRIPTION_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{0,240}");

  private final static RangeValidator<Integer> PPP_MULTILINK_FRAGMENT_DELAY_VALIDATOR =
          new RangeValidator<Integer>(1, 1000);

  /**
   * An ACL name is 1 to 40 printable characters with no space. An ACL number is 1 to 2699, which
   * covers both numbered-id ranges used above in one span.
   */
  private final static Validator<String> ACL_NAME_VALIDATOR = new RegexValidator("[\\x21-\\x7e]{1,40}");

  private final static Validator<Integer> ACL_NUMBER_VALIDATOR = new RangeValidator<Integer>(1, 2699);

  private final static Validator<String> PROTOCOL_NAME_VALIDATOR = new RegexValidator("[\\x21-\\x7e]{1,40}");

  /**
   * HTTP match strings are limited to 80 printable characters including spaces. A host must have
   * at least one character, while URL, MIME and RTP payload strings may be empty.
   */
  private final static Validator<String> HTTP_PROTOCOL_MATCH_URL_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{0,80}");

  private final static Validator<String> HTTP_PROTOCOL_MATCH_HOST_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{1,80}");

  private final static Validator<String> HTTP_PROTOCOL_MATCH_MIME_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{0,80}");

  private final static Validator<String> RTP_PROTOCOL_MATCH_PAYLOAD_VALIDATOR = new RegexValidator("[\\x20-\\x7e]{0,80}");

  /**
   * CoS and MPLS EXP values are each limited to 0 through 7.
   */
  private final static RangeValidator<Integer> COS_VALUE_VALIDATOR = new RangeValidator<>(0, 7);

  private final static RangeValidator<Integer> MPLS_VALUE_VALIDATOR = new RangeValidator<>(0, 7);

  private final static RangeValidator<Integer> MAX_RESERVED_BANDWIDTH_VALIDATOR = new RangeValidator<>(1, 100);

  /**
   * Percent rates cover 1 to 100 and remaining ratios 1 to 1000, both held as Long like the other
   * rate validators.
   */
  private final static RangeValidator<Long> PERCENT_RATE_VALIDATOR = new RangeValidator<>(1L, 100L);

  private final static RangeValidator<Long> REMAINING_RATIO_VALIDATOR = new RangeValidator<>(1L, 1000L, false);

  private final static RangeValidator<Integer> FAIR_QUEUEING_NUM_QUEUES_VALIDATOR = new RangeValidator<>(16, 4096);

  /**
   * Picks the range by the limit's unit. BYTES allows 1 to 8192000, PACKETS 1 to 4096 and MS 1 to
   * 3400. PERCENT and any other unit reach the default and throw RuntimeException rather than
   * returning false. For example, 10000 BYTES passes and 5000 PACKETS fails.
   */
  private final static Validator<QueueLimit> FAIR_QUEUEING_QUEUE_DEPTH_VALIDATOR = new Validator<QueueLimit>() {

    @Override
    public boolean validate(QueueLimit t) {

      int value = t.getValue();

      switch (t.getUnit()) {
        case BYTES:
          return FAIR_QUEUEING_QUEUE_DEPTH_BYTES_VALIDATOR.validate(value);
        case PACKETS:
          return FAIR_QUEUEING_QUEUE_DEPTH_PACKETS_VALIDATOR.validate(value);
        case MS:
          return FAIR_QUEUEING_QUEUE_DEPTH_MS_VALIDATOR.validate(value);
        default:
          throw new RuntimeException("unsupported unit type: " + t.getUnit());
      }
    }
  };

  /**
   * These per-unit ranges are declared after the dispatcher that uses them; this works because the
   * dispatcher reads them only when validate runs.
   */
  private final static RangeValidator<Integer> FAIR_QUEUEING_QUEUE_DEPTH_PACKETS_VALIDATOR = new RangeValidator<>(1, 4096);

  private final static RangeValidator<Integer> FAIR_QUEUEING_QUEUE_DEPTH_MS_VALIDATOR = new RangeValidator<>(1, 3400);

  private final static RangeValidator<Integer> FAIR_QUEUEING_QUEUE_DEPTH_BYTES_VALIDATOR = new RangeValidator<>(1, 8192000);

  /**
   * Priority queueing bounds a rate of 8 to 2000000 and a burst of 32 to 64000000.
   */
  private final static RangeValidator<Long> PRIORITY_QUEUEING_KBPS_RATE_VALIDATOR = new RangeValidator<>(8L, 2000000L);

  private final static RangeValidator<Long> PRIORITY_QUEUEING_BURST_SIZE_VALIDATOR = new RangeValidator<>(32L, 64000000L);

  private final static RangeValidator<Long> CLASS_BASED_QUEUEING_KBPS_RATE_VALIDATOR = new RangeValidator<>(8L, 2000000L);

  /**
   * Same dispatch as the fair-queueing depth validator, with PERCENT added and checked against 1
   * to 100. Any other unit still throws RuntimeException.
   */
  private final static Validator<QueueLimit> CLASS_BASED_QUEUEING_QUEUE_DEPTH_VALIDATOR = new Validator<QueueLimit>() {

    @Override
    public boolean validate(QueueLimit t) {

      int value = t.getValue();

      switch (t.getUnit()) {
        case BYTES:
          return CLASS_BASED_QUEUEING_QUEUE_DEPTH_BYTES_VALIDATOR.validate(value);
        case PACKETS:
          return CLASS_BASED_QUEUEING_QUEUE_DEPTH_PACKETS_VALIDATOR.validate(value);
        case MS:
          return CLASS_BASED_QUEUEING_QUEUE_DEPTH_MS_VALIDATOR.validate(value);
        case PERCENT:
          return CLASS_BASED_QUEUEING_QUEUE_DEPTH_PERCENT_VALIDATOR.validate(value);
        default:
          throw new RuntimeException("unsupported unit type: " + t.getUnit());
      }
    }
  };

  private final static RangeValidator<Integer> CLASS_BASED_QUEUEING_QUEUE_DEPTH_PACKETS_VALIDATOR = new RangeValidator<>(1, 4096);

  private final static RangeValidator<Integer> CLASS_BASED_QUEUEING_QUEUE_DEPTH_MS_VALIDATOR = new RangeValidator<>(1, 3400);

  private final static RangeValidator<Integer> CLASS_BASED_QUEUEING_QUEUE_DEPTH_BYTES_VALIDATOR = new RangeValidator<>(1, 8192000);

  private final static RangeValidator<Integer> CLASS_BASED_QUEUEING_QUEUE_DEPTH_PERCENT_VALIDATOR = new RangeValidator<>(1, 100);

  /**
   * Policing bounds. The V2 variants lower every minimum to 1 and raise the maxima; for example,
   * the bps rate goes from 8000 to 2000000000 up to 1 to 80000000000, which needs Long.
   */
  private final static RangeValidator<Long> POLICING_PPS_RATE_VALIDATOR = new RangeValidator<>(8L, 2000000L);

  private final static RangeValidator<Long> POLICING_BPS_RATE_VALIDATOR = new RangeValidator<>(8000L, 2000000000L);

  private final static RangeValidator<Long> POLICING_BPS_RATE_VALIDATOR_V2 = new RangeValidator<>(1L, 80000000000L);

  private final static RangeValidator<Long> POLICING_BURST_SIZE_VALIDATOR = new RangeValidator<>(1000L, 512000000L);

  private final static RangeValidator<Long> POLICING_BURST_SIZE_VALIDATOR_V2 = new RangeValidator<>(1L, 536870912L);

  private final static RangeValidator<Long> POLICING_EXCESS_BURST_SIZE_VALIDATOR = new RangeValidator<>(1000L, 512000000L);

  private final static RangeValidator<Long> POLICING_EXCESS_BURST_SIZE_VALIDATOR_V2 = new RangeValidator<>(1L, 536870912L);

  /**
   * Burst times are ints. They cover 1 to 2000 in the first set and 1 to 536870912 in the V2 set,
   * which equals 2^29.
   */
  private final static RangeValidator<Integer> POLICING_BURST_TIME_VALIDATOR = new RangeValidator<>(1, 2000);

  private final static RangeValidator<Integer> POLICING_BURST_TIME_VALIDATOR_V2 = new RangeValidator<>(1, 536870912);

  private final static RangeValidator<Integer> POLICING_EXCESS_BURST_TIME_VALIDATOR = new RangeValidator<>(1, 2000);

  private final static RangeValidator<Integer> POLICING_EXCESS_BURST_TIME_VALIDATOR_V2 = new RangeValidator<>(1, 536870912);

  /**
   * Shaping bounds. The excess burst size alone may be 0, and the burst times range from 10 to
   * 2000.
   */
  private final static RangeValidator<Long> SHAPING_BPS_RATE_VALIDATOR = new RangeValidator<>(8000L, 10000000000L);

  private final static RangeValidator<Long> SHAPING_BURST_SIZE_VALIDATOR = new RangeValidator<>(256L, 154400000L);

  private final static RangeValidator<Long> SHAPING_EXCESS_BURST_SIZE_VALIDATOR = new RangeValidator<>(0L, 154400000L);

  private final static RangeValidator<Integer> SHAPING_BURST_TIME_VALIDATOR = new RangeValidator<>(10, 2000);

  private final static RangeValidator<Integer> SHAPING_EXCESS_BURST_TIME_VALIDATOR = new RangeValidator<>(10, 2000);

  /**
   * Random-detect bounds: thresholds 1 to 4096, mark-probability denominator 1 to 65536,
   * exponential weighting constant 1 to 16, and class values 0 to 7.
   */
  private final static RangeValidator<Integer> RANDOM_DETECT_THRESHOLD_VALIDATOR = new RangeValidator<>(1, 4096);

  private final static RangeValidator<Integer> RANDOM_DETECT_MARK_PROB_DENOM_VALIDATOR = new RangeValidator<>(1, 65536);

  private final static RangeValidator<Integer> RANDOM_DETECT_EXP_WEIGHTED_CONSTANT_VALIDATOR = new RangeValidator<>(1, 16);

  private final static RangeValidator<Integer> RANDOM_DETECT_CLASS_VALUE_VALIDATOR = new RangeValidator<>(0, 7);

  /**
   * Shaping value uses the same 8000 to 10000000000 bounds as SHAPING_BPS_RATE_VALIDATOR. The
   * queueing rate starts at 1, and the queue-limit value allows up to 52428800.
   */
  private final static RangeValidator<Long> SHAPING_VALUE_VALIDATOR = new RangeValidator<>(8000L, 10000000000L);

  private final static RangeValidator<Long> QUEUEING_RATE_VALIDATOR = new RangeValidator<>(1L, 10000000000L);

  private final static RangeValidator<Integer> QUEUE_LIMIT_VALUE_VALIDATOR = new RangeValidator<>(1, 52428800);

  /**
   * Checks one match statement according to its type, casting to the subclass that matches
   * getType. Types that no case handles, or whose case finds nothing wrong, reach the final return
   * true. A null type throws at the switch.
   */
  private final static Validator<MatchStatement> MATCH_STATEMENT_VALIDATOR = new Validator<MatchStatement>() {
    @Override
    public boolean validate(MatchStatement matchStatement) {

      MatchStatement.Type type = matchStatement.getType();
      int size = 0;

      switch (type) {
        case IP_PRECEDENCE:
          IpPrecedenceMatch ipPrecMatch = (IpPrecedenceMatch) matchStatement;
          size = ipPrecMatch.getIpPrecedenceValues().size();
          // The size limit applies only to space-separated lists. For any other list type, a
          // precedence list of any size, including empty, passes.
          if (ipPrecMatch.getListType() == ListType.SPACE_SEPARATED) {
            if (size <= 0 || size > MAX_MATCH_PRECEDENCE_SIZE) {
              return false;
            }
          }

          break;
        case DSCP:
          DscpMatch dscpMatch = (DscpMatch) matchStatement;
          size = dscpMatch.getDscpValues().size();
          if (dscpMatch.getListType() == ListType.SPACE_SEPARATED) {
            if (size <= 0 || size > MAX_MATCH_DSCP_SIZE) {
              return false;
            }
          }
          break;
        case COS:
          CosMatch cosMatch = (CosMatch) matchStatement;
          size = cosMatch.getCosValues().size();
          if (cosMatch.getListType() == ListType.SPACE_SEPARATED) {
            if (size <= 0 || size > MAX_MATCH_COS_SIZE) {
              return false;
            }
          }
          break;
        case MPLS_TOPMOST:
          // MPLS topmost lists are limited to 1 to 8 values whatever their list type.
          size = ((MplsExpTopmostMatch) matchStatement).getMplsValues().size();
          if (size <= 0 || size > MAX_MATCH_MPLS_SIZE) {
            return false;
          }
          break;
        case HTTP_PROTOCOL:
          HttpProtocolMatch httpProtocolMatch = (HttpProtocolMatch) matchStatement;
          // Only HOST, MIME and URL traffic types have their test string checked. HOST needs 1 to
          // 80 characters, while MIME and URL may be empty; other traffic types pass unchecked.
          if (httpProtocolMatch.getHttpTrafficType() == HttpProtocolMatch.HttpTrafficType.HOST) {
            if (!HTTP_PROTOCOL_MATCH_HOST_VALIDATOR.validate(((HttpProtocolMatch) matchStatement)
                    .getTestString())) {
              return false;
            }
          } else if (httpProtocolMatch.getHttpTrafficType() == HttpProtocolMatch.HttpTrafficType.MIME) {
            if (!HTTP_PROTOCOL_MATCH_MIME_VALIDATOR.validate(((HttpProtocolMatch) matchStatement)
                    .getTestString())) {
              return false;
            }
          } else if (httpProtocolMatch.getHttpTrafficType() == HttpProtocolMatch.HttpTrafficType.URL) {
            if (!HTTP_PROTOCOL_MATCH_URL_VALIDATOR.validate(((HttpProtocolMatch) matchStatement)
                    .getTestString())) {
              return false;
            }
          }
          break;
        case RTP_PROTOCOL:
          RtpProtocolMatch rtpProtocolMatch = (RtpProtocolMatch) matchStatement;
          // Only the PAYLOAD type checks its string; other RTP payload types pass unchecked.
          if (rtpProtocolMatch.getPayloadType() == RtpProtocolMatch.RtpPayloadType.PAYLOAD) {
            if (!RTP_PROTOCOL_MATCH_PAYLOAD_VALIDATOR.validate(((RtpProtocolMatch) matchStatement)
                    .getPayloadString())) {
              return false;
            }
          }
          break;
        case PACKET_LENGTH:
          PacketLengthMatch plm = (PacketLengthMatch) matchStatement;
          // Every packet-length branch returns directly instead of breaking. MIN and MAX need
          // exactly one length. MIN_AND_MAX needs two with the first no greater than the second,
          // so [64, 1500] passes and [1500, 64] fails. DEFAULT needs at least one length.
          switch (plm.getPacketLengthType()) {
            case MIN:
            case MAX:
              return plm.getPacketLengths().size() == 1;
            case MIN_AND_MAX:
              if (plm.getPacketLengths().size() != 2) {
                return false;
              }
              int min = plm.getPacketLengths().get(0);
              int max = plm.getPacketLengths().get(1);
              return min <= max;
            case DEFAULT:
              return !plm.getPacketLengths().isEmpty();
            default:
              throw new IllegalArgumentException("Unsupported packet length type: " + plm.getPacketLengthType());
          }
      }

      return true;
    }

  };

  /**
   * The number of top talkers ranges from 1 to 200.
   */
  private final static RangeValidator<Integer> NUM_TOP_TALKERS_VALIDATOR =
          new RangeValidator<Integer>(1, 200);

  /**
   * Bounds only the digit count (1 to 10) and not the value, so "9999999999" passes even though it
   * is larger than Integer.MAX_VALUE.
   */
  private final static Validator<String> GENERIC_MATCH_ARG_STRING_VALIDATOR = new RegexValidator(
          "[0-9]{1,10}");

  private final static Validator<String> ADDRESS_MATCH_ADDRESS_VALIDATOR = new RegexValidator("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})");

  private final static Validator<String> ADDRESS_MATCH_MASK_VALIDATOR = new RegexValidator(
          "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|(\\/\\d{1,2})");

  /**
   * 4294967295 is 2^32 - 1, which is beyond int, so byte and packet ranges use Long.
   */
  private final static RangeValidator<Long> BYTE_RANGE_MATCH_VALIDATOR =
          new RangeValidator<Long>(1L, 4294967295L);

  private final static RangeValidator<Integer> AS_NUM_MATCH_VALIDATOR =
          new RangeValidator<Integer>(0, 65535);

  /**
   * Accepts only the exact words ingress or egress.
   */
  private final static Validator<String> DIRECTION_MATCH_VALIDATOR = new RegexValidator("(ingress)|(egress)");

  /**
   * Interface match numbers accept any non-negative int.
   */
  private final static RangeValidator<Integer> INTERFACE_MATCH_NUMBER_VALIDATOR =
          new RangeValidator<Integer>(0, Integer.MAX_VALUE);

  private final static RangeValidator<Long> PACKET_RANGE_MATCH_VALIDATOR =
          new RangeValidator<Long>(1L, 4294967295L);

  /**
   * Port and AS numbers span 0 to 65535, and protocol numbers span 0 to 255.
   */
  private final static RangeValidator<Integer> PORT_RANGE_MATCH_VALIDATOR =
          new RangeValidator<Integer>(0, 65535);

  private final static RangeValidator<Integer> PROTOCOL_NUM_MATCH_VALIDATOR =
          new RangeValidator<Integer>(0, 255);

  /**
   * Flow sampler names, like route-map names, need at least one printable character with no space
   * and have no length cap.
   */
  private final static Validator<String> FLOW_SAMPLER_MATCH_NAME_VALIDATOR = new RegexValidator("[\\x21-\\x7e]+");

  private final static RangeValidator<Integer> TOS_MATCH_VALUE_VALIDATOR =
          new RangeValidator<Integer>(0, 65535);

  private final static Validator<String> ROUTE_MAP_NAME_VALIDATOR = new RegexValidator(
          "[\\x21-\\x7e]+");

  /**
   * Route-map sequence numbers run from 0 to 65535; match lengths accept any non-negative int.
   */
  private final static RangeValidator<Integer> ROUTE_MAP_SEQUENCE_VALIDATOR =
          new RangeValidator<Integer>(0, 65535);

  private final static RangeValidator<Integer> ROUTE_MAP_MATCH_LENGTH_VALIDATOR =
          new RangeValidator<Integer>(0, Integer.MAX_VALUE);

  /**
   * Selects a name pattern by NBAR protocol type. An unlisted type throws RuntimeException, and a
   * null type throws NullPointerException at the switch.
   */
  @Override
  public Validator<String> getNbarProtocolNameValidator(NbarProtocol.Type type) {
    switch (type) {
      case BUILT_IN_PREDEFINED:
        return BUILTIN_PREDEFINED_NBAR_PROTOCOL_NAME_VALIDATOR;
      case BUILT_IN_CUSTOM:
        return BUILTIN_CUSTOM_NBAR_PROTOCOL_NAME_VALIDATOR;
      case USER_DEFINED:
        return USER_DEFINED_NBAR_PROTOCOL_NAME_VALIDATOR;
      default:
        throw new RuntimeException("unhandled nbar protocol type: " + type);
    }
  }

  @Override
  public Validator<NbarProtocolEntry> getNbarProtocolEntryValidator(){
    return NBAR_PROTOCOL_ENTRY_VALIDATOR;
  }

  /**
   * All three Nexus types share one id validator, and both named types share
   * NAMED_ACL_ID_VALIDATOR. A type not listed drops out of the switch and throws.
   */
  @Override
  public Validator<String> getAclIdValidator(Acl.Type type) {
    switch (type) {
      case NUMBERED_STANDARD:
        return NUMBERED_STANDARD_ACL_ID_VALIDATOR;
      case NUMBERED_EXTENDED:
        return NUMBERED_EXTENDED_ACL_ID_VALIDATOR;
      case NEXUS_IPv4:
      case NEXUS_IPv6:
      case NEXUS_MAC:
        return NEXUS_ACL_ID_VALIDATOR;
      case NAMED_STANDARD:
      case NAMED_EXTENDED:
        return NAMED_ACL_ID_VALIDATOR;
    }
    throw new RuntimeException("unhandled acl type: " + type);
  }

  @Override
  public Validator<String> getAclRemarkTextValidator() {
    return ACL_REMARK_TEXT_VALIDATOR;
  }

  /**
   * A null version throws IllegalArgumentException. A version that compares at or after 12.4.4
   * gets IP_SLA_VALIDATOR, and an earlier one gets the monitor variant. For example, 12.4.20 gets
   * the former and 12.3 the latter.
   */
  @Override
  public Validator<IpSla> getIpSlaValidator(IosVersion iosVersion) {
    if (iosVersion == null) {
      throw new IllegalArgumentException("Ios Version cannot be null in validation.");
    }
    if (iosVersion.compareTo(VERSION_12_4_4) >= 0) {
      return IP_SLA_VALIDATOR;
    } else {
      return IP_SLA_MONITOR_VALIDATOR;
    }

  }

  /**
   * The version matters only for NAMED_EXTENDED, where the test is strictly greater than 12.2. So
   * 12.2.0 itself, or a null version, gets the single-port V12_2 rules, while 12.3 gets the
   * 10-port rules.
   */
  @Override
  public Validator<AclRule> getAclRuleValidator(IosVersion iosVersion, Acl.Type type) {
    switch (type) {
      case NUMBERED_STANDARD:
      case NAMED_STANDARD:
        return STANDARD_ACL_RULE_VALIDATOR;
      case NUMBERED_EXTENDED:
        return NUMBERED_EXTENDED_ACL_RULE_VALIDATOR;
      case NAMED_EXTENDED:
        return ((iosVersion != null && iosVersion.compareTo(VERSION_12_2) > 0) ?
                NAMED_EXTENDED_ACL_RULE_VALIDATOR :
                NAMED_EXTENDED_ACL_RULE_VALIDATOR_V12_2);
    }
    throw new RuntimeException("unhandled acl type: " + type);
  }


  @Override
  public RangeValidator<Integer> getFrameRelayDlciValidator() {
    return FRAME_RELAY_DLCI_VALIDATOR;
  }

  @Override
  public Validator<String> getClassNameValidator() {
    return CLASS_NAME_VALIDATOR;
  }

  @Override
  public Validator<String> getClassDescriptionValidator() {
    return CLASS_DESCRIPTION_VALIDATOR;
  }

  @Override
  public Validator<String> getPolicyNameValidator() {
    return POLICY_NAME_VALIDATOR;
  }

  @Override
  public Validator<String> getPolicyDescriptionValidator() {
    return POLICY_DESCRIPTION_VALIDATOR;
  }

  @Override
  public Validator<String> getInterfaceNameValidator() {
    return INTERFACE_NAME_VALIDATOR;
  }

  @Override
  public Validator<String> getInterfaceDescriptionValidator() {
    return INTERFACE_DESCRIPTION_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getPppMultilinkFragmentDelayValidator() {
    return PPP_MULTILINK_FRAGMENT_DELAY_VALIDATOR;
  }


  @Override
  public Validator<String> getTimeRangeNameValidator() {
    return NAMED_TIME_RANGE_VALIDATOR;
  }

  @Override
  public Validator<String> getAclNameValidator() {
    return ACL_NAME_VALIDATOR;
  }

  @Override
  public Validator<Integer> getAclNumberValidator() {
    return ACL_NUMBER_VALIDATOR;
  }

  @Override
  public Validator<String> getProtocolNameValidator() {
    return PROTOCOL_NAME_VALIDATOR;
  }

  public Validator<String> getHttpProtocolMatchHostValidator() {
    return HTTP_PROTOCOL_MATCH_HOST_VALIDATOR;
  }

  public Validator<String> getHttpProtocolMatchMimeValidator() {
    return HTTP_PROTOCOL_MATCH_URL_VALIDATOR;
  }

  @Override
  public Validator<String> getHttpProtocolMatchUrlValidator() {
    return HTTP_PROTOCOL_MATCH_URL_VALIDATOR;
  }

  @Override
  public Validator<Integer> getCosValueValidator() {
    return COS_VALUE_VALIDATOR;
  }

  @Override
  public Validator<Integer> getMplsValueValidator() {
    return MPLS_VALUE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPercentRateValidator() {
    return PERCENT_RATE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getRemainingRatioValidator() {
    return REMAINING_RATIO_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getFairQueueingNumQueuesValidator() {
    return FAIR_QUEUEING_NUM_QUEUES_VALIDATOR;
  }

  @Override
  public Validator<QueueLimit> getFairQueueingQueueDepthValidator() {
    return FAIR_QUEUEING_QUEUE_DEPTH_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getFairQueueingQueueDepthPacketsValidator() {
    return FAIR_QUEUEING_QUEUE_DEPTH_PACKETS_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getFairQueueingQueueDepthMsValidator() {
    return FAIR_QUEUEING_QUEUE_DEPTH_MS_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getFairQueueingQueueDepthBytesValidator() {
    return FAIR_QUEUEING_QUEUE_DEPTH_BYTES_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPriorityQueueingKbpsRateValidator() {
    return PRIORITY_QUEUEING_KBPS_RATE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPriorityQueueingBurstSizeValidator() {
    return PRIORITY_QUEUEING_BURST_SIZE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getClassBasedQueueingKbpsRateValidator() {
    return CLASS_BASED_QUEUEING_KBPS_RATE_VALIDATOR;
  }

  @Override
  public Validator<QueueLimit> getClassBasedQueueingQueueDepthValidator() {
    return CLASS_BASED_QUEUEING_QUEUE_DEPTH_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getClassBasedQueueingQueueDepthPacketsValidator() {
    return CLASS_BASED_QUEUEING_QUEUE_DEPTH_PACKETS_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getClassBasedQueueingQueueDepthMsValidator() {
    return CLASS_BASED_QUEUEING_QUEUE_DEPTH_MS_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getClassBasedQueueingQueueDepthBytesValidator() {
    return CLASS_BASED_QUEUEING_QUEUE_DEPTH_BYTES_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getClassBasedQueueingQueueDepthPercentValidator() {
    return CLASS_BASED_QUEUEING_QUEUE_DEPTH_PERCENT_VALIDATOR;
  }

  /**
   * Returns a validator held by OverheadAccountingConstants rather than one declared in this
   * class.
   */
  @Override
  public RangeValidator<Integer> getUserDefinedOffsetValidator() {
    return OverheadAccountingConstants.USER_DEFINED_OFFSET_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPolicingPpsRateValidator() {
    return POLICING_PPS_RATE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPolicingBpsRateValidator() {
    return POLICING_BPS_RATE_VALIDATOR;
  }

  /**
   * The V2 policing getters return the wider-range fields declared next to their original
   * counterparts.
   */
  @Override
  public RangeValidator<Long> getPolicingBpsRateValidatorV2() { return POLICING_BPS_RATE_VALIDATOR_V2; }

  @Override
  public RangeValidator<Long> getPolicingBurstSizeValidator() {
    return POLICING_BURST_SIZE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPolicingBurstSizeValidatorV2() {
    return POLICING_BURST_SIZE_VALIDATOR_V2;
  }

  @Override
  public RangeValidator<Long> getPolicingExcessBurstSizeValidator() {
    return POLICING_EXCESS_BURST_SIZE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPolicingExcessBurstSizeValidatorV2() {
    return POLICING_EXCESS_BURST_SIZE_VALIDATOR_V2;
  }

  @Override
  public RangeValidator<Integer> getPolicingBurstTimeValidator() {
    return POLICING_BURST_TIME_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getPolicingBurstTimeValidatorV2() {
    return POLICING_BURST_TIME_VALIDATOR_V2;
  }

  @Override
  public RangeValidator<Integer> getPolicingExcessBurstTimeValidator() {
    return POLICING_EXCESS_BURST_TIME_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getPolicingExcessBurstTimeValidatorV2() {
    return POLICING_EXCESS_BURST_TIME_VALIDATOR_V2;
  }

  @Override
  public RangeValidator<Long> getShapingBpsRateValidator() {
    return SHAPING_BPS_RATE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getShapingBurstSizeValidator() {
    return SHAPING_BURST_SIZE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getShapingExcessBurstSizeValidator() {
    return SHAPING_EXCESS_BURST_SIZE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getShapingBurstTimeValidator() {
    return SHAPING_BURST_TIME_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getShapingExcessBurstTimeValidator() {
    return SHAPING_EXCESS_BURST_TIME_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRandomDetectThresholdValidator() {
    return RANDOM_DETECT_THRESHOLD_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRandomDetectMarkProbDenomValidator() {
    return RANDOM_DETECT_MARK_PROB_DENOM_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRandomDetectExpWeightedConstantValidator() {
    return RANDOM_DETECT_EXP_WEIGHTED_CONSTANT_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRandomDetectClassValueValidator() {
    return RANDOM_DETECT_CLASS_VALUE_VALIDATOR;
  }

  @Override
  public Validator<MatchStatement> getMatchStatementValidator() {
    return MATCH_STATEMENT_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaNumberValidator() {
    return IPSLA_NUMBER_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaIpAddressMaskValidator() {
    return IPSLA_IP_ADDRESS_MASK_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaFrequencyValidator() {
    return IPSLA_FREQUENCY_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaOwnerValidator() {
    return IPSLA_OWNER_VALIDATOR;
  }


  @Override
  public Validator<String> getIpSlaTagValidator() {
    return IPSLA_TAG_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaThresholdValidator() {
    return IPSLA_THRESHOLD_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaIcmpJitterThresholdValidator() {
    return IPSLA_ICMP_JITTER_THRESHOLD_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaVideoDurationValidator() {
    return IPSLA_DURATION_VALIDATOR;
  }


  @Override
  public Validator<String> getIpSlaVideoTrafficProfileValidator() {
    return IPSLA_VIDEO_TRAFFIC_PROFILE_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaVideoVrfValidator() {
    return IPSLA_VIDEO_VRF_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaTimeoutValidator() {
    return IPSLA_TIMEOUT_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaBucketValidator() {
    return IPSLA_BUCKET_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaEnhancedHistoryIntervalValidator() {
    return IPSLA_ENHANCED_HISTORY_INTERVAL_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaEnhancedHistoryBucketValidator() {
    return IPSLA_ENHANCED_HISTORY_BUCKETS_VALIDATOR;
  }


  @Override
  public RangeValidator<Integer> getIpSlaDistOfStatsKeptValidator() {
    return IPSLA_DIST_OF_STATS_KEPT_VALIDATOR;
  }


  @Override
  public RangeValidator<Integer> getIpSlaHoursOfStatsKeptValidator() {
    return IPSLA_HOURS_OF_STATS_KEPT_VALIDATOR;
  }


  @Override
  public RangeValidator<Integer> getIpSlaLivesKeptValidator() {
    return IPSLA_LIVES_KEPT_VALIDATOR;
  }


  @Override
  public RangeValidator<Integer> getIpSlaStatsDistIntervalValidator() {
    return IPSLA_STATS_DIST_INTERVAL_VALIDATOR;
  }


  @Override
  public RangeValidator<Integer> getIpSlaTosValidator() {
    return IPSLA_TOS_VALIDATOR;
  }


  @Override
  public Validator<String> getIpSlaDhcpCircuitIdValidator() {
    return IPSLA_DHCP_CIRCUIT_ID_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaDhcpRemoteIdValidator() {
    return IPSLA_DHCP_REMOTE_ID_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaFtpUrlValidator() {
    return IPSLA_FTP_URL_VALIDATOR;
  }


  @Override
  public Validator<String> getIpSlaHttpUrlValidator() {
    return IPSLA_HTTP_URL_VALIDATOR;
  }

  @Override
  public Validator<String> getIpSlaHttpVersionValidator() {
    return IPSLA_HTTP_VERSION_VALIDATOR;
  }


  @Override
  public Validator<String> getIpSlaHttpProxyValidator() {
    return IPSLA_HTTP_PROXY_VALIDATOR;
  }

  @Override
  public Validator<Integer> getIpSlaGroupSchedulePeriodValidator() {
    return IPSLA_GROUP_PERIOD_VALIDATOR;
  }

  /**
   * Builds a new range of 0 to 604800 and a new schedule validator on each call. The frequency
   * getter and the frequency-range getter use identical bounds.
   */
  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyValidator() {
    RangeValidator<Integer> rangeValidator = new RangeValidator<Integer>(0, 604800, false);
    return new IpSlaGroupScheduleFrequencyValidator(rangeValidator);
  }

  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyRangeValidator() {
    RangeValidator<Integer> rangeValidator = new RangeValidator<Integer>(0, 604800, false);
    return new IpSlaGroupScheduleFrequencyRangeValidator(rangeValidator);
  }

  /**
   * Wraps a 0 to Integer.MAX_VALUE range in the group-schedule life validator, returned for plain
   * IpSlaSchedule values; a new instance is built on each call.
   */
  @Override
  public Validator<IpSlaSchedule> getIpSlaScheduleLifeValidator() {
    RangeValidator<Integer> rangeValidator = new RangeValidator<Integer>(0, Integer.MAX_VALUE, false);
    return new IpSlaGroupScheduleLifeValidator(rangeValidator);
  }

  /**
   * The age-out range is 0 to 2073600, and a new validator is built on each call.
   */
  @Override
  public Validator<IpSlaSchedule> getIpSlaAgeOutValidator() {
    RangeValidator<Integer> rangeValidator = new RangeValidator<Integer>(0, 2073600, false);
    return new IpSlaGroupScheduleAgeOutValidator(rangeValidator);
  }

  /**
   * Returns a new probe validator on each call, with no arguments.
   */
  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleProbeValidator() {
    return new IpSlaGroupScheduleProbeValidator();
  }

  @Override
  public RangeValidator<Integer> getNumTopTalkersValidator() {
    return NUM_TOP_TALKERS_VALIDATOR;
  }

  @Override
  public Validator<String> getMatchArgValidator() {
    return GENERIC_MATCH_ARG_STRING_VALIDATOR;
  }

  /**
   * Returns the octet-checking validator, so each of the four parts must parse to 0 through 255.
   */
  @Override
  public Validator<String> getAddressMatchAddressValidator() {
    return IP_ADDRESS_VALIDATOR;
  }

  @Override
  public Validator<String> getAddressMatchMaskValidator() {
    return ADDRESS_MATCH_MASK_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getByteRangeMatchValidator() {
    return BYTE_RANGE_MATCH_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getAsMatchAsNumValidator() {
    return AS_NUM_MATCH_VALIDATOR;
  }

  @Override
  public Validator<String> getDirectionMatchValidator() {
    return DIRECTION_MATCH_VALIDATOR;
  }

  @Override
  public Validator<String> getInterfaceMatchNameValidator() {
    return INTERFACE_NAME_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getInterfaceMatchNumberValidator() {
    return INTERFACE_MATCH_NUMBER_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getPacketRangeMatchValidator() {
    return PACKET_RANGE_MATCH_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getPortRangeMatchValidator() {
    return PORT_RANGE_MATCH_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getProtocolNumberMatchValidator() {
    return PROTOCOL_NUM_MATCH_VALIDATOR;
  }

  @Override
  public Validator<String> getFlowSamplerMatchNameValidator() {
    return FLOW_SAMPLER_MATCH_NAME_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getTosMatchValueValidator() {
    return TOS_MATCH_VALUE_VALIDATOR;
  }

  @Override
  public Validator<String> getRouteMapNameValidator() {
    return ROUTE_MAP_NAME_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRouteMapSequenceValidator() {
    return ROUTE_MAP_SEQUENCE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getRouteMapMatchLengthValidator() {
    return ROUTE_MAP_MATCH_LENGTH_VALIDATOR;
  }

  /**
   * Checks the fields shared by every IP SLA entry in a fixed order: id, buckets, distributions,
   * frequency, hours, lives, statistics interval, threshold, timeout, TOS, tag and owner. && stops
   * at the first failure, so the fields after it are never read. Whether an unset field passes
   * depends on the flag each field validator was built with.
   */
  private static class BasicIpSlaValidator implements Validator<IpSla> {
    @Override
    public boolean validate(IpSla ipSla) {
      return  (IPSLA_NUMBER_VALIDATOR.validate(ipSla.getId())
              && IPSLA_BUCKET_VALIDATOR.validate(ipSla.getBucketsKept())
              && IPSLA_DIST_OF_STATS_KEPT_VALIDATOR.validate(ipSla.getDistOfStatsKept())
              && IPSLA_FREQUENCY_VALIDATOR.validate(ipSla.getFrequency())
              && IPSLA_HOURS_OF_STATS_KEPT_VALIDATOR.validate(ipSla.getHoursOfStatsKept())
              && IPSLA_LIVES_KEPT_VALIDATOR.validate(ipSla.getLivesKept())
              && IPSLA_STATS_DIST_INTERVAL_VALIDATOR.validate(ipSla.getStatsDistInterval())
              && IPSLA_THRESHOLD_VALIDATOR.validate(ipSla.getThreshold())
              && IPSLA_TIMEOUT_VALIDATOR.validate(ipSla.getTimeout())
              && IPSLA_TOS_VALIDATOR.validate(ipSla.getTos())
              && IPSLA_TAG_VALIDATOR.validate(ipSla.getTag())
              && IPSLA_OWNER_VALIDATOR.validate(ipSla.getOwner()));
    }
  }

  /**
   * In both modes a set TOS fails. With the flag false, a missing destination address also fails.
   * For example, TOS null and destination null pass with true and fail with false.
   */
  private static class DhcpValidator implements Validator<DhcpIpSla> {
    private boolean hasMonitor;

    public DhcpValidator(boolean hasMonitor) {
      this.hasMonitor = hasMonitor;
    }

    @Override
    public boolean validate(DhcpIpSla dhcp) {
      if (hasMonitor) {
        if (dhcp.getTos() != null) {
          return false;
        }
      } else {
        if (dhcp.getTos() != null) {
          return false;
        }
        if (dhcp.getDestAddress() == null) {
          return false;
        }
      }
      return true;
    }

  }

  /**
   * In both modes an entry needs a destination address and a name-server address, and it must
   * leave TOS unset.
   */
  private static class DnsValidator implements Validator<DnsIpSla> {

    private boolean hasMonitor;

    public DnsValidator(boolean hasMonitor) {
      this.hasMonitor = hasMonitor;
    }

    @Override
    public boolean validate(DnsIpSla dns) {
      if (hasMonitor) {
        if (dns.getDestAddress() == null) {
          return false;
        }
        if (dns.getNameServerAddress() == null) {
          return false;
        }
        if (dns.getTos() != null) {
          return false;
        }
      }else {
        if (dns.getDestAddress() == null) {
          return false;
        } else if (dns.getNameServerAddress() == null) {
          return false;
        } else if (dns.getTos() != null) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * In both modes, only the presence of a destination address is checked.
   */
  private static class FtpValidator implements Validator<FtpIpSla> {
    private boolean hasMonitor;

    public FtpValidator(boolean hasMonitor) {
      this.hasMonitor = hasMonitor;
    }

    @Override
    public boolean validate(FtpIpSla ftp) {
        if (hasMonitor) {
          if (ftp.getDestAddress() == null) {
            return false;
          }
        } else if (ftp.getDestAddress() == null) {
          return false;
        }

      return true;
    }
  }

  /**
   * With the flag true, only a destination address is required. With it false, the entry also
   * fails if buckets kept or lives kept is set, or if the filter type is anything other than NA.
   */
  private static class HttpValidator implements Validator<HttpIpSla> {
    private boolean hasMonitor;

    public HttpValidator(boolean hasMonitor) {
      this.hasMonitor = hasMonitor;
    }

    @Override
    public boolean validate(HttpIpSla http) {
      if (hasMonitor) {
        if (http.getDestAddress() == null) {
          return false;
        }
      } else {
        if (http.getDestAddress() == null) {
          return false;
        } else if (http.getBucketsKept() != null) {
          return false;
        } else if (http.getLivesKept() != null) {
          return false;
        } else if (http.getFilterType() != IpSla.FilterType.NA) {
          return false;
        }
      }
      return true;
    }

  }

  @Override
  public Validator<IpSla.FilterType> getIpSlaUnsupportedFilterValidator() {
    return IPSLA_UNSUPPORTED_FILTER_TYPE;
  }

  @Override
  public Validator<IpSla> getIpSlaEnhancedHistoryValidator() {
    return IPSLA_ENHANCED_HISTORY_VALIDATOR;
  }

  @Override
  public Validator<Integer> getIpSlaUnsupportedIntegerTypeValidator() {
    return IPSLA_UNSUPPORTED_INTEGER_FIELD_TYPE;
  }

  @Override
  public RangeValidator<Integer> getIpSlaSizeValidator() {
    return IPSLA_SIZE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaUdpEchoSizeValidator() {
    return IPSLA_UDP_ECHO_SIZE_VALIDATOR;
  }

  /**
   * Only hasMicroseconds selects the range: 64 to 1500 with it and 16 to 1500 without it, whatever
   * hasMonitor is.
   */
  @Override
  public RangeValidator<Integer> getIpSlaJitterSizeValidator(boolean hasMonitor, boolean hasMicroseconds) {
    if (hasMicroseconds) {
      return IPSLA_JITTER_MICROSECONDS_REQUEST_DATA_SIZE_VALIDATOR;
    }
    return IPSLA_JITTER_SIZE_VALIDATOR;
  }

  @Override
  public Validator<String> getIpAddressValidator() {
    return IP_ADDRESS_VALIDATOR;
  }

  @Override
  public Validator<String> getIpAddressMaskValidator() {
    return IP_ADDRESS_MASK_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaRequirePortValidator() {
    return IPSLA_REQUIRE_PORT_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaOptionalPortValidator() {
    return IPSLA_OPTIONAL_PORT_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaJitterPacketValidator() {
    return IPSLA_JITTER_PACKETS_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaPathJitterPacketValidator() {
    return IPSLA_PATH_JITTER_PACKETS_VALIDATOR;
  }

  /**
   * Returns the 1 to 60000 range for either value of the flag.
   */
  @Override
  public RangeValidator<Integer> getIpSlaJitterIntervalValidator(boolean hasMonitor) {
    return IPSLA_JITTER_INTERVAL_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaPathJitterIntervalValidator() {
    return IPSLA_PATH_JITTER_INTERVAL_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaIcmpJitterIntervalValidator() {
    return IPSLA_ICMP_JITTER_INTERVAL_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaJitterCodecAdvantageFactorValidator() {
    return IPSLA_JITTER_ADVANTAGE_FACTOR_VALIDATOR;
  }

  @Override
  public Validator<JitterIpSla> getIpSlaJitterCodecPrecisionValidator() {
    return IPSLA_JITTER_CODEC_PRECISION_VALIDATOR;
  }

  @Override
  public Validator<JitterIpSla> getIpSlaJitterHighProbingValidator() {
    return IPSLA_JITTER_HIGH_PROBING_VALIDATOR;
  }

  @Override
  public Validator<JitterIpSla> getIpSlaJitterClockRateValidator() {
    return IPSLA_JITTER_CLOCKRATE_VALIDATOR;
  }

  @Override
  public Validator<PathEchoIpSla> getIpSlaPathEchoLsrPathValidator() {
    return IPSLA_PATH_ECHO_LSR_PATH_VALIDATOR;
  }

  @Override
  public Validator<PathJitterIpSla> getIpSlaPathJitterLsrPathValidator() {
    return IPSLA_PATH_JITTER_LSR_PATH_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getIpSlaPathEchoHopsKeptValidator() {return IPSLA_PATH_ECHO_HOPS_KEPT_VALIDATOR;}

  @Override
  public RangeValidator<Integer> getIpSlaPathEchoPathsKeptValidator() {return IPSLA_PATH_ECHO_PATHS_KEPT_VALIDATOR;}

  @Override
  public RangeValidator<Integer> getIpSlaPathEchoSamplesKeptValidator() {return IPSLA_PATH_ECHO_SAMPLES_KEPT_VALIDATOR;}

  /**
   * Passes configModel to ValidationUtils.checkNull, then builds a new validator bound to that
   * model on each call.
   */
  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupScheduleFrequencyTimeoutValidator(ConfigModel configModel) {
    ValidationUtils.checkNull(configModel);
    return new IpSlaGroupScheduleFrequencyTimeoutValidator(configModel);
  }

  /**
   * Same pattern as the frequency-timeout getter: the model is checked first and then captured by
   * a newly built validator.
   */
  @Override
  public Validator<IpSlaGroupSchedule> getIpSlaGroupSchedulePeriodTimeoutValidator(ConfigModel configModel) {
    ValidationUtils.checkNull(configModel);
    return new IpSlaGroupSchedulePeriodTimeoutValidator(configModel);
  }

  /**
   * Both recurring-schedule getters return a new instance on each call, built with no arguments.
   */
  @Override
  public Validator<IpSlaScheduleEntity> getIpSlaScheduleRecurringValidator() {
    return new IpSlaScheduleRecurringValidator();
  }

  @Override
  public Validator<IpSlaScheduleEntity> getIpSlaScheduleRecurringLifeAgeOutValidator() {
    return new IpSlaScheduleRecurringLifeAgeOutValidator();
  }

  @Override
  public RangeValidator<Long> getShapingValueValidator() {
    return SHAPING_VALUE_VALIDATOR;
  }

  @Override
  public RangeValidator<Integer> getQueueLimitValueValidator() {
    return QUEUE_LIMIT_VALUE_VALIDATOR;
  }

  @Override
  public RangeValidator<Long> getQueueingRateValidator() {
    return QUEUEING_RATE_VALIDATOR;
  }

}
