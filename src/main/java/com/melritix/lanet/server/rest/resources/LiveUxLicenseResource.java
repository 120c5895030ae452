/*
 * Converts LiveUxLicenseProperties into a flat REST resource. The static factory reads the license
 * number, type string, dates, warning days and four agent and test limits, turning
 * epoch-millisecond dates into ISO-8601 strings. When the properties are null or report themselves
 * unsupported, it returns a shared instance with every field null, which getEmptyInstance also
 * returns. The constructor is private, so newInstance is the only way to build a populated
 * instance.
 */
package com.melritix.lanet.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.LiveUxLicenseProperties;

import java.time.Instant;

import net.jcip.annotations.Immutable;

@Immutable
public class LiveUxLicenseResource {

	/**
	 * Shared all-null instance, returned by reference from both static methods, so an empty result
	 * can be recognised by identity with getEmptyInstance().
	 */
	private static final LiveUxLicenseResource EMPTY_INSTANCE = new LiveUxLicenseResource(null, null, null, null, null, null, null, null, null, null);

	/**
	 * NON_NULL applies only to licenseNumber; the other fields have no annotation here.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private final String licenseNumber;
	private final String licenseType;
	private final Integer maxGlobalAgents;
	private final Integer maxPrivateAgents;
	private final Integer maxTestsPerGlobalAgent;
	private final Integer maxTestsPerPrivateAgent;
	private final String startDate;
	private final String expirationDate;
	private final String actualExpirationDate;
	private final Integer expirationWarningDays;

	private LiveUxLicenseResource(String licenseNumber, String licenseType, Integer maxGlobalAgents, Integer maxPrivateAgents, Integer maxTestsPerGlobalAgent, Integer maxTestsPerPrivateAgent,
			String startDate, String expirationDate, String actualExpirationDate, Integer expirationWarningDays) {
		this.licenseNumber = licenseNumber;
		this.licenseType = licenseType;
		this.maxGlobalAgents = maxGlobalAgents;
		this.maxPrivateAgents = maxPrivateAgents;
		this.maxTestsPerGlobalAgent = maxTestsPerGlobalAgent;
		this.maxTestsPerPrivateAgent = maxTestsPerPrivateAgent;
		this.startDate = startDate;
		this.expirationDate = expirationDate;
		this.actualExpirationDate = actualExpirationDate;
		this.expirationWarningDays = expirationWarningDays;
	}

	public static LiveUxLicenseResource newInstance(LiveUxLicenseProperties licenseProperties) {
		// This condition decides between a populated instance and the empty one. Because of the
		// short-circuit &&, a null argument never reaches isSupported or the getters below.
		if (licenseProperties != null && licenseProperties.isSupported()) {
			String licenseNumber = licenseProperties.getLicenseNumber();

			String licenseType = LicenseUtils.getLiveUxLicenseTypeString(licenseProperties);
			// Each date is converted only when its has-method reports it present, and an absent
			// date becomes null. Instant.toString gives ISO-8601 in UTC; for example, 0 millis
			// becomes "1970-01-01T00:00:00Z".
			String startDate = licenseProperties.hasStartDate() ? Instant.ofEpochMilli(licenseProperties.getStartDate()).toString() : null;
			String expirationDate = licenseProperties.hasExpirationDate() ? Instant.ofEpochMilli(licenseProperties.getExpirationDate()).toString() : null;
			String actualExpirationDate = licenseProperties.hasActualExpirationDate() ? Instant.ofEpochMilli(licenseProperties.getActualExpirationDate()).toString() : null;
			Integer expirationWarningDays = licenseProperties.getExpirationWarningDays();

			// hasFeatures is checked before each of the four reads, so a license without features
			// gets null for all four limits.
			Integer maxGlobalAgents = licenseProperties.hasFeatures() ? licenseProperties.getFeatures().getMaxGlobalAgents() : null;
			Integer maxPrivateAgents = licenseProperties.hasFeatures() ? licenseProperties.getFeatures().getMaxPrivateAgents() : null;
			Integer maxTestsPerGlobalAgent = licenseProperties.hasFeatures() ? licenseProperties.getFeatures().getMaxTestsPerGlobalAgent() : null;
			Integer maxTestsPerPrivateAgent = licenseProperties.hasFeatures() ? licenseProperties.getFeatures().getMaxTestsPerPrivateAgent() : null;

			return new LiveUxLicenseResource(licenseNumber, licenseType, maxGlobalAgents, maxPrivateAgents, maxTestsPerGlobalAgent, maxTestsPerPrivateAgent, startDate, expirationDate,
					actualExpirationDate, expirationWarningDays);
		} else {
			return EMPTY_INSTANCE;
		}
	}

	public static LiveUxLicenseResource getEmptyInstance() {
		return EMPTY_INSTANCE;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public Integer getMaxGlobalAgents() {
		return maxGlobalAgents;
	}

	public Integer getMaxPrivateAgents() {
		return maxPrivateAgents;
	}

	public Integer getMaxTestsPerGlobalAgent() {
		return maxTestsPerGlobalAgent;
	}

	public Integer getMaxTestsPerPrivateAgent() {
		return maxTestsPerPrivateAgent;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getActualExpirationDate() {
		return actualExpirationDate;
	}

	public Integer getExpirationWarningDays() {
		return expirationWarningDays;
	}

}
