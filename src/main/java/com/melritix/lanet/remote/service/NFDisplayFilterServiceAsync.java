/*
 * Callback form of NFDisplayFilterService. Each method takes the same arguments plus an
 * AsyncCallback<Void>, so the caller learns that the call has completed, or has failed, through
 * the callback and not through a return.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFReplicateDisplayFilterChangeListener;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;

import java.util.List;

public interface NFDisplayFilterServiceAsync {
    void updateRepository(List<ProtocolApplicationDefinition> protocolApplicationDefinitions, List<NFDisplayFilter> displayFilterMap, AsyncCallback<Void> async);

    void addFilterChangeStream(NFReplicateDisplayFilterChangeListener nfReplicateDisplayFilterChangeListener, AsyncCallback<Void> async);

    void removeFilterChangeStream(NFReplicateDisplayFilterChangeListener listener, AsyncCallback<Void> async);
}
