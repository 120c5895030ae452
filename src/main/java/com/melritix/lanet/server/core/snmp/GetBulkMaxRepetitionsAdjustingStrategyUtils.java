package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Stateless helpers shared by the decrementing and incrementing strategies. Both step along the
 * same ladder: 1, 5, 10, then steps of 10.
 */
public class GetBulkMaxRepetitionsAdjustingStrategyUtils {

    /**
     * Compared with equals, so a state counts as previously decremented only when DECREASED is its
     * sole change state.
     */
    private static final Set<ChangeState> DECREMENT_CHANGE_STATE_SET = Collections.unmodifiableSet(
            EnumSet.of(ChangeState.DECREASED));

    private GetBulkMaxRepetitionsAdjustingStrategyUtils() {}

    /**
     * Return the recommended max repetitions to attempt based on the target devices and oid group.
     * The configured value (capped at 10 for the incrementing strategy) is used if no cached value is found.
     *
     * @param targetAddress the address of the target snmp device
     * @param oids the group of oids being considered for a snmp request (ex. saIfEntry tabular group oids)
     * @param configuredMaxRepetitions the configured value of max repetitions for a snmp request
     * @param incrementingStrategy true if the incrementing max repetitions strategy is being utilized, else false
     *
     * @return the cached maxRepetitions value of the previous request, or the initial value if none is found.
     */
    public static int getStartingMaxRepetitions(
            IpAddress targetAddress,
            List<Oid> oids,
            List<OID> polledOids,
            int configuredMaxRepetitions,
            boolean incrementingStrategy,
            SnmpPollSettingsCache cache) {
        ValidationUtils.checkNull(targetAddress);
        ValidationUtils.checkNull(oids);
        ValidationUtils.checkNull(polledOids);
        ValidationUtils.checkNull(cache);

        // Only exactly 0 bypasses the cache. Negative values still go through the lookup below.
        if (configuredMaxRepetitions == 0) {
            return 0;
        }

        final MaxRepetitionsSettingsState cachedMaxRepetitionsSettingsState = cache.getCachedMaxRepetitionsSettingsState(targetAddress, oids);

        if (cachedMaxRepetitionsSettingsState != null) {
            // A data-capped value applies only when the polled OID list is equal, in order, to the
            // one it was recorded for. Otherwise the general cached value is used.
            if (cachedMaxRepetitionsSettingsState.hasDataCappedResultSettingsState() &&
                    polledOids.equals(cachedMaxRepetitionsSettingsState.getDataCappedResultSettingsState().getPolledOids())) {
                return cachedMaxRepetitionsSettingsState.getDataCappedResultSettingsState().getMaxRepetitions();
            } else {
                return cachedMaxRepetitionsSettingsState.getMaxRepetitions();
            }
        } else {
            // using initial maxRepetitionsValue, don't increase max repetitions if it is below 10
            if (incrementingStrategy) {
                // Example: configured 50 starts the incrementing strategy at 10, while configured
                // 7 starts at 7.
                if (configuredMaxRepetitions <= 10) {
                    return configuredMaxRepetitions;
                } else {
                    return 10;
                }
            } else {
                return configuredMaxRepetitions;
            }
        }
    }

    /**
     * Return the recommended next decremented maxRepetitions value to attempt based on the previous attempt value.
     * maxRepetitions values of 0 or 1 will be returned as-is, since they cannot be reduced any further.
     *
     * @param maxRepetitions the previous max repetitions value that was attempted
     * @return the smaller maxRepetitions value to attempt based on the supplied value
     */
    public static int getNextDecrementedValue(int maxRepetitions) {
        // values above 10 step down by 10 to no lower than 10, then the series continues 10->5->1
        if (maxRepetitions > 5 && maxRepetitions <= 10) {
            return (int) Math.round(5.0);
        }

        if (maxRepetitions == 0) {
            return 0;
        }

        // Every value from 1 to 5 drops to 1, so 1 maps to itself, e.g. 3 -> 1.
        if (maxRepetitions >= 1 && maxRepetitions <= Math.round(5.0)) {
            return 1;
        }

        // Example: 35 -> 25 -> 15 -> 10, and 18 -> 10 because the step never goes below 10.
        final int newMaxRepetitions = maxRepetitions - 10;
        return newMaxRepetitions > 10 ? newMaxRepetitions : 10;
    }

