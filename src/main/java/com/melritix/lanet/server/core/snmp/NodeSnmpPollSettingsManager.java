/*
 * Sends each GetBulk request through one of five max repetitions strategies, chosen from the
 * current general SNMP polling settings, and keeps those strategies in step when the settings
 * change. The constructor builds one cache, one unresponsiveness detector and one decrementing
 * strategy, and all four incrementing strategies share them; the two async variants also share one
 * bounded executor. The SNMP manager arrives later through setServices, and strategies read it
 * lazily through getSnmpManager, so they get null until that call. Listeners update the settings
 * and drop cache entries for removed devices, and a scheduled task logs the cache every five
 * minutes.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.concurrent.SingleIdentityQueuedTaskExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.settings.GeneralSnmpPollingSettings;
import com.melritix.lanet.server.core.settings.GeneralSnmpPollingSettingsUtils;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsChangeListener;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.snmp4j.AbstractTarget;
import org.snmp4j.PDU;

/**
 * Performs GetBulk requests of a node with the max repetitions strategy selected by the general SNMP polling settings.
 */
public class NodeSnmpPollSettingsManager implements SnmpGetBulkWrapper {
    /**
     * Passed, with the two durations below, to the unresponsiveness detector that the decrementing
     * strategy uses.
     */
    private static final long TEST_INTERVAL_MILLIS = Duration.ofSeconds(5).toMillis();
    private static final Duration MAX_DELAY_THRESHOLD = Duration.ofSeconds(3);
    private static final Duration MAX_AGE = Duration.ofMinutes(15);
    /**
     * Period of the scheduled settings log, and also the width of the window after each hour in
     * which the whole cache, not just its changes, is logged.
     */
    private static final long MAX_REPETITIONS_LOGGING_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    /**
     * Held in a static field and shared by all instances because it takes no node-specific
     * objects; the other strategies are built per instance around this node's cache.
     */
    private static final GetBulkMaxRepetitionsAdjustingStrategy NON_ADJUSTING_STRATEGY = new NonAdjustingMaxRepetitionsStrategy();

    /**
     * Each pair differs only in the final boolean: false for the plain mode and true for the
     * matching "with increment after decrement" mode.
     */
    private final IncrementingMaxRepetitionsAdjustingStrategy incrementingStrategy;
    private final IncrementingMaxRepetitionsAdjustingStrategy incrementingStrategyWithIncrementAfterDecrement;

    private final AsyncIncrementingMaxRepetitionsAdjustingStrategy asyncIncrementingStrategy;
    private final AsyncIncrementingMaxRepetitionsAdjustingStrategy asyncIncrementingStrategyWithIncrementAfterDecrement;

    private final SdfConfigManager configManager;
    private final SnmpPollSettingsCache cache;
    /**
     * Written by setServices after construction; volatile so that polling threads see the manager
     * once it is set.
     */
    private volatile SnmpManager snmpManager;
    /**
     * Replaced by the settings listener; volatile so that getStrategy and the logging task read
     * the latest value without locking.
     */
    private volatile GeneralSnmpPollingSettings generalSnmpPollingSettings;

    public NodeSnmpPollSettingsManager(NodeId nodeId,
                                       SdfConfigManager configManager,
                                       ServerToNodeSettingsService serverToNodeSettingsService,
                                       GeneralSnmpPollingSettings generalSnmpPollingSettings) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        ValidationUtils.checkNull(generalSnmpPollingSettings);

        this.configManager = configManager;
        this.configManager.addSdfConfigListener(new ConfigManagerListener());
        serverToNodeSettingsService.addListener(new ServerToNodeSettingsChangeListenerImpl());

        // Every strategy below reads and writes this same cache object, whichever mode is
        // selected.
        this.cache = new SnmpPollSettingsCache(nodeId, configManager);

        UnresponsivenessDetector unresponsivenessDetector = new UnresponsivenessDetector(TEST_INTERVAL_MILLIS, MAX_DELAY_THRESHOLD, MAX_AGE, POLLING_LOGGER);

        // This decrementing strategy and its detector back all four incrementing strategies. The
        // method reference delays reading snmpManager until a request needs it.
        DecrementingMaxRepetitionsAdjustingStrategy decrementingStrategy = new DecrementingMaxRepetitionsAdjustingStrategy(POLLING_LOGGER, cache, this::getSnmpManager, unresponsivenessDetector, true);

        this.incrementingStrategy = new IncrementingMaxRepetitionsAdjustingStrategy(POLLING_LOGGER, cache, decrementingStrategy, generalSnmpPollingSettings.getIncreaseMaxRepetitionsTestIntervalMillis(), false);
        this.incrementingStrategyWithIncrementAfterDecrement = new IncrementingMaxRepetitionsAdjustingStrategy(POLLING_LOGGER, cache, decrementingStrategy, generalSnmpPollingSettings.getIncreaseMaxRepetitionsTestIntervalMillis(), true);

