/*
 * Result of committing a device CSV import. It holds the request id, an ImportDevicesSummary and
 * the per-device issues raised, inside the metadata wrapper.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.AddUpdateDevicesIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceIssue;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

public class CommitImportDevicesCsvResponse extends MetadataWrappedResponse {

    private final int requestId;

    private final ImportDevicesSummary summary;

    /**
     * The wildcard lets one list hold issues of different DeviceIssue subtypes side by side.
     */
    private final List<AddUpdateDevicesIssue<? extends DeviceIssue>> issues;

    public CommitImportDevicesCsvResponse(int requestId, ImportDevicesSummary summary,
                                           List<AddUpdateDevicesIssue<? extends DeviceIssue>> issues) {
        // The summary and the issues list are validated. The request id is a primitive int and is
        // taken as given, including 0 or negative values.
        ValidationUtils.checkNull(summary);
        ValidationUtils.checkNull(issues);

        this.requestId = requestId;
        this.summary = summary;
        this.issues = issues;
    }

    public int getRequestId() {
        return this.requestId;
    }

    public ImportDevicesSummary getSummary() {
        return this.summary;
    }

    public List<AddUpdateDevicesIssue<? extends DeviceIssue>> getIssues() {
        return this.issues;
    }
}
