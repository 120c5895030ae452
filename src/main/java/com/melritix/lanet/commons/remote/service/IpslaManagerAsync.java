/*
 * Callback form of IpslaManager, plus fireState, which IpslaManager lacks; each call ends in an
 * AsyncCallback<Void>.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;

public interface IpslaManagerAsync
{

    public void addListener(IpslaDataListener l, AsyncCallback<Void> callback);

    public void removeListener(IpslaDataListener l, AsyncCallback<Void> callback);

    void fireState(AsyncCallback<Void> callback);

}
