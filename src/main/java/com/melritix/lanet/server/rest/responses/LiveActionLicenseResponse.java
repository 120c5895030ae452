/*
 * Presents one product license state to REST clients. It holds license identity and limits, dates
 * kept as strings, the failure causes and warnings of the license check, and counts of days left
 * before various warnings. The constructor copies every value from a LiveActionLicenseResource and
 * does no validation of its own. Some fields can be changed later, and a few of those setters
 * validate or normalize their input. The rest are final, so only the constructor sets them.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;
import com.melritix.lanet.server.rest.resources.LiveActionLicenseResource;

import java.util.Collections;
import java.util.List;

public class LiveActionLicenseResponse extends MetadataWrappedResponse {
    /**
     * Only this field is annotated NON_NULL, so it is the one Jackson omits when null; the other
     * fields follow whatever inclusion the mapper uses by default.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL) private String licenseNumber;
    private String licenseType;
    private Integer maxDeviceCount;
    /**
     * Final, with no setter, like cloudEntityCount below, unlike maxDeviceCount, which can be
     * changed after construction.
     */
    private final Integer maxAgentCount;
    private final Integer cloudEntityCount;
    private String maxHistoricalData;
    private List<String> technologyModules;
    private List<String> compatibleVersions;
    private String issueDate;
    private String expirationDate;
    private String actualExpirationDate;
    private String maintenanceExpirationDate;

    /** Describe why the check of the licence failed. */
    private final List<LicenseStateFailureCause> licenseCheckFailureCauses;

    /** Describe the warnings of a valid license. */
    private final List<LicenseStateOkWarning> licenseOkWarnings;

    /**
     * Exposed through getIsActivated and getIsCloudLicense, which under Jackson's default bean
     * naming appear as "isActivated" and "isCloudLicense" in JSON.
     */
    private final boolean isActivated;
    private final boolean isCloudLicense;

    private final boolean isMaintenanceExpired;

    /** Number of days for the license expiration to notify the user about the expiration. */
    private final int licenseExpirationWarningPeriodDays;

    /** Number of days remaining for License expiration warning */
    private final Integer licenseExpirationWarningDays;

    /** Number of days remaining for the maintenance expiration warning */
    private final Integer maintenanceExpirationWarningDays;

    /** Number of days remaining for the activation grace period expiration warning */
    private final Integer activationGracePeriodWarningDays;

    /** Number of days remaining for license server connection failure warning */
    private final Integer licenseServerConnectionFailureWarningDays;

    private final boolean usingProductionServer;

    /**
     * Passing a null resource fails with NullPointerException at the first getter call; list
     * values from the resource are stored by reference, not copied.
     */
    public LiveActionLicenseResponse(final LiveActionLicenseResource licenseResource) {
        this.licenseNumber = licenseResource.getLicenseNumber();
        this.licenseType = licenseResource.getLicenseType();
        this.maxDeviceCount = licenseResource.getMaxDeviceCount();
        this.maxAgentCount = licenseResource.getMaxAgentCount();
        this.cloudEntityCount = licenseResource.getCloudEntityCount();
        this.maxHistoricalData = licenseResource.getMaxHistoricalData();
        this.technologyModules = licenseResource.getTechnologyModules();
        this.compatibleVersions = licenseResource.getCompatibleVersions();
        this.issueDate = licenseResource.getIssueDate();
        this.expirationDate = licenseResource.getExpirationDate();
        this.actualExpirationDate = licenseResource.getActualExpirationDate();
        this.maintenanceExpirationDate = licenseResource.getMaintenanceExpirationDate();
        this.licenseCheckFailureCauses = licenseResource.getLicenseCheckFailureCauses();
        this.licenseOkWarnings = licenseResource.getLicenseOkWarnings();
        this.isActivated = licenseResource.isActivated();
        this.isCloudLicense = licenseResource.isCloudLicense();
        this.isMaintenanceExpired = licenseResource.isMaintenanceExpired();
        this.licenseExpirationWarningPeriodDays = licenseResource.getLicenseExpirationWarningPeriodDays();
        this.licenseExpirationWarningDays = licenseResource.getLicenseExpirationWarningDays();
        this.maintenanceExpirationWarningDays = licenseResource.getMaintenanceExpirationWarningDays();
        this.activationGracePeriodWarningDays = licenseResource.getActivationGracePeriodWarningDays();
        this.licenseServerConnectionFailureWarningDays = licenseResource.getLicenseServerConnectionFailureWarningDays();
        this.usingProductionServer = licenseResource.isUsingProductionServer();
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    /**
     * Validates the new value here even though the constructor took its value from the resource
     * without any check.
     */
    public void setLicenseNumber(String licenseNumber) {
        ValidationUtils.checkEmptyString(licenseNumber);
        this.licenseNumber = licenseNumber;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        ValidationUtils.checkEmptyString(licenseType);
        this.licenseType = licenseType;
    }

    public Integer getMaxDeviceCount() {
        return maxDeviceCount;
    }

    public void setMaxDeviceCount(Integer maxDeviceCount) {
        this.maxDeviceCount = maxDeviceCount;
    }

    public Integer getMaxAgentCount() {
        return maxAgentCount;
    }

    public Integer getCloudEntityCount() {
        return cloudEntityCount;
    }

    public String getMaxHistoricalData() {
        return maxHistoricalData;
    }

    public void setMaxHistoricalData(String maxHistoricalData) {
        this.maxHistoricalData = maxHistoricalData;
    }

    public List<String> getTechnologyModules() {
        return technologyModules;
    }

    /**
     * Both null and an empty list are stored as Collections.emptyList(), an immutable shared
     * instance; a non-empty list is kept by reference.
     */
    public void setTechnologyModules(List<String> technologyModules) {
        if (technologyModules == null || technologyModules.isEmpty()) {
            this.technologyModules = Collections.emptyList();
        } else {
            this.technologyModules = technologyModules;
        }
    }

    public List<String> getCompatibleVersions() {
        return compatibleVersions;
    }

    /**
     * Only null is replaced with an immutable empty list; an empty list the caller passes in is
     * stored as it is.
     */
    public void setCompatibleVerions(List<String> compatibleVersions) {
        if (compatibleVersions != null) {
            this.compatibleVersions = compatibleVersions;
        } else {
            this.compatibleVersions = Collections.emptyList();
        }
    }

    public String getIssueDate() {
        return issueDate;
    }

    /**
     * Of the date setters, only issueDate is checked; the three expiration date setters accept any
     * value, including null.
     */
    public void setIssueDate(String issueDate) {
        ValidationUtils.checkEmptyString(issueDate);
        this.issueDate = issueDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getActualExpirationDate() {
        return actualExpirationDate;
    }

    public void setActualExpirationDate(String actualExpirationDate) {
        this.actualExpirationDate = actualExpirationDate;
    }

    public String getMaintenanceExpirationDate() {
        return maintenanceExpirationDate;
    }

    public void setMaintenanceExpirationDate(String maintenanceExpirationDate) {
        this.maintenanceExpirationDate = maintenanceExpirationDate;
    }

    public List<LicenseStateFailureCause> getLicenseCheckFailureCauses() {
        return licenseCheckFailureCauses;
    }

    /**
     * The getter is named getIsActivated rather than isActivated, so under Jackson's default
     * naming the JSON property is "isActivated" rather than "activated".
     */
    public boolean getIsActivated() {
        return isActivated;
    }

    public List<LicenseStateOkWarning> getLicenseOkWarnings() {
        return licenseOkWarnings;
    }

    public boolean getIsCloudLicense() {
        return isCloudLicense;
    }

    /**
     * By contrast with getIsActivated, this follows the plain is-prefix convention, so under
     * Jackson's default naming the property appears as "maintenanceExpired".
     */
    public boolean isMaintenanceExpired() {
        return isMaintenanceExpired;
    }

    public int getLicenseExpirationWarningPeriodDays() {
        return licenseExpirationWarningPeriodDays;
    }

    public Integer getLicenseExpirationWarningDays() {
        return licenseExpirationWarningDays;
    }

    public Integer getMaintenanceExpirationWarningDays() {
        return maintenanceExpirationWarningDays;
    }

    public Integer getActivationGracePeriodWarningDays() {
        return activationGracePeriodWarningDays;
    }

    public Integer getLicenseServerConnectionFailureWarningDays() {
        return licenseServerConnectionFailureWarningDays;
    }

    public boolean getIsUsingProductionServer() {
        return usingProductionServer;
    }

    /**
     * Builds a bracketed name=value list of the fields for logs; maxAgentCount and
     * cloudEntityCount are not among the values written.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" +
                "licenseNumber=" + licenseNumber +
                ", licenseType=" + licenseType +
                ", maxDeviceCount=" + maxDeviceCount +
                ", maxHistoricalData=" + maxHistoricalData +
                ", technologyModules=" + technologyModules +
                ", compatibleVersions=" + compatibleVersions +
                ", issueDate=" + issueDate +
                ", expirationDate=" + expirationDate +
                ", actualExpirationDate=" + actualExpirationDate +
                ", maintenanceExpirationDate=" + maintenanceExpirationDate +
                ", licenseCheckFailureCauses=" + licenseCheckFailureCauses +
                ", licenseOkWarnings=" + licenseOkWarnings +
                ", isActivated=" + isActivated +
                ", isCloudLicense=" + isCloudLicense +
                ", isMaintenanceExpired=" + isMaintenanceExpired +
                ", licenseExpirationWarningPeriodDays=" + licenseExpirationWarningPeriodDays +
                ", licenseExpirationWarningDays=" + licenseExpirationWarningDays +
                ", maintenanceExpirationWarningDays=" + maintenanceExpirationWarningDays +
                ", activationGracePeriodWarningDays=" + activationGracePeriodWarningDays +
                ", licenseServerConnectionFailureWarningDays=" + licenseServerConnectionFailureWarningDays +
                ", usingProductionServer=" + usingProductionServer +
                ']';
    }
}
