/*
 * Holds the server-side collaborators that QoS code needs, behind plain getters. The constructor
 * null-checks nine of the eleven arguments. fileLocs and serverNodeDistributionService are stored
 * unchecked, so their getters can return null. Every field is final and set only in the
 * constructor.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

public class QoSServerServices {
    private final JobScheduler jobScheduler;
    private final ConfigModelCache configModelCache;
    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final FileLocations fileLocs;
    private final ColorsService colorsService;
    private final ServerNodeDistributionService serverNodeDistributionService;
    private final UserAccountManager userAccountManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final GroupService groupService;
    private final FlexSearchStringDeviceResolver deviceResolver;

    /**
     * The parameter order differs from the field order: historicalDeviceInfoService comes second,
     * before configModelCache. Callers must match this order, since several of these types could
     * otherwise be confused.
     */
    public QoSServerServices(JobScheduler jobScheduler,
                             HistoricalDeviceInfoService historicalDeviceInfoService,
                             ConfigModelCache configModelCache,
                             SdfConfigManager configManager,
                             FileLocations fileLocs,
                             ColorsService colorsService,
                             ServerNodeDistributionService serverNodeDistributionService,
                             UserAccountManager userAccountManager,
                             UserDefinedEntityProperties userDefinedEntityProperties,
                             GroupService groupService,
                             FlexSearchStringDeviceResolver deviceResolver) {
        // A null for any checked argument stops construction before any field is assigned.
        ValidationUtils.checkNull(jobScheduler);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configModelCache);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(colorsService);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(deviceResolver);

        this.jobScheduler = jobScheduler;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configModelCache = configModelCache;
        this.configManager = configManager;
        // fileLocs is not null-checked above, so getFileLocations can return null.
        this.fileLocs = fileLocs;
        this.colorsService = colorsService;
        // serverNodeDistributionService is not null-checked above, so
        // getServerNodeDistributionService can return null.
        this.serverNodeDistributionService = serverNodeDistributionService;
        this.userAccountManager = userAccountManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.groupService = groupService;
        this.deviceResolver = deviceResolver;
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

    public HistoricalDeviceInfoService getHistoricalDeviceInfoService() {
        return historicalDeviceInfoService;
    }

    /**
     * Returns the field named fileLocs; the getter name differs from the field name.
     */
    public FileLocations getFileLocations() {
        return fileLocs;
    }

    public ColorsService getColorsService() {
        return colorsService;
    }

    public ServerNodeDistributionService getServerNodeDistributionService() {
        return serverNodeDistributionService;
    }

    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }

    public UserDefinedEntityProperties getUserDefinedEntityProperties() {
        return userDefinedEntityProperties;
    }

    public GroupService getGroupService() {
        return groupService;
    }

    /**
     * Returns the field named deviceResolver, under a getter named after its type.
     */
    public FlexSearchStringDeviceResolver getFlexSearchDeviceResolver() {
        return deviceResolver;
    }
}
