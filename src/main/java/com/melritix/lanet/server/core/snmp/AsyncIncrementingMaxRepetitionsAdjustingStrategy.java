/*
 * Serves SNMP GETBULK requests with a max-repetitions value taken from the poll settings cache,
 * and tries larger values in the background. getBulkPdu works out a starting value and takes the
 * incrementing path only when the configured value is adjustable, the start is not the max
 * setting, and the cache accepts the update function. On that path it polls once with the start
 * and, if the reply is not data capped, queues a test task on the executor. That task raises the
 * value step by step on a separately built SnmpTarget and caches each outcome, so later calls can
 * start from the learned value. Every other call is passed unchanged to the decrementing strategy.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.IdentityRunnable;
import com.melritix.commons.concurrent.SingleIdentityQueuedTaskExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpPduException;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.snmp4j.AbstractTarget;
import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class AsyncIncrementingMaxRepetitionsAdjustingStrategy implements GetBulkMaxRepetitionsAdjustingStrategy {

    /**
     * Minutes to wait before resubmitting a test task that got no SnmpManager from the supplier.
     */
    private static final long SNMP_TARGET_MANAGER_DELAY_MINUTES = 5;

    private final Logger logger;
    private final SnmpPollSettingsCache cache;
    /**
     * Fallback that handles each getBulkPdu call that does not take the incrementing path.
     */
    private final GetBulkMaxRepetitionsAdjustingStrategy decrementingStrategy;
    private final Supplier<SnmpManager> snmpManagerSupplier;
    /**
     * Runs the background tests; each task is tagged with a TargetOidsId built from the target
     * address and the invocation's OIDs.
     */
    private final SingleIdentityQueuedTaskExecutor<TargetOidsId> executor;

    /**
     * Passed into the cache update function on each call; nothing else in this class reads it.
     */
    private final boolean testIncrementAfterDecrement;

    /**
     * Volatile so a value set by setStrategySettings on another thread is seen by later getBulkPdu
     * calls. Each call captures the current value into its update function, so a change does not
     * affect calls already in progress.
     */
    private volatile long testIntervalMillis;

    public AsyncIncrementingMaxRepetitionsAdjustingStrategy(
            Logger logger,
            SnmpPollSettingsCache cache,
            GetBulkMaxRepetitionsAdjustingStrategy decrementingStrategy,
            Supplier<SnmpManager> snmpManagerSupplier,
            SingleIdentityQueuedTaskExecutor<TargetOidsId> executor,
            long testIntervalMillis,
            boolean testIncrementAfterDecrement
    ) {
        ValidationUtils.checkNull(logger);
        ValidationUtils.checkNull(cache);
        ValidationUtils.checkNull(decrementingStrategy);
        ValidationUtils.checkNull(snmpManagerSupplier);
        ValidationUtils.checkNull(executor);

        this.logger = logger;
        this.cache = cache;
        this.decrementingStrategy = decrementingStrategy;
        this.snmpManagerSupplier = snmpManagerSupplier;
        this.executor = executor;
        this.testIncrementAfterDecrement = testIncrementAfterDecrement;
        this.testIntervalMillis = testIntervalMillis;
    }

    /**
     * Builds its own DecrementingMaxRepetitionsAdjustingStrategy as the fallback, giving it the
     * same logger, cache and SnmpManager supplier as this instance.
     */
    public AsyncIncrementingMaxRepetitionsAdjustingStrategy(
            Logger logger,
            SnmpPollSettingsCache cache,
            Supplier<SnmpManager> snmpManagerSupplier,
            UnresponsivenessDetector unresponsivenessDetector,
            SingleIdentityQueuedTaskExecutor<TargetOidsId> executor,
            long testIntervalMillis,
            boolean testIncrementAfterDecrement
    ) {
        this(
                logger,
                cache,
                new DecrementingMaxRepetitionsAdjustingStrategy(
                        logger,
                        cache,
                        snmpManagerSupplier,
                        unresponsivenessDetector,
                        true
                ),
                snmpManagerSupplier,
                executor,
                testIntervalMillis,
                testIncrementAfterDecrement
        );
    }

    @Override
    public PduMaxRepetitionsResult getBulkPdu(
            GetBulkInvocationId invocationId,
            int configuredMaxRepetitions,
            SnmpConnectionInfo connectionInfo,
            SnmpCallable<PDU> snmpCallable,
            AbstractTarget target,
            PDU pdu
    ) throws IOException, SnmpException {
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkNull(connectionInfo);
        ValidationUtils.checkNull(snmpCallable);
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(pdu);

        // OIDs of the request's own variable bindings, stored with every result and cache entry as
        // the polled OIDs.
        ImmutableList<OID> polledOids = pdu
                .getVariableBindings()
                .stream()
                .map(VariableBinding::getOid)
                .collect(ImmutableCollectors.toImmutableList());

        // The start value is looked up in the cache for this address and OID set, with the
        // configured value as input. The same value is used for the first poll and as the base of
        // the background test.
        int startingMaxRepetitions = GetBulkMaxRepetitionsAdjustingStrategyUtils.getStartingMaxRepetitions(
                connectionInfo.getAddress(),
                invocationId.getOids(),
                polledOids,
                configuredMaxRepetitions,
                true,
                cache
        );
        // Records the request's non-repeaters, timeout and retries alongside the configured value,
        // so cache entries and the background test use the same poll shape.
        SnmpPollingSettings pollingSettings = new SnmpPollingSettings(
                pdu.getNonRepeaters(),
                configuredMaxRepetitions,
                target.getTimeout(),
                target.getRetries()
        );

        Function<MaxRepetitionsSettingsState, MaxRepetitionsSettingsState> updateFunction =
                GetBulkMaxRepetitionsAdjustingStrategyUtils.getIncrementingStrategyCacheUpdateFunction(
                        invocationId,
                        startingMaxRepetitions,
                        pollingSettings,
                        testIntervalMillis,
                        testIncrementAfterDecrement
                );

        // The order of the && matters: the cache update, which has a side effect, is attempted
        // only when the first two checks pass. A false return from it sends the call to the
        // decrementing strategy instead.
        if (GetBulkMaxRepetitionsAdjustingStrategyUtils.isAdjustable(configuredMaxRepetitions)
            && GetBulkMaxRepetitionsAdjustingStrategyUtils.isNotMaxSetting(
                startingMaxRepetitions,
                configuredMaxRepetitions
            )
            && cache.updateMaxRepetitionsSettingsState(
                connectionInfo.getAddress(),
                invocationId,
                updateFunction
        )) {
            PduMaxRepetitionsResult result = performInitialPoll(
                    invocationId,
                    polledOids,
                    startingMaxRepetitions,
                    connectionInfo,
                    snmpCallable,
                    pdu,
                    pollingSettings
            );

            // A capped reply has already been cached by performInitialPoll, so no larger value is
            // tried; only an uncapped reply leads to a background test.
            if (!result.getMaxRepetitionsResult().isDataCapped()) {
                performAsynchronousTests(
                        invocationId,
                        polledOids,
                        configuredMaxRepetitions,
                        startingMaxRepetitions,
                        connectionInfo,
                        pollingSettings
                );
            }

            // Returned without waiting for the background test, so the caller gets the reply
            // polled at the starting value.
            return result;
        } else {
            return decrementingStrategy.getBulkPdu(
                    invocationId,
                    configuredMaxRepetitions,
                    connectionInfo,
                    snmpCallable,
                    target,
                    pdu
            );
        }
    }

    /**
     * Only affects getBulkPdu calls made after this returns.
     */
    public void setStrategySettings(long testIntervalMillis) {
        this.testIntervalMillis = testIntervalMillis;
    }

    /**
     * Polls once with the given value and flags the reply as data capped when isAllMatchingResult
     * rejects it. Only a capped reply is written to the cache here, and the result reports the
     * same value as both its old and new setting.
     */
    private PduMaxRepetitionsResult performInitialPoll(
            GetBulkInvocationId invocationId,
            ImmutableList<OID> polledOids,
            int maxRepetitions,
            SnmpConnectionInfo connectionInfo,
            SnmpCallable<PDU> snmpCallable,
            PDU pdu,
            SnmpPollingSettings pollingSettings
    ) throws IOException, SnmpException {
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkNull(polledOids);
        ValidationUtils.checkNull(connectionInfo);
        ValidationUtils.checkNull(snmpCallable);
        ValidationUtils.checkNull(pdu);
        ValidationUtils.checkNull(pollingSettings);

        // Written into the caller's PDU before the callable runs, so the PDU keeps this value
        // afterwards.
        pdu.setMaxRepetitions(maxRepetitions);
        PDU response = snmpCallable.call();

        Vector<? extends VariableBinding> variableBindings = response.getVariableBindings();

        // Reply OIDs are converted from snmp4j OID to the project's Oid through their int arrays
        // so they can be compared with the invocation's OID list.
        boolean isAllMatchingResult = GetBulkMaxRepetitionsAdjustingStrategyUtils.isAllMatchingResult(
                invocationId.getOids(),
                pollingSettings.getNonRepeaters(),
                variableBindings,
                varBind -> new Oid(varBind.getOid().toIntArray()),
                VariableBinding::isException
        );

        boolean isDataCapped = !isAllMatchingResult;

        PduMaxRepetitionsResult result = new PduMaxRepetitionsResult(
                response,
                maxRepetitions,
                maxRepetitions,
                polledOids,
                isDataCapped
        );
        if (isDataCapped) {
            cache.cacheSettings(
                    connectionInfo.getAddress(),
                    result.getMaxRepetitionsResult(),
                    invocationId,
                    pollingSettings,
                    true
            );
        }

        return result;
    }

    /**
     * Only hands the test task to the executor; the test itself runs later on an executor thread,
     * not on the caller's.
     */
    private void performAsynchronousTests(
            GetBulkInvocationId invocationId,
            ImmutableList<OID> polledOids,
            int defaultMaxRepetitions,
            int startingMaxRepetitions,
            SnmpConnectionInfo connectionInfo,
            SnmpPollingSettings pollingSettings
    ) {
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkNull(polledOids);
        ValidationUtils.checkNull(connectionInfo);
        ValidationUtils.checkNull(pollingSettings);

        executor.execute(getIncreaseMaxRepetitionsTestTask(
                invocationId,
                polledOids,
                defaultMaxRepetitions,
                startingMaxRepetitions,
                connectionInfo,
                pollingSettings
        ));
    }

    /**
     * Builds the background test task, which rebuilds and resubmits itself when no SnmpManager is
     * available yet.
     */
    private IdentityRunnable<TargetOidsId> getIncreaseMaxRepetitionsTestTask(
            GetBulkInvocationId invocationId,
            ImmutableList<OID> polledOids,
            int defaultMaxRepetitions,
            int startingMaxRepetitions,
            SnmpConnectionInfo connectionInfo,
            SnmpPollingSettings pollingSettings
    ) {
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkNull(polledOids);
        ValidationUtils.checkNull(connectionInfo);
        ValidationUtils.checkNull(pollingSettings);

        return new IdentityRunnable<>(
                new TargetOidsId(connectionInfo.getAddress(), invocationId.getOids()),
                () -> {
                    SnmpManager snmpManager = snmpManagerSupplier.get();
                    // With no manager, nothing is polled now. The else branch schedules the same
                    // task again after SNMP_TARGET_MANAGER_DELAY_MINUTES, and that task repeats
                    // this check.
                    if (snmpManager != null) {
                        String originalThreadName = Thread.currentThread().getName();
                        try {
                            // The thread is renamed with the target address while the test runs
                            // and is restored in finally, even if the test throws.
                            Thread.currentThread().setName("GetBulkCheck-" + connectionInfo.getAddress().format());

                            // Declared outside the inner try so the catch blocks can log the last
                            // value tried.
                            int adjustedMaxRepetitions = startingMaxRepetitions;
                            List<Oid> oids = invocationId.getOids();
                            try {
                                SnmpTarget target = getSnmpTarget(
                                        snmpManager,
                                        connectionInfo,
                                        pollingSettings,
                                        oids
                                );
                                // Starts true so the loop runs at least once whenever the start is
                                // not the max setting.
                                boolean isAllMatchingResult = true;
                                // Each pass tries one larger value. The loop stops at the first
                                // capped reply or when the value reaches the max setting.
                                while (isAllMatchingResult
                                       && GetBulkMaxRepetitionsAdjustingStrategyUtils.isNotMaxSetting(
                                        adjustedMaxRepetitions,
                                        defaultMaxRepetitions
                                )) {
                                    adjustedMaxRepetitions =
                                            GetBulkMaxRepetitionsAdjustingStrategyUtils.getNextIncrementedValue(
                                                    adjustedMaxRepetitions,
                                                    defaultMaxRepetitions
                                            );
                                    // The same SnmpTarget is reused for every step; only its max
                                    // repetitions changes.
                                    target.setMaxRepetitions(adjustedMaxRepetitions);
                                    List<SnmpVarBind> varBinds = target.getBulkVarBinds();

                                    isAllMatchingResult = GetBulkMaxRepetitionsAdjustingStrategyUtils.isAllMatchingResult(
                                            invocationId.getOids(),
                                            pollingSettings.getNonRepeaters(),
                                            varBinds,
                                            SnmpVarBind::getOid,
                                            SnmpVarBind::isException
                                    );

                                    boolean isDataCapped = !isAllMatchingResult;

                                    int newMaxRepetitions = adjustedMaxRepetitions;
                                    // Every step is cached, the final capped one included. The
                                    // starting value is recorded as the previous setting and the
                                    // tried value as the new one.
                                    MaxRepetitionsResult result = new MaxRepetitionsResult(
                                            startingMaxRepetitions,
                                            newMaxRepetitions,
                                            polledOids,
                                            isDataCapped
                                    );
                                    cache.cacheSettings(
                                            connectionInfo.getAddress(),
                                            result,
                                            invocationId,
                                            pollingSettings,
                                            true
                                    );
                                }
                            } catch (SnmpPduException | SnmpTimeoutException e) {
                                // A PDU error or timeout ends the test with only a debug log;
                                // entries cached by earlier steps remain.
                                logger.debug(
                                        "{} Attempt to increase maxRepetitions from {} to {} failed due to {}",
                                        invocationId,
                                        startingMaxRepetitions,
                                        adjustedMaxRepetitions,
                                        e.getMessage()
                                );
                            } catch (Exception e) {
                                // Not really expected at this point.
                                logger.warn(
                                        "Unexpected error when attempting to test an increased max repetitions setting.",
                                        e
                                );
                            }
                        } finally {
                            Thread.currentThread().setName(originalThreadName);
                        }
                    } else {
                        // No SNMP manager available yet; retry the test later.
                        ThreadManagement.getSharedScheduledExecutorService().schedule(
                                () -> {
                                    // Goes back through the executor, so the retried task carries
                                    // the same TargetOidsId as the first one.
                                    executor.execute(getIncreaseMaxRepetitionsTestTask(
                                            invocationId,
                                            polledOids,
                                            defaultMaxRepetitions,
                                            startingMaxRepetitions,
                                            connectionInfo,
                                            pollingSettings
                                    ));
                                },
                                SNMP_TARGET_MANAGER_DELAY_MINUTES,
                                TimeUnit.MINUTES
                        );
                    }
                }
        );
    }

    /**
     * Configures a target for test polls from the stored poll settings rather than from the
     * original request target.
     */
    private static SnmpTarget getSnmpTarget(
            SnmpManager snmpManager,
            SnmpConnectionInfo connectionInfo,
            SnmpPollingSettings pollingSettings,
            List<Oid> oids
    ) {
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(connectionInfo);
        ValidationUtils.checkNull(pollingSettings);
        ValidationUtils.checkNull(oids);

        SnmpTarget target = snmpManager.getSnmpTarget(connectionInfo);
        target.setNonRepeaters(pollingSettings.getNonRepeaters());
        // Milliseconds are truncated to whole seconds: 1500 ms gives 1 s, and 999 ms gives 0 s.
        target.setTimeoutSeconds((int) Duration.ofMillis(pollingSettings.getTimeoutMillis()).getSeconds());
        // Test polls are not retried.
        target.setRetries(0);
        target.setOids(oids);

        return target;
    }

}
