package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

/**
 * The default node is "Local" for Server, but since we want to change "Local" to "Local/Server" for the product language.
 */
public class NodeToFormattedNodeDisplayString implements ToDisplayString {
    @Override
    public String toDisplayString(Object value) {
        if (value instanceof String) {
            // Only the exact string "Local" becomes "Local/Server". Other strings pass through,
            // and non-strings give null.
            if (value.equals("Local")) {
                return "Local/Server";
            }

            return (String) value;
        }

        return null;
    }


}
