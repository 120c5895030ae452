/*
 * Holds the state of one cloud license: identity values (MAC address, key, secret, license
 * number), entitlement limits, date fields, notification flags and the activation flag. Two
 * package-private constructors build it, one with neutral defaults and one taking every value.
 * Key, secret, license number, type, version, limits and dates have no setters, so they stay fixed
 * after construction. The MAC address, deactivation status, the four notification flags, the
 * activation flag, the connection-failure warning days and the last post time can change later.
 * Equality and hashing cover every field, so any setter call changes the identity of the instance.
 */
package com.melritix.lanet.server.core.license;

import java.time.ZoneId;
import java.util.Objects;

public class CloudLicenseProperties {

	private String macAddress;

	private String key;

	private String secret;

	/**
	 * Read only inside the package, but writable by any caller through the public setter.
	 */
	private int deactivationStatus;

	private String licenseNumber;

	private String licenseType;

	private String version;

	private int maxDevices;

	private int maxAgents;

	private boolean uxAgentsSupported;

	private int cloudEntityCount;

	private long startDate;

	private long endDate;

	private long maintenanceExpirationDate;

	/**
	 * A long here, while the response classes carry this value as a String; whoever maps a
	 * response must convert it.
	 */
	private long expirationWarningDays;

	private long activationDate;

	private boolean trialInstallationSlmNotified;

	private boolean licenseExpirationSlmNotified;

	private boolean maintenanceExpirationSlmNotified;

	private boolean maintenanceExpirationUserNotified;

	private boolean isActivated;

	private ZoneId billingTimeZoneId;

	/**
	 * The defaulting constructor sets -1, unlike every other numeric field, which defaults to 0.
	 */
	private int licenseServerConnectionFailureWarningDays;

	private long lastSuccessfulMspPostTimeToSlm; // in milliseconds since the epoch (since 1970-01-01T00:00Z)

	/**
	 * Builds an instance whose strings are "0" or empty, numbers 0 and flags false. The exceptions
	 * are the time zone, the warning-days value and the last post time.
	 */
	CloudLicenseProperties() {
		macAddress = "0";
		key = "0";
		secret = "0";
		deactivationStatus = 0;
		licenseNumber = "";
		licenseType = "";
		version = "";
		maxDevices = 0;
		maxAgents = 0;
		uxAgentsSupported = false;
		cloudEntityCount = 0;
		startDate = 0;
		endDate = 0;
		maintenanceExpirationDate = 0;
		expirationWarningDays = 0;
		activationDate = 0;
		isActivated = false;
		trialInstallationSlmNotified = false;
		licenseExpirationSlmNotified = false;
		maintenanceExpirationSlmNotified = false;
		maintenanceExpirationUserNotified = false;
		// Reads the JVM default zone at construction, so instances built on hosts with different
		// default zones are not equal.
		billingTimeZoneId = ZoneId.systemDefault();
		licenseServerConnectionFailureWarningDays = -1;
		// Stamps the construction instant, so two default instances built a millisecond apart
		// differ under equals and hashCode.
		lastSuccessfulMspPostTimeToSlm = System.currentTimeMillis();
	}

