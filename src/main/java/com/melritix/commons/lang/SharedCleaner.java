/*
 * Gives the whole program one java.lang.ref.Cleaner running on a single thread named
 * SharedCleaner. register rejects null arguments before passing them on to that cleaner.
 */
package com.melritix.commons.lang;

import com.melritix.commons.concurrent.FixedNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;

import java.lang.ref.Cleaner;

public final class SharedCleaner {

    private static final String CLEANER_THREAD_NAME = "SharedCleaner";

    private static final Cleaner CLEANER = Cleaner.create(new FixedNameThreadFactory(CLEANER_THREAD_NAME));

    private SharedCleaner() {
    }

    public static Cleaner.Cleanable register(Object o, Runnable action) {
        ValidationUtils.checkNull(o);
        ValidationUtils.checkNull(action);
        // The action must not reference o, or o stays reachable and the action never runs.
        return CLEANER.register(o, action);
    }
}
