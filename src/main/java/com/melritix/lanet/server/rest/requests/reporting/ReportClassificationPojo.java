package com.melritix.lanet.server.rest.requests.reporting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where a queued report request comes from: the source (a ReportSource name) and the context it
 * runs in (a known context name or any free text). Either may be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportClassificationPojo {

    private String source;
    private String context;

    public ReportClassificationPojo() {
    }

    public ReportClassificationPojo(String source, String context) {
        this.source = source;
        this.context = context;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
