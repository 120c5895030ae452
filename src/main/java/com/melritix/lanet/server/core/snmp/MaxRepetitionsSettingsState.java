package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * State associated with the max repetitions values used when polling an oid on a target
 */
@Immutable
public final class MaxRepetitionsSettingsState {
    /**
     * Used to recognize a change set holding only NO_CHANGE, so that it normalizes to the same
     * empty set as no changes at all and equals/hashCode treat both alike.
     */
    private static final Set<ChangeState> NO_CHANGE_STATE = Collections.singleton(ChangeState.NO_CHANGE);

    private final GetBulkInvocationId invocationId;
    private final int maxRepetitions;
    private final Set<ChangeState> changeStates;
    private final Set<ChangeState> loggingChangeStates;
    private final boolean dataCapped;
    private final long lastIncreaseTestTimeMillis;
    private final SnmpPollingSettings pollingSettings;

    //May be null.
    private final DataCappedResultSettingsState dataCappedResultSettingsState;

    /**
     * Constructs a max repetitions settings state.
     *
     * @param invocationId           identifies the oids this max repetitions object is used for.
     * @param maxRepetitions         the current adjusted value of max repetitions to use when doing a bulk get
     * @param changeStates           the current reasons why this maxRepetitions value has changed.  If empty or just ChangeState.NO_CHANGE,
     *                               then the state will be normalized such that the set is empty.
     * @param loggingChangeStates    the saved changeStates to use for the state log.
     * @param dataCapped             true if a capped result set has caused the repetitions value to be adjusted down.
     * @param lastIncreaseTestTimeMillis  time of the last increase test.
     * @param pollingSettings        the SNMP polling settings.
     * @param dataCappedResultSettingsState contains data needed when handling a result from a capped data set; may be null.
     */
    public MaxRepetitionsSettingsState(GetBulkInvocationId invocationId,
                                       int maxRepetitions,
                                       Set<ChangeState> changeStates,
                                       Set<ChangeState> loggingChangeStates,
                                       boolean dataCapped,
                                       long lastIncreaseTestTimeMillis,
                                       SnmpPollingSettings pollingSettings,
                                       DataCappedResultSettingsState dataCappedResultSettingsState) {
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkNull(changeStates);
        ValidationUtils.checkNull(loggingChangeStates);
        ValidationUtils.checkNull(pollingSettings);

        this.invocationId = invocationId;
        this.maxRepetitions = maxRepetitions;
        // The empty check must come first: EnumSet.copyOf throws IllegalArgumentException for an
        // empty collection that is not itself an EnumSet. The copy also keeps later edits to the
        // caller's set out of this immutable state. A set holding NO_CHANGE together with other
        // states is kept as is.
        this.changeStates = changeStates.isEmpty() || NO_CHANGE_STATE.equals(changeStates) ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(changeStates));
        // Unlike changeStates, a lone NO_CHANGE is kept here. It is only the empty set that is
        // replaced, for the same copyOf reason as above.
        this.loggingChangeStates = loggingChangeStates.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(loggingChangeStates));
        this.dataCapped = dataCapped;
        this.lastIncreaseTestTimeMillis = lastIncreaseTestTimeMillis;
        this.pollingSettings = pollingSettings;
        this.dataCappedResultSettingsState = dataCappedResultSettingsState;
    }

    /**
     * Constructs a max repetitions settings state whose logging change states are its normalized change states.
     *
     * @param invocationId           identifies the oids this max repetitions object is used for.
     * @param maxRepetitions         the current adjusted value of max repetitions to use when doing a bulk get
     * @param changeStates           the current reasons why this maxRepetitions value has changed.  If empty or just ChangeState.NO_CHANGE,
     *                               then the state will be normalized such that the set is empty.
     * @param dataCapped             true if a capped result set has caused the repetitions value to be adjusted down.
     * @param lastIncreaseTestTimeMillis  time of the last increase test.
     * @param pollingSettings        the SNMP polling settings.
     * @param dataCappedResultSettingsState contains data needed when handling a result from a capped data set; may be null.
     */
    public MaxRepetitionsSettingsState(GetBulkInvocationId invocationId,
                                       int maxRepetitions,
                                       Set<ChangeState> changeStates,
                                       boolean dataCapped,
                                       long lastIncreaseTestTimeMillis,
                                       SnmpPollingSettings pollingSettings,
                                       DataCappedResultSettingsState dataCappedResultSettingsState) {
        ValidationUtils.checkNull(invocationId);
        ValidationUtils.checkNull(changeStates);
        ValidationUtils.checkNull(pollingSettings);

        this.invocationId = invocationId;
        this.maxRepetitions = maxRepetitions;
        this.changeStates = changeStates.isEmpty() || NO_CHANGE_STATE.equals(changeStates) ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(changeStates));
        // Shares the normalized set, so a lone NO_CHANGE yields empty logging states here, whereas
        // the other constructor would keep it.
        this.loggingChangeStates = this.changeStates;
        this.dataCapped = dataCapped;
        this.lastIncreaseTestTimeMillis = lastIncreaseTestTimeMillis;
        this.pollingSettings = pollingSettings;
        this.dataCappedResultSettingsState = dataCappedResultSettingsState;
    }

    public GetBulkInvocationId getInvocationId() {
        return invocationId;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    /**
     * @return the current reasons why this maxRepetitions value has changed or if normalized, the empty set.
     */
    public Set<ChangeState> getChangeStates() {
        return changeStates;
    }

    public Set<ChangeState> getLoggingChangeStates() {
        return loggingChangeStates;
    }

    public boolean isDataCapped() {
        return dataCapped;
    }

    public long getLastIncreaseTestTimeMillis() {
        return lastIncreaseTestTimeMillis;
    }

    public SnmpPollingSettings getPollingSettings() {
        return pollingSettings;
    }

    public boolean hasDataCappedResultSettingsState() {
        return dataCappedResultSettingsState != null;
    }

    public DataCappedResultSettingsState getDataCappedResultSettingsState() {
        return dataCappedResultSettingsState;
    }

    /**
     * @param newMaxRepetitionsSettingsState settings with new values.
     * @return a state with the values of newMaxRepetitionsSettingsState, merged change states, merged data capped flag and the later increase test time.
     * @throws IllegalArgumentException if newMaxRepetitionsSettingsState is associated with a different set of oids than this object
     */
    public MaxRepetitionsSettingsState merge(MaxRepetitionsSettingsState newMaxRepetitionsSettingsState) throws IllegalArgumentException {
        ValidationUtils.checkNull(newMaxRepetitionsSettingsState);

        // Only the oid sets must match; the invocation ids may differ.
        if (!this.invocationId.getOids().equals(newMaxRepetitionsSettingsState.getInvocationId().getOids())) {
            throw new IllegalArgumentException("Attempting to merge two MaxRepetitionsSettings that are associated with different sets of OIDs.");
        }

        Set<ChangeState> changeStates;
        // For a different invocation with the same oids, this state's change states are dropped.
        // Logging change states are still unioned below.
        if (invocationId.getId() != newMaxRepetitionsSettingsState.getInvocationId().getId()) {
            //The oid sets are the same, but the id is different: just use the change states from newMaxRepetitionsSettingsState.
            changeStates = newMaxRepetitionsSettingsState.getChangeStates();
        } else {
            changeStates = mergeChangeStates(this.changeStates, newMaxRepetitionsSettingsState.getChangeStates());
        }

        // Logging change states are always unioned, whatever the invocation ids.
        Set<ChangeState> loggingChangeStates = mergeChangeStates(this.loggingChangeStates, newMaxRepetitionsSettingsState.getLoggingChangeStates());

        // Rule example: existing capped at 20 and new value 20 stays capped; new value 25 is not
        // capped; a capped new state is always capped.
        boolean isDataCapped = mergeIsDataCapped(this, newMaxRepetitionsSettingsState);

        // Values from the new state win, except the change states, the capped flag and the
        // increase test time, which takes the later of the two.
        return new MaxRepetitionsSettingsState(newMaxRepetitionsSettingsState.getInvocationId(),
                newMaxRepetitionsSettingsState.getMaxRepetitions(),
                changeStates,
                loggingChangeStates,
                isDataCapped,
                Math.max(this.lastIncreaseTestTimeMillis, newMaxRepetitionsSettingsState.getLastIncreaseTestTimeMillis()),
                newMaxRepetitionsSettingsState.getPollingSettings(),
                newMaxRepetitionsSettingsState.getDataCappedResultSettingsState());
    }

    /**
     * @return true if and only if the merged max repetition settings states values are data capped.
     */
    private static boolean mergeIsDataCapped(MaxRepetitionsSettingsState existingMaxRepetitionsSettingsState, MaxRepetitionsSettingsState newMaxRepetitionsSettingsState) {
        ValidationUtils.checkNull(existingMaxRepetitionsSettingsState);
        ValidationUtils.checkNull(newMaxRepetitionsSettingsState);

        // A capped new state wins outright.
        if (newMaxRepetitionsSettingsState.isDataCapped()) {
            return true;
        } else if (!existingMaxRepetitionsSettingsState.isDataCapped()) {
            //new not capped and existing not capped.
            return false;
        } else {
            //Existing capped: stays capped only while the max repetitions value is unchanged.
            return existingMaxRepetitionsSettingsState.getMaxRepetitions() == newMaxRepetitionsSettingsState.getMaxRepetitions();
        }
    }

    /**
     * Returns the union as a mutable EnumSet; the constructor copies it into an unmodifiable set.
     * A union like {NO_CHANGE, X} is not normalized, because only a lone NO_CHANGE is.
     */
    private static Set<ChangeState> mergeChangeStates(Set<ChangeState> existingChangeStates, Set<ChangeState> newChangeStates) {
        ValidationUtils.checkNull(existingChangeStates);
        ValidationUtils.checkNull(newChangeStates);

        Set<ChangeState> mergedChangeStates = EnumSet.noneOf(ChangeState.class);
        mergedChangeStates.addAll(existingChangeStates);
        mergedChangeStates.addAll(newChangeStates);
        return mergedChangeStates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MaxRepetitionsSettingsState)) {
            return false;
        }
        MaxRepetitionsSettingsState that = (MaxRepetitionsSettingsState) o;
        // Every field takes part, so two states differing only in logging change states or
        // increase test time are unequal.
        return maxRepetitions == that.maxRepetitions &&
                dataCapped == that.dataCapped &&
                lastIncreaseTestTimeMillis == that.lastIncreaseTestTimeMillis &&
                invocationId.equals(that.invocationId) &&
                changeStates.equals(that.changeStates) &&
                loggingChangeStates.equals(that.loggingChangeStates) &&
                pollingSettings.equals(that.pollingSettings) &&
                Objects.equals(dataCappedResultSettingsState, that.dataCappedResultSettingsState);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hash(maxRepetitions, dataCapped, invocationId, changeStates, loggingChangeStates, lastIncreaseTestTimeMillis, pollingSettings, dataCappedResultSettingsState);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "" +
                "[invocationId=" + invocationId +
                ", maxRepetitions=" + maxRepetitions +
                ", changeStates=" + changeStates +
                ", loggingChangeStates=" + loggingChangeStates +
                ", dataCapped=" + dataCapped +
                ", lastIncreaseTestTimeMillis=" + lastIncreaseTestTimeMillis +
                ", pollingSettings=" + pollingSettings +
                ", dataCappedResultSettingsState=" + dataCappedResultSettingsState +
                "]";
    }
}
