/*
 * Builds the display description for a QoS class drop alert on a named class: a fixed title, a
 * summary that includes the class name and is chosen by the alert's internal state, display fields
 * from the mapper plus any tags, and an ordered, immutable list of source fields.
 * createAlertDescription is the public entry point. It delegates to generateSummary and
 * generateSourceInfo, and each of them reads the payload again from the alert's origin event. Its
 * collaborators are final fields and are only read, serving the name, tag, site, region, service
 * provider and interface description lookups on every call.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.InterfaceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.TextSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSClassDropEventGenerator.QoSClassDropEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;
import com.melritix.lanet.server.rest.resources.InterfaceResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class QoSClassDropDisplayFormatter implements AlertDisplayFormatter<QoSClassDropEvent> {

    /**
     * Used as the fixed title of every description produced here.
     */
    private static final String ALERT_TITLE = "QoS Class Drop";

    /**
     * Resolves the payload's device serial to a display name for both the summary and the device
     * source field.
     */
    private final SdfConfigManager sdfConfigManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    /**
     * Provides the builder of display fields that tags are appended to before it is frozen.
     */
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final DeviceSemanticGenerator deviceSemanticGenerator;
    /**
     * Not used directly; each generateSourceInfo call wraps it in a new InterfaceResourceFactory
     * to read the interface description.
     */
    private final HierarchyMonitorModel hierarchyMonitorModel;

    @SuppressWarnings("checkstyle:DesignForExtension")
    public QoSClassDropDisplayFormatter(
            SdfConfigManager sdfConfigManager,
            UserDefinedEntityProperties userDefinedEntityProperties,
            AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
            DeviceSemanticGenerator deviceSemanticGenerator,
            HierarchyMonitorModel hierarchyMonitorModel
    ) {
        // Preconditions
        checkNull(sdfConfigManager);
        checkNull(userDefinedEntityProperties);
        checkNull(alertDtoToDisplayFieldMapper);
        checkNull(deviceSemanticGenerator);
        checkNull(hierarchyMonitorModel);

        // assign values
        this.sdfConfigManager = sdfConfigManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.deviceSemanticGenerator = deviceSemanticGenerator;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
    }

    @Override
    public AlertDescription createAlertDescription(AlertDto<QoSClassDropEvent> alert) {
        checkNull(alert);

        QoSClassDropEvent payload = alert.getOriginEvent().getPayload();
        // Fields the mapper puts in the builder come first, and any tag field is appended after
        // them.
        AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        // Generate tags if any
        String tags = AlertDisplayUtils.getTags(payload.getDeviceSerial(), payload.getInterfaceName(), userDefinedEntityProperties);

        // When the tag lookup returns null, no Tag(s) field is added.
        if (tags != null) {
            builder.add("Tag(s)", tags);
        }

        // The builder is frozen here, before the summary and source list are built; the trailing
        // argument is always an empty list.
        return new AlertDescription(ALERT_TITLE, generateSummary(alert), builder.freeze(), generateSourceInfo(alert), Collections.emptyList());
    }

    private String generateSummary(AlertDto<QoSClassDropEvent> alert) {
        checkNull(alert);

        QoSClassDropEvent payload = alert.getOriginEvent().getPayload();
        // Formatted further down for every state, although only the active-like messages show it.
        float bitrate = payload.getBitRate();

        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        // The class name is taken from the payload and appears in all three state messages.
        String className = payload.getClassName();
        String formattedBitrate = AlertDisplayUtils.formatBitrate(bitrate);
        AlertInternalState alertState = alert.getState();

        // With device edge-1, class C and formatted rate R, ACTIVE, REOPENED and CLEARING all
        // yield "edge-1 QoS Class C Drop Rate was R". States without a case reach the default and
        // throw, so any new AlertInternalState value must be handled here.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return deviceName + " QoS Class " + className + " Drop Rate was " + formattedBitrate;
            case INACTIVE_USER_RESOLVED:
                return "User updated alert for "  + className + " on " + deviceName;
            case INACTIVE_CLEARED:
                return deviceName + " QoS Class " + className + " Drop Rate returned below threshold";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<QoSClassDropEvent> alert) {
        checkNull(alert);

        QoSClassDropEvent payload = alert.getOriginEvent().getPayload();
        DeviceSerial deviceSerial = payload.getDeviceSerial();

        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
        DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

        // Generate interface name
        String interfaceName = payload.getInterfaceName();
        InterfaceSourceField interfaceSourceField =  new InterfaceSourceField(deviceSerial, interfaceName);

        // Generate interface description
        InterfaceResourceFactory interfaceResourceFactory = new InterfaceResourceFactory(hierarchyMonitorModel);
        String interfaceDescription = interfaceResourceFactory.getInterfaceDescription(deviceSerial, interfaceName);

        AlertDisplaySourceField interfaceDescriptionSourceField = AlertDisplayUtils.getInterfaceDescriptionSourceFieldFromInterfaceDescription(interfaceDescription);

        // Generate site name if available
        String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

        // Generate region name if available
        String regionName = deviceSemanticGenerator.getRegionNameOrNull(deviceSerial);

        // Looked up by the same device serial and interface name as the tags; a non-null value
        // adds the service provider drilldown further down.
        String serviceProvider = AlertDisplayUtils.getServiceProvider(payload.getDeviceSerial(),
                payload.getInterfaceName(), userDefinedEntityProperties);

        // Ordering: optional Region, site, device, interface, interface description, optional
        // service provider drilldown, then the report drilldowns.
        List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();

        // A missing region name omits the Region field rather than adding an empty one.
        if (regionName != null) {
            alertDisplaySourceFields.add(new TextSourceField(regionName, "Region"));
        }

        alertDisplaySourceFields.add(siteSourceField);
        alertDisplaySourceFields.add(deviceSourceField);
        alertDisplaySourceFields.add(interfaceSourceField);
        alertDisplaySourceFields.add(interfaceDescriptionSourceField);

        // If an UDE has been found, it includes also a service provider availability report drilldown
        if (serviceProvider != null) {
            // The supplier builds query parameters from the service provider flex search alone,
            // with device and interface set to null, at the epoch milliseconds of the alert's last
            // state change.
            alertDisplaySourceFields.add(AlertDrillDownUtils.generateServiceProviderAvailabilityReportAlertDrilldownSourceFields(
                    () -> AlertDrillDownUtils.buildQueryParamsForQosReport(null, null, AlertDrillDownUtils.createSPFlexSearch(serviceProvider), null, alert.getLastStateChangedTime().toEpochMilli()),
                    serviceProvider));
        }

        // Report drilldowns for this alert type, whose supplier filters on this device serial and
        // interface name using the same last-state-change time.
        alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(
                alert.getType(),
                () ->  AlertDrillDownUtils.buildQueryParamsForQosReport(deviceSerial, interfaceName, null, null,
                        alert.getLastStateChangedTime().toEpochMilli())
        ));

        return CollectionUtils.toImmutableList(alertDisplaySourceFields);
    }
}
