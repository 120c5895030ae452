/*
 * Holds an application group, which is a UUID, a name and an ordered list of application members,
 * as an immutable value. The constructor runs ValidationUtils checks on all three arguments and
 * stores the members through CollectionUtils.toImmutableList. The with methods return a new group
 * with the same id and leave the receiver unchanged.
 */
package com.melritix.lanet.server.core.applications;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class ApplicationGroup {

    private final UUID id;
    private final String name;
    /**
     * Stored as the ImmutableList produced in the constructor, and getApplications returns this
     * same list object.
     */
    private final ImmutableList<ApplicationMember> applications;

    public ApplicationGroup(UUID id, String name, List<ApplicationMember> applications) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkNull(applications);

        this.id = id;
        this.name = name;
        this.applications = CollectionUtils.toImmutableList(applications);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ApplicationMember> getApplications() {
        return applications;
    }

    /**
     * Keeps the id and the members and replaces only the name, so the result is the same group
     * renamed.
     */
    public ApplicationGroup withName(String name) {
        ValidationUtils.checkEmptyString(name);
        return new ApplicationGroup(id, name, applications);
    }

    /**
     * Keeps the id and the name, so the new group replaces the members of the same group.
     */
    public ApplicationGroup withApplications(List<ApplicationMember> applications) {
        ValidationUtils.checkNull(applications);
        return new ApplicationGroup(id, name, applications);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationGroup that = (ApplicationGroup) o;
        // All three fields take part in the comparison, so two versions of one group with the same
        // id but different names or members are unequal; hashCode uses the same three fields to
        // stay consistent with this.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(applications, that.applications);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, applications);
    }

    @Override
    public String toString() {
        return "ApplicationGroup{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", applications=" + applications +
                '}';
    }
}
