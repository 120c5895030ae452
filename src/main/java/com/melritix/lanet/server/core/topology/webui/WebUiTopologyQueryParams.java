/*
 * Carries the filters for one WebUiTopologyManager.getTopology call: the requesting user, a ticket
 * string, a start and end time in milliseconds, a flex-search ComposedFilter, whether status is
 * wanted, and an other-aggregation request. All fields are final and set once in the constructor,
 * and equals, hashCode and toString all cover the same seven fields, so instances behave as
 * values. Unknown JSON properties are ignored on deserialization.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.server.rest.flow.OtherAggregationRequest;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * WebUiTopologyManager query filter parameters
 *
 */
@Immutable
@JsonIgnoreProperties(ignoreUnknown = true)
public final class WebUiTopologyQueryParams {

    private final String ticket;
    private final String username;
    private final long startTimeMillis;
    private final long endTimeMillis;
    private final ComposedFilter flexSearch;
    private final boolean statusNeeded;
    private final OtherAggregationRequest otherAggregation;

    /**
     * Parameter order is username then ticket, the reverse of the field declarations; both are
     * Strings, so swapping them at a call site still compiles.
     */
    public WebUiTopologyQueryParams(
            String username,
            String ticket,
            long start,
            long end,
            ComposedFilter flexSearch,
            boolean statusNeeded, OtherAggregationRequest otherAggregation
    ) {
        // Only username and flexSearch are passed to validation; ticket, otherAggregation and the
        // two times are stored as given, and nothing here relates start to end.
        ValidationUtils.checkAllNull(username, flexSearch);
        this.username = username;
        this.ticket = ticket;
        this.startTimeMillis = start;
        this.endTimeMillis = end;
        this.flexSearch = flexSearch;
        this.statusNeeded = statusNeeded;
        this.otherAggregation = otherAggregation;
    }

    public ComposedFilter getFlexSearch() {
        return flexSearch;
    }

    public String getUsername() {
        return username;
    }

    public String getTicket() {
        return ticket;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public boolean isStatusNeeded() {
        return statusNeeded;
    }

    public OtherAggregationRequest getOtherAggregation() {
        return otherAggregation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebUiTopologyQueryParams that = (WebUiTopologyQueryParams) o;
        // Primitive fields are compared first, then reference fields via Objects.equals, which
        // treats two nulls as equal, so a null ticket or otherAggregation on both sides still
        // matches.
        return startTimeMillis == that.startTimeMillis &&
                endTimeMillis == that.endTimeMillis &&
                statusNeeded == that.statusNeeded &&
                Objects.equals(ticket, that.ticket) &&
                Objects.equals(username, that.username) &&
                Objects.equals(flexSearch, that.flexSearch) &&
                Objects.equals(otherAggregation, that.otherAggregation);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal instances always produce
        // equal hash codes.
        return Objects.hash(ticket, username, startTimeMillis, endTimeMillis, flexSearch, statusNeeded, otherAggregation);
    }

    @Override
    public String toString() {
        return "WebUiTopologyQueryParams{" +
                "ticket='" + ticket + '\'' +
                ", username='" + username + '\'' +
                ", startTimeMillis=" + startTimeMillis +
                ", endTimeMillis=" + endTimeMillis +
                ", flexSearch=" + flexSearch +
                ", statusNeeded=" + statusNeeded +
                ", otherAggregation=" + otherAggregation +
                '}';
    }
}
