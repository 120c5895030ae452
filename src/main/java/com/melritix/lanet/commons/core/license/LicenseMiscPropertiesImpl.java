/*
 * Holds one immutable snapshot of a license's descriptive and status values, checked once in the
 * constructor and then only read. The main constructor rejects missing required references and
 * warning-day counts below -1, and stores null failure-cause and warning sets as empty immutable
 * sets. The copy constructor reads every getter of another LicenseMiscProperties and passes the
 * values through the same checks. Derived answers come from the stored fields: validity and expiry
 * from the failure-cause set, and each warning-period test from its day count, where -1 means "not
 * in the period". equals, equalsIgnoreActualExpirationDate and hashCode agree on the fields they
 * use.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * License properties.
 */
@Immutable
public class LicenseMiscPropertiesImpl implements LicenseMiscProperties, Serializable {

	private final LicenseFrameworkType licenseFrameworkType;

	private final int licenseVersion;

	/** The license versions this license is compatible with. */
	private String compatibleLicenseVersionsString;

	private final String licenseNumber;

	private final LicenseType licenseType;

	private final LicenseEdition edition;

	private final Eula eula;

	private final long issueDate;

	private final long expirationDate;

	private final long maintenanceExpirationDate;

	private final LicenseExpirationType actualLicenseExpirationType;

	private final long actualExpirationDate;

	private final int licenseExpirationWarningPeriodDays;

	/**
	 * Uses -1 to mean "not within the expiring-warning period"; 0 and above means within it, so
	 * isWithinLicenseExpiringWarningPeriod is true for 0.
	 */
	private final int licenseExpirationWarningDays;

	/**
	 * Never null once constructed; an empty set is what makes isLicenseValid return true.
	 */
	private final Set<LicenseStateFailureCause> licenseFailureCauses;

	private final int maintenanceExpiringWarningDays;

	private final boolean isLicenseMaintenanceExpired;

	/**
	 * Uses the same -1 sentinel as the other warning-day counts, but validateWarningDays is not
	 * called for it, so any int value is stored as given.
	 */
	private final int licenseServerConnectionFailureWarningDays;

	private final int activationGracePeriodWarningDays;

	/**
	 * Warnings attached to a license state that is otherwise OK.
	 */
	private final Set<LicenseStateOkWarning> licenseStateOkWarnings;

	private final ZoneId billingTimeZoneId;

	private final boolean usingProductionServer;

