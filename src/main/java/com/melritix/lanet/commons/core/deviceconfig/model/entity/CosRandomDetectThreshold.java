/*
 * Holds a COS random-detect threshold in final fields: Cos values, minimum and maximum thresholds,
 * a unit, and percent and aggregate flags. Its threshold setters never modify this object; each
 * returns either this object or a new copy with one value changed. The nested Unit enum turns a
 * display name back into a constant.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CosRandomDetectThreshold extends RandomDetectThreshold {

    public enum Unit implements Labeled {

        BYTES("bytes"), KBYTES("kbytes"), MBYTES("mbytes"), MS("ms"), PACKETS("packets"), PERCENT("percent"), US("us");

        /**
         * Compares each constant's display name ignoring case, so "KBytes" returns KBYTES. An
         * unknown name returns null rather than throwing, and so does null, because
         * equalsIgnoreCase(null) is false.
         */
        public static Unit getEnumForDisplayName(String displayName) {
            for (final Unit value : values()) {
                if (value.displayName.equalsIgnoreCase(displayName)) {
                    return value;
                }
            }
            return null;
        }

        private final String displayName;

        private Unit(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    private final List<Cos> cosValues;
    private final Unit unit;
    private final boolean isPercent;
    private final boolean isAggregate;

    public CosRandomDetectThreshold(List<Cos> cosValues, int minThreshold, int maxThreshold, Unit unit, boolean isPercent, boolean isAggregate) {
        super(RandomDetect.Type.COS, minThreshold, maxThreshold, null);
        ValidationUtils.checkNull(cosValues);
        // Copies the list so that later changes to the caller's list don't reach this object.
        this.cosValues = new ArrayList<>(cosValues);
        this.unit = unit;
        this.isPercent = isPercent;
        this.isAggregate = isAggregate;
    }

    @Override
	public RandomDetectThreshold setMinThreshold(int minThreshold) {
        // Returns this when the value is unchanged, or else a copy with the new minimum and the
        // current maximum, so callers must keep the returned object.
        if (this.minThreshold == minThreshold) {
            return this;
        }

        return new CosRandomDetectThreshold(cosValues, minThreshold, maxThreshold, unit, isPercent, isAggregate);
    }

    @Override
	public RandomDetectThreshold setMaxThreshold(int maxThreshold) {
        if (this.maxThreshold == maxThreshold) {
            return this;
        }

        return new CosRandomDetectThreshold(cosValues, minThreshold, maxThreshold, unit, isPercent, isAggregate);
    }

    @Override
    public RandomDetectThreshold setMarkProbDenom(Integer markProbDenom){
        // Always throws UnsupportedOperationException, so code working through the base type must
        // not call this on a COS threshold.
        throw new UnsupportedOperationException("setMarkPropDenom is unsupported for CosRandomDetect.");
    }
    
    public List<Cos> getCosValues() {
        return cosValues;
    }

    public boolean isPercent() {
        return isPercent;
    }

    public Unit getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        String msg = "CosRandomDetectThreshold=[cosValues=" + cosValues + ",unit=" + unit + ",isPercent=";
        msg += isPercent + ",isAggregate=" + isAggregate + ",minThreshold=" + minThreshold + ",maxThreshold=";
        msg += maxThreshold + "]";

        return msg;
    }

    @Override
    public boolean equals(Object object) {

        if (!(object instanceof CosRandomDetectThreshold)) {
            return false;
        }

        CosRandomDetectThreshold threshold = (CosRandomDetectThreshold) object;

        return cosValues.equals(threshold.cosValues) && unit == threshold.unit &&
                isPercent == threshold.isPercent && isAggregate == threshold.isAggregate &&
                minThreshold == threshold.minThreshold && maxThreshold == threshold.maxThreshold;
    }

    public boolean isAggregate() {
        return isAggregate;
    }

    @Override
    public int hashCode() {

        // XORs a hash of every field that equals compares, so equal objects get equal hashes. The
        // two flags use different constants, so isPercent true with isAggregate false gives 1 ^ 4
        // = 5. Equal minimum and maximum thresholds cancel out, for example 10 ^ 10 = 0.
        return cosValues.hashCode() ^
                Objects.hashCode(unit) ^
                (isPercent ? 1 : 2) ^
                (isAggregate ? 3 : 4) ^
                getMinThreshold() ^
                getMaxThreshold();
    }
}
