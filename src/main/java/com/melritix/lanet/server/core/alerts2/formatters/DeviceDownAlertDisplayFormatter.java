/*
 * Builds the description of a device reachability alert: a fixed title, a state-dependent summary,
 * the common display fields from the mapper and a source list. Source fields are the device's site
 * and the device itself, followed by drill-down report links chosen by the alert type. The
 * drill-down query is built only from the device serial and the time of the alert's last state
 * change. The device is shown by name, or by serial when no name is found.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceDownRankedEventGenerator.DeviceDownEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceDownAlertDisplayFormatter implements AlertDisplayFormatter<DeviceDownEvent> {
	private static final String ALERT_TITLE = "Device Reachability";
	private final SdfConfigManager configManager;
	private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
	private final DeviceSemanticGenerator deviceSemanticGenerator;

	public DeviceDownAlertDisplayFormatter(final SdfConfigManager configManager,
										   final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
										   final DeviceSemanticGenerator deviceSemanticGenerator) {
		// All three collaborators are required, so the lookups below need no null checks of their
		// own.
		ValidationUtils.checkNull(configManager);
		ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
		ValidationUtils.checkNull(deviceSemanticGenerator);
		this.configManager = configManager;
		this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
		this.deviceSemanticGenerator = deviceSemanticGenerator;
	}

	@Override
	public AlertDescription createAlertDescription(final AlertDto<DeviceDownEvent> alert) {
		ValidationUtils.checkNull(alert);

		// Only the mapper's common fields are shown; no reachability-specific rows are added.
		final AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

		return new AlertDescription(
				ALERT_TITLE,
				generateSummary(alert),
				builder.freeze(),
				generateSourceInfo(alert),
				Collections.emptyList());
	}

	/**
	 * The summary depends only on the device name and the alert state.
	 */
	private String generateSummary(final AlertDto<DeviceDownEvent> alert) {
		ValidationUtils.checkNull(alert);

		final DeviceDownEvent payload = alert.getOriginEvent().getPayload();
		final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(configManager, payload.getDeviceSerial());

		final AlertInternalState alertState = alert.getState();
		// Open states (ACTIVE, REOPENED, CLEARING) report the device as unreachable; any unlisted
		// state throws.
		switch (alertState) {
			case ACTIVE:
			case REOPENED:
			case CLEARING:
				return deviceName + " could not be reached.";
			case INACTIVE_USER_RESOLVED:
				return deviceName + " reachability alert updated by user";
			case INACTIVE_CLEARED:
				return deviceName + " could again be reached";
			default:
				throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
		}
	}

	/**
	 * Produces site, then device, then any drill-down fields; no region row is added here.
	 */
	private List<AlertDisplaySourceField> generateSourceInfo(final AlertDto<DeviceDownEvent> alert) {
		ValidationUtils.checkNull(alert);

		final AlertingEvent<DeviceDownEvent> event = alert.getOriginEvent();
		final DeviceDownEvent payload = event.getPayload();

		final DeviceSerial deviceSerial = payload.getDeviceSerial();

		// Falls back to the serial when no name is found, so the device field always has text to
		// show.
		final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(configManager, payload.getDeviceSerial());
		final DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

		final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
		final AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

		final List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
		alertDisplaySourceFields.add(siteSourceField);
		alertDisplaySourceFields.add(deviceSourceField);

		// The query supplier is lazy; it passes this device and the last state change time in
		// epoch milliseconds, with the other parameters left null.
		alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(),
				() -> AlertDrillDownUtils.buildQueryParamsForQosReport(deviceSerial, null, null, null, alert.getLastStateChangedTime().toEpochMilli())));

		// The result is immutable, so callers cannot change the order built above.
		return CollectionUtils.toImmutableList(alertDisplaySourceFields);
	}
}
