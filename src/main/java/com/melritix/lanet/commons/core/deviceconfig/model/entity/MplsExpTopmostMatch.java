/*
 * Immutable match condition of type MPLS_TOPMOST, following the same rules as the plain MPLS
 * match: one or more integers between 0 and 7 inclusive. Every instance passes through one of two
 * constructors that enforce the range, and the list constructor also rejects null or empty input.
 * addMplsValue and setMplsValues return new instances built through it, except that setMplsValues
 * returns the same instance when given an equal list.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class MplsExpTopmostMatch extends MatchStatement {

    private final ImmutableList<Integer> mplsValues;

    /**
     * Constructor
     *
     * @param isMatchStatement indicates if it is a match statement
     * @param mplsValue        an integer in range [0,7]
     */
    public MplsExpTopmostMatch(boolean isMatchStatement, int mplsValue) {
        super(Type.MPLS_TOPMOST, isMatchStatement);
        if (mplsValue < 0 || mplsValue > 7) {
            throw new IllegalArgumentException("mplsValue is not in range");
        }
        // A single value becomes a one-element immutable list; for example, a value of 5 gives
        // [5].
        this.mplsValues = CollectionUtils.toImmutableList(new Integer[]{mplsValue});
    }

    /**
     * Constructor
     *
     * @param isMatchStatement indicates if it is a match statement
     * @param mplsValuesL      a list of  integer in range [0,7]
     */
    public MplsExpTopmostMatch(boolean isMatchStatement, List<Integer> mplsValuesL) {
        super(Type.MPLS_TOPMOST, isMatchStatement);
        if (mplsValuesL == null) {
            throw new IllegalArgumentException("mplsValues is null");
        }

        if (mplsValuesL.size() == 0) {
            throw new IllegalArgumentException("mplsValues size is zero");
        }

        for (int i = 0; i < mplsValuesL.size(); i++) {
            // Unboxing each element to int throws NullPointerException for a null entry before the
            // range is tested.
            int value = mplsValuesL.get(i);
            if (value < 0 || value > 7) {
                throw new IllegalArgumentException(" A value in mplsValues is not in range");
            }
        }
        this.mplsValues = CollectionUtils.toImmutableList(mplsValuesL);

    }

    /**
     * Add an mpls value to the list mplsValues
     *
     * @param mplsValue an integer in range [0,7]
     * @return a new MplsExpTopmostMatch
     */
    public MplsExpTopmostMatch addMplsValue(int mplsValue) {
        if (mplsValue < 0 || mplsValue > 7) {
            throw new IllegalArgumentException("mplsValue is not in range");
        }
        // The value is checked once here, and again along with every other element when the list
        // constructor builds the new instance.
        List<Integer> mplsValues = CollectionUtils.immutableAdd(this.mplsValues, mplsValue);
        return new MplsExpTopmostMatch(isMatch(), mplsValues);
    }

    public List<Integer> getMplsValues() {
        return mplsValues;
    }

    public MplsExpTopmostMatch setMplsValues(List<Integer> mplsValues) {
        if (Objects.equals(this.mplsValues, mplsValues)) {
            return this;
        }
        return new MplsExpTopmostMatch(isMatch(), mplsValues);
    }

    @Override
    public String toString() {
        return "MplsExpTopmostMatch[Type=" + getType() + ",match=" + isMatch() + ",mplsValues=" + mplsValues + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This class is not final, so instances of a subclass that keep this equals pass the
        // instanceof test and are compared only by their values and match flag.
        if (!(o instanceof MplsExpTopmostMatch)) {
            return false;
        }
        MplsExpTopmostMatch i = (MplsExpTopmostMatch) o;
        return Objects.equals(mplsValues, i.mplsValues) && (this.isMatch() == i.isMatch());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ (this.isMatch() ? 1 : 0) ^ Objects.hashCode(mplsValues);
    }
}
