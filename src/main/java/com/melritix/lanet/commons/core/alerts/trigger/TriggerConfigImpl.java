/*
 * Holds one trigger's settings as an immutable value. Each setter builds a new instance with one
 * value replaced, so the constructor's null checks run again on every change and the receiver is
 * left unchanged. The trigger id, severity and options must be non-null, while the threshold may
 * be null. Equality and hashing cover all five fields.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class TriggerConfigImpl implements TriggerConfig {
    private final TriggerId triggerId;
    private final Comparable thresholdValue;
    private final boolean enabled;
    private final SyslogSeverity syslogSeverity;
    private final TriggerOptionsConfig triggerOptions;

    /**
     * Supplies an empty TriggerOptionsConfig, so the options field is never null on this path
     * either.
     */
    public TriggerConfigImpl(TriggerId triggerId, Comparable thresholdValue, boolean enabled,
                             SyslogSeverity syslogSeverity) {
        this(triggerId,thresholdValue,enabled,syslogSeverity,new TriggerOptionsConfig());
    }

    public TriggerConfigImpl(TriggerId triggerId, Comparable thresholdValue, boolean enabled,
                             SyslogSeverity syslogSeverity, TriggerOptionsConfig triggerOptions) {
        // The threshold is not checked here, so a null threshold is accepted. Objects.equals and
        // Objects.hashCode tolerate that null later.
        if (triggerId == null) {
            throw new IllegalArgumentException("triggerId is null");
        }
        if (syslogSeverity == null) {
            throw new IllegalArgumentException("syslogSeverity is null");
        }
        if(triggerOptions == null) {
            throw new IllegalArgumentException("triggerOptions is null");
        }
        this.triggerId = triggerId;
        this.thresholdValue = thresholdValue;
        this.enabled = enabled;
        this.syslogSeverity = syslogSeverity;
        this.triggerOptions = triggerOptions;
    }

    @Override
    public TriggerId getId() {
        return triggerId;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public TriggerConfig setEnabled(boolean enabled) {
        // Callers must keep the returned object, because calling this alone changes nothing in the
        // current config.
        return new TriggerConfigImpl(triggerId,thresholdValue,enabled,syslogSeverity,triggerOptions);
    }

    @Override
    public Comparable getThresholdValue() {
        return thresholdValue;
    }

    @Override
    public TriggerConfig setThresholdValue(Comparable thresholdValue) {
        return new TriggerConfigImpl(triggerId,thresholdValue,enabled,syslogSeverity,triggerOptions);
    }

    @Override
    public SyslogSeverity getSyslogSeverity() {
        return syslogSeverity;
    }

    @Override
    public TriggerConfig setSyslogSeverity(SyslogSeverity syslogSeverity) {
        // Passing null fails with IllegalArgumentException from the constructor rather than
        // storing a null severity.
        return new TriggerConfigImpl(triggerId,thresholdValue,enabled,syslogSeverity,triggerOptions);
    }

    @Override
    public TriggerOptionsConfig getTriggerOptions() {
        return triggerOptions;
    }

    @Override
    public TriggerConfig setTriggerOptions(TriggerOptionsConfig triggerOptions) {
        return new TriggerConfigImpl(triggerId,thresholdValue,enabled,syslogSeverity,triggerOptions);
    }

    @Override
    public String toString() {
        return "TriggerConfigImpl[triggerId=" + triggerId +
                ",thresholdValue=" + thresholdValue +
                ",enabled=" + enabled +
                ",syslogSeverity=" + syslogSeverity +
                ",triggerOptions=" + triggerOptions +
                "]";
    }

    @Override
    public boolean equals(Object o) {
        // Fails for null and for any TriggerConfig that is not a TriggerConfigImpl, even one with
        // the same values.
        if (! (o instanceof TriggerConfigImpl)) {
            return false;
        }
        TriggerConfigImpl tc = (TriggerConfigImpl)o;
        return
                Objects.equals(triggerId, tc.triggerId) &&
                        Objects.equals(thresholdValue, tc.thresholdValue) &&
                        enabled == tc.enabled &&
                        syslogSeverity == tc.syslogSeverity &&
                        Objects.equals(triggerOptions, tc.triggerOptions);
    }

    @Override
    public int hashCode() {
        // The fields' hashes are XORed together. The enabled flag contributes 1 or 0, so two
        // configs that differ only in enabled have hashes that differ only in the lowest bit.
        // Equal configs have equal fields, so their hashes match.
        return
                Objects.hashCode(triggerId) ^
                Objects.hashCode(thresholdValue) ^
                (enabled ? 1 : 0) ^
                Objects.hashCode(syslogSeverity) ^
                Objects.hashCode(triggerOptions);
    }
}
