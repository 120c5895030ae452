/*
 * Creates a CountryLookupImpl with no dependencies and registers it as the country lookup service,
 * with nothing to clean up on stop.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.country.CountryLookupImpl;

public class AnalyticsNodeCountryLookupActivator extends AutoBundleActivator {

    public AnalyticsNodeCountryLookupActivator() {
        // The empty first array means doStart needs no other service before building the lookup.
        super(sids(new Sid[0]),
                sids(new Sid[]{AnalyticsNodeServicesSids.COUNTRY_LOOKUP_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        CountryLookupImpl countryLookup = new CountryLookupImpl();
        register(countryLookup, AnalyticsNodeServicesSids.COUNTRY_LOOKUP_SID);
    }

    /**
     * The lookup instance is not kept in a field, so stop has nothing to close.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
