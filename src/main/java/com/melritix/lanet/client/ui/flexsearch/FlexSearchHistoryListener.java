/*
 * Callback that is given the whole search history list after a non-empty search is added.
 */
package com.melritix.lanet.client.ui.flexsearch;

import java.util.List;

public interface FlexSearchHistoryListener {
    void flexSearchHistoryUpdated(List<String> history);
}
