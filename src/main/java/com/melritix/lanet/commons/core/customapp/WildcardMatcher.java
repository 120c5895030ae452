package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Matches strings against a pattern in which '*' stands for any run of characters.
 */

class WildcardMatcher {

    private final String pattern;
    private final List<String> segments;
    private final boolean openStart;
    private final boolean openEnd;


    public WildcardMatcher(String pattern) {
        ValidationUtils.checkEmptyString(pattern);
        this.pattern = pattern;
        // split drops trailing empty strings but keeps a leading one, and runs of '*' produce
        // empty strings. The filter removes all of these, so "**a*" gives the single segment "a".
        final List<String> strings = Arrays.asList(pattern.split("\\*"));
        this.segments = strings.stream().filter(string -> !string.isEmpty()).collect(Collectors.toList());
        this.openStart = pattern.startsWith("*");
        this.openEnd = pattern.endsWith("*");
    }


    public boolean matches(String input) {
        ValidationUtils.checkNull(input);
        // if pattern is just wildcards or equals input, we can consider that the input always match the pattern
        if (segments.isEmpty() || input.equals(pattern)) {
            return true;
        }
        // loop over segments
        int index = -1;
        int nextIndex = -1;
        final Iterator<String> iter = segments.iterator();
        String segment = iter.next();
        // Without a leading '*', the first segment must sit at position 0. For example, pattern
        // "a*c" rejects "bac".
        if (openStart) {
            index = (iter.hasNext() || openEnd) ? input.indexOf(segment) : input.lastIndexOf(segment);
            if (index < 0) {
                return false;
            }
        } else {
            if (!input.startsWith(segment)) {
                return false;
            }
            index = 0;
        }
        nextIndex = index + segment.length();
        while (iter.hasNext()) {
            segment = iter.next();
            // Each segment is searched for at its earliest position after the end of the previous
            // one, except a final segment without a trailing '*', which is taken at its last position.
            index = (iter.hasNext() || openEnd) ? input.indexOf(segment, nextIndex) : input.lastIndexOf(segment);
            if (index < nextIndex) {
                return false;
            }
            nextIndex = index + segment.length();
        }
        // Characters left after the last matched segment are accepted only when the pattern ends
        // with '*'. For example, "a*c" against "acx" ends at position 2 of 3, so the result is
        // false.
        if (nextIndex < input.length()) {
            return openEnd;
        }
        return true;
    }
}
