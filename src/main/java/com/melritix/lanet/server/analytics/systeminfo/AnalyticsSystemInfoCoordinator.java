package com.melritix.lanet.server.analytics.systeminfo;

import com.melritix.lanet.commons.analytics.systeminfo.BasicSystemInfo;

import net.jcip.annotations.ThreadSafe;

/**
 * This class coordinates information between the {@link com.melritix.lanet.server.analytics.systeminfo.SystemInfoManagerServiceControllerV1}
 * and the {@link AnalyticsSystemInfoManagerImpl}.
 * This class is thread safe.
 */
@ThreadSafe
public class AnalyticsSystemInfoCoordinator {

    /**
     * Volatile so that a value set on the controller's executor thread is seen by readers on other
     * threads. It is null until the first response arrives and again after shutdown.
     */
    private volatile BasicSystemInfo basicSystemInfo;

    public AnalyticsSystemInfoCoordinator() {
    }

    public void setBasicSystemInfo(BasicSystemInfo basicSystemInfo) {
        this.basicSystemInfo = basicSystemInfo;
    }

    public BasicSystemInfo getBasicSystemInfo() {
        return basicSystemInfo;
    }

}
