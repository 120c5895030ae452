/*
 * Runs net flow commands for one device serial, either on the calling thread or on a background
 * executor, and passes events to model and view subscribers through an internal publisher.
 * executeAsync builds a command from the factory, submits it wrapped in a callable, and records
 * the command and its future in the job map while holding the map's lock. The callable removes
 * that entry when the command ends, and cancelCommand or cancelAllCommands can remove it earlier.
 * The job map is therefore the shared record of running commands, and model events reach
 * subscribers on the Swing event thread.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommand;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.command.factory.NFCommandFactory;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.BasicPublisher;
import com.melritix.lanet.commons.util.pubsub.Command;
import com.melritix.lanet.commons.util.pubsub.CommandId;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.Publisher;
import com.melritix.lanet.commons.util.pubsub.Subscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for net flow controllers which run their commands asynchronously.
 */
public class NFControllerImpl<M> implements NFController {
    private final Publisher publisher = new BasicPublisher();
    private final DeviceSerial deviceSerial;
    /**
     * Keyed by each command's execution id; an entry lives from submission until the command
     * finishes or is cancelled, and every compound change synchronizes on this map object.
     */
    private Map<CommandId, ImmutablePair<NFCommand, Future>> jobMap = new ConcurrentHashMap<>();
    private final M model;
    private final NFCommandFactory commandFactory;
    /**
     * Not final because setExecutorService can replace it after construction.
     */
    private ExecutorService executorService;
    private static final Logger LOGGER = LogManager.getLogger();


    public <C> NFControllerImpl(DeviceSerial deviceSerial, M model, NFCommandFactory<? extends NFController, M, ? extends NFRequest> commandFactory) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(commandFactory);

