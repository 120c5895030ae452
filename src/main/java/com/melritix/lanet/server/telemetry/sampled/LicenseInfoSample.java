/*
 * Builds a "licenseExpirationSampled" event from the license service's expiration date. obtainData
 * reads the date as epoch milliseconds, converts it to a date-time and formats it with
 * TelemetryUtils. The formatted string is then passed to LicenseInfoSampledData.
 */
package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.telemetry.TelemetryEvent;
import com.melritix.lanet.server.telemetry.TelemetryUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * The type License info provide the data of the license of the platform we are running
 */
public class LicenseInfoSample implements Sampled {

    private final ServerLicensePropertiesService serverLicensePropertiesService;

    public LicenseInfoSample(ServerLicensePropertiesService serverLicensePropertiesService) {
        // The null check runs at construction, before any sample is taken.
        ValidationUtils.checkNull(serverLicensePropertiesService);
        this.serverLicensePropertiesService = serverLicensePropertiesService;
    }

    @Override
    public TelemetryEvent<LicenseInfoSampledData> takeSample() {
        return new TelemetryEvent<LicenseInfoSampledData>("licenseExpirationSampled", obtainData());
    }

    private LicenseInfoSampledData obtainData() {
        long expirationDateEpoch = serverLicensePropertiesService.getMiscProperties().getExpirationDate();
        Instant expirationDateInstant = Instant.ofEpochMilli(expirationDateEpoch);
        // The date-time is built in the JVM's default zone, so the same expiry can format
        // differently on hosts in different time zones.
        String expirationDate = TelemetryUtils.formatDateTime(ZonedDateTime.ofInstant(expirationDateInstant, ZoneId.systemDefault()));
        LicenseInfoSampledData data = new LicenseInfoSampledData(expirationDate);
        return data;
    }
}
