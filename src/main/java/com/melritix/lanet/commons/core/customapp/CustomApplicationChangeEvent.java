/*
 * Immutable record of one change to an ordered list of custom applications: the change type, the
 * affected id, the position before and after, and the application where there is one. Static
 * factories fill in these fields for each change type, using -1 for a position that does not
 * apply. The with-methods copy an event with one field replaced.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public final class CustomApplicationChangeEvent implements Serializable {

    public static enum ChangeType {
        ADDED,
        UPDATED,
        REMOVED
    }

    /**
     * An added entry has no old position, so oldIndex is -1; the id is read from the application.
     */
    public static CustomApplicationChangeEvent createAddedEvent(int index, CustomApplication customApplication) {
        ValidationUtils.checkNull(customApplication);
        return new CustomApplicationChangeEvent(ChangeType.ADDED, -1, index, customApplication.getId(), customApplication);
    }

    /**
     * Keeps both positions, e.g. oldIndex 2 and newIndex 0 for an entry moved from position 2 to
     * 0.
     */
    public static CustomApplicationChangeEvent createUpdatedEvent(int oldIndex, int newIndex, CustomApplication customApplication) {
        ValidationUtils.checkNull(customApplication);
        return new CustomApplicationChangeEvent(ChangeType.UPDATED, oldIndex, newIndex, customApplication.getId(), customApplication);
    }

    /**
     * A removal carries only the id and old position: newIndex is -1 and getCustomApplication
     * returns null.
     */
    public static CustomApplicationChangeEvent createRemovedEvent(int index, UUID id) {
        return new CustomApplicationChangeEvent(ChangeType.REMOVED, index, -1, id, null);
    }

    private final ChangeType changeType;
    private final int oldIndex;
    private final int newIndex;
    private final UUID id;
    private final CustomApplication customApplication;

    /**
     * Private, so events come only from the factories and with-methods; changeType and id go
     * through ValidationUtils, while the indexes and application do not.
     */
    private CustomApplicationChangeEvent(ChangeType changeType, int oldIndex, int newIndex, UUID id, CustomApplication customApplication) {
        ValidationUtils.checkNull(changeType);
        ValidationUtils.checkNull(id);

        this.changeType = changeType;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
        this.id = id;
        this.customApplication = customApplication;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public UUID getId() {
        return id;
    }

    public int getOldIndex() {
        return oldIndex;
    }

    public int getNewIndex() {
        return newIndex;
    }

    public CustomApplication getCustomApplication() {
        return customApplication;
    }

    public CustomApplicationChangeEvent withOldIndex(int oldIndex) {
        return new CustomApplicationChangeEvent(this.changeType, oldIndex, this.newIndex, this.id, this.customApplication);
    }

    public CustomApplicationChangeEvent withNewIndex(int newIndex) {
        return new CustomApplicationChangeEvent(this.changeType, this.oldIndex, newIndex, this.id, this.customApplication);
    }

    /**
     * Keeps the stored id instead of reading it from the new application, and accepts null.
     */
    public CustomApplicationChangeEvent withCustomApplication(CustomApplication customApplication) {
        return new CustomApplicationChangeEvent(this.changeType, this.oldIndex, this.newIndex, this.id, customApplication);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is enough here because the class is final.
        if (!(o instanceof CustomApplicationChangeEvent)) {
            return false;
        }

        CustomApplicationChangeEvent cace = (CustomApplicationChangeEvent) o;
        return Objects.equals(this.changeType, cace.changeType) &&
                this.oldIndex == cace.oldIndex &&
                this.newIndex == cace.newIndex &&
                Objects.equals(this.id, cace.id) &&
                Objects.equals(this.customApplication, cace.customApplication);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.changeType, this.oldIndex, this.newIndex, this.id, this.customApplication);
    }

    @Override
    public String toString() {
        return "CustomApplicationChangeEvent[changeType=" + this.changeType + ",oldIndex=" + this.oldIndex + ",newIndex=" + this.newIndex + ",id=" + this.id + ",customApplication=" + this.customApplication + "]";
    }
}
