/*
 * Success outcome of a device CSV import, implementing the same marker interface as the failure
 * response. It carries the request id and the import summary inside the metadata wrapper.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class ImportDevicesCsvSuccessResponse extends MetadataWrappedResponse implements ImportDevicesCsvResponse {

    private final int requestId;

    private final ImportDevicesSummary summary;

    public ImportDevicesCsvSuccessResponse(int requestId, ImportDevicesSummary summary) {
        // Only the summary is checked. The primitive request id needs no null check and is taken
        // as given.
        ValidationUtils.checkNull(summary);

        this.requestId = requestId;
        this.summary = summary;
    }

    public int getRequestId() {
        return this.requestId;
    }

    public ImportDevicesSummary getSummary() {
        return this.summary;
    }
}
