/*
 * Keeps an in-memory, lock-guarded view of application groups built from a replicated property
 * store, and keeps the two in step in both directions. Reads are served from three maps: group id
 * to group, group name to id, and application name to id. Each update method checks its input,
 * changes the maps under stateLock, fires change events to listeners, then sends matching add,
 * edit or remove ops to the store tagged with this class as their source. A store listener applies
 * changes from any other source to the maps and fires events for them. When an application is put
 * in a group, processGroupApplications takes it out of the group that held it before, and every
 * query and update brackets its work with shutdownSynchronizer so close can refuse new calls.
 */
package com.melritix.lanet.server.core.applications;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyAddOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyEditOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyRemoveOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinitionIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

public class ApplicationGroupsManagerImpl implements ApplicationGroupsManager {

    /**
     * Message of the IllegalStateException that each query and update method throws once
     * shutdownSynchronizer.acquire() fails after close.
     */
    private static String ERROR_APPLICATION_GROUPS_MANAGER_CLOSED = "Application Groups Manager is closed";

    /**
     * Replicated store of group definitions: the maps are filled from it at construction, and each
     * update method writes its ops back to it through performChanges.
     */
    private final ApplicationGroupPropertiesImpl applicationGroupProperties;

    //Lock used to synchronize access to the mutable state
    private final Object stateLock = new Object();

    /**
     * Primary map holding the current ApplicationGroup value for each group id; the two maps below
     * store only ids and are resolved through this one.
     */
    @GuardedBy("stateLock")
    private Map<UUID, ApplicationGroup> idToApplicationGroupMap = new HashMap<>();
    /**
     * Index from group name to id, used to reject duplicate names and to serve
     * getApplicationGroupByName; it is kept in step with the name of the group stored under that
     * id.
     */
    @GuardedBy("stateLock")
    private Map<String, UUID> nameToApplicationGroupIdMap = new HashMap<>();
    /**
     * Index from application name to the id of the one group that holds it, so each application
     * belongs to at most one group here; a later put for the same name replaces the earlier owner.
     */
    @GuardedBy("stateLock")
    private Map<String, UUID> applicationToApplicationGroupIdMap = new HashMap<>();

    /**
     * Delivers applicationGroupsChanged calls to registered listeners, using the EDT executor
     * chosen in the constructor.
     */
    private final EventDispatcher<ApplicationGroupsListener> eventDispatcher;

    /**
     * Counts calls in progress through acquire and release and marks the manager closed; close
     * relies on it.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * The maps are filled from the store before the change listener is registered, so the initial
     * load fires no events.
     */
    public ApplicationGroupsManagerImpl(ApplicationGroupPropertiesImpl applicationGroupProperties) {
        ValidationUtils.checkNull(applicationGroupProperties);
        this.applicationGroupProperties = applicationGroupProperties;
        populateInternalMaps();
        eventDispatcher = EventDispatcher.makeDispatcher(ApplicationGroupsListener.class, SerialExecutors.EDT_EXECUTOR);

        //Listen for property changes
        applicationGroupProperties.addChangeListener(event -> {
            //Only process change events fired from sources other than this class
            if (!getClass().equals(event.getSource())) {
                // All ops of one store change event are collected here and fired as a single
                // applicationGroupsChanged call at the end.
                List<ApplicationGroupChangeEvent> events = new ArrayList<>();
                //Process the change ops
                List<ReplicablePropertyChangeOp> changes = event.getChanges();
                for (ReplicablePropertyChangeOp changeOp : changes) {
                    //The change ops will be either for ADD, EDIT, REMOVE.
                    if (changeOp instanceof ReplicablePropertyAddOp) {
                        // An add op carries the full definition, which is converted to a domain
                        // group and entered into all three maps.
                        ApplicationGroupDefinition definition = (ApplicationGroupDefinition) ((ReplicablePropertyAddOp) changeOp).getValue();
                        ApplicationGroup applicationGroup = convert(definition);
                        events.add(applicationGroupAdded(applicationGroup));
                    } else if (changeOp instanceof ReplicablePropertyEditOp) {
                        // An edit op carries both values: the old one is needed so that the old
                        // name and old members can be taken out of the maps before the new ones go
                        // in.
                        ApplicationGroupDefinition oldDefinition = (ApplicationGroupDefinition) ((ReplicablePropertyEditOp) changeOp).getOldValue();
                        ApplicationGroup oldApplicationGroup = convert(oldDefinition);
                        ApplicationGroupDefinition newDefinition = (ApplicationGroupDefinition) ((ReplicablePropertyEditOp) changeOp).getNewValue();
                        ApplicationGroup newApplicationGroup = convert(newDefinition);
                        events.add(applicationGroupUpdated(oldApplicationGroup, newApplicationGroup));
                    } else if (changeOp instanceof ReplicablePropertyRemoveOp) {
                        // A remove op carries only the key, so the group is looked up by the id
                        // inside it; an id that is not in the maps yields null and adds no event.
                        ApplicationGroupKey key = (ApplicationGroupKey) ((ReplicablePropertyRemoveOp) changeOp).getKey();
                        ApplicationGroupChangeEvent removedEvent = applicationGroupRemoved(key.getApplicationGroupId());
                        if (removedEvent != null) {
                            events.add(removedEvent);
                        }
                    }
                }
                // fireChangeEvents does nothing for an empty list, so a batch whose removes were
                // all for unknown ids notifies no one.
                fireChangeEvents(events);
            }
        });
    }

