/*
 * Boolean flag parameter whose display text is "WAN Only" for true, "All Interfaces" for false,
 * and null when there is no validated input.
 */
package com.melritix.lanet.server.rest.parameters;

public class WanOnlyParameter extends BooleanPassThroughParameter {
    public WanOnlyParameter(Boolean inputParameter, Boolean defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    public String getDisplayValue() {
        Boolean validatedInputParameter = getValidatedInputParameter();
        // The null check must come first, because the next test unboxes the Boolean and would
        // throw on null.
        if (validatedInputParameter != null) {
            if (validatedInputParameter) {
                return "WAN Only";
            } else {
                return "All Interfaces";
            }
        }
        return null;
    }
}
