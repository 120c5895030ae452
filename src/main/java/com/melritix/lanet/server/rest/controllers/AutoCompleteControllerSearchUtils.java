/*
 * Finds autocomplete candidates in a map from device identity to that device's interface names by
 * case-insensitive substring search of a hint against the device system name and each interface
 * name. search first builds one AutoCompleteMatch per entry that matches either way. When a
 * complimentary hint is given, it then narrows each result on the other side: device matches are
 * searched again among their interface names, and interface matches against the device system
 * name. Match records one candidate as exact, partial at an index, or no match, ordering exact
 * before partial before none, and AutoCompleteMatch keeps its interface matches sorted so the
 * first is the best.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerialHostAndSystemName;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

public class AutoCompleteControllerSearchUtils {

    public static List<AutoCompleteMatch> search(
            Map<DeviceSerialHostAndSystemName, List<String>> deviceSerialHostAndSystemNameToInterfaceNameMap,
            String hint,
            String complimentaryHint
    ) {
        // The map and first hint are checked, but complimentaryHint may be null, in which case the
        // first-pass results are returned as they are. Results follow the map's entry order and
        // are not sorted here.
        ValidationUtils.checkAllNull(deviceSerialHostAndSystemNameToInterfaceNameMap, hint);
        List<AutoCompleteMatch> autoCompleteMatches = deviceSerialHostAndSystemNameToInterfaceNameMap.entrySet().stream()
                .map(entry -> matchAnyOrNull(entry.getKey(), entry.getValue(), hint))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Entries that matched the first hint but not the complimentary one are dropped.
        if (complimentaryHint != null) {
            return autoCompleteMatches.stream()
                    .map(match -> getComplimentaryMatchOrNull(match, complimentaryHint))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        return autoCompleteMatches;
    }

    private static AutoCompleteMatch getComplimentaryMatchOrNull(AutoCompleteMatch previousMatch, String complimentaryHint) {
        ValidationUtils.checkAllNull(previousMatch, complimentaryHint);

        // isInterfaceMatch is false whenever the device matches, so the two branches are exclusive
        // and a device match takes precedence.
        if (previousMatch.isDeviceMatch()) {
            return matchInterfaceNamesOrNull(previousMatch, complimentaryHint);
        } else if (previousMatch.isInterfaceMatch()) {
            return matchDeviceHostnameOrNull(previousMatch, complimentaryHint);
        }
        return null;
    }

    private static AutoCompleteMatch matchInterfaceNamesOrNull(AutoCompleteMatch previousMatch, String hint) {
        ValidationUtils.checkAllNull(previousMatch, hint);
        // For a device match the interface list still holds every interface of the device, because
        // matchAnyOrNull does not filter it in that case.
        List<Match<String>> interfaceNameMatches = previousMatch.getInterfaceNames().stream()
                .map(interfaceName -> getMatch(hint, interfaceName, Function.identity()))
                .collect(Collectors.toList());

        if (interfaceNameMatches.stream().noneMatch(Match::isMatching)) {
            return null;
        }
        // Keeps only interfaces matching the second hint; the constructor re-sorts them best
        // first.
        return previousMatch.withInterfaceNameMatches(
                interfaceNameMatches.stream()
                        .filter(Match::isMatching)
                        .collect(Collectors.toList()));
    }

    private static AutoCompleteMatch matchDeviceHostnameOrNull(AutoCompleteMatch previousMatch, String hint) {
        ValidationUtils.checkAllNull(previousMatch, hint);
        // Replaces the device match with one against the second hint; the interface list already
        // holds only the interfaces that matched the first hint.
        Match<DeviceSerialHostAndSystemName> deviceSerialHostAndSystemNameMatch =
                getMatch(hint, previousMatch.getDeviceSerialHostAndSystemName(), DeviceSerialHostAndSystemName::getDeviceSystemName);

        if (!deviceSerialHostAndSystemNameMatch.isMatching()) {
            return null;
        }
        // With the device now matching, the returned object reports isDeviceMatch true and
        // isInterfaceMatch false.
        return previousMatch.withDeviceSerialHostAndSystemNameMatch(deviceSerialHostAndSystemNameMatch);
    }

    private static AutoCompleteMatch matchAnyOrNull(
            DeviceSerialHostAndSystemName deviceSerialHostAndSystemName,
            List<String> interfaceNames,
            String hint
    ) {
        ValidationUtils.checkAllNull(deviceSerialHostAndSystemName, interfaceNames, hint);

        Match<DeviceSerialHostAndSystemName> deviceSerialHostAndSystemNameMatch =
                getMatch(hint, deviceSerialHostAndSystemName, DeviceSerialHostAndSystemName::getDeviceSystemName);

        List<Match<String>> interfaceNameMatches = interfaceNames.stream()
                .map(interfaceName -> AutoCompleteControllerSearchUtils.getMatch(hint, interfaceName, Function.identity()))
                .collect(Collectors.toList());

        AutoCompleteMatch autoCompleteMatch = new AutoCompleteMatch(
                deviceSerialHostAndSystemNameMatch,
                interfaceNameMatches);

        // Worked case: hint "eth" with system name "core-sw1" and interfaces "eth0" and "mgmt"
        // gives an interface match holding only "eth0" at index 0. Hint "sw" instead gives a
        // device match at index 5 that keeps both interfaces unfiltered.
        if (autoCompleteMatch.isInterfaceMatch()) {
            return autoCompleteMatch.withInterfaceNameMatches(interfaceNameMatches.stream()
                    .filter(Match::isMatching)
                    .collect(Collectors.toList()));
        } else if (autoCompleteMatch.isDeviceMatch()) {
            return autoCompleteMatch;
        } else {
            return null;
        }
    }

    private static <T> Match<T> getMatch(String hint, T data, Function<T, String> stringExtractor) {
        ValidationUtils.checkAllNull(hint, data, stringExtractor);
        // Both sides are lower-cased so matching ignores case: hint "Eth" in "ge-eth1" is found at
        // index 3 and yields a partial match.
        String lowercaseHint = hint.toLowerCase();
        String extractedString = stringExtractor.apply(data);

        // A null extracted string yields noMatch rather than an exception.
        if (extractedString != null) {
            extractedString = extractedString.toLowerCase();
            int matchingIndex = extractedString.indexOf(lowercaseHint);
            if (matchingIndex >= 0) {
                // Only full-string equality counts as exact, and exact matches are given index 0.
                boolean exactMatch = extractedString.equals(lowercaseHint);
                if (exactMatch) {
                    return Match.exactMatch(data);
                } else {
                    return Match.partialMatch(data, matchingIndex);
                }
            }
        }
        return Match.noMatch(data);
    }

    @Immutable
    public static class Match<T> implements Comparable<Match<T>> {
        private final T matchData;
        private final boolean exactMatch;
        private final int matchIndex;
        /**
         * Shared ordering: exact matches come first through reverse boolean order, then ascending
         * adjusted index, so no-match entries sort last. Example order: exact, partial at 0,
         * partial at 2, none.
         */
        private static final Comparator<Match<?>> matchComparator;
        private static final int NO_MATCH_INDEX = -1;

        static {
            Comparator<Match<?>> primaryComparator = Comparator.comparing(Match::isExactMatch, Comparator.reverseOrder());
            Comparator<Match<?>> secondaryComparator = Comparator.comparing(Match::getAdjustedMatchIndex);
            matchComparator = primaryComparator.thenComparing(secondaryComparator);
        }

        /**
         * The public constructor does not check the index; the factories below keep -1 reserved
         * for noMatch.
         */
        public Match(T matchData, boolean exactMatch, int matchIndex) {
            ValidationUtils.checkNull(matchData);
            this.matchData = matchData;
            this.exactMatch = exactMatch;
            this.matchIndex = matchIndex;
        }

        public T getMatchData() {
            return matchData;
        }

        public boolean isExactMatch() {
            return exactMatch;
        }

        public int getMatchIndex() {
            return matchIndex;
        }

        /**
         * Maps the -1 sentinel to Integer.MAX_VALUE so no-match candidates sort after every real
         * index.
         */
        public int getAdjustedMatchIndex() {
            return matchIndex == NO_MATCH_INDEX ? Integer.MAX_VALUE : matchIndex;
        }

        public boolean isMatching() {
            return matchIndex != NO_MATCH_INDEX;
        }

        @Override
        public int compareTo(Match<T> o) {
            return matchComparator.compare(this, o);
        }

        public static <T> Match<T> exactMatch(T matchData) {
            ValidationUtils.checkNull(matchData);
            return new Match<>(matchData, true, 0);
        }

        public static <T> Match<T> partialMatch(T matchData, int matchIndex) {
            ValidationUtils.checkNull(matchData);
            if (matchIndex == NO_MATCH_INDEX) {
                throw new IllegalArgumentException("matchIndex must != -1, use noMatch instead");
            }
            return new Match<>(matchData, false, matchIndex);
        }

        public static <T> Match<T> noMatch(T matchData) {
            ValidationUtils.checkNull(matchData);
            return new Match<>(matchData, false, NO_MATCH_INDEX);
        }
    }

    @Immutable
    public static class AutoCompleteMatch {
        private final Match<DeviceSerialHostAndSystemName> deviceSerialHostAndSystemNameMatch;
        private final List<Match<String>> interfaceNameMatches;
        /**
         * Sentinel that getBestInterfaceMatch returns for an empty list, so callers get a
         * non-matching result instead of null.
         */
        private static final Match<String> NO_INTERFACES_MATCH = Match.noMatch("");

        public AutoCompleteMatch(
                Match<DeviceSerialHostAndSystemName> deviceSerialHostAndSystemNameMatch,
                List<Match<String>> interfaceNameMatches
        ) {
            ValidationUtils.checkAllNull(deviceSerialHostAndSystemNameMatch, interfaceNameMatches);
            this.deviceSerialHostAndSystemNameMatch = deviceSerialHostAndSystemNameMatch;
            // Stores a sorted copy, so index 0 is always the best interface match under the Match
            // ordering. Sorting is stable, so equal matches keep their input order.
            this.interfaceNameMatches = interfaceNameMatches.stream().sorted().collect(Collectors.toList());
        }

        public boolean isDeviceMatch() {
            return deviceSerialHostAndSystemNameMatch.isMatching();
        }

        public boolean isInterfaceMatch() {
            // An interface-only match: this is false whenever the device itself matches.
            return getBestInterfaceMatch().isMatching() && !isDeviceMatch();
        }

        public Match<DeviceSerialHostAndSystemName> getDeviceSerialHostAndSystemNameMatch() {
            return deviceSerialHostAndSystemNameMatch;
        }

        public Match<String> getBestInterfaceMatch() {
            if (interfaceNameMatches.isEmpty()) {
                return NO_INTERFACES_MATCH;
            }
            return interfaceNameMatches.get(0);
        }

        public List<Match<String>> getInterfaceNameMatches() {
            return interfaceNameMatches;
        }

        public DeviceSerialHostAndSystemName getDeviceSerialHostAndSystemName() {
            return deviceSerialHostAndSystemNameMatch.getMatchData();
        }

        public List<String> getInterfaceNames() {
            // Names come out in the sorted best-first order, not the order of the list passed in.
            return interfaceNameMatches.stream().map(Match::getMatchData).collect(Collectors.toList());
        }

        public AutoCompleteMatch withInterfaceNameMatches(List<Match<String>> interfaceNameMatches) {
            ValidationUtils.checkNull(interfaceNameMatches);
            return new AutoCompleteMatch(deviceSerialHostAndSystemNameMatch, interfaceNameMatches);
        }

        public AutoCompleteMatch withDeviceSerialHostAndSystemNameMatch(Match<DeviceSerialHostAndSystemName> deviceSerialHostAndSystemNameMatch) {
            return new AutoCompleteMatch(deviceSerialHostAndSystemNameMatch, interfaceNameMatches);
        }

        public boolean isDeviceExactMatch() {
            return deviceSerialHostAndSystemNameMatch.isExactMatch();
        }

        public boolean isBestInterfaceNameExactMatch() {
            return getBestInterfaceMatch().isExactMatch();
        }

        public int getAdjustedDeviceMatchIndex() {
            return deviceSerialHostAndSystemNameMatch.getAdjustedMatchIndex();
        }

        public int getAdjustedBestInterfaceNameMatchIndex() {
            return getBestInterfaceMatch().getAdjustedMatchIndex();
        }

        public String getDeviceSystemName() {
            return deviceSerialHostAndSystemNameMatch.getMatchData().getDeviceSystemName();
        }
    }
}
