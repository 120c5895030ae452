/*
 * Contract shared by system commands: each pairs a typed system request with a typed CommandResult
 * and exposes the command type, request, model and controller on top of the pub-sub Command
 * interface.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.Command;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

public interface NFSystemCommand<T extends NFSystemRequest, U extends CommandResult> extends Command<U> {
  NFSystemCommands getType();

  T getRequest();

  NFSystemModel getModel();

  NFSystemController getController();

  @Override
  NFSystemCommandId getExecutionId();
}
