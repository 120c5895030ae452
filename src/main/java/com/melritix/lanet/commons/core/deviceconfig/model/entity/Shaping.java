package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Shaping configuration.
 */
@Immutable
public final class Shaping implements Serializable {
    /**
     * Every field is final and each setter builds a new instance. type, rateUnit and
     * unknownElements are never null after construction; the other boxed fields may be null.
     */
    private final Type type;
    /**
     * rate is taken as given, including zero or negative values, and is read together with
     * rateUnit.
     */
    private final long rate;
    private final RateUnit rateUnit;
    private final Long burstSize;
    private final Long excessBurstSize;
    private final Integer burstTime;
    private final Integer excessBurstTime;
    private final Integer userDefinedOffset;
    private final ImmutableList<String> unknownElements;

    /**
     * Gets new instance.
     *
     * @param type                the shaping type.
     * @param rate                the shaping rate.
     * @param rateUnit            the shaping rate units.
     * @param burstSize           the shaping burst size, or null.
     * @param excessBurstSize     the shaping excess burst size, or null.
     * @param burstTime           the shaping burst time, or null.
     * @param excessBurstTime     the shaping excess burst time, or null.
     * @param userDefinedOffset   the shaping user defined offset, or null.
     */
    public Shaping(Type type,
                   long rate,
                   RateUnit rateUnit,
                   Long burstSize,
                   Long excessBurstSize,
                   Integer burstTime,
                   Integer excessBurstTime,
                   Integer userDefinedOffset) {
        // Delegates with an empty list so the null checks live in one constructor.
        this(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, CollectionUtils.emptyImmutableList());
    }

    /**
     * Gets new instance.
     *
     * @param type                the shaping type.
     * @param rate                the shaping rate.
     * @param rateUnit            the shaping rate units.
     * @param burstSize           the shaping burst size, or null.
     * @param excessBurstSize     the shaping excess burst size, or null.
     * @param burstTime           the shaping burst time, or null.
     * @param excessBurstTime     the shaping excess burst time, or null.
     * @param userDefinedOffset   the shaping user defined offset, or null.
     * @param unknownElements     the list of unknown elements.
     */
    public Shaping(Type type,
                   long rate,
                   RateUnit rateUnit,
                   Long burstSize,
                   Long excessBurstSize,
                   Integer burstTime,
                   Integer excessBurstTime,
                   Integer userDefinedOffset,
                   List<String> unknownElements) {
        // type must not be null because isPeakShaping and isAverageShaping call type.equals
        // without a guard.
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (rateUnit == null) {
            throw new IllegalArgumentException("rateUnit is null");
        }
        if (unknownElements == null) {
            throw new IllegalArgumentException("unknownElements is null");
        }
        // One null entry rejects the whole list before it is stored.
        for (String unknownElement : unknownElements) {
            if (unknownElement == null) {
                throw new IllegalArgumentException("unknownElement is null");
            }
        }
        this.type = type;
        this.rate = rate;
        this.rateUnit = rateUnit;
        this.burstSize = burstSize;
        this.excessBurstSize = excessBurstSize;
        this.burstTime = burstTime;
        this.excessBurstTime = excessBurstTime;
        this.userDefinedOffset = userDefinedOffset;
        // getUnknownElements returns this same instance, so callers never see a List of another
        // type.
        this.unknownElements = CollectionUtils.toImmutableList(unknownElements);
    }

    /**
     * Gets the type.
     *
     * @return the type.
     */
    public Type getType() {
        return type;
    }

