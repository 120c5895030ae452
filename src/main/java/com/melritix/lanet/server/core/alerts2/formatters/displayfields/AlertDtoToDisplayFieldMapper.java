/*
 * Turns the annotated getters of an alert's payload class into name/value display fields for the
 * initial and latest events. getDisplayFieldsFromAlert scans the origin payload's declared methods
 * and, for each DisplayField getter, calls toFormattedValue on the origin event, the latest event
 * or both, prefixing the names. toFormattedValue uses one conversion per value, in this order: a
 * CustomDisplayField class, a DisplayFieldStringFormat pattern, the Builder-registered
 * ToDisplayString for the return type, then toString. Values that end up null are dropped.
 */
package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages the mapping of the AlertDto's payload to the display fields in the AlertDescription. Any annotations on a payload getter are treated as metadata for the display. This includes the name of the AlertDisplayField, which fields are pulled and, as needed, how to convert the value to a string.
 */
public class AlertDtoToDisplayFieldMapper {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ORIGIN_PREFIX = "Initial ";
    private static final String LATEST_PREFIX = "Latest ";

    /**
     * Keyed by the exact Class a getter declares as its return type. A subclass does not match,
     * and a primitive getter such as double looks up double.class, not Double.class.
     */
    private final Map<Class<?>, ToDisplayString> typeToDisplayStringFunctions;

    /**
     * Freezes the builder's type-to-conversion map into the lookup shared by every
     * toFormattedValue call.
     */
    public AlertDtoToDisplayFieldMapper(Builder builder) {
        ValidationUtils.checkNull(builder);
        typeToDisplayStringFunctions = builder.customDisplayStringMethods.freeze();
    }

    public <T extends EventPayload> AlertDisplayFormatter.AlertDisplayFieldListBuilder getDisplayFieldsFromAlert(AlertDto<T> dto) {
        T originEvent = dto.getOriginEvent().getPayload();
        T latestEvent = dto.getLatestEvent().getPayload();

        // Only the origin payload's runtime class is scanned, and getDeclaredMethods excludes
        // inherited getters, so annotations on a superclass are ignored.
        Class<? extends EventPayload> payloadClass = originEvent.getClass();
        AlertDisplayFormatter.AlertDisplayFieldListBuilder displayFieldListBuilder = new AlertDisplayFormatter.AlertDisplayFieldListBuilder();

        // Fields are added in whatever order getDeclaredMethods returns, which the JDK leaves
        // unspecified.
        for (Method method : payloadClass.getDeclaredMethods()) {
            if (method.isAnnotationPresent(DisplayField.class)) {
                // Gather the metadata that we will use to generate the AlertDisplayField and convert the Java type to a String
                DisplayField annotation = method.getAnnotation(DisplayField.class);

                CustomDisplayField customToDisplayString = method.getAnnotation(CustomDisplayField.class);

                String fieldName = annotation.name();

                DisplayFieldStringFormat customStringFormat = method.getAnnotation(DisplayFieldStringFormat.class);

                try {
                    // Based on metadata, fill out the AlertDisplayField. These variables store the required information
                    switch (annotation.show()) {
                        case ORIGIN:
                            String formattedValue = toFormattedValue(originEvent, method, customStringFormat, customToDisplayString);
                            addToDisplayFieldListBuilder(displayFieldListBuilder, ORIGIN_PREFIX + fieldName, formattedValue);

                            break;
                        case LATEST:
                            String formattedValue1 = toFormattedValue(latestEvent, method, customStringFormat, customToDisplayString);
                            addToDisplayFieldListBuilder(displayFieldListBuilder, LATEST_PREFIX + fieldName, formattedValue1);

                            break;
                        // Adds two fields; for example, name "Jitter" yields "Initial Jitter" then
                        // "Latest Jitter".
                        case ORIGIN_AND_LATEST:
                            String formattedOrigin = toFormattedValue(originEvent, method, customStringFormat, customToDisplayString);
                            addToDisplayFieldListBuilder(displayFieldListBuilder, ORIGIN_PREFIX + fieldName, formattedOrigin);

                            String formattedLatest = toFormattedValue(latestEvent, method, customStringFormat, customToDisplayString);
                            addToDisplayFieldListBuilder(displayFieldListBuilder, LATEST_PREFIX + fieldName, formattedLatest);

                            break;
                        // The IllegalArgumentException thrown here is not among the caught types,
                        // so it leaves the whole method.
                        default:
                            String error = "Unhandled DisplayField.Show type " + annotation.show().name();
                            LOGGER.error(error);
                            throw new IllegalArgumentException(error);
                    }
                } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
                    LOGGER.error("There was a problem mapping the display fields.");
                }
            }
        }

