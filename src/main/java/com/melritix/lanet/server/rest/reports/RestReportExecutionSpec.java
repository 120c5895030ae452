/*
 * Describes one REST report run for the queue: its name, the ordered report packages to run, a
 * priority, a sharing flag and a server name service that it only carries. Every field is set at
 * construction and has no setter. The callback reads the packages to build responses and the
 * priority to choose how long results are kept.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RestReportExecutionSpec implements ReportExecutionSpec<RestReportExecutionResults> {
    private final String name;
    private final List<ReportPackageDto> reportPackages;
    private final ReportExecutionPriority priority;
    private final boolean isShared;
    private final ServerNameService serverNameService;

    public RestReportExecutionSpec(String name,
                                   Collection<ReportPackageDto> reportPackages,
                                   ReportExecutionPriority priority,
                                   boolean isShared,
                                   ServerNameService serverNameService) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(reportPackages);
        ValidationUtils.checkNull(priority);
        ValidationUtils.checkNull(serverNameService);
        this.name = name;
        // The packages are copied and wrapped read-only, so later changes to the caller's
        // collection do not affect the run and getReportPackages cannot modify it. Their order
        // follows the iteration order of the collection passed in.
        this.reportPackages = Collections.unmodifiableList(new ArrayList<>(reportPackages));
        this.priority = priority;
        this.isShared = isShared;
        this.serverNameService = serverNameService;
    }

    @Override
    public String getName() {
        return name;
    }

    public Collection<ReportPackageDto> getReportPackages() {
        return reportPackages;
    }

    /**
     * The callback compares this against FASTLANE_THRESHOLD; at or above it, results are kept for
     * one hour.
     */
    public ReportExecutionPriority getPriority() {
        return priority;
    }

    public boolean isShared() {
        return isShared;
    }

    public ServerNameService getServerNameService() {
        return serverNameService;
    }
}
