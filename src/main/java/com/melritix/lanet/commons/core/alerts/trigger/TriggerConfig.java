package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.io.Serializable;

/**
 * Configuration settings for an alert trigger.
 * <p>
 * This is an immutable object; setter methods return a new <tt>TriggerConfig</tt>
 * instance with the desired value.
 */
public interface TriggerConfig extends Serializable {

    /**
     * This is an opaque identifier for the trigger being configured.
     */
    public TriggerId getId();

    /**
     * Indicates whether this trigger is active.
     */
    public boolean isEnabled();

    /**
     * See <tt>isEnabled()</tt>.
     */
    public TriggerConfig setEnabled(boolean enabled);

    /**
     * The threshold value for triggers that compare a measured metric against
     * a threshold. Each trigger defines the appropriate type for the Comparable.
     */
    public Comparable getThresholdValue();

    /**
     * See <tt>getThresholdValue()</tt>.
     */
    public TriggerConfig setThresholdValue(Comparable thresholdValue);

    /**
     * The syslog severity level that is to be attached to the alert that is
     * fired by this trigger.
     */
    public SyslogSeverity getSyslogSeverity();

    /**
     * See <tt>getSyslogSeverity()</tt>.
     */
    public TriggerConfig setSyslogSeverity(SyslogSeverity syslogSeverity);

    /**
     * Additional options for this trigger.
     * <p>
     *     The {@link TriggerOptionsConfig} instance may be empty or populated according to the trigger {@link TriggerId}.
     * </p>
     */
    public TriggerOptionsConfig getTriggerOptions();

    /**
     * See getTriggerOptions(). Like the other setters, this returns a new config and leaves the
     * receiver unchanged. A caller that discards the result loses the change. TriggerConfigImpl
     * rejects null options, so an empty TriggerOptionsConfig is the way to express "no options".
     */
    public TriggerConfig setTriggerOptions(TriggerOptionsConfig options);

    /**
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerConfigImpl#toString()
     */
    public String toString();

    /**
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerConfigImpl#equals(Object) equals()
     */
    public boolean equals(Object o);

    /**
     * @see com.melritix.lanet.commons.core.alerts.trigger.TriggerConfigImpl#hashCode()
     */
    public int hashCode();
}
