/*
 * Stand-alone factory, not derived from NFCommandFactory, that null-checks its three arguments and
 * builds a clear-cache command for CLEAR_CACHE requests. It throws IllegalArgumentException for
 * any other type.
 */
package com.melritix.lanet.client.core.netflow.command.factory;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFClearCacheCommand;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.Command;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFCommandFactoryOld {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * E is picked by the caller and the cast is unchecked, so a mismatched E only fails later,
     * where the command's result is used as an E.
     */
    public <E extends CommandResult> Command<E> getInstance(final NFController controller, final NFModel model, final NFRequest request) {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(request);

        LOGGER.info("NetflowCommandFactory: " + request.getType());
        switch(request.getType()) {
            case CLEAR_CACHE: {
                return (Command<E>) new NFClearCacheCommand(controller, model, request);
            }
            default: {
                final String msg = "A command with the specified type is not supported: " + request.getType();
                throw new IllegalArgumentException(msg);
            }
        }
    }
}
