/*
 * Binds at most one context per thread while a supplied function runs, and lazily owns one
 * SharedRandomFileReader for that context. withContext sets a thread-local slot, runs the function
 * and clears the slot in a finally block. Code running inside can find the context through
 * getCurrentContext, which throws when none is bound, or getCurrentContextOrNull.
 */
package com.melritix.epic.impl.common;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.io.FileTracer;

import java.util.function.Supplier;

public final class QueryFuserContext {

    private SharedRandomFileReader fileReader;

    private static final ThreadLocal<MutableSingleton<QueryFuserContext>> CURRENT_CONTEXT = ThreadLocal
            .withInitial(() -> new MutableSingleton<QueryFuserContext>());

    public static <T> T withContext(QueryFuserContext context, Supplier<T> f) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (f == null) {
            throw new IllegalArgumentException("f is null");
        }

        MutableSingleton<QueryFuserContext> ref = CURRENT_CONTEXT.get();
        // Nested use on the same thread is rejected, even with the same context.
        if (ref.get() != null) {
            throw new IllegalStateException("a query fuser is already running");
        }

        ref.set(context);
        try {
            return f.get();
        } finally {
            // The slot is cleared even when f throws, so the next call on this thread is not
            // refused.
            ref.set(null);
        }
    }

    public static QueryFuserContext getCurrentContext() throws IllegalStateException {
        QueryFuserContext context = getCurrentContextOrNull();
        if (context == null) {
            throw new IllegalStateException("no query fuser running");
        }
        return context;
    }

    public static QueryFuserContext getCurrentContextOrNull() {
        return CURRENT_CONTEXT.get().get();
    }

    /**
     * The tracer is used only on the first call. Later calls return the existing reader whatever
     * tracer they pass.
     */
    public SharedRandomFileReader getFileReader(FileTracer fileTracer) {
        if (fileReader == null) {
            fileReader = new PrefetchSharedRandomFileReader(fileTracer);
        }
        return fileReader;
    }

    public void closeFileReader() {
        if (fileReader != null) {
            fileReader.close();
        }
    }

}
