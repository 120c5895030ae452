/*
 * Builds the user-facing description of an interface-error alert: a fixed title, a one-line
 * summary, display fields, and an ordered list of source fields with drill-down links.
 * createAlertDescription is the entry point. It extends the field list produced by the injected
 * mapper, then calls generateSummary and generateSourceInfo, and each of these reads the same
 * alert payload on its own. The five collaborators are injected once and only read afterwards.
 * Device names, sites, regions, tags and interface descriptions are looked up while formatting
 * rather than taken from the payload.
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
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceErrorEventGenerator.InterfaceErrorEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;
import com.melritix.lanet.server.rest.resources.InterfaceResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class InterfaceErrorDisplayFormatter implements AlertDisplayFormatter<InterfaceErrorEvent> {

    /**
     * Fixed literal title for every alert from this formatter, unlike the utilization formatters,
     * which take theirs from an alert identifier type.
     */
    private static final String ALERT_TITLE = "Interface Errors (CRC, Frame, Overruns, Ignore, Abort)";

    private final SdfConfigManager sdfConfigManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final DeviceSemanticGenerator deviceSemanticGenerator;
    private final HierarchyMonitorModel hierarchyMonitorModel;

    /**
     * Each dependency is passed through checkNull before it is stored, and the fields are final,
     * so these five references stay fixed for the life of the formatter.
     */
    public InterfaceErrorDisplayFormatter(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties, AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                          DeviceSemanticGenerator deviceSemanticGenerator, HierarchyMonitorModel hierarchyMonitorModel) {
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
     * Starts from the fields the mapper derives from the alert and appends the error count between
     * two polling cycles as "Errors". It adds "Tag(s)" only when tags are found for the device and
     * interface, so an untagged interface gets no tag row. The last constructor argument is an
     * empty list.
     */
    @Override
    public AlertDescription createAlertDescription(AlertDto<InterfaceErrorEvent> alert) {
        checkNull(alert);
        InterfaceErrorEvent payload = alert.getOriginEvent().getPayload();
        AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        builder.add("Errors", Long.toString(payload.getErrorNumberBetweenTwoPollingCycles()));
        String tags = AlertDisplayUtils.getTags(payload.getDeviceSerial(), payload.getInterfaceName(), userDefinedEntityProperties);
        if (tags != null) {
            builder.add("Tag(s)", tags);
        }
        return new AlertDescription(ALERT_TITLE, generateSummary(alert), builder.freeze(), generateSourceInfo(alert), Collections.emptyList());
    }

    /**
     * Picks the sentence by alert state: only INACTIVE_USER_RESOLVED gets the user-update text,
     * and every other state gets the error-count sentence. Example: interface Gi0/1 on a device
     * named core1 with 42 errors and a direction whose display name is inbound yields "Interface
     * Gi0/1 on core1 had 42 interface errors in the inbound direction".
     */
    private String generateSummary(AlertDto<InterfaceErrorEvent> alert) {
        checkNull(alert);
        InterfaceErrorEvent payload = alert.getOriginEvent().getPayload();
        final Long errorNumberBetweenPollingCycles = payload.getErrorNumberBetweenTwoPollingCycles();
        // The direction's display name is read before the state check, so a direction is needed
        // even for the user-resolved sentence, which does not print it.
        final String interfaceDirection = payload.getInterfaceDirection().getDisplayName();
        final String interfaceName = payload.getInterfaceName();
        // The same name helper is called again in generateSourceInfo, so the summary and the
        // device source field each resolve the name separately.
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());

        final AlertInternalState alertState = alert.getState();
        if (alertState == AlertInternalState.INACTIVE_USER_RESOLVED) {
            return "User updated alert for " + interfaceName + " on " + deviceName;
        } else {
            return "Interface " + interfaceName + " on " + deviceName + " had " + errorNumberBetweenPollingCycles + " interface errors in the " + interfaceDirection + " direction";
        }
    }

    /**
     * Assembles source fields in a fixed order: optional Region, then site, device, interface and
     * interface description, then an optional service-provider drill-down, then the report
     * drill-downs for the alert type.
     */
    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<InterfaceErrorEvent> alert) {
        checkNull(alert);
        InterfaceErrorEvent payload = alert.getOriginEvent().getPayload();

        final DeviceSerial deviceSerial = payload.getDeviceSerial();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
        final DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

        final String interfaceName = payload.getInterfaceName();
        final InterfaceSourceField interfaceSourceField = new InterfaceSourceField(deviceSerial, interfaceName);
        // A new InterfaceResourceFactory is built from the hierarchy model on every call just to
        // look up this interface's description.
        InterfaceResourceFactory interfaceResourceFactory = new InterfaceResourceFactory(hierarchyMonitorModel);
        String interfaceDescription = interfaceResourceFactory.getInterfaceDescription(deviceSerial, interfaceName);
        AlertDisplaySourceField interfaceDescriptionSourceField = AlertDisplayUtils.getInterfaceDescriptionSourceFieldFromInterfaceDescription(interfaceDescription);

        String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        final AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);
        final String regionName = deviceSemanticGenerator.getRegionNameOrNull(deviceSerial);
        String serviceProvider = AlertDisplayUtils.getServiceProvider(payload.getDeviceSerial(), payload.getInterfaceName(), userDefinedEntityProperties);

        List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
        // Region is optional, so the row is omitted when getRegionNameOrNull yields null. The site
        // field is always added with whatever the helper returns for the site name.
        if (!Objects.isNull(regionName)) {
            alertDisplaySourceFields.add(new TextSourceField(regionName, "Region"));
        }
        alertDisplaySourceFields.add(siteSourceField);
        alertDisplaySourceFields.add(deviceSourceField);
        alertDisplaySourceFields.add(interfaceSourceField);
        alertDisplaySourceFields.add(interfaceDescriptionSourceField);
        // The service-provider drill-down exists only when a service provider is found for the
        // interface. Its query carries no device or interface, only a flex search on that provider
        // and the alert's last state change in epoch milliseconds.
        if (!Objects.isNull(serviceProvider)) {
            alertDisplaySourceFields.add(AlertDrillDownUtils.generateServiceProviderAvailabilityReportAlertDrilldownSourceFields(
                () -> AlertDrillDownUtils.buildQueryParamsForQosReport(null, null, AlertDrillDownUtils.createSPFlexSearch(serviceProvider), null, alert.getLastStateChangedTime().toEpochMilli()), serviceProvider));
        }
        // Report drill-downs for the alert type are always appended, with a query scoped to this
        // device and interface and the same last-state-change timestamp. Both queries are passed
        // as lambdas, so the alert time is read when the callee invokes them.
        alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(), () -> AlertDrillDownUtils.buildQueryParamsForQosReport(deviceSerial, interfaceName, null, null, alert.getLastStateChangedTime().toEpochMilli())));

        // The working ArrayList is handed back through CollectionUtils.toImmutableList rather than
        // directly.
        return CollectionUtils.toImmutableList(alertDisplaySourceFields);
    }
}
