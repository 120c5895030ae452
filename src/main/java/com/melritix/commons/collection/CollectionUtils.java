/*
 * Turns collections, arrays, pairs and iterators into this package's immutable list, set and map
 * types, and builds changed copies without touching the argument. Most builders fill a fresh
 * ArrayList, HashSet, LinkedHashSet, HashMap, LinkedHashMap or TreeMap, then return a shared empty
 * constant when the result is empty, or wrap the new backing collection. Where a collection is
 * only used for lookups, a non-Set argument is first copied into a HashSet so that each contains
 * call is a hash lookup. Later helpers cover sorted-list search, top-N selection, null-tolerant
 * max, min and sum, draining and chaining iterators with disposal of resource iterators, and
 * wrappers that run a guard, lock, or refuse changes.
 */
package com.melritix.commons.collection;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.OrderedPosition;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

/**
 * Static helpers for collections: conversions to the immutable collections of this package,
 * copy-on-change updates of immutable collections ({@code immutablePut}, {@code immutableAdd}, ...),
 * set algebra, and small iterator utilities.
 * <p>
 * The {@code immutableXxx} methods never change their argument; they return a new immutable
 * collection holding the change. Unless a method says otherwise, results keep the iteration order of
 * their (first) argument.
 */
public final class CollectionUtils {

    private CollectionUtils() {
        /* Prevent instantiation. */
    }

