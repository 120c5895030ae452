/*
 * Carries a license record as read from JSON or built in code, and writes it back with null fields
 * left out because of NON_NULL inclusion. Six of the strings (license number, type, version, max
 * devices, start date, warning days) go through checkEmptyString before any assignment. The end,
 * maintenance-expiration and activation dates are stored as given. The isActivated flag is a
 * primitive, so it is always written.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

/**
 * NON_NULL drops the end, maintenance and activation dates from the output when they are null. The
 * primitive isActivated is never dropped.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CloudLicenseAuthenticationResponse {

	private String licenseNumber;
	private String licenseType;
	/**
	 * Read from the JSON property "version" but exposed by getCompatibleVersions, so it serializes
	 * under the name "compatibleVersions".
	 */
	private String compatibleVersions;
	private String maxDevices;
	private String startDate;
	private String endDate;
	private String maintenanceExpirationDate;
	private String expirationWarningDays;
	private String activationDate;
	/**
	 * The getter is named getIsActivated, which keeps the output name "isActivated" the same as
	 * the creator's input name.
	 */
	private boolean isActivated;

	@JsonCreator
	public CloudLicenseAuthenticationResponse(@JsonProperty("licenseNumber") String licenseNumber,
									 @JsonProperty("licenseType") String licenseType,
									 @JsonProperty("version") String version,
									 @JsonProperty("maxDevices") String maxDevices,
									 @JsonProperty("startDate") String startDate,
									 @JsonProperty("endDate") String endDate,
									 @JsonProperty("maintenanceExpirationDate") String maintenanceExpirationDate,
									 @JsonProperty("expirationWarningDays") String expirationWarningDays,
									 @JsonProperty("activationDate") String activationDate,
									 @JsonProperty("isActivated") boolean isActivated) {
		// All checks run before any field is set. The three date fields that are not listed here
		// may arrive null.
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
		// A JSON document without "isActivated" yields false, the primitive default.
		this.isActivated = isActivated;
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
	
	public boolean getIsActivated()
	{
		return this.isActivated;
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
