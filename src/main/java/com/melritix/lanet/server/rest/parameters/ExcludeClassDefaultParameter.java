/*
 * Turns a Boolean exclude flag into a readable label: true gives the exclude label, false the
 * include label, and null gives null.
 */
package com.melritix.lanet.server.rest.parameters;

public class ExcludeClassDefaultParameter extends BooleanPassThroughParameter {

    public ExcludeClassDefaultParameter(Boolean inputParameter, Boolean defaultInputParameter) {
        super(inputParameter, defaultInputParameter);
    }

    @Override
    public String getDisplayValue() {
        Boolean validatedInputParameter = getValidatedInputParameter();
        // Null must be tested first, because unboxing a null Boolean in the next check would throw
        // NullPointerException.
        if (validatedInputParameter != null) {
            if (validatedInputParameter) {
                return "Exclude Class Defaults";
            } else {
                return "Include Class Defaults";
            }
        } else {
            return null;
        }
    }
}
