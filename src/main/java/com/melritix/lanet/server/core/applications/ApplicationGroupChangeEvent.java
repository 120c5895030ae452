/*
 * Describes one change to an application group by pairing a ChangeType with the affected group.
 * The constructor is private, so instances come only from the three static factories, which check
 * the group first. ApplicationGroupsListener receives these events in lists.
 */
package com.melritix.lanet.server.core.applications;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

public class ApplicationGroupChangeEvent implements Serializable {

    public static ApplicationGroupChangeEvent createAddedEvent(ApplicationGroup applicationGroup) {
        ValidationUtils.checkNull(applicationGroup);
        return new ApplicationGroupChangeEvent(ChangeType.ADDED, applicationGroup);
    }

    public static ApplicationGroupChangeEvent createUpdateEvent(ApplicationGroup applicationGroup) {
        ValidationUtils.checkNull(applicationGroup);
        return new ApplicationGroupChangeEvent(ChangeType.UPDATED, applicationGroup);
    }

    public static ApplicationGroupChangeEvent createRemovedEvent(ApplicationGroup applicationGroup) {
        ValidationUtils.checkNull(applicationGroup);
        return new ApplicationGroupChangeEvent(ChangeType.REMOVED, applicationGroup);
    }

    /**
     * Neither field has a setter; both are assigned only in the private constructor.
     */
    private ChangeType type;

    private ApplicationGroup applicationGroup;

    private ApplicationGroupChangeEvent(ChangeType type, ApplicationGroup applicationGroup) {
        this.type = type;
        this.applicationGroup = applicationGroup;
    }

    public ChangeType getType() {
        return type;
    }

    public ApplicationGroup getApplicationGroup() {
        return applicationGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationGroupChangeEvent that = (ApplicationGroupChangeEvent) o;
        // Enum constants are singletons, so comparing type with == is enough; the group is
        // compared with ApplicationGroup.equals, which covers its id, name and members.
        return type == that.type && applicationGroup.equals(that.applicationGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, applicationGroup);
    }

    /**
     * Says whether the carried group was added, updated or removed.
     */
    public enum ChangeType {
        ADDED,
        UPDATED,
        REMOVED;
    }

}
