/*
 * Relays flow collector buffer status to remote client streams. The constructor creates one
 * recipient list and registers that list's bean-invocation sender with the buffer status manager
 * as a single listener, so each status event the manager fires is sent to every recipient on the
 * list. Adding a listener turns it into a client stream id on that list and then asks the manager
 * to fire its initial state again. Removing a listener takes the same stream id off the list.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusListener;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusManager;
import com.melritix.lanet.remote.service.FlowCollectorBufferStatusManagerService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPFlowCollectorBufferStatusManagerService implements FlowCollectorBufferStatusManagerService, RecipientListCallback {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientStreamSender sender;
    /**
     * One list shared by all subscribed client streams. The manager holds only this list's sender,
     * not the individual listeners.
     */
    private final ClientStreamSender.RecipientList listeners;
    private final FlowCollectorBufferStatusManager bufferStatusManager;

    public SSPFlowCollectorBufferStatusManagerService(FlowCollectorBufferStatusManager bufferStatusManager, ClientStreamSender sender) {
        ValidationUtils.checkNull(bufferStatusManager);
        ValidationUtils.checkNull(sender, "ClientStreamSender is null");

        this.sender = sender;
        this.bufferStatusManager = bufferStatusManager;
        this.listeners = this.sender.createRecipientList();
        this.bufferStatusManager.addListener(listeners.getBeanInvocationSender(FlowCollectorBufferStatusListener.class));
    }

    @Override
    public void addListener(FlowCollectorBufferStatusListener listener) {
        ValidationUtils.checkNull(listener);

        // The sender derives the stream id from the listener, and removeListener derives it the
        // same way, so the same listener object maps to the same recipient.
        listeners.addRecipient(sender.getClientStreamId(listener));
        listeners.addRecipientCallback(this);
        LOGGER.debug("adding listener");
        LOGGER.debug("firing initial state");
        // The list's sender, registered in the constructor, is among the manager's listeners, so
        // this refire is the path by which a newly added stream receives the current state.
        bufferStatusManager.fireInitialState();
    }

    @Override
    public void removeListener(FlowCollectorBufferStatusListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.removeRecipient(sender.getClientStreamId(listener));
    }

    public void recipientRemoved(RecipientRemovedEvent event) {
        event.getRecipientList();
    }
}
