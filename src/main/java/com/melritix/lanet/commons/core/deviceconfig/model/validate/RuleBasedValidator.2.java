package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationPortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DirectionMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolIpFttMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchLength;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SamplerMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourcePortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.IosVersion;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validates a whole config model against the rule set, using a GenericEntityValidator for the
 * per-field limits.
 */
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {
	private static final EntityRef MODEL_REF = EntityRef.forConfigModel();
	private static final EntityRef DEFAULT_CLASS_REF = EntityRef.forClass("class-default");
	/**
	 * DSCP and IP precedence markings count together toward the limit of one per mapping.
	 */
	private static final Set<Marking.Type> DSCP_IP_PRECEDENCE_MARKING_TYPES = EnumSet
			.of(Marking.Type.DSCP, Marking.Type.IP_PRECEDENCE);

	/**
	 * The only shown use is gating the DSCP and precedence marking check.
	 */
	private final Set<Rule> ruleSet;
	private final EntityValidator entityValidator = new GenericEntityValidator();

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
			assertValid(protocol.getRemappedTcpPorts().size() <= 16, protocolRef,
					Rule.REQUIRE_VALID_NBAR_PROTOCOL_REMAPPED_PORTS, errors);
			assertValid(protocol.getRemappedUdpPorts().size() <= 16, protocolRef,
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
					// indexOf returns the first equal rule's position within the rules-only list,
					// which excludes remarks.
					int i = rules.indexOf(rule);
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
									Rule.PROHIBIT_MULTIPLE_DSCP_AND_PRECEDENCE_MARKINGS, errors);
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
}
