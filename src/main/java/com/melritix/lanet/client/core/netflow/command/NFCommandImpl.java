/*
 * Base for the netflow commands: it holds the controller, model and request a command acts on,
 * plus a cancel flag and an execution id. The id pairs a fresh random UUID with the request type,
 * so two commands built from the same request still get distinct ids. cancel only sets the flag;
 * subclasses must poll isCanceled to stop.
 */
package com.melritix.lanet.client.core.netflow.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract  class NFCommandImpl<C extends NFController, M, R extends NFRequest, V> implements NFCommand<C, M, R, V> {
    private final C controller;
    private final M model;
    private final R request;
    private final NFCommandId commandId;

    /**
     * Atomic so that a cancel from another thread is seen by the thread running execute.
     */
    private final AtomicBoolean isCanceled = new AtomicBoolean(false);

    public NFCommandImpl(C controller, M model, R request) {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(request);

        this.controller = controller;
        this.model = model;
        this.request = request;
        this.commandId = new NFCommandId(UUID.randomUUID() ,request.getType());
    }

    public void undo() {
        // No command of this hierarchy supports undo; any call throws.
        throw new UnsupportedOperationException("This method is not supported.");
    }

    @Override
    public void cancel() {
        isCanceled.set(true);
    }

    public boolean isCanceled() {
        return isCanceled.get();
    }

    @Override
    public boolean isBackgroundTask() {
        // Commands run as foreground tasks unless a subclass overrides this.
        return false;
    }

    public M getModel() {
        return model;
    }

    public R getRequest() {
        return request;
    }

    public C getController() {
        return controller;
    }

    @Override
    public NFCommandId getExecutionId() {
        return commandId;
    }
}