	/**
	 * The parameter order differs from the field order: uxAgentsSupported comes before maxAgents,
	 * and activationDate before maintenanceExpirationDate. Callers passing positional values must
	 * follow this signature.
	 */
	CloudLicenseProperties(String macAddress, String key, String secret, int deactivationStatus, String licenseNumber, String licenseType, String version,
	                              int maxDevices, boolean uxAgentsSupported, int maxAgents, int cloudEntityCount, long startDate, long endDate, long activationDate,
	                              long maintenanceExpirationDate, long expirationWarningDays, boolean trialInstallationSlmNotified, boolean licenseExpirationSlmNotified,
	                              boolean maintenanceExpirationSlmNotified, boolean maintenanceExpirationUserNotified, boolean isActivated, ZoneId billingTimeZoneId,
	                              int licenseServerConnectionFailureWarningDays, long lastSuccessfulMspPostTimeToSlm) {
		this.macAddress = macAddress;
		this.key = key;
		this.secret = secret;
		this.deactivationStatus = deactivationStatus;
		this.licenseNumber = licenseNumber;
		this.licenseType = licenseType;
		this.version = version;
		this.maxDevices = maxDevices;
		this.uxAgentsSupported = uxAgentsSupported;
		this.maxAgents = maxAgents;
		this.cloudEntityCount = cloudEntityCount;
		this.startDate = startDate;
		this.endDate = endDate;
		this.activationDate = activationDate;
		this.maintenanceExpirationDate = maintenanceExpirationDate;
		this.expirationWarningDays = expirationWarningDays;
		this.trialInstallationSlmNotified = trialInstallationSlmNotified;
		this.licenseExpirationSlmNotified = licenseExpirationSlmNotified;
		this.maintenanceExpirationSlmNotified = maintenanceExpirationSlmNotified;
		this.maintenanceExpirationUserNotified = maintenanceExpirationUserNotified;
		this.isActivated = isActivated;
		// Only the time zone is defaulted on null; null strings are stored as given, and equals
		// tolerates them through Objects.equals.
		this.billingTimeZoneId = billingTimeZoneId == null ? ZoneId.systemDefault() : billingTimeZoneId;
		this.licenseServerConnectionFailureWarningDays = licenseServerConnectionFailureWarningDays;
		this.lastSuccessfulMspPostTimeToSlm = lastSuccessfulMspPostTimeToSlm;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public long getExpirationWarningDays() {
		return expirationWarningDays;
	}

	public long getActivationDate() {
		return activationDate;
	}

	/**
	 * The only identity field with a setter; changing it makes this instance unequal to one built
	 * with the old address.
	 */
	void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	String getMacAddress() {
		return macAddress;
	}

	String getKey() {
		return key;
	}

	String getSecret() {
		return secret;
	}

	int getDeactivationStatus() {
		return deactivationStatus;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public void setDeactivationStatus(int deactivationStatus) {
		this.deactivationStatus = deactivationStatus;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public String getVersion() {
		return version;
	}

	public int getMaxDevices() {
		return maxDevices;
	}

	public boolean isUxAgentsSupported() {
		return uxAgentsSupported;
	}

	public int getMaxAgents() {
		return maxAgents;
	}

	public int getCloudEntityCount() {
		return cloudEntityCount;
	}

	public long getStartDate() {
		return startDate;
	}

	/**
	 * Package-private, while the other three notification-flag setters are public.
	 */
	void setTrialInstallationSlmNotified(boolean trialInstallationSlmNotified) {
		this.trialInstallationSlmNotified = trialInstallationSlmNotified;
	}

	public void setLicenseExpirationSlmNotified(boolean licenseExpirationSlmNotified) {
		this.licenseExpirationSlmNotified = licenseExpirationSlmNotified;
	}

	public void setMaintenanceExpirationSlmNotified(boolean maintenanceExpirationSlmNotified) {
		this.maintenanceExpirationSlmNotified = maintenanceExpirationSlmNotified;
	}

	public void setMaintenanceExpirationUserNotified(boolean maintenanceExpirationUserNotified) {
		this.maintenanceExpirationUserNotified = maintenanceExpirationUserNotified;
	}

	public void setActivated(boolean activated) {
		isActivated = activated;
	}

	public long getEndDate() {
		return endDate;
	}

	public long getMaintenanceExpirationDate() {
		return maintenanceExpirationDate;
	}

	boolean isTrialInstallationSlmNotified() {
		return trialInstallationSlmNotified;
	}

	boolean isLicenseExpirationSlmNotified() {
		return licenseExpirationSlmNotified;
	}

	boolean isMaintenanceExpirationSlmNotified() {
		return maintenanceExpirationSlmNotified;
	}

	boolean isMaintenanceExpirationUserNotified() {
		return maintenanceExpirationUserNotified;
	}

	public ZoneId getBillingTimeZoneId() {
		return billingTimeZoneId;
	}

	public int getLicenseServerConnectionFailureWarningDays() {
		return licenseServerConnectionFailureWarningDays;
	}

	public void setLicenseServerConnectionFailureWarningDays(int licenseServerConnectionFailureWarningDays) {
		this.licenseServerConnectionFailureWarningDays = licenseServerConnectionFailureWarningDays;
	}

	public long getLastSuccessfulMspPostTimeToSlm() {
		return lastSuccessfulMspPostTimeToSlm;
	}

	public void setLastSuccessfulMspPostTimeToSlm(long lastSuccessfulMspPostTimeToSlm) {
		this.lastSuccessfulMspPostTimeToSlm = lastSuccessfulMspPostTimeToSlm;
	}

	/**
	 * Compares all 24 fields, including the mutable notification flags and the last post time. The
	 * getClass check means an instance of a subclass never equals a base instance.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		CloudLicenseProperties that = (CloudLicenseProperties) o;
		return deactivationStatus == that.deactivationStatus &&
				maxDevices == that.maxDevices &&
				maxAgents == that.maxAgents &&
				uxAgentsSupported == that.uxAgentsSupported &&
				cloudEntityCount == that.cloudEntityCount &&
				startDate == that.startDate &&
				endDate == that.endDate &&
				maintenanceExpirationDate == that.maintenanceExpirationDate &&
				expirationWarningDays == that.expirationWarningDays &&
				activationDate == that.activationDate &&
				trialInstallationSlmNotified == that.trialInstallationSlmNotified &&
				licenseExpirationSlmNotified == that.licenseExpirationSlmNotified &&
				maintenanceExpirationSlmNotified == that.maintenanceExpirationSlmNotified &&
				maintenanceExpirationUserNotified == that.maintenanceExpirationUserNotified &&
				isActivated == that.isActivated &&
				licenseServerConnectionFailureWarningDays == that.licenseServerConnectionFailureWarningDays &&
				lastSuccessfulMspPostTimeToSlm == that.lastSuccessfulMspPostTimeToSlm &&
				Objects.equals(macAddress, that.macAddress) &&
				Objects.equals(key, that.key) &&
				Objects.equals(secret, that.secret) &&
				Objects.equals(licenseNumber, that.licenseNumber) &&
				Objects.equals(licenseType, that.licenseType) &&
				Objects.equals(version, that.version) &&
				Objects.equals(billingTimeZoneId, that.billingTimeZoneId);
	}

	@Override
	public int hashCode() {
		// Hashes the same 24 fields that equals compares, which keeps equal objects on equal hash
		// codes. Any setter call changes the hash, so a stored instance must not be mutated while
		// it is a key in a hash-based collection.
		return Objects.hash(macAddress, key, secret, deactivationStatus, licenseNumber, licenseType, version, maxDevices, maxAgents, uxAgentsSupported, cloudEntityCount, startDate, endDate, maintenanceExpirationDate, expirationWarningDays, activationDate, trialInstallationSlmNotified, licenseExpirationSlmNotified, maintenanceExpirationSlmNotified, maintenanceExpirationUserNotified, isActivated, billingTimeZoneId, licenseServerConnectionFailureWarningDays, lastSuccessfulMspPostTimeToSlm);
	}
}
