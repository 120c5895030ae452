/*
 * Lets a device command change shared state only while its execution id is still the controller's
 * latest command id for its type. getController hands out a wrapper around the parent's
 * controller. The wrapper drops model and view events and skips sync and async execution once the
 * command is superseded, and passes every other call straight through. getRemote checks twice,
 * once before and once after the remote call. A command overtaken while it waits gets a
 * cancellation error result instead of stale data.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceStateSnapshot;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.Subscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Local command that makes changes to the local model, but only if this command
 * is still the latest command submitted for this executionId type.
 */
public abstract class AbstractNFDeviceCommandLatest<R extends NFRequest> extends NFDeviceCommand<R> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Keeps no state beyond the delegate, so each gated method checks isCommandTheLatest again at
     * call time. A command that becomes stale between two calls stops acting from the next call
     * on.
     */
    private class NFDeviceControllerLatestCommandWrapper implements NFDeviceController {
        private final NFDeviceController controller;

        public NFDeviceControllerLatestCommandWrapper(final NFDeviceController controller) {
            ValidationUtils.checkNull(controller);
            this.controller = controller;
        }

        @Override
        public void updateModelSubscribers(final ModelEvent event) {
            // Events from a superseded command are dropped silently, so subscribers only see
            // changes made by the newest command of this type.
            if (AbstractNFDeviceCommandLatest.this.isCommandTheLatest()) {
                controller.updateModelSubscribers(event);
            }
        }

        @Override
        public void updateViewSubscribers(final ViewEvent event) {
            if (AbstractNFDeviceCommandLatest.this.isCommandTheLatest()) {
                controller.updateViewSubscribers(event);
            }
        }

        @Override
        public NFCommandId getLatestCommandId(final NFCommands commandType) {
            // Left ungated because isCommandTheLatest reaches this method through getController.
            // Gating it on isCommandTheLatest would make the two call each other without end.
            return controller.getLatestCommandId(commandType);
        }

        @Override
        public NFDeviceStateSnapshot getDeviceState() {
            return controller.getDeviceState();
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return controller.getDeviceSerial();
        }

        @Override
        public void cancelAllCommands() {
            controller.cancelAllCommands();
        }

        @Override
        public void cancelCommand(final NFCommandId commandId) {
            controller.cancelCommand(commandId);
        }

        @Override
        public boolean isCommandRunning(final NFCommandId id) {
            return controller.isCommandRunning(id);
        }

        @Override
        public NFCommandId executeAsync(final NFRequest request) {
            // Only execute the delegate method if this command is still the
            // latest command made
            if (AbstractNFDeviceCommandLatest.this.isCommandTheLatest()) {
                // In the else branch below nothing is submitted. The caller still gets a non-null
                // id that carries the request's type, but it names no command the controller knows
                // of.
                return controller.executeAsync(request);
            }
            // If the command is not the latest, don't execute the delegate
            // method
            else {
                // Return a dummy execution Id.
                return new NFCommandId(UUID.randomUUID(), request.getType());
            }
        }

        @Override
        public Void executeSync(final NFRequest request) {
            // Only execute the delegate method if this command is still the
            // latest command made
            if (AbstractNFDeviceCommandLatest.this.isCommandTheLatest()) {
                // A superseded command gets null in the else branch below. Because the type is
                // Void, callers cannot tell that case apart from a normal run.
                return controller.executeSync(request);
            }
            // If the command is not the latest, don't execute the delegate
            // method
            else {
                return null;
            }
        }

        @Override
        public void addSubscriber(final Subscriber subscriber) {
            controller.addSubscriber(subscriber);
        }

        @Override
        public void removeSubscriber(final Subscriber subscriber) {
            controller.removeSubscriber(subscriber);
        }

        @Override
        public List<ModelSubscriber> getModelSubscribers() {
            return controller.getModelSubscribers();
        }

        @Override
        public List<ViewSubscriber> getViewSubscribers() {
            return controller.getViewSubscribers();
        }

        @Override
        public void disposeController() {
        }

        @Override
        public NetFlowEntry getCachedNetFlowEntry(final NFViewId viewId, final UUID flowUuid) {
            return controller.getCachedNetFlowEntry(viewId, flowUuid);
        }

        @Override
        public Long getLastCachedDataEndTimestamp(final NFViewId viewId) {
            return controller.getLastCachedDataEndTimestamp(viewId);
        }
    }

    public AbstractNFDeviceCommandLatest(final NFDeviceController controller, final NFModel model, final R request, final NFService nfService, final NFServiceAsync nfServiceAsync) {
        super(controller, model, request, nfService, nfServiceAsync);
    }

    @Override
    public NFDeviceController getController() {
        // A new wrapper is built on every call. It holds only the delegate, so the cost is small,
        // but two calls never return the same object.
        return new NFDeviceControllerLatestCommandWrapper(super.getController());
    }

    @Override
    public <E extends CommandResult> E getRemote(final NFRequest request) {
        // Returns a cancellation error result unless this command is still the
        // latest both before and after the remote call.
        CommandResult result = NFErrorResultImpl.newErrorInstance(new CancellationException());
        // The result defaults to a cancellation error. For example, if another command of the same
        // type is submitted while super.getRemote runs, the second check fails and the fetched
        // result is thrown away.
        if (isCommandTheLatest()) {
            final CommandResult remoteResult = super.getRemote(request);
            if (isCommandTheLatest()) {
                result = remoteResult;
            }
        }
        // This cast is unchecked. When the command is superseded the value is the error result, so
        // the caller's E must be a type that error result can be assigned to.
        return (E) result;
    }

    /**
     * Returns true if the executionId is still the latest command made.
     */
    public boolean isCommandTheLatest() {
        // Compares this command's id with the controller's latest id for the same type. If the
        // controller has no latest id for that type, equals gets null and the command counts as
        // not latest.
        return getExecutionId().equals(getController().getLatestCommandId(getExecutionId().getType()));
    }

}
