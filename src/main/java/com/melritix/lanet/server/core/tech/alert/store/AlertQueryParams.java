/*
 * Decides whether one alert passes a query built from a list of query types, a list of trigger
 * names and a severity. filter walks the types in order, and each SEVERITY, TYPE, POSITIVE or
 * NEGATIVE entry applies its test and returns false at the first failure, so the tests combine as
 * a logical AND. SEVERITY_RANGE is not a test of its own; it only widens the SEVERITY test.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.util.Arrays;
import java.util.List;

public class AlertQueryParams {

	private final List<AlertQueryType> queryTypes;
	private final List<String> triggerNames;
	private final SyslogSeverity severity;

	public AlertQueryParams(List<AlertQueryType> queryTypes, String triggerName, SyslogSeverity severity) {
		// A single name becomes a one-element list, so TYPE matching then needs the alert name to
		// equal exactly that name.
		this(queryTypes, Arrays.asList(triggerName), severity);
	}

	public AlertQueryParams(List<AlertQueryType> queryTypes, List<String> triggerNames, SyslogSeverity severity) {
		ValidationUtils.checkNull(queryTypes);
		this.queryTypes = CollectionUtils.toImmutableList(queryTypes);
		this.triggerNames = CollectionUtils.toImmutableList(triggerNames);
		this.severity = severity;
	}

	public boolean filter(Alert alert) {
		ValidationUtils.checkNull(alert);

		boolean isAllowed = true;
		boolean hasFilter = false;
		boolean allowPositiveNegativeAlerts = false;

		// With both POSITIVE and NEGATIVE requested, neither restricts, so alerts of either kind
		// pass.
		if (queryTypes.contains(AlertQueryType.POSITIVE) && queryTypes.contains(AlertQueryType.NEGATIVE)) {
			allowPositiveNegativeAlerts = true;
		}

		for (AlertQueryType queryType : queryTypes) {
			switch (queryType) {
			case SEVERITY:
				hasFilter = true;
				isAllowed = severityRangeFilter(alert);
				break;
			case TYPE:
				hasFilter = true;
				isAllowed = alertTypeFilter(alert);
				break;
			case POSITIVE:
				hasFilter = true;
				if (!allowPositiveNegativeAlerts) {
					isAllowed = !alert.isNegativeAlert();
				}
				break;
			case NEGATIVE:
				hasFilter = true;
				if (!allowPositiveNegativeAlerts) {
					isAllowed = alert.isNegativeAlert();
				}
				break;
			default:
				// nothing to do here
				break;
			}
			
			if (!isAllowed) {
				return false;
			}
		}
		
		if (!hasFilter){
			// when there is no filter the alert is allowed
			return true;
		}

		return isAllowed;
	}

	private boolean severityFilter(Alert alert, SyslogSeverity severity) {
		if (alert.getSyslogSeverity() == severity) {
			return true;
		}

		return false;
	}

	private boolean alertTypeFilter(Alert alert) {
		// An empty trigger name list makes TYPE reject every alert.
		for (String name : triggerNames) {
			if (alert.getName().equals(name)) {
				return true;
			}
		}

		return false;
	}

	private boolean severityRangeFilter(Alert alert) {
		if (queryTypes.contains(AlertQueryType.SEVERITY_RANGE)) {
			for (SyslogSeverity sevValue : SyslogSeverity.values()) {
				// Testing every severity for equality amounts to a level comparison: with a
				// configured level of 3, alerts at levels 0 to 3 pass and level 4 fails.
				if ((sevValue.getLevel() <= severity.getLevel()) && severityFilter(alert, sevValue)) {
					return true;
				}
			}
			return false;
		}
		return severityFilter(alert, severity);
	}

}
