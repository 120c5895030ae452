/*
 * Wraps another AlertStoreService and passes every call straight through to it. Each method
 * forwards its arguments unchanged and returns the delegate's result as is. A FlowStoreException
 * from retrieveAlerts propagates to the caller untouched. Only the constructor checks for null.
 */
package com.melritix.lanet.client.core.service;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPAlertStoreService implements AlertStoreService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The only state this class holds. It is required at construction and never replaced.
     */
    private final AlertStoreService alertStoreService;

    public CSPAlertStoreService(final AlertStoreService alertStoreService) {
        checkNull(alertStoreService);
        this.alertStoreService = alertStoreService;
    }

    @Override
    public List<Alert> retrieveAlerts(final String queryId, final List<AlertQueryType> queryTypes, final int numResults,
                                      final String alertType, final List<DeviceSerial> deviceSerials, final long startTime, final long endTime,
                                      final SyslogSeverity severity) throws FlowStoreException {

        // All eight query parameters pass through as given. The time range, severity and result
        // count are neither checked nor adjusted here.
        return alertStoreService.retrieveAlerts(queryId, queryTypes, numResults, alertType, deviceSerials, startTime, endTime, severity);
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return alertStoreService.getDeviceSerials();
    }

    /**
     * The query id is not null-checked here and is passed through exactly as received.
     */
    @Override
    public void cancelQuery(final String queryId) {
        alertStoreService.cancelQuery(queryId);
    }

    @Override
    public String getQueryId() {
        // The query id comes entirely from the delegate.
        return alertStoreService.getQueryId();
    }
}
