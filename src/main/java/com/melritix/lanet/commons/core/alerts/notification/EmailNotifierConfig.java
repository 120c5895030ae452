/*
 * Immutable email notification settings: an enabled flag, a send delay in minutes and a
 * duplicate-free recipient list. The set methods return a new instance instead of changing this
 * one, and equals and hashCode cover all three fields, which EmailNotifier uses to tell whether a
 * config change is real.
 */
package com.melritix.lanet.commons.core.alerts.notification;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class EmailNotifierConfig implements NotifierConfig, Serializable {

    private final boolean enabled;

    private final int maxSendDelayMinutes;

    private final ImmutableList<String> recipients;

    /**
     * Takes the notifier's 5-minute default delay and no recipients.
     */
    public EmailNotifierConfig(boolean enabled) {
        this.enabled = enabled;
        maxSendDelayMinutes = EmailNotifier.DEFAULT_MAX_SEND_DELAY_MINUTES;
        recipients = CollectionUtils.<String>emptyImmutableList();
    }

    public EmailNotifierConfig(boolean enabled, int maxSendDelayMinutes, List<String> recipients) {
        if (recipients == null) {
            throw new IllegalArgumentException("recipients is null");
        }

        // Zero is accepted here and makes a scheduled send due at once, while
        // setMaxSendDelayMinutes requires at least 1.
        if (maxSendDelayMinutes < 0) {
            throw new IllegalArgumentException("maxSendDelayMinutes is negative");
        }

        this.enabled = enabled;
        this.maxSendDelayMinutes = maxSendDelayMinutes;

        if (!recipients.isEmpty()) {
            // uniquify list of recipients

            Set<String> uniqueRecipients = new LinkedHashSet<String>(recipients);
            recipients = CollectionUtils.toImmutableList(uniqueRecipients);
        }

        this.recipients = CollectionUtils.toImmutableList(recipients);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public EmailNotifierConfig setEnabled(boolean enabled) {
        // An unchanged flag returns this same instance, so no new object is made.
        return ((this.enabled == enabled)
                ? this
                : new EmailNotifierConfig(enabled, maxSendDelayMinutes, recipients));
    }

    public int getMaxSendDelayMinutes() {
        return maxSendDelayMinutes;
    }

    public EmailNotifierConfig setMaxSendDelayMinutes(int maxSendDelayMinutes) {
        if (maxSendDelayMinutes < 1) {
            throw new IllegalArgumentException("maxSendDelayMinutes must be non-zero positive");
        }

        return new EmailNotifierConfig(enabled, maxSendDelayMinutes, recipients);
    }

    public List<String> getRecipients() {
        return recipients;
    }

    /**
     * Goes through the main constructor, so recipients are de-duplicated and the delay is checked
     * again.
     */
    public EmailNotifierConfig setRecipients(List<String> recipients) {
        if (recipients == null) {
            throw new IllegalArgumentException("recipients is null");
        }

        return new EmailNotifierConfig(enabled, maxSendDelayMinutes, recipients);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof EmailNotifierConfig)) {
            return false;
        }

        EmailNotifierConfig c = (EmailNotifierConfig) o;

        return ((enabled == c.enabled)
                && (maxSendDelayMinutes == c.maxSendDelayMinutes)
                && Objects.equals(recipients, c.recipients));
    }

    @Override
    public int hashCode() {
        // XOR of the field hashes; configs that are equal under equals give equal values.
        return ((enabled ? 1 : 0) ^ maxSendDelayMinutes ^ Objects.hashCode(recipients));
    }
}
