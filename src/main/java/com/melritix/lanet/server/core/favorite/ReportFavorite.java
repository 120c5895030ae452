/*
 * Holds one report favorite as four values fixed at construction: its ID, the report it points at,
 * the report's category and the owning user name. The service creates these with the string form
 * of a UUID derived from user, report and category, so the ID repeats information already in the
 * other three fields.
 */
package com.melritix.lanet.server.core.favorite;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ReportFavorite {
    private final String reportFavoritesId;
    private final String reportId;
    private final String reportCategory;
    private final String userName;

    public ReportFavorite(final String reportFavoritesId,
                          final String reportId,
                          final String reportCategory,
                          final String userName){
        ValidationUtils.checkEmptyString(reportFavoritesId);
        ValidationUtils.checkEmptyString(reportId);
        ValidationUtils.checkEmptyString(reportCategory);
        ValidationUtils.checkEmptyString(userName);

        this.reportFavoritesId = reportFavoritesId;
        this.reportId = reportId;
        this.reportCategory = reportCategory;
        this.userName = userName;
    }

    public String getReportFavoritesId() {
        return reportFavoritesId;
    }

    public String getReportId() {
        return reportId;
    }

    public String getUserName() {
        return userName;
    }

    public String getReportCategory() {
        return reportCategory;
    }

    /**
     * Two favorites are equal only when all four fields match. The service relies on this in
     * Map.remove(key, value), which drops an entry only if the stored favorite equals the one
     * fetched earlier.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ReportFavorite that = (ReportFavorite) o;
        return Objects.equals(getReportFavoritesId(), that.getReportFavoritesId()) &&
                Objects.equals(getReportId(), that.getReportId()) &&
                Objects.equals(getReportCategory(), that.getReportCategory()) &&
                Objects.equals(getUserName(), that.getUserName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getReportFavoritesId(), getReportId(), getReportCategory(), getUserName());
    }

    @Override
    public String toString() {
        // This text includes the user name, and it is what readConfig logs when one stored
        // favorite overrides another.
        return "ReportFavorite{" +
                "reportFavoritesId='" + reportFavoritesId + '\'' +
                ", reportId='" + reportId + '\'' +
                ", reportCategory='" + reportCategory + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
