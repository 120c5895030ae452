/*
 * Callback form of UserDefinedEntityPropertiesService. performChanges submits a list of
 * UserDefinedEntityPropertyChangeOp, and addStream and removeStream attach and detach a
 * ReplicateUserDefinedEntityPropertiesListener. Here performChanges declares no
 * InvalidChangeException.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.remote.listener.ReplicateUserDefinedEntityPropertiesListener;

import java.util.List;

public interface UserDefinedEntityPropertiesServiceAsync {

    void performChanges(List<UserDefinedEntityPropertyChangeOp> changes, AsyncCallback<Void> callback);

    void addStream(ReplicateUserDefinedEntityPropertiesListener listener, AsyncCallback<Void> callback);

    void removeStream(ReplicateUserDefinedEntityPropertiesListener listener, AsyncCallback<Void> callback);
}
