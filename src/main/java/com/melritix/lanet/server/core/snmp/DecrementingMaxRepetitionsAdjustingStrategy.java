package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpPduException;
import com.melritix.lanet.commons.domain.SnmpValues;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.snmp4j.AbstractTarget;
import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Decrementing maxRepetitions adjustor. The decrementing strategy decrements maxRepetitions when a 'tooBig'
 * snmp exception is encountered (the target device has reported that the negotiated packet size is not large enough
 * to fit a response containing the requested number of repetitions).
 * <p>
 * GetBulk snmp packets are retried using the decremented value until a successful response is received or until
 * maxRepetitions is finally 1. If still encountering timeouts even with maxRepetitions=1, the SnmpTimeoutException
 * will be rethrown.
 * <p>
 * Decrementing strategy cached state is valid indefinitely - cached values do not timeout. Decremented Values are updated
 * in the cache to make them permanent and used as the starting maxRepetitions value when subsequent requests are made
 * for a given {@link com.melritix.lanet.server.core.snmp.GetBulkInvocationId}.
 */
public class DecrementingMaxRepetitionsAdjustingStrategy implements GetBulkMaxRepetitionsAdjustingStrategy {

    /**
     * Number of consecutive timeouts that overlap a detected unresponsive period before giving up.
     * These retries keep the same maxRepetitions instead of lowering it.
     */
    private static final int MAX_UNRESPONSIVE_DETECTIONS = 3;
    /**
     * Used whenever isTestable is false: the configured value is 0 or less, or a cached setting
     * exists and retryWithCachedValue is off.
     */
    private static final GetBulkMaxRepetitionsAdjustingStrategy NON_ADJUSTING_STRATEGY = new NonAdjustingMaxRepetitionsStrategy();

    private final Logger logger;
    private final SnmpPollSettingsCache cache;
    private final Supplier<SnmpManager> snmpManagerSupplier;
    private final boolean retryWithCachedValue;
    private final UnresponsivenessDetector unresponsiveDetector;

    public DecrementingMaxRepetitionsAdjustingStrategy(Logger logger, SnmpPollSettingsCache cache,
                                                       Supplier<SnmpManager> snmpManagerSupplier,
                                                       UnresponsivenessDetector unresponsivenessDetector,
                                                       boolean retryWithCachedValue) {
        ValidationUtils.checkNull(logger);
        ValidationUtils.checkNull(cache);
        ValidationUtils.checkNull(snmpManagerSupplier);
        ValidationUtils.checkNull(unresponsivenessDetector);
        this.logger = logger;
        this.cache = cache;
        this.snmpManagerSupplier = snmpManagerSupplier;
        this.retryWithCachedValue = retryWithCachedValue;
        unresponsiveDetector = unresponsivenessDetector;
    }

