/*
 * Routes notifications from subjects to recipients through registered notifiers. Two maps guarded
 * by one lock hold the recipients requested per subject and the notifier handlers registered per
 * notification key type. sendNotification reads both maps and pairs each recipient with every
 * handler of the same delivery type, and each handler passes the delivery to its own
 * SerializingExecutor built on a shared pool. The register, request, cancel, send and clear
 * methods each acquire the ShutdownSynchronizer and release it in a finally block. shutdown stops
 * the handlers, drops all notifiers and waits up to 15 seconds for the pool.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("Duplicates")
public class NotificationServiceImpl implements NotificationService {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Plain HashMaps; every read and write of both maps happens inside synchronized
     * (notifierLock).
     */
    private final HashMap<Subject, Set<Recipient>> registeredRecipientsMap;
    /**
     * A list per key type, so several notifiers, or the same notifier twice, can serve one key
     * type.
     */
    private final HashMap<NotificationKeyType, Collection<NotifierHandler>> notifiersMap;
    private final ExecutorService executorService;

    /**
     * Thread count of the pool that every handler's executor is given.
     */
    private final static int MAX_THREAD_POOL_SIZE = 2;
    /**
     * Upper bound for awaitTermination during shutdown. Its result is not checked, so shutdown
     * carries on after the wait either way.
     */
    private final static int MAX_SHUTDOWN_TIME_SECONDS = 15;

    private final Object notifierLock = new Object();
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    public NotificationServiceImpl() {
        this.registeredRecipientsMap = new HashMap<>();
        this.notifiersMap = new HashMap<>();
        this.executorService = Executors.newFixedThreadPool(MAX_THREAD_POOL_SIZE);
    }

    @Override
    public void registerNotifier(NotificationKeyType notificationKeyType, DeliveryKeyType deliveryKeyType,
                                 Notifier notifier) {
        ValidationUtils.checkNull(notificationKeyType);
        ValidationUtils.checkNull(deliveryKeyType);
        ValidationUtils.checkNull(notifier);

        // A false acquire is treated as a closed service. The matching release sits in the finally
        // block, so it runs even when the key-type check throws.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("notification service is closed");
        }

        try {
            synchronized (notifierLock) {
                // Checked under the lock before anything is added, so a mismatched notifier leaves
                // the map unchanged.
                if (!notifier.supportsNotifications(notificationKeyType, deliveryKeyType)) {
                    String errorMessage = String.format("Unable to register the notifer %s, does not support the key " +
                                    "types provided: %s to %s", notifier.getClass().getSimpleName(),
                            notificationKeyType, deliveryKeyType);
                    LOGGER.error(errorMessage);

                    throw new IllegalArgumentException(errorMessage);
                }
                // The first registration for a key type creates its list. For example, registering
                // an email notifier and a webhook notifier for REPORT_JOB leaves one list with two
                // handlers.
                Collection<NotifierHandler> notifierHandlers = notifiersMap.computeIfAbsent(notificationKeyType, t ->
                        new ArrayList<>());
                // Each call wraps a new handler with its own executor and makes no duplicate
                // check, so a notifier registered twice delivers each notification twice.
                notifierHandlers.add(new NotifierHandler(notifier));
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void requestNotifications(Subject subject, Recipient recipient) {
        ValidationUtils.checkNull(subject);
        ValidationUtils.checkNull(recipient);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("report queue callback manager is closed");
        }

        try {
            synchronized (notifierLock) {
                if (!registeredRecipientsMap.containsKey(subject)) {
                    registeredRecipientsMap.put(subject, new HashSet<>());
                }

                Set<Recipient> recipients = registeredRecipientsMap.get(subject);
                // Recipients are compared by their equals and hashCode, so adding an equal
                // recipient again changes nothing.
                recipients.add(recipient);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void cancelNotifications(Subject subject, Recipient recipient) {
        ValidationUtils.checkNull(subject);
        ValidationUtils.checkNull(recipient);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("report queue callback manager is closed");
        }

        try {
            synchronized (notifierLock) {
                // An unknown subject is a no-op. A set emptied here stays in the map, so later
                // sends find it and do nothing.
                Collection<Recipient> recipients = registeredRecipientsMap.get(subject);
                if (recipients != null) {
                    recipients.remove(recipient);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void sendNotification(Subject subject, Object payload) {
        ValidationUtils.checkNull(subject);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("report queue callback manager is closed");
        }

        try {
            synchronized (notifierLock) {
                // With no recipients, or no notifiers for the subject's key type, nothing is sent
                // and no error is raised. The payload is not checked and may be null; it is passed
                // through as given.
                Set<Recipient> recipients = registeredRecipientsMap.get(subject);
                if (recipients != null) {
                    NotificationKeyType notificationKeyType = subject.getNotificationKeyType();
                    Collection<NotifierHandler> notifiers = notifiersMap.get(notificationKeyType);
                    if (notifiers != null && !notifiers.isEmpty()) {
                        for (Recipient recipient : recipients) {
                            for (NotifierHandler notificationHandler : notifiers) {
                                // Example: recipients {email, webhook} with handlers
                                // [EmailNotifier, webhook notifier] give two deliveries, email to
                                // email and webhook to webhook. A recipient with no matching
                                // handler is skipped.
                                if (recipient.getDeliveryKeyType().equals(notificationHandler.getDeliveryKeyType())) {
                                    // A failure for one recipient and handler pair is logged, and
                                    // the loops go on with the remaining pairs.
                                    try {
                                        notificationHandler.notify(subject, recipient, payload);
                                    } catch (Exception e) {
                                        LOGGER.error("Unable to send notification, Subject: " + subject +
                                                ", Recipient: " + recipient + ", Payload: " + payload, e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void clearNotifiers(Subject subject) {
        ValidationUtils.checkNull(subject);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("report queue callback manager is closed");
        }

        try {
            synchronized (notifierLock) {
                // Only the subject's recipients are dropped; registered notifiers are kept.
                registeredRecipientsMap.remove(subject);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void shutdown() {
        // When the synchronizer's shutdown returns false, this method does nothing further.
        if (shutdownSynchronizer.shutdown()) {
            synchronized (notifierLock) {
                // Handler executors are shut down before the shared pool, and the notifier map is
                // emptied while the lock is held.
                notifiersMap.values().forEach(notifierHandlers -> notifierHandlers.forEach(NotifierHandler::shutdown));
                notifiersMap.clear();
            }

            executorService.shutdown();
            try {
                executorService.awaitTermination(MAX_SHUTDOWN_TIME_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; it is logged, and shutdown continues to
                // waitForShutdown.
                LOGGER.warn("Unable to finish termination of tasks", e);
            }

            shutdownSynchronizer.waitForShutdown();
        }
    }

    @Override
    public Set<Recipient> getRecipients(Subject subject) {
        ValidationUtils.checkNull(subject);
        // Returns a copy of the set held in the map, or null for a subject that has no registrations.
        synchronized (notifierLock) {
            Set<Recipient> recipients = registeredRecipientsMap.get(subject);
            return recipients == null ? null : new HashSet<>(recipients);
        }
    }

    /**
     * A non-static inner class, so its executor can be built on the outer executorService.
     */
    private class NotifierHandler {
        private final Notifier notifier;
        private final SerializingExecutor executor;

        public NotifierHandler(Notifier notifier) {
            ValidationUtils.checkNull(notifier);
            this.notifier = notifier;
            // The name joins both key types and the notifier's class, for example
            // NotificationHandler--ALERTING-EMAIL-EmailNotifier.
            this.executor = new SerializingExecutor("NotificationHandler--" + notifier.getNotificationKeyType() +
                    "-" + notifier.getDeliveryKeyType() + "-" + notifier.getClass().getSimpleName(), executorService);

        }

        public void notify(Subject subject, Recipient recipient, Object payload) {
            ValidationUtils.checkNull(subject);
            ValidationUtils.checkNull(recipient);

            // Errors thrown by the notifier are caught inside the task and logged with the
            // subject, recipient and payload. For example, the IllegalArgumentException that
            // EmailNotifier throws when no address resolves ends up logged here.
            executor.execute(() -> {
                try {
                    notifier.notify(subject, recipient, payload);
                } catch (Exception e) {
                    LOGGER.error("Unable to send notification, Subject: " + subject + ", Recipient: "
                            + recipient + ", Payload: " + payload, e);
                }
            });
        }

        public DeliveryKeyType getDeliveryKeyType() {
            return notifier.getDeliveryKeyType();
        }

        public void shutdown() {
            executor.shutdown();
        }
    }
}