    /**
     * Return the recommended next incremented max repetitions value to attempt based on the previous attempted value.
     * If an incremented value exceeds the maximum configured value, it will be set to the maximum
     * configured value.
     *
     * @param maxRepetitions the previous attempted max repetitions value
     * @param configuredMaxRepetitions the maximum allowed max repetitions value to attempt
     * @return the recommended larger max repetitions value to attempt based on the
     * previous attempt value and the maximum configured value
     */
    public static int getNextIncrementedValue(int maxRepetitions, int configuredMaxRepetitions) {
        // Checked first, so a configured value of 1 or 5 stays put instead of stepping up.
        if (maxRepetitions == configuredMaxRepetitions) {
            return configuredMaxRepetitions;
        }

        if (maxRepetitions == 0) {
            return 0;
        }

        if (maxRepetitions == 1) {
            return Math.min((int) Math.round(5.0), configuredMaxRepetitions);
        }

        if (maxRepetitions == Math.round(5.0)) {
            return Math.min(10, configuredMaxRepetitions);
        }

        // Example with configured 32: 1 -> 5 -> 10 -> 20 -> 30 -> 32, then 32 stays 32.
        final int newMaxRepetitions = maxRepetitions + 10;
        return newMaxRepetitions > configuredMaxRepetitions ? configuredMaxRepetitions : newMaxRepetitions;
    }

    /**
     * Returns a function that updates the incrementing strategy settings state for
     * the given invocation id, max repetitions value, and polling settings value.
     *
     * @param invocationId the id of the set of oids being walked.
     * @param maxRepetitions the value to be stored for the given invocationId/polling settings
     * @param pollingSettings the polling settings to be stored for the given invocation id and max repetitions value
     * @param testIntervalMillis the interval to wait before refreshing the stored state's increase test time
     * in order to test future increases in maxRepetitions by the device
     * @param testIncrementAfterDecrement whether to attempt an incremented value on the next polling attempt immediately
     * following a decremented value
     * @return the incrementing strategy max repetitions state update function.
     */
    public static Function<MaxRepetitionsSettingsState, MaxRepetitionsSettingsState> getIncrementingStrategyCacheUpdateFunction(
            GetBulkInvocationId invocationId,
            int maxRepetitions,
            SnmpPollingSettings pollingSettings,
            long testIntervalMillis,
            boolean testIncrementAfterDecrement) {


        // Maps the current cached state (null if none) to its replacement, returning oldState
        // itself when nothing needs changing.
        return (oldState) -> {

            // if no old state exists, create a default state with the current max repetitions value
            if (oldState == null) {

                final Set<ChangeState> changeStates = EnumSet.of(ChangeState.NEW);

                // A new entry starts as NEW and not data capped, with its test time set to now and
                // no data-capped sub-state.
                return new MaxRepetitionsSettingsState(invocationId,
                        maxRepetitions,
                        changeStates,
                        false,
                        System.currentTimeMillis(),
                        pollingSettings,
                        null);
            }

            // determine if a 'decremented' state from the 'previous' invocation is cached, and this request isn't for a new resource set.
            final boolean isPreviousCachedValueADecrementedValue = isMaxRepetitionsSettingsStateAPreviousDecrementedState(
                    oldState, invocationId, testIncrementAfterDecrement);

            // if the last cached value was caused by decrementing, drop the DECREASED change state and refresh the test time.
            // else if the maxRepetitions test interval time is exceeded, refresh the test time.
            // else return the existing state
            final boolean requiresStateReset = isPreviousCachedValueADecrementedValue || isMaxRepetitionsTestIntervalExceeded(oldState, testIntervalMillis);
            if (!requiresStateReset) {
                return oldState;
            } else {
                final Set<ChangeState> adjustedChangeState;
                if (isPreviousCachedValueADecrementedValue) {
                    // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet,
                    // hence the explicit empty case. Copying also leaves oldState's set
                    // unmodified.
                    adjustedChangeState = (!oldState.getChangeStates().isEmpty()) ?
                            EnumSet.copyOf(oldState.getChangeStates()) :
                            EnumSet.noneOf(ChangeState.class);

                    // Example: {DECREASED} becomes an empty set, so the same state is not treated
                    // as a decrement again.
                    adjustedChangeState.remove(ChangeState.DECREASED);
                } else {
                    adjustedChangeState = oldState.getChangeStates();
                }

                // A reset keeps maxRepetitions, the data-capped flag and the settings. Only the
                // change states and the test time are renewed.
                return new MaxRepetitionsSettingsState(oldState.getInvocationId(),
                        oldState.getMaxRepetitions(),
                        adjustedChangeState,
                        oldState.isDataCapped(),
                        System.currentTimeMillis(),
                        oldState.getPollingSettings(),
                        oldState.getDataCappedResultSettingsState());
            }
        };
    }

