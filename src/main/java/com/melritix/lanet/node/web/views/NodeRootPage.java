/*
 * Builds the node's status page by collecting application properties, appliance detection, node
 * state, login state and license details into one model map. It then merges that map into the
 * "index-node.ftl" FreeMarker template. generatePage() fills the map in stages and finally adds
 * the entries from getLivenxLicenseInfo(). That method reads the license features and
 * miscellaneous properties from the injected license service and turns them into display strings.
 * Failures to read the appliance version or to merge the template are logged rather than thrown.
 * An appliance-version failure leaves "ovaVersion" null, and a merge failure makes the page an
 * empty string.
 */
package com.melritix.lanet.node.web.views;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.appliance.LiveNxApplianceType;
import com.melritix.lanet.commons.appliance.LiveNxApplianceUtils;
import com.melritix.lanet.commons.core.license.LicenseEdition;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicenseTechnologyModule;
import com.melritix.lanet.commons.core.license.LicenseType;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.node.main.LiveActionNodeMain;
import com.melritix.lanet.node.web.NodeWebLicenseService;
import com.melritix.lanet.server.util.WebServerUtils;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;

public class NodeRootPage {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Configuration freeMarkerConfig;
    private final boolean secure;
    /**
     * Each page instance creates its own version manager. It supplies the "nodeVersion" entry.
     */
    private final AppVersionManager appVersionManager;
    private volatile NodeWebLicenseService nodeWebLicenseService;

    public NodeRootPage(final Configuration freeMarkerConfig, final boolean secure,
            final NodeWebLicenseService nodeWebLicenseService) {
        ValidationUtils.checkAllNull(new Object[] { freeMarkerConfig, nodeWebLicenseService });

        this.freeMarkerConfig = freeMarkerConfig;
        this.secure = secure;
        this.appVersionManager = new AppVersionManagerImpl();
        this.nodeWebLicenseService = nodeWebLicenseService;
    }

