/*
 * Holds, per NFTopNStateKey, the current top-N key list and a separate list of marked keys.
 * putTopN replaces a whole list with a duplicate-free copy, markTopN grows the marked list and
 * unMarkTopN shrinks it. The getters return the stored lists themselves, not copies, so a caller's
 * edits change this state. The copy constructor gives an instance that shares no lists with its
 * source.
 */
package com.melritix.lanet.client.core.netflow.model.inter;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NFTopNState {

    private final Map<NFTopNStateKey, List<String>> topNMap = new HashMap<>();
    private final Map<NFTopNStateKey, List<String>> markedTopNMap = new HashMap<>();

    public NFTopNState() {
        super();
    }

    public NFTopNState(final NFTopNState state) {
        // These map copies are shallow; the private constructor then copies every list, so edits
        // to either instance's lists never reach the other.
        this(new HashMap<NFTopNStateKey, List<String>>(state.topNMap), new HashMap<NFTopNStateKey, List<String>>(state.markedTopNMap));
    }

    private NFTopNState(final Map<NFTopNStateKey, List<String>> topNMap, final Map<NFTopNStateKey, List<String>> markedMap) {
        for (final Map.Entry<NFTopNStateKey, List<String>> entry : topNMap.entrySet()) {
            this.topNMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        for (final Map.Entry<NFTopNStateKey, List<String>> entry : markedMap.entrySet()) {
            this.markedTopNMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    public void putTopN(final NFTopNStateKey key, final List<String> topNKeys) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(topNKeys);
        topNMap.put(key, getKeysToAdd(topNKeys));
    }

    public void markTopN(final NFTopNStateKey key, final List<String> keysToMark) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(keysToMark);

        // Existing marks are extended, skipping entries already marked. A key seen for the first
        // time takes a copy of the given list.
        if (markedTopNMap.containsKey(key)) {
            final List<String> markedKeys = markedTopNMap.get(key);
            for (final String keyToAdd : keysToMark) {
                if (!markedKeys.contains(keyToAdd)) {
                    markedKeys.add(keyToAdd);
                }
            }
        } else {
            // This first copy is not de-duplicated: marking [a, a] stores two entries, while
            // marking a again later adds nothing.
            markedTopNMap.put(key, new ArrayList<>(keysToMark));
        }
    }

    public void unMarkTopN(final NFTopNStateKey key, final List<String> keysToUnMark) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(keysToUnMark);

        if (markedTopNMap.containsKey(key)) {
            final List<String> markedKeys = markedTopNMap.get(key);
            // removeAll drops every occurrence of each given value. The key stays in the map even
            // if its list becomes empty, so hasMarkedTopN stays true; an unknown key is ignored.
            markedKeys.removeAll(keysToUnMark);
        }
    }

    public boolean isTopNMarked(final NFTopNStateKey key, final String topNKey) {
        if (markedTopNMap.containsKey(key)) {
            return markedTopNMap.get(key).contains(topNKey);
        }
        return false;
    }

    /**
     * Keeps first occurrences in input order, e.g. [b, a, b] becomes [b, a]; the contains check
     * makes this quadratic in list length.
     */
    private List<String> getKeysToAdd(final List<String> topNKeys) {
        final List<String> keysToAdd = new ArrayList<>();
        for (final String topNKey : topNKeys) {
            if (!keysToAdd.contains(topNKey)) {
                keysToAdd.add(topNKey);
            }
        }
        return keysToAdd;
    }

    public List<String> getTopN(final NFTopNStateKey key) {
        if (hasTopN(key)) {
            return topNMap.get(key);
        }
        throw new IllegalArgumentException("No keys associated with key: " + key);
    }

    public boolean hasTopN(final NFTopNStateKey key) {
        return topNMap.containsKey(key);
    }

    public boolean hasMarkedTopN(final NFTopNStateKey key) {
        return markedTopNMap.containsKey(key);
    }

    /**
     * Only keys that have a top-N list are returned; keys that have only marks are not included.
     */
    public List<NFTopNStateKey> getKeys() {
        return new ArrayList<>(topNMap.keySet());
    }

    public List<String> getMarkedTopN(final NFTopNStateKey key) {
        if (hasMarkedTopN(key)) {
            return markedTopNMap.get(key);
        }
        throw new IllegalArgumentException("No marked keys associated with key: " + key);
    }
}
