/*
 * Identifies a report by a category string and an id within that category, and is bound from JSON
 * by Jackson with unknown fields ignored. Server code can pass a ReportCategory instead, which
 * ReportCategoryStringer turns into its string form. equals and hashCode cover both fields, and
 * toString joins them with a slash.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportCategoryStringer;

import java.util.Objects;

/**
 * Identifies a report: its category string (as ReportCategoryStringer writes it) and its id in
 * that category.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportIdentifierPojo {

    private String category;
    private String id;

    public ReportIdentifierPojo() {
    }

    public ReportIdentifierPojo(String category, String id) {
        this.category = category;
        this.id = id;
    }

    /**
     * Only the string form of the enum is stored, so an identifier built here equals one bound
     * from JSON with the same category string and id.
     */
    public ReportIdentifierPojo(ReportCategory category, String id) {
        this(new ReportCategoryStringer().toString(category), id);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReportIdentifierPojo that = (ReportIdentifierPojo) o;
        return Objects.equals(category, that.category) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, id);
    }

    @Override
    public String toString() {
        // Example: category a and id 42 give "a/42". A null field prints as the word null.
        return category + "/" + id;
    }
}
