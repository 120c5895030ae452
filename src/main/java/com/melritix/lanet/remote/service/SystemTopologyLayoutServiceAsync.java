/*
 * Callback form of SystemTopologyLayoutService, with results delivered through AsyncCallback.
 * storeLayout here takes a PropNodeStore instead of the PropNode the synchronous storeLayout
 * takes, while storeMasterLayout keeps PropNode.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;

public interface SystemTopologyLayoutServiceAsync {
    void storeLayout(String user, PropNodeStore store, AsyncCallback<Void> async);

    void getLayout(String user, AsyncCallback<PropNode> async);

    void hasLayout(String user, AsyncCallback<Boolean> async);

    void hasMasterLayout(AsyncCallback<Boolean> async);

    void storeMasterLayout(PropNode layoutStore, AsyncCallback<Void> async);

    void getMasterLayout(AsyncCallback<PropNode> async);
}
