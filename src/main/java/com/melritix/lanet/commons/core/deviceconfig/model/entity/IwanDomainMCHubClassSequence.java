/*
 * Describes one ordered traffic class of a hub master controller: its name and sequence number, a
 * preferred path with fallback paths, and the DSCP match statements that feed it. The constructor
 * turns null collections into empty ones, so the rendering and comparison code can iterate them
 * without null checks. toPrettyString writes the class header and the path-preference line, then
 * appends each match statement's own rendering in the set's iteration order. equals and hashCode
 * treat the fallback list as a set, so the order and repeats of fallbacks do not matter.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class IwanDomainMCHubClassSequence implements Serializable {
    private final String name;
    private final Integer sequence;
    private final String pathPreference;
    private final List<String> pathPreferenceFallbacks;
    private final Set<IwanDomainMCHubMatchDscpStatements> matchesSet;

    public IwanDomainMCHubClassSequence(String name, Integer sequence, String pathPreference, List<String> pathPreferenceFallbacks, Set<IwanDomainMCHubMatchDscpStatements> matchesSet) {
        this.name = name;
        this.sequence = sequence;
        this.pathPreference = pathPreference;
        // Null fallbacks become an empty list, which toPrettyString relies on to leave out the
        // fallback clause.
        this.pathPreferenceFallbacks = pathPreferenceFallbacks!=null ? CollectionUtils.toImmutableList(pathPreferenceFallbacks):CollectionUtils.emptyImmutableList() ;

        if (matchesSet != null) {
            // A LinkedHashSet keeps the caller's iteration order of match statements, which is the
            // order toPrettyString writes them in.
            this.matchesSet = new LinkedHashSet<>();
            for (final IwanDomainMCHubMatchDscpStatements iwanDomainMCHubMatchDscpStatements : matchesSet) {
                this.matchesSet.add(iwanDomainMCHubMatchDscpStatements);
            }
        } else {
            this.matchesSet = CollectionUtils.emptyImmutableSet();
        }
    }

    public String getName() {
        return name;
    }

    public Integer getSequence() {
        return sequence;
    }

    public String getPathPreference() {
        return pathPreference;
    }

    public List<String> getPathPreferenceFallbacks() {
        return pathPreferenceFallbacks;
    }

    public Set<IwanDomainMCHubMatchDscpStatements> getMatchesSet() {
        // The result is wrapped in an unmodifiable view because the stored LinkedHashSet can
        // itself be modified.
        return Collections.unmodifiableSet(matchesSet);
    }

    public String toPrettyString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("class "+name + " sequence "+ sequence+"\n");
        sb.append("path-preference "+ pathPreference);
        // Each fallback is followed by a space, so path preference p1 with fallbacks [f1, f2]
        // gives path-preference p1 fallback f1 f2, with a trailing space before the newline.
        if (!pathPreferenceFallbacks.isEmpty()) {
            sb.append(" fallback ");
            for (final String s : pathPreferenceFallbacks) {
                sb.append(s).append(" ");
            }
        }
        sb.append("\n");
        for (final IwanDomainMCHubMatchDscpStatements k : matchesSet) {
            sb.append(k.toPrettyString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "IwanDomainMCHubClassSequence[" +
                "name="+name+
                ", sequence="+sequence+
                ", pathPreference="+pathPreference+
                ", pathPreferenceFallbacks="+pathPreferenceFallbacks+
                ", matchesSet="+matchesSet+
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof IwanDomainMCHubClassSequence))
            return false;

        final IwanDomainMCHubClassSequence fe = (IwanDomainMCHubClassSequence) o;
        // fallbacks are compared regardless of order
        final Set<String> thisPathPref = new HashSet<>(pathPreferenceFallbacks);
        final Set<String> otherPathPref = new HashSet<>(fe.pathPreferenceFallbacks);

        return Objects.equals(name, fe.name) &&
                Objects.equals(sequence, fe.sequence) &&
                Objects.equals(pathPreference, fe.pathPreference) &&
                Objects.equals(thisPathPref, otherPathPref) &&
                Objects.equals(matchesSet, fe.matchesSet);

    }

    @Override
    public int hashCode() {
        // Fallbacks are hashed through a HashSet to stay consistent with equals, so [f1, f2] and
        // [f2, f1, f1] give the same hash.
        return Objects.hashCode(name) ^  Objects.hashCode(sequence) ^  Objects.hashCode(pathPreference) ^ Objects.hashCode(new HashSet<>(pathPreferenceFallbacks)) ^ Objects.hashCode(matchesSet);
    }
}
