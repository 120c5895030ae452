/*
 * Turns dispatched alert lists into batched email messages. alertsDispatched hands alerts to an
 * inner BatchSender, whose run loop works on its own thread and keeps a queue under one lock. It
 * mails up to 200 alerts per message when 200 are waiting, the configured delay has passed, the
 * config changes or the notifier closes. Each batch is rendered through plain and HTML FreeMarker
 * templates with an embedded logo and sent to the config's recipients via AppMailer.
 */
package com.melritix.lanet.commons.core.alerts.notification;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.DataSourceAdapter;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.email.MessageContent;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.activation.DataSource;
import javax.activation.URLDataSource;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailNotifier implements Notifier {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String PLAIN_CONTENT_TEMPLATE_RESOURCE = "plain_message.ftl";
    private static final String HTML_CONTENT_TEMPLATE_RESOURCE = "html_message.ftl";

    private static final String LOGO_RESOURCE = "/com/melritix/lanet/commons/ui/images/email_header_logo.png";
    private static final DataSource LOGO_DATA_SOURCE = new URLDataSource(EmailNotifier.class.getResource(LOGO_RESOURCE));

    public static final int DEFAULT_MAX_SEND_DELAY_MINUTES = 5;

    /**
     * Upper bound on alerts in one message; a queue this long also triggers a send without waiting
     * out the delay.
     */
    private static final int MAX_ALERTS_PER_MESSAGE = 200;

    /**
     * Cap on queued alerts; enqueue drops alerts that arrive once the queue holds this many.
     */
    private static final int MAX_QUEUED_ALERTS = 1000;

    private static final Configuration freemarkerConfig = makeFreemarkerConfig();

    private final AppMailer appMailer;

    private final BatchSender batchSender;

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * Numbers messages 1, 2, 3 and so on; each batch takes the next value whether or not its send
     * succeeds, and it reaches the templates as messageId.
     */
    private AtomicInteger nextMessageId = new AtomicInteger(1);

    private volatile AlertsManager alertsManager;

    public EmailNotifier(AppMailer appMailer, EmailNotifierConfig config) {
        if (appMailer == null) {
            throw new IllegalArgumentException("appMailer is null");
        }

        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        this.appMailer = appMailer;

        batchSender = new BatchSender(config);
        // run loops until shutdown, so it is handed to ThreadManagement to run on a thread with
        // this name.
        ThreadManagement.performInThread(batchSender, "EmailNotifier.BatchSenderTask");
    }

    public void setAlertsManager(AlertsManager alertsManager) {
        this.alertsManager = alertsManager;
    }

    private static Configuration makeFreemarkerConfig() {
        return FreeMarkerUtils.createConfig(EmailNotifier.class, "");
    }

    public void setConfig(EmailNotifierConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        // After close the synchronizer refuses entry and this call throws, whereas
        // alertsDispatched just returns.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("email notifier is closed");
        }

        try {
            batchSender.setConfig(config);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void alertsDispatched(List<Alert> alerts) {
        if (!shutdown.acquire()) {
            return;
        }

        try {
            batchSender.enqueue(alerts);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void close() {
        // Closing the batch sender blocks until its loop has sent what was queued and exited,
        // before the synchronizer is waited on.
        if (shutdown.shutdown()) {
            batchSender.close();
            shutdown.waitForShutdown();
        }
    }

    private static long getMaxSendDelayMillis(EmailNotifierConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        // An enabled config's minutes become milliseconds in long arithmetic, e.g. 5 gives 5 * 60
        // * 1000 = 300000; a disabled config gets Long.MAX_VALUE, which in effect never comes due.
        return config.isEnabled() ? config.getMaxSendDelayMinutes() * 60L * 1000L : Long.MAX_VALUE;
    }

    private static long scheduleNextSendTime(EmailNotifierConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        // detect overflow for VERY long max-delay times

        long maxSendDelayMillis = getMaxSendDelayMillis(config);
        long now = System.currentTimeMillis();
        long sleepUntil = now + maxSendDelayMillis;
        // With an int minute count the sum can only wrap negative for the Long.MAX_VALUE delay of
        // a disabled config; the time is then clamped to Long.MAX_VALUE.
        if (sleepUntil < now) {
            sleepUntil = Long.MAX_VALUE;
        }

        return sleepUntil;
    }

    /**
     * Called by the sender thread with its lock released. Returns null when the batch is done
     * with, or a config for the sender to adopt: a disabled copy when the mailer is unconfigured,
     * or the unchanged config after a failed send.
     */
    private EmailNotifierConfig sendAlerts(EmailNotifierConfig config, int messageId, List<Alert> alerts) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        if (alerts == null) {
            throw new IllegalArgumentException("alerts is null");
        }

        // Without a configured mailer email is switched off: the disabled config goes to the
        // alerts manager, if one is set, and is returned so the sender adopts it and clears its
        // queue.
        if (!appMailer.isConfigured()) {
            AlertsManager alertsManager = this.alertsManager;
            EmailNotifierConfig newConfig = config.setEnabled(false);
            if (alertsManager != null) {
                alertsManager.setEmailNotifierConfig(newConfig);
            }

            return newConfig;
        }


        // No alerts or no recipients means nothing is sent, yet null is still returned, so the
        // batch counts as done.
        if (!(alerts.isEmpty() || config.getRecipients().isEmpty())) {
            try {
                MessageContent content = generateMessageContent(messageId, alerts);

                List<String> recipients = config.getRecipients();

                List<Address> toAddresses = new ArrayList<Address>(recipients.size());
                for (String recipient : recipients) {
                    toAddresses.add(new Address(recipient));
                }

                try {
                    appMailer.sendMail(toAddresses, content);
                } catch (Exception e) {
                    // Logs a user-facing explanation, then rethrows so the outer catch logs the
                    // exception and returns the unchanged config.
                    reportError(Arrays.asList("An error occurred while sending an email-based notification message.  Please verify that ",
                            "the configured SMTP server settings and alerts recipient email addresses are correct."));

                    throw e;
                }
            } catch (Exception e) {
                LOGGER.error("failed to send email notification message", e);
                return config;
            }
        }

        return null;
    }

    private static void reportError(List<String> message) {
        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }

        LOGGER.error(message);
    }

    private static MessageContent generateMessageContent(int messageId, List<Alert> alerts) throws IOException {
        if (alerts == null) {
            throw new IllegalArgumentException("alerts is null");
        }

        MessageContent content = new MessageContent();

        content.setSubject(String.format("LiveNX Alert Message - %s Alerts", alerts.size()));

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("messageId", messageId);
        data.put("alerts", alerts);

        // One id is given to the templates as logoCid and to the embedded logo below, so template
        // output and image share it.
        String logoContentId = "logo";
        data.put("logoCid", logoContentId);

        String plain = mergeTemplate(data, PLAIN_CONTENT_TEMPLATE_RESOURCE);
        String html = mergeTemplate(data, HTML_CONTENT_TEMPLATE_RESOURCE);

        content.setPlainBody(plain);
        content.setHtmlBody(html);

        content.addEmbedment(new DataSourceAdapter(LOGO_DATA_SOURCE, logoContentId));

        return content;
    }

    private static String mergeTemplate(Object data, String templateResource) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        if (templateResource == null) {
            throw new IllegalArgumentException("templateResource is null");
        }

        String result;
        try {
            CharArrayWriter out = new CharArrayWriter();

            // Renders into an in-memory writer; TemplateException is wrapped in IOException so
            // callers handle one exception type.
            Template template = freemarkerConfig.getTemplate(templateResource);
            template.process(data, out);
            out.close();

            result = new String(out.toCharArray());
        } catch (TemplateException te) {
            throw new IOException("template exception", te);
        }

        return result;
    }

    /**
     * Owns the queue and the send schedule: callers change state under taskLock and signal, and
     * run acts on whatever state it finds each time it wakes.
     */
    private class BatchSender implements Runnable {

        private final Lock taskLock = new ReentrantLock();
        /**
         * scheduledCondition cuts short a timed wait for a scheduled send; unscheduledCondition
         * wakes the untimed wait on an empty queue. Signalling both reaches the loop in either
         * wait.
         */
        private final Condition scheduledCondition = taskLock.newCondition();
        private final Condition unscheduledCondition = taskLock.newCondition();

        @GuardedBy("taskLock")
        private EmailNotifierConfig config;

        /**
         * Set by setConfig and not yet taken up by the loop; enqueue prefers it to config so
         * alerts follow the newest setting.
         */
        @GuardedBy("taskLock")
        private EmailNotifierConfig newConfigExternal;

        /**
         * Returned by a send, and adopted first on the loop's next pass.
         */
        @GuardedBy("taskLock")
        private EmailNotifierConfig newConfigInternal;

        @GuardedBy("taskLock")
        private final List<Alert> alerts = new ArrayList<Alert>();

        @GuardedBy("taskLock")
        private boolean shuttingDown;

        /**
         * Epoch milliseconds of the next timed send, 0 when none is scheduled; touched only by run
         * and sendAlerts on the sender thread.
         */
        private long nextSendTime;

        private final CountDownLatch shutdownLatch = new CountDownLatch(1);

        public BatchSender(EmailNotifierConfig config) {
            if (config == null) {
                throw new IllegalArgumentException("config is null");
            }

            taskLock.lock();
            try {
                this.config = config;
            } finally {
                taskLock.unlock();
            }
        }

        public void setConfig(EmailNotifierConfig config) {
            if (config == null) {
                throw new IllegalArgumentException("config is null");
            }

            taskLock.lock();
            try {
                // An equal config is ignored; a different one is parked as pending for the loop to
                // take up.
                if (!Objects.equals(this.config, config)) {
                    newConfigExternal = config;

                    scheduledCondition.signal();
                    unscheduledCondition.signal();
                }
            } finally {
                taskLock.unlock();
            }
        }

        public void enqueue(List<Alert> alerts) {
            if (alerts == null) {
                throw new IllegalArgumentException("alerts is null");
            }

            if (alerts.isEmpty()) {
                return;
            }

            taskLock.lock();
            try {
                if (shuttingDown) {
                    throw new IllegalStateException("batch sender is closed");
                }

                EmailNotifierConfig config = (newConfigExternal != null) ? newConfigExternal : this.config;
                // Alerts are taken only while enabled and below the cap, and adding stops at the
                // cap: with 990 queued and 25 arriving, 10 are added and 15 dropped.
                if (config.isEnabled() && (this.alerts.size() < MAX_QUEUED_ALERTS)) {
                    for (Alert alert : alerts) {
                        this.alerts.add(alert);
                        if (this.alerts.size() >= MAX_QUEUED_ALERTS) {
                            break;
                        }
                    }

                    // A full message's worth ends a timed wait at once; the other signal wakes an
                    // idle loop so it schedules a send.
                    if (this.alerts.size() >= MAX_ALERTS_PER_MESSAGE) {
                        scheduledCondition.signal();
                    }

                    unscheduledCondition.signal();
                }
            } finally {
                taskLock.unlock();
            }
        }

        public void close() {
            taskLock.lock();
            try {
                shuttingDown = true;

                scheduledCondition.signal();
                unscheduledCondition.signal();
            } finally {
                taskLock.unlock();
            }

            ThreadUtils.awaitUninterruptibly(shutdownLatch);
        }

        @Override
        public void run() {
            // taskLock is held except during condition waits and while a mail is sent; each pass
            // takes the first branch whose state applies.
            taskLock.lock();
            try {
                while (true) {
                    try {
                        // A config returned by a send is adopted first; if disabled, the queued
                        // alerts are discarded.
                        if (newConfigInternal != null) {
                            config = newConfigInternal;
                            newConfigInternal = null;

                            if (!config.isEnabled()) {
                                alerts.clear();
                            }
                        } else if (shuttingDown) {
                            sendAlerts(true);
                            shutdownLatch.countDown();
                            return;
                        } else if (newConfigExternal != null) {
                            if (!Objects.equals(config, newConfigExternal)) {
                                if (config.isEnabled()) {
                                    sendAlerts(true);
                                }
                                newConfigInternal = null;
                                config = newConfigExternal;
                            }

                            newConfigExternal = null;
                        } else if (alerts.size() >= MAX_ALERTS_PER_MESSAGE) {
                            sendAlerts(false);
                        } else if (nextSendTime != 0) {
                            long sleepTime = nextSendTime - System.currentTimeMillis();
                            if (sleepTime >= 0) {
                                ThreadUtils.awaitUninterruptibly(scheduledCondition, sleepTime, TimeUnit.MILLISECONDS);
                            } else {
                                sendAlerts(false);
                            }
                        } else if (!alerts.isEmpty()) {
                            nextSendTime = scheduleNextSendTime(config);

                            long sleepTime = nextSendTime - System.currentTimeMillis();
                            ThreadUtils.awaitUninterruptibly(scheduledCondition, sleepTime, TimeUnit.MILLISECONDS);
                        } else {
                            ThreadUtils.awaitUninterruptibly(unscheduledCondition);
                        }
                    } catch (Exception e) {
                        LOGGER.error("unexpected error", e);
                    }
                }
            } finally {
                taskLock.unlock();
            }
        }

        private void sendAlerts(boolean sendAll) {
            // When disabled or empty, the queue is discarded and the schedule cleared, so a
            // disabled config never mails.
            if (!config.isEnabled() || alerts.isEmpty()) {
                nextSendTime = 0;
                alerts.clear();
                return;
            }

            List<Alert> batch = new ArrayList<Alert>(MAX_ALERTS_PER_MESSAGE);
            // Each round takes up to 200 alerts from the front, oldest first. With 450 queued, a
            // timed send mails 200 and 200 and reschedules the remaining 50; with sendAll the 50
            // go in a third message.
            do {
                batch.clear();

                int batchSize = Math.min(alerts.size(), MAX_ALERTS_PER_MESSAGE);
                for (int i = 0; i < batchSize; ++i) {
                    batch.add(alerts.remove(0));
                }

                EmailNotifierConfig newConfig;

                // The lock is released while mailing so enqueue, setConfig and close are not
                // blocked; the batch has already left the queue and is not put back on failure.
                taskLock.unlock();
                try {
                    int messageId = nextMessageId.getAndIncrement();
                    newConfig = EmailNotifier.this.sendAlerts(config, messageId, batch);
                } finally {
                    taskLock.lock();
                }

                // A non-null result ends this round with nextSendTime unchanged; the loop adopts
                // the config on its next pass.
                if (newConfig != null) {
                    newConfigInternal = newConfig;
                    return;
                }
            } while ((alerts.size() >= MAX_ALERTS_PER_MESSAGE) || (sendAll && !alerts.isEmpty()));

            // Alerts left below a full message get a fresh delay counted from now.
            if (alerts.isEmpty()) {
                nextSendTime = 0;
            } else {
                nextSendTime = scheduleNextSendTime(config);
            }
        }
    }
}
