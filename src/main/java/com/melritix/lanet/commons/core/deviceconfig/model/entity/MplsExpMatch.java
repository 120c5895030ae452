/*
 * Immutable match condition of type MPLS that holds one or more integers, each from 0 to 7. Both
 * constructors check the range, and the list constructor also rejects a null or empty list.
 * addMplsValue and setMplsValues build new instances through the list constructor, so every
 * instance meets the same checks.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class MplsExpMatch extends MatchStatement {

    private final ImmutableList<Integer> mplsValues;

    /**
     * Constructor
     *
     * @param isMatchStatement indicates if it is a match statement
     * @param mplsValue        an integer in range [0,7]
     */
    public MplsExpMatch(boolean isMatchStatement, int mplsValue) {
        super(Type.MPLS, isMatchStatement);
        if (mplsValue < 0 || mplsValue > 7) {
            throw new IllegalArgumentException("mplsValue is not in range");
        }
        this.mplsValues = CollectionUtils.toImmutableList(new Integer[]{mplsValue});
    }

    /**
     * Constructor
     *
     * @param isMatchStatement indicates if it is a match statement
     * @param mplsValueL       a list of  integer in range [0,7]
     */
    public MplsExpMatch(boolean isMatchStatement, List<Integer> mplsValueL) {
        super(Type.MPLS, isMatchStatement);
        if (mplsValueL == null) {
            throw new IllegalArgumentException("mplsValues is null");
        }

        if (mplsValueL.isEmpty()) {
            throw new IllegalArgumentException("mplsValues is empty");
        }

        for (int i = 0; i < mplsValueL.size(); i++) {
            // Each element is unboxed to int here, so a null element throws NullPointerException
            // before the range check.
            int value = mplsValueL.get(i);
            if (value < 0 || value > 7) {
                throw new IllegalArgumentException(" A value in mplsValues is not in range");
            }
        }
        this.mplsValues = CollectionUtils.toImmutableList(mplsValueL);

    }

    /**
     * Add an mpls value to the list mplsValues
     *
     * @param mplsValue an integer in range [0,7]
     * @return a new MplsExpMatch
     */
    public MplsExpMatch addMplsValue(int mplsValue) {
        if (mplsValue < 0 || mplsValue > 7) {
            throw new IllegalArgumentException("mplsValue is not in range");
        }

        // The value is range-checked before the list is built, and the list constructor then
        // checks every element again. This class makes no duplicate check, so adding 3 to a list
        // that already holds 3 is not refused here.
        List<Integer> mplsValues = CollectionUtils.immutableAdd(this.mplsValues, mplsValue);
        return new MplsExpMatch(isMatch(), mplsValues);
    }

    public List<Integer> getMplsValues() {
        return mplsValues;
    }

    public MplsExpMatch setMplsValues(List<Integer> mplsValues) {
        // An equal list returns this unchanged. Any other value, including null or an empty list,
        // goes through the list constructor and is rejected there if it is invalid.
        if (Objects.equals(this.mplsValues, mplsValues)) {
            return this;
        }
        return new MplsExpMatch(isMatch(), mplsValues);
    }
    
    @Override
    public String toString() {
        return "MplsExpMatch[Type=" + getType() + ",match=" + isMatch() + ",mplsValues=" + mplsValues + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MplsExpMatch)) {
            return false;
        }
        MplsExpMatch i = (MplsExpMatch) o;
        // The type is not compared because every instance of this final class has type MPLS.
        // hashCode still folds the type in, which stays consistent because it is constant.
        return Objects.equals(mplsValues, i.mplsValues) && (this.isMatch() == i.isMatch());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ (this.isMatch() ? 1 : 0) ^ Objects.hashCode(mplsValues);
    }
}
