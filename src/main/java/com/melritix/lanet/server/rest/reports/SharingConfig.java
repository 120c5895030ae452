/*
 * Abstract base for a sharing target, holding its required SharingType plus optional attachment
 * settings and giving value equality over those four fields.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public abstract class SharingConfig {
    /**
     * Boxed types let each attachment setting be null when unspecified;
     * SharingConfigUtils.separateAttachmentConfigs treats a null flag as false.
     */
    private final Boolean attachPdf;
    private final Integer pdfLimit;
    private final Boolean attachCsv;
    private final SharingType type;

    public SharingConfig(SharingType type, Boolean attachPdf, Integer pdfLimit, Boolean attachCsv) {
        ValidationUtils.checkNull(type);

        this.type = type;
        this.attachPdf = attachPdf;
        this.pdfLimit = pdfLimit;
        this.attachCsv = attachCsv;
    }

    public SharingType getType() {
        return type;
    }

    public Boolean getAttachPdf() {
        return attachPdf;
    }

    public Integer getPdfLimit() {
        return pdfLimit;
    }

    public Boolean getAttachCsv() {
        return attachCsv;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means configs of different subclasses
        // never compare equal, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        SharingConfig that = (SharingConfig) o;
        return Objects.equals(attachPdf, that.attachPdf) &&
                Objects.equals(pdfLimit, that.pdfLimit) &&
                Objects.equals(attachCsv, that.attachCsv) &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal objects get equal hash codes as HashSet
        // and HashMap need.
        return Objects.hash(attachPdf, pdfLimit, attachCsv, type);
    }

    @Override
    public String toString() {
        return "SharingConfig{" +
                "attachPdf=" + attachPdf +
                ", pdfLimit=" + pdfLimit +
                ", attachCsv=" + attachCsv +
                ", type=" + type +
                '}';
    }
}
