/*
 * Polls vManage for alarms on a single scheduled thread and hands each batch, filtered to the
 * selected types, to registered listeners; it also fetches alarm details by UUID on the caller's
 * thread. The first poll asks for all active alarms, and each later poll asks for only the last
 * five minutes. Polling is scheduled only while the configuration manager holds a valid
 * configuration, and a config-change listener cancels and replaces the task. Every API call is
 * bracketed by acquire and release on a ShutdownSynchronizer, and close shuts that down, cancels
 * the task and stops the executor.
 */
package com.melritix.lanet.server.viptela.alarm;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.viptela.ViptelaApiConnector;
import com.melritix.lanet.server.viptela.ViptelaConfigChangedEvent;
import com.melritix.lanet.server.viptela.ViptelaConfigChangedListener;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;
import com.melritix.lanet.server.viptela.ViptelaConfiguration;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAlarmModel;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class ViptelaAlarmsManagerImpl implements ViptelaAlarmsManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String MANAGER_CLOSED = "Viptela Alarms Manager is closed";
    private static final String NOT_CONFIGURED = "Connection to vManage is not configured";
    /**
     * Serves as both the polling period and the look-back window, so each later poll covers about
     * the time since the previous one: 5 minutes is 300000 ms.
     */
    private static final Integer UPDATE_INTERVAL_MINUTE = 5;

    private final ViptelaConfigManager configManager;
    private final InternetProxyManager internetProxyManager;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final Object configLock = new Object();
    /**
     * The set is replaced as a whole and never mutated here, so the poll thread reads one
     * consistent set through the volatile field without taking configLock. While the set is empty,
     * every alarm is filtered out.
     */
    @GuardedBy("configLock") private volatile Set<SdwanAlarmType> selectedSdwanAlarmTypes = new HashSet<>();

    /**
     * With one thread, poll runs never overlap, even when a cancelled task's run is still going
     * while its replacement is scheduled.
     */
    private final ScheduledExecutorService scheduledExecutorService = ThreadManagement.createScheduledExecutorService(1, "ViptelaAlarmsManagerImpl.scheduledExecutorService");
    private final Object scheduledTaskLock = new Object();
    @GuardedBy("scheduledTaskLock") private ScheduledFuture<?> scheduleTask;
    private final InternalConfigChangeListener viptelaConfigListener = new InternalConfigChangeListener();
    private final EventDispatcher<ViptelaAlarmListener> alarmListenerDispatcher = EventDispatcher.makeDispatcher(ViptelaAlarmListener.class);

    /**
     * Cleared once the first poll with listeners has opened a connector, and never set again, so
     * rescheduling after a config change does not refetch all active alarms.
     */
    private volatile boolean firstRun = true;

    public ViptelaAlarmsManagerImpl(ViptelaConfigManager configManager, InternetProxyManager internetProxyManager) {
        ValidationUtils.checkAllNull(configManager);
        ValidationUtils.checkNull(internetProxyManager);

        this.configManager = configManager;
        this.internetProxyManager = internetProxyManager;
        if (ViptelaConfigManager.isValidConfig(this.configManager.getConfiguration())) {
            synchronized (scheduledTaskLock) {
                scheduleTask = scheduleTask();
            }
        }
        this.configManager.addConfigChangedListener(viptelaConfigListener);
    }

    @Override
    public void setSelectedSdwanAlarmTypes(Set<SdwanAlarmType> newSelection) {
        synchronized (configLock) {
            // Takes effect on the next isSelectedType call, which may fall inside a poll already
            // running.
            this.selectedSdwanAlarmTypes = CollectionUtils.toImmutableSet(newSelection);
        }
    }

    @Override
    public void addAlarmListener(ViptelaAlarmListener listener) {
        ValidationUtils.checkNull(listener);
        alarmListenerDispatcher.addListener(listener);
    }

    @Override
    public void removeAlarmListener(final ViptelaAlarmListener listener) {
        ValidationUtils.checkNull(listener);
        alarmListenerDispatcher.removeListener(listener);
    }

    @Override
    public Map<String, ViptelaApiAlarmModel> getAlarmDetails(Set<String> alarmUuids) {

        // Checked before the try, so release is only called after a successful acquire.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }
        Map<String, ViptelaApiAlarmModel> uuidToAlarmMap = new HashMap<>();

        try (ViptelaApiConnector apiConnector = this.createApiConnector("Alarms Details")) {
            for (String uuid : alarmUuids) {
                List<ViptelaApiAlarmModel> alarmDetails = apiConnector.getAlarmDetails(uuid);
                if (!alarmDetails.isEmpty()) {
                    if (alarmDetails.size() > 1) {
                        LOGGER.warn("More than 1 alarms for the same UUID: {}", uuid);
                    }
                    uuidToAlarmMap.put(uuid, alarmDetails.get(0));
                }
            }
        } catch (ViptelaConfigManager.ViptelaNotConfiguredException e) {
            LOGGER.warn("cannot retrieve alarms details data. " + NOT_CONFIGURED);
        } catch (Exception e) {
            LOGGER.warn("cannot retrieve alarm details data from vManage", e);
        } finally {
            shutdownSynchronizer.release();
        }
        return uuidToAlarmMap;
    }

    private ScheduledFuture<?> scheduleTask() {
        // Fixed rate: the first run comes after 1 minute, then one every 5 minutes.
        return scheduledExecutorService.scheduleAtFixedRate(runIntervalAlarmsTask(), 1, UPDATE_INTERVAL_MINUTE, TimeUnit.MINUTES);
    }

    private Runnable runIntervalAlarmsTask() {
        return () -> {
            // Catching every exception keeps the periodic task alive, since a periodic task that
            // throws gets no further runs; a closed manager's IllegalStateException lands in the
            // second catch.
            try {
                retrieveAlarmsData();
            }
            catch (ViptelaConfigManager.ViptelaNotConfiguredException e) {
                LOGGER.warn("cannot retrieve alarms data. " + NOT_CONFIGURED);
            }
            catch (Exception e) {
                LOGGER.warn("cannot retrieve alarms data from vManage", e);
            }
        };
    }

    private void retrieveAlarmsData() throws Exception {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }

        // With no listeners the poll returns before connecting and firstRun stays true, so the
        // first poll after a listener is added fetches all active alarms.
        if (alarmListenerDispatcher.getListenerCount() <= 0) {
            shutdownSynchronizer.release();
            return;
        }

        try (ViptelaApiConnector apiConnector = createApiConnector("Alarms")) {

            long endTime = System.currentTimeMillis();
            // For example, an endTime of 1000000000 gives a startTime of 999700000.
            long startTime = endTime - Duration.ofMinutes(UPDATE_INTERVAL_MINUTE).toMillis();
            final List<ViptelaApiAlarmModel> alarms;

            // The first run fetches all currently active alarms, later runs only the last interval
            if (firstRun) {
                // Zero only appears in the log line; getAllActiveAlarms takes no time range.
                startTime = 0;
                // Cleared before the fetch, so if the fetch fails, the next poll asks only for the
                // last interval.
                firstRun = false;
                LOGGER.info("Retrieving All Active Alarms data from " + startTime + " to " + endTime);
                alarms = apiConnector.getAllActiveAlarms()
                        .stream()
                        .filter(this::isSelectedType)
                        .collect(Collectors.toList());
            }
            else {
                LOGGER.info("Retrieving Alarms data for " + startTime + " to " + endTime);
                alarms = apiConnector.getAlarmsBulk(startTime, endTime)
                        .stream()
                        .filter(this::isSelectedType)
                        .collect(Collectors.toList());
            }
            // Called even when the list is empty, and before the connector is closed and release
            // runs.
            alarmListenerDispatcher.getDispatchingProxy().acceptAlarms(alarms);

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Compares the alarm's rule display name with each selected type's key or value, ignoring
     * case; for example, "bfd node up" matches BFD_NODE_UP through its value. A null name never
     * matches.
     */
    private boolean isSelectedType(ViptelaApiAlarmModel alarmModel) {
        String alarmType = alarmModel.getRuleNameDisplay();
        if (null == alarmType){
            return false;
        }
        for (SdwanAlarmType type : selectedSdwanAlarmTypes) {
            if (type.getKey().equalsIgnoreCase(alarmType) || type.getValue().equalsIgnoreCase(alarmType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new connector on each call from the current vManage and proxy configuration, so
     * changes apply from the next call. A null configuration throws ViptelaNotConfiguredException,
     * which both callers log with NOT_CONFIGURED.
     */
    private ViptelaApiConnector createApiConnector(String processName) throws Exception {
        ViptelaConfiguration configuration = configManager.getConfiguration();
        if (null == configuration) {
            throw new ViptelaConfigManager.ViptelaNotConfiguredException();
        }
        return new ViptelaApiConnector(configuration, processName, internetProxyManager.getConfiguration());
    }

    @Override
    public void close() {
        // The body runs only when shutdown() returns true. The config listener is removed first so
        // it cannot schedule a new task while this one is being cancelled.
        if (shutdownSynchronizer.shutdown()) {
            configManager.removeConfigChangedListener(viptelaConfigListener);
            synchronized (scheduledTaskLock) {
                if (scheduleTask != null) {
                    // cancel(true) interrupts a poll in progress, unlike the listener's
                    // cancel(false), which lets a running poll finish.
                    scheduleTask.cancel(true);
                }
                scheduledExecutorService.shutdown();
            }
            shutdownSynchronizer.waitForShutdown();
        }
    }

    private final class InternalConfigChangeListener implements ViptelaConfigChangedListener {
        @Override
        public void configChanged(ViptelaConfigChangedEvent event) {
            // Reads the configuration from the manager rather than from the event. An invalid
            // configuration stops polling and a valid one restarts it, with the new task again
            // waiting one minute, so each change pushes the next poll back.
            ViptelaConfiguration newConfig =  configManager.getConfiguration();
            synchronized (scheduledTaskLock) {
                if (!ViptelaConfigManager.isValidConfig(newConfig)) {
                    if (scheduleTask != null) {
                        scheduleTask.cancel(false);
                    }
                } else {
                    if (scheduleTask != null) {
                        scheduleTask.cancel(false);
                    }
                    scheduleTask = scheduleTask();
                }
            }
        }
    }
}
