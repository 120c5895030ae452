/*
 * Matches the synchronous alert store service method for method, but delivers each result through
 * an AsyncCallback instead of returning it, with Void for the cancel call; the retrieval method
 * takes the same filters in the same order, followed by the callback.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.util.List;

public interface AlertStoreServiceAsync {

	public void retrieveAlerts(String queryId, List<AlertQueryType> queryTypes, int limit, String triggerName,
			List<DeviceSerial> deviceSerials, long startMillis, long endMillis, SyslogSeverity severity,
			AsyncCallback<List<Alert>> callback);

	public void getDeviceSerials(AsyncCallback<List<DeviceSerial>> callback);

	public void cancelQuery(String queryId, AsyncCallback<Void> callback);

	public void getQueryId(AsyncCallback<String> callback);

}
