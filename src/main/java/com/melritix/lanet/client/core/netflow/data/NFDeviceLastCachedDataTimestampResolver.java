/*
 * Supplies a timestamp for one view of a device. It prefers the end timestamp of the device
 * controller's last cached data for that view. When there is none, it falls back to the
 * TimeService-based resolver's timestamp. All three collaborators are null-checked at
 * construction.
 */
package com.melritix.lanet.client.core.netflow.data;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.util.TimestampResolver;
import com.melritix.lanet.commons.util.TimestampResolvers;

public class NFDeviceLastCachedDataTimestampResolver implements TimestampResolver {

    private final NFViewId viewId;
    private final NFDeviceController deviceController;
    private final TimeService timeService;

    public NFDeviceLastCachedDataTimestampResolver(NFViewId viewId, NFDeviceController deviceController, TimeService timeService) {
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(deviceController);
        ValidationUtils.checkNull(timeService);

        this.viewId = viewId;
        this.deviceController = deviceController;
        this.timeService = timeService;
    }

    @Override
    public long getTimestamp() {
        Long timestamp = deviceController.getLastCachedDataEndTimestamp(viewId);

        // Null means the controller has no cached end timestamp for this view. A fresh TimeService
        // resolver is created on each such call.
        if (timestamp == null) {
            timestamp = TimestampResolvers.getTimeServiceTimestampResolver(timeService).getTimestamp();
        }

        // Auto-unboxed to the primitive return type.
        return timestamp;
    }

}