    /**
     * Reads every stored definition but keeps only those whose key type is the APPLICATIONS type
     * name; others are not entered into any map.
     */
    private void populateInternalMaps() {
        //Get all the application group properties
        Map<ApplicationGroupKey, ApplicationGroupDefinition> allProperties = applicationGroupProperties.getAllProperties();
        synchronized (stateLock) {
            //Keep only the application type properties
            for (ApplicationGroupDefinition definition : allProperties.values()) {
                // Definitions of any other key type are skipped silently.
                if (ApplicationGroupKey.Type.APPLICATIONS.getTypeName().equals(definition.getKey().getType())) {
                    //Convert to domain object
                    ApplicationGroup applicationGroup = convert(definition);
                    //Add to the mapping

                    UUID id = applicationGroup.getId();
                    // The id comes from the converted group, and the name index takes the name
                    // from the definition key; convert builds the group name from that same key
                    // field.
                    idToApplicationGroupMap.put(id, applicationGroup);
                    nameToApplicationGroupIdMap.put(definition.getKey().getApplicationGroupName(), id);
                    for (ApplicationMember application : applicationGroup.getApplications()) {
                        applicationToApplicationGroupIdMap.put(application.getName(), id);
                    }
                }
            }
        }
    }

    /**
     * Store-driven add: puts the group into all three maps and returns an added event; an existing
     * entry with the same id, name or application name is overwritten.
     */
    private ApplicationGroupChangeEvent applicationGroupAdded(ApplicationGroup applicationGroup) {
        synchronized (stateLock) {

            //Add to mapping
            UUID id = applicationGroup.getId();
            idToApplicationGroupMap.put(id, applicationGroup);
            nameToApplicationGroupIdMap.put(applicationGroup.getName(), id);
            for (ApplicationMember application : applicationGroup.getApplications()) {
                applicationToApplicationGroupIdMap.put(application.getName(), id);
            }
            return ApplicationGroupChangeEvent.createAddedEvent(applicationGroup);
        }
    }

    /**
     * Store-driven edit: clears every map entry of the old value before adding the new one, so a
     * renamed group or a dropped member leaves no stale index entry. Application names are removed
     * with the one-argument remove, whatever group they currently map to.
     */
    private ApplicationGroupChangeEvent applicationGroupUpdated(ApplicationGroup oldApplicationGroup, ApplicationGroup newApplicationGroup) {
        synchronized (stateLock) {
            //Remove the old mapping
            idToApplicationGroupMap.remove(oldApplicationGroup.getId());
            nameToApplicationGroupIdMap.remove(oldApplicationGroup.getName());
            for (ApplicationMember application : oldApplicationGroup.getApplications()) {
                applicationToApplicationGroupIdMap.remove(application.getName());
            }
            //Add new mapping
            UUID id = newApplicationGroup.getId();
            idToApplicationGroupMap.put(id, newApplicationGroup);
            nameToApplicationGroupIdMap.put(newApplicationGroup.getName(), id);
            for (ApplicationMember application : newApplicationGroup.getApplications()) {
                applicationToApplicationGroupIdMap.put(application.getName(), id);
            }
            return ApplicationGroupChangeEvent.createUpdateEvent(newApplicationGroup);
        }
    }