	/**
	 * Every argument maps one-to-one onto a field, in declaration order; the copy constructor
	 * depends on this order when it forwards getter results.
	 */
	public LicenseMiscPropertiesImpl(LicenseFrameworkType licenseFrameworkType, int licenseVersion, String compatibleLicenseVersionsString,
		String licenseNumber,
		LicenseType licenseType, LicenseEdition edition, Eula eula, long issueDate, long expirationDate, long maintenanceExpirationDate,
		LicenseExpirationType actualLicenseExpirationType, long actualExpirationDate,
		int licenseExpirationWarningPeriodDays,
		int licenseExpirationWarningDays, Set<LicenseStateFailureCause> licenseFailureCauses,
		int maintenanceExpiringWarningDays, boolean isLicenseMaintenanceExpired,
		int licenseServerConnectionFailureWarningDays, int activationGracePeriodWarningDays,

		Set<LicenseStateOkWarning> licenseStateOkWarnings, ZoneId billingTimeZoneId, boolean usingProductionServer) {

		// licenseNumber is not passed to checkNull, so it may be null; equals and hashCode handle
		// that case through Objects.equals and Objects.hashCode.
		ValidationUtils.checkNull(licenseFrameworkType);
		ValidationUtils.checkNull(compatibleLicenseVersionsString);
		ValidationUtils.checkNull(licenseType);
		ValidationUtils.checkNull(edition);
		ValidationUtils.checkNull(eula);
		ValidationUtils.checkNull(actualLicenseExpirationType);
		ValidationUtils.checkNull(billingTimeZoneId);

		// Only these three counts are range-checked; -1 is the lowest accepted value, because it
		// marks "not within the warning period".
		validateWarningDays("licenseExpirationWarningDays", licenseExpirationWarningDays);
		validateWarningDays("maintenanceExpiringWarningDays", maintenanceExpiringWarningDays);
		validateWarningDays("activationGracePeriodWarningDays", activationGracePeriodWarningDays);

		this.licenseFrameworkType = licenseFrameworkType;
		this.licenseVersion = licenseVersion;
		this.compatibleLicenseVersionsString = compatibleLicenseVersionsString;
		this.licenseNumber = licenseNumber;
		this.licenseType = licenseType;
		this.edition = edition;
		this.eula = eula;
		this.issueDate = issueDate;
		this.expirationDate = expirationDate;
		this.maintenanceExpirationDate = maintenanceExpirationDate;
		this.actualLicenseExpirationType = actualLicenseExpirationType;
		this.actualExpirationDate = actualExpirationDate;
		this.licenseExpirationWarningPeriodDays = licenseExpirationWarningPeriodDays;
		this.licenseExpirationWarningDays = licenseExpirationWarningDays;
		// A null set becomes an empty immutable set, so isLicenseValid and isLicenseExpired can
		// call methods on it without a null test.
		this.licenseFailureCauses = licenseFailureCauses == null ? CollectionUtils.emptyImmutableSet()
			: CollectionUtils.toImmutableSet(licenseFailureCauses);
		this.maintenanceExpiringWarningDays = maintenanceExpiringWarningDays;
		this.isLicenseMaintenanceExpired = isLicenseMaintenanceExpired;
		this.licenseServerConnectionFailureWarningDays = licenseServerConnectionFailureWarningDays;
		this.activationGracePeriodWarningDays = activationGracePeriodWarningDays;

		this.licenseStateOkWarnings = licenseStateOkWarnings == null ? CollectionUtils.emptyImmutableSet()
			: CollectionUtils.toImmutableSet(licenseStateOkWarnings);

		this.billingTimeZoneId = billingTimeZoneId;

		this.usingProductionServer = usingProductionServer;
	}

	/**
	 * Copy constructor.
	 */
	public LicenseMiscPropertiesImpl(LicenseMiscProperties props) {
		// Reads every property of the source through its getters and passes them to the main
		// constructor, so the copy is checked exactly like a new instance and may be built from
		// any LicenseMiscProperties implementation.
		this(
			props.getLicenseFrameworkType(),
			props.getLicenseVersion(),
			props.getCompatibleLicenseVersionsString(),
			props.getLicenseNumber(),
			props.getLicenseType(),
			props.getEdition(),
			props.getEula(),
			props.getIssueDate(),
			props.getExpirationDate(),
			props.getMaintainanceExpirationDate(),
			props.getActualExpirationType(),
			props.getActualExpirationDate(),
			props.getLicenseExpirationWarningPeriodDays(),
			props.getLicenseExpiringWarningDays(),
			props.getLicenseFailureCauses(),
			props.getMaintenanceExpiringWarningDays(),
			props.isMaintenanceExpired(),
			props.getLicenseServerConnectionFailureWarningDays(),
			props.getActivationGracePeriodWarningDays(),
			props.getLicenseStateOkWarnings(),
			props.getBillingTimeZoneId(),
			props.isUsingProductionServer()
		);
	}

	/**
	 * Rejects values below -1 with an IllegalArgumentException that names the parameter; for
	 * example, -2 gives "maintenanceExpiringWarningDays must be larger than or equal to -1: -2",
	 * while -1 and 0 pass.
	 */
	private void validateWarningDays(String parameterName, int warningDays) {
		if (warningDays < -1) {
			throw new IllegalArgumentException(String.format("%s must be larger than or equal to %d: %d", parameterName,
				-1, warningDays));
		}
	}

	@Override
	public LicenseFrameworkType getLicenseFrameworkType() {
		return licenseFrameworkType;
	}

	@Override
	public boolean isTrial() {
		// True only for the TEMPORARY and EXTENDED_TRIAL license types; every other type counts as
		// not a trial.
		return licenseType == LicenseType.TEMPORARY || licenseType == LicenseType.EXTENDED_TRIAL;
	}

