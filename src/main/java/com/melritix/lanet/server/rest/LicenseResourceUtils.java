/*
 * Flattens a LicenseCheckResult into a LiveActionLicenseResource for the REST API. It reads the
 * feature limits and miscellaneous properties from the result. It chooses how compatible versions
 * are computed by license framework type, and formats dates through ResponseUtils. Sentinel values
 * are mapped to null: a non-positive expiration date and a negative warning-day count both become
 * null. The class holds only a static method, and its private constructor blocks instantiation.
 */
package com.melritix.lanet.server.rest;

import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.server.rest.resources.LiveActionLicenseResource;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class LicenseResourceUtils {

    private LicenseResourceUtils() {
    }

    public static LiveActionLicenseResource generateLiveActionLicenseResource(LicenseCheckResult<JProtectionStateProperty> licenseCheckResult) {
        LicenseFeatures licenseFeatures = licenseCheckResult.getLicenseFeatures();
        LicenseMiscProperties licenseMiscProperties = licenseCheckResult.getLicenseMiscProperties();
        // LEGACY licenses derive their compatible versions from the license version and type. Any
        // other framework type parses them from the stored version string, with null passed as the
        // filter argument.
        List<String> compatibleVersions = (licenseMiscProperties.getLicenseFrameworkType() == LicenseFrameworkType.LEGACY) ?
                LicenseUtils.getListOfCompatibleProductVersion(licenseMiscProperties.getLicenseVersion(), licenseMiscProperties.getLicenseType()) :
                LicenseUtils.getFilteredListOfCompatibleProductVersionFromString(licenseMiscProperties.getCompatibleLicenseVersionsString(), null);
        String licenseNumber = licenseMiscProperties.getLicenseNumber();
        String licenseType = licenseMiscProperties.getLicenseType().getDisplayName();

        int maxDeviceCount = licenseFeatures.getMaxNumberOfDevices();
        int maxAgentCount = licenseFeatures.getMaxNumberOfAgents();
        int cloudEntityCount = licenseFeatures.getCloudEntityCount();
        String maxHistoricalData = LicenseUtils.getMaxHistoricalData(licenseFeatures);
        List<String> technologyModules = new ArrayList<String>();
        // The module names are copied into a new mutable list that belongs to the resource.
        technologyModules.addAll(LicenseUtils.convertModulesListToString(LicenseUtils.getTechnologyModulesList(licenseFeatures)));

        // Dates
        String licenseIssueDate = ResponseUtils.convertToStandardTime(licenseMiscProperties.getIssueDate());
        // The issue date is always formatted, but each expiration date is formatted only when
        // positive. For example, an expiration date of 0 yields null instead of a formatted epoch
        // time.
        String licenseExpireDate = (licenseMiscProperties.getExpirationDate() > 0) ?
                ResponseUtils.convertToStandardTime(licenseMiscProperties.getExpirationDate()) :
                null;
        String actualLicenseExpireDate = (licenseMiscProperties.getActualExpirationDate() > 0) ?
                ResponseUtils.convertToStandardTime(licenseMiscProperties.getActualExpirationDate()) :
                null;
        String maintenanceExpireDate = (licenseMiscProperties.getMaintainanceExpirationDate() > 0) ?
                ResponseUtils.convertToStandardTime(licenseMiscProperties.getMaintainanceExpirationDate()) :
                null;

        // The CAN_DEACTIVATE state property is reported as the activation flag. When the property
        // is missing, the flag defaults to false. A non-Boolean value would fail the cast with a
        // ClassCastException.
        Boolean isActivated = (Boolean) licenseCheckResult.getStateProperties().get(JProtectionStateProperty.CAN_DEACTIVATE);
        if (isActivated == null) isActivated = false;
        licenseCheckResult.getStateProperties().get(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS);

        // Arguments are positional, so their order must match the LiveActionLicenseResource
        // constructor. The cloud flag is true only for the CLOUD framework type. Failure causes
        // and warnings are collected into new lists. A negative warning-day count becomes null
        // while 0 is kept, so -1 is omitted but 0 is reported.
        return new LiveActionLicenseResource(licenseNumber,
                licenseType,
                maxDeviceCount,
                maxAgentCount,
                cloudEntityCount,
                maxHistoricalData,
                technologyModules,
                compatibleVersions,
                licenseIssueDate,
                licenseExpireDate,
                actualLicenseExpireDate,
                maintenanceExpireDate,
                licenseCheckResult.getLicenseFailureCauses().stream().collect(Collectors.toList()),
                licenseCheckResult.getLicenseOkWarnings().stream().collect(Collectors.toList()),
                isActivated,
                (licenseMiscProperties.getLicenseFrameworkType() == LicenseFrameworkType.CLOUD),
                licenseMiscProperties.isUsingProductionServer(),
                licenseMiscProperties.isMaintenanceExpired(),
                licenseMiscProperties.getLicenseExpirationWarningPeriodDays(),
                licenseMiscProperties.getLicenseExpiringWarningDays() < 0 ? null : licenseMiscProperties.getLicenseExpiringWarningDays(),
                licenseMiscProperties.getMaintenanceExpiringWarningDays() < 0  ? null : licenseMiscProperties.getMaintenanceExpiringWarningDays(),
                licenseMiscProperties.getActivationGracePeriodWarningDays() < 0 ? null : licenseMiscProperties.getActivationGracePeriodWarningDays(),
                licenseMiscProperties.getLicenseServerConnectionFailureWarningDays() < 0 ? null : licenseMiscProperties.getLicenseServerConnectionFailureWarningDays()
        );
    }
}
