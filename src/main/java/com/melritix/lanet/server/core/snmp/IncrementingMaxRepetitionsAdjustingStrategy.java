/*
 * Chooses the GetBulk maxRepetitions for one poll by probing upward from a starting value and
 * handing off to a decrementing strategy when probing is not allowed or fails before any response
 * arrives. getBulkPdu derives the starting value and the polling settings, then asks the shared
 * settings cache to apply an incrementing update function. Only if that update succeeds does it
 * run the probe loop. The loop sends the same PDU at growing maxRepetitions, writes every answered
 * setting to the cache, and returns the last answered result. The cache and the delegate strategy
 * are shared with the rest of the poller, and the test interval can change between calls.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpPduException;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.snmp4j.AbstractTarget;
import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Adjusting maxRepetitions strategy. Both increments and decrements maxRepetitions. Increments maxRepetitions whenever possible.
 * When increments are not possible, decrements maxRepetitions.
 */
public class IncrementingMaxRepetitionsAdjustingStrategy implements GetBulkMaxRepetitionsAdjustingStrategy {
   private final Logger logger;
   private final SnmpPollSettingsCache cache;
   // Uses a decrementing strategy whenever increments are not possible
   private final DecrementingMaxRepetitionsAdjustingStrategy decrementingStrategy;

   /**
    * Passed unchanged to the cache update function built on each call; its effect is decided
    * there.
    */
   private final boolean testIncrementAfterDecrement;

   /**
    * Volatile so that a value set through setStrategySettings on another thread is seen by later
    * getBulkPdu calls, which read it once when building the update function.
    */
   private volatile long testIntervalMillis;

   public IncrementingMaxRepetitionsAdjustingStrategy(final Logger logger, final SnmpPollSettingsCache cache,
                                                      final DecrementingMaxRepetitionsAdjustingStrategy decrementingStrategy,
                                                      final long testIntervalMillis,
                                                      final boolean testIncrementAfterDecrement) {
      ValidationUtils.checkNull(logger);
      ValidationUtils.checkNull(cache);
      ValidationUtils.checkNull(decrementingStrategy);

      this.logger = logger;
      this.cache = cache;
      this.decrementingStrategy = decrementingStrategy;
      this.testIncrementAfterDecrement = testIncrementAfterDecrement;
      this.testIntervalMillis = testIntervalMillis;
   }

   public IncrementingMaxRepetitionsAdjustingStrategy(final Logger logger, final SnmpPollSettingsCache cache,
                                                      final Supplier<SnmpManager> snmpManagerSupplier,
                                                      final UnresponsivenessDetector unresponsivenessDetector,
                                                      final long testIntervalMillis,
                                                      final boolean testIncrementAfterDecrement) {
      // Builds its own decrementing delegate over the same logger and cache, passing true as the
      // last argument, so both strategies read and write the same cached settings.
      this(logger, cache, new DecrementingMaxRepetitionsAdjustingStrategy(logger, cache, snmpManagerSupplier,
                                                                          unresponsivenessDetector, true), testIntervalMillis,
           testIncrementAfterDecrement);
   }

   @Override
   public PduMaxRepetitionsResult getBulkPdu(final GetBulkInvocationId invocationId, final int configuredMaxRepetitions,
                                             final SnmpConnectionInfo connectionInfo, final SnmpCallable<PDU> snmpCallable,
                                             final AbstractTarget target, final PDU pdu)
         throws IOException, SnmpException {
      ValidationUtils.checkNull(invocationId);
      ValidationUtils.checkNull(connectionInfo);
      ValidationUtils.checkNull(snmpCallable);
      ValidationUtils.checkNull(target);
      ValidationUtils.checkNull(pdu);

      // Collects the OIDs of the request's variable bindings in order; they feed the
      // starting-value lookup and go into every result.
      final ImmutableList<OID> polledOids =
            pdu.getVariableBindings().stream().map(VariableBinding::getOid).collect(ImmutableCollectors.toImmutableList());

      // Derives the value to start probing from, using the cache together with the address, the
      // invocation's OIDs, the polled OIDs and the configured value.
      final int startingMaxRepetitions = GetBulkMaxRepetitionsAdjustingStrategyUtils
            .getStartingMaxRepetitions(connectionInfo.getAddress(), invocationId.getOids(), polledOids, configuredMaxRepetitions,
                                       true, cache);

      // Carries the configured maxRepetitions, not the starting value, together with the target's
      // timeout and retries; it is handed to the cache and supplies the non-repeater count for the
      // match check.
      final SnmpPollingSettings pollingSettings =
            new SnmpPollingSettings(pdu.getNonRepeaters(), configuredMaxRepetitions, target.getTimeout(), target.getRetries());

      // The function captures testIntervalMillis as read now, so a concurrent setStrategySettings
      // call only affects later polls.
      final Function<MaxRepetitionsSettingsState, MaxRepetitionsSettingsState> updateFunction =
            GetBulkMaxRepetitionsAdjustingStrategyUtils
                  .getIncrementingStrategyCacheUpdateFunction(invocationId, startingMaxRepetitions, pollingSettings, testIntervalMillis,
                                                              testIncrementAfterDecrement);

      // Test an increased setting only when it is adjustable, not yet at the max setting, and the cache got updated.
      // Otherwise, use the decrement strategy.
      if (GetBulkMaxRepetitionsAdjustingStrategyUtils.isAdjustable(configuredMaxRepetitions) &&
          GetBulkMaxRepetitionsAdjustingStrategyUtils.isNotMaxSetting(startingMaxRepetitions, configuredMaxRepetitions) &&
          cache.updateMaxRepetitionsSettingsState(connectionInfo.getAddress(), invocationId, updateFunction)) {
         // Because of the && order, the cache is updated only for an adjustable setting that is
         // still below the maximum.
         return testIncreasedMaxRepetitionsSetting(invocationId, polledOids, configuredMaxRepetitions, startingMaxRepetitions,
                                                   connectionInfo, snmpCallable, target, pdu, pollingSettings);
      } else {
         // Any failed check, including a cache update that returns false, sends the whole poll
         // through the decrementing strategy.
         return decrementingStrategy.getBulkPdu(invocationId, configuredMaxRepetitions, connectionInfo, snmpCallable, target, pdu);
      }
   }

