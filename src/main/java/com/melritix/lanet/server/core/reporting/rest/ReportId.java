/*
 * Immutable key that names a report by its category and an id string. Both parts pass through
 * checkNull, and together they define equality, hashing and the debug string.
 */
package com.melritix.lanet.server.core.reporting.rest;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ReportId {
    private final ReportCategory reportCategory;

    private final String id;

    public ReportId(final ReportCategory _reportCategory, final String _id) {
        ValidationUtils.checkNull(_reportCategory);
        ValidationUtils.checkNull(_id);
        this.id = _id;
        this.reportCategory = _reportCategory;
    }

    public ReportCategory getReportCategory() {
        return reportCategory;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ReportId reportId = (ReportId) o;
        // Compares the category by reference and the id by value. Two ids match only with the same
        // category instance and equal id strings.
        return this.reportCategory == reportId.reportCategory && Objects.equals(this.id, reportId.id);
    }

    @Override
    public int hashCode() {

        // Hashes the same two fields that equals compares, so equal ids get equal hashes.
        return Objects.hash(this.reportCategory, this.id);
    }

    @Override
    public String toString() {
        return "ReportId{" +
            "reportCategory=" + reportCategory +
            ", id='" + id + '\'' +
            '}';
    }
}
