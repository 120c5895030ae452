/*
 * Gives IPSLA code one place to get the shared services it uses: configuration, historical device
 * info, scheduling, config model cache, node distribution and user accounts.
 */
package com.melritix.lanet.server.core.tech.ipsla;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

public interface IpslaServices {

    SdfConfigManager getConfigManager();

    HistoricalDeviceInfoService getHistoricalDeviceInfoService();

    JobScheduler getJobScheduler();

    ConfigModelCache getConfigModelCache();

    ServerNodeDistributionService getServerNodeDistributionService();

    UserAccountManager getUserAccountManager();
}
