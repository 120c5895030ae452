/*
 * Describes a dashboard query as a value made of seven fields. These are a duration, an optional
 * end time, a direction, a set of reports, optional flex search text given either per report or as
 * one string, and an optional user name for restricted views. Only duration goes through the null
 * check; any other argument may be null and is stored as null. Three shorter constructors delegate
 * to the seven-argument one. equals and hashCode cover all seven fields, so two requests built
 * separately with the same values are equal and hash alike.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.remote.netflow.dto.report.system.NFSystemDashboardDuration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServerFlowDashboardRequest implements Serializable {

    private final NFSystemDashboardDuration			duration;

    /**
     * A boxed Long, so an absent end time is null rather than a sentinel number.
     */
    private final Long							queryEndTime;

    private final NFDataDirectionMatchType				direction;

    private final Set<ReportTypeDto>				reports;

    // flex search string to apply, per report
    private final Map<ReportTypeDto, String>			reportsToFlexSearch;

    private final String						flexSearch;

    /**
     * Null when no restricted-view user applies; it still takes part in equals and hashCode.
     */
    private final String						restrictedViewAccessUsername;

    public ServerFlowDashboardRequest( final NFSystemDashboardDuration duration, final Long queryEndTime,
									final NFDataDirectionMatchType direction, final Set<ReportTypeDto> reports, final Map<ReportTypeDto,
									String> reportsToFlexSearch, final String flexSearch, final String restrictedViewAccessUsername ) {

	ValidationUtils.checkNull( duration );

	this.duration = duration;
	this.queryEndTime = queryEndTime;
	this.direction = direction;
	// A null set stays null instead of becoming an empty set, so getReports can return null and
	// equals tells a null set apart from an empty one.
	this.reports = reports == null ? null : CollectionUtils.toImmutableSet( reports );
	// This follows the same rule as reports; when the map is null, the conditional stores the null
	// parameter itself.
	this.reportsToFlexSearch = reportsToFlexSearch == null ? reportsToFlexSearch : CollectionUtils.toImmutableMap( reportsToFlexSearch );
	this.flexSearch = flexSearch;
	this.restrictedViewAccessUsername = restrictedViewAccessUsername;
    }

    public ServerFlowDashboardRequest( final NFSystemDashboardDuration duration, final Long queryEndTime,
									final NFDataDirectionMatchType direction, final Set<ReportTypeDto> reports, final Map<ReportTypeDto,
									String> reportsToFlexSearch) {

	// flexSearch and restrictedViewAccessUsername are left null, so the per-report map is the only
	// search input.
	this( duration, queryEndTime, direction, reports, reportsToFlexSearch, null, null );
    }

    public ServerFlowDashboardRequest( final NFSystemDashboardDuration duration, final Long queryEndTime,
									final NFDataDirectionMatchType direction, final Set<ReportTypeDto> reports, final String flexSearch ) {
	// This passes a single flex search string and no per-report map; only the seven-argument
	// constructor can set both the string and the map.
	this( duration, queryEndTime, direction, reports, null, flexSearch, null );
    }

    public ServerFlowDashboardRequest( final NFSystemDashboardDuration duration, final Long queryEndTime,
									final NFDataDirectionMatchType direction, final Set<ReportTypeDto> reports ) {

	// Leaves every search input and the user name null.
	this( duration, queryEndTime, direction, reports, null, null, null );
    }

    public NFSystemDashboardDuration getDuration( ) {
	return this.duration;
    }

    public Long getQueryEndTime( ) {
	return this.queryEndTime;
    }

    public NFDataDirectionMatchType getDirection( ) {
	return this.direction;
    }

    public Set<ReportTypeDto> getReports( ) {
	return this.reports;
    }

    public Map<ReportTypeDto, String> getReportsToFlexSearch( ) {
	return this.reportsToFlexSearch;
    }

    public String getFlexSearch( ) {
	return this.flexSearch;
    }

    public String getRestrictedViewAccessUsername( ) {
	return this.restrictedViewAccessUsername;
    }

    @Override
    public int hashCode( ) {
	// Each field folds in as result = 31 * result + hash, starting from 1, with a null field
	// adding 0 and int overflow wrapping silently. For example, if direction is null and duration
	// hashes to 5, the first two steps give 31 * 31 + 5 = 966. The five later fields each multiply
	// the running value by 31 again.
	final int prime = 31;
	int result = 1;
	result = prime * result + (this.direction == null ? 0 : this.direction.hashCode( ));
	result = prime * result + (this.duration == null ? 0 : this.duration.hashCode( ));
	result = prime * result + (this.flexSearch == null ? 0 : this.flexSearch.hashCode( ));
	result = prime * result + (this.restrictedViewAccessUsername == null ? 0 : this.restrictedViewAccessUsername.hashCode( ));
	result = prime * result + (this.queryEndTime == null ? 0 : this.queryEndTime.hashCode( ));
	result = prime * result + (this.reports == null ? 0 : this.reports.hashCode( ));
	result = prime * result + (this.reportsToFlexSearch == null ? 0 : this.reportsToFlexSearch.hashCode( ));
	return result;
    }

    @Override
    public boolean equals( final Object obj ) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	if (getClass( ) != obj.getClass( )) {
	    return false;
	}
	final ServerFlowDashboardRequest other = (ServerFlowDashboardRequest) obj;
	// direction and duration are compared by reference with !=, while the remaining fields use
	// equals with explicit null handling.
	if (this.direction != other.direction) {
	    return false;
	}
	if (this.duration != other.duration) {
	    return false;
	}
	if (this.flexSearch == null) {
	    if (other.flexSearch != null) {
		return false;
	    }
	} else
	    if (!this.flexSearch.equals( other.flexSearch )) {
	    return false;
	}
	if (this.restrictedViewAccessUsername == null) {
	    if (other.restrictedViewAccessUsername != null) {
		return false;
	    }
	} else
	    if (!this.restrictedViewAccessUsername.equals( other.restrictedViewAccessUsername )) {
	    return false;
	}
	if (this.queryEndTime == null) {
	    if (other.queryEndTime != null) {
		return false;
	    }
	} else
	    if (!this.queryEndTime.equals( other.queryEndTime )) {
	    return false;
	}
	if (this.reports == null) {
	    if (other.reports != null) {
		return false;
	    }
	} else
	    if (!this.reports.equals( other.reports )) {
	    return false;
	}
	// The same null-aware comparison, written as one conditional.
	if (this.reportsToFlexSearch == null ? other.reportsToFlexSearch != null : !this.reportsToFlexSearch.equals( other.reportsToFlexSearch )) {
	    return false;
	}
	return true;
    }

    @Override
    public String toString( ) {
	// The text leaves out reportsToFlexSearch. Two requests that differ only in that map print the
	// same, even though equals treats them as different.
	return "ServerFlowDashboardRequest [duration=" + this.duration + ", queryEndTime=" + this.queryEndTime + ", direction=" + this.direction + ", reports=" + this.reports
									+ ", flexSearch=" + this.flexSearch + ", restrictedViewAccessUsername=" + this.restrictedViewAccessUsername + "]";
    }

}
