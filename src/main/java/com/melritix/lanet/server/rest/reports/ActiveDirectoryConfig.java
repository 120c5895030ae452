/*
 * Immutable sharing setting of the ACTIVE_DIRECTORY type that names one entity; isValid checks
 * that name against a user collection, and equality combines the superclass fields with the entity
 * name.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.userid.UserIdInfo;

import java.util.Collection;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ActiveDirectoryConfig extends SharingConfig {
// FIELDS

    private final String entityName;

// CONSTRUCTORS

    public ActiveDirectoryConfig(String entityName, Boolean attachPdf, Integer attachPdfLimit, Boolean attachCsv) {
        super(SharingType.ACTIVE_DIRECTORY, attachPdf, attachPdfLimit, attachCsv);
        ValidationUtils.checkNull(entityName);
        this.entityName = entityName;
    }

// EXPOSED METHODS

    public String getEntityName() {
        return entityName;
    }

    /**
     * Compares names with case-sensitive String.equals and returns on the first match; an empty
     * collection gives false.
     */
    public boolean isValid(Collection<UserIdInfo> users) {
        ValidationUtils.checkNull(users);

        for (UserIdInfo userIdInfo : users) {
            if (userIdInfo.getName().equals(entityName)) {
                return true;
            }
        }
        return false;
    }

// IMPLEMENTED METHODS

    @Override
    public String toString() {
        // Rendered as the sharing type's string value, " / ", then the entity name.
        return getType().getStringValue() + " / " + entityName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ActiveDirectoryConfig that = (ActiveDirectoryConfig) o;
        return Objects.equals(entityName, that.entityName);
    }

    @Override
    public int hashCode() {
        // Mixes in the superclass hash so it stays consistent with equals, which also defers to
        // super.
        return Objects.hash(super.hashCode(), entityName);
    }
}
