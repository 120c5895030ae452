package com.melritix.lanet.netflow.filters.display;

import java.util.UUID;

/**
 * Repository entry whose alternate id is a UUID.
 */
public interface UuidSettingsRepositoryEntry extends AlternateIdRepositoryEntry<UUID> {

    /**
     * @return true if this filter-related object is editable by users, i.e., can be changed or deleted.
     */
    public boolean isEditable();
}
