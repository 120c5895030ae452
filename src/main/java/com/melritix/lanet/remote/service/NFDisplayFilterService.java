/*
 * Declares synchronous operations that replace the stored protocol application definitions and
 * display filters in one call, and that register or unregister
 * NFReplicateDisplayFilterChangeListener instances.
 */
package com.melritix.lanet.remote.service;

import com.melritix.lanet.common.core.netflow.filter.display.listener.NFReplicateDisplayFilterChangeListener;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;

import java.util.List;

public interface NFDisplayFilterService {
    void updateRepository(List<ProtocolApplicationDefinition> protocolApplicationDefinitions, List<NFDisplayFilter> displayFilterMap);

    void addFilterChangeStream(NFReplicateDisplayFilterChangeListener nfReplicateDisplayFilterChangeListener);

    void removeFilterChangeStream(NFReplicateDisplayFilterChangeListener listener);
}
