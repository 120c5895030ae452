/*
 * Bridges a wrapped alert source to client streams. The constructor registers one bean-invocation
 * proxy with that source, so each AlertListener call the source makes is sent to every recipient
 * in a shared recipient list. Clients join or leave that list through addAlertListener and
 * removeAlertListener, which identify them by the current Shiro session.
 */
package com.melritix.lanet.server.core.alerts;

import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertSource;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;

import java.util.Collection;

import org.apache.shiro.SecurityUtils;

public class SSPAlertSource implements AlertSource {

    private final ClientStreamSender.RecipientList listeners;

    public SSPAlertSource(AlertSource alertSource, ClientStreamSender sender) {
        if(alertSource == null) {
            throw new IllegalArgumentException("alertSource is null");
        }
        if(sender == null) {
            throw new IllegalArgumentException("sender is null");
        }
        listeners = sender.createRecipientList();
        AlertListener alertListener = listeners.getBeanInvocationSender(AlertListener.class);
        alertSource.addAlertListener(alertListener);
    }

    /**
     * Pairs the calling subject's session id with the size of the listener viewed as a collection.
     * A session "s1" and a three-element listener give ClientStreamId("s1", 3), so an add and a
     * remove match only when both calls see the same session and size.
     */
    private static ClientStreamId getClientStreamId(Object listener) {
        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int streamId = ((Collection<?>) listener).size();
        ClientStreamId clientStreamId = new ClientStreamId(sessionId, streamId);
        return clientStreamId;
    }

    @Override
    public void addAlertListener(AlertListener listener) {
        ClientStreamId clientStreamId = getClientStreamId(listener);
        listeners.addRecipient(clientStreamId);
    }

    @Override
    public void removeAlertListener(AlertListener listener) {
        ClientStreamId clientStreamId = getClientStreamId(listener);
        listeners.removeRecipient(clientStreamId);
    }
}
