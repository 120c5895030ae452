package com.melritix.commons.util;

import com.melritix.commons.validator.Validator;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A utility class to support method argument validation.
 */
public final class ValidationUtils {

    private static final String NULL_ARGUMENTS =
            "Null arguments are not allowed.";
    private static final String EMPTY_STRING_ARGUMENT =
            "Empty strings are not allowed";
    private static final String NEGATIVE_ARGUMENT =
            "The number cannot be negative: ";
    private static final String EMPTY_COLLECTION_ARGUMENT =
            "Empty collection is not allowed.";
    private static final String EMPTY_MAP_ARGUMENT =
            "Empty map is not allowed.";

    private ValidationUtils() {
    }

    public static void checkNegative(int number) {
        // Widens to long so int and long inputs produce the same message.
        checkNegative(Long.valueOf(number).longValue());
    }

    /**
     * Checks a number. If it is negative
     * throws an {@link IllegalArgumentException}
     * with a message similar to
     * "The number cannot be negative: -1"
     *
     * @param number The number to be tested.
     */
    public static void checkNegative(long number) {
        if (number < 0) {
            throw new IllegalArgumentException(NEGATIVE_ARGUMENT + number);
        }
    }

    /**
     * Checks a number. If it is negative
     * throws an {@link IllegalArgumentException}
     *
     * @param number
     */
    public static void checkNegative(float number) {
        // NaN and -0.0f both pass, since neither compares below 0.
        if (number < 0) {
            throw new IllegalArgumentException(NEGATIVE_ARGUMENT + number);
        }
    }

    /**
     * Checks if the object is null.
     * If it is, throws an {@link IllegalArgumentException}.
     * <p>
     * The exception message is
     * defined in {@link #NULL_ARGUMENTS} constant.
     *
     * @param object
     */
    public static void checkNull(Object object) {
        checkNull(object, NULL_ARGUMENTS);
    }

    /**
     * Checks if any of the input objects is null.
     * If any input object is null, throws an {@link IllegalArgumentException}.
     * <p>
     * The exception message is
     * defined in {@link #NULL_ARGUMENTS} constant.
     *
     * @param objects Objects to check.
     */
    public static void checkAllNull(Object... objects) {
        // Reports the first null only, for example "Null arguments are not allowed. at index 1". A
        // null array itself throws NullPointerException here.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                throw new IllegalArgumentException(NULL_ARGUMENTS + " at index " + i);
            }
        }
    }

    /**
     * Checks if the object is null.
     * If it is, throws an {@link IllegalArgumentException}.
     *
     * @param object
     * @param msg    the exception message
     */
    public static void checkNull(Object object, String msg) {
        if (object == null) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Checks if all of the input objects are non-null.
     * If any input object is null, returns false. Otherwise, returns true.
     *
     * @param objects Objects to check.
     */
    public static boolean isAllNonNull(Object... objects) {
        // No arguments gives true.
        return Arrays.stream(objects).noneMatch(Objects::isNull);
    }

    /**
     * Checks if the object is of the given type.
     * If is not, throws an {@link IllegalArgumentException}.
     *
     * @param type
     * @param object
     */
    public static void checkType(Class<?> type, Object object) {
        // A null object is never an instance, so null fails with the type message.
        if (!type.isInstance(object)) {
            throw new IllegalArgumentException("The method accepts only a: " + type.getName());
        }
    }

    /**
     * Checks if the string is null or empty.
     * If it is, throws an {@link IllegalArgumentException}.
     * <p>
     * The exception message is
     * defined in {@link #EMPTY_STRING_ARGUMENT} constant.
     *
     * @param string
     */
    public static void checkEmptyString(String string) {
        checkNull(string);
        // Only "" is rejected; whitespace-only strings pass.
        if ("".equals(string)) {
            throw new IllegalArgumentException(EMPTY_STRING_ARGUMENT);
        }
    }

    /**
     * Checks if the string is null or empty.
     * If it is, throws an {@link IllegalArgumentException}.
     *
     * @param string The string to check
     * @param msg    the exception message
     */
    public static void checkEmptyString(String string, String msg) {
        checkNull(string, msg);
        if ("".equals(string)) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Checks if the collection is null or empty.
     * If it is, throws an {@link IllegalArgumentException}.
     * <p>
     * The exception message is defined in {@link
     * #EMPTY_COLLECTION_ARGUMENT} constant.
     *
     * @param col The collection to check
     */
    public static void checkEmptyCollection(Collection<?> col) {
        checkNull(col);
        if (col.isEmpty()) {
            throw new IllegalArgumentException(EMPTY_COLLECTION_ARGUMENT);
        }
    }

    /**
     * Checks if the collection is null or empty.
     * If it is, throws an {@link IllegalArgumentException}.
     *
     * @param col
     * @param msg the exception message
     */
    public static void checkEmptyCollection(Collection<?> col, String msg) {
        checkNull(col, msg);
        if (col.isEmpty()) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Checks if the map is null or empty.
     * If it is, throws an {@link IllegalArgumentException}.
     * <p>
     * The exception message is defined in {@link
     * #EMPTY_MAP_ARGUMENT} constant.
     *
     * @param map
     */
    public static void checkEmptyMap(Map<?, ?> map) {
        checkNull(map);
        if (map.isEmpty()) {
            throw new IllegalArgumentException(EMPTY_MAP_ARGUMENT);
        }
    }

    /**
     * The validator must be non-null. A null paramValue is handed to the validator, which decides.
     */
    public static <T> void validateParam(String paramName, T paramValue, Validator<T> validator)
            throws IllegalArgumentException {
        if (!validator.validate(paramValue)) {
            throw new IllegalArgumentException("not a valid " + paramName + ": "
                    + paramValue + " (according to validator: " + validator + ")");
        }
    }

    public static <T> void requireEquals(String paramName, T expected, T param) {
        checkNull(paramName);
        // Objects.equals treats two nulls as equal, so a null param passes when expected is null.
        if (!Objects.equals(expected, param)) {
            throw new IllegalArgumentException(String.format("%s (%s) must be equal to %s",
                    paramName, String.valueOf(param), String.valueOf(expected)));
        }
    }

    /**
     * The expected collection must be non-empty. The message lists every allowed value.
     */
    public static <T> void requireContains(String paramName, Collection<T> expected, T param) {
        checkNull(paramName);
        checkEmptyCollection(expected);
        if (!expected.contains(param)) {
            throw new IllegalArgumentException(String.format("%s (%s) must be equal to one of the following: %s",
                    paramName, String.valueOf(param), expected.stream().map(String::valueOf).collect(Collectors.joining(", "))));
        }
    }

    /**
     * Uses equals and hashCode and stops at the first repeat. One null element is allowed, but a
     * second null counts as a duplicate.
     */
    public static <T> void checkNoDuplicates(Collection<T> collection) {
        checkNull(collection);
        Set<T> duplicateCheckSet = new HashSet<>();
        for (T element : collection) {
            if (!duplicateCheckSet.add(element)) {
                throw new IllegalArgumentException("Found duplicate element: " + element);
            }
        }
    }

    public static void validateSimpleResourceName(final String s, final String label) throws IllegalArgumentException {
        checkNull(s);
        checkNull(label);
        // Only the empty string and "-" are rejected; whitespace and other characters pass.
        if (s.isEmpty() || s.equals("-")) {
            throw new IllegalArgumentException(String.format("not a valid %s: \"%s\"", label, s));
        }
    }
}
