/*
 * Groups the individual issues of one AddUpdateDevicesIssueType under that type's constant name
 * and human-readable description, so the group carries plain strings instead of the enum.
 */
package com.melritix.lanet.commons.core.discovery.processor.extended.issues;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;

/**
 * Represents an issue, for the specified type.
 *
 * @param <T> Type of the individual issues.
 */
public class AddUpdateDevicesIssue<T> {

    private final String type;
    private final String description;

    private final List<T> issues;

    /**
     * Validates with ValidationUtils before assigning any field, so a failing check leaves no
     * half-built object.
     */
    public AddUpdateDevicesIssue(AddUpdateDevicesIssueType type, List<T> issues) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkEmptyCollection(issues);
        // Copies the enum's name and text. For example, DEVICES_NOT_ADDED_UPDATED yields type
        // "DEVICES_NOT_ADDED_UPDATED" and description "Device Not Added or Updated: No Changes".
        this.type = type.name();
        this.description = type.getDescription();
        // The list is kept by reference, so later changes to the caller's list show up here.
        this.issues = issues;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public List<T> getIssues() {
        return issues;
    }
}
