/*
 * Static helpers for regions: string converters for region types and region ids, and a generic
 * routine that stacks a chain of elements from a leaf up to its root. The private constructor
 * stops the class from being instantiated.
 */
package com.melritix.lanet.commons.core.site.regions;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;

import java.util.Stack;
import java.util.UUID;
import java.util.function.Function;

public class RegionUtils {
    private RegionUtils() { }

    public static final UUID STUB_REGION_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * EnumStringer is created without a type argument and cast to Stringer<RegionType>, a raw-type
     * conversion that Java does not check at this point.
     */
    public static final Stringer<RegionType> REGION_TYPE_JSON_STRINGER = (Stringer) new EnumStringer(RegionType.class);

    public static final Stringer<UUID> REGION_ID_STRINGER = new Stringer<UUID>() {

        public Class<UUID> getType() {
            return UUID.class;
        }

        @Override
        public String toString(UUID uuid) {
            return uuid.toString();
        }

        @Override
        public UUID fromString(String s) throws ConversionException {
            // UUID.fromString reports malformed input with IllegalArgumentException. It is
            // rethrown here as the checked ConversionException, with the original exception kept
            // as the cause.
            try {
                return UUID.fromString(s);
            } catch (IllegalArgumentException e) {
                throw new ConversionException("Unable to convert string to UUID", e);
            }
        }
    };

    /**
     * Creates a stack of the given element and all of its ancestors, with the given element at the bottom.
     * Popping the stack therefore yields the root ancestor first.
     */
    public static <T, V> Stack<V> createAncestorStack(T element, Function<T, T> parentExtractor, Function<T, V> valueExtractor) {
        checkNull(element);
        checkNull(parentExtractor);
        checkNull(valueExtractor);

        Stack<V> elementStack = new Stack<>();
        elementStack.add(valueExtractor.apply(element));

        T parent = parentExtractor.apply(element);
        // Follows parentExtractor until it returns null, so the chain must end in null for the
        // loop to finish. For LONDON → UK → EUROPE, the stack holds LONDON, UK and EUROPE from
        // bottom to top.
        while (parent != null) {
            elementStack.add(valueExtractor.apply(parent));
            parent = parentExtractor.apply(parent);
        }
        return elementStack;
    }

    /**
     * Same as {@link #createAncestorStack(Object, Function, Function)}, stacking the elements themselves.
     */
    public static <T> Stack<T> createAncestorStack(T element, Function<T, T> parentExtractor) {
        // Delegates to the three-argument version, so the same null checks apply to element and
        // parentExtractor.
        return createAncestorStack(element, parentExtractor, Function.identity());
    }
}