	@Override
	public int getLicenseVersion() {
		return licenseVersion;
	}

	@Override
	public String getCompatibleLicenseVersionsString() {
		return this.compatibleLicenseVersionsString;
	}

	@Override
	public String getLicenseNumber() {
		return licenseNumber;
	}

	@Override
	public LicenseType getLicenseType() {
		return licenseType;
	}

	@Override
	public LicenseEdition getEdition() {
		return edition;
	}

	@Override
	public Eula getEula() {
		return eula;
	}

	@Override
	public long getIssueDate() {
		return this.issueDate;
	}

	@Override
	public long getExpirationDate() {
		return this.expirationDate;
	}

	@Override
	public long getMaintainanceExpirationDate() {
		return maintenanceExpirationDate;
	}

	@Override
	public LicenseExpirationType getActualExpirationType() {
		return actualLicenseExpirationType;
	}

	@Override
	public long getActualExpirationDate() {
		return actualExpirationDate;
	}

	@Override
	public boolean isUsingProductionServer() {
		return usingProductionServer;
	}

	@Override
	public int getLicenseServerConnectionFailureWarningDays() {
		return licenseServerConnectionFailureWarningDays;
	}

	@Override
	public int getActivationGracePeriodWarningDays() {
		return activationGracePeriodWarningDays;
	}

	@Override
	public Set<LicenseStateOkWarning> getLicenseStateOkWarnings() {
		return licenseStateOkWarnings;
	}

	@Override
	public boolean isWithinLicenseServerConnectionFailureWarningPeriod() {
		// Follows the sentinel rule: 0 or any positive day count means within the period, and -1
		// means not within it.
		return licenseServerConnectionFailureWarningDays > -1;
	}

	@Override
	public ZoneId getBillingTimeZoneId() {
		return billingTimeZoneId;
	}

	@Override
	public boolean equals(Object obj) {
		// Uses getClass rather than instanceof, so an instance of a subclass never equals an
		// instance of this class, and the reverse is also false.
		if (obj == null || !getClass().equals(obj.getClass())) {
			return false;
		}

		final LicenseMiscPropertiesImpl other = (LicenseMiscPropertiesImpl) obj;

		// Enum-typed values are compared with ==. The required references are compared with equals
		// directly, which works because the constructor rejected null for them.
		return Objects.equals(this.getLicenseFrameworkType(), other.getLicenseFrameworkType())
			&& this.getLicenseVersion() == other.getLicenseVersion()
			&& Objects.equals(this.getCompatibleLicenseVersionsString(), other.getCompatibleLicenseVersionsString())
			&& Objects.equals(this.getLicenseNumber(), other.getLicenseNumber())
			&& this.getLicenseType() == other.getLicenseType()
			&& this.getEdition() == other.getEdition()
			&& this.getEula() == other.getEula()
			&& this.getIssueDate() == other.getIssueDate()
			&& this.getExpirationDate() == other.getExpirationDate()
			&& this.getMaintainanceExpirationDate() == other.getMaintainanceExpirationDate()
			&& this.getActualExpirationType().equals(other.getActualExpirationType())
			&& this.getActualExpirationDate() == other.getActualExpirationDate()
			&& this.isMaintenanceExpired() == other.isMaintenanceExpired()
			&& this.getLicenseExpirationWarningPeriodDays() == other.getLicenseExpirationWarningPeriodDays()
			&& this.getLicenseExpiringWarningDays() == other.getLicenseExpiringWarningDays()
			&& this.getLicenseFailureCauses().equals(other.getLicenseFailureCauses())
			&& this.getLicenseServerConnectionFailureWarningDays() == other.getLicenseServerConnectionFailureWarningDays()
			&& this.getActivationGracePeriodWarningDays() == other.getActivationGracePeriodWarningDays()
			&& this.getLicenseStateOkWarnings().equals(other.getLicenseStateOkWarnings())
			&& this.getBillingTimeZoneId().equals(other.getBillingTimeZoneId())
			&& this.isUsingProductionServer() == other.isUsingProductionServer();
	}

