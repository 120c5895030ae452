/*
 * Holds the two results of one device view refresh, a grab command result and a segment result, as
 * a single serializable command result. The fields are final and set only in the constructor, so
 * the getters return exactly the objects passed in.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;
import com.melritix.lanet.remote.netflow.result.SegmentResult;

import java.io.Serializable;

public class NFDeviceViewRefreshResult implements CommandResult, Serializable {
    private final NFGrabCommandResult grabCommandResult;
    private final SegmentResult segmentResult;

    /**
     * Each argument goes through ValidationUtils.checkNull before either field is assigned, so no
     * instance is built with one part stored and the other not.
     */
    public NFDeviceViewRefreshResult(NFGrabCommandResult grabCommandResult, SegmentResult segmentResult) {
        super();
        ValidationUtils.checkNull(grabCommandResult);
        ValidationUtils.checkNull(segmentResult);
        this.grabCommandResult = grabCommandResult;
        this.segmentResult = segmentResult;
    }

    public NFGrabCommandResult getGrabCommandResult() {
        return grabCommandResult;
    }

    public SegmentResult getSegmentResult() {
        return segmentResult;
    }
}
