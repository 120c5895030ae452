/*
 * Shows NodeState values via getDisplayName(false); non-NodeState values, including null, yield
 * null, which removes the field.
 */
package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.lanet.commons.node.NodeState;

/**
 * Used for Simple Formatting any Node state Methods.
 */
public class NodeStateToDisplayString implements ToDisplayString {
    @Override
    public String toDisplayString(Object value) {
        if (value instanceof NodeState) {
            return ((NodeState) value).getDisplayName(false);
        }

        return null;
    }
}
