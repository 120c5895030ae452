/*
 * Wraps a resource iterator so that running out of elements disposes it automatically, and
 * disposal triggers a caller-supplied cleanup action at most once. Both hasNext returning false
 * and next throwing NoSuchElementException lead to dispose. That marks the wrapper, disposes the
 * source and then runs the cleanup in a finally block. After disposal hasNext reports false and
 * next throws. With warnInfUndisposed set, a separate task is registered with the shared cleaner
 * to log a warning if the wrapper is found unreachable without having been disposed.
 */
package com.melritix.commons.collection;

import com.melritix.commons.lang.SharedCleaner;
import com.melritix.commons.util.ValidationUtils;

import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A wrapper class that performs some task upon disposal.
 *
 *
 * @param <T> the iterated type
 */
public class CleanupResourceIteratorWrapper<T> implements ResourceIterator<T>
    {
    private static final Logger LOGGER=LogManager.getLogger();

    /**
     * Compile-time switch: when true, each warning-enabled instance captures its creation stack
     * trace so the warning shows where it was made.
     */
    private static final boolean DEBUG_CREATION_STACK_TRACE=false;

    private final ResourceIterator<T>    iterator;
    private final Runnable               cleanupTask;
    /**
     * Guards dispose, so the source is disposed and the cleanup runs at most once however often
     * dispose, close, hasNext or next lead there.
     */
    private boolean                      disposed;
    /**
     * Null unless the warning was requested; dispose checks for null before notifying it.
     */
    private final CleanerTask            cleanerTask;

    /**
     * Creates a new instance.
     *
     * @param iterator the source iterator
     * @param cleanupTask the task to run upon disposal
     *
     * @throws IllegalArgumentException if either of iterator or cleanupTask is null
     */
    public CleanupResourceIteratorWrapper(
                ResourceIterator<T>        iterator,
                Runnable                   cleanupTask
                )
        {
        this(iterator,cleanupTask,false);
        }

    /**
     * Creates a new instance.
     *
     * @param iterator the source iterator
     * @param cleanupTask the task to run upon disposal
     * @param warnInfUndisposed whether or not involve a {@code Cleaner} to
     *                          issue a warning if this object ends up
     *                          unreachable and has not been disposed
     *
     * @throws IllegalArgumentException if either of iterator or cleanupTask is null
     */
    public CleanupResourceIteratorWrapper(
                ResourceIterator<T>        iterator,
                Runnable                   cleanupTask,
                boolean                    warnInfUndisposed
                )
        {
        if(iterator==null)
            {
            throw new IllegalArgumentException("iterator is null"); //NOI18N
            }

        if(cleanupTask==null)
            {
            throw new IllegalArgumentException("cleanupTask is null"); //NOI18N
            }

        this.iterator=iterator;
        this.cleanupTask=cleanupTask;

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

            // The registered task holds only the class name and the optional trace, never the
            // wrapper, since a task reaching the wrapper would keep it reachable and the warning
            // could never fire.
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
        if(disposed)
            {
            return false;
            }
        else
            {
            // Reaching the end of the source disposes eagerly, so a caller that simply iterates to
            // completion never has to call close.
            if(!iterator.hasNext())
                {
                dispose();
                return false;
                }
            else
                {
                return true;
                }
            }
        }

    @Override
    public T next()
        {
        if(disposed)
            {
            throw new NoSuchElementException();
            }
        else
            {
            try
                {
                // No hasNext check here: the source's own NoSuchElementException signals the end,
                // and that same exception is rethrown after disposal.
                return iterator.next();
                }
            catch(NoSuchElementException nsee)
                {
                dispose();
                throw nsee;
                }
            }
        }

    @Override
    public void remove()
        {
        // Passed straight to the source with no disposed check; whether removal is legal is
        // decided by the source iterator.
        iterator.remove();
        }

    @Override
    public void dispose()
        {
        if(!disposed)
            {
            try
                {
                // The flag is set first so a nested or repeated call returns at once, and so the
                // wrapper reads as disposed even if the source's dispose throws.
                disposed=true;
                if(cleanerTask!=null)
                    {
                    cleanerTask.setDisposed();
                    }

                iterator.dispose();
                }
            finally
                {
                // Runs even when the source's dispose throws; if both throw, the cleanup's
                // exception is the one that propagates.
                cleanupTask.run();
                }
            }
        }

    @Override
    public boolean isDisposed()
        {
        return disposed;
        }

    @Override
    public void close()
        {
        dispose();
        }

    /**
     * Static, so it holds no hidden reference to the enclosing wrapper.
     */
    private static class CleanerTask implements Runnable
        {
        private final String                className;
        private final StackTraceElement[]   creationStackTrace;
        /**
         * Volatile because setDisposed is called on the iterating thread while run may execute on
         * another thread.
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
            // Logs only when setDisposed was never called; the attached exception exists only when
            // a trace was captured, is never thrown, and just carries that trace into the log.
            if(!disposed)
                {
                Exception creationException=null;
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
