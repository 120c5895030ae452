package com.melritix.lanet.server.analytics.systeminfo;

import com.melritix.lanet.commons.analytics.systeminfo.BasicSystemInfo;

/**
 * This interface allows to manage Analytics system info
 */
public interface AnalyticsSystemInfoManager {

    /**
     * basic system information
     *
     * @return basic system information
     */
    BasicSystemInfo getBasicSystemInfo();

}
