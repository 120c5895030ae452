/*
 * Narrows CommandRequest so that system requests report their command as NFSystemCommands.
 */
package com.melritix.lanet.remote.netflow.request.system;

import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.util.pubsub.CommandRequest;

public interface NFSystemRequest extends CommandRequest {
    NFSystemCommands getType();
}
