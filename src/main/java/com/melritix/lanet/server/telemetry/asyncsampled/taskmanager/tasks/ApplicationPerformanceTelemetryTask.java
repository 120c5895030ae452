/*
 * Fetches a String-to-Integer map of application-performance alert data for a time window and
 * passes it to a sample callback. executeTask runs obtainData on the calling thread: it builds
 * query parameters that select alerts of type TYPE with SyslogSeverity.NOTICE whose trigger
 * belongs to one of the allowed trigger groups, opens a query on the alert store, processes it
 * with an AlertApplicationPerformanceTask and then stops the query. A missing task result becomes
 * an empty map. Only the finished callback is called here, and exceptions from the alert store
 * pass out of executeTask without reaching the callback.
 */
package com.melritix.lanet.server.telemetry.asyncsampled.taskmanager.tasks;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.tech.alert.store.AlertQueryFilter;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.alert.store.task.AlertApplicationPerformanceTask;
import com.melritix.lanet.server.core.tech.alert.store.task.AlertApplicationPerformanceTaskResult;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.telemetry.asyncsampled.taskmanager.TelemetrySampleTask;
import com.melritix.lanet.server.telemetry.asyncsampled.taskmanager.TelemetrySampleTaskCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationPerformanceTelemetryTask implements TelemetrySampleTask<Map<String, Integer>> {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * These fields are set only in the constructor and read by each query.
     */
    private AlertStoreManager alertStoreManager;
    private long startTimeInMillis, endTimeInMillis;
    private List<TriggerGroup> validAlertTriggerGroups;

    /**
     * The manager and trigger groups are checked for null; the two times are stored as given
     * without range checks and later become the query's time range.
     */
    public ApplicationPerformanceTelemetryTask(AlertStoreManager alertStoreManager, long startTime, long endTime, List<TriggerGroup> validAlertTriggerGroups){
        ValidationUtils.checkNull(alertStoreManager);
        ValidationUtils.checkNull(validAlertTriggerGroups);

        this.alertStoreManager = alertStoreManager;
        this.startTimeInMillis = startTime;
        this.endTimeInMillis = endTime;
        this.validAlertTriggerGroups = validAlertTriggerGroups;
    }

    @Override
    public void executeTask(TelemetrySampleTaskCallback<Map<String, Integer>> callback) {
        callback.finished(obtainData());
    }

    private Map<String, Integer> obtainData(){

        final FlowStoreQueryParams queryParams = createQueryParams();
        // startQuery must come before processAlerts, and stopQuery sits in finally, so the query
        // is stopped even when processing throws.
        final String queryId = alertStoreManager.createQueryId();

        alertStoreManager.startQuery(queryId);
        final AlertApplicationPerformanceTaskResult taskResult;
        try {
            // The task's result is cast to AlertApplicationPerformanceTaskResult because
            // processAlerts returns a more general type.
            taskResult = (AlertApplicationPerformanceTaskResult) alertStoreManager.processAlerts(queryId, Integer.MAX_VALUE, queryParams, new AlertApplicationPerformanceTask());
        } finally {
            alertStoreManager.stopQuery(queryId);
        }

        // If there is no data in range return empty map.
        if (taskResult == null) {
            // Collections.emptyMap is immutable, so callers cannot add to the result when there
            // was no data.
            return Collections.emptyMap();
        }

        return taskResult.getResult();
    }

    private FlowStoreQueryParams createQueryParams(){
        final List<AlertQueryType> list = Arrays.asList(AlertQueryType.TYPE);
        final List<String> triggerIds = getPerformanceTriggerIds();
        final AlertQueryFilter alertQueryFilter = new AlertQueryFilter(list, triggerIds, SyslogSeverity.NOTICE);
        // One filter serves as both record filter and template filter, and cached options records
        // are included in the query.
        final FlowStoreQueryParams queryParams = new FlowStoreQueryParams()
                .setRecordFilter(alertQueryFilter)
                .setTemplateFilter(alertQueryFilter)
                .setTimeRange(startTimeInMillis, endTimeInMillis)
                .setIncludeCachedOptionsRecords(true);

        return queryParams;
    }

    /**
     * Scans every Triggers constant and keeps the ID string of each one whose group is in the
     * allowed list. If one allowed group has three triggers, the result holds those three IDs in
     * enum declaration order. An empty group list gives an empty ID list.
     */
    private List<String> getPerformanceTriggerIds(){
        final List<String> validTriggerIds = new ArrayList<>();

        for (Triggers trigger : Triggers.values()) {
            if(validAlertTriggerGroups.contains(trigger.getGroup())){
                validTriggerIds.add(trigger.getId().getIdString());
            }
        }

        return validTriggerIds;
    }
}
