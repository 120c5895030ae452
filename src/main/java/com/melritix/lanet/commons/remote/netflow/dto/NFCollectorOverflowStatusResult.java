/*
 * Wraps a single NFCollectorOverflowStatus as a CommandResult so it can be returned and serialized
 * as a command's result. The status is passed through ValidationUtils.checkNull at construction
 * and is never changed afterwards.
 */
package com.melritix.lanet.commons.remote.netflow.dto;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFCollectorOverflowStatus;

public class NFCollectorOverflowStatusResult implements CommandResult {
    private final NFCollectorOverflowStatus netflowStatus;

    public NFCollectorOverflowStatusResult(NFCollectorOverflowStatus netflowStatus) {
        ValidationUtils.checkNull(netflowStatus);
        this.netflowStatus = netflowStatus;
    }

    public NFCollectorOverflowStatus getNetflowStatus() {
        return netflowStatus;
    }
}