        this.deviceSerial = deviceSerial;
        this.model = model;
        this.commandFactory = commandFactory;
        // getSimpleName uses the runtime class, so a subclass named NFReportController with serial
        // string S gets the base name "NFReportController Executor (S)".
        String baseThreadName = this.getClass().getSimpleName() + " Executor" + " (" + deviceSerial.getSerialString() + ")";
        SequentialNameThreadFactory threadFactory = new SequentialNameThreadFactory(baseThreadName);
        // With zero core threads, a SynchronousQueue that holds nothing and an unbounded maximum,
        // each submission goes to an idle thread or starts a new one, so commands never wait
        // behind each other; a keep-alive of zero lets idle threads end at once.
        this.executorService = new ThreadPoolExecutor(0,
                Integer.MAX_VALUE,
                0L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                threadFactory);

    }

    /**
     * Debug logging hook; currently does nothing.
     *
     * @param message  message generation method
     */
    private void logDebuggingMessage(Supplier<String> message) {
    }


    /**
     * Execute Command asynchronously and keep track of it in the job map while it is running.
     *
     * @param request request to execute a NF command.
     */
    @Override
    public NFCommandId executeAsync(final NFRequest request) {

        NFCommand command = getInstance(getModel(), request);

        Callable<CommandResult> backgroundTask = new BackgroundCommandCallbable(command);

        // Holding the map lock until the entry is recorded makes the background removal wait for it.
        synchronized (jobMap) {
        // If the background task ran to its finally block before the put below, the put would
        // leave a stale entry and isCommandRunning would keep reporting the finished command as
        // running.
        Future<CommandResult> future = this.executorService.submit(backgroundTask);

        ImmutablePair<NFCommand, Future> pair = new ImmutablePair<>(command, future);

        if (pair == null) {
            throw new RuntimeException("commandId " + command.getExecutionId() + " has no value.");
        }

        jobMap.put(command.getExecutionId(), pair);
        }

        NFCommandId commandId = command.getExecutionId();

        // The event is published only after submission, so the command may already have ended by
        // the time subscribers receive it.
        NFProcessEvent processEvent = new NFProcessEvent(this, commandId);

        updateModelSubscribers(processEvent);

        return commandId;
    }

    @Override
    public Void executeSync(final NFRequest request) {

        // Runs on the calling thread; the command is not recorded in the job map, no event is
        // published and its result is discarded, so it cannot be cancelled or queried through this
        // controller.
        Command<CommandResult> command = getInstance(getModel(), request);
        command.execute();

        return null;
    }

    @Override
    public void updateViewSubscribers(ViewEvent event) {
        publisher.updateViewSubscribers(event);
    }

    @Override
    public void updateModelSubscribers(final ModelEvent event) {
        // Off the event thread the notification is queued with invokeLater and this method returns
        // before delivery; on that thread subscribers are called synchronously.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    publisher.updateModelSubscribers(event);
                }
            });
            return;
        }
        publisher.updateModelSubscribers(event);
    }

    @Override
    public void addSubscriber(Subscriber subscriber) {
        publisher.addSubscriber(subscriber);
    }

    @Override
    public List<ModelSubscriber> getModelSubscribers() {
        return publisher.getModelSubscribers();
    }

    @Override
    public void removeSubscriber(Subscriber subscriber) {
        publisher.removeSubscriber(subscriber);
    }

    @Override
    public List<ViewSubscriber> getViewSubscribers() {
        return publisher.getViewSubscribers();
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public boolean isCommandRunning(final NFCommandId id) {
        ValidationUtils.checkNull(id);
        // Not synchronized because a ConcurrentHashMap read needs no lock; an id that was never
        // submitted, or whose command already ended or was cancelled, yields false.
        return jobMap.containsKey(id);
    }

    @Override
    public void cancelCommand(final NFCommandId commandId) {
        ValidationUtils.checkNull(commandId);
        synchronized (jobMap){
            // An unknown or already finished id makes this method do nothing.
            if (jobMap.containsKey(commandId)){
                LOGGER.info("Canceling NFCommand: " + commandId.getType());
                ImmutablePair<NFCommand, Future> pair = jobMap.get(commandId);

                if (pair == null) {
                    throw new RuntimeException("commandId " + commandId + " has no value.");
                }

                // The command's own cancel runs first, then the future is cancelled with false,
                // which does not interrupt a thread already running the command.
                pair.getFirst().cancel();
                pair.getSecond().cancel(false);

                // The callable's finally block removes the same key later, which is harmless
                // because removing a missing key does nothing.
                jobMap.remove(commandId);
            }
        }
    }

    protected NFCommand getInstance(M model, NFRequest request) {
        return commandFactory.getInstance(this, model, request);
    }

    protected M getModel() {
        return model;
    }

    /**
     * Commands submitted earlier stay on the executor they were given; only later submissions use
     * the new one, and disposeController shuts down only the current one.
     */
    public void setExecutorService(ExecutorService executorService) {
        ValidationUtils.checkNull(executorService);
        this.executorService = executorService;
    }
    public ExecutorService getExecutorService() {
        return this.executorService;
    }

    @Override
    public void cancelAllCommands() {
        LOGGER.info("Canceling all commands.");
        synchronized (jobMap) {
            // Iterates over a copy because cancelCommand removes entries from this map. Holding
            // the lock for the whole loop keeps background tasks from removing entries until it
            // ends, and the nested synchronized in cancelCommand does not block because Java locks
            // are reentrant.
            for (ImmutablePair<NFCommand, Future> pair : new ArrayList<>(jobMap.values())) {
                cancelCommand(pair.getFirst().getExecutionId());
            }
            jobMap.clear();
        }
    }

    /**
     * The synchronized blocks lock whichever map object this field holds at that moment, so a
     * replaced map also becomes the new lock.
     */
    void setJobMap(Map<CommandId, ImmutablePair<NFCommand, Future>> jobMap) {
        this.jobMap = jobMap;
    }

    public NFCommandFactory getCommandFactory() {
        return commandFactory;
    }

    /**
     * Reports the command's outcome through its future: any exception is logged and rethrown
     * inside a RuntimeException, so Future.get throws an ExecutionException whose cause is that
     * wrapper.
     */
    private class BackgroundCommandCallbable implements Callable<CommandResult> {
        private final Command<CommandResult> command;
        public BackgroundCommandCallbable(Command<CommandResult> command) {
            this.command = command;
        }

        @Override
        public CommandResult call() throws Exception {
            try {
                return command.execute();
            }
            catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
            finally {
                logDebuggingMessage(() -> "Removing command ID " + this.command.getExecutionId().getId().toString() + " from the job map.");
               // Runs whether the command returns or throws; it must wait for the lock that
               // executeAsync holds until the entry is recorded, so it cannot remove the entry
               // before it exists.
               synchronized (jobMap){
                   jobMap.remove(this.command.getExecutionId());
               }

            }

        }
    }

    @Override
    public void disposeController() {

        // shutdown lets running commands finish but rejects new submissions; with the default
        // rejection policy, a later executeAsync throws RejectedExecutionException from submit and
        // records nothing.
        executorService.shutdown();
    }
}