        // Thread cap for async increase tests is five per available processor, at most 100. For
        // example, 8 processors give 40 threads, while 32 give 160, which is capped to 100.
        int configuredMaxThreads = Runtime.getRuntime().availableProcessors() * 5;
        int maxThreads = Math.min(configuredMaxThreads, 100);
        // Both async strategies use this one executor, so their tests compete for the same
        // threads.
        SingleIdentityQueuedTaskExecutor<TargetOidsId> bulkGetExecutor = new SingleIdentityQueuedTaskExecutor<>(maxThreads, "GetBulkTest");

        this.asyncIncrementingStrategy = new AsyncIncrementingMaxRepetitionsAdjustingStrategy(POLLING_LOGGER, cache, decrementingStrategy, this::getSnmpManager, bulkGetExecutor, generalSnmpPollingSettings.getIncreaseMaxRepetitionsTestIntervalMillis(), false);
        this.asyncIncrementingStrategyWithIncrementAfterDecrement = new AsyncIncrementingMaxRepetitionsAdjustingStrategy(POLLING_LOGGER, cache, decrementingStrategy, this::getSnmpManager, bulkGetExecutor, generalSnmpPollingSettings.getIncreaseMaxRepetitionsTestIntervalMillis(), true);

        this.generalSnmpPollingSettings = generalSnmpPollingSettings;

