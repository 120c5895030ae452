/*
 * Formats over-utilization interface alerts and serves as the base for the low-utilization
 * formatter. createAlertDescription combines the mapper's display fields and optional tags with a
 * state-dependent summary from generateSummary and an ordered source list from generateSourceInfo.
 * The dependency fields and both helper methods are package-private, so a subclass in this package
 * can read the same collaborators and replace the summary. Because createAlertDescription calls
 * generateSummary on the instance, an override is used there too. Lookups happen on each call, and
 * no state is kept beyond the injected collaborators.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.formatter.PercentageDisplayFormatter;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.InterfaceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.TextSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceUtilizationEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;
import com.melritix.lanet.server.rest.resources.InterfaceResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class InterfaceUtilizationDisplayFormatter implements AlertDisplayFormatter<InterfaceUtilizationAlertPayload> {

    /**
     * Title from the INTERFACE_UTILIZATION identifier type. Because it is private, a subclass that
     * needs a different title has to override createAlertDescription.
     */
    private static final String ALERT_TITLE = AlertIdentifierType.INTERFACE_UTILIZATION.getDisplayName();

    /**
     * Static formatter used only by generateSummary to render the utilization value.
     */
    private static final PercentageDisplayFormatter PERCENTAGE_DISPLAY_FORMATTER = new PercentageDisplayFormatter(2);

    /**
     * Package-private and final: set once in the constructor and read directly by the
     * low-utilization subclass.
     */
    final SdfConfigManager sdfConfigManager;
    final UserDefinedEntityProperties userDefinedEntityProperties;
    final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    final DeviceSemanticGenerator deviceSemanticGenerator;
    final HierarchyMonitorModel hierarchyMonitorModel;

    /**
     * Every dependency passes through checkNull before it is stored.
     */
    public InterfaceUtilizationDisplayFormatter(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties, AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                                DeviceSemanticGenerator deviceSemanticGenerator,
                                                HierarchyMonitorModel hierarchyMonitorModel) {
        checkNull(sdfConfigManager);
        checkNull(userDefinedEntityProperties);
        checkNull(alertDtoToDisplayFieldMapper);
        checkNull(deviceSemanticGenerator);
        checkNull(hierarchyMonitorModel);
        this.sdfConfigManager = sdfConfigManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.deviceSemanticGenerator = deviceSemanticGenerator;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
    }

    /**
     * Builds display fields from the mapper, adds "Tag(s)" only when tags are found for the device
     * and interface, and ends with an empty list as the final argument. Unlike the interface-error
     * formatter it adds no count row, so the utilization appears only in the summary.
     */
    @Override
    public AlertDescription createAlertDescription(AlertDto<InterfaceUtilizationAlertPayload> alert) {
        checkNull(alert);

        InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload payload = alert.getOriginEvent().getPayload();
        AlertDisplayFieldListBuilder displayFieldsListBuilder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        String tags = AlertDisplayUtils.getTags(payload.getDeviceSerial(), payload.getInterfaceName(), userDefinedEntityProperties);
        if (tags != null) {
            displayFieldsListBuilder.add("Tag(s)", tags);
        }
        return new AlertDescription(ALERT_TITLE, generateSummary(alert), displayFieldsListBuilder.freeze(),
            generateSourceInfo(alert), Collections.emptyList());
    }

    /**
     * Maps the alert state to one sentence: active, reopened and clearing share the over-utilized
     * text, user-resolved and cleared have their own, and any other state throws
     * UnsupportedOperationException. Example: interface Gi0/2 on core1 in the in direction while
     * REOPENED gives "Gi0/2 on core1 was over utilized at <percentage> in the in direction.", and
     * once INACTIVE_CLEARED gives "Gi0/2 on core1 was no longer over utilized in the in
     * direction."
     */
    String generateSummary(AlertDto<InterfaceUtilizationAlertPayload> alert) {
        checkNull(alert);

        InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload payload = alert.getOriginEvent().getPayload();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        // Formatted with the JVM default locale before the switch, so the utilization is read even
        // when the chosen sentence omits it.
        final String percentage = PERCENTAGE_DISPLAY_FORMATTER.getDisplayString(payload.getUtilization(),
            Locale.getDefault());
        final String interfaceName = payload.getInterfaceName();
        // Direction is a plain string joined into the sentence as is, so a null prints as "null"
        // here, while generateSourceInfo skips its row.
        final String direction = payload.getDirection();
        final AlertInternalState alertState = alert.getState();
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return interfaceName + " on " + deviceName + " was over utilized at " + percentage + " in the " + direction + " direction.";
            case INACTIVE_USER_RESOLVED:
                return "User updated alert for " + interfaceName + " on " + deviceName + " in the " + direction + " direction.";
            case INACTIVE_CLEARED:
                return interfaceName + " on " + deviceName + " was no longer over utilized in the " + direction + " direction.";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

    /**
     * Produces the ordered source fields: optional Region, site, device, interface and interface
     * description, then an optional Direction, an optional service-provider drill-down, and the
     * report drill-downs for the alert type. The low-utilization formatter inherits this
     * unchanged.
     */
    List<AlertDisplaySourceField> generateSourceInfo(AlertDto<InterfaceUtilizationAlertPayload> alert) {
        checkNull(alert);
        AlertingEvent<InterfaceUtilizationAlertPayload> event = alert.getOriginEvent();
        InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload payload = event.getPayload();

        final DeviceSerial deviceSerial = payload.getDeviceSerial();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
        final DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

        final String interfaceName = payload.getInterfaceName();
        final InterfaceSourceField interfaceSourceField = new InterfaceSourceField(deviceSerial, interfaceName);
        // A fresh InterfaceResourceFactory over the hierarchy model is created on each call only
        // to fetch the interface description.
        InterfaceResourceFactory interfaceResourceFactory = new InterfaceResourceFactory(hierarchyMonitorModel);
        String interfaceDescription = interfaceResourceFactory.getInterfaceDescription(deviceSerial, interfaceName);
        AlertDisplaySourceField interfaceDescriptionSourceField = AlertDisplayUtils.getInterfaceDescriptionSourceFieldFromInterfaceDescription(interfaceDescription);

        String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        final AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);
        final String regionName = deviceSemanticGenerator.getRegionNameOrNull(deviceSerial);
        String serviceProvider = AlertDisplayUtils.getServiceProvider(payload.getDeviceSerial(), payload.getInterfaceName(), userDefinedEntityProperties);
        final String direction = payload.getDirection();

        List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
        // Region is added only when getRegionNameOrNull returns a name, while the site field is
        // added unconditionally.
        if (!Objects.isNull(regionName)) {
            alertDisplaySourceFields.add(new TextSourceField(regionName, "Region"));
        }
        alertDisplaySourceFields.add(siteSourceField);
        alertDisplaySourceFields.add(deviceSourceField);
        alertDisplaySourceFields.add(interfaceSourceField);
        alertDisplaySourceFields.add(interfaceDescriptionSourceField);
        // The Direction row is skipped when the payload has no direction; otherwise it sits after
        // the description and before any drill-downs.
        if (!Objects.isNull(direction)) {
            alertDisplaySourceFields.add(new TextSourceField(direction, "Direction"));
        }
        // Only interfaces with a service provider get this drill-down. Its query has no device or
        // interface, just a flex search on the provider and the alert's last state change in epoch
        // milliseconds.
        if (!Objects.isNull(serviceProvider)) {
            alertDisplaySourceFields.add(AlertDrillDownUtils.generateServiceProviderAvailabilityReportAlertDrilldownSourceFields(
                () -> AlertDrillDownUtils.buildQueryParamsForQosReport(null, null, AlertDrillDownUtils.createSPFlexSearch(serviceProvider), null, alert.getLastStateChangedTime().toEpochMilli()), serviceProvider));
        }
        // Type-specific report drill-downs are always appended, scoped to this device and
        // interface. The query params are supplied as a lambda, so they are built when the callee
        // invokes it.
        alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(), () -> AlertDrillDownUtils.buildQueryParamsForQosReport(deviceSerial, interfaceName, null, null, alert.getLastStateChangedTime().toEpochMilli())));

        // Returned through CollectionUtils.toImmutableList instead of as the working ArrayList.
        return CollectionUtils.toImmutableList(alertDisplaySourceFields);
    }
}