    /**
     * Display the node page by reading couple of properties values
     *
     * @return HTML/text code of the Node page.
     *
     */
    public String generatePage() {
        // If "node.https-server.port" is unset, the port falls back to 443. It is later stored as
        // a string, for example "443".
        final int port = ApplicationProperties.getIntProperty("node.https-server.port", 443);
        // A missing cache property is shown as "true". A value that is present, even "false", is
        // passed through as read.
        final String isCacheEnabled = ApplicationProperties.getProperty("cache.application.enabled") == null
                ? "true" : ApplicationProperties.getProperty("cache.application.enabled");

        final Map<String, Object> data = new HashMap<String, Object>();

        data.put("bodyTemplate", "index-node.ftl");
        data.put("versionString", LanetAppVersionUtils.createVersionString());
        data.put("appDataDir", FileManagement.getAppDataDir().toString());

        // Cache properties
        data.put("cacheApplicationEnabled", isCacheEnabled);

        // properties status
        data.put("clientGatewaySslPort", ApplicationProperties.getProperty("clientgateway.ssl.port"));
        // These entries are raw property values and can be null when a property is unset. The
        // template has to cope with missing values.
        data.put("disabledCipherSuites", ApplicationProperties.getProperty("disabled.cipher.suites"));
        data.put("flowCollectorNetflowPort", ApplicationProperties.getProperty("flow.collector.netflow.port"));
        data.put("flowCollectorSflowPort", ApplicationProperties.getProperty("flow.collector.sflow.port"));
        data.put("managementConsolePort", ApplicationProperties.getProperty("management.console.port"));
        data.put("msiCaCertificateDir", ApplicationProperties.getProperty("msi.ca.certificate.dir"));
        data.put("msiCaCertificateFilename", ApplicationProperties.getProperty("msi.ca.certificate.filename"));
        final String msiCaCertificatePassword = ApplicationProperties.getProperty("msi.ca.certificate.password");
        // Null or empty passwords are passed through unchanged, and any other value becomes eight
        // asterisks. The template can thus tell "not set" from "set" without ever receiving the
        // secret.
        data.put("msiCaCertificatePassword",
                msiCaCertificatePassword == null || msiCaCertificatePassword.isEmpty() ? msiCaCertificatePassword
                        : "********");
        data.put("msiNotificationPort", ApplicationProperties.getProperty("msi.notification.port"));
        data.put("nodeHttpsServerPort", String.valueOf(port));
        data.put("remotingNodeBindHostname", ApplicationProperties.getProperty("remoting.node.bind-hostname"));
        data.put("remotingNodeBindPort", ApplicationProperties.getProperty("remoting.node.bind-port"));
        data.put("remotingNodeConsolePort", ApplicationProperties.getProperty("remoting.node.console.port"));
        data.put("remotingNodeHostName", ApplicationProperties.getProperty("remoting.node.hostname"));
        data.put("remotingNodePort", ApplicationProperties.getProperty("remoting.node.port"));
        data.put("remotingServerHostname",
                ApplicationProperties.getProperty("remoting.server.hostname").equals("0.0.0.0") ? "N/A"
                        : ApplicationProperties.getProperty("remoting.server.hostname"));
        data.put("remoteServerPort", ApplicationProperties.getProperty("remoting.server.port"));
        data.put("serverStatusPort", ApplicationProperties.getProperty("server-status-port"));
        data.put("snmpLocalPort", ApplicationProperties.getProperty("snmp.localPort"));

        // Appliance version if running in OVA
        final LiveNxApplianceType applianceType = LiveNxApplianceUtils.getLiveNxAppliance();
        // Either appliance type counts as running in an OVA. Only the TinyCore type also gets a
        // version lookup below.
        final boolean isInOva = applianceType == LiveNxApplianceType.TINYCORE_OVA
                || applianceType == LiveNxApplianceType.UBUNTU_APPLIANCE;

        data.put("isInOva", isInOva);
        data.put("isInTinyCoreOva", applianceType == LiveNxApplianceType.TINYCORE_OVA);
        data.put("isInUbuntuOva", applianceType == LiveNxApplianceType.UBUNTU_APPLIANCE);
        try {
            // Non-TinyCore environments get a null "ovaVersion" without any file access.
            data.put("ovaVersion", applianceType == LiveNxApplianceType.TINYCORE_OVA ? WebServerUtils.getOvaVersion()
                    : null);
        } catch (final FileNotFoundException e) {
            LOGGER.error("Unable to get ova version", e);
            data.put("ovaVersion", null);
        } catch (final IOException e) {
            LOGGER.error(e.getMessage());
            data.put("ovaVersion", null);
        }

        // Node information and login state
        data.put("nodeVersion", this.appVersionManager.getVersionString());
        data.put("nodeName", ApplicationProperties.getProperty("remoting.node.name"));
        data.put("nodeId", ApplicationProperties.getProperty("remoting.node.id"));
        data.put("nodeStatus", LiveActionNodeMain.isNodeRunning());
        // With security off, the template receives the plain marker "unsecure" instead of login
        // markup.
        if (!this.secure) {
            data.put("securityString", "unsecure");
        } else {
            // Login state comes from the current Shiro subject. An authenticated user sees their
            // principal name and a link to /logout.
            if (SecurityUtils.getSubject().isAuthenticated()) {
                data.put("securityString",
                        "User  <b>" + SecurityUtils.getSubject().getPrincipal().toString() + "</b> logged in. "
                                + "<a href='/logout'>Logout</a>");
            } else {
                // For an unauthenticated user, an inline HTML login form is built. It posts
                // username and password, each at most 30 characters, back to the current URL,
                // since its action is empty.
                final StringBuilder sb = new StringBuilder();
                sb.append("<div align=\"right\">");
                sb.append("<form name=\"loginForm\" action=\"\" method=\"post\">");
                sb.append("You are not currently logged in");
                sb.append("<BR/><BR/>");
                sb.append(" Username:<input type=\"text\" name=\"username\" maxlength=\"30\" " +
                        "style=\"width:100px;height:12px\">");
                sb.append(" &nbsp;");
                sb.append("Password:<input type=\"password\" name=\"password\" maxlength=\"30\" " +
                        "style=\"width:100px;height:12px\">");
                sb.append("&nbsp;");
                sb.append("<input type=\"submit\" name=\"submit\" value=\"Login\">");
                sb.append("</form>");
                sb.append("</div>");
                data.put("securityString", sb.toString());
            }
        }

        // License information
        data.putAll(getLivenxLicenseInfo());

        try {
            // The license entries were added to the map just before this merge. Their keys differ
            // from the earlier ones, so no earlier entry is replaced.
            return FreeMarkerUtils.mergeTemplate(this.freeMarkerConfig, data, "index-node.ftl");
        } catch (final TemplateException e) {
            LOGGER.error("Failed to generate the the html page.", e);
        } catch (final IOException e) {
            LOGGER.error("Failed to write the file", e);
        }
        // An empty string is returned only after a template or I/O failure has been logged.
        return "";
    }

