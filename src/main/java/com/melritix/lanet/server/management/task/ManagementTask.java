/*
 * Base class for the management tasks: it holds the ManagementServices that subclasses fetch
 * through getServices inside their own run.
 */
package com.melritix.lanet.server.management.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementServices;

public abstract class ManagementTask implements Runnable {

    private final ManagementServices services;

    public ManagementTask(ManagementServices services) {
        // Rejected at construction, so subclasses can call getServices without checking for null.
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    abstract public void run();

    public ManagementServices getServices() {
        return services;
    }
}
