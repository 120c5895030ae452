package com.melritix.commons.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

/**
 * A view of another map that converts the values on the fly. Lookups and removals go to the source
 * map; putting is not supported, since a converted value cannot be turned back.
 *
 * @param <K> the type of the keys
 * @param <S> the type of the source values
 * @param <E> the type of the converted values
 */
@NotThreadSafe
public final class ConvertingMap<K, S, E> extends AbstractMap<K, E> {

    private final Map<K, S> map;
    private final Function<? super S, ? extends E> conversionFunction;

    public static <K, S, E> ConvertingMap<K, S, E> makeMap(final Map<K, S> map, final Function<? super S, ? extends E> conversionFunction) {
        return new ConvertingMap<>(map, conversionFunction);
    }

    public ConvertingMap(final Map<K, S> map, final Function<? super S, ? extends E> conversionFunction) {
        if (map == null) {
            throw new IllegalArgumentException("map is null"); //NOI18N
        }
        if (conversionFunction == null) {
            throw new IllegalArgumentException("conversionFunction is null"); //NOI18N
        }
        this.map = map;
        this.conversionFunction = conversionFunction;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean containsKey(final Object key) {
        return map.containsKey(key);
    }

    /**
     * Converts the source value; an absent key gives null without calling the function.
     */
    @Override
    public E get(final Object key) {
        return map.containsKey(key) ? conversionFunction.apply(map.get(key)) : null;
    }

    @Override
    public E remove(final Object key) {
        if (!map.containsKey(key)) {
            return null;
        }
        return conversionFunction.apply(map.remove(key));
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<Entry<K, E>> entrySet() {
        final Set<Entry<K, S>> entries = map.entrySet();
        return new AbstractSet<Entry<K, E>>() {
            @Override
            public Iterator<Entry<K, E>> iterator() {
                // Removal goes through the source iterator.
                return new ConvertingIterator<Entry<K, S>, Entry<K, E>>(entries.iterator(),
                        entry -> new SimpleImmutableEntry<>(entry.getKey(), conversionFunction.apply(entry.getValue())));
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }
}
