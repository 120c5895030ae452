/*
 * Filters a collection by a case-insensitive substring match on a string taken from each item,
 * skipping items whose extractor returns null. The four-argument search records for each hit
 * whether the whole string equals the hint and where the hint first occurs. It then ranks the hits
 * and cuts them to an optional limit. The three-argument search keeps collection order, with no
 * ranking or limit.
 */
package com.melritix.commons.text;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class StringSearchUtils {

    private StringSearchUtils() {
    }


    public static <T> List<T> search(Collection<T> collection,
                                     Function<T, String> stringExtractor,
                                     String hint,
                                     Number limit) {
        ValidationUtils.checkNull(collection);
        ValidationUtils.checkNull(stringExtractor);
        ValidationUtils.checkEmptyString(hint);
        // A null limit means no cap. The limit is read through longValue, so a fractional value
        // such as 0.5 truncates to 0 and is rejected.
        if (limit != null && limit.longValue() <= 0) {
            throw new IllegalArgumentException("A positive limit value is required");
        }

        String lowerCaseHint = hint.toLowerCase();

        List<Match<T>> matchingResults = new ArrayList<>();

        for (T item : collection) {
            String extractedString = stringExtractor.apply(item);
            if (extractedString != null) {
                String lowerCaseExtractedString = extractedString.toLowerCase();
                // The index is the first occurrence: hint "an" in "Banana" gives 1.
                int matchingIndex = lowerCaseExtractedString.indexOf(lowerCaseHint);
                if (matchingIndex >= 0) {
                    // Both sides are lowercased, so "APPLE" counts as exact for hint "apple".
                    boolean exactMatch = lowerCaseExtractedString.equals(lowerCaseHint);

                    matchingResults.add(new Match<>(item, exactMatch, matchingIndex, extractedString));
                }
            }
        }

        // An empty result skips building the comparator and sorting.
        if (matchingResults.isEmpty()) {
            return Collections.emptyList();
        }


        Comparator<Match<T>> comparator = createComparator();

        // Sorting runs before the limit, so the best-ranked items are kept. For hint "an" with
        // items "Banana", "and", "an", the order is "an" (exact), "and" (index 0), then "Banana"
        // (index 1). A limit of 2 keeps the first two.
        return matchingResults.stream()
                .sorted(comparator)
                .map(Match::getItem)
                .limit(limit == null ? matchingResults.size() : limit.longValue())
                .collect(Collectors.toList());
    }


    public static <T> List<T> search(Collection<T> collection,
                                     Function<T, String> stringExtractor,
                                     String hint) {
        ValidationUtils.checkNull(collection);
        ValidationUtils.checkNull(stringExtractor);
        ValidationUtils.checkEmptyString(hint);

        List<T> matchingResults = new ArrayList<>();

        for (T item : collection) {
            String extractedString = stringExtractor.apply(item);
            if (extractedString != null) {
                String lowerCaseExtractedString = extractedString.toLowerCase();
                // Lowercasing the hint inside the loop gives the same result as doing it once.
                String lowerCaseHint = hint.toLowerCase();
                // This is the same test as indexOf >= 0 in the ranked overload.
                if (lowerCaseExtractedString.contains(lowerCaseHint)) {

                    matchingResults.add(item);
                }
            }
        }

        // Unlike the ranked overload, no matches yields an empty ArrayList rather than
        // Collections.emptyList.
        return matchingResults;
    }

    private static <T> Comparator<Match<T>> createComparator() {
        // Booleans order false before true, so reversing puts exact matches first.
        Comparator<Match<T>> primaryComparator = Comparator.comparing(Match::isExactMatch, Comparator.reverseOrder());
        Comparator<Match<T>> secondaryComparator = Comparator.comparing(Match::getIndex);
        // The final tie-break compares the original strings ignoring case. Full ties keep their
        // collection order, because sorted is stable on this ordered stream.
        Comparator<Match<T>> tertiaryComparator = Comparator.comparing(Match::getExtractedString, String.CASE_INSENSITIVE_ORDER);
        return primaryComparator.thenComparing(secondaryComparator).thenComparing(tertiaryComparator);
    }

    /**
     * Pairs an item with the three keys used by the comparator.
     */
    private static class Match<T> {
        private final T item;
        private final boolean exactMatch;
        private final int index;
        private final String extractedString;

        public Match(T item, boolean exactMatch, int index, String extractedString) {

            ValidationUtils.checkNull(item);
            ValidationUtils.checkNull(extractedString);

            this.item = item;
            this.exactMatch = exactMatch;
            this.index = index;
            this.extractedString = extractedString;
        }

        public T getItem() {
            return item;
        }

        public boolean isExactMatch() {
            return exactMatch;
        }

        public int getIndex() {
            return index;
        }

        public String getExtractedString() {
            return extractedString;
        }
    }

}
