/*
 * Registers a CountryLookupImpl under the country lookup SID. It depends on no other service, so
 * the first sids list is empty, and doStop does nothing.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.country.CountryLookupImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class CountryLookupServiceActivator extends AutoBundleActivator {

    public CountryLookupServiceActivator() {
        super(
                sids(),
                sids(
                        ServerServicesSids.COUNTRY_LOOKUP_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // Built with no arguments and not kept in a field, so no reference remains here for any
        // cleanup at stop time.
        CountryLookupImpl countryLookup = new CountryLookupImpl();
        register(countryLookup, ServerServicesSids.COUNTRY_LOOKUP_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
