/*
 * Decides whether a move from one enum state to another counts as a matching transition. A matcher
 * is configured only through its nested Builder, which gathers the allowed from-states and
 * to-states, or marks either side as accepting any state, and sets whether null states are
 * allowed. build() validates those settings, freezes both state sets and hands the builder's
 * fields to the private constructor, so a built matcher is not changed afterwards. Callers then
 * ask isMatchingTransition for each observed pair of states.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.ImmutableSetBuilder;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class TransitionMatcher<T extends Enum> {

    private final Set<T> fromStateSet;
    private final Set<T> toStateSet;
    private final boolean isFromAnyState;
    private final boolean isToAnyState;
    private final boolean allowNullStates;

    /**
     * The frozen builder sets are stored as they are rather than copied, so build() must freeze
     * them before this constructor runs.
     */
    private TransitionMatcher(Builder<T>  builder) {
        fromStateSet = builder.fromStateSet;
        toStateSet = builder.toStateSet;
        isFromAnyState = builder.isFromAnyState;
        isToAnyState = builder.isToAnyState;
        allowNullStates = builder.allowNullStates;
    }

    /**
     * Unless null states are allowed, fromState and toState both must be
     * non-null or this method returns false. Two equal non-null states
     * never match. Otherwise each state must either have been added to the
     * matcher or its side must accept any state.
     *
     * @param fromState The from state of the event
     * @param toState The to state of the event
     * @return true if the transition matches, false otherwise
     */
    public boolean isMatchingTransition(T fromState, T toState) {
        if (!allowNullStates && (fromState == null || toState == null)) {
            return false;
        }

        // Equal states are a non-transition and never match, even when both sides accept any
        // state; with from {A} and to {B}, (A, B) matches, while (A, A) and (B, B) both fail here
        // or below.
        if (fromState != null && toState != null) {
            if (fromState.equals(toState)) {
                return false;
            }
        }

        return (fromStateSet.contains(fromState) || isFromAnyState) && (toStateSet.contains(toState) || isToAnyState);
    }

    public static final class Builder<T extends Enum>  {
        private final ImmutableSetBuilder<T> fromStateSet = new ImmutableSetBuilder<>();
        private final ImmutableSetBuilder<T> toStateSet = new ImmutableSetBuilder<>();
        private boolean isFromAnyState = false;
        private boolean isToAnyState = false;
        private boolean allowNullStates = false;

        public Builder<T>  fromState(T fromState) {
            // This guard only stops adding states after isFromAnyState(true); calling
            // isFromAnyState(true) after adding states is still accepted, and both settings are
            // kept.
            if (isFromAnyState) {
                throw new IllegalStateException("Can't add from states if fromAnyState is set");
            }

            fromStateSet.add(fromState);
            return this;
        }

        public Builder<T>  fromStates(T... fromStates) {
            if (isFromAnyState) {
                throw new IllegalStateException("Can't add from states if fromAnyState is set");
            }

            for (T state : fromStates) {
                fromStateSet.add(state);
            }

            return this;
        }

        public Builder<T>  isFromAnyState(boolean isFromAnyState) {
            this.isFromAnyState = isFromAnyState;
            return this;
        }

        public Builder<T>  isToAnyState(boolean isToAnyState) {
            this.isToAnyState = isToAnyState;
            return this;
        }

        public Builder<T>  toState(T toState) {
            // Unlike the from-side guards, this throws IllegalArgumentException rather than
            // IllegalStateException.
            if (isToAnyState) {
                throw new IllegalArgumentException("Can't add to states if toAnyState set");
            }

            toStateSet.add(toState);
            return this;
        }

        public Builder<T>  toStates(T... toStates) {
            if (isToAnyState) {
                throw new IllegalArgumentException("Can't add to states if toAnyState set");
            }

            for (T state : toStates) {
                toStateSet.add(state);
            }

            return this;
        }

        public Builder<T>  allowNullStates(boolean shouldAllowNullStates) {
            allowNullStates = shouldAllowNullStates;
            return this;
        }

        /**
         * Validation runs before freezing, so a builder that throws can still be corrected and
         * built again.
         */
        public TransitionMatcher<T>  build() {
            validateBuilderOrThrowException();
            fromStateSet.freeze();
            toStateSet.freeze();
            return new TransitionMatcher<>(this);
        }

        private void validateBuilderOrThrowException() {
            // Checks run in order and only the first failure is reported: an empty from side, then
            // an empty to side, then a null state added while nulls are not allowed.
            if (fromStateSet.isEmpty() && !isFromAnyState) {
                throw new IllegalArgumentException("fromStateSet must contain at least one value unless isFromAnyState is set");
            } else if (toStateSet.isEmpty() && !isToAnyState) {
                throw new IllegalArgumentException("toStateSet must contain at least one value unless isToAnyState is set");
            } else if (!allowNullStates && (fromStateSet.contains(null) || toStateSet.contains(null))) {
                throw new IllegalArgumentException("A null state was added but allowNullStates was set to false");
            }
        }
    }

    @Override
    public int hashCode() {
        // allowNullStates is left out of both hashCode and equals, so two matchers that differ
        // only in that setting compare equal and hash alike.
        return Objects.hash(fromStateSet, toStateSet, isFromAnyState, isToAnyState);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof TransitionMatcher)) {
            return false;
        }

        TransitionMatcher otherMatcher = (TransitionMatcher)other;

        return  Objects.equals(this.fromStateSet, otherMatcher.fromStateSet) &&
                Objects.equals(this.toStateSet, otherMatcher.toStateSet) &&
                Objects.equals(this.isFromAnyState, otherMatcher.isFromAnyState) &&
                Objects.equals(this.isToAnyState, otherMatcher.isToAnyState);
    }
}