    /**
     * Builds the license part of the page model. "hasLicenseInfo" is true only when the license
     * service returns both the features and the miscellaneous properties. Each of those getters is
     * called once for the check and again to read the value.
     */
    public Map<String, Object> getLivenxLicenseInfo() {
        final Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("productName", "LiveNX");

        if (this.nodeWebLicenseService.getLicenseFeatures() != null
                && this.nodeWebLicenseService.getLicenseMiscProperties() != null) {
            properties.put("hasLicenseInfo", true);

            final LicenseFeatures licenseFeatures = this.nodeWebLicenseService.getLicenseFeatures();
            final LicenseMiscProperties licenseMiscProperties = this.nodeWebLicenseService.getLicenseMiscProperties();

            // Edition
            if (licenseMiscProperties != null) {
                // The edition, the license type and the three dates are converted to display
                // strings here.
                properties.put("edition", licenseMiscProperties.getEdition().getDisplayName());
                // An empty or missing license number (no license installed) becomes null.
                properties.put("licenseNumber",
                        licenseMiscProperties.getLicenseNumber() == null || licenseMiscProperties.getLicenseNumber().isEmpty() ? null
                                : licenseMiscProperties.getLicenseNumber());
                properties.put("licenseType", licenseMiscProperties.getLicenseType().getDisplayName());
                // Each date goes through getFormattedLicenseDateString. For example, an expiration
                // date of 0 becomes "No expiration" and a maintenance date of 0 becomes "No
                // maintenance".
                properties.put("licenseIssueDate",
                        getFormattedLicenseDateString(licenseMiscProperties.getIssueDate(), "Unknown"));
                properties.put("licenseExpirationDate",
                        getFormattedLicenseDateString(licenseMiscProperties.getExpirationDate(), "No expiration"));
                properties.put("supportExpirationDate", getFormattedLicenseDateString(
                        licenseMiscProperties.getMaintainanceExpirationDate(), "No maintenance"));
            } else {
                properties.put("licenseType", "N/A");
            }

            // Devices count and technology modules
            if (licenseFeatures != null) {
                // A license of type NONE shows a device count of "0" and the NONE module's display
                // name, whatever the features say.
                if (licenseMiscProperties == null || licenseMiscProperties.getLicenseType() == LicenseType.NONE) {
                    properties.put("deviceCount", "0");
                    properties.put("featureModules", LicenseTechnologyModule.NONE.getDisplayName());
                } else {
                    // A maximum of exactly 10,000,000 devices is shown as "Unlimited". Any other
                    // maximum is shown as its decimal string, for example "250".
                    properties.put("deviceCount",
                            licenseFeatures.getMaxNumberOfDevices() == 10_000_000 ? "Unlimited"
                                    : String.valueOf(licenseFeatures.getMaxNumberOfDevices()));
                    // The module list arrives newline-separated and is joined with commas, so
                    // "A\nB" becomes "A, B".
                    final String featureModulesString = LicenseUtils.getTechnologyModulesListString(licenseFeatures)
                            .replace("\n", ", ");
                    properties.put("featureModules", featureModulesString);
                }
                if (licenseFeatures.getDatabasePurgeAge() != null) {
                    // The purge age in milliseconds is divided by 86,400,000 and truncated to
                    // whole days. For example, 2,592,000,000 ms gives 30. The value is stored as a
                    // number, while "No limit" is a string.
                    properties.put("maxHistoricalData", (licenseFeatures.getDatabasePurgeAge() / (1000L * 60 * 60 * 24)));
                } else {
                    properties.put("maxHistoricalData", "No limit");
                }
            } else {
                properties.put("deviceCount", "N/A");
                properties.put("featureModules", "N/A");
            }

            // Hide the support expiration date for trial, subscription, developer and free licenses
            if (licenseMiscProperties == null || licenseMiscProperties.isTrial() || !licenseMiscProperties.isTrial()
                    && (licenseMiscProperties.getLicenseType() == LicenseType.SUBSCRIPTION ||
                            licenseMiscProperties.getEdition() == LicenseEdition.DEVELOPER ||
                            licenseMiscProperties.getEdition() == LicenseEdition.FREE)) {
                // replace() changes only a key that already exists. The date stored above becomes
                // the "remove" marker for trial, subscription, developer and free licenses, which
                // hides the support expiration date.
                properties.replace("supportExpirationDate", "remove");
            }

            // Java Version
            String javaVersionString = "Java " + System.getProperty("java.version") + " (";
            javaVersionString += System.getProperty("java.vm.name") + ", ";
            javaVersionString += System.getProperty("java.vm.version") + ")";
            // The JVM description has the form "Java <version> (<vm name>, <vm version>)", built
            // from standard system properties.
            properties.put("javaVersion", javaVersionString);

            // Product version
            final AppVersionManagerImpl versionManager = new AppVersionManagerImpl();
            // The product version comes from a new version manager created on each call.
            properties.put("productVersion", versionManager.getVersionString());

        } else {
            // Without license data, only these two entries follow the product name. Here
            // "supportExpirationDate" is added with put(), so the marker is present even though no
            // date was ever stored.
            properties.put("hasLicenseInfo", false);
            properties.put("supportExpirationDate", "remove");
        }

        return properties;
    }

    /**
     * Positive timestamps are formatted by LicenseUtils. Zero or negative values mean "not set"
     * and return the caller's fallback text.
     */
    private String getFormattedLicenseDateString(final long licenseDateInMillis, final String stringForZeroValue) {
        if (licenseDateInMillis > 0) {
            return LicenseUtils.getFormattedLicenseDate(licenseDateInMillis);
        } else {
            return stringForZeroValue;
        }
    }
}
