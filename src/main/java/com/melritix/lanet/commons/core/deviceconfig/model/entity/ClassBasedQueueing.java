package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a class-based queueing (class based weighted fair queuing) feature.
 */
@Immutable
public final class ClassBasedQueueing extends Queueing {

    /**
     * rate is read as a percentage or as a bandwidth depending on rateUnit, and no range is
     * checked for it. rateUnit is never null, while queueDepth and userDefinedOffset may be.
     */
    private final long rate;
    private final RateUnit rateUnit;
    private final QueueLimit queueDepth;
    private final Integer userDefinedOffset;

    /**
     * Constructor for a class-based queueing (class based weighted fair queuing) feature.
     *
     * @param rate
     *            bandwidth rate or percentage
     * @param rateUnit
     *            percent or bps
     * @param queueDepth
     *            queue-limit or random-detect arguments
     * @param userDefinedOffset
     *            the length of user-defined header for user-defined qos calculation
     */
    public ClassBasedQueueing(long rate, RateUnit rateUnit, QueueLimit queueDepth,Integer userDefinedOffset) {
        // Delegates with an empty unknown-elements list.
        this(rate, rateUnit, queueDepth, userDefinedOffset, CollectionUtils.<String>emptyImmutableList());
    }

    /**
     * Constructor for a class-based queueing (class based weighted fair queuing) feature.
     *
     * @param rate
     *            bandwidth rate or percentage
     * @param rateUnit
     *            percent or bps
     * @param queueDepth
     *            queue-limit or random-detect arguments
     * @param userDefinedOffset
     *            the length of user-defined header for user-defined qos calculation
     * @param unknownElements
     *            unused or unknown elements (cannot be {@code null})
     */
    public ClassBasedQueueing(long rate, RateUnit rateUnit,QueueLimit queueDepth, Integer userDefinedOffset, List<String> unknownElements) {
        super(Type.CLASS_BASED , unknownElements);

        if (rateUnit == null){
            throw new IllegalArgumentException("rateUnit is null");
        }

        this.rate=rate;
        this.rateUnit = rateUnit;
        this.queueDepth = queueDepth;
        this.userDefinedOffset = userDefinedOffset;
    }

    public long getRate(){
        return rate;
    }

    /**
     * Sets the rate or percentage
     * @param rate
     *          bandwidth rate or percentage
     * @return a new class-based queueing with the updated rate.
     */
    public ClassBasedQueueing setRate(long rate) {
        // An unchanged value returns this. A changed one builds a new instance that carries every
        // other field over.
        if(this.rate == rate){
            return this;
        }
        return new ClassBasedQueueing(rate, this.rateUnit, this.queueDepth, this.userDefinedOffset , this.unknownElements);
    }

    public RateUnit getRateUnit(){
        return rateUnit;
    }

    public ClassBasedQueueing setRateUnit(RateUnit rateUnit){
        // A null unit fails this comparison and is then rejected by the constructor.
        if(Objects.equals(this.rateUnit,rateUnit)){
            return this;
        }
        return new ClassBasedQueueing(this.rate, rateUnit, this.queueDepth, this.userDefinedOffset , this.unknownElements);
    }


    /**
     * Gets the queue depth. Can be {@code null}.
     *
     * @return The queue depth. Can be {@code null}.
     */
    public QueueLimit getQueueDepth() {
        return queueDepth;
    }

    /**
     * Sets the queue depth.
     *
     * @param queueDepth
     *            The queue depth. Can be {@code null}.
     * @return The updated class-based queueing
     */
    public ClassBasedQueueing setQueueDepth(QueueLimit queueDepth) {
        if (Objects.equals(this.queueDepth, queueDepth)){
            return this;
        }
        return new ClassBasedQueueing(this.rate , this.rateUnit, queueDepth, this.userDefinedOffset, this.unknownElements);
    }

    /**
     * Gets the user defined offset. Can be {@code null}.
     *
     * @return The user defined offset. Can be {@code null}.
     */
    public Integer getUserDefinedOffset() {
        return userDefinedOffset;
    }

    /**
     * The single place that builds a copy with different unknown elements. setUnknownElements and
     * addUnknownElement both go through it and keep the other four fields.
     */
    @Override
    protected ClassBasedQueueing replaceUnknownElements(List<String> unknownElements) {
        return new ClassBasedQueueing(this.rate, this.rateUnit, this.queueDepth, this.userDefinedOffset,unknownElements);
    }

    /**
     * Sets the unknown elements and returns new instance. unknown elements
     * cannot be {@code null}.
     *
     * @param unknownElements
     *            The unknown elements. Cannot be {@code null}.
     * @return The updated class-based queueing.
     */
    @Override
    public ClassBasedQueueing setUnknownElements(List<String> unknownElements) {
        // Returns this when the lists are equal by content, not only when they are the same
        // object.
        if (this.unknownElements.equals(unknownElements)) {
            return this;
        }
        return replaceUnknownElements(unknownElements);
    }