	/**
	 * Compares the same fields as equals, except that both the actual expiration date and the
	 * actual expiration type are left out.
	 */
	@Override
	public boolean equalsIgnoreActualExpirationDate(Object obj) {
		if (obj == null || !getClass().equals(obj.getClass())) {
			return false;
		}

		final LicenseMiscPropertiesImpl other = (LicenseMiscPropertiesImpl) obj;

		return Objects.equals(this.getLicenseFrameworkType(), other.getLicenseFrameworkType())
			&& this.getLicenseVersion() == other.getLicenseVersion()
			&& Objects.equals(this.getCompatibleLicenseVersionsString(), other.getCompatibleLicenseVersionsString())
			&& Objects.equals(this.getLicenseNumber(), other.getLicenseNumber())
			&& this.getLicenseType() == other.getLicenseType()
			&& this.getEdition() == other.getEdition()
			&& this.getEula() == other.getEula()
			&& this.getIssueDate() == other.getIssueDate()
			&& this.getExpirationDate() == other.getExpirationDate()
			&& this.getMaintainanceExpirationDate() == other.getMaintainanceExpirationDate()
			&& this.getLicenseExpirationWarningPeriodDays() == other.getLicenseExpirationWarningPeriodDays()
			&& this.getLicenseExpiringWarningDays() == other.getLicenseExpiringWarningDays()
			&& this.isMaintenanceExpired() == other.isMaintenanceExpired()
			&& this.getLicenseFailureCauses().equals(other.getLicenseFailureCauses())
			&& this.getLicenseServerConnectionFailureWarningDays() == other.getLicenseServerConnectionFailureWarningDays()
			&& this.getActivationGracePeriodWarningDays() == other.getActivationGracePeriodWarningDays()
			&& this.getLicenseStateOkWarnings().equals(other.getLicenseStateOkWarnings())
			&& this.getBillingTimeZoneId().equals(other.getBillingTimeZoneId())
			&& this.isUsingProductionServer() == other.isUsingProductionServer();
	}

	@Override
	public boolean isLicenseValid() {
		// Valid exactly when there are no failure causes; any single cause makes the license
		// invalid.
		return licenseFailureCauses.isEmpty();
	}

	@Override
	public int getLicenseExpirationWarningPeriodDays() {
		return licenseExpirationWarningPeriodDays;
	}

	@Override
	public int getLicenseExpiringWarningDays() {
		return licenseExpirationWarningDays;
	}

	@Override
	public boolean isWithinLicenseExpiringWarningPeriod() {
		return licenseExpirationWarningDays > -1;
	}

	@Override
	public Set<LicenseStateFailureCause> getLicenseFailureCauses() {
		return this.licenseFailureCauses;
	}

