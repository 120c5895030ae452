package com.melritix.lanet.server.core.tech.syslog;

import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;

import java.util.Collection;

/**
 * Sending and configuration. After close, every method in the shown implementation throws
 * IllegalArgumentException.
 */
public interface SyslogManager {

    /**
     * Stores a default config. The send methods never read it; each one uses the config passed to
     * it.
     */
    void setConfig(SyslogNotifierConfig config);

    SyslogNotifierConfig getConfig();

    /**
     * Sends the message to the syslog server.
     *
     * @param config  Syslog server configuration
     * @param message Syslog message to send
     */
    void sendMessage(SyslogNotifierConfig config, SyslogMessage message);

    /**
     * Sends the messages to the syslog server.<br/>
     * This method provides you with the best performance if you have to send multiple messages.
     *
     * @param config   Syslog server configuration
     * @param messages Syslog messages to send
     */
    void sendMessages(SyslogNotifierConfig config, Collection<SyslogMessage> messages);

    /**
     * Close manager and rejects new messages.
     */
    void close();

}