    // ----------------------------------------------------------------------
    // Empty and single-element collections
    // ----------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public static <E> ImmutableList<E> emptyImmutableList() {
        // The unchecked cast lets one shared constant serve every element type; this holds only
        // while that constant has no elements and cannot gain any.
        return (ImmutableList<E>) ImmutableListImpl.EMPTY;
    }

    /**
     * Same shared-constant cast as for lists, applied to the empty set.
     */
    @SuppressWarnings("unchecked")
    public static <E> ImmutableSet<E> emptyImmutableSet() {
        return (ImmutableSet<E>) ImmutableSetImpl.EMPTY;
    }

    /**
     * Same shared-constant cast, applied to the empty map for any key and value types.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> ImmutableMap<K, V> emptyImmutableMap() {
        return (ImmutableMap<K, V>) ImmutableMapImpl.EMPTY;
    }

    /**
     * Backed by a fresh ArrayList of capacity one; nothing here checks the element, so a null is
     * stored as given.
     */
    public static <E> ImmutableList<E> singletonImmutableList(final E element) {
        final ArrayList<E> list = new ArrayList<>(1);
        list.add(element);
        return new ImmutableListImpl<>(list);
    }

    /**
     * A new EmptyIterator is created on each call rather than shared.
     */
    public static <E> Iterator<E> emptyIterator() {
        return new EmptyIterator<>();
    }

    /**
     * A new EmptyResourceIterator is created on each call, so disposing one never affects another
     * caller's.
     */
    public static <E> ResourceIterator<E> emptyResourceIterator() {
        return new EmptyResourceIterator<>();
    }

    // ----------------------------------------------------------------------
    // Conversions to immutable collections
    // ----------------------------------------------------------------------

    /**
     * Returns the collection itself when it already is an {@link ImmutableList}, else a copy.
     */
    @SuppressWarnings("unchecked")
    public static <E> ImmutableList<E> toImmutableList(final Collection<? extends E> collection) {
        ValidationUtils.checkNull(collection);
        // An ImmutableList is handed back as the same object, so callers must not expect a
        // distinct instance.
        if (collection instanceof ImmutableList) {
            return (ImmutableList<E>) collection;
        }
        // The ArrayList copy constructor copies the element references, so later changes to the
        // source collection do not reach the result.
        return collection.isEmpty() ? emptyImmutableList() : new ImmutableListImpl<>(new ArrayList<>(collection));
    }

    public static <E> ImmutableList<E> toImmutableList(final Iterable<? extends E> iterable) {
        ValidationUtils.checkNull(iterable);
        // A Collection goes through the Collection overload so that an existing ImmutableList is
        // reused and the copy is sized at once; any other Iterable is drained through its
        // iterator.
        if (iterable instanceof Collection) {
            return toImmutableList((Collection<? extends E>) iterable);
        }
        return toImmutableList(iterable.iterator());
    }

    /**
     * Drains the iterator.
     */
    public static <E> ImmutableList<E> toImmutableList(final Iterator<? extends E> iterator) {
        ValidationUtils.checkNull(iterator);
        final ArrayList<E> list = new ArrayList<>();
        // forEachRemaining consumes what is left: an iterator that already returned 2 of 5
        // elements yields a list of the last 3 and ends exhausted.
        iterator.forEachRemaining(list::add);
        return list.isEmpty() ? emptyImmutableList() : new ImmutableListImpl<>(list);
    }

    @SafeVarargs
    public static <E> ImmutableList<E> toImmutableList(final E... elements) {
        ValidationUtils.checkNull(elements);
        // Arrays.asList is only a view of the array, so it is copied; without the copy, later
        // writes to the caller's array would show through the result.
        return elements.length == 0 ? emptyImmutableList() : new ImmutableListImpl<>(new ArrayList<>(Arrays.asList(elements)));
    }

    /**
     * Wraps the list without copying it. The caller must never change the list afterwards.
     */
    public static <E> ImmutableList<E> asImmutableList(final List<E> list) {
        ValidationUtils.checkNull(list);
        if (list instanceof ImmutableList) {
            return (ImmutableList<E>) list;
        }
        // The list becomes the backing store itself, so a change made through any other reference
        // to it appears in the result; unlike the copying converters, an empty list is wrapped
        // here rather than replaced by the shared empty constant.
        return new ImmutableListImpl<>(list);
    }

    /**
     * Returns the collection itself when it already is an {@link ImmutableSet}, else a copy with no
     * defined iteration order.
     */
    @SuppressWarnings("unchecked")
    public static <E> ImmutableSet<E> toImmutableSet(final Collection<? extends E> collection) {
        ValidationUtils.checkNull(collection);
        if (collection instanceof ImmutableSet) {
            return (ImmutableSet<E>) collection;
        }
        // The HashSet copy drops repeats: [a, b, a] becomes a set of two elements.
        return collection.isEmpty() ? emptyImmutableSet() : new ImmutableSetImpl<>(new HashSet<>(collection));
    }

    @SafeVarargs
    public static <E> ImmutableSet<E> toImmutableSet(final E... elements) {
        ValidationUtils.checkNull(elements);
        // Arrays.asList never gives an ImmutableSet, so the Collection overload always copies
        // here.
        return toImmutableSet(Arrays.asList(elements));
    }

    /**
     * Like {@link #toImmutableSet(Collection)}, but the copy keeps the iteration order of the
     * collection.
     */
    @SuppressWarnings("unchecked")
    public static <E> ImmutableSet<E> toOrderedImmutableSet(final Collection<? extends E> collection) {
        ValidationUtils.checkNull(collection);
        // An ImmutableSet is returned as it is, so the result then has whatever iteration order
        // that set already has.
        if (collection instanceof ImmutableSet) {
            return (ImmutableSet<E>) collection;
        }
        // LinkedHashSet keeps the first occurrence of each element: [b, a, b, c] becomes [b, a,
        // c].
        return collection.isEmpty() ? emptyImmutableSet() : new ImmutableSetImpl<>(new LinkedHashSet<>(collection));
    }

    @SafeVarargs
    public static <E> ImmutableSet<E> toOrderedImmutableSet(final E... elements) {
        ValidationUtils.checkNull(elements);
        // The fixed-size view from Arrays.asList is always copied by the Collection overload,
        // keeping the array order.
        return toOrderedImmutableSet(Arrays.asList(elements));
    }

    /**
     * Returns the map itself when it already is an {@link ImmutableMap}, else a copy with no defined
     * iteration order.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> ImmutableMap<K, V> toImmutableMap(final Map<? extends K, ? extends V> map) {
        ValidationUtils.checkNull(map);
        if (map instanceof ImmutableMap) {
            return (ImmutableMap<K, V>) map;
        }
        // HashMap copy: the result has no defined iteration order even when the source had one.
        return map.isEmpty() ? emptyImmutableMap() : new ImmutableMapImpl<>(new HashMap<>(map));
    }

    /**
     * Builds a map from key/value pairs; a later pair replaces an earlier one with the same key.
     */
    @SafeVarargs
    public static <K, V> ImmutableMap<K, V> toImmutableMap(final Pair<? extends K, ? extends V>... pairs) {
        ValidationUtils.checkNull(pairs);
        final Map<K, V> map = new HashMap<>();
        for (Pair<? extends K, ? extends V> pair : pairs) {
            // A null entry in the array makes pair.getFirst() throw a NullPointerException,
            // leaving no result.
            map.put(pair.getFirst(), pair.getSecond());
        }
        // The map is empty only when no pairs were given, which yields the shared empty constant.
        return map.isEmpty() ? emptyImmutableMap() : new ImmutableMapImpl<>(map);
    }

    /**
     * Builds a map from a collection of key/value pairs; a later pair replaces an earlier one with
     * the same key.
     */
    public static <K, V> ImmutableMap<K, V> toImmutableMap(final Collection<? extends Pair<? extends K, ? extends V>> pairs) {
        ValidationUtils.checkNull(pairs);
        final Map<K, V> map = new HashMap<>();
        for (Pair<? extends K, ? extends V> pair : pairs) {
            // A null pair in the collection throws a NullPointerException here, as in the array
            // overload.
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map.isEmpty() ? emptyImmutableMap() : new ImmutableMapImpl<>(map);
    }

    /**
     * Like {@link #toImmutableMap(Map)}, but the copy keeps the iteration order of the map.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> ImmutableMap<K, V> toOrderedImmutableMap(final Map<? extends K, ? extends V> map) {
        ValidationUtils.checkNull(map);
        if (map instanceof ImmutableMap) {
            return (ImmutableMap<K, V>) map;
        }
        // An ImmutableMap input is returned as is, keeping its own order; anything else is copied
        // into a LinkedHashMap in the source's iteration order.
        return map.isEmpty() ? emptyImmutableMap() : new ImmutableMapImpl<>(new LinkedHashMap<>(map));
    }

    /**
     * Builds a map from key/value pairs, in the order of the pairs; a later pair replaces the value
     * of an earlier one with the same key, keeping its position.
     */
    @SafeVarargs
    public static <K, V> ImmutableMap<K, V> toOrderedImmutableMap(final Pair<? extends K, ? extends V>... pairs) {
        ValidationUtils.checkNull(pairs);
        final Map<K, V> map = new LinkedHashMap<>();
        for (Pair<? extends K, ? extends V> pair : pairs) {
            // For (a,1), (b,2), (a,3) this gives {a=3, b=2}: LinkedHashMap.put on an existing key
            // keeps its first position.
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map.isEmpty() ? emptyImmutableMap() : new ImmutableMapImpl<>(map);
    }

    /**
     * Returns the map itself when it already is an {@link ImmutableSortedMap}, else a sorted copy
     * keeping the map's comparator, if it has one.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> ImmutableSortedMap<K, V> toImmutableSortedMap(final Map<K, ? extends V> map) {
        ValidationUtils.checkNull(map);
        // An ImmutableSortedMap is returned as is, with no copy.
        if (map instanceof ImmutableSortedMap) {
            return (ImmutableSortedMap<K, V>) map;
        }
        // A SortedMap passes on its comparator, which may be null for natural ordering; any other
        // map is sorted by natural ordering, so its keys must be Comparable or putAll throws a
        // ClassCastException.
        final TreeMap<K, V> copy = map instanceof SortedMap ? new TreeMap<>(((SortedMap<K, ? extends V>) map).comparator()) : new TreeMap<>();
        copy.putAll(map);
        // Unlike the other converters, an empty input still gets a new wrapper here rather than a
        // shared empty constant.
        return new ImmutableSortedMapImpl<>(copy);
    }

    public static <T, U> ImmutablePair<T, U> toImmutablePair(final Pair<? extends T, ? extends U> pair) {
        ValidationUtils.checkNull(pair);
        // An ImmutablePair is returned without copying; the unchecked cast only widens its type
        // parameters.
        if (pair instanceof ImmutablePair) {
            @SuppressWarnings("unchecked")
            final ImmutablePair<T, U> immutablePair = (ImmutablePair<T, U>) pair;
            return immutablePair;
        }
        // Both values are read now, and the new pair holds those references.
        return new ImmutablePair<>(pair.getFirst(), pair.getSecond());
    }

    public static <T, U> ImmutablePair<T, U> toImmutablePair(final T first, final U second) {
        return new ImmutablePair<>(first, second);
    }

    /**
     * Concatenates the collections, in argument order, into one immutable list.
     */
    @SafeVarargs
    public static <E> ImmutableList<E> concatenateToImmutableList(final Collection<? extends E>... collections) {
        ValidationUtils.checkNull(collections);
        final ArrayList<E> list = new ArrayList<>();
        for (Collection<? extends E> collection : collections) {
            // Elements keep argument order and repeats are kept: [1, 2] and [2, 3] give [1, 2, 2,
            // 3]; a null collection inside the array makes addAll throw a NullPointerException.
            list.addAll(collection);
        }
        return list.isEmpty() ? emptyImmutableList() : new ImmutableListImpl<>(list);
    }

    /**
     * Concatenates the collections, in iteration order, into one immutable list.
     */
    public static <E> ImmutableList<E> concatenateToImmutableList(final Collection<? extends Collection<? extends E>> collections) {
        ValidationUtils.checkNull(collections);
        final ArrayList<E> list = new ArrayList<>();
        for (Collection<? extends E> collection : collections) {
            // Same as the array overload: outer iteration order, then each collection's own order,
            // with repeats kept.
            list.addAll(collection);
        }
        return list.isEmpty() ? emptyImmutableList() : new ImmutableListImpl<>(list);
    }

    // ----------------------------------------------------------------------
    // Copy-on-change updates
    // ----------------------------------------------------------------------

    public static <K, V> ImmutableMap<K, V> immutablePut(final Map<? extends K, ? extends V> map, final K key, final V value) {
        ValidationUtils.checkNull(map);
        // The LinkedHashMap copy keeps the source order; put replaces a value in place or appends
        // a new key at the end, so {a=1, b=2} with (a,9) gives {a=9, b=2}, and with (c,3) gives
        // {a=1, b=2, c=3}.
        final Map<K, V> copy = new LinkedHashMap<>(map);
        copy.put(key, value);
        // The result always holds at least the put key, so no empty check is needed.
        return new ImmutableMapImpl<>(copy);
    }

    public static <K, V> ImmutableMap<K, V> immutablePutAll(final Map<? extends K, ? extends V> map, final Map<? extends K, ? extends V> entries) {
        ValidationUtils.checkAllNull(map, entries);
        final Map<K, V> copy = new LinkedHashMap<>(map);
        // Entries are applied in their iteration order, and on a shared key the value from entries
        // wins while the key keeps its place in map.
        copy.putAll(entries);
        return copy.isEmpty() ? emptyImmutableMap() : new ImmutableMapImpl<>(copy);
    }

    public static <K, V> ImmutableMap<K, V> immutablePutAll(final Map<? extends K, ? extends V> map,
                                                            final Collection<? extends Pair<? extends K, ? extends V>> pairs) {
        ValidationUtils.checkAllNull(map, pairs);
        final Map<K, V> copy = new LinkedHashMap<>(map);
        // Pairs are applied in collection order, so for a repeated key the last pair's value
        // stays, at the key's first position.
        for (Pair<? extends K, ? extends V> pair : pairs) {
            copy.put(pair.getFirst(), pair.getSecond());
        }
        return copy.isEmpty() ? emptyImmutableMap() : new ImmutableMapImpl<>(copy);
    }

    /**
     * Returns the map unchanged (as an immutable map) when it holds no such key.
     */
    public static <K, V> ImmutableMap<K, V> immutableRemove(final Map<K, V> map, final Object key) {
        ValidationUtils.checkNull(map);
        // With no such key nothing is copied when the map is already an ImmutableMap; other maps
        // are copied in order by toOrderedImmutableMap.
        if (!map.containsKey(key)) {
            return toOrderedImmutableMap(map);
        }
        final Map<K, V> copy = new LinkedHashMap<>(map);
        copy.remove(key);
        return copy.isEmpty() ? emptyImmutableMap() : new ImmutableMapImpl<>(copy);
    }

    public static <K, V> ImmutableMap<K, V> immutableRemoveAll(final Map<K, V> map, final Collection<?> keys) {
        ValidationUtils.checkAllNull(map, keys);
        final Map<K, V> copy = new LinkedHashMap<>(map);
        // Removing through keySet drops the matching entries from the copy; a non-Set key
        // collection is first put in a HashSet so the contains calls made during removal are hash
        // lookups instead of list scans.
        copy.keySet().removeAll(keys instanceof Set ? keys : new HashSet<>(keys));
        return copy.isEmpty() ? emptyImmutableMap() : new ImmutableMapImpl<>(copy);
    }

    /**
     * Moves the value of {@code oldKey} to {@code newKey}, at the position {@code oldKey} had. An
     * existing mapping of {@code newKey} is dropped. Without {@code oldKey} the map is returned
     * unchanged.
     */
    public static <K, V> ImmutableMap<K, V> immutableMove(final Map<K, V> map, final K oldKey, final K newKey) {
        ValidationUtils.checkNull(map);
        // With no oldKey the map goes through toOrderedImmutableMap, reusing an ImmutableMap as is
        // and copying any other map in order.
        if (!map.containsKey(oldKey)) {
            return toOrderedImmutableMap(map);
        }
        // Rebuilt in source order so the moved value takes oldKey's slot: {a=1, b=2, c=3} moved
        // from c to a gives {b=2, a=3}, since the old a entry is skipped and c's value is written
        // under a.
        final Map<K, V> copy = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // When oldKey equals newKey this branch takes the entry first, so the map comes back
            // unchanged in content and order.
            if (Objects.equals(entry.getKey(), oldKey)) {
                copy.put(newKey, entry.getValue());
            } else if (!Objects.equals(entry.getKey(), newKey)) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        // oldKey was present, so the copy holds at least one entry and needs no empty check.
        return new ImmutableMapImpl<>(copy);
    }

    public static <E> ImmutableList<E> immutableAdd(final List<? extends E> list, final E element) {
        ValidationUtils.checkNull(list);
        // Sized for one more element so the final add never grows the array.
        final ArrayList<E> copy = new ArrayList<>(list.size() + 1);
        copy.addAll(list);
        copy.add(element);
        return new ImmutableListImpl<>(copy);
    }

    public static <E> ImmutableList<E> immutableAdd(final List<? extends E> list, final int index, final E element) {
        ValidationUtils.checkNull(list);
        final ArrayList<E> copy = new ArrayList<>(list.size() + 1);
        copy.addAll(list);
        // index must lie in 0..size, or ArrayList.add throws IndexOutOfBoundsException; [a, b]
        // with index 1 and x gives [a, x, b].
        copy.add(index, element);
        return new ImmutableListImpl<>(copy);
    }

    public static <E> ImmutableSet<E> immutableAdd(final Set<? extends E> set, final E element) {
        ValidationUtils.checkNull(set);
        // The LinkedHashSet copy keeps order; adding an element already present changes nothing
        // but still returns a new set.
        final Set<E> copy = new LinkedHashSet<>(set);
        copy.add(element);
        return new ImmutableSetImpl<>(copy);
    }

    public static <E> ImmutableList<E> immutableAddAll(final List<? extends E> list, final Collection<? extends E> elements) {
        ValidationUtils.checkAllNull(list, elements);
        // Presized for both parts, so neither addAll grows the array.
        final ArrayList<E> copy = new ArrayList<>(list.size() + elements.size());
        copy.addAll(list);
        copy.addAll(elements);
        // Empty only when both inputs are empty, which yields the shared constant.
        return copy.isEmpty() ? emptyImmutableList() : new ImmutableListImpl<>(copy);
    }

    public static <E> ImmutableSet<E> immutableAddAll(final Set<? extends E> set, final Collection<? extends E> elements) {
        ValidationUtils.checkAllNull(set, elements);
        // Elements already in the set keep their place; new ones are appended in the order of
        // elements, repeats skipped.
        final Set<E> copy = new LinkedHashSet<>(set);
        copy.addAll(elements);
        return copy.isEmpty() ? emptyImmutableSet() : new ImmutableSetImpl<>(copy);
    }

    public static <E> ImmutableList<E> immutableSet(final List<? extends E> list, final int index, final E element) {
        ValidationUtils.checkNull(list);
        final ArrayList<E> copy = new ArrayList<>(list);
        // index must lie in 0..size-1, or ArrayList.set throws IndexOutOfBoundsException; an empty
        // list rejects every index.
        copy.set(index, element);
        return new ImmutableListImpl<>(copy);
    }

    public static <E> ImmutableList<E> immutableRemove(final List<? extends E> list, final int index) {
        ValidationUtils.checkNull(list);
        final ArrayList<E> copy = new ArrayList<>(list);
        // This int overload is chosen only for an int argument; passing an Integer object picks
        // the Object overload below and removes by equality instead.
        copy.remove(index);
        return copy.isEmpty() ? emptyImmutableList() : new ImmutableListImpl<>(copy);
    }

    /**
     * Removes the first occurrence of the element.
     */
    public static <E> ImmutableList<E> immutableRemove(final List<? extends E> list, final Object element) {
        ValidationUtils.checkNull(list);
        final ArrayList<E> copy = new ArrayList<>(list);
        // ArrayList.remove(Object) removes only the first element equal by equals; with no match
        // the result holds the same elements.
        copy.remove(element);
        return copy.isEmpty() ? emptyImmutableList() : new ImmutableListImpl<>(copy);
    }

    public static <E> ImmutableSet<E> immutableRemove(final Set<? extends E> set, final Object element) {
        ValidationUtils.checkNull(set);
        final Set<E> copy = new LinkedHashSet<>(set);
        // Removing an absent element still returns a new set with the same contents.
        copy.remove(element);
        return copy.isEmpty() ? emptyImmutableSet() : new ImmutableSetImpl<>(copy);
    }

    public static <E> ImmutableSet<E> immutableRemoveAll(final Set<? extends E> set, final Collection<?> elements) {
        ValidationUtils.checkAllNull(set, elements);
        final Set<E> copy = new LinkedHashSet<>(set);
        // As with map keys, a non-Set collection is put in a HashSet first so the removal's
        // contains checks are hash lookups.
        copy.removeAll(elements instanceof Set ? elements : new HashSet<>(elements));
        return copy.isEmpty() ? emptyImmutableSet() : new ImmutableSetImpl<>(copy);
    }

    public static <E> ImmutableList<E> immutableRemoveIf(final List<? extends E> list, final Predicate<? super E> filter) {
        ValidationUtils.checkAllNull(list, filter);
        final ArrayList<E> copy = new ArrayList<>(list);
        // The predicate runs on each element; an exception from it propagates and no result is
        // returned.
        copy.removeIf(filter);
        return copy.isEmpty() ? emptyImmutableList() : new ImmutableListImpl<>(copy);
    }

    public static <E> ImmutableSet<E> immutableRemoveIf(final Set<? extends E> set, final Predicate<? super E> filter) {
        ValidationUtils.checkAllNull(set, filter);
        final Set<E> copy = new LinkedHashSet<>(set);
        // The LinkedHashSet copy keeps the order of the remaining elements.
        copy.removeIf(filter);
        return copy.isEmpty() ? emptyImmutableSet() : new ImmutableSetImpl<>(copy);
    }

    /**
     * Moves the element at {@code fromIndex} so that it ends at {@code toIndex}.
     */
    public static <E> ImmutableList<E> immutableMove(final List<? extends E> list, final int fromIndex, final int toIndex) {
        ValidationUtils.checkNull(list);
        final ArrayList<E> copy = new ArrayList<>(list);
        // The removal happens first, so toIndex counts in the shortened list: [a, b, c, d] moved
        // from 0 to 2 gives [b, c, a, d], and toIndex must lie in 0..size-1.
        copy.add(toIndex, copy.remove(fromIndex));
        return new ImmutableListImpl<>(copy);
    }

    // ----------------------------------------------------------------------
    // Set algebra
    // ----------------------------------------------------------------------

    /**
     * The elements of {@code a} that are not in {@code b}.
     */
    public static <E> ImmutableSet<E> setDifference(final Collection<? extends E> a, final Collection<?> b) {
        // HashSet result, so repeats in a collapse and order is not kept.
        return difference(a, b, new HashSet<>());
    }

    /**
     * Like {@link #setDifference(Collection, Collection)}, in the iteration order of {@code a}.
     */
    public static <E> ImmutableSet<E> orderedSetDifference(final Collection<? extends E> a, final Collection<?> b) {
        // LinkedHashSet result keeps the first occurrence of each element of a, in a's order.
        return difference(a, b, new LinkedHashSet<>());
    }

    private static <E> ImmutableSet<E> difference(final Collection<? extends E> a, final Collection<?> b, final Set<E> result) {
        ValidationUtils.checkAllNull(a, b);
        // A Set b is used as is, so membership follows its own contains, which for a TreeSet means
        // its comparator rather than equals.
        final Collection<?> excluded = b instanceof Set ? b : new HashSet<>(b);
        // a = [3, 1, 3, 2] and b = [2] give {3, 1} in the ordered form: 3 is added once, 2 is
        // excluded.
        for (E element : a) {
            if (!excluded.contains(element)) {
                result.add(element);
            }
        }
        return result.isEmpty() ? emptyImmutableSet() : new ImmutableSetImpl<>(result);
    }

    /**
     * The elements found in every one of the collections; empty when none is given.
     */
    @SafeVarargs
    public static <E> ImmutableSet<E> setIntersection(final Collection<? extends E>... collections) {
        // HashSet result: no defined order.
        return intersection(collections, new HashSet<>());
    }

    /**
     * Like {@link #setIntersection(Collection[])}, in the iteration order of the first collection.
     */
    @SafeVarargs
    public static <E> ImmutableSet<E> orderedSetIntersection(final Collection<? extends E>... collections) {
        // LinkedHashSet result: order of the first collection, first occurrences only.
        return intersection(collections, new LinkedHashSet<>());
    }

    private static <E> ImmutableSet<E> intersection(final Collection<? extends E>[] collections, final Set<E> result) {
        ValidationUtils.checkNull(collections);
        if (collections.length == 0) {
            return emptyImmutableSet();
        }
        // Only the collections after the first are turned into Sets, since the first is only
        // iterated; with a single collection the list stays empty and every element passes.
        final List<Collection<?>> others = new ArrayList<>(collections.length - 1);
        for (int i = 1; i < collections.length; i++) {
            others.add(collections[i] instanceof Set ? collections[i] : new HashSet<>(collections[i]));
        }
        // [1, 2, 3], [3, 1] and [1, 3, 4] give {1, 3}: each element of the first collection must
        // be in all the others.
        for (E element : collections[0]) {
            if (containedInAll(others, element)) {
                result.add(element);
            }
        }
        return result.isEmpty() ? emptyImmutableSet() : new ImmutableSetImpl<>(result);
    }

    /**
     * Stops at the first collection that lacks the element; an empty list of collections accepts
     * every element.
     */
    private static boolean containedInAll(final List<Collection<?>> collections, final Object element) {
        for (Collection<?> collection : collections) {
            if (!collection.contains(element)) {
                return false;
            }
        }
        return true;
    }

    @SafeVarargs
    public static <E> ImmutableSet<E> setUnion(final Collection<? extends E>... collections) {
        // HashSet result; with no collections the shared empty set is returned.
        return union(collections, new HashSet<>());
    }

    /**
     * Like {@link #setUnion(Collection[])}, in argument order, then iteration order.
     */
    @SafeVarargs
    public static <E> ImmutableSet<E> orderedSetUnion(final Collection<? extends E>... collections) {
        return union(collections, new LinkedHashSet<>());
    }

    private static <E> ImmutableSet<E> union(final Collection<? extends E>[] collections, final Set<E> result) {
        ValidationUtils.checkNull(collections);
        for (Collection<? extends E> collection : collections) {
            // [1, 2] and [2, 3] give {1, 2, 3} in the ordered form, each element at its first
            // appearance; a null collection inside the array throws a NullPointerException.
            result.addAll(collection);
        }
        return result.isEmpty() ? emptyImmutableSet() : new ImmutableSetImpl<>(result);
    }

    /**
     * Whether some element is found in at least two of the collections. Repeats inside one
     * collection do not count.
     */
    public static boolean setIntersects(final Collection<? extends Collection<?>> collections) {
        ValidationUtils.checkNull(collections);
        // seen collects elements across all collections so far; a failed add means an earlier
        // collection already held the element.
        final Set<Object> seen = new HashSet<>();
        for (Collection<?> collection : collections) {
            // Each collection is deduplicated first, so [[1, 1], [2]] gives false while [[1, 2],
            // [2, 3]] gives true at the second 2.
            for (Object element : collection instanceof Set ? collection : new HashSet<>(collection)) {
                if (!seen.add(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether some element is found in at least two of the collections.
     */
    public static boolean setIntersects(final Collection<?>... collections) {
        ValidationUtils.checkNull(collections);
        // Arrays.asList wraps the array as a list so the Collection overload can be reused; no
        // arguments give false.
        return setIntersects(Arrays.asList(collections));
    }

    /**
     * Whether all the collections hold the same elements, ignoring order and repeats.
     */
    public static boolean setEquals(final Collection<?>... collections) {
        ValidationUtils.checkNull(collections);
        // With zero or one collection there is nothing to differ, so the result is true.
        if (collections.length < 2) {
            return true;
        }
        final Set<?> first = collections[0] instanceof Set ? (Set<?>) collections[0] : new HashSet<>(collections[0]);
        for (int i = 1; i < collections.length; i++) {
            final Set<?> other = collections[i] instanceof Set ? (Set<?>) collections[i] : new HashSet<>(collections[i]);
            // Equal sizes plus containsAll amount to set equality: {1, 2} against [2, 1, 1] gives
            // the sets {1, 2} and {1, 2}, so true.
            if (first.size() != other.size() || !first.containsAll(other)) {
                return false;
            }
        }
        return true;
    }

    public static boolean containsAny(final Collection<?> collection, final Collection<?> candidates) {
        ValidationUtils.checkAllNull(collection, candidates);
        // Each candidate costs one contains call on collection, which for a list is a linear scan;
        // no candidates give false.
        for (Object candidate : candidates) {
            if (collection.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------------
    // Lists
    // ----------------------------------------------------------------------

    /**
     * Whether the first elements of {@code list} are equal to the elements of {@code prefix}.
     */
    public static boolean startsWith(final List<?> list, final List<?> prefix) {
        ValidationUtils.checkAllNull(list, prefix);
        // A longer prefix can never match; an empty prefix always does, since an empty subList
        // equals an empty list.
        if (prefix.size() > list.size()) {
            return false;
        }
        return list.subList(0, prefix.size()).equals(prefix);
    }

    /**
     * The index at which {@code element} would go in the sorted list: after the elements comparing
     * lower or equal.
     */
    public static <E> int getInsertionIndex(final List<? extends E> list, final E element, final Comparator<? super E> comparator) {
        ValidationUtils.checkAllNull(list, comparator);
        int low = 0;
        int high = list.size();
        while (low < high) {
            // The unsigned shift halves low + high without going negative when the sum exceeds
            // Integer.MAX_VALUE.
            final int middle = (low + high) >>> 1;
            // Equal elements move low past them, giving the upper bound: for [1, 3, 3, 5] and 3,
            // the steps are middle 2 (3 <= 3, low 3), middle 3 (5 > 3, high 3), result 3.
            if (comparator.compare(list.get(middle), element) <= 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Binary search of a sorted list where {@code comparator} compares an element with the sought
     * key: negative when the element is lower, positive when higher.
     *
     * @return the index of a matching element, or {@code -(insertion point) - 1}, as
     * {@link Collections#binarySearch(List, Object, Comparator)} does
     */
    public static <E> int binarySearch(final List<? extends E> list, final ToIntFunction<? super E> comparator) {
        ValidationUtils.checkAllNull(list, comparator);
        int low = 0;
        // high is inclusive here, unlike getInsertionIndex; an empty list ends at once and returns
        // -1.
        int high = list.size() - 1;
        while (low <= high) {
            final int middle = (low + high) >>> 1;
            final int compare = comparator.applyAsInt(list.get(middle));
            if (compare < 0) {
                low = middle + 1;
            } else if (compare > 0) {
                high = middle - 1;
            } else {
                // With repeated matches, whichever the halving reaches first is returned, not
                // necessarily the first or last.
                return middle;
            }
        }
        // For [10, 20, 30] and key 25 with compare element minus 25: middle 1 (negative, low 2),
        // middle 2 (positive, high 1), result -(2 + 1) = -3, insertion point 2.
        return -(low + 1);
    }

    /**
     * Binary search of a list sorted by the keys that {@code keyExtractor} gives.
     */
    public static <E, K extends Comparable<? super K>> int binarySearch(final List<? extends E> list, final K key,
                                                                        final Function<? super E, ? extends K> keyExtractor) {
        ValidationUtils.checkAllNull(list, keyExtractor);
        // Comparing the element's key to the sought key gives negative for a lower element, as the
        // other overload expects; a null extracted key throws a NullPointerException here.
        return binarySearch(list, (E element) -> keyExtractor.apply(element).compareTo(key));
    }

    /**
     * The integers from {@code start} (inclusive) to {@code end} (exclusive).
     */
    public static List<Integer> getArithmeticSequenceList(final int start, final int end) {
        // Math.max keeps the capacity non-negative when end is below start, in which case the loop
        // adds nothing and the list is empty.
        final List<Integer> list = new ArrayList<>(Math.max(0, end - start));
        for (int i = start; i < end; i++) {
            list.add(i);
        }
        // The result is a read-only view, and only this method holds the backing list.
        return Collections.unmodifiableList(list);
    }

    /**
     * A list of {@code count} elements, each a new one from the supplier.
     */
    public static <E> List<E> generateList(final Supplier<? extends E> supplier, final int count) {
        ValidationUtils.checkNull(supplier);
        // A negative count makes the ArrayList constructor throw IllegalArgumentException; the
        // supplier is called exactly count times, in order.
        final List<E> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(supplier.get());
        }
        return list;
    }

    /**
     * The {@code count} greatest elements according to the comparator, greatest first.
     */
    public static <E> List<E> toTopList(final Collection<? extends E> collection, final int count, final Comparator<? super E> comparator) {
        ValidationUtils.checkAllNull(collection, comparator);
        // A non-positive count returns a new, empty, changeable list before any heap is built.
        if (count <= 0) {
            return new ArrayList<>();
        }
        // A min-heap of the best elements so far; its head is the weakest of them.
        final PriorityQueue<E> heap = new PriorityQueue<>(Math.min(count, Math.max(1, collection.size())), comparator);
        for (E element : collection) {
            if (heap.size() < count) {
                heap.add(element);
            } else if (comparator.compare(element, heap.peek()) > 0) {
                heap.poll();
                heap.add(element);
            }
        }
        final List<E> top = new ArrayList<>(heap);
        // Heap iteration order is not sorted, so the copy is sorted by the reversed comparator,
        // giving [7, 5] in the example; the list returned can be changed.
        top.sort(comparator.reversed());
        return top;
    }

    /**
     * Whether the function maps all elements to equal values; true for an empty collection.
     */
    public static <E> boolean allElementsEqualBy(final Collection<? extends E> collection, final Function<? super E, ?> function) {
        ValidationUtils.checkAllNull(collection, function);
        final Iterator<? extends E> iterator = collection.iterator();
        if (!iterator.hasNext()) {
            return true;
        }
        // The function is applied once per element, and Objects.equals lets null results compare
        // equal to each other.
        final Object first = function.apply(iterator.next());
        while (iterator.hasNext()) {
            // By length, ["ab", "cd", "e"] gives 2, 2, 1 and returns false at the third element
            // without checking further.
            if (!Objects.equals(first, function.apply(iterator.next()))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(final Collection<?> collection) {
        // A null collection counts as empty here rather than being validated.
        return collection != null && !collection.isEmpty();
    }

    // ----------------------------------------------------------------------
    // Nullable arithmetic
    // ----------------------------------------------------------------------

    /**
     * The greater value; a null value is ignored, and null is returned only if both are null.
     */
    public static <T extends Comparable<? super T>> T maxNullable(final T a, final T b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        } else {
            // On a tie a is returned, which matters when equal values are distinct objects.
            return a.compareTo(b) >= 0 ? a : b;
        }
    }

    @SafeVarargs
    public static <T extends Comparable<? super T>> T maxNullable(final T... values) {
        ValidationUtils.checkNull(values);
        T max = null;
        for (T value : values) {
            // Folds pairwise from null, so an empty array or one of only nulls gives null, and on
            // ties the earliest value is kept.
            max = maxNullable(max, value);
        }
        return max;
    }

    /**
     * The lower value; a null value is ignored, and null is returned only if both are null.
     */
    public static <T extends Comparable<? super T>> T minNullable(final T a, final T b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        } else {
            // On a tie a is returned.
            return a.compareTo(b) <= 0 ? a : b;
        }
    }

    /**
     * The sum of the values, as the given number type; a null value is ignored, and null is returned
     * only if both are null.
     */
    public static <T extends Number> T sumNullable(final Class<T> type, final T a, final T b) {
        ValidationUtils.checkNull(type);
        // type is only consulted when both values are present, so an unsupported type with one
        // null value returns the other without error.
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        final Number sum;
        // Each branch adds in the primitive of the requested type and boxes the sum to that type;
        // int addition wraps, so 2147483647 plus 1 gives -2147483648.
        if (type == Long.class) {
            sum = a.longValue() + b.longValue();
        } else if (type == Integer.class) {
            sum = a.intValue() + b.intValue();
        } else if (type == Double.class) {
            sum = a.doubleValue() + b.doubleValue();
        } else if (type == Float.class) {
            sum = a.floatValue() + b.floatValue();
        } else if (type == Short.class) {
            // The cast wraps short sums; the byte case works the same way, so 100 plus 100 as
            // bytes gives -56.
            sum = (short) (a.shortValue() + b.shortValue());
        } else if (type == Byte.class) {
            sum = (byte) (a.byteValue() + b.byteValue());
        } else {
            throw new IllegalArgumentException("unsupported number type: " + type.getName());
        }
        // The boxed sum's class equals type in every branch, so this cast cannot fail.
        return type.cast(sum);
    }

    // ----------------------------------------------------------------------
    // Iterators
    // ----------------------------------------------------------------------

    /**
     * Counts the remaining elements, draining the iterator.
     */
    public static int count(final Iterator<?> iterator) {
        ValidationUtils.checkNull(iterator);
        int count = 0;
        while (iterator.hasNext()) {
            // Returned elements are discarded; the iterator ends exhausted.
            iterator.next();
            count++;
        }
        return count;
    }

    /**
     * Drains the iterator into a new list, disposing it afterwards if it is a
     * {@link ResourceIterator}.
     */
    public static <E> List<E> iterateToList(final Iterator<? extends E> iterator) {
        // Disposal defaults to true, so the iterator is released once drained.
        return iterateToList(iterator, true);
    }

    /**
     * Drains the iterator into a new list.
     *
     * @param dispose whether a {@link ResourceIterator} is disposed afterwards, even on failure
     */
    public static <E> List<E> iterateToList(final Iterator<? extends E> iterator, final boolean dispose) {
        ValidationUtils.checkNull(iterator);
        try {
            final List<E> list = new ArrayList<>();
            iterator.forEachRemaining(list::add);
            return list;
        } finally {
            // The finally block also runs when forEachRemaining throws, releasing a
            // ResourceIterator on failure; with dispose false, releasing it stays the caller's
            // job.
            if (dispose && iterator instanceof ResourceIterator) {
                ((ResourceIterator<?>) iterator).dispose();
            }
        }
    }

    public static <E> List<E> iterateToList(final Iterable<? extends E> iterable) {
        ValidationUtils.checkNull(iterable);
        // The iterator is created here and reaches no other caller, so disposing it afterwards is
        // left to the one-argument overload.
        return iterateToList(iterable.iterator());
    }

    /**
     * Iterates the list from its last element to its first.
     */
    public static <E> Iterator<E> reverseIterator(final List<E> list) {
        ValidationUtils.checkNull(list);
        // Starting the list iterator after the last element lets hasPrevious and previous walk
        // backwards: [a, b, c] gives c, b, a.
        final ListIterator<E> listIterator = list.listIterator(list.size());
        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return listIterator.hasPrevious();
            }

            @Override
            public E next() {
                return listIterator.previous();
            }

            @Override
            public void remove() {
                // Removes the element last returned from the underlying list, so the list must
                // support removal through its ListIterator.
                listIterator.remove();
            }
        };
    }

    /**
     * Whether both iterators return equal elements in the same order and end together. Both are
     * drained as far as they were compared.
     */
    public static boolean orderedEquals(final Iterator<?> a, final Iterator<?> b) {
        ValidationUtils.checkAllNull(a, b);
        // The loop stops when either runs out: [1, 2] against [1, 2, 3] compares two pairs, then
        // finds b still has an element and returns false.
        while (a.hasNext() && b.hasNext()) {
            if (!Objects.equals(a.next(), b.next())) {
                return false;
            }
        }
        return !a.hasNext() && !b.hasNext();
    }

    /**
     * An iterator over the next {@code count} elements of the supplier.
     */
    public static <E> Iterator<E> asIterator(final Supplier<? extends E> supplier, final long count) {
        ValidationUtils.checkNull(supplier);
        return new Iterator<E>() {
            // A count of zero or less makes hasNext false from the start.
            private long remaining = count;

            @Override
            public boolean hasNext() {
                return remaining > 0;
            }

            @Override
            public E next() {
                if (remaining <= 0) {
                    throw new NoSuchElementException();
                }
                remaining--;
                // The supplier runs only when next is called, once per element.
                return supplier.get();
            }
        };
    }

    public static <S, E> Iterator<E> convert(final Iterator<S> iterator, final Function<? super S, ? extends E> conversionFunction) {
        ValidationUtils.checkAllNull(iterator, conversionFunction);
        return new ConvertingIterator<S, E>(iterator, conversionFunction::apply, false);
    }

    /**
     * A view of the iterable whose iterators convert the elements on the fly.
     */
    public static <S, E> Iterable<E> convert(final Iterable<S> iterable, final Function<? super S, ? extends E> conversionFunction) {
        ValidationUtils.checkAllNull(iterable, conversionFunction);
        // Each call to iterator() on the view asks the source for a new iterator, so the view can
        // be iterated as often as the source can.
        return () -> convert(iterable.iterator(), conversionFunction);
    }

    /**
     * Returns the elements of each iterator in turn. An iterator is disposed as soon as it is
     * exhausted; disposing the result disposes all that are left.
     */
    public static <E> ResourceIterator<E> concatenateResourceIterators(final List<? extends ResourceIterator<? extends E>> iterators) {
        ValidationUtils.checkNull(iterators);
        // The list of iterators is copied, so later changes to the caller's list do not change the
        // sequence; the iterators themselves are shared.
        final Iterator<? extends ResourceIterator<? extends E>> remaining = new ArrayList<>(iterators).iterator();
        return new AbstractResourceIterator<E>() {
            // Null before the first fetch and after the last iterator is exhausted.
            private ResourceIterator<? extends E> current;

            @Override
            protected ImmutableSingleton<E> fetchNext() {
                // Empty iterators are skipped: for [A empty, B holding x], A is disposed, B
                // becomes current and x is returned; the next call disposes B and, with none left,
                // returns null.
                while (current == null || !current.hasNext()) {
                    if (current != null) {
                        // An exhausted iterator is disposed before the next is taken, releasing
                        // its resources early.
                        current.dispose();
                    }
                    if (!remaining.hasNext()) {
                        // Clearing current stops dispose from disposing the last iterator a second
                        // time.
                        current = null;
                        return null;
                    }
                    current = remaining.next();
                }
                // The element is wrapped so that a null element is told apart from the null that
                // ends iteration.
                return ImmutableSingleton.makeSingleton(current.next());
            }

            @Override
            public void dispose() {
                try {
                    // The current iterator is disposed first, then every one never started.
                    if (current != null) {
                        current.dispose();
                        current = null;
                    }
                    while (remaining.hasNext()) {
                        remaining.next().dispose();
                    }
                } finally {
                    // The finally block runs the base disposal even when disposing one of the
                    // iterators throws.
                    super.dispose();
                }
            }
        };
    }

    // ----------------------------------------------------------------------
    // Wrappers
    // ----------------------------------------------------------------------

    /**
     * A view of the map that runs the guard before every operation on it and on its views.
     */
    public static <K, V> Map<K, V> asGuardedMap(final Map<K, V> map, final Runnable guard) {
        // An exception from the guard propagates before the map is touched, stopping that
        // operation.
        ValidationUtils.checkAllNull(map, guard);
        return new GuardedMap<>(map, guard);
    }

    /**
     * A view of the cache whose operations all synchronize on the returned object.
     */
    public static <K, V> CacheMap<K, V> synchronizedCacheMap(final CacheMap<K, V> cacheMap) {
        ValidationUtils.checkNull(cacheMap);
        return new SynchronizedCacheMap<>(cacheMap);
    }

    public static <E extends Comparable<E>> RangeSet<E> asUnmodifiableRangeSet(final RangeSet<E> rangeSet) {
        ValidationUtils.checkNull(rangeSet);
        return new UnmodifiableRangeSet<>(rangeSet);
    }

    public static <E> OrderedCollection<E> asUnmodifiableOrderedCollection(final OrderedCollection<E> collection) {
        ValidationUtils.checkNull(collection);
        return new UnmodifiableOrderedCollection<>(collection);
    }

    /**
     * Methods not overridden here, such as containsValue, putAll, keySet, values and isEmpty, are
     * inherited from AbstractMap and go through entrySet, put or size, so they run the guard too,
     * sometimes more than once per call.
     */
    private static final class GuardedMap<K, V> extends java.util.AbstractMap<K, V> {
        private final Map<K, V> map;
        private final Runnable guard;

        GuardedMap(final Map<K, V> map, final Runnable guard) {
            this.map = map;
            this.guard = guard;
        }

        @Override
        public int size() {
            guard.run();
            return map.size();
        }

        @Override
        public boolean containsKey(final Object key) {
            guard.run();
            return map.containsKey(key);
        }

        @Override
        public V get(final Object key) {
            guard.run();
            return map.get(key);
        }

        @Override
        public V put(final K key, final V value) {
            guard.run();
            return map.put(key, value);
        }

        @Override
        public V remove(final Object key) {
            guard.run();
            return map.remove(key);
        }

        @Override
        public void clear() {
            guard.run();
            map.clear();
        }

        @Override
        public Set<Entry<K, V>> entrySet() {
            guard.run();
            // The entry set is read once; its iterator and size run the guard again on each use.
            final Set<Entry<K, V>> entries = map.entrySet();
            return new java.util.AbstractSet<Entry<K, V>>() {
                @Override
                public Iterator<Entry<K, V>> iterator() {
                    guard.run();
                    final Iterator<Entry<K, V>> iterator = entries.iterator();
                    return new Iterator<Entry<K, V>>() {
                        @Override
                        public boolean hasNext() {
                            guard.run();
                            return iterator.hasNext();
                        }

                        @Override
                        public Entry<K, V> next() {
                            guard.run();
                            return iterator.next();
                        }

                        @Override
                        public void remove() {
                            guard.run();
                            // Removal goes to the backing map's entry iterator after the guard
                            // runs.
                            iterator.remove();
                        }
                    };
                }

                @Override
                public int size() {
                    guard.run();
                    return entries.size();
                }
            };
        }
    }

    /**
     * The lock is this wrapper's own monitor; calls made directly on the wrapped cache bypass it,
     * and inherited AbstractMap methods such as isEmpty lock through size or entrySet.
     */
    private static final class SynchronizedCacheMap<K, V> extends java.util.AbstractMap<K, V> implements CacheMap<K, V> {
        private final CacheMap<K, V> map;

        SynchronizedCacheMap(final CacheMap<K, V> map) {
            this.map = map;
        }

        @Override
        public synchronized void resize(final int newCapacity) {
            // Resizing runs under the same lock as reads and writes, so no other call through the
            // wrapper sees the cache mid-resize.
            map.resize(newCapacity);
        }

        @Override
        public synchronized int size() {
            return map.size();
        }

        @Override
        public synchronized boolean containsKey(final Object key) {
            return map.containsKey(key);
        }

        @Override
        public synchronized V get(final Object key) {
            return map.get(key);
        }

        @Override
        public synchronized V put(final K key, final V value) {
            return map.put(key, value);
        }

        @Override
        public synchronized V putIfAbsent(final K key, final V value) {
            return map.putIfAbsent(key, value);
        }

        /**
         * The mapping function runs while the lock is held, so other callers wait until it
         * returns; calling back into the wrapper from that function on the same thread works
         * because Java monitors are reentrant.
         */
        @Override
        public synchronized V computeIfAbsent(final K key, final Function<? super K, ? extends V> mappingFunction) {
            return map.computeIfAbsent(key, mappingFunction);
        }

        @Override
        public synchronized V merge(final K key, final V value, final BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
            // The remapping function also runs under the lock, making the read, combine and write
            // one step for other callers.
            return map.merge(key, value, remappingFunction);
        }

        @Override
        public synchronized V remove(final Object key) {
            return map.remove(key);
        }

        @Override
        public synchronized void clear() {
            map.clear();
        }

        /**
         * A snapshot, since iterating the live entries could not be kept under the lock.
         */
        @Override
        public synchronized Set<Entry<K, V>> entrySet() {
            // Each entry is copied into a SimpleImmutableEntry, so setValue on the result throws
            // UnsupportedOperationException and later cache changes are not seen; the
            // LinkedHashSet keeps the cache's entry order.
            final Set<Entry<K, V>> entries = new LinkedHashSet<>();
            for (Entry<K, V> entry : map.entrySet()) {
                entries.add(new SimpleImmutableEntry<>(entry));
            }
            return Collections.unmodifiableSet(entries);
        }
    }

    /**
     * Reads pass through to the wrapped set, so its later changes stay visible; add comes from
     * AbstractCollection, which throws UnsupportedOperationException, and inherited removal goes
     * through the wrapped iterator.
     */
    private static final class UnmodifiableRangeSet<E extends Comparable<E>> extends java.util.AbstractSet<E> implements RangeSet<E> {
        private final RangeSet<E> rangeSet;

        UnmodifiableRangeSet(final RangeSet<E> rangeSet) {
            this.rangeSet = rangeSet;
        }

        @Override
        public Iterator<E> iterator() {
            // Wrapping the iterator in UnmodifiableIterator covers the removal path that
            // AbstractSet's remove and removeAll use.
            return new UnmodifiableIterator<>(rangeSet.iterator());
        }

        @Override
        public int size() {
            return rangeSet.size();
        }

        @Override
        public boolean contains(final Object o) {
            return rangeSet.contains(o);
        }

        @Override
        public boolean addRange(final E start, final E end) {
            // Range changes are refused outright.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeRange(final Object start, final Object end) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsRange(final Object start, final Object end) {
            return rangeSet.containsRange(start, end);
        }

        @Override
        public boolean intersectsRange(final Object start, final Object end) {
            return rangeSet.intersectsRange(start, end);
        }

        @Override
        public int getRangeCount() {
            return rangeSet.getRangeCount();
        }

        @Override
        public Iterator<ImmutablePair<E, E>> rangeIterator() {
            // Range iteration is wrapped the same way as element iteration.
            return new UnmodifiableIterator<>(rangeSet.rangeIterator());
        }
    }

    /**
     * Every change method declared here throws UnsupportedOperationException, while reads,
     * positions and indexes come from the wrapped collection, so its later changes stay visible.
     */
    private static final class UnmodifiableOrderedCollection<E> extends java.util.AbstractCollection<E> implements OrderedCollection<E> {
        private final OrderedCollection<E> collection;

        UnmodifiableOrderedCollection(final OrderedCollection<E> collection) {
            this.collection = collection;
        }

        @Override
        public Iterator<E> iterator() {
            // Removal through the iterator would bypass the refusing methods, so the iterator is
            // wrapped too.
            return new UnmodifiableIterator<>(collection.iterator());
        }

        @Override
        public int size() {
            return collection.size();
        }

        @Override
        public boolean contains(final Object o) {
            return collection.contains(o);
        }

        @Override
        public void add(final int index, final E element) {
            // Each add overload, whatever its argument order or position type, is refused.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean add(final E element, final int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean add(final E element, final OrderedPosition position) {
            throw new UnsupportedOperationException();
        }

        @Override
        public E get(final int index) {
            return collection.get(index);
        }

        @Override
        public E remove(final int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void move(final int fromIndex, final int toIndex) {
            // Both move overloads are refused, by index and by position.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean move(final OrderedPosition fromPosition, final OrderedPosition toPosition) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int indexOf(final Object element) {
            return collection.indexOf(element);
        }

        @Override
        public int indexOf(final OrderedPosition position) {
            return collection.indexOf(position);
        }

        @Override
        public OrderedPosition positionAt(final int index) {
            // Positions are read from the wrapped collection.
            return collection.positionAt(index);
        }

        @Override
        public OrderedPosition positionOf(final E element) {
            return collection.positionOf(element);
        }
    }
}
