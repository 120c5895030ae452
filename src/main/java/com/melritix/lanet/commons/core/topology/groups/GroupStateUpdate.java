/*
 * Holds a batch of group change operations together with the name of the user who requested them,
 * which updateState applies and records. Null constructor arguments become an empty username and
 * an empty list. The set of operation types in the batch is computed lazily on first request and
 * then cached.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class GroupStateUpdate implements Serializable {
    /*
     * GroupStateUpdate is simply a list of GroupChangeOps along with optional
     * metadata about the updates (e.g., the username)
     */

    private static final GroupStateUpdate EMPTY_INSTANCE = new GroupStateUpdate(null, null);

    /**
     * Never null, because a null argument becomes the empty string, which hasUsername treats as
     * having no username.
     */
    private final String username;
    private final ImmutableList<GroupChangeOp> updates;
    /**
     * Caches getUpdateTypes and is volatile, so a set built by one thread is seen fully by the
     * others. It is left out of equals and hashCode because it is derived from updates.
     */
    private volatile Set<GroupChangeOp.Type> updateTypes;

    public GroupStateUpdate(String username, List<GroupChangeOp> updates) {
        if (username == null) {
            this.username = "";
        } else {
            this.username = username;
        }
        if (updates == null) {
            this.updates = new ImmutableListBuilder<GroupChangeOp>().freeze();
        } else {
            this.updates = new ImmutableListBuilder<>(updates).freeze();
        }
    }

    public static GroupStateUpdate getEmptyInstance() {
        return EMPTY_INSTANCE;
    }

    public boolean isEmpty() {
        return updates.isEmpty();
    }

    public boolean hasUsername() {
        return !("".equals(username));
    }

    public String getUsername() {
        return username;
    }

    public Set<GroupChangeOp.Type> getUpdateTypes() {
        // Two threads may both find null and each build the set; they produce equal sets, so the
        // extra work is harmless.
        if (updateTypes == null) {
            EnumSet<GroupChangeOp.Type> updateTypes = EnumSet.<GroupChangeOp.Type>noneOf(GroupChangeOp.Type.class);
            for (GroupChangeOp update : updates) {
                updateTypes.add(update.getType());
            }
            this.updateTypes = Collections.<GroupChangeOp.Type>unmodifiableSet(updateTypes);
        }
        return updateTypes;
    }

    public boolean containsUpdateTypes(Set<GroupChangeOp.Type> updateTypes) {
        // This check also stops EnumSet.copyOf from failing, since copyOf throws on an empty
        // collection that is not an EnumSet.
        if (updateTypes == null || updateTypes.isEmpty()) {
            return false;
        }
        // For example, batch types {ADD_GROUP, RENAME} and query {RENAME, ADD_MEMBER} leave
        // {RENAME} after retainAll, so the result is true.
        EnumSet<GroupChangeOp.Type> updateTypesCopy = EnumSet.copyOf(updateTypes);
        updateTypesCopy.retainAll(getUpdateTypes());
        return !updateTypesCopy.isEmpty();
    }

    public ImmutableList<GroupChangeOp> getUpdates() {
        return updates;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 79 * hash + Objects.hashCode(this.username);
        hash = 79 * hash + Objects.hashCode(this.updates);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GroupStateUpdate other = (GroupStateUpdate) obj;
        if (!Objects.equals(this.username, other.username)) {
            return false;
        }
        if (!Objects.equals(this.updates, other.updates)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[username=" + getUsername()
                + ", updateTypes=" + getUpdateTypes()
                + ", updates="     + getUpdates() + "]";
    }
}
