/*
 * Collects option values per query-parameter type in lists that are created on first use, dropping
 * nulls, and hands back the stored list for a type. The unchecked casts hold because values only
 * enter through putValue, which stores a T under a QueryParameterType<T>.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParameterOptionsContainer
{
    private final Map<QueryParameterType<?>, List<Object>> parameterTypeToOptionsList = new HashMap<>();

    public <T> void putValue(final QueryParameterType<T> parameterType, final T value)
    {
        ValidationUtils.checkNull(parameterType);

        // Null values are skipped, so a type that was given only nulls never gets a list.
        if (value == null)
        {
            return;
        }

        final List<T> values = (List<T>) parameterTypeToOptionsList.computeIfAbsent(parameterType, (type) -> {
            return new ArrayList<>();
        });

        values.add(value);
    }

    public <T> void putValues(final QueryParameterType<T> parameterType, final T... values)
    {
        ValidationUtils.checkNull(parameterType);
        ValidationUtils.checkNull(values);

        for (final T value : values)
        {
            this.putValue(parameterType, value);
        }
    }

    public <T> void putValues(final QueryParameterType<T> parameterType, final Collection<T> values)
    {
        ValidationUtils.checkNull(parameterType);
        ValidationUtils.checkNull(values);

        for (final T value : values)
        {
            this.putValue(parameterType, value);
        }

    }

    public <T> List<T> getValues(final QueryParameterType<T> parameterType)
    {
        ValidationUtils.checkNull(parameterType);

        // Returns null for a type with no stored value. Otherwise it returns the live list itself,
        // so changes the caller makes to it show up here.
        return (List<T>) this.parameterTypeToOptionsList.get(parameterType);
    }
}
