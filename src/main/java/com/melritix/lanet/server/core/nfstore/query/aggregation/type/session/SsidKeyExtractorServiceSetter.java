/*
 * Contract for handing an SSID key extractor the query scope and node distribution service it
 * needs; it extends Serializable so implementations can be serialized.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.io.Serializable;

public interface SsidKeyExtractorServiceSetter extends Serializable {
    void setServices(
            OptionsQueryScope optionsQueryScope,
            ServerNodeDistributionService serverNodeDistributionService);

}
