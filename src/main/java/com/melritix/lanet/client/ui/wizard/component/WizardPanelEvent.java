package com.melritix.lanet.client.ui.wizard.component;

import java.util.EventObject;

/**
 * Tells a wizard page whether the input on one of its panels is currently valid.
 */
public class WizardPanelEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public enum Type {
        VALID_INFO,
        INVALID_INFO
    }

    private final Type type;

    public WizardPanelEvent(Object source, Type type) {
        super(source);
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ",source=" + getSource() + "]";
    }
}
