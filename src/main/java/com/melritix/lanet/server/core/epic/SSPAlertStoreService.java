/*
 * Answers alert queries by turning the request into flow store query parameters, narrowing them to
 * the devices the current user may view, and reading from the alert store. Each query id is
 * registered with both the query manager and the alert store before the read. It is removed from
 * both afterwards, whether the read succeeds, fails, or the user is unknown. getQueryId hands out
 * ids from the query manager, and cancelQuery stops a query in both places.
 */
package com.melritix.lanet.server.core.epic;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.tech.alert.store.AlertQueryFilter;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.server.core.alerts.AlertsQueryManager;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPAlertStoreService implements AlertStoreService {

    private static final Logger LOGGER = LogManager.getLogger();

    private AlertStoreManager alertStore;
    private AlertsQueryManager queryManager;
    private UserAccountManager userAccountManger;

    public SSPAlertStoreService(AlertStoreManager epicAlertStoreService, UserAccountManager userAccountManger) {
        ValidationUtils.checkNull(epicAlertStoreService);
        alertStore = epicAlertStoreService;
        queryManager = new AlertsQueryManager();
        this.userAccountManger = userAccountManger;
    }

    @Override
    public List<Alert> retrieveAlerts(String queryId, List<AlertQueryType> queryTypes, int numAlerts, String algoName,
            List<DeviceSerial> deviceSerials, long startTime, long endTime, SyslogSeverity severity) throws FlowStoreException {
        List<Alert> alerts = new ArrayList<>();

        // Registration happens before the user lookup, so every exit path below must stop the
        // query in both places.
        queryManager.startQuery(queryId);
        alertStore.startQuery(queryId);
        AlertQueryFilter filter = new AlertQueryFilter(queryTypes, algoName, severity);

        FlowStoreQueryParams queryParams;
        // DEVICE limits the query path to the given serials, and TIME adds the start and end
        // range. With neither, only the filter applies. All four branches include cached options
        // records.
        if (queryTypes.contains(AlertQueryType.DEVICE)) {
            QueryPath queryPath = AlertStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);

            if (queryTypes.contains(AlertQueryType.TIME)) {
                queryParams = new FlowStoreQueryParams()
                        .setQueryPath(queryPath)
                        .setRecordFilter(filter)
                        .setTemplateFilter(filter)
                        .setTimeRange(startTime, endTime)
                        .setIncludeCachedOptionsRecords(true);
            } else {
                queryParams = new FlowStoreQueryParams()
                        .setQueryPath(queryPath)
                        .setRecordFilter(filter)
                        .setTemplateFilter(filter)
                        .setIncludeCachedOptionsRecords(true);
            }
        } else if (queryTypes.contains(AlertQueryType.TIME)) {
            queryParams = new FlowStoreQueryParams()
                    .setRecordFilter(filter)
                    .setTemplateFilter(filter)
                    .setTimeRange(startTime, endTime)
                    .setIncludeCachedOptionsRecords(true);
        } else {
            queryParams = new FlowStoreQueryParams()
                    .setRecordFilter(filter)
                    .setTemplateFilter(filter)
                    .setIncludeCachedOptionsRecords(true);
        }

        try {
            final UserDeviceAccess userDeviceAccess = userAccountManger.getUserDeviceAccess(CurrentSession.getUsernameOrNull());
            if (!userDeviceAccess.getEffectiveAllViewAccess()) { //if all View access is not allowed, restrict the query path to the viewable devices
                final Set<DeviceSerial> viewableDevices = userDeviceAccess.getViewDevices();
                QueryPath queryPath;
                if (queryTypes.contains(AlertQueryType.DEVICE)) { // for a DEVICE query type, keep only the requested devices that are viewable
                    List<DeviceSerial> permittedSerials = new ArrayList<>();
                    for (DeviceSerial deviceSerial : deviceSerials) {
                        if (viewableDevices.contains(deviceSerial)) {
                            permittedSerials.add(deviceSerial);
                        }
                    }
                    // Only requested devices that are also viewable remain. For example,
                    // requesting A and B when only B is viewable queries B alone.
                    queryPath = AlertStoreSchemaManager.resolveQueryPathForDevices(permittedSerials);
                } else {
                    queryPath = AlertStoreSchemaManager.resolveQueryPathForDevices(viewableDevices);
                }
                // This replaces any device path set above. A user with all-view access keeps the
                // requested path, while other users get the filtered one.
                queryParams.setQueryPath(queryPath);
            }
        } catch (NoSuchUserException e) {
            // An unknown user ends the query early: both registrations are undone and the still
            // empty list is returned.
            LOGGER.error("", e);
            alertStore.stopQuery(queryId);
            queryManager.stopQuery(queryId);
            return alerts;
        }

        // The finally block removes the query from both managers even if the read throws
        // FlowStoreException, which still propagates to the caller.
        try {
            alerts.addAll(alertStore.retrieveAlerts(queryId, numAlerts, queryParams));
        } finally {
            alertStore.stopQuery(queryId);
            queryManager.stopQuery(queryId);
        }

        // The store can return more than numAlerts, so the result is cut to the first numAlerts in
        // store order. For example, 120 results with numAlerts 100 keeps indices 0 to 99, copied
        // so the caller does not hold a view of the larger list.
        if (alerts.size() > numAlerts) {
            return new ArrayList<>(alerts.subList(0, numAlerts));
        }
        return alerts;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return alertStore.getDeviceSerials();
    }

    @Override
    public void cancelQuery(String queryId) {
        // Stops tracking the id in the query manager first, then asks the alert store to cancel
        // the running query with that id.
        queryManager.stopQuery(queryId);
        alertStore.cancelQuery(queryId);
    }

    @Override
    public String getQueryId() {
        return queryManager.createQueryId();
    }
}
