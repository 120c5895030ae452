/*
 * Groups the two product license responses into one payload. The constructor validates both parts.
 * Afterwards, only setLiveAction re-checks its argument.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;

public class LicenseResponse extends MetadataWrappedResponse {
    /**
     * With NON_NULL inclusion, Jackson leaves liveAction out of the JSON when it is null; liveUx
     * has no such annotation.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL) private LiveActionLicenseResponse liveAction;
    private LiveUxLicenseResponse liveUx;

    public LicenseResponse(LiveActionLicenseResponse liveAction, LiveUxLicenseResponse liveUx) {
        ValidationUtils.checkNull(liveAction);
        ValidationUtils.checkNull(liveUx);
        this.liveAction = liveAction;
        this.liveUx = liveUx;
    }

    public LiveActionLicenseResponse getLiveAction() {
        return liveAction;
    }

    public void setLiveAction(LiveActionLicenseResponse liveAction) {
        ValidationUtils.checkNull(liveAction);
        this.liveAction = liveAction;
    }

    public LiveUxLicenseResponse getLiveUx() {
        return liveUx;
    }

    /**
     * Unlike setLiveAction, this setter applies no null check, so liveUx can be set to null after
     * construction.
     */
    public void setLiveUx(LiveUxLicenseResponse liveUx) {
        this.liveUx = liveUx;
    }
}
