/*
 * Declares one callback-style call that sends an NFSystemRequest and delivers the resulting
 * CommandResult to the AsyncCallback.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

public interface NFSystemServiceAsync {
    void executeCommand(NFSystemRequest command, AsyncCallback<CommandResult> async);
}
