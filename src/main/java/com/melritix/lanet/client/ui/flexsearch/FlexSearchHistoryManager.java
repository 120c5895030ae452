/*
 * Keeps one static, process-wide list of search strings that is shared by every flex search field,
 * ordered from oldest to newest. Each non-empty addition goes into that list, and then the same
 * list object is pushed to every registered listener. getHistory returns that same object rather
 * than a copy.
 */
package com.melritix.lanet.client.ui.flexsearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Static holder so that history can be updated in a central location from all flexsearch fields
 *
 */
public class FlexSearchHistoryManager {
    private static List<String> history = new ArrayList<>();
    private static List<FlexSearchHistoryListener> listeners = new ArrayList<>();

    /**
     * Empty strings are ignored. A repeated string is removed and appended again so that it moves
     * to the end; for example, history [a, b] plus a gives [b, a]. Listeners are called in the
     * order they were registered.
     */
    public static void addHistory(final String search) {
        if (!search.isEmpty()) {
            if (history.contains(search)) {
                history.remove(search);
            }
            history.add(search);
            for (FlexSearchHistoryListener listener : listeners) {
                listener.flexSearchHistoryUpdated(history);
            }
        }
    }

    public static List<String> getHistory() {
        return history;
    }

    public static void addFlexSearchHistoryListener(final FlexSearchHistoryListener listener) {
        listeners.add(listener);
    }

    public static void removeFlexSearchHistoryListener(final FlexSearchHistoryListener listener) {
        listeners.remove(listener);
    }
}
