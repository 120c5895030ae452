/*
 * Bundles the configuration, configuration model cache, job scheduler, colors, historical device
 * info and user account services that the QoS server code uses. They are handed over as a single
 * object and read back through getters.
 */
package com.melritix.lanet.server.core.tech.qos;

import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.scheduler.JobScheduler;

public interface QosServerDataServices {

    SdfConfigManager getConfigManager();

    ConfigModelCache getConfigModelCache();

    JobScheduler getJobScheduler();

    ColorsService getColorsService();

    HistoricalDeviceInfoService getHistoricalDeviceInfoService();

    UserAccountManager getUserAccountManager();

}
