/*
 * Describes a queue registration as an id, a callback URL and the queue contents. The argument
 * constructor requires all three to be non-null and copies the queue into a new ArrayList, so
 * later changes to the caller's list do not show here. setQueue, by contrast, stores the reference
 * it receives.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class QueueRegistrationResponse {

    private String id;
    private String callbackUrl;
    private List<QueueStatusResponse> queue;

    public QueueRegistrationResponse(String id, String callbackUrl, List<QueueStatusResponse> queue) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(callbackUrl);
        ValidationUtils.checkNull(queue);
        this.id = id;
        this.callbackUrl = callbackUrl;
        this.queue = new ArrayList<>(queue);
    }

    /**
     * Leaves all fields null; the setters then fill them without any validation.
     */
    public QueueRegistrationResponse() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public List<QueueStatusResponse> getQueue() {
        return queue;
    }

    public void setQueue(List<QueueStatusResponse> queue) {
        this.queue = queue;
    }

}
