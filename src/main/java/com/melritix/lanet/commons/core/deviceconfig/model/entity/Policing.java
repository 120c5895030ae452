/*
 * Holds one immutable policing configuration: a committed rate with its unit, an optional peak
 * rate, optional burst and excess-burst sizes or times with their units, and the actions for
 * conforming, exceeding and violating traffic. Three constructors fill the fields, and each
 * normalizes units so that a unit is null when its value is absent and burst units default to
 * BYTES. Every setter returns this when the value is unchanged; otherwise it copies all fields
 * into the 13-argument constructor, so that constructor's normalization runs again on every
 * change. The nested Unit and RateUnit enums map display names and command strings back to
 * constants through lookup tables built once at class load.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable class that represents policing configuration.
 */
public final class Policing implements Serializable {

    /**
     * Primitive, so a committed rate is always present. It is read in cirRateUnit, which every
     * constructor passes to ValidationUtils.checkNull before setting any field.
     */
    private final long cirRate;
    /**
     * Null means single-rate policing. The two-rate and unit constructors store pirRateUnit only
     * when this is non-null.
     */
    private final Long pirRate;

    private final RateUnit cirRateUnit;
    private final RateUnit pirRateUnit;

    /**
     * Size and unit travel together: each constructor sets burstSizeUnit from burstSize, and the
     * 13-argument one also keeps a unit when only burstTime is given.
     */
    private final Long burstSize;
    private final Unit burstSizeUnit;

    /**
     * Follows the same unit rule as burstSize, driven by excessBurstSize and, in the 13-argument
     * constructor, excessBurstTime.
     */
    private final Long excessBurstSize;
    private final Unit excessBurstSizeUnit;

    private final Integer burstTime;
    private final Integer excessBurstTime;

    /**
     * Actions are stored as given, null included; no constructor checks them.
     */
    private final PolicingAction conformAction;
    private final PolicingAction exceedAction;
    private final PolicingAction violateAction;

    /**
     * Single-rate policing
     */
    public Policing(long cirRate, RateUnit cirRateUnit, Long burstSize,
            Long excessBurstSize, Integer burstTime, Integer excessBurstTime,
            PolicingAction conformAction, PolicingAction exceedAction, PolicingAction violateAction) {

        // Only the rate unit is checked; burst values, times and actions may be null. PIR fields
        // are forced to null, and each burst unit is BYTES exactly when its size is non-null, so a
        // burstTime given without a burstSize leaves burstSizeUnit null.
        ValidationUtils.checkNull(cirRateUnit);

        this.cirRate = cirRate;
        this.cirRateUnit = cirRateUnit;
        this.pirRate = null;
        this.pirRateUnit = null;
        this.burstSize = burstSize;
        this.burstSizeUnit = burstSize == null ? null : Unit.BYTES;
        this.burstTime = burstTime;
        this.excessBurstSize = excessBurstSize;
        this.excessBurstSizeUnit = excessBurstSize == null ? null : Unit.BYTES;
        this.excessBurstTime = excessBurstTime;
        this.conformAction = conformAction;
        this.exceedAction = exceedAction;
        this.violateAction = violateAction;
    }

    /**
     * Two-rate policing
     */
    public Policing(long cirRate, RateUnit cirRateUnit, Long pirRate,
            RateUnit pirRateUnit, Long burstSize, Long excessBurstSize,
            Integer burstTime, Integer excessBurstTime, PolicingAction conformAction,
            PolicingAction exceedAction, PolicingAction violateAction) {

        // A pirRateUnit passed with a null pirRate is discarded, so (100, MBPS, null, MBPS, ...)
        // yields null for both PIR fields. Burst units follow the same size-only rule as the
        // single-rate constructor.
        ValidationUtils.checkNull(cirRateUnit);

        this.cirRate = cirRate;
        this.cirRateUnit = cirRateUnit;
        this.pirRate = pirRate;
        this.pirRateUnit = pirRate == null ? null : pirRateUnit;
        this.burstSize = burstSize;
        this.burstSizeUnit = burstSize == null ? null : Unit.BYTES;
        this.burstTime = burstTime;
        this.excessBurstSize = excessBurstSize;
        this.excessBurstSizeUnit = excessBurstSize == null ? null : Unit.BYTES;
        this.excessBurstTime = excessBurstTime;
        this.conformAction = conformAction;
        this.exceedAction = exceedAction;
        this.violateAction = violateAction;
    }

