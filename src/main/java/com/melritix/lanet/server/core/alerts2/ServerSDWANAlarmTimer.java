/*
 * Brings active VMANAGE-category alerts in line with SD-WAN alarm state by clearing alerts whose
 * alarms are gone or no longer active. beginTimer starts a one-thread scheduler. Five minutes
 * after start, and then five minutes after each run ends, the task loads ACTIVE alerts and asks
 * ViptelaAlarmsManager for details on their ids. It clears each inactive alert through the Mongo
 * storage manager and forwards every alert actually cleared. stopTimer cancels the task and shuts
 * the scheduler down; before beginTimer it does nothing, because both fields are still null.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.viptela.alarm.ViptelaAlarmsManager;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAlarmModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerSDWANAlarmTimer {
    private static final Logger LOGGER = LogManager.getLogger();

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> sdwanFuture;
    private final ServerAlertRetrievalAndUserStatusManager serverAlertRetrievalAndUserStatusManager;
    private final AlertDtoConsumer forwardingConsumer;
    private final ViptelaAlarmsManager viptelaAlarmsManager;
    private final MongoAlertingStorageAndStatusManager serverStorageAndStatusManager;

    public ServerSDWANAlarmTimer(ServerAlertRetrievalAndUserStatusManager serverAlertRetrievalAndUserStatusManager,
                                 MongoAlertingStorageAndStatusManager serverStorageAndStatusManager,
                                 AlertDtoConsumer forwardingConsumer,
                                 ViptelaAlarmsManager viptelaAlarmsManager) {
        ValidationUtils.checkAllNull(serverAlertRetrievalAndUserStatusManager, serverStorageAndStatusManager,
                forwardingConsumer, viptelaAlarmsManager);
        this.serverAlertRetrievalAndUserStatusManager = serverAlertRetrievalAndUserStatusManager;
        this.forwardingConsumer = forwardingConsumer;
        this.viptelaAlarmsManager = viptelaAlarmsManager;
        this.serverStorageAndStatusManager = serverStorageAndStatusManager;
    }

    public void beginTimer() {
        scheduler = Executors.newScheduledThreadPool(1);
        // A fixed delay counts from the end of each run, so on the single thread one run never
        // overlaps the next, however slow the SD-WAN call is.
        sdwanFuture = scheduler.scheduleWithFixedDelay(() -> {
            try {
                //get all active LiveNX SD-WAN alerts from the db
                List<AlertDto<?>> activeLiveNXAlerts = serverAlertRetrievalAndUserStatusManager.getAlerts(
                        AlertQuery.AlertQueryBuilder.builder()
                                .withCategories(Collections.singleton(AlertCategory.VMANAGE))
                                .withUserStatus(AlertUserStatus.ACTIVE)
                                .build());

                //batch their alarm ids for SD-WAN
                Map<String, AlertDto<?>> activeLiveNXAlertsMap = activeLiveNXAlerts.stream()
                        .collect(Collectors.toMap(dto -> dto.getId().toString(), Function.identity()));

                //make a request with those ids to SD-WAN to see if any are still active
                Map<String, ViptelaApiAlarmModel> activeSDWANAlarms = viptelaAlarmsManager.getAlarmDetails(activeLiveNXAlertsMap.keySet());

                //for ones that aren't, clear them from the db
                if (activeSDWANAlarms.isEmpty() == false) {
                    activeLiveNXAlerts.forEach(alertDto -> {
                        boolean active = true;
                        // An alert missing from a non-empty response counts as inactive; otherwise
                        // the alarm's own active flag decides.
                        ViptelaApiAlarmModel alarmData = activeSDWANAlarms.get(alertDto.getId().toString());
                        if (alarmData == null) {
                            active = false;
                        } else {
                            active = alarmData.getActive();
                        }
                        if (active == false) {
                            AlertDto<?> clearedAlert = serverStorageAndStatusManager.clearAlert(alertDto);
                            // clearAlert can return null, and then nothing is forwarded for that
                            // alert.
                            if (clearedAlert != null) {
                                forwardingConsumer.accept(clearedAlert);
                            }
                        }
                    });
                }
            } catch (RuntimeException e) {
                // Keep the schedule alive; the next run tries again.
                LOGGER.warn("SD-WAN alarm clearing run failed", e);
            }
        }, 5, 5, TimeUnit.MINUTES);
    }

    public void stopTimer() {
        if (sdwanFuture != null) {
            // cancel(true) interrupts a run in progress, and shutdown then stops the scheduler
            // from accepting new tasks.
            sdwanFuture.cancel(true);
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
}
