/*
 * Holds six services given at construction and returns them unchanged through the
 * QosServerDataServices getters. Each argument is null-checked first, and nothing in the class
 * reassigns a field afterwards.
 */
package com.melritix.lanet.server.core.tech.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.scheduler.JobScheduler;

public class QosServerDataServicesImpl implements QosServerDataServices {

    private final SdfConfigManager configManager;
    private final ConfigModelCache configModelCache;
    private final JobScheduler jobScheduler;
    private final ColorsService colorsService;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    /**
     * Unlike the other fields this one is not final, yet only the constructor assigns it, so it
     * also stays fixed after construction.
     */
    private UserAccountManager userAccountManager;

    public QosServerDataServicesImpl(final SdfConfigManager configManager,
                                     final ConfigModelCache configModelCache,
                                     final JobScheduler jobScheduler,
                                     final ColorsService colorsService,
                                     final HistoricalDeviceInfoService historicalDeviceInfoService,
                                     final UserAccountManager userAccountManager) {

        // All six arguments pass through ValidationUtils.checkNull before any field is set, in the
        // same order as the parameters.
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(configModelCache);
        ValidationUtils.checkNull(jobScheduler);
        ValidationUtils.checkNull(colorsService);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(userAccountManager);

        this.configManager = configManager;
        this.configModelCache = configModelCache;
        this.jobScheduler = jobScheduler;
        this.colorsService = colorsService;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.userAccountManager = userAccountManager;

    }

    /**
     * Each getter returns the stored reference itself, so every caller shares the instances given
     * to the constructor.
     */
    @Override
    public SdfConfigManager getConfigManager() {
        return this.configManager;
    }

    @Override
    public ConfigModelCache getConfigModelCache() {
        return this.configModelCache;
    }

    @Override
    public JobScheduler getJobScheduler() {
        return this.jobScheduler;
    }

    @Override
    public ColorsService getColorsService() {
        return this.colorsService;
    }

    @Override
    public HistoricalDeviceInfoService getHistoricalDeviceInfoService() {
        return this.historicalDeviceInfoService;
    }

    @Override
    public UserAccountManager getUserAccountManager() {
        // Returns the same instance on every call, since no setter exists for this field.
        return this.userAccountManager;
    }

}
