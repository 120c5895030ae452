/*
 * Key generators that turn one key element list into the ordered keys to try when storing or
 * looking up aggregates. The exact generator yields the list itself once. The priority generator
 * yields the full key, then keys with one non-null element replaced by null, then two, and so on,
 * wildcarding rightmost elements first. For [a,b,c] it yields abc, ab_, a_c, _bc, a__, _b_, __c
 * and never the all-null key. Nulls already in the input stay fixed and are not counted as
 * wildcards.
 */
package com.melritix.lanet.commons.core.netflow.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MultiElementsKeyGenerators {
    /**
     * Yields the input list itself, not a copy; hasNext is true only until the first next call.
     */
    public static <E> AggregatedRecordLookup.KeyGenerator<E> getExactMatchKeyGenerator() {
        return (rootKeyElements) -> {
          return new Iterator<List<E>>() {
              boolean first = true;
              @Override
              public boolean hasNext() {
                  return first;
              }

              @Override
              public List<E> next() {
                  first = false;
                  return rootKeyElements;
              }
          };
        };
    }

    public static <E> AggregatedRecordLookup.KeyGenerator<E> getPriorityBestMatchKeyGenerator() {
        return (rootKeyElements) -> {
            return new Iterator<List<E>>() {

                private int numberOfNulls = 0;
                // Wildcarding works on the non-null elements only; the original null indexes are
                // recorded so injectNulls can restore them in every result.
                private List rootKeyElementsWithoutNulls = getACopyWithoutNulls(rootKeyElements);
                private List nullPositionsInRootKey = getNullPostionsInRootKey(rootKeyElements);
                // nextKey always holds the key the following next call returns; it starts as the
                // full key.
                private List nextKey = getACopyWithoutNulls(rootKeyElementsWithoutNulls);
                // Ascending indexes of the wildcards in nextKey; unset until the first next, which
                // always takes the first branch because the full key has no leading nulls.
                private List<Integer> nullPositions;

                @Override
                public boolean hasNext() {
                    // Stops once every non-null element would be a wildcard, so an empty or
                    // all-null input yields no keys.
                    return numberOfNulls != rootKeyElementsWithoutNulls.size();
                }

                @Override
                public List<E> next() {
                    // Copied before nextKey advances to the following key.
                    List<E> result = new ArrayList<>(nextKey);
                    // Wildcards all at the front means every placement for this count is used, so
                    // the count grows and wildcards restart at the tail: [_,b,c] becomes [a,_,_].
                    if (getLeadingNumberOfNulls(nextKey) == numberOfNulls) {
                        numberOfNulls++;
                        nextKey = new ArrayList<>(rootKeyElementsWithoutNulls);
                        nullPositions = Arrays.asList(new Integer[numberOfNulls]);
                        for (int i = 0; i < numberOfNulls; i++) {
                            int index = nextKey.size() - i - 1;
                            nextKey.set(index, null);
                            nullPositions.set(numberOfNulls - 1 - i, index);
                        }
                    }
                    else {
                        // For a single contiguous run, wildcard the slot just left of the run
                        // and move the rest of the run to the tail. With three elements, [1,2]
                        // becomes [0,2].
                        if (areAllNullsTogether(nullPositions)) {
                            nullPositions.set(0, nullPositions.get(0) - 1);
                            moveWildcardsAfterToTail(0);
                        }
                        else {
                            // The trailing run's first wildcard moves one slot left and later ones
                            // return to the tail, like an odometer: positions [0,2] become [0,1].
                            int trailingNullGroupStartingIndex = getStartingIndexOfTrailingNullGroup(nullPositions);
                            int oldNullPosition = nullPositions.get(trailingNullGroupStartingIndex);
                            nullPositions.set(trailingNullGroupStartingIndex, oldNullPosition - 1);
                            moveWildcardsAfterToTail(trailingNullGroupStartingIndex);
                        }
                    }
                    // Original nulls are inserted at ascending indexes, so each lands back at its
                    // index: [a,c] with a null recorded at 1 becomes [a,null,c].
                    injectNulls(result, nullPositionsInRootKey);
                    return result;
                }

                // Places the wildcards after the given index in nullPositions at the tail and
                // rebuilds nextKey from nullPositions.
                private void moveWildcardsAfterToTail(int index) {
                    int size = nextKey.size();
                    for (int j = index + 1; j < nullPositions.size(); j++) {
                        nullPositions.set(j, size - nullPositions.size() + j);
                    }
                    nextKey = new ArrayList<>(rootKeyElementsWithoutNulls);
                    for (Integer position : nullPositions) {
                        nextKey.set(position, null);
                    }
                }

                private void injectNulls(List result, List nullPositionsInRootKey) {
                    for (Integer nullIndex: (List<Integer>)nullPositionsInRootKey) {
                        result.add(nullIndex, null);
                    }
                }

                private List getNullPostionsInRootKey(List rootKey) {
                    List nullPositionsInRootKey = new ArrayList();
                    for (int i = 0; i < rootKey.size(); i++) {
                        if (rootKey.get(i) == null) {
                            nullPositionsInRootKey.add(i);
                        }
                    }
                    return nullPositionsInRootKey;
                }

                // Start of the last contiguous run in nullPositions; 0 when all positions form one
                // run.
                private int getStartingIndexOfTrailingNullGroup(List<Integer> nullPositions) {
                    for (int i = nullPositions.size() - 1; i > 0 ; i--) {
                        if (nullPositions.get(i) - 1 != nullPositions.get(i - 1)) {
                            return i;
                        }
                    }
                    return 0;
                }

                private boolean areAllNullsTogether(List<Integer> nullPositions) {
                    if (nullPositions.size() < 2) { // There is only one null or none.
                        return false;
                    }
                    int p1 = nullPositions.get(0);
                    for (int i = 1; i <  nullPositions.size(); i++) {
                        int p2 = nullPositions.get(i);
                        if (p2 - 1 != p1) {
                            return false;
                        }
                        p1 = p2;
                    }
                    return true;
                }

                private List getACopyWithoutNulls(List keyElements) {
                    List result = new ArrayList();
                    for (Object keyElement: keyElements) {
                        if (keyElement != null) {
                            result.add(keyElement);
                        }
                    }
                    return result;
                }

                // Equals numberOfNulls exactly when all wildcards sit at the front of the key.
                private int getLeadingNumberOfNulls(List key) {
                    int count = 0;
                    for (int i = 0; i < key.size(); i++) {
                        if (key.get(i) == null) {
                            count++;
                        }
                        else {
                            return count;
                        }
                    }
                    return count;
                }
            };
        };
    }
}
