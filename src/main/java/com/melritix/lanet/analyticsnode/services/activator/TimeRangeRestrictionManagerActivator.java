/*
 * Publishes a TimeRangeRestrictionManager built over the application prop node store, and closes
 * it on stop.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;

import static com.melritix.lanet.server.core.service.ServerServicesSids.APP_PROP_NODE_STORE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.TIME_RANGE_RESTRICTION_MANAGER_SID;

public class TimeRangeRestrictionManagerActivator extends AutoBundleActivator
{
    private TimeRangeRestrictionManager timeRangeRestrictionManager;

    public TimeRangeRestrictionManagerActivator()
    {
        super(sids(APP_PROP_NODE_STORE_SID),
                sids(TIME_RANGE_RESTRICTION_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception
    {
        // This store is the only SID in the constructor's first list, and the manager is given it
        // directly.
        PropNodeStore configStore = get(APP_PROP_NODE_STORE_SID);
        timeRangeRestrictionManager = new TimeRangeRestrictionManager(configStore);
        register(timeRangeRestrictionManager, TIME_RANGE_RESTRICTION_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception
    {
        // Assumes doStart assigned the field; after close the field is nulled so the activator no
        // longer holds the stopped manager.
        timeRangeRestrictionManager.close();
        timeRangeRestrictionManager = null;
    }
}
