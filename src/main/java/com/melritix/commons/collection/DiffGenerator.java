package com.melritix.commons.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Computes the changes that turn a source list into a target list. Elements common to both, in a
 * longest common subsequence, are kept; the other source elements are reported as
 * {@link DiffType#REMOVE} and the other target elements as {@link DiffType#ADD}.
 *
 * @param <E> the type of the list elements
 */
public final class DiffGenerator<E> {

    /**
     * The kind of a change.
     */
    public enum DiffType {
        ADD,
        REMOVE
    }

    /**
     * One change: an element added from the target or removed from the source.
     */
    public static final class DiffEntry<E> {
        private final DiffType type;
        private final E element;

        DiffEntry(final DiffType type, final E element) {
            this.type = type;
            this.element = element;
        }

        public DiffType getType() {
            return type;
        }

        public E getElement() {
            return element;
        }

        @Override
        public String toString() {
            return type + " " + element;
        }
    }

    private final List<? extends E> source;
    private final List<? extends E> target;

    public static <E> DiffGenerator<E> getListDiffGenerator(final List<? extends E> source, final List<? extends E> target) {
        return new DiffGenerator<>(source, target);
    }

    private DiffGenerator(final List<? extends E> source, final List<? extends E> target) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }
        this.source = source;
        this.target = target;
    }

    /**
     * Returns the changes in list order: at each point, removals of source elements come before
     * additions of target elements.
     */
    public List<DiffEntry<E>> diff() {
        final int n = source.size();
        final int m = target.size();
        // lcs[i][j] is the length of the longest common subsequence of source[i..] and target[j..].
        final int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = Objects.equals(source.get(i), target.get(j))
                        ? lcs[i + 1][j + 1] + 1
                        : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        final List<DiffEntry<E>> changes = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && Objects.equals(source.get(i), target.get(j))) {
                i++;
                j++;
            } else if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1])) {
                changes.add(new DiffEntry<>(DiffType.REMOVE, source.get(i++)));
            } else {
                changes.add(new DiffEntry<>(DiffType.ADD, target.get(j++)));
            }
        }
        return changes;
    }
}
