/*
 * Reports the playback controller's current playback time as the timestamp. The historical
 * playback state is fetched on every call, so the value follows the playback position.
 */
package com.melritix.lanet.client.core.netflow.data;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalPlaybackStateBean;
import com.melritix.lanet.commons.util.TimestampResolver;

public class NFPlaybackLastCachedDataTimestampResolver implements TimestampResolver {

    private final NFPlaybackController playbackController;

    public NFPlaybackLastCachedDataTimestampResolver(NFPlaybackController playbackController) {
        ValidationUtils.checkNull(playbackController);

        this.playbackController = playbackController;
    }

    @Override
    public long getTimestamp() {
        final NFHistoricalPlaybackStateBean playbackState = playbackController.getHistoricalPlaybackState();
        // Nothing is cached between calls; each call reads the controller's latest state bean.
        return playbackState.getCurrentPlaybackTime();
    }

}
