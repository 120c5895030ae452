/*
 * Converts a Class to its name and back, loading the name through the class loader supplied at
 * construction.
 */
package com.melritix.commons.text.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ClassStringer implements Stringer<Class> {

    private final ClassLoader classLoader;

    public ClassStringer(ClassLoader classLoader) {
        if (classLoader == null) {
            throw new IllegalArgumentException("classLoader is null");
        }
        this.classLoader = classLoader;
    }

    @Override
    public Class<Class> getType() {
        return Class.class;
    }

    @Override
    public String toString(Class type) {
        // getName gives names such as "java.lang.String" or "[I", which is the form Class.forName
        // reads back.
        return type.getName();
    }

    @Override
    public Class<?> fromString(String s) throws ConversionException {
        try {
            // The true argument initializes the class as it loads, which runs its static
            // initializers. Any failure, such as an unknown or null name, is wrapped in a
            // ConversionException with an empty message.
            return Class.forName(s, true, classLoader);
        } catch (Exception e) {
            throw new ConversionException("", e);
        }
    }
}
