/*
 * Converts strings to constants of the given enum by matching names without regard to case, and
 * converts constants back to their exact names.
 */
package com.melritix.lanet.server.rest.parameters.converters;

public abstract class StringToEnumConverter<T extends Enum<T>> implements ParameterConverter<String, T> {
    private final Class<T> enumClass;

    public StringToEnumConverter(Class<T> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public T convertInputToOutput(String value) {
        // A linear scan over the constants. A null or unmatched value returns null, because
        // equalsIgnoreCase is false for null, so "high" would match a constant named HIGH.
        final T[] enumConstants = enumClass.getEnumConstants();
        for (T enumValue : enumConstants) {
            if (enumValue.name().equalsIgnoreCase(value)) {
                return enumValue;
            }
        }
        return null;
    }

    @Override
    public String convertOutputToInput(T value) {
        if (value == null) {
            return null;
        }

        // Returns the name as declared, so a round trip can change the case of the original input.
        return value.name();
    }
}
