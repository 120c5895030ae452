/*
 * Wraps a client stream sender together with one recipient list it creates, turning recipient
 * objects into stream ids. addRecipient and removeRecipient look up the object's stream id through
 * the sender, add it to or remove it from the list, and return the id. An overload adds to a
 * caller-supplied list, and recipient callbacks attach only to the list owned here.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class ServerSmartProxy {

    private final ClientStreamSender clientStreamSender;
    /**
     * Created once in the constructor and returned by getRecipientList, so callers share this list
     * rather than getting a copy.
     */
    private final ClientStreamSender.RecipientList recipientList;

    public ServerSmartProxy(ClientStreamSender clientStreamSender) {
        checkNull(clientStreamSender);

        this.clientStreamSender = clientStreamSender;
        this.recipientList = this.clientStreamSender.createRecipientList();
    }

    public ClientStreamId addRecipient(Object recipient) {
        return addRecipient(recipientList, recipient);
    }

    /**
     * The given list need not be the one owned here; the id is still resolved through this proxy's
     * sender.
     */
    public ClientStreamId addRecipient(ClientStreamSender.RecipientList recipientList, Object recipient) {
        ClientStreamId streamId = clientStreamSender.getClientStreamId(recipient);
        recipientList.addRecipient(streamId);
        return streamId;
    }

    /**
     * There is no overload for other lists; removal always acts on the list owned here.
     */
    public ClientStreamId removeRecipient(Object recipient) {
        ClientStreamId streamId = clientStreamSender.getClientStreamId(recipient);
        recipientList.removeRecipient(streamId);
        return streamId;
    }

    /**
     * Callbacks attach to the owned list only, not to lists passed to the addRecipient overload.
     */
    public void addRecipientCallback(RecipientListCallback callback) {
        this.recipientList.addRecipientCallback(callback);
    }

    public void removeRecipientCallback(RecipientListCallback callback) {
        this.recipientList.removeRecipientCallback(callback);
    }

    public ClientStreamSender.RecipientList getRecipientList() {
        return recipientList;
    }

    public ClientStreamSender getClientStreamSender() {
        return clientStreamSender;
    }
}