    /**
     * Sets the type.
     *
     * @param type the type.
     *
     * @return a new Shaping
     */
    public Shaping setType(Type type) {
        // Setters go through the full constructor, so setType(null) or setRateUnit(null) throws
        // IllegalArgumentException.
        return new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    /**
     * Checks if the shaping type is {@link Type#PEAK}.
     *
     * @return true, if shaping type is PEAK.
     */
    public boolean isPeakShaping() {
        // AVERAGE_PERCENT and PERCENT count as neither peak nor average shaping.
        return type.equals(Shaping.Type.PEAK);
    }

    /**
     * Checks if the shaping type is {@link Type#AVERAGE}.
     *
     * @return true, if shaping type is AVERAGE.
     */
    public boolean isAverageShaping() {
        return type.equals(Shaping.Type.AVERAGE);
    }

    /**
     * Gets the rate.
     *
     * @return the rate.
     */
    public long getRate() {
        return rate;
    }

    /**
     * Sets the rate.
     *
     * @param rate the rate.
     *
     * @return a new Shaping
     */
    public Shaping setRate(long rate) {
        // Returns a new instance even when the rate is unchanged. Only setUnknownElements returns
        // this for an equal value.
        return new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    /**
     * Gets the rate unit.
     *
     * @return the rate unit.
     */
    public RateUnit getRateUnit() {
        return rateUnit;
    }

    /**
     * Sets the rateUnit.
     *
     * @param rateUnit the rateUnit.
     *
     * @return a new Shaping
     */
    public Shaping setRateUnit(RateUnit rateUnit) {
        return new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    /**
     * Gets the burst size, or null.
     *
     * @return the burst size, or null.
     */
    public Long getBurstSize() {
        return burstSize;
    }

    /**
     * Sets the burstSize.
     *
     * @param burstSize the burstSize, or null.
     *
     * @return a new Shaping
     */
    public Shaping setBurstSize(Long burstSize) {
        return new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    /**
     * Gets the excess burst size, or null.
     *
     * @return the excess burst size, or null.
     */
    public Long getExcessBurstSize() {
        return excessBurstSize;
    }

    /**
     * Sets the excess burstSize.
     *
     * @param excessBurstSize the excess burstSize, or null.
     *
     * @return a new Shaping
     */
    public Shaping setExcessBurstSize(Long excessBurstSize) {
        return new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    /**
     * Gets the burst time, or null.
     *
     * @return the burst time, or null.
     */
    public Integer getBurstTime() {
        return burstTime;
    }

    /**
     * Sets the burstTime.
     *
     * @param burstTime the burstTime, or null.
     *
     * @return a new Shaping
     */
    public Shaping setBurstTime(Integer burstTime) {
        return new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    /**
     * Gets the excess burst time, or null.
     *
     * @return the excess burst time, or null.
     */
    public Integer getExcessBurstTime() {
        return excessBurstTime;
    }

    /**
     * Sets the excessBurstTime.
     *
     * @param excessBurstTime the excessBurstTime, or null.
     *
     * @return a new Shaping
     */
    public Shaping setExcessBurstTime(Integer excessBurstTime) {
        return new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    /**
     * Gets the user defined offset, or null.
     *
     * @return the user defined offset, or null.
     */
    public Integer getUserDefinedOffset() {
        // There is no setter for userDefinedOffset, so it can only be given through a constructor.
        return userDefinedOffset;
    }

    /**
     * Gets the list of unknown elements.
     *
     * @return the list of unknown elements.
     */
    public List<String> getUnknownElements() {
        return unknownElements;
    }

    /**
     * Sets the list of unknown elements.
     *
     * @param unknownElements the list of unknown elements.
     *
     * @return this Shaping if unchanged, otherwise a new one.
     */
    public Shaping setUnknownElements(List<String> unknownElements) {
        // An equal list returns this unchanged. A null argument is not equal, so it reaches the
        // constructor and throws IllegalArgumentException.
        if (this.unknownElements.equals(unknownElements)) {
            return this;
        }
        return new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    /**
     * Add an unknown element.
     *
     * @param unknownElement an unknown element.
     *
     * @return a new Shaping.
     */
    public Shaping addUnknownElement(String unknownElement) {
        // Null is rejected here before a new list is built. The constructor would reject it as
        // well.
        if (unknownElement == null) {
            throw new IllegalArgumentException("unknownElement is null");
        }
        List<String> unknownElements = CollectionUtils.immutableAdd(this.unknownElements, unknownElement);
        // Always returns a new Shaping, even when the element is already present.
        return new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    /**
     * Check if there is unknown element.
     *
     * @return true, if there is at least one unknown element.
     */
    public boolean isHasUnknownElement() {
        return !unknownElements.isEmpty();
    }

    @Override
    public String toString() {
        return "Shaping" +
                "[type=" + type +
                ", rate=" + rate +
                ", rateUnit=" + rateUnit +
                ", burstSize=" + burstSize +
                ", excessBurstSize=" + excessBurstSize +
                ", burstTime=" + burstTime +
                ", excessBurstTime=" + excessBurstTime +
                ", userDefinedOffset=" + userDefinedOffset +
                ", unknownElements=" + unknownElements +
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Shaping)) {
            return false;
        }
        Shaping s = (Shaping) o;
        // rate is compared with == as a primitive. The other fields use Objects.equals, so two
        // null boxed values count as equal.
        return Objects.equals(type, s.type) &&
                rate == s.rate &&
                Objects.equals(rateUnit, s.rateUnit) &&
                Objects.equals(burstSize, s.burstSize) &&
                Objects.equals(excessBurstSize, s.excessBurstSize) &&
                Objects.equals(burstTime, s.burstTime) &&
                Objects.equals(excessBurstTime, s.excessBurstTime) &&
                Objects.equals(userDefinedOffset, s.userDefinedOffset) &&
                Objects.equals(unknownElements, s.unknownElements);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances share a hash.
        return Objects.hash(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    /**
     * Display names differ from constant names. For example, AVERAGE_PERCENT shows as "Average
     * Percent".
     */
    public enum Type implements Labeled {
        PEAK("Peak"),
        AVERAGE("Average"),
        AVERAGE_PERCENT("Average Percent"),
        PERCENT("Percent");

        private String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

    }

    /**
     * The constructor does not cross-check Type against RateUnit, so any pairing is accepted, such
     * as PEAK with PERCENT.
     */
    public enum RateUnit implements Labeled {
        PERCENT("Percent"),
        BPS("bps"),
        KBPS("Kbps"),
        MBPS("Mbps"),
        GBPS("Gbps");

        private String displayName;

        RateUnit(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Matches case-insensitively, so "kbps" and "KBPS" both give KBPS. An unknown name returns
         * null rather than throwing, and a null displayName throws NullPointerException.
         */
        public static RateUnit getRateUnitFromDisplayName(String displayName) {
            for (RateUnit unit : values()) {
                if (displayName.equalsIgnoreCase(unit.displayName)) {
                    return unit;
                }
            }
            return null;
        }
    }
}
