/*
 * Holds a parameterized type as an immutable value made of a raw type, an optional owner type and
 * a list of type arguments. Both constructors pass every part through convert, which rebuilds any
 * ParameterizedType from another implementation as this class. convert calls the copying
 * constructor, so nested arguments such as the inner List<Integer> in Map<String, List<Integer>>
 * are wrapped level by level. A parameterized type held inside a wildcard bound or a generic array
 * is kept as given. The accessors return the stored values, and getActualTypeArguments builds a
 * fresh array on each call.
 */
package com.melritix.commons.lang.reflect;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

/**
 * Immutable implementation of a parameterized type that makes
 * defensive copies of its mutable properties.
 */
public final class ParameterizedTypeImpl
    implements ParameterizedType
{
    private final Type rawType;
    private final Type ownerType;
    private final ImmutableList<Type> actualTypeArguments;

    /**
     * Constructs a parameterized type.
     */
    public ParameterizedTypeImpl(Type rawType, Type ownerType,
        Type... actualTypeArguments)
    {
        if (rawType == null) {
            throw new IllegalArgumentException("rawType is null");
        }

        this.rawType = convert(rawType);

        // The owner may be null, as for a top-level class; convert returns null unchanged, and
        // toString, equals and hashCode all accept a null owner.
        this.ownerType = convert(ownerType);

        for (int i = 0; i < actualTypeArguments.length; i++) {
            // Each argument is converted in place, so after the constructor returns the varargs
            // array passed in holds the converted types; a null element stays null.
            actualTypeArguments[i] = convert(actualTypeArguments[i]);
        }

        this.actualTypeArguments = CollectionUtils
            .toImmutableList(Arrays.asList(actualTypeArguments));
    }

    /**
     * Constructs a parameterized type based on an instance of {@link java.lang.reflect.ParameterizedType ParameterizedType}.
     */
    public ParameterizedTypeImpl(ParameterizedType type)
    {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        this.rawType = convert(type.getRawType());

        this.ownerType = convert(type.getOwnerType());

        Type[] actualTypeArguments = type.getActualTypeArguments();

        for (int i = 0; i < actualTypeArguments.length; i++) {
            actualTypeArguments[i] = convert(actualTypeArguments[i]);
        }

        this.actualTypeArguments = CollectionUtils
            .toImmutableList(Arrays.asList(actualTypeArguments));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getRawType()
    {
        return rawType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getOwnerType()
    {
        return ownerType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type[] getActualTypeArguments()
    {
        // A newly sized array is filled on every call, so a caller that changes the result does
        // not change this instance.
        return actualTypeArguments.toArray(new Type[actualTypeArguments.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("ParameterizedTypeImpl[");

        if (this.ownerType != null) {
            buf.append(this.ownerType.toString()).append('.');
        }

        buf.append(this.rawType.toString());

        // Arguments are joined with commas and no spaces; for raw type Map with no owner and
        // arguments String and Integer this gives ParameterizedTypeImpl[interface
        // java.util.Map<class java.lang.String,class java.lang.Integer>].
        if (!actualTypeArguments.isEmpty())
        {
            buf.append('<').append(actualTypeArguments.get(0));
            for (int i = 1; i < actualTypeArguments.size(); i++)
                buf.append(',').append(actualTypeArguments.get(i));
            buf.append('>');
        }

        buf.append(']');

        return buf.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ParameterizedType)) {
            return false;
        }

        ParameterizedType pt = (ParameterizedType) o;

        // Any ParameterizedType can compare equal, not only this class; the other type's argument
        // array is wrapped as a list so it can be compared with the stored list.
        return Objects.equals(this.rawType, pt.getRawType()) &&
            Objects.equals(this.ownerType, pt.getOwnerType()) &&
            Objects.equals(this.actualTypeArguments, Arrays.asList(pt.getActualTypeArguments()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(this.rawType) ^
            Objects.hashCode(this.ownerType) ^
            Objects.hashCode(this.actualTypeArguments);
    }

    private static Type convert(Type type)
    {
        // Only parameterized types from other implementations are wrapped; instances of this class
        // are returned as they are, which stops the wrapping from repeating, and classes, type
        // variables, wildcards, generic arrays and null pass through.
        if (type != null && type instanceof ParameterizedType && !(type instanceof ParameterizedTypeImpl)) {
            return new ParameterizedTypeImpl((ParameterizedType) type);
        } else {
            return type;
        }
    }
}
