/*
 * An immutable, serializable record of one change to a store of SNMP connection profiles, pairing
 * the kind of change with the profiles it concerns. Instances come only from the static factories.
 * The add, edit and delete factories wrap a single profile in a one-element list, while the
 * rank-order factory carries the whole collection. Two updates are equal when their types match
 * and their profile lists are equal.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * All fields are immutable / thread safe.
 */
@Immutable
public final class SnmpCredentialStoreUpdate implements Serializable {

    /**
     * Defines the type of modification that was made to the store.
     */
    public enum Type {

        /**
         * A new record has been added to the store.
         */
        ADD,

        /**
         * The credentials for an existing record have changed.
         */
        EDIT,

        /**
         * The rank order of the list has changed.
         */
        RANK_ORDER,

        /**
         * An existing record has been deleted.
         */
        DELETE,
    }

    private final Type type;

    private final ImmutableList<ConfiguredSnmpConnectionSettings> profiles;

    /**
     * Private so that every instance goes through a factory. A null type or a null list is
     * rejected through ValidationUtils before any field is set.
     */
    private SnmpCredentialStoreUpdate(Type type,
                                      List<ConfiguredSnmpConnectionSettings> profiles) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(profiles);
        this.type = type;
        this.profiles = CollectionUtils.toImmutableList(profiles);
    }

    /**
     * The profile is null-checked before it is wrapped, so the one-element list handed on is never
     * built around a null entry.
     */
    public static SnmpCredentialStoreUpdate newAddInstance(ConfiguredSnmpConnectionSettings profile) {
        ValidationUtils.checkNull(profile);
        return new SnmpCredentialStoreUpdate(Type.ADD, CollectionUtils.toImmutableList(profile));
    }

    public static SnmpCredentialStoreUpdate newEditInstance(ConfiguredSnmpConnectionSettings profile) {
        ValidationUtils.checkNull(profile);
        return new SnmpCredentialStoreUpdate(Type.EDIT, CollectionUtils.toImmutableList(profile));
    }

    /**
     * The collection is kept in the order it iterates, which is the new rank order the update
     * reports. An empty collection passes the null check and yields an update with no profiles.
     */
    public static SnmpCredentialStoreUpdate newRankOrderInstance(Collection<ConfiguredSnmpConnectionSettings> profiles) {
        ValidationUtils.checkNull(profiles);
        return new SnmpCredentialStoreUpdate(Type.RANK_ORDER, CollectionUtils.toImmutableList(profiles));
    }

    public static SnmpCredentialStoreUpdate newDeleteInstance(ConfiguredSnmpConnectionSettings profile) {
        ValidationUtils.checkNull(profile);
        return new SnmpCredentialStoreUpdate(Type.DELETE, CollectionUtils.toImmutableList(profile));
    }

    public Type getType() {
        return type;
    }

    /**
     * @return the profiles affected by the update.
     */
    public ImmutableList<ConfiguredSnmpConnectionSettings> getProfiles() {
        return profiles;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", profiles=" + profiles + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SnmpCredentialStoreUpdate)) {
            return false;
        }
        SnmpCredentialStoreUpdate that = (SnmpCredentialStoreUpdate) o;
        // Enum constants are singletons, so == is enough for the type. The profile lists are
        // compared with their own equals.
        return type == that.type &&
                Objects.equals(profiles, that.profiles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, profiles);
    }

}
