/*
 * Builds the key for a trigger applied to one context with one filter, as an immutable value.
 * Instances come only from getContextTriggerId, which validates the parts, joins their strings
 * into compiledString and passes the new object through the shared CANON before returning it.
 * equals, hashCode and getIdString all depend on that compiled string alone.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.commons.collection.Canon;
import com.melritix.commons.collection.CanonBuilder;

import net.jcip.annotations.Immutable;

/**
 * Compiles strings together for various TriggerConfigInformation keys components.
 * <p>
 * Uses the canonical object pattern.
 */
@Immutable
public final class ContextTriggerId implements TriggerId {
    private static final Canon<ContextTriggerId> CANON = new CanonBuilder().create();

    private final TriggerId idString;
    private final TriggerContext context;
    private final String compiledString;
    private final String filter;

    /**
     * Construction, and so the null checks, happen before the canon lookup; an invalid part throws
     * IllegalArgumentException instead of reaching CANON.
     */
    public static ContextTriggerId getContextTriggerId(TriggerId idString, String filter, TriggerContext context) {
        ContextTriggerId triggerId= new ContextTriggerId(idString, filter, context);
        return CANON.get(triggerId);
    }

    private ContextTriggerId(TriggerId idString, String filter, TriggerContext context) {
        if (idString == null) {
            throw new IllegalArgumentException("idString is null");
        } else if (context == null) {
            throw new IllegalArgumentException("context is null");
        } else if (filter == null) {
            throw new IllegalArgumentException("filter is null");
        }

        this.idString = idString;
        this.filter = filter;
        this.context = context;
        // Joins the parts with '-': a trigger id string "t", context "c" and filter "f" give
        // "t-c-f".
        compiledString = idString.getIdString() + '-' + context.getContext() + '-' + filter;
    }

    public String getIdString() {
        return compiledString;
    }

    public TriggerId getTriggerId() {
        return idString;
    }

    public String getFilter() {
        return filter;
    }

    public TriggerContext getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "ContextTriggerId[compiledString=" + compiledString + "]";
    }

    public boolean equals(Object o) {
        if (!(o instanceof ContextTriggerId)) {
            return false;
        }

        ContextTriggerId ti = (ContextTriggerId)o;
        return compiledString.equals(ti.compiledString);
    }

    public int hashCode() {
        return compiledString.hashCode();
    }
}
