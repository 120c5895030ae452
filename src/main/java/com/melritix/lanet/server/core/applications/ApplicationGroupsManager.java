package com.melritix.lanet.server.core.applications;

import com.melritix.commons.collection.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Application Groups Manager manages the application groups and handles the associated listeners.
 *
 * For each add, update and delete request, the Application Groups Manager:
 *  - Checks the validity of the request.
 *  - If the request is valid:
 *      - Creates the new application group(s) or updates / removes one or more existing application groups
 *      - Persists the new / updated / deleted application group(s).
 *      - Notifies observers about the changes.
 */
public interface ApplicationGroupsManager {

    /**
     * Gets the list of application groups.
     *
     * @return Groups
     */
    ImmutableList<ApplicationGroup> getApplicationGroups();

    /**
     * Gets an application group by ID.
     *
     * @param id Application Group ID.
     *           Must not be {@code null}.
     * @return   An application group or {@code null} if it is not found.
     */
    ApplicationGroup getApplicationGroupById(UUID id);

    /**
     * Gets an application group by name (case insensitive).
     *
     * If multiple application groups have the same name, one of them is returned.
     * Use {@link #getApplicationGroupById(UUID)} if you need a unique application group.
     *
     * @param name  Application Group name.
     *              Must not be {@code null}.
     * @return      An application group or {@code null} if it is not found.
     */
    ApplicationGroup getApplicationGroupByName(String name);

    /**
     * Gets the application group that contains the given application name as a member.
     * Returns null if not found.
     * @param applicationName Application member name
     * @return The application group that contains the given application name as a member, or null
     */
    ApplicationGroup getGroupForApplication(String applicationName);

    /**
     * Adds an application group.
     *
     * @param name               Group name. Must not be {@code null} nor empty (after stripping any leading/trailing whitespaces).
     * @param applicationMembers Applications in the new group;
     *                           maybe empty (no application is in the group),
     *                           but not {@code null}
     * @return                   The new application group (with set ID).
     */
    ApplicationGroup addApplicationGroup(String name, List<ApplicationMember> applicationMembers);

    /**
     * Adds groups of applications.
     *
     * @param applicationGroups Groups to be added.
     *                          Keys are group names and values are applications in the group.
     *                          Keys must not be {@code null} nor empty (after stripping any leading/trailing whitespaces).
     *                          Values must not be {@code null}, can be empty (groups with no applications)
     *                          A group name cannot be duplicate of an existing group name.
     *                          A group cannot be duplicate of another group (including name and applications).
     */
    void addApplicationGroups(Map<String, List<ApplicationMember>> applicationGroups);

    /**
     * Updates an application group name.
     *
     * @param id              ID of the application group to be updated.
     *                        Cannot be {@code null}
     * @param newGroupName    New group name.
     *                        Cannot be {@code null}
     *                        Cannot be empty (after stripping any leading/trailing whitespaces).
     *                        Must be different than the existing group name;
     *                        also cannot be duplicate of a different existing group name.
     * @return                Updated application group
     */
    ApplicationGroup updateApplicationGroupName(UUID id, String newGroupName);

    /**
     * Updates the list of applications in an application group.
     *
     * @param id                ID of the application group to be updated
     *                          Cannot be {@code null}
     * @param newApplications   The new list of applications of the application group to be updated.
     *                          Cannot be {@code null}; can be empty.
     *                          Cannot be duplicate of the existing list of applications.
     * @return                  Updated application group
     */
    ApplicationGroup updateApplicationGroupApplications(UUID id, List<ApplicationMember> newApplications);

    /**
     * Updates an application group.
     *
     * The same modifications rules apply to each of the fields of an application group.
     *
     * @param id                ID of the application group to be updated.
     *                          Cannot be {@code null}
     * @param newGroupName      New group name.
     *                          Cannot be {@code null}
     *                          Cannot be empty (after stripping any leading/trailing whitespaces).
     *                          Must be different than the existing group name;
     *                          also cannot be duplicate of a different existing group name.
     * @param newApplications   The new list of applications of the application group to be updated.
     *                          Cannot be {@code null}; can be empty.
     *                          Cannot be duplicate of the existing list of applications.
     * @return                  Updated application group
     */
    ApplicationGroup updateApplicationGroup(UUID id, String newGroupName, List<ApplicationMember> newApplications);


    /**
     * Deletes an application group.
     */
    void deleteApplicationGroup(UUID id);

    /**
     * Adds an Application Groups Listener.
     */
    void addApplicationGroupsListener(ApplicationGroupsListener groupSetListener);

    /**
     * Removes a previously registered Application Groups Listener.
     */
    void removeApplicationGroupsListener(ApplicationGroupsListener groupSetListener);

    /**
     * Ends the manager's lifecycle. No contract is stated here for listeners or for later calls,
     * so each implementation decides what close releases.
     */
    void close();

}
