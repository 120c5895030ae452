/*
 * Keeps an array-backed list whose leading elements can be frozen: publish() records the current
 * size, after which no index below it can be set, inserted at or removed. The array and size are
 * stored together in an AtomicStampedReference, the size as stamp, so getPublishedSnapshot reads
 * them as one pair and shows only that prefix. Edits at or past the published size work as in an
 * ordinary array list, and growth copies into a new array.
 */
package com.melritix.commons.collection;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.atomic.AtomicStampedReference;

public final class PublishingArrayList<E> extends AbstractList<E> implements RandomAccess {

    private static final int DEFAULT_INITIAL_CAPACITY = 10;

    private int size;
    /**
     * Indexes below this are frozen; set, add and remove reject them with
     * UnsupportedOperationException.
     */
    private int publishedSize;
    private Object[] elements;
    /**
     * Array and size as last published; the stamp holds the size.
     */
    private final AtomicStampedReference<Object[]> publishedElements;

    public PublishingArrayList() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    public PublishingArrayList(Collection<? extends E> c) {
        super();
        if (c == null) {
            throw new IllegalArgumentException("c is null");
        }
        elements = new Object[c.size()];
        addAll(c);
        // Created after filling, with stamp 0, so a new list has an empty snapshot until publish
        // is called.
        publishedElements = new AtomicStampedReference<>(elements, 0);
    }

    public PublishingArrayList(int initialCapacity) {
        super();
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("initialCapacity is negative");
        }
        elements = new Object[initialCapacity];
        publishedElements = new AtomicStampedReference<>(elements, 0);
    }

    public void publish() {
        publishedSize = size;
        publishedElements.set(elements, size);
    }

    public ImmutableList<E> getPublishedSnapshot() {
        int[] sizeHolder = new int[1];
        Object[] elements = publishedElements.get(sizeHolder);
        int size = sizeHolder[0];
        @SuppressWarnings("unchecked")
        List<E> list = (List<E>) Arrays.asList(elements);
        // The array may be longer than the published size, holding spare capacity or later
        // appends, so the view is cut to the stamp. Example: array length 15, stamp 10 gives
        // elements 0 to 9.
        if (list.size() > size) {
            list = list.subList(0, size);
        }
        return CollectionUtils.asImmutableList(list);
    }

    @Override
    public int size() {
        return size;
    }

    public int publishedSize() {
        return publishedSize;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("index < 0; was " + index);
        }
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format("index >= size (%s >= %s)", index, size));
        }
        return (E) elements[index];
    }

    @SuppressWarnings("unchecked")
    @Override
    public E set(int index, E element) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("index < 0; was " + index);
        }
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format("index >= size (%s >= %s)", index, size));
        }
        if (index < publishedSize) {
            throw new UnsupportedOperationException("can't modify published data");
        }
        E oldElement = (E) elements[index];
        elements[index] = element;
        return oldElement;
    }

    @Override
    public boolean add(E element) {
        add(size, element);
        return true;
    }

    @Override
    public void add(int index, E element) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("index < 0; was " + index);
        }
        if (index > size) {
            throw new IndexOutOfBoundsException(String.format("index > size (%s > %s)", index, size));
        }
        // Insertion at publishedSize itself is allowed: the shift moves only elements at or after
        // index, so the published prefix stays unchanged.
        if (index < publishedSize) {
            throw new UnsupportedOperationException("can't modify published data");
        }
        modCount++;
        ensureCapacity(size + 1);
        System.arraycopy(elements, index, elements, index + 1, size - index);
        elements[index] = element;
        size++;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E remove(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("index < 0; was " + index);
        }
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format("index >= size (%s >= %s)", index, size));
        }
        if (index < publishedSize) {
            throw new UnsupportedOperationException("can't modify published data");
        }
        modCount++;
        E oldElement = (E) elements[index];
        size--;
        System.arraycopy(elements, index + 1, elements, index, size - index);
        // Clears the vacated last slot, which still held a copy of the shifted tail element.
        elements[size] = null;
        return oldElement;
    }

    private void ensureCapacity(int capacity) {
        int oldCapacity = elements.length;
        if (capacity > oldCapacity) {
            // Grows by half, so 10 becomes 15; from 0 or 1 the half-step adds nothing, so the
            // needed capacity is used instead.
            int newCapacity = oldCapacity + (oldCapacity >> 1);
            if (newCapacity < capacity) {
                newCapacity = capacity;
            }
            elements = Arrays.copyOf(elements, newCapacity);
        }
    }

}
