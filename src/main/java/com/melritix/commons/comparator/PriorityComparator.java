package com.melritix.commons.comparator;

import java.util.Comparator;

/**
 * A comparator that promotes or demotes a certain object and prioritizes it over all other
 * objects of the same type.
 */
public class PriorityComparator<T> implements Comparator<T>
{
    private Comparator<T> comparator;
    private T priority;
    private boolean least;

    /**
     * Create a new comparator with the priority object being the least. The object returned by
     * priority in the comparator will be the least regardless.
     * @param comparator the comparator to use
     * @param priority the object to prioritize
     * @throws IllegalArgumentException if comparator is null
     * @throws IllegalArgumentException if priority is null
     */
    public PriorityComparator(Comparator<T> comparator, T priority)
    {
        this(comparator, priority, true);
    }

    /**
     * Create a new comparator with the priority object being the least or greatest. The object
     * returned by priority in the comparator will be least or greatest depending on the given
     * least flag.
     * @param comparator the comparator to use
     * @param priority the object to prioritize
     * @param least whether to prioritize the object as least or greatest
     * @throws IllegalArgumentException if comparator is null
     * @throws IllegalArgumentException if priority is null
     */
    public PriorityComparator(Comparator<T> comparator, T priority, boolean least)
    {
        if (comparator == null) throw new IllegalArgumentException("comparator is null");
        if (priority == null) throw new IllegalArgumentException("priority is null");

        this.comparator = comparator;
        this.priority = priority;
        this.least = least;
    }

    public int compare(T o1, T o2)
    {
        // The priority check runs before the delegate, so the delegate never sees an element equal
        // to priority. Matching uses equals, so all such elements group together at the end that
        // least selects.
        if (priority.equals(o1))
        {
            // Two priority elements compare as 0 whatever the delegate would say.
            return priority.equals(o2) ? 0 : (least ? -1 : 1);
        }
        else if (priority.equals(o2))
        {
            return least ? 1 : -1;
        }
        return comparator.compare(o1, o2);
    }
}
