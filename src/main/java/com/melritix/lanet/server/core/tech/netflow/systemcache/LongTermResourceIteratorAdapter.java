package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;

import java.util.Iterator;

/**
 * Presents two iterators as one, draining iteratorFifteen before iteratorFive.
 */
public final class LongTermResourceIteratorAdapter<E> implements ResourceIterator<E> {

    private Iterator<E> iteratorFive;
    private Iterator<E> iteratorFifteen;
    private Iterator<E> lastReturned;
    private boolean disposed;

    /**
     * Creates a new resource iterator over the two given iterators.
     * The initial status is: not disposed.
     *
     * @param iteratorFive   This iterator will be run lastly, after all the iterations on the iteratorFifteen
     * @param iteratorFifteen This iterator will be run firstly
     */
    public LongTermResourceIteratorAdapter(Iterator<E> iteratorFive, Iterator<E> iteratorFifteen) {
        if (iteratorFive == null) {
            throw new IllegalArgumentException("iteratorFive is null");
        }
        if (iteratorFifteen == null) {
            throw new IllegalArgumentException("iteratorFifteen is null");
        }
        this.iteratorFive = iteratorFive;
        this.iteratorFifteen = iteratorFifteen;
        this.lastReturned = iteratorFive;
    }

    @Override
    public boolean hasNext() {
        return iteratorFive.hasNext() || iteratorFifteen.hasNext();
    }

    @Override
    public E next() {
        // When both are exhausted, iteratorFive.next() decides what is thrown.
        if (iteratorFifteen.hasNext()) {
            lastReturned = iteratorFifteen;
            return iteratorFifteen.next();
        }
        E element = iteratorFive.next();
        lastReturned = iteratorFive;
        return element;
    }

    @Override
    public void remove() {
        lastReturned.remove();
    }

    @Override
    public void dispose() {
        // After disposal both iterators are empty, so hasNext returns false from then on.
        iteratorFifteen = CollectionUtils.emptyIterator();
        iteratorFive = CollectionUtils.emptyIterator();
        lastReturned = iteratorFive;
        disposed = true;
    }

    @Override
    public void close() {
        dispose();
    }

    public boolean isDisposed() {
        return disposed;
    }

}
