/*
 * Holds an immutable NetFlow filter on flow first and last switched times. A matching mode says
 * which of two LongRange bounds apply, and the constructor passes each range that mode uses to
 * ValidationUtils.checkNull. Instances come only from the two newInstance factories: one wraps
 * single long times and the other takes ranges as given. The nested SwitchedTimeMatching enum also
 * resolves modes from their display labels. equals and hashCode compare the mode and both ranges,
 * and treat a null range as a value of its own.
 */
package com.melritix.lanet.commons.core.netflow.filter;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@code ResolvedNFSwitchedTimeFilter} which allows NetFlow data population matches against Flow first/last switched time values
 */
@SuppressWarnings("OverlyNestedMethod")
@Immutable
public class ResolvedNFSwitchedTimeFilter implements Serializable {

    /**
     * The display labels double as lookup keys. If two constants shared a label, the one declared
     * later would overwrite the earlier one in the map.
     */
    public enum SwitchedTimeMatching implements Labeled {
        FIRST_AND_LAST("Match First and Last Switched Times"),
        FIRST("Match First Switched Time Only"),
        LAST("Match Last Switched Time Only");

        private static final Map<String, SwitchedTimeMatching> displayNameToEnumMap = new HashMap<String, SwitchedTimeMatching>();

        static {
            for (SwitchedTimeMatching switchedTimeMatching : SwitchedTimeMatching.values()) {
                displayNameToEnumMap.put(switchedTimeMatching.getDisplayName(), switchedTimeMatching);
            }
        }

        private final String displayName;

        SwitchedTimeMatching(final String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Exact, case-sensitive lookup after null and empty input are rejected with
         * IllegalArgumentException. Any label not listed, such as one with different
         * capitalisation, returns null rather than throwing.
         */
        public static SwitchedTimeMatching getEnumFromDisplayName(final String displayName) {
            if (displayName == null) {
                throw new IllegalArgumentException("displayName is null");
            }
            if ("".equals(displayName)) {
                throw new IllegalArgumentException("displayName is an empty string");
            }

            return displayNameToEnumMap.get(displayName);
        }
    }

    private static final Logger LOGGER = LogManager.getLogger();

    private final SwitchedTimeMatching switchedTimeMatching;
    /**
     * Either range may be null when the mode does not use it, for example lastSwitchedTimeRange
     * under FIRST.
     */
    private final LongRange firstSwitchedTimeRange;
    private final LongRange lastSwitchedTimeRange;

    /**
     * Only the ranges the chosen mode needs are checked: FIRST_AND_LAST checks both, FIRST only
     * the first, and LAST only the last. The unused range is stored as given, so getter callers
     * must allow for null.
     */
    private ResolvedNFSwitchedTimeFilter(final SwitchedTimeMatching switchedTimeMatching, final LongRange firstSwitchedTimeRange,
                                         final LongRange lastSwitchedTimeRange) {
        ValidationUtils.checkNull(switchedTimeMatching);
        if (switchedTimeMatching.equals(SwitchedTimeMatching.FIRST_AND_LAST)) {
            ValidationUtils.checkNull(firstSwitchedTimeRange);
            ValidationUtils.checkNull(lastSwitchedTimeRange);
        } else if (switchedTimeMatching.equals(SwitchedTimeMatching.FIRST)) {
            ValidationUtils.checkNull(firstSwitchedTimeRange);
        } else if (switchedTimeMatching.equals(SwitchedTimeMatching.LAST)) {
            ValidationUtils.checkNull(lastSwitchedTimeRange);
        }

        this.switchedTimeMatching = switchedTimeMatching;
        this.firstSwitchedTimeRange = firstSwitchedTimeRange;
        this.lastSwitchedTimeRange = lastSwitchedTimeRange;
    }

    /**
     * Builds both ranges from single long values whatever the mode, so instances made here always
     * hold two non-null ranges, even when the mode ignores one.
     */
    public static ResolvedNFSwitchedTimeFilter newInstance(final SwitchedTimeMatching switchedTimeMatching,
                                                           final long firstSwitchedTime,
                                                           final long lastSwitchedTime) {
        return new ResolvedNFSwitchedTimeFilter(switchedTimeMatching, new LongRange(firstSwitchedTime), new LongRange(lastSwitchedTime));
    }

    /**
     * Passes the ranges through unchanged, so this is the factory through which a null unused
     * range can reach the constructor.
     */
    public static ResolvedNFSwitchedTimeFilter newInstance(final SwitchedTimeMatching switchedTimeMatching,
                                                           final LongRange firstSwitchedTimeRange,
                                                           final LongRange lastSwitchedTimeRange) {
        return new ResolvedNFSwitchedTimeFilter(switchedTimeMatching, firstSwitchedTimeRange, lastSwitchedTimeRange);
    }

    public SwitchedTimeMatching getSwitchedTimeMatching() {
        return switchedTimeMatching;
    }

    public LongRange getFirstSwitchedTimeRange() {
        return firstSwitchedTimeRange;
    }

    public LongRange getLastSwitchedTimeRange() {
        return lastSwitchedTimeRange;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a base instance.
     * The mode is compared by identity, which is enough for enum constants.
     */
    @Override
    public boolean equals(final Object obj) {
        if ((obj == null) || !(getClass().equals(obj.getClass()))) {
            return false;
        } else {
            final ResolvedNFSwitchedTimeFilter other = (ResolvedNFSwitchedTimeFilter)obj;
            // Ranges may be null when only one switched time is matched
            return ((this.switchedTimeMatching == other.getSwitchedTimeMatching())
                    && Objects.equals(this.firstSwitchedTimeRange, other.getFirstSwitchedTimeRange())
                    && Objects.equals(this.lastSwitchedTimeRange, other.getLastSwitchedTimeRange()));
        }
    }

    /**
     * Combines the parts as hash = 89 * (89 * (89 * 7 + mode) + first) + last, with a null range
     * counting as 0, which matches the null handling in equals.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + this.switchedTimeMatching.hashCode();
        hash = 89 * hash + (this.firstSwitchedTimeRange != null ? this.firstSwitchedTimeRange.hashCode() : 0);
        hash = 89 * hash + (this.lastSwitchedTimeRange != null ? this.lastSwitchedTimeRange.hashCode() : 0);
        return hash;
    }
}