    /**
     * Store-driven removal: returns null when the id is unknown so the caller can skip the event;
     * otherwise it clears the name and application entries of the removed group.
     */
    private ApplicationGroupChangeEvent applicationGroupRemoved(UUID id) {
        synchronized (stateLock) {
            //Remove all mapping for this application group
            ApplicationGroup removed = idToApplicationGroupMap.remove(id);
            if (removed != null) {
                nameToApplicationGroupIdMap.remove(removed.getName());
                for (ApplicationMember application : removed.getApplications()) {
                    applicationToApplicationGroupIdMap.remove(application.getName());
                }
                return ApplicationGroupChangeEvent.createRemovedEvent(removed);
            }
            return null;
        }
    }

    /**
     * Returns a snapshot sorted by name with String natural order, so for example groups "Web",
     * "Mail" and "db" come back as "Mail", "Web", "db", since upper case sorts first.
     */
    @Override
    public ImmutableList<ApplicationGroup> getApplicationGroups() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APPLICATION_GROUPS_MANAGER_CLOSED);
        }

        try {
            synchronized (stateLock) {
                // The list is built and copied while stateLock is held, so later map changes do
                // not show in the result.
                return CollectionUtils.toImmutableList(idToApplicationGroupMap.values().stream().sorted(Comparator.comparing(ApplicationGroup::getName)).collect(Collectors.toList()));
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ApplicationGroup getApplicationGroupById(UUID id) {
        // A null id is rejected before the shutdown check; an id that is not known returns null.
        ValidationUtils.checkNull(id);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APPLICATION_GROUPS_MANAGER_CLOSED);
        }

        try {
            synchronized (stateLock) {
                return idToApplicationGroupMap.get(id);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ApplicationGroup getApplicationGroupByName(String name) {
        ValidationUtils.checkEmptyString(name);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APPLICATION_GROUPS_MANAGER_CLOSED);
        }

        try {
            synchronized (stateLock) {
                UUID id = nameToApplicationGroupIdMap.get(name);
                return id != null ? idToApplicationGroupMap.get(id) : null;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ApplicationGroup getGroupForApplication(String applicationName) {
        ValidationUtils.checkEmptyString(applicationName);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APPLICATION_GROUPS_MANAGER_CLOSED);
        }

        try {
            synchronized (stateLock) {
                UUID id = applicationToApplicationGroupIdMap.get(applicationName);
                return id != null ? idToApplicationGroupMap.get(id) : null;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ApplicationGroup addApplicationGroup(String name, List<ApplicationMember> applications) {
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkNull(applications);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APPLICATION_GROUPS_MANAGER_CLOSED);
        }

        try {
            //The list of change ops which will be performed at the end of this method.
            List<ReplicablePropertyChangeOp> ops = new ArrayList<>();
            ApplicationGroup applicationGroup;

            synchronized (stateLock) {
                //Make sure we don't already have an application group with this name
                if (nameToApplicationGroupIdMap.containsKey(name)) {
                    // Name clashes are checked before any map is touched, so a rejected call
                    // leaves all state unchanged.
                    throw new IllegalArgumentException("Unable to add new application group since the name " + name + " is already being used");
                }

                List<ApplicationGroupChangeEvent> events = new ArrayList<>();
                //Generate a unique ID for this application group
                UUID id = UUID.randomUUID();
                applicationGroup = new ApplicationGroup(id, name, applications);
                idToApplicationGroupMap.put(id, applicationGroup);
                nameToApplicationGroupIdMap.put(name, id);

                // Besides editing the groups that lose members, this call puts each member name of
                // the new group into applicationToApplicationGroupIdMap, which is why no separate
                // loop is done here.
                processGroupApplications(Collections.singletonList(applicationGroup), idToApplicationGroupMap, applicationToApplicationGroupIdMap, events, ops, applicationGroupProperties);

                //Add to the events and op list
                events.add(ApplicationGroupChangeEvent.createAddedEvent(applicationGroup));
                //Fire the change events
                fireChangeEvents(events);
                // The add op goes after the edit ops for the groups that gave up members, and the
                // event list has the updates first and the added event last.
                ApplicationGroupDefinition applicationGroupDefinition = convert(applicationGroup);
                ops.add(new ReplicablePropertyAddOp(applicationGroupDefinition.getKey(), applicationGroupDefinition));
            }

            //Update the properties
            applicationGroupProperties.performChanges(ops, getClass());

            // Returns the local value built above, not a value read back from the maps or the
            // store.
            return applicationGroup;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addApplicationGroups(Map<String, List<ApplicationMember>> groups) {
        ValidationUtils.checkNull(groups);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APPLICATION_GROUPS_MANAGER_CLOSED);
        }

        try {
            //The list of change ops which will be performed at the end of this method.
            List<ReplicablePropertyChangeOp> ops = new ArrayList<>();

            synchronized (stateLock) {
                //Make sure we don't already have an application group with any of these names
                Set<String> names = groups.keySet();

                // Rejects the whole batch if any new name is already used by an existing group;
                // names within the batch cannot clash since they are map keys.
                if (!Collections.disjoint(names, nameToApplicationGroupIdMap.keySet())) {
                    throw new IllegalArgumentException("Unable to add new application groups since some of the names are already being used");
                }

                //Now check if we have duplicate applications in the groups map
                boolean hasDuplicateApplication = CollectionUtils.setIntersects(groups.values());
                // If two new groups listed the same application, processGroupApplications would
                // treat the earlier new group as its owner and build an edit op for a group that
                // has no stored definition yet; rejecting the batch here keeps that from
                // happening.
                if (hasDuplicateApplication) {
                    throw new IllegalArgumentException("Unable to add new application groups since some of the applications are being added to multiple groups");
                }

                List<ApplicationGroupChangeEvent> addEvents = new ArrayList<>();
                List<ReplicablePropertyChangeOp> addOps = new ArrayList<>();
                List<ApplicationGroup> applicationGroups = new ArrayList<>();

                //Now perform the additions
                for (Map.Entry<String, List<ApplicationMember>> entry : groups.entrySet()) {
                    //Generate a unique ID for this application group
                    UUID id = UUID.randomUUID();
                    // Every group is put into idToApplicationGroupMap before
                    // processGroupApplications runs, so groups looked up there by id are all
                    // present.
                    String name = entry.getKey();
                    ApplicationGroup applicationGroup = new ApplicationGroup(id, name, entry.getValue());
                    idToApplicationGroupMap.put(id, applicationGroup);
                    nameToApplicationGroupIdMap.put(name, id);
                    applicationGroups.add(applicationGroup);
                    ApplicationGroupDefinition applicationGroupDefinition = convert(applicationGroup);
                    addEvents.add(ApplicationGroupChangeEvent.createAddedEvent(applicationGroup));
                    addOps.add(new ReplicablePropertyAddOp(applicationGroupDefinition.getKey(), applicationGroupDefinition));
                }

                List<ApplicationGroupChangeEvent> events = new ArrayList<>();
                // Each batch member's applications are mapped to it and taken out of older groups;
                // the edit events and ops it appends come before the add events and ops joined on
                // the next lines.
                processGroupApplications(applicationGroups, idToApplicationGroupMap, applicationToApplicationGroupIdMap, events, ops, applicationGroupProperties);
                events.addAll(addEvents);
                ops.addAll(addOps);

                //Fire the change events
                fireChangeEvents(events);
            }
            //Update the properties
            applicationGroupProperties.performChanges(ops, getClass());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ApplicationGroup updateApplicationGroupName(UUID id, String name) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkEmptyString(name);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APPLICATION_GROUPS_MANAGER_CLOSED);
        }

        try {
            ApplicationGroup applicationGroup;
            String oldName;
            synchronized (stateLock) {
                //Make sure the application group exists
                applicationGroup = idToApplicationGroupMap.get(id);
                if (applicationGroup == null) {
                    throw new IllegalArgumentException("Application group with id " + id + " does not exist");
                }
                oldName = applicationGroup.getName();

                //Make sure the name actually changes
                if (name.equals(oldName)) {
                    // Renaming to the current name is an error here, unlike
                    // updateApplicationGroup, which accepts an unchanged name.
                    throw new IllegalArgumentException("Update not needed. Application group with id " + id + " already has the name " + name);
                }

                //Make sure we don't already have an application group with this new name
                UUID idByName = nameToApplicationGroupIdMap.get(name);
                if (idByName != null && !idByName.equals(id)) {
                    throw new IllegalArgumentException("Unable to update the name for application group with id " + id + " since the name " + name + " is already being used");
                }

                //Remove old mapping
                nameToApplicationGroupIdMap.remove(oldName);
                //Add new mapping
                applicationGroup = applicationGroup.withName(name);
                // The renamed value replaces the old one in the primary map, and the name index
                // moves to the new name; the application index needs no change since it holds ids
                // only.
                idToApplicationGroupMap.put(id, applicationGroup);
                nameToApplicationGroupIdMap.put(name, id);
                //Fire the change event
                fireChangeEvents(Collections.singletonList(ApplicationGroupChangeEvent.createUpdateEvent(applicationGroup)));
            }
            //Now update the properties
            ApplicationGroupKey key = new ApplicationGroupKey(id, oldName, ApplicationGroupKey.Type.APPLICATIONS.getTypeName());
            // Looks up the stored definition under the key with the old name. If none exists, the
            // maps and listeners have still been updated but no op is sent to the store.
            ApplicationGroupDefinition oldValue = applicationGroupProperties.getAllProperties().get(key);
            //Check if we have an existing key
            if (oldValue != null) {
                //We do, let's perform an edit op
                ApplicationGroupDefinition newValue = convert(applicationGroup);
                ReplicablePropertyEditOp op = new ReplicablePropertyEditOp(key, oldValue, newValue);
                applicationGroupProperties.performChanges(Collections.singletonList(op), getClass());
            }

            return applicationGroup;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ApplicationGroup updateApplicationGroupApplications(UUID id, List<ApplicationMember> applications) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkEmptyCollection(applications);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APPLICATION_GROUPS_MANAGER_CLOSED);
        }

        try {
            //The list of change ops which will be performed at the end of this method.
            List<ReplicablePropertyChangeOp> ops = new ArrayList<>();
            ApplicationGroup applicationGroup;
            synchronized (stateLock) {
                applicationGroup = idToApplicationGroupMap.get(id);
                //Make sure the group exists
                if (applicationGroup == null) {
                    throw new IllegalArgumentException("Unable to update application group with id " + id + " since it does not exist");
                }

                List<ApplicationGroupChangeEvent> events = new ArrayList<>();
                for (ApplicationMember application : applicationGroup.getApplications()) {
                    // The two-argument remove drops an application entry only while it still
                    // points at this group, so entries owned by other groups are left alone.
                    applicationToApplicationGroupIdMap.remove(application.getName(), id);
                }
                // Because this group's own entries were just removed, members it already had are
                // not seen as claimed from another group in the next step. For example, members
                // [a, b] replaced by [b, c] remove a and b; then b and c map to this group, and c
                // is taken from whichever group held it.
                applicationGroup = applicationGroup.withApplications(applications);

                //Process the groups affected by the moved applications
                processGroupApplications(Collections.singletonList(applicationGroup), idToApplicationGroupMap, applicationToApplicationGroupIdMap, events, ops, applicationGroupProperties);
                //Add the new mapping
                idToApplicationGroupMap.put(id, applicationGroup);
                // processGroupApplications has already mapped these names, so this loop repeats
                // those puts.
                for (ApplicationMember application : applicationGroup.getApplications()) {
                    applicationToApplicationGroupIdMap.put(application.getName(), id);
                }

                //Add to events
                events.add(ApplicationGroupChangeEvent.createUpdateEvent(applicationGroup));
                //Fire the change events
                fireChangeEvents(events);
            }

            //Update the properties
            ApplicationGroupKey key = new ApplicationGroupKey(id, applicationGroup.getName(), ApplicationGroupKey.Type.APPLICATIONS.getTypeName());
            // The key is built from the group's name, which this method leaves unchanged; the edit
            // op is added after any ops for groups that lost members.
            ApplicationGroupDefinition oldValue = applicationGroupProperties.getAllProperties().get(key);
            ApplicationGroupDefinition newValue = convert(applicationGroup);
            //Check if we have an existing key
            if (oldValue != null) {
                ops.add(new ReplicablePropertyEditOp(key, oldValue, newValue));
            }

            // The ops for groups that lost members are sent even when this group has no stored
            // definition and therefore no edit op of its own.
            applicationGroupProperties.performChanges(ops, getClass());

            return applicationGroup;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ApplicationGroup updateApplicationGroup(UUID id, String name, List<ApplicationMember> applications) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkNull(applications);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APPLICATION_GROUPS_MANAGER_CLOSED);
        }

        try {
            //The list of change ops which will be performed at the end of this method.
            List<ReplicablePropertyChangeOp> ops = new ArrayList<>();

            ApplicationGroup applicationGroup;
            String oldName;
            synchronized (stateLock) {
                applicationGroup = idToApplicationGroupMap.get(id);
                //Make sure the group exists
                if (applicationGroup == null) {
                    throw new IllegalArgumentException("Unable to update application group with id " + id + " since it does not exist");
                }
                oldName = applicationGroup.getName();
                List<ApplicationGroupChangeEvent> events = new ArrayList<>();

                //Make sure the new name is not already used by another group
                UUID idByName = nameToApplicationGroupIdMap.get(name);
                // The new name may equal the current one, since a lookup that finds this same id
                // passes.
                if (idByName != null && !idByName.equals(id)) {
                    throw new IllegalArgumentException("Unable to update the name for application group with id " + id + " since the name " + name + " is already being used");
                }
                //Remove the old name mapping
                nameToApplicationGroupIdMap.remove(oldName);

                for (ApplicationMember application : applicationGroup.getApplications()) {
                    // Only entries still owned by this group are removed, as in
                    // updateApplicationGroupApplications.
                    applicationToApplicationGroupIdMap.remove(application.getName(), id);
                }
                // Both changes are applied before processGroupApplications, so events and ops
                // built later carry the new name and members together.
                applicationGroup = applicationGroup.withName(name);
                applicationGroup = applicationGroup.withApplications(applications);

                //Process the groups affected by the moved applications
                processGroupApplications(Collections.singletonList(applicationGroup), idToApplicationGroupMap, applicationToApplicationGroupIdMap, events, ops, applicationGroupProperties);
                //Add the new mapping
                idToApplicationGroupMap.put(id, applicationGroup);
                nameToApplicationGroupIdMap.put(name, id);
                for (ApplicationMember application : applicationGroup.getApplications()) {
                    applicationToApplicationGroupIdMap.put(application.getName(), id);
                }

                //Add to events
                events.add(ApplicationGroupChangeEvent.createUpdateEvent(applicationGroup));
                //Fire the change events
                fireChangeEvents(events);
            }

            //Update the properties
            ApplicationGroupKey oldKey = new ApplicationGroupKey(id, oldName, ApplicationGroupKey.Type.APPLICATIONS.getTypeName());
            // The stored value is found under the old name, and the edit op keeps that old key
            // while its new value holds a key with the new name.
            ApplicationGroupDefinition oldValue = applicationGroupProperties.getAllProperties().get(oldKey);
            //Check if we have an existing key
            if (oldValue != null) {
                ApplicationGroupDefinition newValue = convert(applicationGroup);
                ops.add(new ReplicablePropertyEditOp(oldKey, oldValue, newValue));
            }
            applicationGroupProperties.performChanges(ops, getClass());

            return applicationGroup;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void deleteApplicationGroup(UUID id) {
        ValidationUtils.checkNull(id);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_APPLICATION_GROUPS_MANAGER_CLOSED);
        }

        try {
            ApplicationGroup applicationGroup;
            synchronized (stateLock) {
                //Retrieve the application group and remove it
                applicationGroup = idToApplicationGroupMap.remove(id);
                if (applicationGroup == null) {
                    throw new IllegalArgumentException("Application group with ID " + id.toString() + " does not exist");
                }
                //Remove all mapping for this application group
                nameToApplicationGroupIdMap.remove(applicationGroup.getName());
                for (ApplicationMember application : applicationGroup.getApplications()) {
                    // The one-argument remove drops each member name of the deleted group,
                    // whatever group the entry currently points to.
                    applicationToApplicationGroupIdMap.remove(application.getName());
                }

                //Fire the change event
                fireChangeEvents(Collections.singletonList(ApplicationGroupChangeEvent.createRemovedEvent(applicationGroup)));
            }

            // applicationGroup is non-null at this point, since a null value threw inside the
            // synchronized block.
            if (applicationGroup != null) {
                //Update the properties by removing them
                ApplicationGroupKey key = new ApplicationGroupKey(id, applicationGroup.getName(), ApplicationGroupKey.Type.APPLICATIONS.getTypeName());
                // The remove op is keyed by id, name and type, built from the value that was just
                // taken out of the map.
                ReplicablePropertyRemoveOp removeOp = new ReplicablePropertyRemoveOp(key);
                applicationGroupProperties.performChanges(Collections.singletonList(removeOp), getClass());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Called with stateLock held: maps each member name of the given groups to that group and
     * takes it out of any other group that held it. For example, if group A holds [x, y] and new
     * group B holds [y, z], then y maps to A, so A is noted with [y], and y and z then map to B. A
     * then becomes [x], is stored back in idToApplicationGroupMap, and an update event plus an
     * edit op from A's stored value to the new one are appended to events and ops.
     */
    private static void processGroupApplications(List<ApplicationGroup> applicationGroups, Map<UUID, ApplicationGroup> idToApplicationGroupMap, Map<String, UUID> applicationToApplicationGroupIdMap, List<ApplicationGroupChangeEvent> events, List<ReplicablePropertyChangeOp> ops, ApplicationGroupPropertiesImpl applicationGroupProperties) {
        //Remove the applications from the groups they currently belong to, since they
        //now belong to the given groups
        Map<UUID, List<ApplicationMember>> affectedGroupIdToApplicationsToRemoveMap = new HashMap<>();
        for (ApplicationGroup applicationGroup : applicationGroups) {
            UUID id = applicationGroup.getId();

            for (ApplicationMember application : applicationGroup.getApplications()) {
                String applicationName = application.getName();
                //Find the group the application currently belongs to
                UUID existingGroup = applicationToApplicationGroupIdMap.get(applicationName);
                // A member already mapped to the same group is not treated as moved, so a group
                // never edits itself here.
                if (existingGroup != null && !existingGroup.equals(id)) {
                    // Members moved out of one old group are gathered under its id so that group
                    // is rebuilt once with all of its losses.
                    affectedGroupIdToApplicationsToRemoveMap.computeIfAbsent(existingGroup, k -> new ArrayList<>()).add(application);
                }
                //Now update the application mapping
                applicationToApplicationGroupIdMap.put(applicationName, id);
            }
        }

        //Process the affected groups and remove the moved applications from them
        for (Map.Entry<UUID, List<ApplicationMember>> entry : affectedGroupIdToApplicationsToRemoveMap.entrySet()) {
            UUID groupId = entry.getKey();
            //Get the group
            ApplicationGroup oldGroup = idToApplicationGroupMap.get(groupId);
            // The key uses the old group's current name, matching how definitions are keyed in the
            // store.
            ApplicationGroupKey key = new ApplicationGroupKey(oldGroup.getId(), oldGroup.getName(), ApplicationGroupKey.Type.APPLICATIONS.getTypeName());
            ApplicationGroupDefinition oldValue = applicationGroupProperties.getAllProperties().get(key);
            List<ApplicationMember> applications = new ArrayList<>(oldGroup.getApplications());
            // The member list is copied first so removeAll changes only the copy; the result can
            // be empty if every member moved away.
            applications.removeAll(entry.getValue());
            ApplicationGroup newGroup = oldGroup.withApplications(applications);
            idToApplicationGroupMap.put(groupId, newGroup);
            ApplicationGroupDefinition newValue = convert(newGroup);
            events.add(ApplicationGroupChangeEvent.createUpdateEvent(newGroup));
            ops.add(new ReplicablePropertyEditOp(key, oldValue, newValue));
        }
    }


    /**
     * Registering a listener does not go through shutdownSynchronizer; the dispatcher handles it
     * directly.
     */
    @Override
    public void addApplicationGroupsListener(ApplicationGroupsListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeApplicationGroupsListener(ApplicationGroupsListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.removeListener(listener);
    }

    @Override
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            //Close the event dispatcher to prevent any further events from occurring.
            eventDispatcher.close();
            //Now, clear the mappings
            synchronized (stateLock) {
                // Clearing happens under stateLock, so no query or update sees a partly cleared
                // set of maps.
                idToApplicationGroupMap.clear();
                nameToApplicationGroupIdMap.clear();
                applicationToApplicationGroupIdMap.clear();
            }

            //Wait for all current use to be completed
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Fires the given events to all listeners
     *
     * @param events the list of events
     */
    private void fireChangeEvents(List<ApplicationGroupChangeEvent> events) {
        // A null list throws; an empty list returns without touching the dispatcher.
        ValidationUtils.checkNull(events);

        if (!events.isEmpty()) {
            // The list is copied into an ImmutableList before dispatch, so later changes to the
            // caller's list do not reach listeners.
            events = CollectionUtils.toImmutableList(events);
            // All events of one call go out as one applicationGroupsChanged call, in list order.
            eventDispatcher.getDispatchingProxy().applicationGroupsChanged(events);
        }
    }

    /**
     * Builds a domain group from a stored definition: the id comes from the definition, the name
     * from its key, and each member from its application definition.
     */
    protected static ApplicationGroup convert(ApplicationGroupDefinition definition) {
        ValidationUtils.checkNull(definition);
        List<ApplicationMember> applications = definition.getDefinitions().stream()
                .map(ApplicationGroupsManagerImpl::convert)
                .collect(Collectors.toList());
        return new ApplicationGroup(definition.getId(), definition.getKey().getApplicationGroupName(), applications);
    }

    /**
     * A member's name is the string form of the definition's value.
     */
    protected static ApplicationMember convert(ApplicationDefinition definition) {
        ValidationUtils.checkNull(definition);
        return new ApplicationMember(definition.getValue().toString());
    }

    /**
     * Builds the stored form of a group with an APPLICATIONS-type key made from the group's id and
     * name, so converting this result back gives the same id, name and member names.
     */
    protected static ApplicationGroupDefinition convert(ApplicationGroup applicationGroup) {
        ValidationUtils.checkNull(applicationGroup);
        List<ApplicationDefinition<?>> definitions = applicationGroup.getApplications().stream()
                .map(ApplicationGroupsManagerImpl::convert)
                .collect(Collectors.toList());
        ApplicationGroupKey key = new ApplicationGroupKey(applicationGroup.getId(), applicationGroup.getName(), ApplicationGroupKey.Type.APPLICATIONS.getTypeName());
        return new ApplicationGroupDefinition(key, definitions);
    }

    protected static ApplicationDefinition<?> convert(ApplicationMember application) {
        ValidationUtils.checkNull(application);
        String applicationName = application.getName();
        // Each member becomes an application-name definition whose value and identifier are both
        // the member name, with an empty list and a false flag.
        ApplicationDefinition<?> definition = new ApplicationDefinition<>(SnmpInfoElements.APPLICATION_NAME, applicationName, new ArrayList<>(), false, new ApplicationDefinitionIdentifier(applicationName));
        return definition;
    }
}
