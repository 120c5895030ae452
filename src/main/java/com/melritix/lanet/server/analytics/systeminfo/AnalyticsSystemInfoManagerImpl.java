/*
 * Answers basic system info queries by reading the coordinator shared with the gRPC controller,
 * which stores the value on each response and clears it on shutdown, so callers get null before
 * the first response arrives and after shutdown.
 */
package com.melritix.lanet.server.analytics.systeminfo;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.systeminfo.BasicSystemInfo;

/**
 * implementation for the {@link com.melritix.lanet.server.analytics.systeminfo.AnalyticsSystemInfoManager}
 */
public class AnalyticsSystemInfoManagerImpl implements AnalyticsSystemInfoManager {

    private final AnalyticsSystemInfoCoordinator systemInfoCoordinator;

    public AnalyticsSystemInfoManagerImpl(AnalyticsSystemInfoCoordinator systemInfoCoordinator) {
        ValidationUtils.checkNull(systemInfoCoordinator);
        this.systemInfoCoordinator = systemInfoCoordinator;
    }

    @Override
    public BasicSystemInfo getBasicSystemInfo() {
        return systemInfoCoordinator.getBasicSystemInfo();
    }

}
