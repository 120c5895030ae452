/*
 * Builds the description of a device CPU utilization alert: a fixed title, a state-dependent
 * summary and the common display fields from the mapper, with no CPU-specific rows added. Source
 * fields name the device's location, from region when known down to site and device. The device is
 * shown by name, or by serial when no name is found.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.TextSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceCpuRankedEventGenerator.DeviceCpuEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceCpuDisplayFormatter implements AlertDisplayFormatter<DeviceCpuEvent> {
	private static final String ALERT_TITLE = "Device CPU Utilization";
	private final SdfConfigManager sdfConfigManager;
	private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
	private final DeviceSemanticGenerator deviceSemanticGenerator;

	public DeviceCpuDisplayFormatter(final SdfConfigManager sdfConfigManager,
									 final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
									 final DeviceSemanticGenerator deviceSemanticGenerator) {
		// All three collaborators are required, so every later lookup can assume they are present.
		ValidationUtils.checkNull(sdfConfigManager);
		ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
		ValidationUtils.checkNull(deviceSemanticGenerator);
		this.sdfConfigManager = sdfConfigManager;
		this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
		this.deviceSemanticGenerator = deviceSemanticGenerator;
	}

	@Override
	public AlertDescription createAlertDescription(final AlertDto<DeviceCpuEvent> alert) {
		ValidationUtils.checkNull(alert);

		// Only the mapper's common fields are shown; this alert adds no rows of its own.
		final AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

		return new AlertDescription(
				ALERT_TITLE,
				generateSummary(alert),
				builder.freeze(),
				generateSourceInfo(alert),
				Collections.emptyList());
	}

	/**
	 * The summary names the device only; it states no utilization figure or threshold value.
	 */
	private String generateSummary(final AlertDto<DeviceCpuEvent> alert) {
		ValidationUtils.checkNull(alert);

		final DeviceCpuEvent payload = alert.getOriginEvent().getPayload();
		final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());

		final AlertInternalState alertState = alert.getState();
		// Open states (ACTIVE, REOPENED, CLEARING) share the "above threshold" wording; any
		// unlisted state throws.
		switch (alertState) {
			case ACTIVE:
			case REOPENED:
			case CLEARING:
				return deviceName + " CPU utilization is above threshold";
			case INACTIVE_USER_RESOLVED:
				return deviceName + " CPU utilization alert updated by user";
			case INACTIVE_CLEARED:
				return deviceName + " CPU utilization returned below threshold";
			default:
				throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
		}
	}

	/**
	 * Produces source fields ordered from broadest to narrowest location: optional region, then
	 * site, then device.
	 */
	private List<AlertDisplaySourceField> generateSourceInfo(final AlertDto<DeviceCpuEvent> alert) {
		ValidationUtils.checkNull(alert);

		final DeviceCpuEvent payload = alert.getOriginEvent().getPayload();

		final DeviceSerial deviceSerial = payload.getDeviceSerial();

		final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
		final DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

		final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
		final AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

		final String regionName = deviceSemanticGenerator.getRegionNameOrNull(deviceSerial);

		final List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
		// A null region means the generator has none for this device, and the row is left out.
		if (regionName != null) {
			alertDisplaySourceFields.add(new TextSourceField(regionName, "Region"));
		}
		alertDisplaySourceFields.add(siteSourceField);
		alertDisplaySourceFields.add(deviceSourceField);

		// The returned list is immutable, so callers cannot add or reorder fields.
		return CollectionUtils.toImmutableList(alertDisplaySourceFields);
	}
}
