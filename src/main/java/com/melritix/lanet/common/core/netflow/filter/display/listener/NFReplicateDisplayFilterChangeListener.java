/*
 * Extends the filter change listener with two callbacks that receive the application definition
 * repository and the display filter repository. NFDisplayFilterChangeManager sends these only to
 * listeners of this type, through fireState and fireUpdateState.
 */
package com.melritix.lanet.common.core.netflow.filter.display.listener;

import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationRepository;

//Filter change listener that also receives the full repository state
public interface NFReplicateDisplayFilterChangeListener extends NFDisplayFilterChangeListener {
    void stateFired(ProtocolApplicationRepository applicationDefinitionRepository, NFDisplayFilterRepository displayFilterRepository);
    void stateUpdateFired(ProtocolApplicationRepository applicationDefinitionRepository, NFDisplayFilterRepository displayFilterRepository);
}
