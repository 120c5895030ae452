/*
 * Wraps a flow identifier as a trigger context. The identifier doubles as the context string, the
 * display string and the basis of equals and hashCode. makeContextFromString accepts any non-empty
 * string without whitespace and uses it whole as the identifier.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlowTriggerContext implements TriggerContext {

    private final String identifier;
    private final String context;

    public FlowTriggerContext(String identifier) {
        if (identifier == null) {
            throw new IllegalArgumentException("identifier is null");
        }

        this.identifier = identifier;
        // Context is the identifier itself, so two flow contexts are equal exactly when their
        // identifiers are.
        this.context = this.identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getContext() {
        return context;
    }

    @Override
    public String getDisplayString() {
        return identifier;
    }

    @Override
    public String toString() {
        return "FlowTriggerContext[identifier=" + identifier + ",context=" + context + "]";
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof FlowTriggerContext)) {
            return false;
        }
        return context.equals(((FlowTriggerContext)obj).context);
    }

    public int hashCode() {
        return context.hashCode();
    }

    public static FlowTriggerContext makeContextFromString(String string) {
        // Rejects empty input and anything containing whitespace, such as "a b"; input like
        // "flow-1" becomes the identifier unchanged.
        Matcher matcher = Pattern.compile("^(\\S+?)$").matcher(string);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("string does not match pattern: " + string);
        }

        return new FlowTriggerContext(matcher.group(1));
    }

}
