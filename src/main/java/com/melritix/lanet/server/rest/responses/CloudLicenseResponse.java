/*
 * Carries a license record in the same shape as CloudLicenseAuthenticationResponse but without the
 * activation flag. Nulls are left out of the output by NON_NULL inclusion. The license number,
 * type, version, max devices, start date and warning-days strings go through checkEmptyString
 * before any assignment. The end, maintenance-expiration and activation dates are stored as given.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

/**
 * NON_NULL inclusion omits any of the unchecked date fields that are null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CloudLicenseResponse {

	private String licenseNumber;
	private String licenseType;
	/**
	 * Filled from the incoming "version" property. The getter publishes it as
	 * "compatibleVersions", so input and output names differ.
	 */
	private String compatibleVersions;
	private String maxDevices;
	private String startDate;
	private String endDate;
	private String maintenanceExpirationDate;
	private String expirationWarningDays;
	private String activationDate;

	@JsonCreator
	public CloudLicenseResponse(@JsonProperty("licenseNumber") String licenseNumber,
	                            @JsonProperty("licenseType") String licenseType,
	                            @JsonProperty("version") String version,
	                            @JsonProperty("maxDevices") String maxDevices,
	                            @JsonProperty("startDate") String startDate,
	                            @JsonProperty("endDate") String endDate,
	                            @JsonProperty("maintenanceExpirationDate") String maintenanceExpirationDate,
	                            @JsonProperty("expirationWarningDays") String expirationWarningDays,
	                            @JsonProperty("activationDate") String activationDate) {
		// The checks precede all assignments. The endDate, maintenanceExpirationDate and
		// activationDate parameters are not checked and may be null.
		ValidationUtils.checkEmptyString(licenseNumber);
		ValidationUtils.checkEmptyString(licenseType);
		ValidationUtils.checkEmptyString(version);
		ValidationUtils.checkEmptyString(maxDevices);
		ValidationUtils.checkEmptyString(startDate);
		ValidationUtils.checkEmptyString(expirationWarningDays);
		this.licenseNumber = licenseNumber;
		this.licenseType = licenseType;
		this.compatibleVersions = version;
		this.maxDevices = maxDevices;
		this.startDate = startDate;
		this.endDate = endDate;
		this.maintenanceExpirationDate = maintenanceExpirationDate;
		this.expirationWarningDays = expirationWarningDays;
		this.activationDate = activationDate;
	}

	public String getExpirationWarningDays() 
	{
		return this.expirationWarningDays;
	}
	
	public String getActivationDate() 
	{
		return this.activationDate;
	}
	
	public String getLicenseNumber()
	{
		return this.licenseNumber;
	}
	
	public String getLicenseType()
	{
		return this.licenseType;
	}
	
	public String getCompatibleVersions()
	{
		return this.compatibleVersions;
	}
	
	public String getMaxDevices()
	{
		return this.maxDevices;
	}
	
	public String getStartDate()
	{
		return this.startDate;
	}
	
	public String getEndDate()
	{
		return this.endDate;
	}

	public String getMaintenanceExpirationDate() { return this.maintenanceExpirationDate;}
}