    /**
     * Policing with unit support
     */
    public Policing(long cirRate, RateUnit cirRateUnit, Long pirRate,
            RateUnit pirRateUnit, Long burstSize, Unit burstSizeUnit,
            Long excessBurstSize, Unit excessBurstSizeUnit, Integer burstTime, Integer excessBurstTime,
            PolicingAction conformAction, PolicingAction exceedAction, PolicingAction violateAction) {

        ValidationUtils.checkNull(cirRateUnit);

        this.cirRate = cirRate;
        this.cirRateUnit = cirRateUnit;
        this.pirRate = pirRate;
        this.pirRateUnit = pirRate == null ? null : pirRateUnit;
        this.burstSize = burstSize;
        // The unit is kept when either burstSize or burstTime is set, defaulting to BYTES if none
        // is given; only when both are null is it cleared. Example: burstSize null, burstTime 10
        // and unit null yield BYTES, while the single-rate constructor with the same values yields
        // null, so equals treats the two results as different.
        if (burstSize == null && burstTime == null) {

            this.burstSizeUnit = null;
        } else if (burstSizeUnit == null) {

            this.burstSizeUnit = Unit.BYTES;
        } else {

            this.burstSizeUnit = burstSizeUnit;
        }
        this.burstTime = burstTime;
        this.excessBurstSize = excessBurstSize;
        // Same three-way rule for the excess pair, driven by excessBurstSize or excessBurstTime.
        if (excessBurstSize == null && excessBurstTime == null) {

            this.excessBurstSizeUnit = null;
        } else if (excessBurstSizeUnit == null) {

            this.excessBurstSizeUnit = Unit.BYTES;
        } else {

            this.excessBurstSizeUnit = excessBurstSizeUnit;
        }
        this.excessBurstTime = excessBurstTime;
        this.conformAction = conformAction;
        this.exceedAction = exceedAction;
        this.violateAction = violateAction;
    }

    /**
     * @return CIR rate in cirRateUnit
     */
    public long getCirRate() {
        return cirRate;
    }

    /**
     * Copies through the 13-argument constructor, so a setter can also change units. A single-rate
     * Policing with burstTime 10 and no burst size has a null burstSizeUnit, but after
     * setCirRate(200) the copy has BYTES.
     */
    public Policing setCirRate(long cirRate) {
        // An unchanged value returns the receiver itself, so identity with it shows that nothing
        // changed.
        if (this.cirRate == cirRate) {
            return this;
        }
        return new Policing(cirRate, this.cirRateUnit, this.pirRate, this.pirRateUnit,
                this.burstSize, this.burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                this.conformAction, this.exceedAction, this.violateAction);
    }

    /**
     * @return PIR rate in pirRateUnit
     */
    public Long getPirRate() {
        return pirRate;
    }

