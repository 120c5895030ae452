/*
 * Holds the paging state for a time-paged top analysis: page size, current page, page counts, a
 * next-page flag, an optional query time range and a map from page number to its TimePageState.
 * Callers write values through the setters and read them back. The long fields start at -1 until
 * set, and queryTimeRange starts null, which hasQueryTimeRange reports as false.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.topanalysis.TimePageState;

import java.util.HashMap;
import java.util.Map;

public class NFTopAnalysisTimePagingStateBean {

    /**
     * Keyed by page number; entries accumulate through setPageStates and are never removed here.
     */
    private Map<Long, TimePageState> pageStateMap = new HashMap<>();
    private long totalPages = -1;
    private long totalFilteredDataEntries;
    private long currentPage = -1;
    private long pageSize = -1;
    private boolean hasPreviousPage = false;
    private boolean hasNextPage = false;
    private LongRange queryTimeRange = null;

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setCurrentPage(long currentPage) {
        this.currentPage = currentPage;
    }

    public long getCurrentPage() {
        return currentPage;
    }

    public long getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(long totalPages) {
        this.totalPages = totalPages;
    }

    public long getTotalFilteredDataEntries() {
        return totalFilteredDataEntries;
    }

    public void setTotalFilteredDataEntries(long totalFilteredDataEntries) {
        this.totalFilteredDataEntries = totalFilteredDataEntries;
    }

    /**
     * Goes through CollectionUtils.toImmutableMap, so callers get an ImmutableMap rather than the
     * mutable field itself.
     */
    public ImmutableMap<Long, TimePageState> getPageStates() {
        return CollectionUtils.toImmutableMap(pageStateMap);
    }

    /**
     * Merges into the existing map instead of replacing it: pages absent from the argument keep
     * their state, and a page present in both takes the argument's state.
     */
    public void setPageStates(ImmutableMap<Long, TimePageState> pageStateMap) {
        this.pageStateMap.putAll(pageStateMap);
    }

    /**
     * Throws IllegalArgumentException for a page that was never stored; call hasPageState first
     * when the page may be absent.
     */
    public TimePageState getPageState(long page) {
        if (pageStateMap.containsKey(page)) {
            return pageStateMap.get(page);
        } else {
            throw new IllegalArgumentException("The page state doesn't exist: " + page);
        }
    }

    /**
     * Unlike getPageState, the page first passes through ValidationUtils.checkNegative, and a
     * missing page gives false rather than an exception.
     */
    public boolean hasPageState(long page) {
        ValidationUtils.checkNegative(page);
        return pageStateMap.containsKey(page);
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    public boolean hasQueryTimeRange() {
        return queryTimeRange != null;
    }

    public LongRange getQueryTimeRange() {
        return this.queryTimeRange;
    }

    public void setQueryTimeRange(LongRange queryTimeRange) {
        this.queryTimeRange = queryTimeRange;
    }
}
