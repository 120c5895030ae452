/*
 * Describes one sharing target of a schedule group, its type and value plus whether PDF and CSV
 * attachments are wanted and a PDF limit, as a mutable bean with value-based equality and a
 * readable toString.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.Objects;

public class SharingConfigResponse {

    private String type;

    private String value;

    /**
     * The flags and the limit are boxed, so null stays distinct from false or 0 in equals,
     * hashCode and toString.
     */
    private Boolean attachPdf;

    private Integer pdfLimit;

    private Boolean attachCsv;

    public SharingConfigResponse() {
    }

    public SharingConfigResponse(String type, String value, Boolean attachPdf, Integer pdfLimit, Boolean attachCsv) {
        this.type = type;
        this.value = value;
        this.attachPdf = attachPdf;
        this.pdfLimit = pdfLimit;
        this.attachCsv = attachCsv;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getAttachPdf() {
        return attachPdf;
    }

    public void setAttachPdf(Boolean attachPdf) {
        this.attachPdf = attachPdf;
    }

    public Integer getPdfLimit() {
        return pdfLimit;
    }

    public void setPdfLimit(Integer pdfLimit) {
        this.pdfLimit = pdfLimit;
    }

    public Boolean getAttachCsv() {
        return attachCsv;
    }

    public void setAttachCsv(Boolean attachCsv) {
        this.attachCsv = attachCsv;
    }

    /**
     * Matches on all five fields with Objects.equals, so two nulls are equal; hashCode hashes the
     * same five, which keeps lists of these comparable inside ScheduleGroupResponse.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SharingConfigResponse that = (SharingConfigResponse) o;
        return Objects.equals(type, that.type) &&
                Objects.equals(value, that.value) &&
                Objects.equals(attachPdf, that.attachPdf) &&
                Objects.equals(pdfLimit, that.pdfLimit) &&
                Objects.equals(attachCsv, that.attachCsv);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value, attachPdf, pdfLimit, attachCsv);
    }

    /**
     * Strings are wrapped in single quotes and nulls print as null; for example type "a", value
     * "b", attachPdf true, pdfLimit 5 and attachCsv null give SharingConfigResponse{type='a',
     * value='b', attachPdf=true, pdfLimit=5, attachCsv=null}.
     */
    @Override
    public String toString() {
        return "SharingConfigResponse{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", attachPdf=" + attachPdf +
                ", pdfLimit=" + pdfLimit +
                ", attachCsv=" + attachCsv +
                '}';
    }
}
