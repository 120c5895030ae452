/*
 * Keeps user defined entity properties in step with the group service and the sites manager, and
 * publishes state snapshots to replication listeners. Changes enter through performChanges, either
 * from callers or from three inner listeners that turn group, site and device configuration events
 * into change ops. Site tag definition ops are turned into sites and bulk written to the sites
 * manager, and the other ops are handed to the parent implementation. At construction the current
 * group membership is applied to the properties, and the sites named in the properties are written
 * into the sites manager, before each listener is registered. One lock, eventLock, serializes
 * applying changes, registering listeners and firing state.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.SitesManagerImpl;
import com.melritix.lanet.commons.core.site.SitesManagerListener;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityChangeOp;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.GroupMembershipChangeOp;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.SiteStateChangeOp;
import com.melritix.lanet.commons.core.tagging.SiteTagDefinitionChangeOp;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesImpl;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.remote.dto.state.SiteStateDto;
import com.melritix.lanet.commons.remote.dto.state.UserDefinedEntityPropertiesStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateUserDefinedEntityPropertiesListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Basic implementation of ReplicateUserDefinedEntityProperties.
 */
public class ReplicateUserDefinedEntityPropertiesImpl extends UserDefinedEntityPropertiesImpl
        implements ReplicateUserDefinedEntityProperties {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Monitor held by performChanges, addChangeListener, removeChangeListener and fireState. Java
     * monitors are reentrant, so a nested performChanges on the same thread, for example from a
     * listener called back synchronously, does not deadlock.
     */
    private final Object eventLock = new Object();
    /**
     * Holds only listeners that implement the replicate listener interface. Events go out through
     * the shared serial dispatch executor rather than on the caller's thread.
     */
    private final EventDispatcher<ReplicateUserDefinedEntityPropertiesListener> eventDispatcher =
            new EventDispatcher<>(ReplicateUserDefinedEntityPropertiesListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    private final GroupService groupService;
    private final SitesManager sitesManager;

    /**
     * With every collaborator null, no listeners are registered and performChanges forwards every
     * op unchanged to the parent.
     */
    public ReplicateUserDefinedEntityPropertiesImpl(File configFile) {
        this(/* configManager */ null, /* groupService */ null, /* sitesManager */ null, configFile);
    }

    /**
     * Any of configManager, groupService and sitesManager may be null, and each missing one
     * disables its part of the syncing.
     */
    public ReplicateUserDefinedEntityPropertiesImpl(SdfConfigManager configManager, GroupService groupService, SitesManager sitesManager, File configFile) {
        super(configManager, configFile);

        // Both fields must be assigned before the calls below, because updateGroups runs
        // performChanges, which reads sitesManager.
        this.groupService = groupService;
        this.sitesManager = sitesManager;

        if (configManager != null) {
            configManager.addSdfConfigListener(new ConfigListenerImpl());
        }

        if (groupService != null) {
            // Seeds the properties with the current membership before the listener is added. No
            // groups count as removed on this first pass.
            updateGroups(groupService.getGroupList(), CollectionUtils.emptyImmutableSet());
            groupService.addListener(new GroupsChangeListener());
        }

        if (sitesManager != null) {
            // Pushes sites from the already loaded properties into the manager before listening,
            // so the first site events come back against a manager that already holds those sites.
            populateSitesManager();
            sitesManager.addSiteManagerListener(new UdepSitesManagerListener());
        }
    }

    @Override
    public void performChanges(List<UserDefinedEntityPropertyChangeOp> changeOps) throws InvalidChangeException {
        // Sites are gathered and bulk written first, and the remaining ops are then applied by the
        // parent, all under the same lock.
        synchronized (eventLock) {
            // Site tag definitions are applied to the sites manager; only the other changes are forwarded.
            final List<UserDefinedEntityPropertyChangeOp> changeOpsForwarded = new ArrayList<>();

            if (sitesManager != null) {
                final List<Site> addedOrUpdatedSites = new ArrayList<>();

                for (UserDefinedEntityPropertyChangeOp changeOp : changeOps) {
                    if (changeOp instanceof SiteTagDefinitionChangeOp) {
                        final SiteTagDefinitionChangeOp siteChangeOp = (SiteTagDefinitionChangeOp) changeOp;
                        final EntityTag siteTag = siteChangeOp.getTag();
                        final String siteName = siteTag.getName();
                        final Set<IpAddressRange> ipRanges = siteChangeOp.getIpRanges();
                        final Boolean isDataCenterSite = siteChangeOp.getIsDataCenterSite();
                        Site.Builder siteBuilder = null;

                        // A definition for a known site builds on that site's current values,
                        // while an unknown name starts from a default Site.
                        if (sitesManager.hasSiteByName(siteName)) {
                            final Site existingSite = sitesManager.getSiteByName(siteName);

                            // A null ipRanges or isDataCenter means leave that value as it is. So
                            // the op is skipped only when each value is either null or equal to
                            // the existing one. Example: the existing site has ranges {A} and data
                            // center false, and the op carries null ranges and true, so the
                            // builder starts from the existing site and only the flag changes.
                            if ((isDataCenterSite == null || Objects.equals(existingSite.getIsDataCenter(), isDataCenterSite))
                                    && (ipRanges == null || Objects.equals(existingSite.getIpRanges(), ipRanges))) {
                                // Skip adding the site if it exists and is not being changed
                                siteBuilder = null;
                            } else {
                                // Create from the existing site and make modifications to that
                                siteBuilder = existingSite.toBuilder();
                            }
                        } else {
                            // Create with default settings
                            siteBuilder = new Site(siteName).toBuilder();
                        }

                        // If an existing site or a new one both handle the properties similarly
                        if (siteBuilder != null) {
                            if (ipRanges != null) {
                                siteBuilder.withIpRanges(ipRanges);
                            }

                            if (isDataCenterSite != null) {
                                siteBuilder.isDataCenter(isDataCenterSite);
                            }

                            // Keeps one entry per site name in the batch, so the last op for a
                            // name wins. That op is built from the sites manager's copy, not from
                            // the earlier entry in this list.
                            addedOrUpdatedSites.removeIf(s -> siteName.equals(s.getSiteName()));
                            addedOrUpdatedSites.add(siteBuilder.toSite());
                        }
                    } else {
                        changeOpsForwarded.add(changeOp);

                        // Add sites from a site tag that were not already added or updated above
                        if (changeOp instanceof EntityTagChangeOp) {
                            EntityTagChangeOp entityTagChangeOp = (EntityTagChangeOp) changeOp;

                            // Only entity tag ops whose type equals 1 are scanned for site tags.
                            // Ops of any other type are still forwarded unchanged.
                            if (entityTagChangeOp.getType() == 1) {
                                for (EntityTag tag : entityTagChangeOp.getTags()) {
                                    if (tag.getType().equals(EntityTag.EntityTagType.SITE)) {
                                        final String siteName = tag.getName();
                                        // A site tag only creates a default site when neither the
                                        // manager nor this batch has the name. A later definition
                                        // op for the same name replaces it through the removeIf
                                        // above.
                                        if (!sitesManager.hasSiteByName(siteName)
                                                && addedOrUpdatedSites.stream().noneMatch(s -> siteName.equals(s.getSiteName()))) {
                                            Site site = new Site(siteName);
                                            addedOrUpdatedSites.add(site);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (!addedOrUpdatedSites.isEmpty()) {
                    try {
                        // Per-site failures come back in the result rather than as an exception.
                        // Failures and exceptions are only logged, and the forwarded ops below are
                        // still applied.
                        final SitesManagerImpl.BulkAddOrUpdateResult result = sitesManager.bulkAddOrUpdateSites(addedOrUpdatedSites);
                        final List<SitesManagerImpl.SiteOperationError> failedSiteErrors = result.getFailedSiteErrors();

                        if (!failedSiteErrors.isEmpty()) {
                            LOGGER.warn("Unable to add or update {} sites: {}", failedSiteErrors::size,
                                    () -> failedSiteErrors.stream().map(SitesManagerImpl.SiteOperationError::createErrorString).collect(Collectors.joining("; ")));
                        }
                    } catch (SitesManagerImpl.SiteInvalidOperationException | IOException | JAXBException e) {
                        LOGGER.error("Exception occurred while bulk adding or updating sites", e);
                    }
                }
            } else {
                // Without a sites manager, site tag definition ops reach the parent as well.
                changeOpsForwarded.addAll(changeOps);
            }

            // A list holding only site definition ops never reaches the parent.
            if (!changeOpsForwarded.isEmpty()) {
                super.performChanges(changeOpsForwarded);
            }
        }
    }

    @Override
    public void addChangeListener(UserDefinedEntityPropertiesChangeListener listener) {
        synchronized (eventLock) {
            super.addChangeListener(listener);

            // A replicate listener is registered twice: with the parent for change events, and
            // with the dispatcher for fireState.
            if (listener instanceof ReplicateUserDefinedEntityPropertiesListener) {
                eventDispatcher.addListener((ReplicateUserDefinedEntityPropertiesListener) listener);
            }
        }
    }

    @Override
    public void removeChangeListener(UserDefinedEntityPropertiesChangeListener listener) {
        synchronized (eventLock) {
            super.removeChangeListener(listener);

            if (listener instanceof ReplicateUserDefinedEntityPropertiesListener) {
                eventDispatcher.removeListener((ReplicateUserDefinedEntityPropertiesListener) listener);
            }
        }
    }

    @Override
    public void fireState() {
        synchronized (eventLock) {
            // Reading the state while holding eventLock means no performChanges made through this
            // class can interleave with building the snapshot.
            final UserDefinedEntityPropertiesStateDto state = getCurrentState();

            eventDispatcher.getDispatchingProxy().stateFired(state);
        }
    }

    private void populateSitesManager() {
        // Through the shown utility, each site tag yields a site only when it is new, gains IP
        // ranges or becomes a data center, while the site whose id is "default" is always
        // included. New ranges are merged into existing ones and never replace them.
        List<Site> newOrUpdatedSites = ReplicateUserDefinedEntityPropertiesUtils.createNewOrUpdatedSites(getAllTags(EntityTag.EntityTagType.SITE),
                getDataCenterSites(), this::getIpRangesForSite, sitesManager.getSites());

        if (!newOrUpdatedSites.isEmpty()) {
            LOGGER.info("Populating the sites manager with {} updated sites: {}", newOrUpdatedSites::size,
                    () -> newOrUpdatedSites.stream().map(Site::getSiteName).sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining(", ")));

            try {
                final SitesManagerImpl.BulkAddOrUpdateResult bulkResult = sitesManager.bulkAddOrUpdateSites(newOrUpdatedSites);
                final List<SitesManagerImpl.SiteOperationError> failedSiteErrors = bulkResult.getFailedSiteErrors();

                if (!failedSiteErrors.isEmpty()) {
                    LOGGER.warn("Unable to add or update {} sites: {}", failedSiteErrors::size,
                            () -> failedSiteErrors.stream().map(SitesManagerImpl.SiteOperationError::createErrorString).collect(Collectors.joining("; ")));
                }
            } catch (SitesManagerImpl.SiteInvalidOperationException | IOException | JAXBException e) {
                LOGGER.error("Unable to populate sites manager", e);
            }
        } else {
            LOGGER.info("No additional population of the sites manager from the entity properties was needed.");
        }
    }

    private void updateGroups(Collection<Group2> groups, ImmutableSet<GroupIdentifier> removedGroups) {
        // Maps each group id to an immutable copy of its members. The whole map goes out in one
        // GroupMembershipChangeOp along with the removed ids.
        final ImmutableMapBuilder<GroupIdentifier, ImmutableSet<DeviceSerial>> groupDeviceMapBuilder = new ImmutableMapBuilder<>();
        for (Group2 group : groups) {
            groupDeviceMapBuilder.put(group.getId(), CollectionUtils.toImmutableSet(group.getMembers()));
        }

        final ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> groupDeviceMap = groupDeviceMapBuilder.freeze();

        final List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();
        changeOps.add(new GroupMembershipChangeOp(groupDeviceMap, removedGroups));
        try {
            performChanges(changeOps);
        } catch (InvalidChangeException e) {
            // The checked exception is rethrown unchecked, so it propagates to the constructor or
            // to the group service listener that called this.
            throw new RuntimeException("unexpected exception", e);
        }
    }

    private void updateSites(ImmutableList<Site> sites, ImmutableSet<String> removed) {
        // Each site becomes a site entity tag keyed by its name. A null range set is stored as an
        // empty set, so every listed site appears in the map.
        ImmutableMapBuilder<EntityTag, ImmutableSet<IpAddressRange>> siteToIpMapBuilder = new ImmutableMapBuilder<>();
        ImmutableSetBuilder<EntityTag> dataCenterSitesBuilder = new ImmutableSetBuilder<>();

        for (Site site : sites) {
            final String siteName = site.getSiteName();
            final EntityTag siteEntityTag = EntityTag.newSiteInstance(siteName);

            final Set<IpAddressRange> ipRanges = site.getIpRanges();
            siteToIpMapBuilder.put(siteEntityTag, ipRanges == null ? CollectionUtils.emptyImmutableSet() : CollectionUtils.toImmutableSet(ipRanges));

            // Only sites whose data center flag is true are collected.
            if (site.getIsDataCenter()) {
                dataCenterSitesBuilder.add(siteEntityTag);
            }
        }

        final ImmutableMap<EntityTag, ImmutableSet<IpAddressRange>> siteToIpMap = siteToIpMapBuilder.freeze();
        final ImmutableSet<EntityTag> dataCenterSites = dataCenterSitesBuilder.freeze();

        final SiteStateChangeOp changeOp = new SiteStateChangeOp(siteToIpMap, dataCenterSites, removed);
        final List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();
        changeOps.add(changeOp);
        try {
            performChanges(changeOps);
        } catch (InvalidChangeException e) {
            throw new RuntimeException("unexpected exception", e);
        }
    }

    private class GroupsChangeListener implements GroupServiceChangeListener {
        /**
         * Group events carrying none of these types, such as status only changes, cause no update.
         */
        private final Set<GroupChangeOp.Type> GROUP_CHANGE_UPDATE_TYPES = EnumSet.of(GroupChangeOp.Type.ADD_GROUP, GroupChangeOp.Type.REMOVE_GROUP,
                GroupChangeOp.Type.RENAME, GroupChangeOp.Type.ADD_MEMBER, GroupChangeOp.Type.REMOVE_MEMBER, GroupChangeOp.Type.REASSIGN_MEMBER,
                GroupChangeOp.Type.DELETE_DEVICE);

        @Override
        public void groupSettingsChanged(GroupsChangedEvent event) {
            if (event.containsUpdateTypes(GROUP_CHANGE_UPDATE_TYPES)) {
                // Always sends the full current group list from the service, and takes only the
                // removed ids from the event.
                updateGroups(groupService.getGroupList(), event.getRemovedGroupIds());
            }
        }

        @Override
        public void groupStatusChanged(GroupStatusChangedEvent event) {
        }
    }

    private class UdepSitesManagerListener implements SitesManagerListener {
        @Override
        public void siteStateChanged(SiteStateDto newState, ImmutableSet<String> added, ImmutableSet<String> updated, ImmutableSet<String> removed) {
            // Replays the full site list of the new state, not only the added and updated names,
            // together with the removed names. It arrives as a SiteStateChangeOp, which
            // performChanges forwards to the parent.
            updateSites(newState.getSites(), removed);
        }
    }

    private class ConfigListenerImpl extends SdfConfigAdapter {
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            final List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();
            final DeviceSerial serial = event.getSerial();
            // The event's current settings are read before the type is checked, so this happens
            // for every event type.
            final Set<String> interNames = event.getDeviceSettings().getSelectedInterfaceNames();
            final DeviceConfigEvent.Type type = event.getType();

            // For a removed device, every selected interface gets an EntityChangeOp before the
            // device's own EntityChangeOp. Example: a device with interfaces a and b yields three
            // ops.
            if (DeviceConfigEvent.Type.DEVICE_REMOVED.equals(type)) {
                // we delete: inter udeps and dev udeps...
                for (String name : interNames) {
                    changeOps.add(new EntityChangeOp(new InterfaceEntityId(serial, name)));
                }

                changeOps.add(new EntityChangeOp(new DeviceEntityId(serial)));
            } else if (DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED.equals(type)) {
                // Only interfaces that were selected before and are no longer selected get an
                // EntityChangeOp. Newly selected interfaces need none.
                final Set<String> oldInterNames = event.getOldDeviceSettings().getSelectedInterfaceNames();
                // we delete inter udeps...
                for (String name : oldInterNames) {
                    if (!interNames.contains(name)) {
                        changeOps.add(new EntityChangeOp(new InterfaceEntityId(serial, name)));
                    }
                }
            }
            try {
                // Other event types leave the list empty, so performChanges is not called.
                if (!changeOps.isEmpty()) {
                    performChanges(changeOps);
                }
            } catch (InvalidChangeException e) {
                throw new RuntimeException("unexpected exception", e);
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            final List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();

            // The two bulk types build one combined op list for all serials so it is applied in a
            // single performChanges call. The rules for each serial are the same as in
            // deviceConfigEvent.
            switch (event.getType()) {
                case DEVICE_SETTINGS_CHANGED:
                    for (DeviceSerial serial : event.getSerials()) {
                        final Set<String> interNames = event.getDeviceSettings(serial).getSelectedInterfaceNames();
                        final Set<String> oldInterNames = event.getOldDeviceSettings(serial).getSelectedInterfaceNames();
                        // we delete inter udeps...
                        for (String name : oldInterNames) {
                            if (!interNames.contains(name)) {
                                changeOps.add(new EntityChangeOp(new InterfaceEntityId(serial, name)));
                            }
                        }
                    }
                    break;
                case DEVICE_REMOVED:
                    for (DeviceSerial serial : event.getSerials()) {
                        final Set<String> interNames = event.getDeviceSettings(serial).getSelectedInterfaceNames();
                        // we delete: inter udeps and dev udeps...
                        for (String name : interNames) {
                            changeOps.add(new EntityChangeOp(new InterfaceEntityId(serial, name)));
                        }

                        changeOps.add(new EntityChangeOp(new DeviceEntityId(serial)));
                    }
                    break;
                default:
                    // Every other bulk type is split into its single device events, and each one
                    // is handled and applied separately; the return skips the batch apply below.
                    for (DeviceConfigEvent evt : event.getSingleDeviceConfigEvents()) {
                        deviceConfigEvent(evt);
                    }
                    return;
            }

            try {
                if (!changeOps.isEmpty()) {
                    performChanges(changeOps);
                }
            } catch (InvalidChangeException e) {
                throw new RuntimeException("unexpected exception", e);
            }
        }
    }
}
