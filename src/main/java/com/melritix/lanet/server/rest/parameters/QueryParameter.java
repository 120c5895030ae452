/*
 * Turns one raw request value of type T into a checked value of type U, falling back to a default
 * when there is no input. Subclasses supply both conversions and the validity test. The final
 * methods here choose between input and default and cache the first value that passes.
 */
package com.melritix.lanet.server.rest.parameters;

public abstract class QueryParameter<T, U> {
    private final T inputParameter;
    private final U defaultParameter;
    private U validatedParameter;

    public QueryParameter(T inputParameter, U defaultParameter) {
        this.inputParameter = inputParameter;
        this.defaultParameter = defaultParameter;
    }

    public final T getInputParameter() {
        return inputParameter;
    }

    public abstract String getDisplayValue();

    public final U getDefaultParameter() {
        return defaultParameter;
    }

    public final U getValidatedParameter() {
        // The cache fills only on a valid value. After a failed check it stays null, so each later
        // call extracts and validates again and returns null.
        if (validatedParameter == null) {
            U value = extractValueOrDefault(inputParameter);
            if (isValid(value)) {
                validatedParameter = value;
            }
        }
        return validatedParameter;
    }

    public final T getValidatedInputParameter() {
        return convertToInputType(getValidatedParameter());
    }

    protected U extractValueOrDefault(T value) {
        // A missing input yields the default, and the default must still pass isValid before it is
        // cached.
        if (value == null) {
            return getDefaultParameter();
        }
        return convertToOutputType(value);
    }

    protected abstract T convertToInputType(U outputValue);

    protected abstract U convertToOutputType(T inputValue);

    protected abstract boolean isValid(final U value);

    /**
     * Verify if the parameter is valid
     */
    public final boolean isValid() {
        U extractedValue = extractValueOrDefault(inputParameter);
        if (isValid(extractedValue)) {
            validatedParameter = extractedValue;
            return true;
        }
        return false;
    }
}