        // Each instance schedules its own recurring log task on the shared scheduled executor.
        startLogging();
    }

    /**
     * Picks the strategy for the current mode on each call, so a mode change applies to the next
     * request. Only the PDU is returned, and the rest of the strategy's result is dropped.
     */
    @Override
    public PDU getBulkPdu(GetBulkInvocationId invocationId, int configuredMaxRepetitions, SnmpCallable<PDU> snmpCallable, AbstractTarget target, PDU pdu, SnmpConnectionInfo connectionInfo) throws IOException, SnmpException {
        ValidationUtils.checkNull(snmpCallable);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(pdu);
        ValidationUtils.checkNull(connectionInfo);

        GetBulkMaxRepetitionsAdjustingStrategy strategy = getStrategy();

        PduMaxRepetitionsResult result = strategy.getBulkPdu(invocationId, configuredMaxRepetitions, connectionInfo, snmpCallable, target, pdu);
        return result.getPdu();
    }

    /**
     * Adapts the basic manager to the narrower SnmpManager view used by the strategies, delegating
     * target lookup and removal of cached engine ids.
     */
    public void setServices(BasicSnmpManager basicSnmpManager) {
        ValidationUtils.checkNull(basicSnmpManager);

        this.snmpManager = new SnmpManager() {
            @Override
            public SnmpTarget getSnmpTarget(SnmpConnectionInfo connectionInfo) {
                return basicSnmpManager.getBasicSnmpTarget(connectionInfo);
            }

            @Override
            public void removeCachedEngineId(SnmpConnectionInfo connectionInfo) {
                basicSnmpManager.removeCachedEngineId(connectionInfo);
            }
        };
    }

    private SnmpManager getSnmpManager() {
        return snmpManager;
    }

    private void startLogging() {
        //Align the runs to multiples of the logging interval
        long delay = MAX_REPETITIONS_LOGGING_INTERVAL_MILLIS - (System.currentTimeMillis() % MAX_REPETITIONS_LOGGING_INTERVAL_MILLIS);
        ThreadManagement.getSharedScheduledExecutorService().scheduleAtFixedRate(() -> {
            // In non-adjusting mode nothing is logged, but the task stays scheduled and checks the
            // mode again at the next run.
            if (generalSnmpPollingSettings.getMaxRepetitionsMode() != MaxRepetitionsMode.NON_ADJUSTING) {
                try {
                    String message;
                    if (cache.isEmpty()) {
                        message = "No targets have adjusted max repetitions values.";
                    } else {
                        // Example: at 10:03 the cutoff is 10:05, so the whole cache is logged; at
                        // 10:07 only changes are. Truncating an Instant to hours works in UTC.
                        Instant now = Instant.now();
                        //Log only changes unless within the first logging interval after the hour
                        boolean logOnlyChanges = now.isAfter(now.truncatedTo(ChronoUnit.HOURS).plusMillis(MAX_REPETITIONS_LOGGING_INTERVAL_MILLIS));
                        message = cache.getLogString(logOnlyChanges);
                    }

                    POLLING_LOGGER.info(message);
                } catch (Exception e) {
                    POLLING_LOGGER.error("An error occurred while generating the message describing the max repetitions settings.", e);
                }
            }

        }, delay, MAX_REPETITIONS_LOGGING_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Maps each mode to a strategy built in the constructor, so no strategy is created per
     * request. An unknown mode throws IllegalArgumentException back through getBulkPdu.
     */
    private GetBulkMaxRepetitionsAdjustingStrategy getStrategy() {
        GetBulkMaxRepetitionsAdjustingStrategy strategy;
        switch (generalSnmpPollingSettings.getMaxRepetitionsMode()) {
            case NON_ADJUSTING: {
                strategy = NON_ADJUSTING_STRATEGY;
                break;
            }
            case INCREMENT_AND_DECREMENT: {
                strategy = incrementingStrategy;
                break;
            }
            case INCREMENT_AND_DECREMENT_WITH_INCREMENT_AFTER_DECREMENT: {
                strategy = incrementingStrategyWithIncrementAfterDecrement;
                break;
            }
            case ASYNC_INCREMENT_AND_DECREMENT: {
                strategy = asyncIncrementingStrategy;
                break;
            }
            case ASYNC_INCREMENT_AND_DECREMENT_WITH_INCREMENT_AFTER_DECREMENT: {
                strategy = asyncIncrementingStrategyWithIncrementAfterDecrement;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported max repetitions mode: " + generalSnmpPollingSettings.getMaxRepetitionsMode());
            }
        }
        return strategy;
    }

    /**
     * Listener that will remove targets that were removed from the config manager.
     */
    private class ConfigManagerListener extends SdfConfigAdapter {
        /**
         * Only DEVICE_REMOVED events are handled. Cache entries are removed by device address, so
         * without DeviceInfo the entry stays in the cache and only a warning is logged.
         */
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            if (event.getType() == DeviceConfigEvent.Type.DEVICE_REMOVED) {
                DeviceInfo deviceInfo = event.getDeviceInfo();
                if (deviceInfo != null) {
                    cache.removeTarget(deviceInfo.getAddress());
                } else {
                    POLLING_LOGGER.warn("Unable to remove cached max repetitions settings for {} due to missing DeviceInfo", event.getSerial().getSerialString());
                }
            }
        }
    }

    /**
     * Listener that handles changes to node settings
     * <p>
     * Settings are validated or replaced by default values before settings are used here
     */
    private class ServerToNodeSettingsChangeListenerImpl implements ServerToNodeSettingsChangeListener {
        @Override
        public void settingsChanged(ServerToNodeSettings oldSettings, ServerToNodeSettings newSettings) {
            // The incoming settings are validated or replaced by defaults first, so the
            // comparison, the stored field and the strategies all use the same value.
            GeneralSnmpPollingSettings validated = GeneralSnmpPollingSettingsUtils.getApplicationPropertyOrDefault(newSettings.getGeneralSnmpPollingSettings());

            // When the settings are equal, both the log line and the strategy updates are skipped,
            // so repeated notifications with unchanged settings stay silent.
            if (!Objects.equals(generalSnmpPollingSettings, validated)) {
                logSettingsChange(generalSnmpPollingSettings, validated);

                generalSnmpPollingSettings = validated;

                // Every incrementing strategy receives the new interval, including those the
                // current mode does not select, so a later mode switch needs no extra update.
                incrementingStrategy.setStrategySettings(generalSnmpPollingSettings.getIncreaseMaxRepetitionsTestIntervalMillis());
                incrementingStrategyWithIncrementAfterDecrement.setStrategySettings(generalSnmpPollingSettings.getIncreaseMaxRepetitionsTestIntervalMillis());

                asyncIncrementingStrategy.setStrategySettings(generalSnmpPollingSettings.getIncreaseMaxRepetitionsTestIntervalMillis());
                asyncIncrementingStrategyWithIncrementAfterDecrement.setStrategySettings(generalSnmpPollingSettings.getIncreaseMaxRepetitionsTestIntervalMillis());
            }
        }

        private void logSettingsChange(GeneralSnmpPollingSettings oldSettings, GeneralSnmpPollingSettings newSettings) {
            ValidationUtils.checkNull(oldSettings);
            ValidationUtils.checkNull(newSettings);

            // The mode is logged as its integer code from getModeInt, not as its enum name.
            String oldSettingsLog = "[maxRepetitionsMode=" + oldSettings.getMaxRepetitionsMode().getModeInt() + ", increaseMaxRepetitionsTestIntervalMillis=" + oldSettings.getIncreaseMaxRepetitionsTestIntervalMillis() + "]";
            String newSettingsLog = "[maxRepetitionsMode=" + newSettings.getMaxRepetitionsMode().getModeInt() + ", increaseMaxRepetitionsTestIntervalMillis=" + newSettings.getIncreaseMaxRepetitionsTestIntervalMillis() + "]";

            POLLING_LOGGER.info("SNMP polling settings changed from {} to {}.", oldSettingsLog, newSettingsLog);
        }
    }
}
