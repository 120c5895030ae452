/*
 * Bundles the six collaborators that the ipsla code depends on into one object, so a caller such
 * as the dashboard scheduler can pass a single reference, even inside a job's data map, instead of
 * each service separately. The constructor runs every argument through checkNull before assigning
 * it. All fields are final and there are no setters, so the getters return the same instances for
 * the object's whole life.
 */
package com.melritix.lanet.server.core.tech.ipsla;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

/**
 * Implements IpslaServices purely as a holder; no method here does any work beyond returning a
 * field.
 */
public class IpslaServicesImpl implements IpslaServices {

    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final JobScheduler jobScheduler;
    private final ConfigModelCache configModelCache;
    private final ServerNodeDistributionService serverNodeDistributionService;
    private final UserAccountManager userAccountManager;

    public IpslaServicesImpl(final SdfConfigManager configManager,
            final HistoricalDeviceInfoService historicalDeviceInfoService,
            final JobScheduler jobScheduler,
            final ConfigModelCache configModelCache,
            final ServerNodeDistributionService serverNodeDistributionService,
            final UserAccountManager userAccountManager) {
        // Each dependency is validated up front here, so the getters below can hand back fields
        // without checking them again.
        checkNull(configManager);
        checkNull(historicalDeviceInfoService);
        checkNull(jobScheduler);
        checkNull(configModelCache);
        checkNull(serverNodeDistributionService);
        checkNull(userAccountManager);

        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.jobScheduler = jobScheduler;
        this.configModelCache = configModelCache;
        this.serverNodeDistributionService = serverNodeDistributionService;
        this.userAccountManager = userAccountManager;
    }

    /**
     * The getters return the stored references themselves, so every caller shares the same service
     * instances rather than copies.
     */
    @Override
    public SdfConfigManager getConfigManager() {
        return configManager;
    }

    @Override
    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    @Override
    public ConfigModelCache getConfigModelCache() {
        return configModelCache;
    }

    @Override
    public HistoricalDeviceInfoService getHistoricalDeviceInfoService() {
        return historicalDeviceInfoService;
    }

    @Override
    public ServerNodeDistributionService getServerNodeDistributionService() {
        return serverNodeDistributionService;
    }

    @Override
    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }
}
