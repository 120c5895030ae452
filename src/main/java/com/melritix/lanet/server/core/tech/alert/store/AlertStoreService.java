/*
 * Declares the synchronous alert query service: fetching up to limit alerts for a query id,
 * filtered by query types, trigger name, devices, time range and severity, plus listing device
 * serials, cancelling a query and obtaining a query id.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;

import java.util.List;

public interface AlertStoreService {

	public List<Alert> retrieveAlerts(String queryId, List<AlertQueryType> queryTypes, int limit, String triggerName,
			List<DeviceSerial> deviceSerials, long startMillis, long endMillis, SyslogSeverity severity)
			throws FlowStoreException;

	public List<DeviceSerial> getDeviceSerials();

	public void cancelQuery(String queryId);

	public String getQueryId();
}
