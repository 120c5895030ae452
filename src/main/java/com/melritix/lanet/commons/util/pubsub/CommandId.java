package com.melritix.lanet.commons.util.pubsub;

import java.util.UUID;

/**
 * Identifies one execution of a command, so its results can be matched to the request.
 */
public interface CommandId {

    UUID getId();
}
