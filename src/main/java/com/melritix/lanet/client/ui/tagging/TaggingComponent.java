/*
 * Base panel for tag editors. The constructor reads the current role's tagging and site
 * capabilities, registers with the entity-properties store, builds the subclass UI through
 * initializeComponents, and then registers a group-change listener. Any store change, and any
 * group event of the listed kinds, calls the subclass's loadTaggingInformation.
 * updateUserDefinedEntityProperties compares getNewTags with getExistingTags to build remove and
 * add operations, adds site clean-up for group members and the subclass's extras, and sends
 * everything in one performChanges call. The group listener is dropped in removeNotify and added
 * again, with a reload, in addNotify.
 */
package com.melritix.lanet.client.ui.tagging;

import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * provide the base class for all entity tagging component
 */
public abstract class TaggingComponent extends JPanel implements TaggingInterface, UserDefinedEntityPropertiesChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();


    protected final UserDefinedEntityProperties userDefinedEntityProperties;
    protected final ClientGroupService groupService;

    /**
     * Read once from the role at construction; later role changes are not picked up.
     */
    protected boolean canManageTagging;
    protected boolean canManageSite;

    protected EntityId entityId;

    /**
     * True while a subclass is reloading. updateUserDefinedEntityProperties and StringTagPanel's
     * checkbox edits do nothing while it is set.
     */
    protected boolean isLoading = false;

    /**
     * Created and filled by the subclass in initializeComponents; this class only declares it.
     */
    protected List<EntityTag> allTags;

    private final GroupsChangeListener groupsChangeListener = new GroupsChangeListener();
    /**
     * Tracks whether groupsChangeListener is registered, so that addNotify and removeNotify
     * neither add it twice nor remove it when it is absent.
     */
    private boolean groupsListenerRegistered = false;


    public TaggingComponent(ClientServices services) {
        this(services, null);
    }

    public TaggingComponent(ClientServices services, EntityId entityId) {
        // Fails early on a null services object.
        ValidationUtils.checkNull(services, "client services is null");

        this.entityId = entityId;

        final Role role = services.getCurrentUserManager().getRole();
        this.canManageTagging = role.hasCapability(Capability.MANAGE_TAGGING);
        this.canManageSite = role.hasCapability(Capability.MANAGE_SITE);

        this.userDefinedEntityProperties = services.getUserDefinedEntityProperties();
        this.userDefinedEntityProperties.addChangeListener(this);

        // The layout is set before initializeComponents adds children. initializeComponents runs
        // inside this constructor, so subclass state must be set up within that call, not in
        // subclass field initializers or constructor bodies, which run later.
        setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));

        // Initialize the UI
        initializeComponents();

        // add change listener
        groupService = services.getGroupService();
        // Registered here as well as in addNotify; the flag stops addNotify from adding it again,
        // and from reloading, on the first display.
        groupService.addListener(groupsChangeListener);
        groupsListenerRegistered = true;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Runs only after an earlier removeNotify: the listener is registered again and the view
        // reloaded, since group changes made while the panel was detached were not heard.
        if (!groupsListenerRegistered) {
            groupService.addListener(groupsChangeListener);
            groupsListenerRegistered = true;
            loadTaggingInformation();
        }
    }

    @Override
    public void removeNotify() {
        if (groupsListenerRegistered) {
            groupService.removeListener(groupsChangeListener);
            groupsListenerRegistered = false;
        }
        super.removeNotify();
    }

    protected abstract void initializeComponents();

    @Override
    public void setEntityId(EntityId entityId) {
        // Reloads for the new entity; StringTagPanel's version returns early when it is null.
        this.entityId = entityId;
        loadTaggingInformation();
    }

    /**
     * Apply the tag changes. When a site tag is added to a group, the site tags of its member devices are removed.
     */
    public void updateUserDefinedEntityProperties() {
        // Don't do anything while loading is in progress.
        if (!isLoading) {
            // get change ops
            List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();

            final Set<EntityTag> newTags = getNewTags();
            final Set<EntityTag> existingTags = getExistingTags();

            // With existing tags {a, b} and new tags {b, c}, remove is {a} and add is {c}; each
            // non-empty set becomes one EntityTagChangeOp with -1 or +1.
            Set<EntityTag> remove = CollectionUtils.setDifference(existingTags, newTags);
            if (!remove.isEmpty()) {
                final UserDefinedEntityPropertyChangeOp changeOpRemove = new EntityTagChangeOp(entityId, remove, -1);
                changeOps.add(changeOpRemove);
            }

            Set<EntityTag> add = CollectionUtils.setDifference(newTags, existingTags);
            if (!add.isEmpty()) {
                final UserDefinedEntityPropertyChangeOp changeOpAdd = new EntityTagChangeOp(entityId, add, +1);
                changeOps.add(changeOpAdd);


                // If user are assigning a site tag to a group, children of the group would be updated.
                if (entityId instanceof GroupEntityId && add.stream().anyMatch(tag -> tag.getType() == EntityTag.EntityTagType.SITE)) {
                    final GroupEntityId groupEntityId = (GroupEntityId) entityId;
                    final String id = groupEntityId.getEntityString();

                    // Looks the group up by the entity's string form; its members are device
                    // serials.
                    final Set<DeviceSerial> children = groupService.getGroup(new GroupIdentifier(id)).getMembers();
                    for (DeviceSerial child : children) {
                        DeviceEntityId deviceEntityId = new DeviceEntityId(child);
                        final Set<EntityTag> sites = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId, EntityTag.EntityTagType.SITE);
                        if (!sites.isEmpty()) {
                            final UserDefinedEntityPropertyChangeOp changeOpRemoveSite = new EntityTagChangeOp(deviceEntityId, sites, -1);
                            changeOps.add(changeOpRemoveSite);
                        }
                    }
                }
            }

            // Subclass operations go last, and nothing is sent when the whole list is empty.
            changeOps.addAll(getMoreChangeOps());
            if (!changeOps.isEmpty()) {
                try {
                    // Performing the tag changes
                    userDefinedEntityProperties.performChanges(changeOps);
                } catch (InvalidChangeException e) {
                    // A rejected batch is reported to the user, not rethrown.
                    JOptionPane.showMessageDialog(TaggingComponent.this, e.getMessage(), "Invalid Change", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    protected abstract List<UserDefinedEntityPropertyChangeOp> getMoreChangeOps();

    @Override
    public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
        // Every store change reloads this view, including changes this panel made itself.
        loadTaggingInformation();
    }


    private class GroupModelSubscriber implements ModelSubscriber {
        @Override
        public void update(ModelEvent event) {
            loadTaggingInformation();
        }
    }


    private class GroupsChangeListener implements GroupServiceChangeListener {
        /**
         * Only these group change kinds trigger a reload; other settings changes are ignored.
         */
        private final Set<GroupChangeOp.Type> GROUP_CHANGE_UPDATE_TYPES = EnumSet.of(GroupChangeOp.Type.ADD_GROUP, GroupChangeOp.Type.REMOVE_GROUP, GroupChangeOp.Type.RENAME, GroupChangeOp.Type.ADD_MEMBER, GroupChangeOp.Type.REMOVE_MEMBER, GroupChangeOp.Type.REASSIGN_MEMBER, GroupChangeOp.Type.DELETE_DEVICE);

        @Override
        public void groupSettingsChanged(GroupsChangedEvent event) {
            if (event.containsUpdateTypes(GROUP_CHANGE_UPDATE_TYPES)) {
                loadTaggingInformation();
            }
        }

        @Override
        public void groupStatusChanged(GroupStatusChangedEvent event) {
        }
    }

}
