/*
 * Error event that also implements ViewEvent, so the inherited source and error are published as a
 * view-side event.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;

public class NFReportErrorEvent extends NFErrorEvent implements ViewEvent {

    public NFReportErrorEvent(String source, Throwable error) {
        super(source, error);
    }

}