        return displayFieldListBuilder;
    }

    private void addToDisplayFieldListBuilder(AlertDisplayFormatter.AlertDisplayFieldListBuilder displayFieldListBuilder, String fieldName, String value) {
        ValidationUtils.checkNull(displayFieldListBuilder);

        // A null name or value drops the field silently, which keeps failed or empty conversions
        // off the display.
        if (fieldName == null || value == null) {
            return; // Suppress name and/or value
        }

        displayFieldListBuilder.add(fieldName, value);
    }

    /**
     * Getter failures return null, while a CustomDisplayField class that cannot be created
     * rethrows to the caller.
     */
    private <T extends EventPayload> String toFormattedValue(T eventPayload, Method method, DisplayFieldStringFormat customStringFormat, CustomDisplayField customDisplayField) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        ValidationUtils.checkAllNull(eventPayload, method);

        Class<?> returnTypeClass = method.getReturnType();
        ToDisplayString typeSpecificToDisplayString = typeToDisplayStringFunctions.get(returnTypeClass);

        Object value;

        try {
            value = method.invoke(eventPayload); // Get the field value from the payload using the specified getter method
        } catch (IllegalAccessException | InvocationTargetException e) {
            LOGGER.error("Failed to get value from payload object", e);
            return null;
        }

        if (customDisplayField != null) {
            Class<? extends ToDisplayString> customMethod = customDisplayField.value();

            ToDisplayString instance;

            try {
                // A fresh instance is made for each value with the no-arg constructor. A class
                // without one, such as DeviceSerialToDisplayString, fails with
                // NoSuchMethodException and can only be registered through Builder.
                instance = customMethod.getDeclaredConstructor().newInstance();
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
                LOGGER.error("Failed to instantiate class specified in CustomDisplayField", e);
                throw e;
            }

            // Its result is returned as is, even null, without falling through to the format or
            // type conversions.
            return instance.toDisplayString(value);
        }

        if (customStringFormat != null) { // Check for the availability of a custom String format
            try {
                // With both a format and a type conversion, the conversion runs first and its text
                // fills the pattern; for example, "%s ms" with text "12" gives "12 ms".
                if (typeSpecificToDisplayString != null) {
                    String stringValue = typeSpecificToDisplayString.toDisplayString(value);
                    return String.format(customStringFormat.value(), stringValue);
                }

                // Without a type conversion, the raw value is formatted, so a %.1f pattern works
                // on a Double getter. A mismatched pattern throws IllegalFormatException and
                // yields null.
                return String.format(customStringFormat.value(), value);
            } catch (IllegalFormatException e) {
                LOGGER.error("Illegal custom String format for the method: " + method.getDeclaringClass().getName() + "." + method.getName(), e);
                return null;
            }
        }

        if (typeSpecificToDisplayString != null) {
            return typeSpecificToDisplayString.toDisplayString(value);
        }

        // If all else fails, just set the value using the Object toString method.
        return value != null ? Objects.toString(value) : null; // Accept null value.
    }

    /**
     * Collects type-to-conversion pairs; build passes this builder to the mapper constructor,
     * which reads its map.
     */
    public static final class Builder {
        private final ImmutableMapBuilder<Class<?>, ToDisplayString> customDisplayStringMethods = new ImmutableMapBuilder<>();

        public Builder() {
        }

        public Builder addDisplayStringMethodForType(Class<?> type, ToDisplayString displayFunction) {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(displayFunction);
            customDisplayStringMethods.put(type, displayFunction);
            return this;
        }

        public AlertDtoToDisplayFieldMapper build() {
            return new AlertDtoToDisplayFieldMapper(this);
        }
    }
}
