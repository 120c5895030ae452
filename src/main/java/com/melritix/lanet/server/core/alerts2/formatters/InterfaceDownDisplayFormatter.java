/*
 * Builds the description of an interface reachability alert for one interface on one device.
 * createAlertDescription starts from the mapper's display fields and appends service-provider and
 * tag rows looked up in the user-defined entity properties by device serial and interface name. It
 * then asks generateSummary and generateSourceInfo for the state-based summary and the ordered
 * source fields. The source fields name the site, device, interface and interface description,
 * then QoS-report drill-downs narrowed to this interface. The hierarchy monitor model given at
 * construction is used only to look up interface descriptions.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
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
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.InterfaceDownRankedEventGenerator.InterfaceDownEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;
import com.melritix.lanet.server.rest.resources.InterfaceResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InterfaceDownDisplayFormatter implements AlertDisplayFormatter<InterfaceDownEvent> {
    private static final String ALERT_TITLE = "Interface Reachabilty";
    private final SdfConfigManager sdfConfigManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final DeviceSemanticGenerator deviceSemanticGenerator;
    private final HierarchyMonitorModel hierarchyMonitorModel;

    public InterfaceDownDisplayFormatter(SdfConfigManager sdfConfigManager,
                                         UserDefinedEntityProperties userDefinedEntityProperties,
                                         AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                         DeviceSemanticGenerator deviceSemanticGenerator,
                                         HierarchyMonitorModel hierarchyMonitorModel) {
        // All five collaborators are null-checked up front, and each is used every time a
        // description is built.
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        ValidationUtils.checkNull(deviceSemanticGenerator);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        this.sdfConfigManager = sdfConfigManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.deviceSemanticGenerator = deviceSemanticGenerator;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
    }


    @Override
    public AlertDisplayFormatter.AlertDescription createAlertDescription(AlertDto<InterfaceDownEvent> alert) {
        ValidationUtils.checkNull(alert);

        InterfaceDownEvent payload = alert.getOriginEvent().getPayload();

        AlertDisplayFormatter.AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        // Both lookups reuse one variable; each row is added only when its lookup returns
        // non-null, so an interface with tags but no provider shows only the "Tag(s)" row.
        String userProps = AlertDisplayUtils.getServiceProvider(payload.getDeviceSerial(), payload.getInterfaceName(),
                userDefinedEntityProperties);
        if (userProps != null) {
            builder.add("Service Provider", userProps);
        }
        userProps = AlertDisplayUtils.getTags(payload.getDeviceSerial(), payload.getInterfaceName(),
                userDefinedEntityProperties);
        if (userProps != null) {
            builder.add("Tag(s)", userProps);
        }
        // freeze() is called only here, so any optional rows must be added to the builder before
        // this point.
        return new AlertDisplayFormatter.AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                generateSourceInfo(alert),
                Collections.emptyList()
        );
    }


    private String generateSummary(AlertDto<InterfaceDownEvent> alert) {
        ValidationUtils.checkNull(alert);

        InterfaceDownEvent payload = alert.getOriginEvent().getPayload();

        String interfaceName = payload.getInterfaceName();
        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());

        AlertInternalState alertState = alert.getState();

        // ACTIVE, REOPENED and CLEARING all report the interface as unreachable; for example,
        // interface Gi0/1 on edge-1 in CLEARING gives "Interface Gi0/1 on edge-1 could not be
        // reached." Any other unlisted state throws.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return "Interface " + interfaceName + " on " + deviceName + " could not be reached.";
            case INACTIVE_USER_RESOLVED:
                return "User updated alert for " + interfaceName + " on " + deviceName;
            case INACTIVE_CLEARED:
                return  "Interface " + interfaceName + " on " + deviceName + " is reachable again.";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<InterfaceDownEvent> alert) {
        ValidationUtils.checkNull(alert);

        AlertingEvent<InterfaceDownEvent> event = alert.getOriginEvent();

        InterfaceDownEvent payload = event.getPayload();

        DeviceSerial deviceSerial = payload.getDeviceSerial();
        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
        DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

        String interfaceName = payload.getInterfaceName();
        InterfaceSourceField interfaceSourceField = new InterfaceSourceField(deviceSerial, interfaceName);

        // A new InterfaceResourceFactory is created from the stored hierarchy model on each call
        // and is used only for the description lookup.
        InterfaceResourceFactory interfaceResourceFactory = new InterfaceResourceFactory(hierarchyMonitorModel);
        String interfaceDescription = interfaceResourceFactory.getInterfaceDescription(deviceSerial, interfaceName);
        AlertDisplaySourceField interfaceDescriptionSourceField =
                AlertDisplayUtils.getInterfaceDescriptionSourceFieldFromInterfaceDescription(interfaceDescription);

        String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

        // The order is fixed: site, device, interface, interface description, then drill-downs.
        List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
        alertDisplaySourceFields.add(siteSourceField);
        alertDisplaySourceFields.add(deviceSourceField);
        alertDisplaySourceFields.add(interfaceSourceField);
        alertDisplaySourceFields.add(interfaceDescriptionSourceField);
        // Unlike the device memory formatter, this QoS-report query is narrowed to the interface
        // by passing its name; the supplier runs only if the helper invokes it, and the time
        // anchor is the last state change in epoch milliseconds.
        alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(
                alert.getType(),
                () -> AlertDrillDownUtils.buildQueryParamsForQosReport(
                        deviceSerial,
                        payload.getInterfaceName(),
                        null,
                        null,
                        alert.getLastStateChangedTime().toEpochMilli()
                )
        ));
        return CollectionUtils.toImmutableList(alertDisplaySourceFields);
    }
}
