/*
 * Pushes the server's current time to subscribed client streams. The constructor starts a thread
 * that every 7 seconds reads the time from the wrapped TimeService and broadcasts it to one shared
 * recipient list. addListener adds a client stream to that list and immediately sends it the
 * current time, so new clients need not wait for the next periodic push. The push loop ends only
 * when the thread is interrupted, which is logged, or when the client stream service becomes
 * unavailable, which ends it silently.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.remote.listener.TimeServiceListener;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.remote.service.TimeServiceService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPTimeService implements TimeServiceService, RecipientListCallback {

    private final static Logger LOGGER = LogManager.getLogger();

    private final ClientStreamSender sender;
    /**
     * Shared by the push thread and by addListener and removeListener; every broadcast goes to all
     * client streams in this list.
     */
    private final ClientStreamSender.RecipientList listeners;
    private final TimeService timeService;

    public SSPTimeService(TimeService timeService, ClientStreamSender sender) {
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(sender, "ClientStreamSender is null.");

        this.sender = sender;
        this.timeService = timeService;
        this.listeners = this.sender.createRecipientList();

        Runnable timeServiceRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    // Update time to listeners every 7 seconds
                    while (true) {
                        // The sleep comes first, so the first periodic push happens 7 seconds
                        // after construction.
                        Thread.sleep(7000);
                        long currentTime = timeService.getCurrentTimeMillis();
                        LOGGER.trace(() -> "Pushing current time: " + NFResources.getFormattedDateTime(currentTime));
                        TimeServiceListener sender = listeners.getBeanInvocationSender(TimeServiceListener.class);
                        sender.timeUpdate(currentTime);
                    }

                } catch (InterruptedException e) {
                    LOGGER.error("Time service interrupted.", e);
                } catch (ServiceUnavailableException e) {
                    // Stop pushing once the client stream service is unavailable.
                }
            }
        };
        // The thread starts inside the constructor, so pushing begins as soon as the service
        // exists, even while the recipient list is still empty.
        Thread timeServiceThread = ThreadManagement.createThread(timeServiceRunnable, "SSPTimeService");
        timeServiceThread.start();

    }

    public void addListener(TimeServiceListener listener) {
        ValidationUtils.checkNull(listener);

        // The listener is identified by its client stream id, and removeListener removes it by the
        // same id.
        listeners.addRecipient(sender.getClientStreamId(listener));
        listeners.addRecipientCallback(this);

        LOGGER.debug("Adding listener.");
        long currentTime = timeService.getCurrentTimeMillis();
        LOGGER.trace(() -> "Pushing current time: " + NFResources.getFormattedDateTime(currentTime));
        TimeServiceListener sender = listeners.getBeanInvocationSender(TimeServiceListener.class);
        // This broadcast goes to every recipient in the list, not only to the listener just added.
        sender.timeUpdate(currentTime);
    }

    public void removeListener(TimeServiceListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.removeRecipient(sender.getClientStreamId(listener));
    }

    public void recipientRemoved(RecipientRemovedEvent event) {
    }

}
