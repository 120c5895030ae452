/*
 * Wraps a list of queue status responses; the constructor and setter store the list reference as
 * given, without copying or null checks.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import java.util.List;

public class QueueItemsResponse {

    private List<QueueStatusResponse> queue;

    public QueueItemsResponse(List<QueueStatusResponse> queue) {
        this.queue = queue;
    }

    public QueueItemsResponse() {
    }

    public List<QueueStatusResponse> getQueue() {
        return queue;
    }

    public void setQueue(List<QueueStatusResponse> queue) {
        this.queue = queue;
    }

}
