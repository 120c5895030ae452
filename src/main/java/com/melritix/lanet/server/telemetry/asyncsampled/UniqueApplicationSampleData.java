/*
 * Payload of the unique-applications telemetry event, holding the application names and the
 * report's execution time under a fixed version string.
 */
package com.melritix.lanet.server.telemetry.asyncsampled;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;

public class UniqueApplicationSampleData {

    /**
     * The same value "1" appears in every instance and is exposed by getVersion.
     */
    private final String version = "1";
    private final Collection<String> uniqueApplications;
    private final long executionTime;

    public UniqueApplicationSampleData(Collection<String> uniqueApplications, long executionTime){
        ValidationUtils.checkNull(uniqueApplications);
        this.uniqueApplications = uniqueApplications;
        this.executionTime = executionTime;
    }

    public String getVersion() {
        return version;
    }

    public Collection<String> getUniqueApplications() {
        return uniqueApplications;
    }

    public long getExecutionTime() {
        return executionTime;
    }
}
