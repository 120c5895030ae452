/*
 * Groups four server-side services (LAN resolution, historical device info, node distribution and
 * user accounts) into one Serializable holder so they can be passed around as a single object.
 * Each service is null-checked once in the constructor and then only read back through its getter;
 * the class has no setters.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.io.Serializable;

public class LanServerServices implements Serializable {

    private final ServerLanResolverService lanResolverService;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ServerNodeDistributionService serverNodeDistributionService;
    private final UserAccountManager userAccountManager;

    /**
     * Every argument must be non-null; each is passed to ValidationUtils.checkNull before any
     * field is assigned, so a holder is never left partly filled.
     */
    public LanServerServices(ServerLanResolverService lanResolverService, HistoricalDeviceInfoService historicalDeviceInfoService,
                             ServerNodeDistributionService serverNodeDistributionService, UserAccountManager userAccountManager) {
        ValidationUtils.checkNull(lanResolverService);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(serverNodeDistributionService);
        ValidationUtils.checkNull(userAccountManager);
        this.lanResolverService = lanResolverService;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.serverNodeDistributionService = serverNodeDistributionService;
        this.userAccountManager = userAccountManager;
    }

    public ServerLanResolverService getLanResolverService() {
        return lanResolverService;
    }

    public HistoricalDeviceInfoService getHistoricalDeviceInfoService() {
        return historicalDeviceInfoService;
    }

    public ServerNodeDistributionService getServerNodeDistributionService() {
        return serverNodeDistributionService;
    }

    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }
}