   public void setStrategySettings(final long testIntervalMillis) {
      this.testIntervalMillis = testIntervalMillis;
   }

   /**
    * Sends the PDU at startingMaxRepetitions and sends it again at a raised value while each
    * response fully matches the requested OIDs and the value is below configuredMaxRepetitions.
    * For example, with a start of 10 and a configured value of 40, a matching answer at 10 is
    * cached and the next value is tried; if that try times out, the result at 10 is returned.
    * Exceptions other than SnmpPduException and SnmpTimeoutException reach the caller.
    */
   private PduMaxRepetitionsResult testIncreasedMaxRepetitionsSetting(final GetBulkInvocationId invocationId,
                                                                      final ImmutableList<OID> polledOids,
                                                                      final int configuredMaxRepetitions,
                                                                      final int startingMaxRepetitions,
                                                                      final SnmpConnectionInfo connectionInfo,
                                                                      final SnmpCallable<PDU> snmpCallable, final AbstractTarget target,
                                                                      final PDU pdu, final SnmpPollingSettings pollingSettings)
         throws IOException, SnmpException {
      ValidationUtils.checkNull(invocationId);
      ValidationUtils.checkNull(polledOids);
      ValidationUtils.checkNull(connectionInfo);
      ValidationUtils.checkNull(snmpCallable);
      ValidationUtils.checkNull(target);
      ValidationUtils.checkNull(pdu);
      ValidationUtils.checkNull(pollingSettings);

      // Stays null until the first response arrives; after the loop it decides between returning
      // the last answered setting and delegating.
      PduMaxRepetitionsResult result = null;

      // Holds the value being tried; after a failure it is the value that failed, which the debug
      // message reports as the target.
      int adjustedMaxRepetitions = startingMaxRepetitions;
      final List<Oid> oids = invocationId.getOids();

      try {
         boolean isAllMatchingResult = true;
         boolean isAdjustable = true;

         while (isAllMatchingResult && isAdjustable) {
            // The same PDU object is mutated on each pass, so it keeps the last value tried.
            pdu.setMaxRepetitions(adjustedMaxRepetitions);
            final PDU response = snmpCallable.call();

            // Check that all results match the requested oids.
            final Vector<? extends VariableBinding> variableBindings = response.getVariableBindings();
            // The invocation's OIDs are compared with the bindings after the non-repeaters;
            // bindings are converted to Oid, and exception bindings are detected through
            // VariableBinding.isException.
            isAllMatchingResult = GetBulkMaxRepetitionsAdjustingStrategyUtils
                  .isAllMatchingResult(oids, pollingSettings.getNonRepeaters(), variableBindings,
                                       varBind -> new Oid(varBind.getOid().toIntArray()), VariableBinding::isException);

            // A mismatch counts as data capped at this setting, and that result is still kept and
            // returned.
            final boolean isDataCapped = !isAllMatchingResult;
            final int newMaxRepetitions = adjustedMaxRepetitions;
            result = new PduMaxRepetitionsResult(response, startingMaxRepetitions, newMaxRepetitions, polledOids, isDataCapped);
            // Every answered setting is cached, a capped one included, so the cache holds the
            // outcome of the last attempt that got a response.
            cache.cacheSettings(connectionInfo.getAddress(), result.getMaxRepetitionsResult(), invocationId, pollingSettings, true);

            // If all results match and there still is room to increment, continue the loop.
            if (isAllMatchingResult && (adjustedMaxRepetitions < configuredMaxRepetitions)) {
               // The step size and its bound are decided by the utility from the current and
               // configured values.
               adjustedMaxRepetitions =
                     GetBulkMaxRepetitionsAdjustingStrategyUtils.getNextIncrementedValue(adjustedMaxRepetitions, configuredMaxRepetitions);
            } else {
               isAdjustable = false;
            }
         }
      } catch (SnmpPduException | SnmpTimeoutException e) {
         // Only PDU errors and timeouts are absorbed here; the loop stops at the first one.
         logger.debug("{} Attempt to increase maxRepetitions from {} to {} failed due to {}", oids, startingMaxRepetitions,
                      adjustedMaxRepetitions, e.getMessage());
         // If a result is already stored, it is returned as a success.
         // If no result is stored, use a decrementing strategy.
      }

      // A result from an earlier pass means at least one setting was answered, so the failure of a
      // later, larger value is not reported.
      if (result != null) {
         return result;
      }

      // No response arrived at all, so the poll is retried through the decrementing strategy. The
      // PDU it receives still holds the value that failed.
      return decrementingStrategy.getBulkPdu(invocationId, configuredMaxRepetitions, connectionInfo, snmpCallable, target, pdu);
   }
}
