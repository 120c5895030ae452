/*
 * Stores a set of ints as a sorted list of inclusive (first, second) pairs, so a long run of
 * consecutive values costs one list entry. The add and remove methods find positions with a binary
 * search over that list, using a comparator that places a single int before, inside or after a
 * pair. They then split, merge or insert pairs so the pairs stay ordered, non-overlapping and
 * separated by at least one missing value, and they adjust a running element count alongside.
 * Element-wise Set operations and the range operations of RangeSet both act on this one list, and
 * bulk add or remove with another RangeSet goes range by range instead of element by element.
 */
package com.melritix.commons.collection;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * This class does not know how to handle numbers > Integer.MAX_VALUE
 */
@NotThreadSafe
public class IntRangeSet extends AbstractSet<Integer> implements RangeSet<Integer>, Serializable {

    // Compares an Integer with a range: 0 if inside, -1 if before, 1 if after
    private static final Comparator INT_INT_RANGE_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof Integer) {
                Integer i = (Integer) o1;
                ImmutablePair<Integer, Integer> pair = (ImmutablePair<Integer, Integer>) o2;
                // For pair (5, 8): 4 gives -1, 5 through 8 give 0, 9 gives 1.
                return i < pair.getFirst() ? -1 : i > pair.getSecond() ? 1 : 0;
            } else {
                // Reached when the pair is the first argument; negating the swapped result keeps
                // the ordering consistent whichever order the search passes its arguments.
                return -compare(o2, o1);
            }
        }
    };

    /**
     * Pairs are sorted ascending, disjoint and never adjacent, because add and addRange merge any
     * pair that would touch a neighbour; so any contiguous block of members lies inside one pair.
     */
    private List<ImmutablePair<Integer, Integer>> ranges = new ArrayList<ImmutablePair<Integer, Integer>>();
    /**
     * Count of integers across all pairs, kept in step by each mutator so size() need not sum the
     * pairs.
     */
    private int size;

    public IntRangeSet() {
    }

    public IntRangeSet(Collection<Integer> c) {
        super();
        // Goes through addAll, so a RangeSet source is copied pair by pair.
        addAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Integer> c) {
        // Another RangeSet is merged one range at a time through addRange, costing one search per
        // range rather than one per element; the result is true if any range added a value.
        if (c instanceof RangeSet) {
            boolean changed = false;
            RangeSet<Integer> s = (RangeSet<Integer>) c;
            Iterator<ImmutablePair<Integer, Integer>> i = s.rangeIterator();
            while (i.hasNext()) {
                ImmutablePair<Integer, Integer> range = i.next();
                changed |= addRange(range.getFirst(), range.getSecond());
            }
            return changed;
        } else {
            // Other collections fall back to the inherited loop, which calls add for each element.
            return super.addAll(c);
        }
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        if (c instanceof RangeSet) {
            boolean changed = false;
            RangeSet<?> s = (RangeSet<?>) c;
            Iterator<? extends ImmutablePair<?, ?>> i = s.rangeIterator();
            while (i.hasNext()) {
                ImmutablePair<?, ?> range = i.next();
                Object from = range.getFirst();
                Object to = range.getSecond();
                // A range whose endpoints are not both Integer cannot overlap int members, so it
                // is skipped.
                if (from instanceof Integer && to instanceof Integer) {
                    changed |= removeRange((Integer) from, (Integer) to);
                }
            }
            return changed;
        } else {
            return super.removeAll(c);
        }
    }

    @Override
    public void clear() {
        // The count and the pairs are reset together so size stays consistent with the list.
        size = 0;
        ranges.clear();
    }

    public Iterator<Integer> iterator() {
        return new AbstractIterator<Integer>() {
            private Iterator<ImmutablePair<Integer, Integer>> rangeIterator = ranges.iterator();
            // Pair being walked; null before a pair starts and after its last value, which makes
            // the next call move to the following pair.
            private ImmutablePair<Integer, Integer> range;
            private int lastValue;

            @Override
            protected ImmutableSingleton<Integer> fetchNext() {
                if (range == null) {
                    if (!rangeIterator.hasNext()) {
                        // Null signals that no pair is left.
                        return null;
                    }
                    range = rangeIterator.next();
                    lastValue = range.getFirst();
                } else {
                    lastValue++;
                }
                // For pair (3, 5) successive calls return 3, 4, 5, and reaching 5 clears range so
                // the next call opens the following pair; a one-value pair such as (7, 7) is
                // cleared on its first call.
                if (lastValue == range.getSecond()) {
                    range = null;
                }
                return ImmutableSingleton.makeSingleton(lastValue);
            }
        };
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean add(Integer i) {
        if (i == null) {
            // Null is rejected with an exception rather than ignored.
            throw new IllegalArgumentException("i is null");
        }
        // A hit means i already lies inside a stored pair; a miss encodes the insertion point as
        // -(point) - 1.
        int index = Collections.binarySearch(ranges, i, INT_INT_RANGE_COMPARATOR);
        if (index >= 0) {
            return false;
        }

        // Position of the first pair starting after i.
        index = -index - 1;
        int from = i;
        int to = i;
        if (index < ranges.size()) {
            ImmutablePair<Integer, Integer> subsequent = ranges.get(index);
            // The following pair begins right after i, so it is absorbed and removed; index still
            // points at its old slot, which is where the merged pair goes.
            if (i + 1 == subsequent.getFirst()) {
                to = subsequent.getSecond();
                ranges.remove(index);
            }
        }
        if (index > 0) {
            ImmutablePair<Integer, Integer> preceding = ranges.get(index - 1);
            // Pairs (1,3),(5,7), adding 4: insertion point 1; (5,7) begins at 5 so to becomes 7
            // and it is removed; (1,3) ends at 3 so from becomes 1, it is removed and index drops
            // to 0; (1,7) is inserted at 0.
            if (preceding.getSecond() + 1 == i) {
                from = preceding.getFirst();
                ranges.remove(index - 1);
                index--;
            }
        }
        ranges.add(index, ImmutablePair.makePair(from, to));
        size++;
        return true;
    }

    @Override
    public boolean remove(Object o) {
        if (o == null) {
            // Null is rejected with an exception; a non-Integer is simply reported as not removed.
            throw new IllegalArgumentException("o is null");
        }
        if (!(o instanceof Integer)) {
            return false;
        }
        Integer i = (Integer) o;
        int index = Collections.binarySearch(ranges, i, INT_INT_RANGE_COMPARATOR);
        if (index < 0) {
            return false;
        }

        // The containing pair is replaced by up to two pieces around i. The upper piece goes in
        // first and the lower piece at the same index pushes it after; for (1,5), removing 3
        // leaves (1,2),(4,5) and removing 1 leaves only (2,5).
        ImmutablePair<Integer, Integer> range = ranges.remove(index);
        if (range.getSecond() > i) {
            ImmutablePair<Integer, Integer> newRange = ImmutablePair.makePair(i + 1, range.getSecond());
            ranges.add(index, newRange);
        }
        if (range.getFirst() < i) {
            ImmutablePair<Integer, Integer> newRange = ImmutablePair.makePair(range.getFirst(), i - 1);
            ranges.add(index, newRange);
        }
        size--;
        return true;
    }

    @Override
    public boolean addRange(Integer from, Integer to) {
        if (from == null) {
            throw new IllegalArgumentException("from is null");
        }
        if (to == null) {
            throw new IllegalArgumentException("to is null");
        }
        if (from > to) {
            throw new IllegalArgumentException("from is greater than to");
        }

        int fromIndex = Collections.binarySearch(ranges, from, INT_INT_RANGE_COMPARATOR);
        int toIndex = Collections.binarySearch(ranges, to, INT_INT_RANGE_COMPARATOR);
        // Both ends fall in the same pair, so the whole range is already present.
        if (fromIndex >= 0 && fromIndex == toIndex) {
            return false;
        }

        // Both ends miss with the same insertion point, so no stored pair lies between them; the
        // range becomes a new pair, absorbing a neighbour that ends at from - 1 or begins at to +
        // 1, as in add.
        if (fromIndex < 0 && fromIndex == toIndex) {
            int index = -fromIndex - 1;
            // Taken before from and to are widened by merging, so only the new values are counted;
            // absorbed neighbours were counted already.
            int deltaSize = to - from + 1;
            if (index < ranges.size()) {
                ImmutablePair<Integer, Integer> subsequent = ranges.get(index);
                if (to + 1 == subsequent.getFirst()) {
                    to = subsequent.getSecond();
                    ranges.remove(index);
                }
            }
            if (index > 0) {
                ImmutablePair<Integer, Integer> preceding = ranges.get(index - 1);
                if (preceding.getSecond() + 1 == from) {
                    from = preceding.getFirst();
                    ranges.remove(index - 1);
                    index--;
                }
            }
            ranges.add(index, ImmutablePair.makePair(from, to));
            size += deltaSize;
            return true;
        }

        if (toIndex < 0) {
            // Index of the last pair starting before to (insertion point minus one), moved one
            // further if the next pair begins at to + 1 so it is merged too.
            toIndex = -toIndex - 1 - 1;
            if (toIndex + 1 < ranges.size()) {
                ImmutablePair<Integer, Integer> subsequent = ranges.get(toIndex + 1);
                if (to + 1 == subsequent.getFirst()) {
                    toIndex++;
                }
            }
        }

        if (fromIndex < 0) {
            // Index of the first pair after from, moved back one if the previous pair ends at from
            // - 1.
            fromIndex = -fromIndex - 1;
            if (fromIndex > 0) {
                ImmutablePair<Integer, Integer> preceding = ranges.get(fromIndex - 1);
                if (preceding.getSecond() + 1 == from) {
                    fromIndex--;
                }
            }
        }

        // Pairs fromIndex..toIndex are removed from the top down so lower indices stay valid, each
        // one's count subtracted; the outermost pairs may reach past from or to, so the bounds
        // widen to cover them. Example: pairs (1,3),(5,6),(9,10), size 7, addRange(4,8): toIndex
        // goes 1 then 2 since (9,10) begins at 9, fromIndex goes 1 then 0 since (1,3) ends at 3;
        // all three are removed, giving size 0, from 1 and to 10.
        for (int i = toIndex; i >= fromIndex; i--) {
            ImmutablePair<Integer, Integer> oldRange = ranges.remove(i);
            if (i == fromIndex) {
                from = Math.min(from, oldRange.getFirst());
            }
            if (i == toIndex) {
                to = Math.max(to, oldRange.getSecond());
            }
            size -= oldRange.getSecond() - oldRange.getFirst() + 1;
        }
        ranges.add(fromIndex, ImmutablePair.makePair(from, to));
        // The merged pair's full length is added back, bringing the example to size 10.
        size += to - from + 1;

        return true;
    }

    @Override
    public int getRangeCount() {
        return ranges.size();
    }

    @Override
    public Iterator<ImmutablePair<Integer, Integer>> rangeIterator() {
        // Gives the backing pairs in ascending order, one pair per maximal run of members.
        return ranges.iterator();
    }

    @Override
    public boolean removeRange(Object from, Object to) {
        if (from == null) {
            throw new IllegalArgumentException("from is null");
        }
        if (to == null) {
            throw new IllegalArgumentException("to is null");
        }
        // A non-Integer bound cannot match int members, so nothing is removed.
        if (!(from instanceof Integer) || !(to instanceof Integer)) {
            return false;
        }
        int fromInt = (Integer) from;
        int toInt = (Integer) to;
        if (fromInt > toInt) {
            throw new IllegalArgumentException("from is greater than to");
        }

        int fromIndex = Collections.binarySearch(ranges, from, INT_INT_RANGE_COMPARATOR);
        int toIndex = Collections.binarySearch(ranges, to, INT_INT_RANGE_COMPARATOR);
        // Both ends miss at the same insertion point, so no stored pair meets the range.
        if (fromIndex < 0 && fromIndex == toIndex) {
            return false;
        }

        if (fromIndex < 0) {
            // Becomes the first pair after from; a hit stays as the pair containing from.
            fromIndex = -fromIndex - 1;
        }

        if (toIndex < 0) {
            // Becomes the last pair starting before to.
            toIndex = -toIndex - 1 - 1;
        }

        // Each pair in fromIndex..toIndex is removed from the top down, and its parts outside
        // [from, to] are put back with their counts. Example: pairs (1,5),(8,12), size 10,
        // removeRange(3,9): (8,12) leaves (10,12) and (1,5) leaves (1,2), so size drops to 5.
        for (int index = toIndex; index >= fromIndex; index--) {
            ImmutablePair<Integer, Integer> range = ranges.remove(index);
            size -= range.getSecond() - range.getFirst() + 1;
            if (range.getSecond() > toInt) {
                ImmutablePair<Integer, Integer> newRange = ImmutablePair.makePair(toInt + 1, range.getSecond());
                ranges.add(index, newRange);
                size += newRange.getSecond() - newRange.getFirst() + 1;
            }
            if (range.getFirst() < fromInt) {
                ImmutablePair<Integer, Integer> newRange = ImmutablePair.makePair(range.getFirst(), fromInt - 1);
                ranges.add(index, newRange);
                size += newRange.getSecond() - newRange.getFirst() + 1;
            }
        }

        return true;
    }

    @Override
    public boolean containsRange(Object from, Object to) {
        if (from == null) {
            throw new IllegalArgumentException("from is null");
        }
        if (to == null) {
            throw new IllegalArgumentException("to is null");
        }
        if (!(from instanceof Integer) || !(to instanceof Integer)) {
            return false;
        }
        int fromInt = (Integer) from;
        int toInt = (Integer) to;
        if (fromInt > toInt) {
            throw new IllegalArgumentException("from is greater than to");
        }

        int fromIndex = Collections.binarySearch(ranges, from, INT_INT_RANGE_COMPARATOR);
        int toIndex = Collections.binarySearch(ranges, to, INT_INT_RANGE_COMPARATOR);
        // Since adjacent pairs are always merged, a contiguous block is present only when both
        // ends fall in one pair.
        return fromIndex >= 0 && fromIndex == toIndex;
    }

    @Override
    public boolean intersectsRange(Object from, Object to) {
        if (from == null) {
            throw new IllegalArgumentException("from is null");
        }
        if (to == null) {
            throw new IllegalArgumentException("to is null");
        }
        if (!(from instanceof Integer) || !(to instanceof Integer)) {
            return false;
        }
        int fromInt = (Integer) from;
        int toInt = (Integer) to;
        if (fromInt > toInt) {
            throw new IllegalArgumentException("from is greater than to");
        }

        int fromIndex = Collections.binarySearch(ranges, from, INT_INT_RANGE_COMPARATOR);
        int toIndex = Collections.binarySearch(ranges, to, INT_INT_RANGE_COMPARATOR);
        // The first clause is covered by the others, so the result is true when from lies in a
        // pair or the two searches differ, meaning some pair contains to or starts between from
        // and to. With pair (5,8), range (1,4) gives equal misses and false, while (1,6) gives
        // true.
        return fromIndex >= 0 && fromIndex == toIndex ||
                fromIndex >= 0 || fromIndex != toIndex;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Set)) {
            return false;
        }
        // Two RangeSets are equal when each pair of either one lies inside a single pair of the
        // other, which avoids walking elements one by one.
        if (o instanceof RangeSet) {
            RangeSet rs = (RangeSet) o;
            Iterator<ImmutablePair<Integer, Integer>> i = rangeIterator();
            while (i.hasNext()) {
                ImmutablePair<Integer, Integer> range = i.next();
                if (!rs.containsRange(range.getFirst(), range.getSecond())) {
                    return false;
                }
            }
            i = rs.rangeIterator();
            while (i.hasNext()) {
                ImmutablePair<Integer, Integer> range = i.next();
                if (!containsRange(range.getFirst(), range.getSecond())) {
                    return false;
                }
            }
            return true;
        }
        // Any other Set is compared by size and by membership of each element of this set.
        Set s = (Set) o;
        return s.size() == size() && s.containsAll(this);
    }

    public int hashCode() {
        // Sum of all members, which is what the Set contract yields since an Integer hashes to its
        // own int value.
        int hashCode = 0;
        Iterator<ImmutablePair<Integer, Integer>> i = rangeIterator();
        while (i.hasNext()) {
            ImmutablePair<Integer, Integer> range = i.next();

            int r1 = range.getFirst();
            int r2 = range.getSecond();
            if (r1 == r2) {
                hashCode += r1;
            } else {
                // sum of all values from r1 to r2
                long a = (long) r2 + r1;
                long b = (long) r2 - r1 + 1;
                // Of a and b one is always even, so halving that factor first keeps the product
                // exact: for (3,6), a is 9 and b is 4, and b / 2 * a gives 18, which is 3 + 4 + 5
                // + 6. The cast keeps the low 32 bits, matching wrapped int addition.
                hashCode += (int) (a % 2 == 0 ? a / 2 * b : b / 2 * a);
            }
        }
        return hashCode;
    }
}
