/*
 * Identifies an application group by id, name and type string, and supplies the total order that
 * sorted group maps use. compareTo and equals both look at all three fields and treat two nulls as
 * equal, so a sorted map never merges two keys that equals tells apart, and never keeps apart two
 * that it treats as equal.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

/**
 * Key of an application group: its id, its name and its type name (see {@link Type}; groups built
 * from NBAR2 families carry "Nbar"). The group maps are sorted by key, which orders groups by name,
 * then type, then id.
 */
public final class ApplicationGroupKey implements Serializable, Comparable<ApplicationGroupKey> {
    private static final long serialVersionUID = 1L;

    /**
     * Compares name, then type, then id, each with nulls first. For example "Mail" sorts before
     * "Web"; two "Voice" groups sort the "Applications" type before "Pfr"; and a key with a null
     * name sorts before both.
     */
    private static final Comparator<ApplicationGroupKey> ORDER = Comparator
            .comparing(ApplicationGroupKey::getApplicationGroupName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
            .thenComparing(ApplicationGroupKey::getType, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
            .thenComparing(ApplicationGroupKey::getApplicationGroupId, Comparator.nullsFirst(Comparator.<UUID>naturalOrder()));

    /**
     * The group types that the code tells apart by name.
     */
    public enum Type {
        PFR("Pfr"),
        APPLICATIONS("Applications");

        private final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Returns the string stored in a key's type field; the key keeps a plain string, so type
         * names outside this enum can also appear.
         */
        public String getTypeName() {
            return typeName;
        }
    }

    /**
     * Any of the three fields may be null; the constructor checks none of them.
     */
    private final UUID applicationGroupId;
    private final String applicationGroupName;
    private final String type;

    public ApplicationGroupKey(UUID applicationGroupId, String applicationGroupName, String type) {
        this.applicationGroupId = applicationGroupId;
        this.applicationGroupName = applicationGroupName;
        this.type = type;
    }

    public UUID getApplicationGroupId() {
        return applicationGroupId;
    }

    public String getApplicationGroupName() {
        return applicationGroupName;
    }

    public String getType() {
        return type;
    }

    @Override
    public int compareTo(ApplicationGroupKey o) {
        return ORDER.compare(this, o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApplicationGroupKey)) return false;
        ApplicationGroupKey that = (ApplicationGroupKey) o;
        return Objects.equals(applicationGroupId, that.applicationGroupId) &&
                Objects.equals(applicationGroupName, that.applicationGroupName) &&
                Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(applicationGroupId, applicationGroupName, type);
    }

    @Override
    public String toString() {
        // Shows only the name, so two groups with the same name but a different type or id print
        // alike, and a null name prints as null.
        return applicationGroupName;
    }
}
