/*
 * Holds the job scheduler and the server node distribution service together as one value. The
 * constructor checks both with ValidationUtils.checkNull. The fields are final and have getters
 * only, so the pair cannot change after construction.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

public class DataManagementServerServices {

    private final JobScheduler jobScheduler;
    private final ServerNodeDistributionService serverNodeDistributionService;

    public DataManagementServerServices(final JobScheduler jobScheduler, final ServerNodeDistributionService serverNodeDistributionService) {
        ValidationUtils.checkNull(jobScheduler);
        ValidationUtils.checkNull(serverNodeDistributionService);

        this.jobScheduler = jobScheduler;
        this.serverNodeDistributionService = serverNodeDistributionService;
    }

    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    public ServerNodeDistributionService getServerNodeDistributionService() {
        return serverNodeDistributionService;
    }

}
