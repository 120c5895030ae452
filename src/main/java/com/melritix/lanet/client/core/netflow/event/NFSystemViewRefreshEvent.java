/*
 * Publishes a refresh result together with its string source. Both are null-checked, the source is
 * held inside a BasicPublishedEvent, and getSource unwraps it.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.client.core.netflow.command.system.NFSystemViewRefreshResult;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

/**
 * Event carrying the result of a system view refresh.
 */
public class NFSystemViewRefreshEvent implements ModelEvent {

    private final BasicPublishedEvent source;
    private final NFSystemViewRefreshResult result;

    public NFSystemViewRefreshEvent(String source, NFSystemViewRefreshResult result) {
        checkNull(source);
        checkNull(result);

        // Only the source is wrapped; the result object is kept as given and returned unchanged by
        // getResult.
        this.source = new BasicPublishedEvent(source);
        this.result = result;
    }

    @Override
    public Object getSource() {
        return source.getSource();
    }

    public NFSystemViewRefreshResult getResult() {
        return result;
    }
}
