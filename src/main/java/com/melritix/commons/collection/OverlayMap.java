package com.melritix.commons.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

/**
 * A map layered over a base map that it never changes. Reads see the overlay's own entries first,
 * then the base entries that were neither replaced nor removed; puts and removals only change the
 * overlay. Base values can be passed through a wrapping function on the way out.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@NotThreadSafe
public final class OverlayMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> base;
    private final Function<? super V, ? extends V> wrappingFunction;
    /**
     * Whether a wrapped base value is kept in the overlay, so that later reads return the same
     * wrapper and changes made through it stay visible.
     */
    private final boolean keepWrappedValues;
    private final Map<K, V> overlay = new LinkedHashMap<>();
    /**
     * Base keys hidden by a removal.
     */
    private final Set<Object> removedKeys = new HashSet<>();

    /**
     * An overlay that returns base values as they are.
     */
    public OverlayMap(final Map<K, V> base) {
        this(base, Function.identity(), false);
    }

    /**
     * @param base the map below the overlay
     * @param wrappingFunction applied to each base value that is read
     * @param keepWrappedValues whether wrapped values are kept in the overlay
     */
    public OverlayMap(final Map<K, V> base, final Function<? super V, ? extends V> wrappingFunction, final boolean keepWrappedValues) {
        if (base == null) {
            throw new IllegalArgumentException("base is null"); //NOI18N
        }
        if (wrappingFunction == null) {
            throw new IllegalArgumentException("wrappingFunction is null"); //NOI18N
        }
        this.base = base;
        this.wrappingFunction = wrappingFunction;
        this.keepWrappedValues = keepWrappedValues;
    }

    private boolean inBase(final Object key) {
        return !removedKeys.contains(key) && base.containsKey(key);
    }

    @Override
    public boolean containsKey(final Object key) {
        return overlay.containsKey(key) || inBase(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(final Object key) {
        if (overlay.containsKey(key)) {
            return overlay.get(key);
        }
        if (!inBase(key)) {
            return null;
        }
        final V value = wrappingFunction.apply(base.get(key));
        if (keepWrappedValues) {
            overlay.put((K) key, value);
        }
        return value;
    }

    @Override
    public V put(final K key, final V value) {
        final V previous = get(key);
        overlay.put(key, value);
        return previous;
    }

    @Override
    public V remove(final Object key) {
        if (!containsKey(key)) {
            return null;
        }
        final V previous = get(key);
        overlay.remove(key);
        if (base.containsKey(key)) {
            removedKeys.add(key);
        }
        return previous;
    }

    @Override
    public void clear() {
        overlay.clear();
        removedKeys.addAll(base.keySet());
    }

    /**
     * Iterates a snapshot of the visible keys: the overlay's keys, then the remaining base keys.
     * Removal through the iterator removes from this map.
     */
    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                final Iterator<K> keys = visibleKeys().iterator();
                return new Iterator<Entry<K, V>>() {
                    private K last;
                    private boolean removable;

                    @Override
                    public boolean hasNext() {
                        return keys.hasNext();
                    }

                    @Override
                    public Entry<K, V> next() {
                        last = keys.next();
                        removable = true;
                        return new SimpleImmutableEntry<>(last, get(last));
                    }

                    @Override
                    public void remove() {
                        if (!removable) {
                            throw new IllegalStateException();
                        }
                        removable = false;
                        OverlayMap.this.remove(last);
                    }
                };
            }

            @Override
            public int size() {
                return visibleKeys().size();
            }
        };
    }

    private List<K> visibleKeys() {
        final List<K> keys = new ArrayList<>(overlay.keySet());
        for (K key : base.keySet()) {
            if (!overlay.containsKey(key) && !removedKeys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
