/*
 * Registers a new CountryLookupImpl as the country lookup service; it depends on no other service.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.country.CountryLookupImpl;
import com.melritix.lanet.node.service.NodeServicesSids;

public class NodeCountryLookupServiceActivator extends AutoBundleActivator {

    public NodeCountryLookupServiceActivator() {
        // An empty first list means the activator waits for no other service before starting.
        super(sids(), sids(NodeServicesSids.COUNTRY_LOOKUP_SID));
    }

    @Override public void doStart(BundleContext context) throws Exception {
        CountryLookupImpl countryLookup = new CountryLookupImpl();
        super.register(countryLookup, NodeServicesSids.COUNTRY_LOOKUP_SID);
    }

    /**
     * Nothing is kept or released, since the lookup instance is only held by the registry.
     */
    @Override public void doStop(BundleContext context) throws Exception {
        // do nothing
    }
}
