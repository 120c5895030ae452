package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.remote.listener.ReplicateUserDefinedEntityPropertiesListener;

import java.util.List;

public interface UserDefinedEntityPropertiesService {

    /**
     * Changes are atomic: if any change fails or generates an error, it will be as if nothing was done.
     */
    void performChanges(List<UserDefinedEntityPropertyChangeOp> changes) throws InvalidChangeException;

    /**
     * Add a listener that will be notified when any user defined entity properties change.
     * The UserDefinedEntityProperties are replicated as a single object to the client.
     *
     * @param listener ReplicateUserDefinedEntityPropertiesListener
     */
    void addStream(ReplicateUserDefinedEntityPropertiesListener listener);

    /**
     * Counterpart of addStream. Pass the listener that was registered there to end its
     * replication.
     */
    void removeStream(ReplicateUserDefinedEntityPropertiesListener listener);

}
