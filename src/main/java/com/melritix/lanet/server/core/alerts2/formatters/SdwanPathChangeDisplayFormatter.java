/*
 * Turns a path-change event payload into an alert description made of a fixed title, a
 * one-sentence summary, labelled display fields and source fields for the site, the device and a
 * flow-report drill-down. Every IP address and destination prefix is shown with the name of the
 * site whose address space matches it, looked up through the sites manager. Device names come from
 * the config manager, and the serial is used when no name is known. createAlertDescription drives
 * the work and calls the private helpers, and each helper reads the payload from the alert again
 * rather than sharing intermediate values. The four injected collaborators are the only state, and
 * they are fixed at construction.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.AutoSemanticUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.domain.ip.Ipv4SubnetAddress;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.SdwanPathChangeEventGenerator;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.core.tech.netflow.task.DefaultNbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosMappingRecord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdwanPathChangeDisplayFormatter implements AlertDisplayFormatter<SdwanPathChangeEventGenerator.SdwanPathChange> {
    private static final String ALERT_TITLE = "Cisco IWAN Path Change";

    private final SdfConfigManager sdfConfigManager;
    private final SitesManager sitesManager;
    private final ApplicationGroupPropertiesImpl applicationGroupProperties;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    /**
     * Each collaborator passes through ValidationUtils.checkNull before it is stored, so the
     * formatting methods use the fields without further null checks.
     */
    public SdwanPathChangeDisplayFormatter(
            SdfConfigManager sdfConfigManager,
            SitesManager sitesManager,
            ApplicationGroupPropertiesImpl applicationGroupProperties,
            DeviceSemanticGenerator deviceSemanticGenerator) {

        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(applicationGroupProperties);
        ValidationUtils.checkNull(deviceSemanticGenerator);

        this.sdfConfigManager = sdfConfigManager;
        this.sitesManager = sitesManager;
        this.applicationGroupProperties = applicationGroupProperties;
        this.deviceSemanticGenerator = deviceSemanticGenerator;
    }


    @Override
    public AlertDescription createAlertDescription(AlertDto<SdwanPathChangeEventGenerator.SdwanPathChange> alert) {
        ValidationUtils.checkNull(alert);
        SdwanPathChangeEventGenerator.SdwanPathChange payload = alert.getOriginEvent().getPayload();

        AlertDisplayFieldListBuilder builder = new AlertDisplayFieldListBuilder();

        // When the config manager has no name for the serial, the row label changes to "Device
        // Serial (MC)", so the reader can tell a raw serial from a configured device name.
        String deviceName = AlertDisplayUtils.getDeviceName(sdfConfigManager, payload.getDeviceSerial());
        if (deviceName != null) {
            builder.add("Device (MC)", deviceName);
        }
        else {
            builder.add("Device Serial (MC)", payload.getDeviceSerial().getSerialString());
        }

        // The flow record time is in epoch milliseconds, so a value of 1000 becomes the instant
        // one second after the epoch before it is formatted.
        builder.add("Device Timestamp", AlertDisplayUtils.formatInstant(Instant.ofEpochMilli(payload.getFlowRecordTime())));
        builder.add("MC IP Address", generateIpWithSiteString(payload.getMcIp()));
        builder.add("BR IP Address", generateIpWithSiteString(payload.getBorderRouterIp()));
        builder.add("DSCP", AlertDisplayUtils.formatDscp(payload.getDscp()));

        // The Application row is chosen in order: the payload's name if it is non-empty, then the
        // appId resolved through the default NBAR mapping. An unknown appId gives "N/A", and an
        // appId of 0 adds no Application row at all.
        String applicationName = payload.getApplicationName();
        if (applicationName != null && !applicationName.isEmpty()) {
            builder.add("Application", applicationName);
        }
        else {
            Long appId = payload.getAppId();
            if (appId != 0) {
                // Try to resolve appId field into an app name
                NbarEasyQosMappingRecord mappingRecord = DefaultNbarEasyQosExporterIdMapping.getDefaultMapping().get(appId);
                applicationName = mappingRecord != null ? mappingRecord.getApplicationName() : "N/A";
                builder.add("Application", applicationName);
            }
        }

        // The DSCP value is also the key into the application group properties, and the group row
        // is skipped when no group is defined for that DSCP.
        ApplicationGroupDefinition value = applicationGroupProperties.getValue(payload.getDscp());
        if (value != null) {
            builder.add("DSCP App Group", value.getKey().getApplicationGroupName());
        }
        // The prefix and mask are combined into one subnet, and the site suffix is matched on that
        // subnet's host address (see generateIpSubnetWithSiteString).
        builder.add("Destination Prefix", generateIpSubnetWithSiteString(new Ipv4SubnetAddress(payload.getDestinationPrefix(), payload.getDestinationPrefixMask())));
        // A null or empty provider is shown as "Unknown". The third argument attaches a note that
        // the value comes from the device itself.
        builder.add("New Service Provider", formatServiceProvider(payload.getNewServiceProvider()),
                "Service provider value is retrieved from the device and may not match LiveNX tagged settings.");
        builder.add("Path Label", payload.getPfrLabelIdentifier());
        builder.add("VRF ID", Integer.toString(payload.getVrfId()));

        // The summary and source fields are built by separate helpers from the same alert, and the
        // last argument is always an empty list.
        return new AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                generateSourceInfo(alert),
                Collections.emptyList());
    }

    /**
     * Both null and "" map to "Unknown", so the summary and the field list always show the same
     * provider text.
     */
    private static String formatServiceProvider(String newServiceProvider) {
        return StringUtils.isNullOrEmptyString(newServiceProvider) ? "Unknown" : newServiceProvider;
    }

    private String generateSummary(AlertDto<SdwanPathChangeEventGenerator.SdwanPathChange> alert) {
        ValidationUtils.checkNull(alert);
        SdwanPathChangeEventGenerator.SdwanPathChange payload = alert.getOriginEvent().getPayload();

        String destination = generateIpSubnetWithSiteString(new Ipv4SubnetAddress(payload.getDestinationPrefix(), payload.getDestinationPrefixMask()));
        String ipWithSiteString = generateIpWithSiteString(payload.getMcIp());
        String dscp = AlertDisplayUtils.formatDscp(payload.getDscp());
        String serviceProvider = formatServiceProvider(payload.getNewServiceProvider());
        String applicationName = payload.getApplicationName();
        // Unlike the field list, the summary has no appId fallback: without an application name
        // the " for application ..." clause is left out entirely.
        String forApplication = (applicationName != null && !applicationName.isEmpty()
                ? " for application " + applicationName : "");

        AlertInternalState alertState = alert.getState();

        if (alertState == AlertInternalState.INACTIVE_USER_RESOLVED) {
            return "User updated alert where traffic from " + ipWithSiteString + " with a DSCP value of " + dscp +
                    " and a destination of " + destination + forApplication +
                    " had changed paths. The service provider for this traffic was changed to " + serviceProvider + ".";
        } else {
            return "Traffic from " + ipWithSiteString + " with a DSCP value of " + dscp +
                    " and a destination of " + destination + forApplication +
                    " has changed paths. The service provider for this traffic has changed to " + serviceProvider + ".";
        }
    }

    /**
     * The list order is the site, then the device, then the drill-down fields, and the result is
     * made immutable. The drill-down query parameters are built lazily by the supplier from the
     * device serial and the time of the alert's last state change, in epoch milliseconds.
     */
    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<SdwanPathChangeEventGenerator.SdwanPathChange> alert) {
        ValidationUtils.checkNull(alert);
        AlertingEvent<SdwanPathChangeEventGenerator.SdwanPathChange> event = alert.getOriginEvent();
        SdwanPathChangeEventGenerator.SdwanPathChange payload = event.getPayload();
        DeviceSerial deviceSerial = payload.getDeviceSerial();

        // Device
        String deviceName = AlertDisplayUtils.getDeviceName(sdfConfigManager, deviceSerial);
        // The source field always gets a non-null label, because it falls back to the serial
        // string when the config manager returns no name.
        DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName != null ? deviceName : deviceSerial.getSerialString());

        // Site
        String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        // The site here comes from the device semantic generator for the device serial, not from
        // matching an IP address as the display fields do.
        AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

        List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
        alertDisplaySourceFields.add(siteSourceField);
        alertDisplaySourceFields.add(deviceSourceField);
        alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(), () -> AlertDrillDownUtils.buildQueryParamsForFlowReport(deviceSerial, null, null, alert.getLastStateChangedTime().toEpochMilli())));
        return CollectionUtils.toImmutableList(alertDisplaySourceFields);
    }

    /**
     * The address is formatted with the matching site name in parentheses, or on its own when the
     * sites manager finds no match.
     */
    private String generateIpWithSiteString(Ipv4Address address) {
        ValidationUtils.checkNull(address);
        String siteName = AutoSemanticUtils.getMatchingSiteNameFromIpOrNull(address, sitesManager);
        if (siteName != null) {
            return address.format() + " (" + siteName + ")";
        }
        else {
            return address.format();
        }
    }

    /**
     * The site is matched using the subnet's host address, while the displayed text is the full
     * subnet format.
     */
    private String generateIpSubnetWithSiteString(Ipv4SubnetAddress subnetAddress) {
        ValidationUtils.checkNull(subnetAddress);

        String siteName = AutoSemanticUtils.getMatchingSiteNameFromIpOrNull(subnetAddress.getHostAddress(), sitesManager);
        if (siteName != null) {
            return subnetAddress.format() + " (" + siteName + ")";
        } else {
            return subnetAddress.format();
        }
    }

}
