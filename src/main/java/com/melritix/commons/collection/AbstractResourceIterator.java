package com.melritix.commons.collection;

import com.melritix.commons.lang.SharedCleaner;
import com.melritix.commons.util.ValidationUtils;

import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A resource iterator skeleton.
 *
 *
 * @param <E> the iterated type
 */
public abstract class AbstractResourceIterator<E> extends AbstractIterator<E> implements ResourceIterator<E>
    {
    private static final Logger LOGGER=LogManager.getLogger();

    /**
     * A fixed switch. When true, each instance records its creation stack, so the undisposed
     * warning shows where it was made. This costs one stack capture per instance.
     */
    private static final boolean DEBUG_CREATION_STACK_TRACE=false;

    private boolean disposed;
    /**
     * Null unless warnings were requested. It is shared with the cleaner so that disposal can
     * silence the warning.
     */
    private final CleanerTask cleanerTask;

    public AbstractResourceIterator()
        {
        this(false);
        }

    /**
     * @param warnInfUndisposed whether or not involve a {@code Cleaner} to
     *                          issue a warning if this object ends up
     *                          unreachable and has not been disposed
     */
    public AbstractResourceIterator(boolean warnInfUndisposed)
        {
        if(warnInfUndisposed)
            {
            StackTraceElement[] creationStackTrace=null;
            if(DEBUG_CREATION_STACK_TRACE)
                {
                Exception dummyException=new Exception(); //NOSONAR
                creationStackTrace=dummyException.getStackTrace();
                }
            //CleanerTask cannot reference this
            cleanerTask=new CleanerTask(getClass().getName(),
                                        creationStackTrace);

            // Registered only after cleanerTask is assigned. The task logs only if setDisposed was
            // never called before it runs.
            SharedCleaner.register(this,cleanerTask);
            }
        else
            {
            cleanerTask=null;
            }
        }

    @Override
    public boolean hasNext()
        {
        // Once disposed, fetchNext is never called again, so subclasses need not guard against
        // using resources they have released.
        if(disposed)
            {
            return false;
            }
        else
            {
            if(next==null)
                {
                next=fetchNext();

                if(next==null)
                    {
                    //we reached the end => dispose of all resources
                    dispose();
                    }
                }

            return next!=null;
            }
        }

    @Override
    public E next()
        {
        // Fails right away after disposal, without asking fetchNext.
        if(disposed)
            {
            throw new NoSuchElementException();
            }

        if(next==null)
            {
            next=fetchNext();

            if(next==null)
                {
                //we reached the end => dispose of all resources
                dispose();
                }
            }

        if(next!=null)
            {
            E element=next.get();
            next=null;
            return element;
            }
        else
            {
            throw new NoSuchElementException();
            }
        }

    /**
     * Disposes of the iterator and of all resources it uses.
     *
     * <p>
     * Calling this method will cause subsequent calls to hasNext () to return
     * false and subsequent calls to next () to throw NoSuchElementException.
     * </p>
     *
     * <p>
     * Note that calling {@link #remove () } after calling this method is also
     * illegal.
     * </p>
     */
    @Override
    public void dispose()
        {
        //sets next to null, not to be confused by above
        //                   |
        //         +---------+
        //         v
        next=null;
        // Clearing next first drops any element that was fetched but not yet returned. Calling
        // this repeatedly has no further effect.
        disposed=true;
        if(cleanerTask!=null)
            {
            cleanerTask.setDisposed();
            }
        }

    @Override
    public void close()
        {
        // close only disposes, so try-with-resources releases the iterator.
        dispose();
        }

    @Override
    public final boolean isDisposed()
        {
        return disposed;
        }

    private static class CleanerTask implements Runnable
        {
        private final String                className;
        private final StackTraceElement[]   creationStackTrace;
        /**
         * Volatile because run is invoked by the cleaner on its own thread, while setDisposed is
         * called from the thread using the iterator.
         */
        private volatile boolean            disposed;

        public CleanerTask(
                    String className,
                    StackTraceElement[] creationStackTrace
                    )
            {
            ValidationUtils.checkNull(className);

            this.className=className;
            this.creationStackTrace=creationStackTrace;
            }

        @Override
        public void run()
            {
            // Disposed iterators stay silent; only undisposed ones are reported.
            if(!disposed)
                {
                Exception creationException=null;
                // The trace exists only when DEBUG_CREATION_STACK_TRACE is on. Otherwise the
                // warning is logged without a throwable.
                if(creationStackTrace!=null)
                    {
                    creationException=new Exception(
                        "a trace of the resource iterator instantiation follows"
                        );
                    creationException.setStackTrace(creationStackTrace);
                    }

                LOGGER.warn(
                    "disposing undisposed resource iterator for " + className, //NOI18N
                    creationException
                    );
                }
            }


        public void setDisposed()
            {
            this.disposed=true;
            }
        }
    }