    /**
     * Perform a GetBulk request using the decrementing strategy for the adjusting of max repetitions.
     *
     * @param invocationId the id of a set of oids being polled via a logical walk. Used to store oid group scoped
     *                     max repetitions values used successfully by the device on the initial GetBulk request for multiple
     *                     subsequent GetBulk requests that occur to complete a logical walk.
     * @param connectionInfo the settings used to connect to the snmp device.
     * @param snmpCallable the callable that will perform the actual snmp request.
     * @param pdu the pdu request that will be passed into the snmpCallable
     * @return the snmp response pdu and the max repetitions result value used to successfully generate the response.
     * @throws SnmpPduException if the device responds with an error that cannot be resolved by decrementing
     * @throws SnmpTimeoutException if the supplied snmpCallable times out
     */
    @Override
    public PduMaxRepetitionsResult getBulkPdu(GetBulkInvocationId invocationId,
                                              int configuredMaxRepetitions,
                                              SnmpConnectionInfo connectionInfo,
                                              SnmpCallable<PDU> snmpCallable,
                                              AbstractTarget target,
                                              PDU pdu) throws IOException, SnmpException {
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkNull(connectionInfo);
        ValidationUtils.checkNull(snmpCallable);
        ValidationUtils.checkNull(pdu);

        final List<Oid> oids = invocationId.getOids();
        // Only adjustable requests go through the decrementing loop. All others are sent once
        // through the non-adjusting strategy.
        if (isTestable(invocationId, connectionInfo.getAddress(), configuredMaxRepetitions)) {

            // These are the OIDs actually carried in this PDU, which can differ from the
            // invocation oids. A data-capped cached value is reused only when the same polled OIDs
            // are sent again.
            final ImmutableList<OID> polledOids = pdu.getVariableBindings().stream()
                    .map(VariableBinding::getOid)
                    .collect(ImmutableCollectors.toImmutableList());
            // Passing false selects the non-incrementing start: the cached value if present,
            // otherwise the configured value with no cap of 10.
            final int startingMaxRepetitions = GetBulkMaxRepetitionsAdjustingStrategyUtils
                    .getStartingMaxRepetitions(connectionInfo.getAddress(), oids, polledOids, configuredMaxRepetitions, false, cache);
            int adjustedMaxRepetitions = startingMaxRepetitions;
            PduMaxRepetitionsResult result = null;
            // Counts only back-to-back unresponsive timeouts. Any response resets it to zero.
            int unresponsiveDetections = 0;
            // The loop ends with a result or an exception. Every tooBig or plain timeout lowers
            // the value toward 1, e.g. 35 -> 25 -> 15 -> 10 -> 5 -> 1. Unresponsive retries are
            // capped by MAX_UNRESPONSIVE_DETECTIONS.
            while (result == null) {

                // Taken per attempt, so the unresponsiveness check covers only this call's time
                // window.
                final long startTimeNanos = System.nanoTime();
                try {
                    // The same PDU object is reused across retries, so the value must be set
                    // before every call.
                    pdu.setMaxRepetitions(adjustedMaxRepetitions);
                    final PDU response = snmpCallable.call();

                    unresponsiveDetections = 0;

                    // data capped checking method verifies that the maximum configured number of repetitions for a given oid are in the response
                    final boolean isDataCapped = !GetBulkMaxRepetitionsAdjustingStrategyUtils.isAllMatchingResult(
                            oids, pdu.getNonRepeaters(), response.getVariableBindings(), varBind -> new Oid(varBind.getOid().toIntArray()), VariableBinding::isException);
                    result = new PduMaxRepetitionsResult(response, startingMaxRepetitions, adjustedMaxRepetitions, polledOids, isDataCapped);

                    // if a non-negotiated max repetitions value is found to work, cache it for future snmp requests
                    if (startingMaxRepetitions != adjustedMaxRepetitions) {
                        // The stored settings keep the configured maxRepetitions. The decremented
                        // value that worked is passed separately as
                        // result.getMaxRepetitionsResult().
                        final SnmpPollingSettings snmpPollingSettings = new SnmpPollingSettings(pdu.getNonRepeaters(),
                                configuredMaxRepetitions, target.getTimeout(), target.getRetries());

                        cache.cacheSettings(connectionInfo.getAddress(), result.getMaxRepetitionsResult(), invocationId,
                                snmpPollingSettings, false);
                    }
                } catch (SnmpPduException e) {
                    // decrement and retry when the device responds with a "tooBig" error code.
                    if ((e.getErrorCode() == PDU.tooBig) && (adjustedMaxRepetitions != 1)) {
                        final int newMaxRepetitions = GetBulkMaxRepetitionsAdjustingStrategyUtils.getNextDecrementedValue(adjustedMaxRepetitions);
                        logger.debug("{} Reducing maxRepetitions from {} to {} due to {}", invocationId, adjustedMaxRepetitions, newMaxRepetitions, e.getMessage());
                        adjustedMaxRepetitions = newMaxRepetitions;
                    } else {
                        // Any other error code, or tooBig already at 1, cannot be resolved by
                        // lowering and propagates to the caller.
                        throw e;
                    }
                } catch (SnmpTimeoutException e) {
                    // maxRepetitions cannot be lowered any further
                    if (adjustedMaxRepetitions == 1) {
                        throw e;
                    } else {
                        // A timeout that overlaps a known unresponsive window says nothing about
                        // response size, so the attempt is repeated at the same value.
                        if (unresponsiveDetector.isOverlappingUnresponsiveTimeRange(new LongRange(startTimeNanos, System.nanoTime()))) {
                            ++unresponsiveDetections;
                            logger.debug("{} Skipping decrement of max repetitions from {} to {} due to unresponsive period detected",
                                    invocationId, adjustedMaxRepetitions, GetBulkMaxRepetitionsAdjustingStrategyUtils.getNextDecrementedValue(adjustedMaxRepetitions));
                            if (unresponsiveDetections >= MAX_UNRESPONSIVE_DETECTIONS) {
                                logger.debug("{} Exiting due to too many unresponsive detections: {}", oids, MAX_UNRESPONSIVE_DETECTIONS);
                                throw e;
                            } else {
                                // Retries with adjustedMaxRepetitions unchanged.
                                continue;
                            }
                        }

                        // Confirms the device still answers a small request before the timeout is
                        // blamed on request size. If this poll throws, that exception leaves
                        // getBulkPdu and no decrement happens.
                        performSimplePollTest(connectionInfo);
                        final int newMaxRepetitions = GetBulkMaxRepetitionsAdjustingStrategyUtils.getNextDecrementedValue(adjustedMaxRepetitions);
                        logger.debug("{} Reducing maxRepetitions from {} to {} due to {}",
                                invocationId, adjustedMaxRepetitions, newMaxRepetitions, e.getMessage());
                        adjustedMaxRepetitions = newMaxRepetitions;
                    }
                }
            }
            return result;
        } else {
            return NON_ADJUSTING_STRATEGY.getBulkPdu(invocationId, configuredMaxRepetitions, connectionInfo,
                    snmpCallable, target, pdu);
        }
    }

    /**
     * Determine if the decrementing strategy should be applied to the given request.
     * <p>
     * Will be false if the configuredMaxRepetitions is 0 or less.
     * <p>
     * Will also be false if retrying with the cached value is turned off and a cached value was found.
     *
     * @param invocationId the id of the oid(s) being polled
     * @param targetAddress the address of the snmp target
     * @return true if the decrementing strategy is okay to proceed for the given request (oid set/snmp target address),
     * else false
     */
    private boolean isTestable(GetBulkInvocationId invocationId, IpAddress targetAddress, int configuredMaxRepetitions) {
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkNull(targetAddress);
        return (GetBulkMaxRepetitionsAdjustingStrategyUtils.isAdjustable(configuredMaxRepetitions))
                && (retryWithCachedValue || !cache.hasPreviousCachedMaxRepetitionsSetting(targetAddress, invocationId));
    }

    /**
     * Issues one GET of sysObjectID.0 with a 10 s timeout and 1 retry. Does nothing when the
     * supplier yields no SnmpManager.
     */
    private void performSimplePollTest(SnmpConnectionInfo connectionInfo) throws SnmpException {
        ValidationUtils.checkNull(connectionInfo);

        final SnmpManager snmpManager = snmpManagerSupplier.get();
        if (snmpManager != null) {
            SnmpTarget target = snmpManager.getSnmpTarget(connectionInfo);
            target.setTimeoutSeconds(10);
            target.setRetries(1);
            target.setOid(SnmpValues.sysObjectID.getOid().append(0));
            target.getVarBind();
        }
    }
}
