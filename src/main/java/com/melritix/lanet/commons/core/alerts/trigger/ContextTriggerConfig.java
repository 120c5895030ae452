/*
 * Holds one context-bound alert trigger setting as an immutable value. It stores the trigger id,
 * the threshold and comparison it is tested with, whether it is enabled, the syslog severity to
 * report at, extra trigger options and a filter name. Every construction path, including each setX
 * copy method, runs through the seven-argument constructor, so its null checks hold for every
 * instance. getConfigurationDisplayString turns the config into a readable line, using the id's
 * trigger kind to pick a prefix and its context to pick the layout, while equals and hashCode
 * cover all seven fields.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.commons.functor.ComparisonFunction;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Stores configuration information associated with a TriggerId.
 */

@Immutable
public final class ContextTriggerConfig implements TriggerConfig {
    private final ContextTriggerId triggerId;
    /**
     * Not null-checked, so it may be null; equals and hashCode use Objects methods for it.
     */
    private final Comparable thresholdValue;
    private final ComparisonFunction comparisonFunction;
    private final boolean enabled;
    private final SyslogSeverity syslogSeverity;
    private final TriggerOptionsConfig triggerOptions;
    private final String filter;

    public ContextTriggerConfig(ContextTriggerId triggerId, Comparable thresholdValue,
                                ComparisonFunction comparisonFunction,
                                boolean enabled,
                                SyslogSeverity syslogSeverity,
                                String filter) {
        // Fills in a fresh default TriggerOptionsConfig when the caller supplies none.
        this(triggerId, thresholdValue, comparisonFunction, enabled, syslogSeverity, new TriggerOptionsConfig(), filter);
    }

    public ContextTriggerConfig(ContextTriggerId triggerId, Comparable thresholdValue,
                                ComparisonFunction comparisonFunction,
                                boolean enabled,
                                SyslogSeverity syslogSeverity,
                                TriggerOptionsConfig triggerOptions,
                                String filter) {
        // Every field except thresholdValue must be non-null; a null in any of them throws
        // IllegalArgumentException before anything is stored.
        if (triggerId == null) {
            throw new IllegalArgumentException("triggerId is null");
        }

        if (comparisonFunction == null) {
            throw new IllegalArgumentException("comparisonFunction is null");
        }

        if (syslogSeverity == null) {
            throw new IllegalArgumentException("syslogSeverity is null");
        }

        if (triggerOptions == null) {
            throw new IllegalArgumentException("triggerOptions is null");
        }

        if (filter == null)  {
            throw new IllegalArgumentException("filter is null");
        }

        this.triggerId = triggerId;
        this.thresholdValue = thresholdValue;
        this.comparisonFunction = comparisonFunction;
        this.enabled = enabled;
        this.syslogSeverity = syslogSeverity;
        this.triggerOptions = triggerOptions;
        this.filter = filter;
    }

