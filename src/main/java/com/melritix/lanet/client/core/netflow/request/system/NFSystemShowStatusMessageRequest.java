/*
 * Request whose command type is always SHOW_STATUS_MESSAGE. Only the source varies, and
 * NFSystemRequestImpl null-checks it.
 */
package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;

public class NFSystemShowStatusMessageRequest extends NFSystemRequestImpl {

    public NFSystemShowStatusMessageRequest(String source) {
        super(source, NFSystemCommands.SHOW_STATUS_MESSAGE);
    }

}
