package com.melritix.lanet.commons.core.msi;

import cisco.params.xml.ns.yang.mediatrace_endpoint.MtReport;

/**
 * Callbacks for MSI notifications about endpoints, flows, performance monitors and mediatrace
 * reports. Reports arrive as the raw MtReport type, not as an Msi wrapper.
 */
public interface MsiNotificationEventHandler {

    /**
     * Indicate that an {@link MsiEndpoint} is available.
     *
     * @param msiEndpoint The available {@link MsiEndpoint}
     */
    void endpointPresent(MsiEndpoint msiEndpoint);

    /**
     * Indicate that an {@link MsiFlow} have been created.
     *
     * @param msiFlow The new {@link MsiFlow}
     */
    void flowCreated(MsiFlow msiFlow);

    /**
     * Indicate that an {@link MsiFlow} have been destroyed.
     *
     * @param msiFlow The destroyed {@link MsiFlow}
     */
   void flowDestroyed(MsiFlow msiFlow);

    /**
     * Indicate that an {@link MsiFlow} have been updated.
     *
     * @param msiFlow The update {@link MsiFlow}
     */
   void flowUpdated(MsiFlow msiFlow);

    /**
     * Indicate that an {@link MsiPerformanceMonitor} have been created.
     *
     * @param monitor The new {@link MsiPerformanceMonitor}
     */
   void monitorCreated(MsiPerformanceMonitor monitor);

    /**
     * Indicate that an {@link MsiPerformanceMonitor} have been destroyed.
     *
     * @param monitor The destroyed {@link MsiPerformanceMonitor}
     */
    void monitorDestroyed(MsiPerformanceMonitor monitor);

    /**
     * Indicate that a {@link MtReport} have been created.
     *
     * @param reportEntry The new {@link MtReport}
     */
    void mediatraceReportReady(MtReport reportEntry);
}
