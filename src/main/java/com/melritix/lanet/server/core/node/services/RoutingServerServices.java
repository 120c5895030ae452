/*
 * Bundles six server-side services behind getters so they can be passed around as one object. The
 * constructor stores each argument once, and the final fields never change afterwards, so every
 * getter returns exactly what was passed in.
 */
package com.melritix.lanet.server.core.node.services;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

public class RoutingServerServices {
    private final JobScheduler jobScheduler;
    private final ConfigModelCache configModelCache;
    private final SdfConfigManager configManager;
    private final FileLocations fileLocs;
    private final ServerNodeDistributionService serverNodeDistributionService;
    private final UserAccountManager userAccountManager;

    /**
     * Only configManager, jobScheduler, serverNodeDistributionService and userAccountManager go
     * through checkNull. configModelCache and fileLocs are stored unchecked, so their getters can
     * return null.
     */
    public RoutingServerServices(JobScheduler jobScheduler, ConfigModelCache configModelCache, SdfConfigManager configManager, FileLocations fileLocs, ServerNodeDistributionService serverNodeDistributionService, UserAccountManager userAccountManager) {
        super();
        checkNull(configManager);
        checkNull(jobScheduler);
        checkNull(serverNodeDistributionService);
        checkNull(userAccountManager);

        this.jobScheduler = jobScheduler;
        this.configModelCache = configModelCache;
        this.configManager = configManager;
        this.fileLocs = fileLocs;
        this.serverNodeDistributionService = serverNodeDistributionService;
        this.userAccountManager = userAccountManager;
    }

    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    public ConfigModelCache getConfigModelCache() {
        return configModelCache;
    }

    public SdfConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Named getFileLocations although the field is fileLocs; like getConfigModelCache, it can
     * return null for the reason given at the constructor.
     */
    public FileLocations getFileLocations() {
        return fileLocs;
    }

    public ServerNodeDistributionService getServerNodeDistributionService() {
        return serverNodeDistributionService;
    }

    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }
}
