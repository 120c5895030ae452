/*
 * Builds the description of an SLA class path-change alert. Source and destination are each
 * resolved to a site name and a service provider. Jitter, loss and delay are shown against their
 * thresholds, and the summary says whether the class went out of or back into policy. Each side
 * prefers its device serial and interface, looked up through user-defined entity properties. When
 * either of those is missing, the side falls back to the WAN service, using its IP. Unresolved
 * names become fixed placeholders, and these later decide whether a site-to-site source field is
 * added. The two injected services are the only state.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.SiteToSiteSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViptelaSlaClassDisplayFormatter implements AlertDisplayFormatter<ViptelaSlaClassChangedEvent> {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String UNSPECIFIED_SITE_NAME = SiteConstants.UNSPECIFIED_SITE.getSiteName() + " site";

    /**
     * Stands for a missing provider. Unlike the site placeholder, it has no effect on which source
     * fields are added.
     */
    private static final String UNSPECIFIED_SP_NAME = "Unknown service provider";

    private final WanService wanService;

    private final UserDefinedEntityProperties userDefinedEntityProperties;

    public ViptelaSlaClassDisplayFormatter(final WanService wanService, final UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(userDefinedEntityProperties);

        this.wanService = wanService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    @Override
    public AlertDescription createAlertDescription(final AlertDto<ViptelaSlaClassChangedEvent> alert) {
        ValidationUtils.checkNull(alert);

        final AlertingEvent<ViptelaSlaClassChangedEvent> event = alert.getOriginEvent();
        final ViptelaSlaClassChangedEvent payload = event.getPayload();
        // Both extractors are built fresh on each call from the current user-defined properties. A
        // null from either is replaced by a placeholder further down.
        final Extractor<DeviceSerial, String> deviceToSiteLookup = EntityPropertiesLookups.deviceToSiteNameOrNull(userDefinedEntityProperties);
        final Extractor<InterfaceEntityId, String> interfaceToSpLookup = EntityPropertiesLookups.interfaceEntityToServiceProviderOrNull(userDefinedEntityProperties);

        String srcSiteString = null;
        String srcServiceProviderString = null;
        String dstSiteString = null;
        String dstServiceProviderString = null;

        final DeviceSerial localDeviceSerial = payload.getLocalDeviceSerial();
        final String localInterface = payload.getLocalInterface();

        // Both the serial and the interface are needed, because the provider lookup is keyed by
        // the serial and interface pair. If only the serial is known, the site also comes from the
        // IP path.
        if (localDeviceSerial != null && localInterface != null) {
            srcSiteString = deviceToSiteLookup.extract(localDeviceSerial);
            srcServiceProviderString = interfaceToSpLookup.extract(new InterfaceEntityId(localDeviceSerial, localInterface));
        } else {
            // generateSiteNameStringOrNull and getServiceProviderStringOrNull check the IP they
            // receive. A non-IPv4 address yields null for both, which ends in the placeholders.
            final IpAddress srcIp = payload.getSrcIp();
            srcSiteString = generateSiteNameStringOrNull(srcIp);
            srcServiceProviderString = getServiceProviderStringOrNull(srcIp);
        }

        final DeviceSerial remoteDeviceSerial = payload.getRemoteDeviceSerial();
        final String remoteInterface = payload.getRemoteInterface();

        if (remoteDeviceSerial != null && remoteInterface != null) {
            dstSiteString = deviceToSiteLookup.extract(remoteDeviceSerial);
            dstServiceProviderString = interfaceToSpLookup.extract(new InterfaceEntityId(remoteDeviceSerial, remoteInterface));
        } else {
            final IpAddress dstIp = payload.getDstIp();
            dstSiteString = generateSiteNameStringOrNull(dstIp);
            dstServiceProviderString = getServiceProviderStringOrNull(dstIp);
        }

        if (srcSiteString == null) {
            srcSiteString = UNSPECIFIED_SITE_NAME;
        }

        if (dstSiteString == null) {
            dstSiteString = UNSPECIFIED_SITE_NAME;
        }

        if (srcServiceProviderString == null) {
            srcServiceProviderString = UNSPECIFIED_SP_NAME;
        }

        if (dstServiceProviderString == null) {
            dstServiceProviderString = UNSPECIFIED_SP_NAME;
        }

        // A resolved side reads like "Branch-1 on ISP-A". A side with nothing resolved pairs the
        // unspecified-site name with "Unknown service provider".
        final String srcString = String.format("%s on %s", srcSiteString, srcServiceProviderString);
        final String dstString = String.format("%s on %s", dstSiteString, dstServiceProviderString);

        // Missing measurements or thresholds show as "-". A jitter of 12 with no threshold gives
        // "Last measurement: 12, threshold: -".
        final String jitterValue = AlertDisplayUtils.toStringOrDefault(payload.getJitter(), "-");
        final String lossRateValue = AlertDisplayUtils.toStringOrDefault(payload.getLoss(), "-");
        final String delayValue = AlertDisplayUtils.toStringOrDefault(payload.getLatency(), "-");
        final String jitterThreshold = AlertDisplayUtils.toStringOrDefault(payload.getJitterThresholdMillis(), "-");
        final String lossRateThreshold = AlertDisplayUtils.toStringOrDefault(payload.getLossThresholdPercentage(), "-");
        final String delayThreshold = AlertDisplayUtils.toStringOrDefault(payload.getLatencyThresholdMillis(), "-");

        final String jitterString = String.format("Last measurement: %s, threshold: %s", jitterValue, jitterThreshold);
        final String lossRateString = String.format("Last measurement: %s, threshold: %s", lossRateValue, lossRateThreshold);
        final String delayString = String.format("Last measurement: %s, threshold: %s", delayValue, delayThreshold);

        // The class name goes into the summary, and createSummary requires it to be non-empty.
        final String slaClassName = AlertDisplayUtils.toStringOrDefault(payload.getSlaClassName());

        final AlertDisplayFieldListBuilder displayFieldListBuilder = new AlertDisplayFieldListBuilder();
        displayFieldListBuilder.add("SLA Class", slaClassName);
        displayFieldListBuilder.add("Source", srcString);
        displayFieldListBuilder.add("Destination", dstString);
        displayFieldListBuilder.add("Jitter(ms)", jitterString);
        displayFieldListBuilder.add("Loss Rate(%)", lossRateString);
        displayFieldListBuilder.add("Round Trip Delay(ms)", delayString);

        final List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
        // The device source field depends only on the local serial, so it is added even when the
        // site came from the IP path.
        if (localDeviceSerial != null) {
            alertDisplaySourceFields.add(new DeviceSourceField(localDeviceSerial, payload.getHostname()));
        }
        // A site-to-site link is offered only when both sites resolved to names other than the
        // placeholder. A real site named like the placeholder in another case is excluded as well.
        if (!srcSiteString.equalsIgnoreCase(UNSPECIFIED_SITE_NAME) && !dstSiteString.equalsIgnoreCase(UNSPECIFIED_SITE_NAME)) {
            alertDisplaySourceFields.add(new SiteToSiteSourceField(srcSiteString, dstSiteString));
        }

        // Only the source provider reaches the summary, and this five-argument form carries no
        // events table.
        return new AlertDescription("Cisco SD-WAN SLA Class Path Change",
                createSummary(payload, slaClassName, srcSiteString, dstSiteString, srcServiceProviderString),
                displayFieldListBuilder.freeze(),
                alertDisplaySourceFields, Collections.emptyList());
    }

    /**
     * Only OUT_OF_POLICY and IN_POLICY have wording. Any other event type is logged and rejected
     * with IllegalArgumentException. Class "Voice", sites "A" and "B", provider "ISP-A" and an
     * out-of-policy event give "Voice class out-of-policy (A to B on ISP-A)".
     */
    private String createSummary(final ViptelaSlaClassChangedEvent payload,
                                 final String slaClassName,
                                 final String srcSite,
                                 final String dstSite,
                                 final String srcServiceProvider) {
        ValidationUtils.checkNull(payload);
        // Callers fill unresolved sites and providers with placeholders beforehand, so these
        // checks hold for every lookup result.
        ValidationUtils.checkEmptyString(srcSite);
        ValidationUtils.checkEmptyString(dstSite);
        ValidationUtils.checkEmptyString(srcServiceProvider);
        ValidationUtils.checkEmptyString(slaClassName);

        String formatString;
        switch (payload.getSlaClassEventType()) {
            case OUT_OF_POLICY:
                formatString = "%s class out-of-policy (%s to %s on %s)";
                break;
            case IN_POLICY:
                formatString = "%s class in-policy (%s to %s on %s)";
                break;
            default:
                LOGGER.error("Unhandled event type found {}", payload.getSlaClassEventType());
                throw new IllegalArgumentException("Unhandled event type " + payload.getSlaClassEventType());
        }

        return String.format(formatString, slaClassName, srcSite, dstSite, srcServiceProvider);
    }

    /**
     * Only IPv4 addresses are mapped to a site. Any other IpAddress returns null.
     */
    private String generateSiteNameStringOrNull(final IpAddress address) {
        ValidationUtils.checkNull(address);

        if (address instanceof Ipv4Address) {
            return wanService.getSiteNameFromWanInterfaceIp((Ipv4Address) address);
        }
        return null;
    }

    /**
     * Several providers are joined with a bare comma, so ["ISP-A", "ISP-B"] becomes "ISP-A,ISP-B".
     * An empty list, or a non-IPv4 address, returns null.
     */
    private String getServiceProviderStringOrNull(final IpAddress address) {
        ValidationUtils.checkNull(address);

        if (address instanceof Ipv4Address) {
            final List<String> sourceServiceProviders = wanService.getServiceProvidersFromWanInterfaceIp((Ipv4Address) address);
            if (sourceServiceProviders.size() > 0) {
                return sourceServiceProviders.stream().collect(Collectors.joining(","));
            }
        }
        return null;
    }
}
