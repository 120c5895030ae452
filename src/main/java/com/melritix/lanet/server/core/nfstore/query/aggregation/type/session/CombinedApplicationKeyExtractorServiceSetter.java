/*
 * Declares the single call through which application-resolution services are injected into a
 * serializable component. CombinedApplicationKeyExtractorHelper implements it to build its
 * combined application extractor from these arguments.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.io.Serializable;
import java.util.Map;

public interface CombinedApplicationKeyExtractorServiceSetter extends Serializable {

    /**
     * Argument order differs from AbstractPathResolutionPathAnalysisKeyMaker.setServices, where
     * the port manager comes first, so callers must match this signature.
     */
    void setServices(CustomApplicationResolver customApplicationResolver,
                     ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                     NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                     PortAssignmentsManager portAssignmentsManager,
                     Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                     ApplicationProjectionFilter applicationProjectionFilter);
}
