package com.melritix.commons.comparator;

import java.util.Comparator;

import net.jcip.annotations.Immutable;

@Immutable
public final class ComparableComparator<A extends Comparable<A>> implements Comparator<A>
{
    private final boolean allowNull;

    /**
     * Does not allow {@code null} values.
     */
    public ComparableComparator()
    {
        this(false);
    }

    public ComparableComparator(boolean allowNull)
    {
        this.allowNull = allowNull;
    }

    /**
     * @return the result of calling {@code compareTo} on the first argument passing in the
     * second
     */
    public int compare(A o1, A o2)
    {
        // Without allowNull, a null first argument makes compareTo throw NullPointerException, and
        // a null second argument is passed to compareTo as is.
        if (!allowNull)
        {
            return o1.compareTo(o2);
        }

        // Nulls sort before all non-null values.
        if (o1 == null) return (o2 == null ? 0 : -1);
        else if (o2 == null) return 1;

        return o1.compareTo(o2);
    }
}
