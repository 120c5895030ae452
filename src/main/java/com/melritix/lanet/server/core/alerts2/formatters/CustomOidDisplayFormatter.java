/*
 * Builds the user-facing description of a custom OID threshold alert: a fixed title, a
 * state-dependent summary sentence, a list of display fields and an ordered list of source fields.
 * The origin event's payload is resolved to its polling configuration by config id, and that
 * configuration's units pick the formatter used for every numeric value shown. Initial value and
 * threshold come from the origin event, while the latest value comes from the latest event. The
 * source list runs from region (when known) down to site, device and OID, followed by drill-down
 * report links built from the alert type.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PercentageDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.OidSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.TextSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.CustomOidEventGenerator.CustomOidAlertPayload;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfiguration;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CustomOidDisplayFormatter implements AlertDisplayFormatter<CustomOidAlertPayload> {
	private static final String ALERT_TITLE = "Custom OID";
	private final SdfConfigManager sdfConfigManager;
	/**
	 * May be null; findConfiguration then yields null and values fall back to the unit-less
	 * generic formatter.
	 */
	private final CustomOidPollingConfigurationManager customOidPollingConfigurationManager;
	private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
	private final DeviceSemanticGenerator deviceSemanticGenerator;

	public CustomOidDisplayFormatter(final CustomOidPollingConfigurationManager customOidPollingConfigurationManager,
									 final SdfConfigManager sdfConfigManager,
									 final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
									 final DeviceSemanticGenerator deviceSemanticGenerator) {
		// Only the SDF config manager is rejected when null; the other collaborators are stored as
		// given.
		ValidationUtils.checkNull(sdfConfigManager);
		this.customOidPollingConfigurationManager = customOidPollingConfigurationManager;
		this.sdfConfigManager = sdfConfigManager;
		this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
		this.deviceSemanticGenerator = deviceSemanticGenerator;
	}

	@Override
	public AlertDescription createAlertDescription(final AlertDto<CustomOidAlertPayload> alert) {
		ValidationUtils.checkNull(alert);

		// The origin event supplies the OID, config id, initial value and threshold, so these rows
		// describe the event that opened the alert.
		final CustomOidAlertPayload payload = alert.getOriginEvent().getPayload();
		final SingleOidConfiguration configuration = findConfiguration(payload);
		final DisplayFormatter displayFormatter = createDisplayFormatter(configuration);

		// The mapper's common fields come first; the four OID rows below are appended after them
		// in the order shown.
		final AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
		builder.add("OID Index", payload.getOid().format());
		builder.add("Initial Value", formatValue(displayFormatter, payload.getValue()));
		// Only this row reads the latest event, so it can differ from the initial value when later
		// samples arrived.
		builder.add("Latest Value", formatValue(displayFormatter, alert.getLatestEvent().getPayload().getValue()));
		// The threshold is passed through the same unit formatter so it reads in the same units as
		// the values beside it.
		builder.add("Threshold", formatValue(displayFormatter, payload.getThresholdBreached()));


		return new AlertDescription(
				ALERT_TITLE,
				generateSummary(alert),
				builder.freeze(),
				generateSourceInfo(alert),
				Collections.emptyList());
	}

	/**
	 * Repeats the configuration lookup so the summary value uses the same units as the display
	 * fields.
	 */
	private String generateSummary(final AlertDto<CustomOidAlertPayload> alert) {
		ValidationUtils.checkNull(alert);

		final CustomOidAlertPayload payload = alert.getOriginEvent().getPayload();
		final SingleOidConfiguration configuration = findConfiguration(payload);
		final DisplayFormatter unitDisplayFormatter = createDisplayFormatter(configuration);

		final String oidName = payload.getName();
		final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
		final String formattedValue = formatValue(unitDisplayFormatter, payload.getValue());

		final AlertInternalState alertState = alert.getState();
		// Open states (ACTIVE, REOPENED, CLEARING) share one wording; any state not listed throws
		// rather than producing a blank summary.
		switch (alertState) {
			case ACTIVE:
			case REOPENED:
			case CLEARING:
				return oidName + " on " + deviceName + " had the value of " + formattedValue;
			case INACTIVE_USER_RESOLVED:
				return "User updated alert where " + oidName + " on " + deviceName + " had the value of " + formattedValue;
			case INACTIVE_CLEARED:
				// The cleared wording omits the value, since the origin value is the one that
				// breached the threshold.
				return oidName + " on " + deviceName + " has returned below threshold";
			default:
				throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
		}
	}

	/**
	 * Produces source fields ordered from broadest to narrowest location, then the OID, then any
	 * drill-down links; the result is immutable.
	 */
	private List<AlertDisplaySourceField> generateSourceInfo(final AlertDto<CustomOidAlertPayload> alert) {
		ValidationUtils.checkNull(alert);

		final AlertingEvent<CustomOidAlertPayload> event = alert.getOriginEvent();
		final CustomOidAlertPayload payload = event.getPayload();

		final DeviceSerial deviceSerial = payload.getDeviceSerial();

		final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
		final DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

		final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
		final AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

		final String regionName = deviceSemanticGenerator.getRegionNameOrNull(deviceSerial);

		// Carries the event timestamp and config id so the OID source can be tied back to the
		// specific poll that raised the alert.
		final OidSourceField oidSourceField = new OidSourceField(payload.getTimeStamp(), deviceSerial, payload.getOid(), payload.getConfigId());

		final List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
		// The region row is added only when the semantic generator knows one, so the list may
		// start with the site.
		if (regionName != null) {
			alertDisplaySourceFields.add(new TextSourceField(regionName, "Region"));
		}
		alertDisplaySourceFields.add(siteSourceField);
		alertDisplaySourceFields.add(deviceSourceField);
		alertDisplaySourceFields.add(oidSourceField);

		// The query parameters are supplied lazily; they hold this device, this config id and the
		// last state change time in epoch milliseconds.
		alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(),
				() -> AlertDrillDownUtils.buildQueryParamsForQosReport(deviceSerial, null, null, payload.getConfigId(), alert.getLastStateChangedTime().toEpochMilli())));

		return CollectionUtils.toImmutableList(alertDisplaySourceFields);
	}

	/**
	 * Returns the first configuration whose id equals the payload's config id, or null when there
	 * is no manager, no current configuration or no match.
	 */
	private SingleOidConfiguration findConfiguration(final CustomOidAlertPayload payload) {
		ValidationUtils.checkNull(payload);

		if (customOidPollingConfigurationManager == null) {
			return null;
		}

		final CustomOidPollingConfiguration configuration = customOidPollingConfigurationManager.getConfiguration();
		if (configuration != null) {
			return configuration.getOidConfigurationList().stream()
					.filter(singleOidConfiguration -> singleOidConfiguration.getId().equals(payload.getConfigId()))
					.findFirst()
					.orElse(null);
		}

		return null;
	}

	/**
	 * Chooses by units: "bps" in any case gives a bit-rate formatter and "%" gives a percentage
	 * formatter, both with two decimals; any other text is appended as a suffix.
	 */
	private static DisplayFormatter createDisplayFormatter(final SingleOidConfiguration configuration) {
		if (configuration != null) {
			// Null units become an empty string so the case-insensitive comparisons below cannot
			// fail.
			final String units = configuration.getUnits() == null ? "" : configuration.getUnits();
			if ("bps".equalsIgnoreCase(units)) {
				return new BitRateDisplayFormatter(2);
			} else if ("%".equalsIgnoreCase(units)) {
				return new PercentageDisplayFormatter(2);
			} else {
				return new GenericOidValueDisplayFormatter(units);
			}
		} else {
			// No configuration means no unit suffix at all.
			return new GenericOidValueDisplayFormatter();
		}
	}

	/**
	 * Formats with the JVM default locale, so separators follow the server's locale rather than
	 * the viewer's.
	 */
	private static String formatValue(final DisplayFormatter displayFormatter, final Number value) {
		return displayFormatter.getDisplayString(value, Locale.getDefault());
	}

	/**
	 * Fallback formatter for plain numeric OID values with an optional unit suffix.
	 */
	static class GenericOidValueDisplayFormatter implements DisplayFormatter {
		private final String units;

		public GenericOidValueDisplayFormatter() {
			this(null);
		}

		public GenericOidValueDisplayFormatter(String units) {
			this.units = units;
		}

		@Override
		public String getDisplayString(Object value, Locale locale) {
			// A fresh NumberFormat per call avoids sharing one across threads. For example,
			// 2.123456 with units "ms" rounds half-up at five fraction digits to "2.12346 ms" in
			// an English locale.
			final NumberFormat numberInstance = NumberFormat.getNumberInstance(locale);
			numberInstance.setRoundingMode(RoundingMode.HALF_UP);
			numberInstance.setMaximumFractionDigits(5);
			return units != null ? numberInstance.format(value) + " " + units : numberInstance.format(value);
		}
	}
}