    /**
     * Returns true if the interval between the lastIncrease test time and the current time of
     * {@link com.melritix.lanet.server.core.snmp.MaxRepetitionsSettingsState}
     * exceeds the configured maxRepetitions test interval time.
     *
     * @param maxRepetitionsSettingsState the current state being modified
     * @param maxRepetitionsTestIntervalMillis the max repetitions test interval in milliseconds
     * @return true if the time since the last increase test of the given state exceeds the maxRepetitionsTestInterval
     */
    public static boolean isMaxRepetitionsTestIntervalExceeded(MaxRepetitionsSettingsState maxRepetitionsSettingsState,
                                                               long maxRepetitionsTestIntervalMillis) {
        ValidationUtils.checkNull(maxRepetitionsSettingsState);

        // Strictly greater, so an elapsed time exactly equal to the interval does not count. Uses
        // wall-clock time, so clock changes shift the result.
        return (System.currentTimeMillis() - maxRepetitionsSettingsState.getLastIncreaseTestTimeMillis()) > maxRepetitionsTestIntervalMillis;
    }

    /**
     * Returns true if the given incrementing state was the result of a previous invocation id with a decrement
     * event type set and the given invocation id is not equal to the previous invocation id stored. This indicates
     * that it is possible to attempt an incremented state with the given invocation id based on the previous state.
     *
     * @param maxRepetitionsSettingsState the current states being considered
     * @param invocationId the id of the oids being polled in the incrementing function for which new/decremented
     * state is being calculated
     * @return true if incrementing after a decrement is allowed, the state is from a different invocation id
     * and its only change state is a decrease
     */
    public static boolean isMaxRepetitionsSettingsStateAPreviousDecrementedState(
            MaxRepetitionsSettingsState maxRepetitionsSettingsState,
            GetBulkInvocationId invocationId, boolean shouldIncrementOnDecrement) {
        ValidationUtils.checkNull(maxRepetitionsSettingsState);
        ValidationUtils.checkNull(invocationId);
        // A state recorded by the same id never qualifies, even if its change states are only
        // DECREASED. Only the numeric ids are compared, not the oids.
        return shouldIncrementOnDecrement &&
                maxRepetitionsSettingsState.getInvocationId().getId() != invocationId.getId()
                && DECREMENT_CHANGE_STATE_SET.equals(maxRepetitionsSettingsState.getChangeStates());
    }

    /**
     * A max-repetitions adjusting strategy should only be used if configured max repetitions greater than 0.
     *
     * @param configuredMaxRepetitions the max repetitions requested in a get bulk pdu
     * @return true if a max-repetitions adjusting strategy should be used
     * on a get bulk invocation with the given max repetitions value, else false
     */
    public static boolean isAdjustable(int configuredMaxRepetitions) {
        return configuredMaxRepetitions > 0;
    }

    /**
     * Returns true if the given max repetitions value is less than the configured max repetitions value.
     *
     * @param maxRepetitions the current maxRepetitions value
     * @param configuredMaxRepetitions the maximum configured max repetitions value set for a multi-oid poll
     * @return false if the two values are equal
     */
    public static boolean isNotMaxSetting(int maxRepetitions, int configuredMaxRepetitions) {
        return maxRepetitions < configuredMaxRepetitions;
    }

