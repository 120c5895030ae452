/*
 * Adds DNA Center assurance data to recordsets: each public method appends fields and fills them
 * per record from the value of a caller-named key field. A key is a DeviceSerial or a String read
 * as one (for sites, a site id), and the serial is resolved through the serial-to-identifier map
 * given at construction. Health scores join on the DNA Center device id, issue counts on the
 * management IP address, and the cross-launch link combines the configured hostname with the
 * device id. Each method changes and returns the recordset it was given.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCEntityHealthScore;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCIssue;
import com.melritix.lanet.server.core.service.RemoteServerServices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class used to map various DNA Center data to recordsets
 */
public class DnaCAssuranceMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Names of the fields the mappers add; both issue-count methods write the same ISSUE_COUNT_KEY
	 * field.
	 */
	public static final String HEALTH_SCORE_KEY = "healthScore";
	public static final String ISSUE_COUNT_KEY = "issueCount";
	public static final String CROSS_LAUNCH_KEY = "crossLaunch";

	private static final String CROSS_LAUNCH_URL = "/dna/assurance/home#networkDevice/";

	/**
	 * Shared by all three mapping methods; a device absent here gets a null score, a null link and
	 * a null device issue count.
	 */
	private final ImmutableMap<DeviceSerial, DnaCEntityMap.DnaCNetworkDeviceIdentifier> deviceSerialToDnaCIdMap;
	private final ApicEmConfiguration configuration;

	public DnaCAssuranceMapper(Map<DeviceSerial, DnaCEntityMap.DnaCNetworkDeviceIdentifier> deviceSerialToDnaCIdMap, ApicEmConfiguration apicEmConfiguration) {
		ValidationUtils.checkAllNull(deviceSerialToDnaCIdMap, apicEmConfiguration);

		this.deviceSerialToDnaCIdMap = CollectionUtils.toImmutableMap(deviceSerialToDnaCIdMap);
		this.configuration = apicEmConfiguration;
	}

	/**
	 * Maps health scores coming from DNA Center to provided datasets
	 *
	 * @param key              The fieldName of the property to use as key for the recordset
	 * @param recordset        The dataset to map
	 * @param deviceHealthList The list of health for devices
	 * @return The dataset with mapped health scores
	 */
	public Recordset mapHealthScores(String key, Recordset recordset, List<DnaCEntityHealthScore> deviceHealthList) {
		ValidationUtils.checkEmptyString(key);
		ValidationUtils.checkAllNull(recordset, deviceHealthList);

		// Keyed by each health entry's entity key; a later entry with the same key overwrites an
		// earlier one, and entries whose score throws HealthScoreNotFoundException are left out,
		// so their devices map to null.
		Map<String, Long> entityToHealthScoreMap = new HashMap<>();

		for (DnaCEntityHealthScore healthScore : deviceHealthList) {
			try {
				entityToHealthScoreMap.put(healthScore.getEntityKey(), healthScore.getEntityHealthScore());
			} catch (DnaCEntityHealthScore.HealthScoreNotFoundException hsnfe) {
				LOGGER.info("Health score not for for device with DNA-C id: {}", healthScore.getEntityKey());
			}
		}

		recordset.addField(new FieldDef(HEALTH_SCORE_KEY, "long", true));
		recordset.addField(new FieldDef(CROSS_LAUNCH_KEY, "string", true));

		recordset.update()
				.set(HEALTH_SCORE_KEY, key, keyValue -> {
					if (keyValue == null) {
						return null;
					}
					if (String.class.equals(keyValue.getClass())) {
						String stringFieldValue = (String) keyValue;
						DeviceSerial deviceSerial = new DeviceSerial(stringFieldValue);

						Long dnaCDeviceHealthScore = getDnaCDeviceHealthScore(deviceSerial, entityToHealthScoreMap);

						// A String key is first read as a serial; if that serial has no DNA Center
						// id or no score, the raw string is tried as an entity key itself.
						// Example: key "x1" with no serial mapping but a health entry keyed "x1"
						// scoring 87 yields 87.
						Long healthScore = dnaCDeviceHealthScore != null ? dnaCDeviceHealthScore : getEntityHealthScore(stringFieldValue, entityToHealthScoreMap);

						return healthScore;
					} else if (DeviceSerial.class.equals(keyValue.getClass())) {
						DeviceSerial deviceSerial = (DeviceSerial) keyValue;
						return getDnaCDeviceHealthScore(deviceSerial, entityToHealthScoreMap);
					}

					return null;
				})
				.set(CROSS_LAUNCH_KEY, key, keyValue -> {
					if (keyValue == null) {
						return null;
					}
					if (String.class.equals(keyValue.getClass())) {
						String stringFieldValue = (String) keyValue;
						DeviceSerial deviceSerial = new DeviceSerial(stringFieldValue);

						// The link depends only on the serial mapping, so a String key that is
						// itself a DNA Center id gets a score but no link.
						return getCrossLaunchUrl(deviceSerial);
					} else if (DeviceSerial.class.equals(keyValue.getClass())) {
						DeviceSerial deviceSerial = (DeviceSerial) keyValue;
						return getCrossLaunchUrl(deviceSerial);
					}

					return null;
				})
				.execute();

		return recordset;
	}

	/**
	 * Maps the provided list of Dna Center Issue to the requested records of a Recordset.
	 *
	 * @param key          The fieldName of the property to use as key for the recordset
	 * @param recordset    The dataset to map
	 * @param issuesList   The list of Dna Center issues
	 * @return The dataset with mapped issue counts
	 */
	public Recordset mapDeviceIssueCounts(String key, Recordset recordset, List<DnaCIssue> issuesList) {
		ValidationUtils.checkEmptyString(key);
		ValidationUtils.checkAllNull(recordset, issuesList);

		recordset.addField(new FieldDef(ISSUE_COUNT_KEY, "long", true));

		recordset.update()
				.set(ISSUE_COUNT_KEY, key, keyValue -> {

					if (keyValue != null) {
						DeviceSerial deviceSerial = null;

						if (String.class.equals(keyValue.getClass())) {
							String stringFieldValue = (String) keyValue;
							deviceSerial = new DeviceSerial(stringFieldValue);
						} else if (DeviceSerial.class.equals(keyValue.getClass())) {
							deviceSerial = (DeviceSerial) keyValue;
						}

						if (deviceSerial != null) {
							DnaCEntityMap.DnaCNetworkDeviceIdentifier dnaCNetworkDeviceIdentifier = deviceSerialToDnaCIdMap.get(deviceSerial);

							if (dnaCNetworkDeviceIdentifier != null) {
								return issuesList.stream()
										.filter(issue -> dnaCNetworkDeviceIdentifier.getManagementIpAddress().equals(issue.getEntity()))
										.count();
							}
						}
					}

					// Null keys, other key types and serials with no DNA Center mapping all yield
					// null.
					return null;
				})
				.execute();

		return recordset;
	}

	/**
	 * Maps, for each site of the recordset, the sum of the Dna Center issues of the devices viewable in that site.
	 */
	public Recordset mapSiteIssueCounts(String key, Recordset recordset, List<DnaCIssue> devicesIssues, RemoteServerServices services, UserDefinedEntityProperties udps, SdfConfigManager sdfConfigManager, String username) {
		ValidationUtils.checkEmptyString(key);
		ValidationUtils.checkEmptyString(username);
		ValidationUtils.checkAllNull(recordset, devicesIssues, services, udps, sdfConfigManager);

		// Counts issues per entity once up front, so each site sums with map lookups instead of
		// rescanning the list; null issues are dropped first.
		Map<String, Long> entityIdToIssueCount = devicesIssues.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.groupingBy(DnaCIssue::getEntity, Collectors.counting()));

		// Unlike the device variant, this field is declared with 0L as an extra FieldDef argument.
		recordset.addField(new FieldDef(ISSUE_COUNT_KEY, "long", true, 0L));

		recordset.update()
				.set(ISSUE_COUNT_KEY, key, keyValue -> {
					if (keyValue != null) {
						if (String.class.equals(keyValue.getClass())) {
							String siteId = (String) keyValue;

							// The device set depends on the requesting user, so one site can total
							// differently for different usernames.
							Set<DeviceSerial> deviceInSite = SiteHelperUtils.getViewableDevicesForSite(siteId, username, services.getUserAccountManager(), services.getHistoricalDeviceInfoService(), udps, sdfConfigManager);

							// Devices with no DNA Center mapping or no issues add 0. Example: a
							// site with device A (management IP with 2 issues) and unmapped device
							// B gives 2 + 0 = 2; a site with no viewable devices gives 0.
							return deviceInSite.stream().mapToLong(deviceSerial -> {
								DnaCEntityMap.DnaCNetworkDeviceIdentifier dnaCNetworkDeviceIdentifier = deviceSerialToDnaCIdMap.get(deviceSerial);

								if (dnaCNetworkDeviceIdentifier != null) {
									long issueCount = entityIdToIssueCount.getOrDefault(dnaCNetworkDeviceIdentifier.getManagementIpAddress(), 0L);

									return issueCount;
								}

								return 0L;
							})
									.sum();

						}
					}

					return null;
				})
				.execute();

		return recordset;
	}

	private String getCrossLaunchUrl(DeviceSerial deviceSerial) {
		DnaCEntityMap.DnaCNetworkDeviceIdentifier deviceKey = deviceSerialToDnaCIdMap.get(deviceSerial);

		if (deviceKey != null) {
			return "https://" + configuration.getHostname() + CROSS_LAUNCH_URL + deviceKey.getId();
		}

		return null;
	}

	private Long getDnaCDeviceHealthScore(DeviceSerial deviceSerial, Map<String, Long> entityToHealthScoreMap) {
		ValidationUtils.checkAllNull(deviceSerial, entityToHealthScoreMap);

		DnaCEntityMap.DnaCNetworkDeviceIdentifier deviceKey = deviceSerialToDnaCIdMap.get(deviceSerial);

		if (deviceKey != null) {
			// Two lookups: serial to DNA Center id through the constructor map, then id to score
			// in the map built from the health list.
			return getEntityHealthScore(deviceKey.getId(), entityToHealthScoreMap);
		}

		return null;
	}

	private Long getEntityHealthScore(String key, Map<String, Long> entityToHealthScoreMap) {
		ValidationUtils.checkNull(entityToHealthScoreMap);

		if (key != null) {
			// A null key and a key with no score both give null.
			return entityToHealthScoreMap.get(key);
		}
		return null;
	}
}
