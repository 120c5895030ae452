/*
 * A telemetry event that also carries its place in a paged series, as a page number and a total
 * page count, both settable after construction.
 */
package com.melritix.lanet.server.telemetry;

public class TelemetryPaginationEvent<T> extends TelemetryEvent<T> {

    private int pageNumber;
    private int totalNumberOfPages;

    /**
     * Shortcut for an unpaged event: page 1 of 1.
     */
    public TelemetryPaginationEvent( String type , T data){
        this(1, 1, type, data);
    }

    /**
     * Both values are stored as given, with no check that the page lies within the total.
     */
    public TelemetryPaginationEvent(int pageNumber, int totalNumberOfPages, String type, T data) {
        super(type, data);
        this.pageNumber = pageNumber;
        this.totalNumberOfPages = totalNumberOfPages;
    }

    public int getTotalNumberOfPages() {
        return totalNumberOfPages;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setTotalNumberOfPages(int totalNumberOfPages) {
        this.totalNumberOfPages = totalNumberOfPages;
    }
}
