/*
 * Merges several suspended query iterators into one, ordered by the segment id and data position
 * each suspension reports. addQueryIterator probes each iterator under this fuser's context. One
 * that suspends with QueryFuserIteratorSuspendedException is kept with its position, one already
 * exhausted is dropped, and one that yields an element without suspending causes
 * NotFusableException. fuseQueries may run once: it sorts the kept iterators and returns an
 * iterator that always advances the head (lowest position, or highest when reversed), re-inserting
 * that head after each suspension. All iterators share one context and therefore one file reader,
 * which is closed on dispose.
 */
package com.melritix.epic.impl.common;

import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.IoUtils;
import com.melritix.epic.NotFusableException;
import com.melritix.epic.QueryFuser;
import com.melritix.epic.impl.util.SuspendedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class QueryFuserImpl<E> implements QueryFuser<E> {

    // =================================================================================================================
    // Members
    // =================================================================================================================

    private final QueryFuserContext context = new QueryFuserContext();

    /**
     * Orders by segment id, then by data position, ascending, or descending when built with
     * reverse.
     */
    private final Comparator<FusableResourceIterator<E>> iteratorComparator;

    /**
     * Handed to the fused iterator as is, which sorts it and removes and re-inserts entries in
     * place.
     */
    private final List<FusableResourceIterator<E>> fusableIterators = new ArrayList<>();

    /**
     * Set only by fuseQueries; afterwards both public methods throw IllegalStateException.
     */
    private boolean fused;

    // =================================================================================================================
    // Constructors
    // =================================================================================================================

    public QueryFuserImpl(boolean reverse) {
        Comparator<FusableResourceIterator<E>> comparator = new FusableResourceIteratorComparator<>();
        if (reverse) {
            comparator = Collections.reverseOrder(comparator);
        }
        this.iteratorComparator = comparator;
    }

    // =================================================================================================================
    // Methods: QueryFuser Protocol
    // =================================================================================================================

    @Override
    public void addQueryIterator(ResourceIterator<E> iterator) throws NotFusableException, IllegalStateException {
        if (iterator == null) {
            throw new IllegalArgumentException("iterator is null");
        }
        if (fused) {
            throw new IllegalStateException("already fused");
        }

        // A null result means the iterator was already exhausted, so nothing is kept.
        FusableResourceIterator<E> fusable = asFusable(iterator);
        if (fusable != null) {
            fusableIterators.add(fusable);
        }
    }

    @Override
    public ResourceIterator<E> fuseQueries() throws IllegalStateException {
        if (fused) {
            throw new IllegalStateException("already fused");
        }

        // Set before the fused iterator is built, so a second call throws even if construction
        // fails.
        this.fused = true;

        return new FusedResourceIterator(fusableIterators);
    }

    // =================================================================================================================
    // Methods
    // =================================================================================================================

    private FusableResourceIterator<E> asFusable(ResourceIterator<E> iterator) throws NotFusableException {
        if (iterator == null) {
            throw new IllegalArgumentException("iterator is null");
        }

        // Running under the context lets the iterator detect the fuser and suspend. The result has
        // three cases: null means not fusable, a singleton holding null means exhausted, and a
        // singleton holding a wrapper means suspended.
        ImmutableSingleton<FusableResourceIterator<E>> fusable = QueryFuserContext.withContext(context, () -> {
            try {
                // Under a fuser context hasNext is expected to throw the suspension instead of
                // loading data, so a true result means the iterator ignored the fuser.
                if (iterator.hasNext()) {
                    // Not suspended by the query fuser, so the iterator cannot be fused.
                    return null;
                } else {
                    // Exhausted without suspension; there is nothing to fuse.
                    return ImmutableSingleton.makeSingleton(null);
                }
            } catch (QueryFuserIteratorSuspendedException qfise) {
                // The wrapper records where the iterator will resume, and the comparator orders by
                // that position.
                return ImmutableSingleton.makeSingleton(new FusableResourceIterator<>(iterator, //
                        qfise.getNextSegmentId(), //
                        qfise.getNextBandSegmentDataPosition()));
            } catch (SuspendedException se) {
                // Any other kind of suspension cannot be positioned, so it is wrapped in an
                // unchecked exception.
                throw new RuntimeException("expected suspension by QueryFuserIteratorSuspendedException", se);
            }
        });
        if (fusable == null) {
            throw new NotFusableException();
        }
        return fusable.get();
    }

    private static <E> void insert(List<E> list, E element, Comparator<E> comparator) {
        // Keeps the list sorted. With positions [1, 3, 5], inserting 4 gives -3, and -(-3) - 1 = 2
        // puts it before 5. On an equal key the element goes at the matched index, ahead of that
        // match.
        int index = Collections.binarySearch(list, element, comparator);
        if (index < 0) {
            // Offset result for not-found such that the result equals the insertion index (0-N).
            index = -index - 1;
        }

        list.add(index, element);
    }

    // =================================================================================================================
    // InnerClasses
    // =================================================================================================================

    private class FusedResourceIterator extends AbstractResourceIterator<E> {

        private final List<FusableResourceIterator<E>> iterators;

        public FusedResourceIterator(List<FusableResourceIterator<E>> iterators) {
            if (iterators == null) {
                throw new IllegalArgumentException("iterators is null");
            }
            this.iterators = iterators;

            // Sorts the shared list, so the first entry holds the earliest resume position (the
            // latest when reversed).
            iterators.sort(iteratorComparator);
        }

        @Override
        protected ImmutableSingleton<E> fetchNext() {
            // Each fetch runs under the context so underlying iterators can suspend again.
            return QueryFuserContext.withContext(context, () -> {

                while (!iterators.isEmpty()) {
                    // The head is always the iterator to resume next; the list stays sorted
                    // because suspended iterators are re-inserted.
                    FusableResourceIterator<E> iterator = iterators.get(0);
                    try {
                        if (!iterator.hasNext()) {
                            iterators.remove(0);
                            // An exhausted head is dropped, and the loop tries the new head.
                            continue;
                        } else {
                            // The head keeps its place after yielding, so the next fetch asks it
                            // again until it suspends or ends.
                            E next = iterator.next();
                            return ImmutableSingleton.makeSingleton(next);
                        }
                    } catch (QueryFuserIteratorSuspendedException qfise) {
                        // The new resume position must be stored before re-insertion, because
                        // insert compares using it.
                        iterator.setNextPosition(qfise.getNextSegmentId(), qfise.getNextBandSegmentDataPosition());

                        iterators.remove(0);
                        // Example: heads at (2, 0) and (3, 10); if (2, 0) suspends at (4, 0), it
                        // moves behind (3, 10).
                        insert(iterators, iterator, iteratorComparator);
                    } catch (SuspendedException se) {
                        throw new RuntimeException("expected suspension by QueryFuserIteratorSuspendedException", se);
                    }
                }

                // Returned only after every iterator has been removed, as null rather than a
                // singleton.
                return null;
            });
        }

        @Override
        public void dispose() {
            try {
                // Closes only iterators still in the list; those removed when exhausted are not
                // closed here.
                for (FusableResourceIterator<E> iterator : iterators) {
                    IoUtils.tryClose(iterator);
                }
                iterators.clear();

                // The shared file reader is closed after the iterators that read through it.
                context.closeFileReader();
            } finally {
                // The base disposal runs even if closing iterators or the reader throws.
                super.dispose();
            }
        }
    }

    private static class FusableResourceIteratorComparator<E> implements Comparator<FusableResourceIterator<E>> {
        @Override
        public int compare(FusableResourceIterator<E> f1, FusableResourceIterator<E> f2) {
            // Example: (5, 100) against (5, 40) has equal segment ids, so the positions decide and
            // (5, 40) sorts first.
            int result = Long.compare(f1.nextSegmentId, f2.nextSegmentId);
            if (result == 0) {
                result = Long.compare(f1.nextBandSegmentDataPosition, f2.nextBandSegmentDataPosition);
            }
            return result;
        }

    }

    /**
     * Wraps a ResourceIterator with a mutable resume position and delegates all iteration,
     * disposal and closing to it.
     */
    private static class FusableResourceIterator<E> implements ResourceIterator<E> {

        private final ResourceIterator<E> iterator;
        private long nextSegmentId;
        private long nextBandSegmentDataPosition;

        public FusableResourceIterator(ResourceIterator<E> iterator, long nextSegmentId, long nextBandSegmentDataPosition) {
            if (iterator == null) {
                throw new IllegalArgumentException("iterator is null");
            }

            this.iterator = iterator;
            this.nextSegmentId = nextSegmentId;
            this.nextBandSegmentDataPosition = nextBandSegmentDataPosition;
        }

        /**
         * Changing these fields alters this element's sort key, so it must not be called while the
         * element sits in a sorted list.
         */
        public void setNextPosition(long nextSegmentId, long nextBandSegmentDataPosition) {
            this.nextSegmentId = nextSegmentId;
            this.nextBandSegmentDataPosition = nextBandSegmentDataPosition;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public E next() {
            return iterator.next();
        }

        @Override
        public void dispose() {
            iterator.dispose();
        }

        @Override
        public boolean isDisposed() {
            return iterator.isDisposed();
        }

        @Override
        public void close() {
            iterator.close();
        }
    }
}
