package com.melritix.lanet.server.core.applications;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An application by name, as a member of an application group. When listed on its own it may
 * carry the name of the group it belongs to (null if none).
 */
@Immutable
public final class ApplicationMember {
    private final String name;
    private final String groupName;

    public ApplicationMember(String name) {
        this(name, null);
    }

    public ApplicationMember(String name, String groupName) {
        ValidationUtils.checkEmptyString(name);
        this.name = name;
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the name of the group the application belongs to, or null
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return the same application tagged with the given group name
     */
    public ApplicationMember withGroupName(String groupName) {
        return new ApplicationMember(name, groupName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationMember that = (ApplicationMember) o;
        return name.equals(that.name) && Objects.equals(groupName, that.groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, groupName);
    }

    @Override
    public String toString() {
        return name;
    }
}