    /**
     * Setting null also clears pirRateUnit in the copy, because the constructor drops the unit
     * when there is no peak rate. A later setPirRate(500) keeps that null unit until
     * setPirRateUnit is called.
     */
    public Policing setPirRate(Long pirRate) {
        if (Objects.equals(this.pirRate, pirRate)) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, pirRate, this.pirRateUnit,
                this.burstSize, this.burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                this.conformAction, this.exceedAction, this.violateAction);
    }

    public RateUnit getCirRateUnit() {
        return cirRateUnit;
    }

    /**
     * A null unit reaches the constructor's ValidationUtils.checkNull.
     */
    public Policing setCirRateUnit(RateUnit cirRateUnit) {
        if (Objects.equals(this.cirRateUnit, cirRateUnit)) {
            return this;
        }
        return new Policing(this.cirRate, cirRateUnit, this.pirRate, this.pirRateUnit,
                this.burstSize, this.burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                this.conformAction, this.exceedAction, this.violateAction);
    }

    public RateUnit getPirRateUnit() {
        return pirRateUnit;
    }

    /**
     * On an instance without pirRate the constructor discards the new unit, so the result is a new
     * object equal to this one.
     */
    public Policing setPirRateUnit(RateUnit pirRateUnit) {
        if (Objects.equals(this.pirRateUnit, pirRateUnit)) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, this.pirRate, pirRateUnit,
                this.burstSize, this.burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                this.conformAction, this.exceedAction, this.violateAction);
    }

    /**
     * @return burst size in burstSizeUnit
     */
    public Long getBurstSize() {
        return burstSize;
    }

    /**
     * Clearing the size keeps the old unit while burstTime is set. With neither left, the unit
     * becomes null.
     */
    public Policing setBurstSize(Long burstSize) {
        if (Objects.equals(this.burstSize, burstSize)) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, this.pirRate, this.pirRateUnit,
                burstSize, this.burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                this.conformAction, this.exceedAction, this.violateAction);
    }

    public Unit getBurstSizeUnit() {
        return burstSizeUnit;
    }

    /**
     * Passing null yields BYTES again whenever burstSize or burstTime is set, and a unit set while
     * both are null is dropped.
     */
    public Policing setBurstSizeUnit(Unit burstSizeUnit) {
        if (this.burstSizeUnit == burstSizeUnit) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, this.pirRate, this.pirRateUnit,
                this.burstSize, burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                this.conformAction, this.exceedAction, this.violateAction);
    }

    public Unit getExcessBurstSizeUnit() {
        return excessBurstSizeUnit;
    }

    /**
     * Same behavior as setBurstSizeUnit, governed by excessBurstSize and excessBurstTime.
     */
    public Policing setExcessBurstSizeUnit(Unit excessBurstSizeUnit) {
        if (this.excessBurstSizeUnit == excessBurstSizeUnit) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, this.pirRate, this.pirRateUnit,
                this.burstSize, this.burstSizeUnit,
                this.excessBurstSize, excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                this.conformAction, this.exceedAction, this.violateAction);
    }

    /**
     * @return excess burst size in excessBurstSizeUnit
     */
    public Long getExcessBurstSize() {
        return excessBurstSize;
    }

    /**
     * Clearing the excess size with no excessBurstTime also clears excessBurstSizeUnit in the
     * copy.
     */
    public Policing setExcessBurstSize(Long excessBurstSize) {
        if (Objects.equals(this.excessBurstSize, excessBurstSize)) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, this.pirRate, this.pirRateUnit,
                this.burstSize, this.burstSizeUnit, excessBurstSize,
                this.excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                this.conformAction, this.exceedAction, this.violateAction);
    }

    public Integer getBurstTime() {
        return burstTime;
    }

    /**
     * Clearing the time with no burstSize clears burstSizeUnit too, and setting a time on an
     * instance with a null unit gives it BYTES.
     */
    public Policing setBurstTime(Integer burstTime) {
        if (Objects.equals(this.burstTime, burstTime)) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, this.pirRate, this.pirRateUnit,
                this.burstSize, this.burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                burstTime, this.excessBurstTime,
                this.conformAction, this.exceedAction, this.violateAction);
    }

    public Integer getExcessBurstTime() {
        return excessBurstTime;
    }

    /**
     * Mirrors setBurstTime for the excess unit.
     */
    public Policing setExcessBurstTime(Integer excessBurstTime) {
        if (Objects.equals(this.excessBurstTime, excessBurstTime)) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, this.pirRate, this.pirRateUnit,
                this.burstSize, this.burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                this.burstTime, excessBurstTime,
                this.conformAction, this.exceedAction, this.violateAction);
    }

    public PolicingAction getConformAction() {
        return conformAction;
    }

    /**
     * Actions are compared with PolicingAction.equals, so passing an equal but distinct action
     * returns this.
     */
    public Policing setConformAction(PolicingAction conformAction) {
        if (Objects.equals(this.conformAction, conformAction)) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, this.pirRate, this.pirRateUnit,
                this.burstSize, this.burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                conformAction, this.exceedAction, this.violateAction);
    }

    public PolicingAction getExceedAction() {
        return exceedAction;
    }

    public Policing setExceedAction(PolicingAction exceedAction) {
        if (Objects.equals(this.exceedAction, exceedAction)) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, this.pirRate, this.pirRateUnit,
                this.burstSize, this.burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                this.conformAction, exceedAction, this.violateAction);
    }

    public PolicingAction getViolateAction() {
        return violateAction;
    }

    public Policing setViolateAction(PolicingAction violateAction) {
        if (Objects.equals(this.violateAction, violateAction)) {
            return this;
        }
        return new Policing(this.cirRate, this.cirRateUnit, this.pirRate, this.pirRateUnit,
                this.burstSize, this.burstSizeUnit,
                this.excessBurstSize, this.excessBurstSizeUnit,
                this.burstTime, this.excessBurstTime,
                this.conformAction, this.exceedAction, violateAction);
    }

    @Override
    public String toString() {
        return "Policing[cirRate=" + cirRate + ",cirRateUnit=" + cirRateUnit + ",pirRate=" + pirRate
                + ",pirRateUnit=" + pirRateUnit
                + ",burstSize=" + burstSize + ",burstSizeUnit=" + burstSizeUnit
                + ",excessBurstSize=" + excessBurstSize + ",excessBurstSizeUnit=" + excessBurstSizeUnit
                + ",burstTime=" + burstTime + ",excessBurstTime=" + excessBurstTime
                + ",conformAction=" + conformAction + ",exceedAction=" + exceedAction
                + ",violateAction=" + violateAction + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Policing)) { return false; }

        Policing p = (Policing) o;

        // Compares every field, units included, so two policies with the same numbers but units
        // normalized differently by their constructors are unequal. Enum units are compared by
        // identity and the rest with Objects.equals.
        return Objects.equals(cirRate,  p.cirRate)
                && cirRateUnit == p.cirRateUnit
                && Objects.equals(pirRate, p.pirRate)
                && pirRateUnit == p.pirRateUnit
                && Objects.equals(burstSize, p.burstSize)
                && burstSizeUnit == p.burstSizeUnit
                && Objects.equals(burstTime, p.burstTime)
                && Objects.equals(excessBurstSize, p.excessBurstSize)
                && excessBurstSizeUnit == p.excessBurstSizeUnit
                && Objects.equals(excessBurstTime, p.excessBurstTime)
                && Objects.equals(conformAction, p.conformAction)
                && Objects.equals(exceedAction, p.exceedAction)
                && Objects.equals(violateAction, p.violateAction);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(cirRate, cirRateUnit, pirRate, pirRateUnit, burstSize, burstSizeUnit,
                burstTime, excessBurstSize, excessBurstSizeUnit, excessBurstTime, conformAction, exceedAction,
                violateAction);
    }

    /**
     * Each constant carries a display name and a command string, and both can be looked up in
     * reverse through the maps below.
     */
    public enum Unit implements Labeled, Serializable {

        BYTES("bytes", "bytes"),
        KB("kilobytes", "kbytes"),
        MB("megabytes", "mbytes"),
        GB("gigabytes", "gbytes"),
        MS("milliseconds", "ms"),
        US("microseconds", "us"),
        ;

        private final static Map<String, Unit> DISPLAY_NAME_TO_ENUM_MAP;
        private final static Map<String, Unit> COMMAND_STRING_TO_ENUM_MAP;
        static {
            // Runs after every constant is constructed, so values() is complete. Two maps are
            // needed because a unit's two strings differ, for example KB is "kilobytes" for
            // display but "kbytes" as a command string.
            ImmutableMapBuilder<String, Unit> b = new ImmutableMapBuilder<>();
            for (Unit unit : values()) {
                b.put(unit.getDisplayName(), unit);
            }
            DISPLAY_NAME_TO_ENUM_MAP = b.freeze();

            ImmutableMapBuilder<String, Unit> b1 = new ImmutableMapBuilder<>();
            for (Unit unit : values()) {
                b1.put(unit.getCommandString(), unit);
            }
            COMMAND_STRING_TO_ENUM_MAP = b1.freeze();
        }

        private final String displayName;
        private final String commandString;

        Unit(String displayName, String commandString) {
            ValidationUtils.checkEmptyString(displayName);
            ValidationUtils.checkEmptyString(commandString);

            this.displayName = displayName;
            this.commandString = commandString;
        }

        @Override
        public String getDisplayName() { return displayName; }

        public String getCommandString() { return commandString; }

        /**
         * Looks up by display name only: "kbytes" throws IllegalArgumentException because it is
         * KB's command string, while "kilobytes" returns KB.
         */
        public static Unit getEnumForDisplayString(String displayName) {
            ValidationUtils.checkEmptyString(displayName);
            Unit result = DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
            if (result == null) {
                throw new IllegalArgumentException("Unknown display name: " + displayName);
            }
            return result;
        }

        /**
         * Reverse of getCommandString, so "ms" gives MS; an unknown string throws
         * IllegalArgumentException.
         */
        public static Unit getEnumForCommandString(String commandString) {
            ValidationUtils.checkEmptyString(commandString);
            Unit result = COMMAND_STRING_TO_ENUM_MAP.get(commandString);
            if (result == null) {
                throw new IllegalArgumentException("Unknown command string: " + commandString);
            }
            return result;
        }
    }

    /**
     * Units for cirRateUnit and pirRateUnit, with PERCENT alongside the absolute bit rates.
     */
    public enum RateUnit implements Labeled, Serializable {

        PERCENT("percent", "percent"),
        BPS("bps", "bps"),
        KBPS("kbps", "kbps"),
        MBPS("Mbps", "mbps"),
        GBPS("Gbps", "gbps"),
        ;

        private final static Map<String, RateUnit> DISPLAY_NAME_TO_ENUM_MAP;
        private final static Map<String, RateUnit> COMMAND_STRING_TO_ENUM_MAP;
        static {
            // MBPS and GBPS have display names that differ from their command strings only in case
            // ("Mbps" and "mbps"), so each string kind gets its own map.
            ImmutableMapBuilder<String, RateUnit> b = new ImmutableMapBuilder<>();
            for (RateUnit unit : values()) {
                b.put(unit.getDisplayName(), unit);
            }
            DISPLAY_NAME_TO_ENUM_MAP = b.freeze();

            ImmutableMapBuilder<String, RateUnit> b1 = new ImmutableMapBuilder<>();
            for (RateUnit unit : RateUnit.values()) {
                b1.put(unit.getCommandString(), unit);
            }
            COMMAND_STRING_TO_ENUM_MAP = b1.freeze();
        }

        private String displayName;
        private final String commandString;

        RateUnit(String displayName, String commandString) {

            ValidationUtils.checkEmptyString(displayName);
            ValidationUtils.checkEmptyString(commandString);

            this.displayName = displayName;
            this.commandString = commandString;
        }

        @Override
        public String getDisplayName() { return displayName; }

        public String getCommandString() { return commandString; }

        /**
         * Only checks for null before the lookup. "Mbps" returns MBPS, while "mbps" is not a
         * display name and throws IllegalArgumentException.
         */
        public static RateUnit getEnumForDisplayName(String displayName) {
            ValidationUtils.checkNull(displayName);
            RateUnit result = DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
            if (result == null) {
                throw new IllegalArgumentException("Unknown display name: " + displayName);
            }
            return result;
        }

        /**
         * Command-string lookup, where "mbps" gives MBPS.
         */
        public static RateUnit getEnumForCommandString(String commandString) {
            ValidationUtils.checkEmptyString(commandString);
            RateUnit result = COMMAND_STRING_TO_ENUM_MAP.get(commandString);
            if (result == null) {
                throw new IllegalArgumentException("Unknown command string: " + commandString);
            }
            return result;
        }
    }
}