    /**
     * Adds an unknown element to the list and returns new instance.
     *
     * @param unknownElement
     *            The unknown element to add. Cannot be {@code null}.
     * @return The updated class.
     * @throws IllegalArgumentException
     *             If the argument is {@code null}.
     */
    @Override
    public ClassBasedQueueing addUnknownElement(String unknownElement) {
        if (unknownElement == null) {
            throw new IllegalArgumentException("unknownElement is null");
        }
        // No duplicate check is made here, and this instance keeps its own list.
        List<String> unknownElements = CollectionUtils.immutableAdd(this.unknownElements, unknownElement);
        return replaceUnknownElements(unknownElements);
    }

    @Override
    public String toString() {
        return "ClassBasedQueueing[rate="+rate+
                ", rateUnit="+ rateUnit +
                ", queueDepth="+queueDepth +
                ", userDefinedOffset="+userDefinedOffset +
                ", unknownElements="+unknownElements+ "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClassBasedQueueing)) {
            return false;
        }
        ClassBasedQueueing cbq = (ClassBasedQueueing)o;
        // The feature type from the superclass is left out because every instance is built with
        // CLASS_BASED.
        return rate == cbq.rate &&
                Objects.equals(rateUnit,cbq.rateUnit) &&
                Objects.equals(queueDepth,cbq.queueDepth) &&
                Objects.equals(userDefinedOffset,cbq.userDefinedOffset) &&
                Objects.equals(unknownElements,cbq.unknownElements);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares.
        return Objects.hash(rate,rateUnit, queueDepth, userDefinedOffset, unknownElements);
    }


    /**
     * Represents a Rate unit.
     *
     */
    public enum RateUnit implements Serializable, Labeled {

        /**
         * Each constant's display name and command string are used as map keys. They must stay
         * distinct among the constants for the lookups to be unambiguous.
         */
        PERCENT("percent" , "percent"),
        PERCENT_REMAINING("percent of remaining","remaining percent"),
        BPS("bps", "bps"),
        KBPS("kbps", "kbps"),
        /**
         * Display and command spellings differ for MBPS and GBPS and sit in separate maps, so one
         * lookup does not accept the other's form.
         */
        MBPS("Mbps", "mbps"),
        GBPS("Gbps", "gbps"),
        REMAINING_RATIO("remaining ratio","remaining ratio"),
        ;
        private static final Map<String, RateUnit> DISPLAY_NAME_TO_ENUM_MAP;
        private static final Map<String, RateUnit> COMMAND_STRING_TO_ENUM_MAP;
        private String displayName;
        private final String commandString;

        static {
            // Enum static initializers run after all constants are constructed, so values() is
            // complete here.
            ImmutableMapBuilder<String, RateUnit> builder = new ImmutableMapBuilder<String, RateUnit>();
            for (RateUnit rateUnit : RateUnit.values()) {
                builder.put(rateUnit.getDisplayName(), rateUnit);
            }
            DISPLAY_NAME_TO_ENUM_MAP = builder.freeze();
        }

        static {
            // This map is built separately from the display-name map, and neither lookup falls
            // back to the other.
            ImmutableMapBuilder<String, RateUnit> builder = new ImmutableMapBuilder<String, RateUnit>();
            for (RateUnit unit : RateUnit.values()) {
                builder.put(unit.getCommandString(), unit);
            }
            COMMAND_STRING_TO_ENUM_MAP = builder.freeze();
        }
        /**
         * Constructor with all the data members values
         *
         * @param displayName
         *          display name of the rate unit
         * @param commandString
         *          corresponding command string
         */
        private RateUnit(String displayName , String commandString){
            // Any failure here surfaces when RateUnit is first initialised, not at lookup time.
            ValidationUtils.checkEmptyString(displayName);
            ValidationUtils.checkEmptyString(commandString);
            this.displayName = displayName;
            this.commandString = commandString;
        }

        @Override
        public String getDisplayName(){
            return  displayName;
        }

        public String getCommandString() {
            return commandString;
        }

        /**
         * Gets the enum value corresponding to the display name.
         *
         * @param displayName
         *            The display name. This cannot be {@code null}, and must be a valid
         *            display name.
         * @return The enum value mapped to the display name. Never {@code null}
         * @throws IllegalArgumentException
         *             If the display name does not correspond to a defined enum constant.
         */
        public static RateUnit getEnumForDisplayName(String displayName) {
            // Only null is screened before the lookup. Any string that is not an exact display
            // name ends in the exception below.
            ValidationUtils.checkNull(displayName);
            RateUnit unit = DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
            if (unit != null) {
                return unit;
            }
            throw new IllegalArgumentException("Unknown display name: " + displayName);
        }

        public static RateUnit getEnumForCommandString(String commandString) {
            // This lookup screens with checkEmptyString, whereas the display-name lookup uses
            // checkNull.
            ValidationUtils.checkEmptyString(commandString);
            RateUnit unit = COMMAND_STRING_TO_ENUM_MAP.get(commandString);
            if (unit != null) {
                return unit;
            }
            throw new IllegalArgumentException("Unknown command string: " + commandString);
        }


    }


}
