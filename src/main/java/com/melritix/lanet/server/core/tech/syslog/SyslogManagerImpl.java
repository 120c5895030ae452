/*
 * Sends syslog messages through a syslog4j client, building each header from the message's own
 * time and this host's name or address. Every public method first acquires the shutdown
 * synchronizer and throws IllegalArgumentException when that fails, releasing it in a finally
 * block. close shuts the synchronizer down and waits. Sending runs under one lock because each
 * batch changes the shared syslog4j client, its configuration and its message processor before
 * logging. The stored config only serves getConfig; sending uses the config the caller passes.
 */
package com.melritix.lanet.server.core.tech.syslog;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.syslog.SyslogProtocol;
import com.melritix.lanet.server.core.tech.syslog.SyslogMessageUtils.LocalNameInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogConfigIF;
import org.productivity.java.syslog4j.SyslogIF;
import org.productivity.java.syslog4j.SyslogMessageProcessorIF;
import org.productivity.java.syslog4j.impl.message.processor.AbstractSyslogMessageProcessor;

import static com.melritix.commons.function.FunctionUtils.lazyCache;
import static com.melritix.commons.util.ValidationUtils.checkNull;

@ThreadSafe
public class SyslogManagerImpl implements SyslogManager {

    private static final String MANAGER_CLOSED = "Syslog Manager is closed";

    /**
     * Shutdown synchronizer that ensure to block shutdown as long as a thread uses the manager and ensure that shutdown will happen event if there are no activity.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final Syslog4jClientGenerator syslog4jClientGenerator = new Syslog4jClientGenerator();
    /**
     * Host address and names come from obtainLocalNameInfo, wrapped with lazyCache; one value is
     * read per batch and reused for every header in it.
     */
    private final Supplier<LocalNameInfo> localNameInfoSupplier = lazyCache(SyslogMessageUtils::obtainLocalNameInfo);

    /**
     * Used to mark critical points of singleton functions.
     * It's required due to {@link Syslog4jClientGenerator}'s cache
     */
    private final Object singletonLock = new Object();

    /**
     * Starts as DEFAULT_SYSLOG_CONFIG and is volatile, so a config set by one thread is seen by
     * getConfig in another without a lock.
     */
    private volatile SyslogNotifierConfig config = SyslogNotifierConfig.DEFAULT_SYSLOG_CONFIG;

    @Override
    public void setConfig(SyslogNotifierConfig config) {
        checkNull(config);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalArgumentException(MANAGER_CLOSED);
        }
        try {
            this.config = config;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public SyslogNotifierConfig getConfig() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalArgumentException(MANAGER_CLOSED);
        }

        try {
            return this.config;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void sendMessage(SyslogNotifierConfig config, SyslogMessage message) {
        checkNull(config);
        checkNull(message);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalArgumentException(MANAGER_CLOSED);
        }

        try {
            // Delegates with a one-element set, so a single message goes through the same setup,
            // locking and flush as a batch.
            sendMessages(config, Collections.singleton(message));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void sendMessages(SyslogNotifierConfig config, Collection<SyslogMessage> messages) {
        checkNull(config);
        checkNull(messages);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalArgumentException(MANAGER_CLOSED);
        }

        try {
            // Holding the lock from client setup to flush keeps another thread from changing host,
            // port, ident, facility or the message processor while this batch is logged.
            synchronized (singletonLock) {
                SyslogIF syslogClient = syslog4jClientGenerator.setupSyslogWriter(config);
                LocalNameInfo localNameInfo = localNameInfoSupplier.get();
                for (SyslogMessage message : messages) {
                    // A new processor is needed for each message because its header carries that
                    // message's own time, not the time of sending.
                    syslogClient.setMessageProcessor(createMessageProcessor(config, localNameInfo, message.getTime()));
                    syslogClient.log(message.getLevel(), message.getDetails());
                }
                // Flush runs once per call, after all messages; with an empty collection the
                // client is still configured and flushed but nothing is logged.
                syslogClient.flush();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void close() {
        shutdownSynchronizer.shutdownAndWait();
    }

    private static SyslogMessageProcessorIF createMessageProcessor(SyslogNotifierConfig config, LocalNameInfo localNameInfo, long time) {
        checkNull(config);
        checkNull(localNameInfo);

        // Only the header is overridden: it takes the facility, level and two flags from syslog4j
        // and adds the captured time, config and local names.
        return new AbstractSyslogMessageProcessor() {
            @Override
            public String createSyslogHeader(int facility, int level, boolean sendLocalTimestamp, boolean sendLocalName) {
                return SyslogMessageUtils.createHeader(facility, level, sendLocalTimestamp, sendLocalName, time, config, localNameInfo);
            }
        };
    }

    /**
     * Cache of {@link SyslogIF} instances to avoid the need of running `Syslog.getInstance` any time
     */
    @NotThreadSafe
    private static class Syslog4jClientGenerator {
        private SyslogProtocol cachedProtocol;
        private SyslogIF syslogClientInstance;

        public SyslogIF setupSyslogWriter(SyslogNotifierConfig config) {
            checkNull(config);

            SyslogProtocol newProtocol = config.getProtocol();
            if (newProtocol != cachedProtocol) {
                // A new client is fetched only when the protocol differs from the previous call's;
                // otherwise the same instance is reused and reconfigured.
                syslogClientInstance = Syslog.getInstance(newProtocol.getProtocolName());
            }
            cachedProtocol = newProtocol;

            SyslogConfigIF syslogConfig = syslogClientInstance.getConfig();
            // Host is changed only for a non-null address and port only when positive, so a config
            // with port 0 keeps the port left by the previous call or the client's own default;
            // ident and facility are always overwritten.
            if (config.getServerAddress() != null) {
                syslogConfig.setHost(config.getServerAddress());
            }
            if (config.getPort() > 0) {
                syslogConfig.setPort(config.getPort());
            }
            syslogConfig.setIdent(config.getAppName());
            syslogConfig.setFacility(config.getFacility().getValue());

            return syslogClientInstance;
        }
    }
}
