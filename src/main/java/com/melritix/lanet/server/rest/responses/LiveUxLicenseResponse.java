/*
 * Builds the JSON body for a license by copying ten values from a LiveUxLicenseResource in the
 * constructor, then lets callers change them one at a time through setters. Only the setters run
 * ValidationUtils checks. The license number goes through checkEmptyString, and the four agent and
 * test limits go through checkNegative when non-null. Type, dates and warning days are stored as
 * given.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.LiveUxLicenseResource;

public class LiveUxLicenseResponse extends MetadataWrappedResponse {

	/**
	 * This NON_NULL annotation covers licenseNumber alone, so that key is left out of the JSON
	 * when the value is null; the other fields carry no field-level inclusion rule.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String  licenseNumber;
	private String  licenseType;
	private Integer maxGlobalAgents;
	private Integer maxPrivateAgents;
	private Integer maxTestsPerGlobalAgent;
	private Integer maxTestsPerPrivateAgent;
	private String  startDate;
	private String  expirationDate;
	private String  actualExpirationDate;
	private Integer expirationWarningDays;

	/**
	 * Copies each value straight into the fields rather than through the setters, so the setter
	 * checks do not run here, and values from the resource, including null or negative counts, are
	 * kept as they are.
	 */
	public LiveUxLicenseResponse(LiveUxLicenseResource licenseResource) {
		this.licenseNumber = licenseResource.getLicenseNumber();
		this.licenseType = licenseResource.getLicenseType();
		this.maxGlobalAgents = licenseResource.getMaxGlobalAgents();
		this.maxPrivateAgents = licenseResource.getMaxPrivateAgents();
		this.maxTestsPerGlobalAgent = licenseResource.getMaxTestsPerGlobalAgent();
		this.maxTestsPerPrivateAgent = licenseResource.getMaxTestsPerPrivateAgent();
		this.startDate = licenseResource.getStartDate();
		this.expirationDate = licenseResource.getExpirationDate();
		this.actualExpirationDate = licenseResource.getActualExpirationDate();
		this.expirationWarningDays = licenseResource.getExpirationWarningDays();
	}

	public String getLicenseNumber() {
		return this.licenseNumber;
	}

	public void setLicenseNumber(String licenseNumber) {
		// The check runs before the assignment, so if it throws, the previous license number stays
		// in place.
		ValidationUtils.checkEmptyString(licenseNumber);
		this.licenseNumber = licenseNumber;
	}

	public String getLicenseType() {
		return this.licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public Integer getMaxGlobalAgents() {
		return maxGlobalAgents;
	}

	public void setMaxGlobalAgents(Integer maxGlobalAgents) {
		// Null skips the check and is stored, so a limit can be cleared; only a non-null value
		// reaches checkNegative.
		if (maxGlobalAgents != null) {
			ValidationUtils.checkNegative(maxGlobalAgents);
		}
		this.maxGlobalAgents = maxGlobalAgents;
	}

	public Integer getMaxPrivateAgents() {
		return this.maxPrivateAgents;
	}

	public void setMaxPrivateAgents(Integer maxPrivateAgents) {
		if (maxPrivateAgents != null) {
			ValidationUtils.checkNegative(maxPrivateAgents);
		}
		this.maxPrivateAgents = maxPrivateAgents;
	}

	public Integer getMaxTestsPerGlobalAgent() {
		return maxTestsPerGlobalAgent;
	}

	public void setMaxTestsPerGlobalAgent(Integer maxTestsPerGlobalAgent) {
		if (maxTestsPerGlobalAgent != null) {
			ValidationUtils.checkNegative(maxTestsPerGlobalAgent);
		}
		this.maxTestsPerGlobalAgent = maxTestsPerGlobalAgent;
	}

	public Integer getMaxTestsPerPrivateAgent() {
		return this.maxTestsPerPrivateAgent;
	}

	public void setMaxTestsPerPrivateAgent(Integer maxTestsPerPrivateAgent) {
		if (maxTestsPerPrivateAgent != null) {
			ValidationUtils.checkNegative(maxTestsPerPrivateAgent);
		}
		this.maxTestsPerPrivateAgent = maxTestsPerPrivateAgent;
	}

	public String getStartDate() {
		return this.startDate;
	}

	/**
	 * Dates are kept as plain strings with no parsing or format check, so any text set here is
	 * returned and serialized unchanged.
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getExpirationDate() {
		return this.expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getActualExpirationDate() {
		return this.actualExpirationDate;
	}

	public void setActualExpirationDate(String actualExpirationDate) {
		this.actualExpirationDate = actualExpirationDate;
	}

	public Integer getExpirationWarningDays() {
		return this.expirationWarningDays;
	}

	public void setExpirationWarningDays(Integer expirationWarningDays) {
		this.expirationWarningDays = expirationWarningDays;
	}
}
