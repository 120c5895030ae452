/*
 * Provides the system controller's last refresh timestamp as the current timestamp. When the
 * controller has not recorded one, it falls back to the TimeService timestamp resolver. Both
 * collaborators are null-checked at construction.
 */
package com.melritix.lanet.client.core.netflow.data;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.util.TimestampResolver;
import com.melritix.lanet.commons.util.TimestampResolvers;

public class NFSystemLastCachedDataTimestampResolver implements TimestampResolver {

    private final NFSystemController systemController;
    private final TimeService timeService;

    public NFSystemLastCachedDataTimestampResolver(NFSystemController systemController, TimeService timeService) {
        ValidationUtils.checkNull(systemController);
        ValidationUtils.checkNull(timeService);

        this.systemController = systemController;
        this.timeService = timeService;
    }

    @Override
    public long getTimestamp() {
        Long timestamp = systemController.getLastRefreshTimestamp();

        // Null means no refresh has been recorded yet; in that case a TimeService resolver is
        // created for this call only.
        if (timestamp == null) {
            timestamp = TimestampResolvers.getTimeServiceTimestampResolver(timeService).getTimestamp();
        }

        return timestamp;
    }
}
