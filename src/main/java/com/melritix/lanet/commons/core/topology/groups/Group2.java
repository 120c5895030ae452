/*
 * Models a named group of devices as an immutable value. The value holds an identifier, a name, a
 * description, two collapse flags and an ordered set of device serials, and a nested builder makes
 * changed copies of it. Groups sort by name alone through a shared collator, while equality and
 * hashing cover every field. The builder either starts from scratch or wraps an existing group.
 * When it wraps one, it keeps reading from that group and copies the settings into its own fields
 * only when a call would actually change something, so an edit that changes nothing builds the
 * same instance.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

@Immutable
public class Group2 implements Comparable<Group2>, Serializable {
    /**
     * Shared by all instances and used only by compareTo, which passes it group names.
     */
    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();
    private final GroupIdentifier groupId;
    private final String name;
    private final String description;
    private final boolean collapsed;
    private final boolean persistentCollapsedState;
    /**
     * Unmodifiable view over a private LinkedHashSet copy, so iteration follows the
     * first-insertion order of the collection given to the constructor, and later changes to that
     * collection do not show here.
     */
    private final Set<DeviceSerial> members;

    /**
     * Gives the group a freshly created identifier. A null description becomes an empty string and
     * null members become an empty set, so getDescription and getMembers never return null.
     */
    public Group2(String name, String description, boolean isCollapsed, boolean ignoreAutoCollapse, Collection<DeviceSerial> members) {
        ValidationUtils.checkEmptyString(name);
        this.groupId = new GroupIdentifier();
        this.name = name;
        this.description = description != null ? description : "";
        this.collapsed = isCollapsed;
        this.persistentCollapsedState = ignoreAutoCollapse;

        if (members != null) {
            // Copying first drops duplicates and keeps insertion order; for example, serials A, B,
            // A become A, B.
            this.members = Collections.unmodifiableSet(new LinkedHashSet<DeviceSerial>(members));
        } else {
            this.members = Collections.<DeviceSerial>emptySet();
        }
    }

    /**
     * Applies the same normalisation as the other constructor but reuses the given identifier,
     * which is how build keeps a group's identity across edits.
     */
    public Group2(GroupIdentifier groupId, String name, String description, boolean isCollapsed, boolean ignoreAutoCollapse, Collection<DeviceSerial> members) {
        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkEmptyString(name);
        this.groupId = groupId;
        this.name = name;
        this.description = description != null ? description : "";
        this.collapsed = isCollapsed;
        this.persistentCollapsedState = ignoreAutoCollapse;

        if (members != null) {
            this.members = Collections.unmodifiableSet(new LinkedHashSet<DeviceSerial>(members));
        } else {
            this.members = Collections.<DeviceSerial>emptySet();
        }
    }

    public GroupIdentifier getId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isPersistentCollapsedState() {
        return persistentCollapsedState;
    }

    public boolean hasMember(DeviceSerial deviceSerial) {
        return members.contains(deviceSerial);
    }

    /**
     * The returned set cannot be modified; calls such as add throw UnsupportedOperationException.
     */
    public Set<DeviceSerial> getMembers() {
        return members;
    }

    @Override
    public int hashCode() {
        // Covers the same six fields as equals, so equal groups hash alike; member order does not
        // matter because a set's hash is the sum of its element hashes.
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.groupId);
        hash = 97 * hash + Objects.hashCode(this.name);
        hash = 97 * hash + Objects.hashCode(this.description);
        hash = 97 * hash + (this.collapsed ? 1 : 0);
        hash = 97 * hash + (this.persistentCollapsedState ? 1 : 0);
        hash = 97 * hash + Objects.hashCode(this.members);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        final Group2 other = (Group2) obj;
        if (!Objects.equals(this.groupId, other.groupId)) { return false; }
        if (!Objects.equals(this.name, other.name)) { return false; }
        if (!Objects.equals(this.description, other.description)) { return false; }
        if (this.collapsed != other.collapsed) { return false; }
        if (this.persistentCollapsedState != other.persistentCollapsedState) { return false; }
        if (!Objects.equals(this.members, other.members)) { return false; }
        return true;
    }

    /**
     * Works like equals but skips both collapse flags, so two groups that differ only in collapsed
     * or persistentCollapsedState count as equal here.
     */
    public boolean equalsIgnoreCollapsedState(Object obj) {
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        final Group2 other = (Group2) obj;
        if (!Objects.equals(this.groupId, other.groupId)) { return false; }
        if (!Objects.equals(this.name, other.name)) { return false; }
        if (!Objects.equals(this.description, other.description)) { return false; }
        if (!Objects.equals(this.members, other.members)) { return false; }
        return true;
    }

    @Override
    public int compareTo(Group2 o) {
        // A null argument sorts this group after it. Only names are compared, so two groups with
        // different identifiers or members but the same name give 0.
        if (o== null) { return 1; }
        return PRIMARY_COLLATOR.compare(this.getName(), o.getName());
    }

    @Override
    public String toString() {
        // Prints the member count rather than the serials themselves.
        return getClass().getSimpleName() +"["
            +"groupId="+ getId().getIdString()
            +", name="+ getName()
            +", description="+ getDescription()
            +", collapsed="+ isCollapsed()
            +", persistentCollapsedState="+ isPersistentCollapsedState()
            +", members="+ getMembers().size()
            +"]";
    }

    /**
     * Mutable and meant for one thread at a time. While original is set, the builder's own fields
     * are not yet authoritative, and every getter reads from original instead.
     */
    @NotThreadSafe
    public static class Builder {
        // Kept until the first real change; the builder then copies its settings and drops it.
        private Group2 original;

        private final GroupIdentifier groupId;
        private String name;
        private String description;
        /**
         * These defaults apply to builders started from a name: collapsed, not persistent, no
         * members, and a null description that the Group2 constructor turns into an empty string
         * on build.
         */
        private boolean isCollapsed = true;
        private boolean persistentCollapsedState = false;
        private Set<DeviceSerial> members = new LinkedHashSet<DeviceSerial>();

        private Builder(String name) {
            ValidationUtils.checkEmptyString(name);
            this.original = null;
            this.groupId = new GroupIdentifier();
            this.name = name;
        }

        private Builder(GroupIdentifier groupId, String name) {
            ValidationUtils.checkNull(groupId);
            ValidationUtils.checkEmptyString(name);
            this.original = null;
            this.groupId = groupId;
            this.name = name;
        }

        /**
         * Leaves name and description null and the flags at their defaults; only
         * populateUsingOriginalSettings fills them.
         */
        private Builder(Group2 original) {
            ValidationUtils.checkNull(original);
            this.original = original;
            this.groupId = original.getId();
        }

        public static Builder newInstance(String name) {
            return new Builder(name);
        }

        public static Builder newInstance(GroupIdentifier groupId, String name) {
            return new Builder(groupId, name);
        }

        public static Builder toBuilder(Group2 original) {
            return new Builder(original);
        }

        /**
         * True for builders started from a name, and for wrapping builders once any call has
         * changed a value; false while build would still hand back the wrapped group.
         */
        public boolean isModified() {
            return original == null;
        }

        /**
         * Copies every setting out of the wrapped group, gives the builder its own mutable member
         * set, then clears original so the getters and build switch to the builder's fields. Each
         * setter calls this before writing its own field; otherwise the untouched fields would
         * stay null or at their defaults. A second call does nothing.
         */
        private void populateUsingOriginalSettings() {
            if (original != null) {
                this.name = original.getName();
                this.description = original.getDescription();
                this.isCollapsed = original.isCollapsed();
                this.persistentCollapsedState = original.isPersistentCollapsedState();
                this.members = new LinkedHashSet<DeviceSerial>(original.getMembers());
                original = null;
            }
        }

        public Builder setName(String name) {
            ValidationUtils.checkEmptyString(name);
            // Setting the same name on a wrapping builder does not copy, so build still returns
            // the original; for an original named Core, setName("Core") keeps it, while
            // setName("Edge") copies and then overwrites.
            if (original != null && !original.getName().equals(name)) {
                populateUsingOriginalSettings();
            }
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            ValidationUtils.checkNull(description);
            if (original != null && !original.getDescription().equals(description)) {
                populateUsingOriginalSettings();
            }
            this.description = description;
            return this;
        }

        public Builder setCollapsedState(boolean isCollapsed) {
            if (original != null && original.isCollapsed() != isCollapsed) {
                populateUsingOriginalSettings();
            }
            this.isCollapsed = isCollapsed;
            return this;
        }

        public Builder setPersistentCollapsedState(boolean isPersistentCollapsedState) {
            if (original != null && original.isPersistentCollapsedState() != isPersistentCollapsedState) {
                populateUsingOriginalSettings();
            }
            this.persistentCollapsedState = isPersistentCollapsedState;
            return this;
        }

        public Builder setMembers(Collection<DeviceSerial> members) {
            // The comparison uses set equality, so a list with the same serials in another order
            // or with repeats counts as unchanged. A null argument throws NullPointerException
            // when the set is copied.
            if (original != null && !original.getMembers().equals(members)) {
                populateUsingOriginalSettings();
            }
            this.members = new LinkedHashSet<DeviceSerial>(members);
            return this;
        }

        public Builder addMember(DeviceSerial member) {
            if (original != null) {
                // Adding a serial the original already holds changes nothing, so the builder stays
                // unmodified.
                if (!original.getMembers().contains(member)) {
                    populateUsingOriginalSettings();
                    members.add(member);
                }
            } else {
                members.add(member);
            }
            return this;
        }

        public Builder addMembers(Collection<DeviceSerial> members) {
            if (original != null) {
                // Copies only when at least one given serial is new; for example, with original
                // members {A, B}, adding {B} keeps the original, while adding {B, C} copies and
                // then adds C.
                if (!original.getMembers().containsAll(members)) {
                    populateUsingOriginalSettings();
                    this.members.addAll(members);
                }
            } else {
                this.members.addAll(members);
            }
            return this;
        }

        public Builder removeMember(DeviceSerial member) {
            if (original != null) {
                // Removing a serial the original lacks is a no-op that keeps the wrapped instance.
                if (original.getMembers().contains(member)) {
                    populateUsingOriginalSettings();
                    members.remove(member);
                }
            } else {
                this.members.remove(member);
            }
            return this;
        }

        public Builder removeMembers(Collection<DeviceSerial> members) {
            if (original != null) {
                // Copies only when the helper reports overlap between the original members and the
                // argument, since without overlap nothing would be removed.
                if (CollectionUtils.setIntersects(original.getMembers(), members)) {
                    populateUsingOriginalSettings();
                    this.members.removeAll(members);
                }
            } else {
                this.members.removeAll(members);
            }
            return this;
        }

        public GroupIdentifier getId() {
            return this.groupId;
        }

        public String getName() {
            if (original != null) {
                return original.getName();
            } else {
                return this.name;
            }
        }

        public String getDescription() {
            if (original != null) {
                return original.getDescription();
            } else {
                return this.description;
            }
        }

        public boolean isCollapsed() {
            if (original != null) {
                return original.isCollapsed();
            } else {
                return this.isCollapsed;
            }
        }

        public boolean isPersistentCollapsedState() {
            if (original != null) {
                return original.isPersistentCollapsedState();
            } else {
                return this.persistentCollapsedState;
            }
        }

        /**
         * Returns the wrapped group's unmodifiable set or, once copied, the builder's live set, so
         * changing the result on a modified builder changes what build uses.
         */
        public Set<DeviceSerial> getMembers() {
            if (original != null) {
                return original.getMembers();
            } else {
                return this.members;
            }
        }

        @Override
        public boolean equals(Object obj) {
            // Compares through the getters rather than the fields, so a wrapping builder that has
            // not copied yet equals a builder holding the same values in its own fields.
            if (obj == null) { return false; }
            if (getClass() != obj.getClass()) { return false; }
            final Builder other = (Builder) obj;
            if (!Objects.equals(this.getId(), other.getId())) { return false; }
            if (!Objects.equals(this.getName(), other.getName())) { return false; }
            if (!Objects.equals(this.getDescription(), other.getDescription())) { return false; }
            if (this.isCollapsed() != other.isCollapsed()) { return false; }
            if (this.isPersistentCollapsedState() != other.isPersistentCollapsedState()) { return false; }
            return Objects.equals(this.getMembers(), other.getMembers());
        }

        @Override
        public int hashCode() {
            // Uses the same getters as equals, so equal builders hash alike.
            int hash = 5;
            hash = 79 * hash + Objects.hashCode(this.getId());
            hash = 79 * hash + Objects.hashCode(this.getName());
            hash = 79 * hash + Objects.hashCode(this.getDescription());
            hash = 79 * hash + (this.isCollapsed() ? 1 : 0);
            hash = 79 * hash + (this.isPersistentCollapsedState() ? 1 : 0);
            hash = 79 * hash + Objects.hashCode(this.getMembers());
            return hash;
        }

        /**
         * Returns the wrapped instance unchanged when nothing differed. Otherwise it makes a new
         * group with the kept identifier, and the constructor copies the members, so later builder
         * calls do not affect the group.
         */
        public Group2 build() {
            if (original != null) {
                return original;
            } else {
                return new Group2(groupId, name, description, isCollapsed, persistentCollapsedState, members);
            }
        }
    }
}
