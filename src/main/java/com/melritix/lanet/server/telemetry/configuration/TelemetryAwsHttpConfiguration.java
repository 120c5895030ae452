/*
 * Resolves the telemetry endpoint once, at construction, and builds the headers for each post. The
 * URL comes from the telemetry.url property, or DEFAULT_URL when it is unset. generateHeaders
 * returns a fresh map for each call, holding the JSON content type, the target host, the current
 * UTC time and a hex SHA-256 of the payload. It adds the licence number when one is available.
 */
package com.melritix.lanet.server.telemetry.configuration;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.telemetry.aws.BinaryUtils;
import com.melritix.lanet.server.telemetry.aws.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * The telemetry collector endpoint, taken from the "telemetry.url" application property (by default
 * a collector on this machine). Each request carries its content type, the request time and the
 * SHA-256 of the payload in the headers of the AWS API gateway the collector runs behind, and the
 * licence number of this installation.
 */
public class TelemetryAwsHttpConfiguration implements TelemetryHttpConfiguration {

    public static final String URL_PROPERTY = "telemetry.url";
    static final String DEFAULT_URL = "http://localhost/telemetry";

    private static final DateTimeFormatter AMZ_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private final ServerLicensePropertiesService serverLicensePropertiesService;
    private final URL url;

    public TelemetryAwsHttpConfiguration(ServerLicensePropertiesService serverLicensePropertiesService) {
        ValidationUtils.checkNull(serverLicensePropertiesService);
        this.serverLicensePropertiesService = serverLicensePropertiesService;

        // A malformed value fails construction with IllegalArgumentException, not the first send.
        String urlString = ApplicationProperties.getProperty(URL_PROPERTY, DEFAULT_URL);
        try {
            this.url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid " + URL_PROPERTY + ": " + urlString, e);
        }
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public Map<String, String> generateHeaders(String payload, URL url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Uses the url argument rather than the field, so the header matches whichever endpoint
        // the caller posts to.
        headers.put("Host", url.getHost());
        headers.put("x-amz-date", ZonedDateTime.now(ZoneOffset.UTC).format(AMZ_DATE_FORMAT));
        headers.put("x-amz-content-sha256", sha256Hex(payload));
        String licenseNumber = serverLicensePropertiesService.getMiscProperties() != null
                ? serverLicensePropertiesService.getMiscProperties().getLicenseNumber() : null;
        // The license-number header is left out when there are no misc properties or they hold no
        // number.
        if (licenseNumber != null) {
            headers.put("license-number", licenseNumber);
        }
        return headers;
    }

    /**
     * Hashes the bytes from HttpUtils.encodedPayload and hex-encodes them with BinaryUtils. The
     * checked exceptions are rethrown unchecked because every Java platform must provide SHA-256.
     */
    private static String sha256Hex(String payload) {
        try {
            return BinaryUtils.toHex(MessageDigest.getInstance("SHA-256").digest(HttpUtils.encodedPayload(payload)));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException("SHA-256 of UTF-8 text is not available", e);
        }
    }
}
