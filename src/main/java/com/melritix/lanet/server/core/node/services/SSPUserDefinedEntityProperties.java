/*
 * Bridges a replicated user-defined entity properties store to client streams. The constructor
 * makes one recipient list from the sender and registers that list's invocation proxy as a change
 * listener on the store, so store changes reach every stream in the list. addStream and
 * removeStream add or drop a client's stream id, and performChanges passes change lists straight
 * to the store.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.remote.listener.ReplicateUserDefinedEntityPropertiesListener;
import com.melritix.lanet.commons.remote.service.UserDefinedEntityPropertiesService;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;

import java.util.List;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * The server smart proxy for {@link UserDefinedEntityPropertiesService}.
 */
public class SSPUserDefinedEntityProperties implements UserDefinedEntityPropertiesService {

    private final ReplicateUserDefinedEntityProperties userDefinedEntityProperties;
    private final ClientStreamSender sender;
    private final ClientStreamSender.RecipientList recipientList;

    public SSPUserDefinedEntityProperties(final ReplicateUserDefinedEntityProperties userDefinedEntityProperties,
                                          final ClientStreamSender sender) {
        checkNull(userDefinedEntityProperties);
        checkNull(sender);
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sender = sender;

        this.recipientList = this.sender.createRecipientList();
        // The proxy is cast to the store's listener interface; if the proxy does not implement it,
        // the cast throws ClassCastException at construction.
        this.userDefinedEntityProperties.addChangeListener((UserDefinedEntityPropertiesChangeListener) this.recipientList.getBeanInvocationSender(ReplicateUserDefinedEntityPropertiesListener.class));

    }

    @Override
    public void addStream(final ReplicateUserDefinedEntityPropertiesListener listener) {
        checkNull(listener);
        // The stream is added before fireState so that any state fired through the change listener
        // can already reach the new recipient.
        recipientList.addRecipient(sender.getClientStreamId(listener));
        userDefinedEntityProperties.fireState();
    }

    @Override
    public void removeStream(final ReplicateUserDefinedEntityPropertiesListener listener) {
        checkNull(listener);
        // Removal only drops the stream id; no state is fired, unlike addStream.
        recipientList.removeRecipient(sender.getClientStreamId(listener));
    }

    public void performChanges(final List<UserDefinedEntityPropertyChangeOp> changes) throws InvalidChangeException {
        checkNull(changes);
        userDefinedEntityProperties.performChanges(changes);
    }
}