	@Override
	public boolean isLicenseExpired() {
		// True only when LICENSE_TIME_EXPIRED is among the failure causes; other causes such as
		// LICENSE_USES_EXPIRED do not count as expired here.
		return !licenseFailureCauses.isEmpty()
			&& licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_TIME_EXPIRED);
	}

	@Override
	public int getMaintenanceExpiringWarningDays() {
		return maintenanceExpiringWarningDays;
	}

	@Override
	public boolean isWithinMaintenanceExpiringWarningPeriod() {
		return maintenanceExpiringWarningDays > -1;
	}

	@Override
	public boolean isWithinActivationGracePeriodWarningPeriod() {
		return activationGracePeriodWarningDays > -1;
	}

	@Override
	public boolean isMaintenanceExpired() {
		return isLicenseMaintenanceExpired;
	}

	@Override
	public int hashCode() {
		// Standard 7/79 accumulation over the same fields that equals compares, so two equal
		// instances produce the same hash; boolean and int fields are hashed through their boxed
		// values.
		int hash = 7;
		hash = 79 * hash + Objects.hashCode(this.licenseFrameworkType);
		hash = 79 * hash + this.licenseVersion;
		hash = 79 * hash + Objects.hashCode(this.compatibleLicenseVersionsString);
		hash = 79 * hash + Objects.hashCode(this.licenseNumber);
		hash = 79 * hash + Objects.hashCode(this.licenseType);
		hash = 79 * hash + Objects.hashCode(this.edition);
		hash = 79 * hash + Objects.hashCode(this.eula);
		// A long is folded into an int by XOR-ing its high and low 32-bit halves; for example, 1L
		// << 32 gives (0x100000000 ^ 0x1) cast to int, which is 1.
		hash = 79 * hash + (int) (this.issueDate ^ (this.issueDate >>> 32));
		hash = 79 * hash + (int) (this.expirationDate ^ (this.expirationDate >>> 32));
		hash = 79 * hash + (int) (this.maintenanceExpirationDate ^ (this.maintenanceExpirationDate >>> 32));
		hash = 79 * hash + Objects.hashCode(this.actualLicenseExpirationType);
		hash = 79 * hash + (int) (this.actualExpirationDate ^ (this.actualExpirationDate >>> 32));
		hash = 79 * hash + Objects.hashCode(this.licenseExpirationWarningPeriodDays);
		hash = 79 * hash + Objects.hashCode(this.licenseExpirationWarningDays);
		hash = 79 * hash + Objects.hashCode(this.licenseFailureCauses);
		hash = 79 * hash + Objects.hashCode(this.maintenanceExpiringWarningDays);
		hash = 79 * hash + Objects.hashCode(this.isLicenseMaintenanceExpired);
		hash = 79 * hash + Objects.hashCode(this.licenseServerConnectionFailureWarningDays);
		hash = 79 * hash + Objects.hashCode(this.activationGracePeriodWarningDays);
		hash = 79 * hash + Objects.hashCode(this.licenseStateOkWarnings);
		hash = 79 * hash + Objects.hashCode(this.billingTimeZoneId);
		hash = 79 * hash + Objects.hashCode(this.usingProductionServer);
		return hash;
	}

	@Override
	public String toString() {

		// Produces one "Label: value" line per property. Dates are formatted with
		// LicenseUtils.getFormattedLicenseDate, and licenseType and eula are shown by display
		// name, which is possible because the constructor required both to be present.
		return "License Framework Type: " + licenseFrameworkType
			+ "\nLicense Version: " + licenseVersion
			+ "\nCompatible Versions: " + getCompatibleLicenseVersionsString()
			+ "\nLicenseNumber: " + licenseNumber
			+ "\nLicenseType: " + licenseType.getDisplayName()
			+ "\nEdition: " + edition
			+ "\nEula: " + eula.getDisplayName()
			+ "\nIssue Date: " + LicenseUtils.getFormattedLicenseDate(issueDate)
			+ "\nExpiration Date: " + LicenseUtils.getFormattedLicenseDate(expirationDate)
			+ "\nMaintenance Expiration Date: " + LicenseUtils.getFormattedLicenseDate(maintenanceExpirationDate)
			+ "\nActual Expiration Type: " + getActualExpirationType()
			+ "\nActual Expiration Date: " + LicenseUtils.getFormattedLicenseDate(getActualExpirationDate())
			+ "\nLicense Expiration Warning Period Days: " + getLicenseExpirationWarningPeriodDays()
			+ "\nLicense Expiring Warning Days: " + getLicenseExpiringWarningDays()
			+ "\nLicense Failure Causes: " + getLicenseFailureCauses()
			+ "\nMaintenance Expiring Warning Days: " + getMaintenanceExpiringWarningDays()
			+ "\nIs Maintenance Expired: " + isMaintenanceExpired()
			+ "\nIs License Expired: " + isLicenseExpired()
			+ "\nIs License Server connection failure warning days: " + getLicenseServerConnectionFailureWarningDays()
			+ "\nActivation Grace Period Warning Days: " + getActivationGracePeriodWarningDays()
			+ "\nIs License State OK warnings: " + getLicenseStateOkWarnings()
			+ "\nIs License Billing Time Zone: " + getBillingTimeZoneId()
			+ "\nIs Using Production License Server: " + isUsingProductionServer();

	}

}