    public ContextTriggerId getId() {
        return triggerId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Copy methods return a new config and leave this one unchanged; passing a null the
     * constructor forbids, for example setFilter(null), throws IllegalArgumentException.
     */
    public ContextTriggerConfig setEnabled(boolean enabled) {
        return new ContextTriggerConfig(triggerId, thresholdValue, comparisonFunction, enabled, syslogSeverity, triggerOptions, filter);
    }

    public Comparable getThresholdValue() {
        return thresholdValue;
    }

    public ContextTriggerConfig setThresholdValue(Comparable thresholdValue) {
        return new ContextTriggerConfig(triggerId, thresholdValue, comparisonFunction, enabled, syslogSeverity, triggerOptions, filter);
    }

    public ComparisonFunction getComparisonFunction() {
        return comparisonFunction;
    }

    public ContextTriggerConfig setComparisonFunction(ComparisonFunction comparisonFunction) {
        return new ContextTriggerConfig(triggerId, thresholdValue, comparisonFunction, enabled, syslogSeverity, triggerOptions, filter);
    }

    public SyslogSeverity getSyslogSeverity() {
        return syslogSeverity;
    }

    /**
     * Declared to return TriggerConfig, unlike the setters above, so continuing a chain with
     * ContextTriggerConfig-only methods needs a cast.
     */
    public TriggerConfig setSyslogSeverity(SyslogSeverity syslogSeverity) {
        return new ContextTriggerConfig(triggerId, thresholdValue, comparisonFunction, enabled, syslogSeverity, triggerOptions, filter);
    }

    public TriggerOptionsConfig getTriggerOptions() {
        return triggerOptions;
    }

    public TriggerConfig setTriggerOptions(TriggerOptionsConfig triggerOptions) {
        return new ContextTriggerConfig(triggerId, thresholdValue, comparisonFunction, enabled, syslogSeverity, triggerOptions, filter);
    }

    public String getFilter() {
        return filter;
    }

    public TriggerConfig setFilter(String filterName) {
        return new ContextTriggerConfig(triggerId, thresholdValue, comparisonFunction, enabled, syslogSeverity, triggerOptions, filterName);
    }

    @Override
    public String toString() {
        return "TriggerConfig[triggerId=" + triggerId + ",thresholdValue=" + thresholdValue + ",comparisonFunction=" +
                comparisonFunction + ",enabled=" + enabled + ",syslogSeverity=" + syslogSeverity +
                ",triggerOptions=" + triggerOptions + ",filterName=" + filter + "]";
    }

    public String getConfigurationDisplayString() {
        StringBuilder builder = new StringBuilder();

        // The trigger kind from Triggers chooses only the label prefix; any kind not listed here,
        // whatever its context, gets the "Flow: " prefix.
        switch (Triggers.getTrigger(triggerId.getTriggerId())) {
            case QOS_CLASS_POST:
            case QOS_CLASS_PRE:
            case QOS_CLASS_DROPS_CONTEXT:
                builder.append("Class: \t\t");
                break;
            case NBAR:
                builder.append("NBAR: \t\t");
                break;
            case INTERFACE:
                builder.append("Interface: \t\t");
                break;
            default:
                builder.append("Flow: ");
                break;
        }

        // The layout depends on the context type, not on the prefix chosen above; for example a
        // FlowTriggerContext with identifier "web" under a default-prefix trigger gives "Flow:
        // web", with no threshold or comparison shown.
        if (triggerId.getContext() instanceof FlowTriggerContext) {
            // special rules for display the flow alert in an alert...use the context's display name
            builder.append(triggerId.getContext().getDisplayString());
        } else {
            // display for all other triggers...they have the format:
            //  NAME for CONTEXT is COMPARISON_FUNCTION THRESHOLD kbps
            builder.append(Triggers.getTrigger(triggerId.getTriggerId()).getName()).append(" for ").append(triggerId.getContext().getDisplayString()).append(" is ").append(comparisonFunction.getDisplayName()).append(' ').append(thresholdValue).append(" kbps");
        }

        return builder.toString();
    }

    /**
     * instanceof is enough because the class is final; filter can be compared with equals directly
     * because the constructor rejects null filters.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ContextTriggerConfig)) {
            return false;
        }

        ContextTriggerConfig tc = (ContextTriggerConfig)o;
        return Objects.equals(triggerId, tc.triggerId) &&
                Objects.equals(thresholdValue, tc.thresholdValue) &&
                Objects.equals(comparisonFunction, tc.comparisonFunction) &&
                enabled == tc.enabled &&
                syslogSeverity == tc.syslogSeverity &&
                filter.equals(tc.filter) &&
                Objects.equals(triggerOptions, tc.triggerOptions);
    }

    public int hashCode() {
        // XORs the per-field hashes of the same seven fields equals compares; enabled adds 1 or 0.
        return Objects.hashCode(triggerId) ^
                Objects.hashCode(thresholdValue) ^
                Objects.hashCode(comparisonFunction) ^
                (enabled ? 1 : 0) ^
                Objects.hashCode(syslogSeverity) ^
                Objects.hashCode(filter) ^
                Objects.hashCode(triggerOptions);
    }

}
