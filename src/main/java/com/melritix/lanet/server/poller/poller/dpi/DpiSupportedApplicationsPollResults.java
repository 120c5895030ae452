/*
 * Holds one DPI supported-applications poll result, the applications keyed by app id. The map is
 * stored as passed and the getter returns that same reference.
 */
package com.melritix.lanet.server.poller.poller.dpi;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiSupportedApplication;

import java.util.Map;

public class DpiSupportedApplicationsPollResults {
    private final Map<Integer, ViptelaAppDpiSupportedApplication> dpiSupportedApplications;

    /**
     * Null is rejected; the poll manager never builds an empty one, as it returns null instead.
     */
    public DpiSupportedApplicationsPollResults(Map<Integer, ViptelaAppDpiSupportedApplication> dpiSupportedApplications) {
        ValidationUtils.checkNull(dpiSupportedApplications);
        this.dpiSupportedApplications = dpiSupportedApplications;
    }

    public Map<Integer, ViptelaAppDpiSupportedApplication> getDpiSupportedApplications() {
        return dpiSupportedApplications;
    }
}
