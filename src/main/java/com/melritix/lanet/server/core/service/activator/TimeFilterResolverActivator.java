/*
 * Builds one TimeFilterResolver from seven services fetched by SID and publishes it under
 * TIME_FILTER_RESOLVER_SID. The first SID list passed to the base constructor holds the seven SIDs
 * that doStart reads with get. The second list holds the single SID it registers. doStart must
 * build the resolver before registering it, and doStop only drops the reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManagerImpl;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;

public class TimeFilterResolverActivator extends AutoBundleActivator {


    /**
     * Set in doStart and cleared in doStop; between the two it points at the instance that was
     * registered.
     */
    private TimeFilterResolver timeFilterResolver;

    public TimeFilterResolverActivator() {
        super(
                sids(
                        ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
                        ServerServicesSids.SERVER_BUSINESS_HOURS_MANAGER_SID,
                        ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                        ServerServicesSids.FLEX_SEARCH_RESOLVER_SID,
                        ServerServicesSids.WAN_SERVICE_SID
                ),
                sids(
                        ServerServicesSids.TIME_FILTER_RESOLVER_SID
                )
        );

    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // Each result is assigned to a concrete replicated type, such as
        // ReplicateSdfConfigManagerImpl. The object stored under that SID must therefore be of
        // that type, or the generic assignment fails with a ClassCastException during start.
        ReplicateUserDefinedEntityProperties userDefinedEntityProperties= get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        ReplicateSdfConfigManagerImpl sdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        OobReplicableUserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
        ServerBusinessHoursManager serverBusinessHoursManager = get(ServerServicesSids.SERVER_BUSINESS_HOURS_MANAGER_SID);
        ReplicateHistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        FlexSearchStringDeviceResolver deviceResolver= get(ServerServicesSids.FLEX_SEARCH_RESOLVER_SID);
        WanService wanService = get(ServerServicesSids.WAN_SERVICE_SID);


        // The resolver receives all seven services in the same order as the SID list.
        timeFilterResolver = new TimeFilterResolver(
                userDefinedEntityProperties,
                sdfConfigManager,
                userAccountManager,
                serverBusinessHoursManager,
                historicalDeviceInfoService,
                deviceResolver,
                wanService
        );

        // Registration runs last, so the resolver is published only after its constructor has
        // returned; a failure in get or in the constructor leaves nothing registered.
        register(timeFilterResolver,ServerServicesSids.TIME_FILTER_RESOLVER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Nothing is closed here; the field is simply cleared.
        timeFilterResolver = null;
    }




}
