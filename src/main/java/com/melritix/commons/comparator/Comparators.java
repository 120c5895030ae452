package com.melritix.commons.comparator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public final class Comparators
{
    /**
     * Shared instances with no state. They throw NullPointerException when either argument is
     * null.
     */
    private static final Comparator<Integer> INTEGER_COMPARATOR = createIntegerComparator();
    private static final Comparator<Long> LONG_COMPARATOR = createLongComparator();

    private Comparators()
    {
    }

    public static Comparator<Integer> getIntegerComparator()
    {
        return INTEGER_COMPARATOR;
    }

    public static Comparator<Long> getLongComparator()
    {
        return LONG_COMPARATOR;
    }

    /**
     * Composes the specified {@code comparators} into a composite comparator. During the
     * comparison, only the first comparator is always used, unless it returns zero, in which
     * case the second comparator is used, and so on.
     * @throws IllegalArgumentException if {@code comparators} is {@code null}
     */
    public static <T> Comparator<T> getCompositeComparator(Comparator<? super T>... comparators)
    {
        // Arrays.asList is a view of the varargs array, so changing that array later changes this
        // comparator's order.
        return Comparators.<T>getCompositeComparator(Arrays.asList(comparators));
    }

    /**
     * Composes the specified {@code comparators} into a composite comparator. During the
     * comparison, only the first comparator is always used, unless it returns zero, in which
     * case the second comparator is used, and so on.
     * @throws IllegalArgumentException if {@code comparators} is {@code null}
     */
    public static <T> Comparator<T> getCompositeComparator(final List<? extends Comparator<? super T>> comparators)
    {
        if (comparators == null) throw new IllegalArgumentException("comparators is null");

        // The list is read on every comparison and is not copied, so changes made to it after this
        // call change the ordering.
        return new Comparator<T>()
        {
            public int compare(T o1, T o2)
            {
                // An empty list leaves this at 0, so every pair compares equal.
                int compare = 0;
                for (Comparator<? super T> comparator : comparators)
                {
                    compare = comparator.compare(o1, o2);
                    // Exit at the first non-zero compare.  Otherwise keep iterating.
                    if (compare != 0) break;
                }
                return compare;
            }
        };
    }

    /**
     * <p>Constructs a new comparator that compares values in a different domain according to a
     * given comparator by mapping them first via a function.</p>
     * <p>An example: suppose we have a <code>Person</code> comparator, and an
     * <code>Attendee</code> bean that holds a <code>Person</code>.  We can sort
     * <code>Attendee</code>s by extracting the <code>Person</code> and comparing
     * using the existing <code>Person</code> comparator:</p>
     * <pre>
     *   Comparator&lt;Person&gt; personComparator = new Comparator&lt;Person&gt;() { ... compare Persons ... };
     *   Function&lt;Attendee, Person&gt; attendeeToPerson = new Function&lt;Attendee, Person&gt;() {
     *       public Person apply(Attendee attendee) {
     *           return attendee.getPerson();
     *       }
     *   };
     *   Comparator&lt;Attendee&gt; attendeeComparator = lift(personComparator, attendeeToPerson);
     * </pre>
     * @param comparator compares values of type {@code T}.
     * @param f converts a value of type {@code U} to type {@code T}.
     * @return comparator for the {@code U} type.
     */
    public static <T, U> Comparator<U> lift(final Comparator<T> comparator, final Function<U, T> f)
    {
        return new Comparator<U>()
        {
            public int compare(U o1, U o2)
            {
                // f runs on both arguments for every comparison, so a sort calls it many times per
                // element. It must give consistent results for the ordering to hold.
                return comparator.compare(f.apply(o1), f.apply(o2));
            }
        };
    }

    /**
     * Constructs a reverse comparator over the given underlying comparator.
     * See {@link Collections#reverseOrder(java.util.Comparator)}.
     */
    public static <T> Comparator<T> getReverseComparator(Comparator<T> comparator)
    {
        // Given a null comparator, reverseOrder reverses the natural ordering.
        return Collections.reverseOrder(comparator);
    }

    private static Comparator<Integer> createIntegerComparator()
    {
        return new Comparator<Integer>()
        {
            public int compare(Integer o1, Integer o2)
            {
                return o1.compareTo(o2);
            }
        };
    }

    private static Comparator<Long> createLongComparator()
    {
        return new Comparator<Long>()
        {
            public int compare(Long o1, Long o2)
            {
                return o1.compareTo(o2);
            }
        };
    }

}
