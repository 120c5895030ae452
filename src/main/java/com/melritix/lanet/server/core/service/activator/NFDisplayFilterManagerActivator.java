/*
 * Builds the NetFlow display filter server manager through its static factory and registers it.
 * The factory gets file locations, historical device info and country lookup, all fetched by sid
 * in doStart. The manager is shut down on stop.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public final class NFDisplayFilterManagerActivator extends AutoBundleActivator {

    /**
     * Holds the registered instance between doStart and doStop; null while stopped.
     */
    private NFDisplayFilterServerManagerImpl displayFilterManager;

    public NFDisplayFilterManagerActivator() {
        super(sids(
                  ServerServicesSids.FILE_LOCATIONS_SID,
                  ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                  ServerServicesSids.COUNTRY_LOOKUP_SID
              ),
              sids(ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        final HistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        final CountryLookup countryLookup = get(ServerServicesSids.COUNTRY_LOOKUP_SID);

        // Created through the newInstance factory, not a constructor; the arguments go in the
        // order file locations, device info service, country lookup.
        displayFilterManager = NFDisplayFilterServerManagerImpl.newInstance(
            fileLocations,
            historicalDeviceInfoService,
            countryLookup
        );

        register(displayFilterManager, ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // shutdown runs before the field is cleared; a repeated doStop would hit a null reference.
        displayFilterManager.shutdown();
        displayFilterManager = null;
    }
}