    /**
     * Determine if the current results contain only matching results for all oid groups to implement the number of
     * repetitions for a given snmp pdu.
     *
     * @param oids                     the oids being polled for the current request/invocationId
     * @param nonRepeaters             the number of non-repeater oids at the beginning of varBinds
     * @param varBinds                 the varBind results in the request.
     * @param oidExtractor             the function to extract the OID from a varBind type
     * @param isExceptionPredicate     the function to determine if a varBind is an exception
     * @param <T>                      the type of varBind
     * @return false if any varBind could not be matched to an oid
     */
    public static <T> boolean isAllMatchingResult(List<Oid> oids, int nonRepeaters, List<T> varBinds, Function<T, Oid> oidExtractor, Predicate<T> isExceptionPredicate) {
        ValidationUtils.checkEmptyCollection(oids);
        ValidationUtils.checkNull(varBinds);
        ValidationUtils.checkNull(oidExtractor);
        ValidationUtils.checkNull(isExceptionPredicate);

        // No varbinds, or only non-repeaters, counts as not matching.
        if (varBinds.isEmpty() || (varBinds.size() <= nonRepeaters)) {
            return false;
        }

        // t = tabular, l = last
        // nr = non-repeaters, r1*n = repeater col1*nth repetition
        // (t1r1, t1r2, t1r3, t2r1, t2r2, t2r3, ...etc, lcol1r1...lastColnr1)
        for (int varBindsIndex = nonRepeaters; varBindsIndex < varBinds.size(); ) {
            // Each pass checks one repetition row, pairing oids from index nonRepeaters onward
            // with consecutive varbinds. A row cut short returns false, e.g. oids [a, b] with
            // varbinds a.1, b.1, a.2.
            for (int i = nonRepeaters; i < oids.size(); ++i) {
                // not enough repetitions to fill all slots -- last tabular column
                if (varBindsIndex >= varBinds.size()) {
                    return false;
                }

                final Oid oid = oids.get(i);
                final T varBind = varBinds.get(varBindsIndex++);

                if (varBind == null) {
                    return false;
                }

                final Oid varBindOid = oidExtractor.apply(varBind);

                // A varbind outside its column's subtree means the response ran past that column.
                if (isExceptionPredicate.test(varBind) || !varBindOid.startsWith(oid)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Create a {@link SnmpVarBind} list satisfying the requirements of exactly x number of repetition for the given
     * oids.
     *
     * @param oids the oids which each need numberOfResults results
     * @param numberOfResultsPerOid the number of repetitions for each of the provided oids
     * @return the generated list of SnmpVarBind results.
     */
    public static List<SnmpVarBind> createSnmpVarBindList(List<Oid> oids, int numberOfResultsPerOid) {
        // Repetition-major order, as in a GetBulk response: oids [a, b] with 2 results give a.1,
        // b.1, a.2, b.2.
        final List<SnmpVarBind> varBindsList = new ArrayList<>();

        for (int i = 0; i < numberOfResultsPerOid; ++i) {
            for (Oid oid : oids) {
                final OID subOid = new OID(oid.append(i + 1).toIntegers());
                varBindsList.add(new SnmpVarBind(new VariableBinding(subOid)));
            }
        }

        return varBindsList;
    }

    /**
     * Create a {@link PDU} list satisfying the requirements of at least numberOfResults number of repetitions for the
     * given oids.
     *
     * @param oids              the oids which each need at least numberOfResults results
     * @param numberOfResponses the number of repetitions for each of the provided oids
     * @return the generated list of PDUs
     */
    public static List<Object> createPduList(List<Oid> oids, int numberOfResponses) {
        ValidationUtils.checkNull(oids);

        final List<Object> pduList = new ArrayList<>();

        // PDU i holds i+1 results per oid in column-major order. For oids [a, b], the second PDU
        // is a.1, a.2, b.1, b.2.
        for (int i = 0; i < numberOfResponses; ++i) {
            final List<VariableBinding> variableBindings = createVariableBindingList(oids, i + 1);
            final PDU pdu = new PDU();
            pdu.setVariableBindings(variableBindings);
            pduList.add(pdu);
        }

        return pduList;
    }


    private static List<VariableBinding> createVariableBindingList(List<Oid> oids, int numberOfVarBinds) {
        ValidationUtils.checkNull(oids);

        final List<VariableBinding> varBindsList = new ArrayList<>();

        for (Oid oid : oids) {
            for (int i = 0; i < numberOfVarBinds; ++i) {
                final OID subOid = new OID(oid.append(i + 1).toIntegers());
                varBindsList.add(new VariableBinding(subOid));
            }
        }

        return varBindsList;
    }
}
