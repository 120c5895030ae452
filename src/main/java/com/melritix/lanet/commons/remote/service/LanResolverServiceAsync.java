/*
 * Callback form of LanResolverService; both listener calls take a trailing AsyncCallback<Void>, so
 * the callback carries no result value.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.remote.listener.LanResolverServiceListener;

public interface LanResolverServiceAsync
{
    public void addResolverServiceListener(LanResolverServiceListener l, AsyncCallback<Void> result);
    
    public void removeResolverServiceListener(LanResolverServiceListener l, AsyncCallback<Void> result);
}
