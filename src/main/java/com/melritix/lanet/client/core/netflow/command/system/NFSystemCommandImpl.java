/*
 * Base system command that holds a controller, model and request, each checked with
 * ValidationUtils.checkNull, and gives each instance its own execution id. execute, cancel and
 * undo all throw UnsupportedOperationException, so a usable command must override them, as the ASA
 * syslog command does, or wrap an instance and supply its own, as the add-subnet command does.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.UUID;

public class NFSystemCommandImpl implements NFSystemCommand<NFSystemRequest, CommandResult> {

  private final NFSystemController controller;
  private final NFSystemModel model;
  private final NFSystemRequest request;
  private final NFSystemCommandId identifier;

  public NFSystemCommandImpl(NFSystemController controller, NFSystemModel model, NFSystemRequest request) {

    ValidationUtils.checkNull(controller);
    this.controller = controller;

    ValidationUtils.checkNull(model);
    this.model = model;

    ValidationUtils.checkNull(request);
    this.request = request;

    // A fresh random UUID paired with the request type makes each instance's id distinct, and
    // because it is set once, getExecutionId returns the same id on every call.
    this.identifier = new NFSystemCommandId(UUID.randomUUID(), this.request.getType());
  }

  @Override
  public NFSystemController getController() {
    return controller;
  }

  @Override
  public NFSystemCommands getType() {
    // The type is read from the request on each call rather than stored separately.
    return request.getType();
  }

  @Override
  public NFSystemModel getModel() {
    return model;
  }

  @Override
  public NFSystemRequest getRequest() {
    return request;
  }

  @Override
  public void cancel() {
    throw new UnsupportedOperationException("This operation is not supported");
  }

  @Override
  public CommandResult execute() {
    throw new UnsupportedOperationException("This operation is not supported");
  }

  public void undo() {
    throw new UnsupportedOperationException("This operation is not supported");
  }

  @Override
  public NFSystemCommandId getExecutionId() {
    return identifier;
  }

  @Override
  public boolean isBackgroundTask() {
    // Every command built on this class reports itself as a background task unless it overrides
    // this.
    return true;
  }
}
