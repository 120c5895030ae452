/*
 * Formats low-utilization interface alerts by reusing the utilization formatter's dependencies and
 * source-field building while supplying its own title and summary wording. createAlertDescription
 * repeats the parent's steps, because the parent's title constant is private and cannot be
 * swapped. generateSummary overrides the package-private parent method so the text says under
 * utilized instead of over utilized. Source fields, including the Direction row, come unchanged
 * from the inherited generateSourceInfo.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.formatter.PercentageDisplayFormatter;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceUtilizationEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.util.Collections;
import java.util.Locale;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class InterfaceLowUtilizationDisplayFormatter extends InterfaceUtilizationDisplayFormatter {

    /**
     * Title comes from the INTERFACE_LOW_UTILIZATION identifier type. The parent's title is
     * private, so this subclass keeps a separate constant.
     */
    private static final String ALERT_TITLE = AlertIdentifierType.INTERFACE_LOW_UTILIZATION.getDisplayName();

    /**
     * Own copy of the percentage formatter, built with the same argument as the parent's, because
     * the parent's instance is private.
     */
    private static final PercentageDisplayFormatter PERCENTAGE_DISPLAY_FORMATTER = new PercentageDisplayFormatter(2);

    public InterfaceLowUtilizationDisplayFormatter(SdfConfigManager sdfConfigManager,
                                                   UserDefinedEntityProperties userDefinedEntityProperties,
                                                   AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                                   DeviceSemanticGenerator deviceSemanticGenerator,
                                                   HierarchyMonitorModel hierarchyMonitorModel) {
        // All dependencies are passed up, so the inherited package-private fields and the
        // inherited generateSourceInfo use them.
        super(sdfConfigManager, userDefinedEntityProperties, alertDtoToDisplayFieldMapper, deviceSemanticGenerator,
            hierarchyMonitorModel);
    }

    /**
     * Same sequence as the parent: mapper fields, then "Tag(s)" only when tags exist, with no
     * count row and an empty list as the last argument. The title differs and the overridden
     * generateSummary is used.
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
     * Active, reopened and clearing alerts share the under-utilized sentence with the percentage.
     * User-resolved and cleared alerts get their own text, and any other state throws
     * UnsupportedOperationException. Example: interface eth0 on sw1 with direction out while
     * ACTIVE gives "eth0 on sw1 was under utilized at <percentage> in the out direction."
     */
    @Override
    String generateSummary(AlertDto<InterfaceUtilizationAlertPayload> alert) {
        checkNull(alert);

        InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload payload = alert.getOriginEvent().getPayload();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        // The percentage is formatted with the JVM default locale, so its separators depend on
        // where the server runs. The utilization is read for every state, even those whose text
        // omits it.
        final String percentage = PERCENTAGE_DISPLAY_FORMATTER.getDisplayString(payload.getUtilization(),
            Locale.getDefault());
        final String interfaceName = payload.getInterfaceName();
        final String direction = payload.getDirection();
        final AlertInternalState alertState = alert.getState();
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return interfaceName + " on " + deviceName + " was under utilized at " + percentage + " in the " + direction + " direction.";
            case INACTIVE_USER_RESOLVED:
                return "User updated alert for " + interfaceName + " on " + deviceName + " in the " + direction + " direction.";
            case INACTIVE_CLEARED:
                return interfaceName + " on " + deviceName + " was no longer under utilized in the " + direction + " direction.";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }
}
