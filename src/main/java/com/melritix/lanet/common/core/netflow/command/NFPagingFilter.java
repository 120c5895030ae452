/*
 * Builds NetFlow display filters for paging, from the byte-count bounds of the current page and
 * the first-switched time ranges seen at those two bounds. Both public methods follow the same
 * path. They build byte-count filters that hide flows above the maximum and below the minimum,
 * show byte counts strictly between them, and show flows at exactly the maximum and exactly the
 * minimum only within given first-switched time ranges. The entries are collected into a list and
 * wrapped in a new named display filter. The two results differ only in the name and in whether
 * the time range at the maximum byte count starts one past its lower bound.
 */
package com.melritix.lanet.common.core.netflow.command;

import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.commons.core.netflow.filter.ResolvedNFSwitchedTimeFilter;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state; each call builds its filter only from its arguments and returns a new filter
 * with a fresh random UUID.
 */
public class NFPagingFilter {
    private static final Logger LOGGER = LogManager.getLogger();

    public NFPagingFilter() {
    }

    /**
     * Builds the right-paging filter. Example with maxByteCount 100 and minByteCount 10: hide 101
     * up to the upper limit, hide 0 to 9, show 11 to 99, show exactly 100 with first-switched
     * times from maxByteCountMinFirstSwitchTime + 1 to maxByteCountMaxFirstSwitchTime, and show
     * exactly 10 from minByteCountMinFirstSwitchTime to minByteCountMaxFirstSwitchTime.
     */
    public ResolvedNFDisplayFilter buildFilterForQueryRightForMoreData(long maxByteCount, long maxByteCountMaxFirstSwitchTime, long maxByteCountMinFirstSwitchTime, long minByteCount, long minByteCountMaxFirstSwitchTime, long minByteCountMinFirstSwitchTime, IpVersionMatchType ipVersionMatchType) {
        LOGGER.debug("maxByteCount: {}, minByteCount: {}", maxByteCount, minByteCount);
        LOGGER.debug("maxByteCountMaxFirstSwitchTime: {}, maxByteCountMinFirstSwitchTime: {}", maxByteCountMaxFirstSwitchTime, maxByteCountMinFirstSwitchTime);
        LOGGER.debug("minByteCountMaxFirstSwitchTime: {}, minByteCountMinFirstSwitchTime: {}", minByteCountMaxFirstSwitchTime, minByteCountMinFirstSwitchTime);
        // The lower end starts one above maxByteCount so the maximum itself is left to the SHOW
        // entry built below; the upper end is 1000 times BYTE_COUNT's maximum size.
        ResolvedFlowSizeFilter aboveMaxFlowSizeFilter = ResolvedFlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, maxByteCount + 1L, 1000L * FlowSizeFilter.FlowSizeType.BYTE_COUNT.getMaximumSize());
        ResolvedFlowSizeFilter belowMinFlowSizeFilter;
        // A minimum of 0 has nothing below it to hide, so no below-minimum entry is built;
        // otherwise the range 0 to minByteCount - 1 stops short of the minimum itself.
        if (minByteCount != 0L) {
            belowMinFlowSizeFilter = ResolvedFlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, 0.0D, minByteCount - 1L);
        } else {
            belowMinFlowSizeFilter = null;
        }

        ResolvedFlowSizeFilter rangeFlowSizeFilter;
        // The strictly-between range needs at least one value: with max 11 and min 10 the
        // difference is 1 and no range entry is made, while max 12 and min 10 gives the range 11
        // to 11.
        if (maxByteCount - minByteCount >= 2L) {
            long minRangeByteCount = 0L;
            // When minByteCount is 0 the range starts at 0 instead of 1, so with max 5 and min 0
            // it spans 0 to 4 and zero-byte flows fall inside this entry.
            if (minByteCount != 0L) {
                minRangeByteCount = minByteCount + 1L;
            }

            rangeFlowSizeFilter = ResolvedFlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, minRangeByteCount, maxByteCount - 1L);
        } else {
            rangeFlowSizeFilter = null;
        }

        ResolvedFlowSizeFilter maxFlowSizeFilter = ResolvedFlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, maxByteCount, maxByteCount);
        ResolvedNFSwitchedTimeFilter maxSwitchTimeFilter;
        // When minByteCount equals maxByteCount the max entry is the only one for that byte count,
        // so its time range runs up to minByteCountMaxFirstSwitchTime instead; the + 1 on the
        // start leaves out flows first switched exactly at maxByteCountMinFirstSwitchTime.
        if (minByteCount == maxByteCount) {
            maxSwitchTimeFilter = ResolvedNFSwitchedTimeFilter.newInstance(ResolvedNFSwitchedTimeFilter.SwitchedTimeMatching.FIRST, new LongRange(maxByteCountMinFirstSwitchTime + 1L, minByteCountMaxFirstSwitchTime), null);
        } else {
            maxSwitchTimeFilter = ResolvedNFSwitchedTimeFilter.newInstance(ResolvedNFSwitchedTimeFilter.SwitchedTimeMatching.FIRST, new LongRange(maxByteCountMinFirstSwitchTime + 1L, maxByteCountMaxFirstSwitchTime), null);
        }

        ResolvedFlowSizeFilter minFlowSizeFilter = ResolvedFlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, minByteCount, minByteCount);
        ResolvedNFSwitchedTimeFilter minSwitchTimeFilter;
        // No minimum entry is made when min equals max, since the max entry already matches that
        // byte count, or when minByteCountMaxFirstSwitchTime is 0; in those cases flows of exactly
        // minByteCount bytes get no SHOW entry of their own.
        if (minByteCount != maxByteCount && minByteCountMaxFirstSwitchTime != 0L) {
            minSwitchTimeFilter = ResolvedNFSwitchedTimeFilter.newInstance(ResolvedNFSwitchedTimeFilter.SwitchedTimeMatching.FIRST, new LongRange(minByteCountMinFirstSwitchTime, minByteCountMaxFirstSwitchTime), null);
        } else {
            minSwitchTimeFilter = null;
        }

        List<ResolvedNetflowDisplayFilterSettingsEntry> entriesList = new ArrayList();
        EnumSet<FilterOn> filterOnMaxTimes = EnumSet.of(FilterOn.FLOW_SIZE);
        // HIDE entries go into the list before any SHOW entry, and the list is handed to the
        // display filter in this order.
        entriesList.add((new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.HIDE, ipVersionMatchType)).addFlowSizeFilter(aboveMaxFlowSizeFilter).build());
        // The supplier form builds the message only when debug logging is enabled.
        LOGGER.debug(() -> {
            return "hide above max flow size: " + aboveMaxFlowSizeFilter.getMinSize() + ", " + aboveMaxFlowSizeFilter.getMaxSize();
        });
        if (belowMinFlowSizeFilter != null) {
            entriesList.add((new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.HIDE, ipVersionMatchType)).addFlowSizeFilter(belowMinFlowSizeFilter).build());
            LOGGER.debug(() -> {
                return "hide below min flow size: " + belowMinFlowSizeFilter.getMinSize() + ", " + belowMinFlowSizeFilter.getMaxSize();
            });
        }

        if (rangeFlowSizeFilter != null) {
            entriesList.add((new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.SHOW, ipVersionMatchType)).addFlowSizeFilter(rangeFlowSizeFilter).build());
            LOGGER.debug(() -> {
                return "show range flow size: " + rangeFlowSizeFilter.getMinSize() + ", " + rangeFlowSizeFilter.getMaxSize();
            });
        }

        filterOnMaxTimes = EnumSet.of(FilterOn.FLOW_SIZE, FilterOn.SWITCHED_TIME);
        // The max entry is added on every call, unlike the optional below-minimum, range and
        // minimum entries.
        entriesList.add((new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.SHOW, ipVersionMatchType)).addFlowSizeFilter(maxFlowSizeFilter).addSwitchedTimeFilter(maxSwitchTimeFilter).build());
        LOGGER.debug(() -> {
            return "show max byte switch times: " + maxFlowSizeFilter.getMaxSize() + ", " + maxSwitchTimeFilter.getFirstSwitchedTimeRange().getStart() + ", " + maxSwitchTimeFilter.getFirstSwitchedTimeRange().getEnd();
        });
        if (minSwitchTimeFilter != null) {
            entriesList.add((new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.SHOW, ipVersionMatchType)).addFlowSizeFilter(minFlowSizeFilter).addSwitchedTimeFilter(minSwitchTimeFilter).build());
            LOGGER.debug(() -> {
                return "show min byte switch times: " + minFlowSizeFilter.getMaxSize() + ", " + minSwitchTimeFilter.getFirstSwitchedTimeRange().getStart() + ", " + minSwitchTimeFilter.getFirstSwitchedTimeRange().getEnd();
            });
        }

        // Each call names the filter MANUAL_RIGHT_PAGING_FILTER with no color mapping and a new
        // random UUID, so two calls with equal inputs still give filters with different ids.
        ResolvedNFDisplayFilter resolvedPagingFilter = ResolvedNFDisplayFilter.newNoColorMappingInstance("MANUAL_RIGHT_PAGING_FILTER", UUID.randomUUID(), entriesList);
        return resolvedPagingFilter;
    }

    /**
     * Builds the left-paging filter with the same steps and entries as the right-paging builder;
     * its result differs only in the name and in the max entry's time range starting at
     * maxByteCountMinFirstSwitchTime itself rather than one past it.
     */
    public ResolvedNFDisplayFilter buildFilterForQueryLeftForMoreData(long maxByteCount, long maxByteCountMaxFirstSwitchTime, long maxByteCountMinFirstSwitchTime, long minByteCount, long minByteCountMaxFirstSwitchTime, long minByteCountMinFirstSwitchTime, IpVersionMatchType ipVersionMatchType) {
        LOGGER.debug("maxByteCount: {}, minByteCount: {}", maxByteCount, minByteCount);
        LOGGER.debug("maxByteCountMaxFirstSwitchTime: {}, maxByteCountMinFirstSwitchTime: {}", maxByteCountMaxFirstSwitchTime, maxByteCountMinFirstSwitchTime);
        LOGGER.debug("minByteCountMaxFirstSwitchTime: {}, minByteCountMinFirstSwitchTime: {}", minByteCountMaxFirstSwitchTime, minByteCountMinFirstSwitchTime);
        ResolvedFlowSizeFilter aboveMaxFlowSizeFilter = ResolvedFlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, maxByteCount + 1L, 1000L * FlowSizeFilter.FlowSizeType.BYTE_COUNT.getMaximumSize());
        ResolvedFlowSizeFilter belowMinFlowSizeFilter;
        if (minByteCount != 0L) {
            belowMinFlowSizeFilter = ResolvedFlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, 0.0D, minByteCount - 1L);
        } else {
            belowMinFlowSizeFilter = null;
        }

        ResolvedFlowSizeFilter rangeFlowSizeFilter;
        if (maxByteCount - minByteCount >= 2L) {
            long minRangeByteCount = 0L;
            if (minByteCount != 0L) {
                minRangeByteCount = minByteCount + 1L;
            }

            rangeFlowSizeFilter = ResolvedFlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, minRangeByteCount, maxByteCount - 1L);
        } else {
            rangeFlowSizeFilter = null;
        }

        ResolvedFlowSizeFilter maxFlowSizeFilter = ResolvedFlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, maxByteCount, maxByteCount);
        LOGGER.debug("show max byte switch times: {}", maxByteCount);
        ResolvedNFSwitchedTimeFilter maxSwitchTimeFilter;
        if (minByteCount == maxByteCount) {
            // No + 1 here, so flows first switched exactly at maxByteCountMinFirstSwitchTime stay
            // inside the max entry: a bound of 5000 gives a range starting at 5000, where the
            // right-paging builder starts at 5001.
            maxSwitchTimeFilter = ResolvedNFSwitchedTimeFilter.newInstance(ResolvedNFSwitchedTimeFilter.SwitchedTimeMatching.FIRST, new LongRange(maxByteCountMinFirstSwitchTime, minByteCountMaxFirstSwitchTime), null);
        } else {
            maxSwitchTimeFilter = ResolvedNFSwitchedTimeFilter.newInstance(ResolvedNFSwitchedTimeFilter.SwitchedTimeMatching.FIRST, new LongRange(maxByteCountMinFirstSwitchTime, maxByteCountMaxFirstSwitchTime), null);
        }

        ResolvedFlowSizeFilter minFlowSizeFilter = ResolvedFlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, minByteCount, minByteCount);
        ResolvedNFSwitchedTimeFilter minSwitchTimeFilter;
        if (minByteCount != maxByteCount && minByteCountMaxFirstSwitchTime != 0L) {
            minSwitchTimeFilter = ResolvedNFSwitchedTimeFilter.newInstance(ResolvedNFSwitchedTimeFilter.SwitchedTimeMatching.FIRST, new LongRange(minByteCountMinFirstSwitchTime, minByteCountMaxFirstSwitchTime), null);
        } else {
            minSwitchTimeFilter = null;
        }

        List<ResolvedNetflowDisplayFilterSettingsEntry> entriesList = new ArrayList();
        EnumSet<FilterOn> filterOnMaxTimes = EnumSet.of(FilterOn.FLOW_SIZE);
        entriesList.add((new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.HIDE, ipVersionMatchType)).addFlowSizeFilter(aboveMaxFlowSizeFilter).build());
        LOGGER.debug(() -> {
            return "hide above max flow size: " + (long)aboveMaxFlowSizeFilter.getMinSize() + ", " + (long)aboveMaxFlowSizeFilter.getMaxSize();
        });
        if (belowMinFlowSizeFilter != null) {
            entriesList.add((new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.HIDE, ipVersionMatchType)).addFlowSizeFilter(belowMinFlowSizeFilter).build());
            LOGGER.debug(() -> {
                return "hide below min flow size: " + (long)belowMinFlowSizeFilter.getMinSize() + ", " + (long)belowMinFlowSizeFilter.getMaxSize();
            });
        }

        if (rangeFlowSizeFilter != null) {
            entriesList.add((new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.SHOW, ipVersionMatchType)).addFlowSizeFilter(rangeFlowSizeFilter).build());
            LOGGER.debug(() -> {
                return "show range flow size: " + (long)rangeFlowSizeFilter.getMinSize() + ", " + (long)rangeFlowSizeFilter.getMaxSize();
            });
        }

        filterOnMaxTimes = EnumSet.of(FilterOn.FLOW_SIZE, FilterOn.SWITCHED_TIME);
        entriesList.add((new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.SHOW, ipVersionMatchType)).addFlowSizeFilter(maxFlowSizeFilter).addSwitchedTimeFilter(maxSwitchTimeFilter).build());
        LOGGER.debug(() -> {
            return "show max byte switch times: " + (long)maxFlowSizeFilter.getMaxSize() + ", " + maxSwitchTimeFilter.getFirstSwitchedTimeRange().getStart() + ", " + maxSwitchTimeFilter.getFirstSwitchedTimeRange().getEnd();
        });
        if (minSwitchTimeFilter != null) {
            entriesList.add((new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.SHOW, ipVersionMatchType)).addFlowSizeFilter(minFlowSizeFilter).addSwitchedTimeFilter(minSwitchTimeFilter).build());
            LOGGER.debug(() -> {
                return "show min byte switch times: " + (long)minFlowSizeFilter.getMaxSize() + ", " + minSwitchTimeFilter.getFirstSwitchedTimeRange().getStart() + ", " + minSwitchTimeFilter.getFirstSwitchedTimeRange().getEnd();
            });
        }

        // Named MANUAL_LEFT_PAGING_FILTER and given a fresh random UUID, as the right-paging
        // filter is.
        ResolvedNFDisplayFilter resolvedPagingFilter = ResolvedNFDisplayFilter.newNoColorMappingInstance("MANUAL_LEFT_PAGING_FILTER", UUID.randomUUID(), entriesList);
        return resolvedPagingFilter;
    }
}
