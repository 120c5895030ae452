package com.melritix.lanet.commons.core.tagging;

import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.tagging.EntityTag.EntityTagType;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.remote.dto.state.UserDefinedEntityPropertiesStateDto;

import java.util.List;
import java.util.Set;

/**
 * Holds user-defined tags on entities such as sites, interfaces and IP ranges. Also manages the
 * listeners that hear about changes.
 */
public interface UserDefinedEntityProperties {


    /**
     * Listeners receive a UserDefinedEntityPropertiesChangeEvent carrying a list of change ops.
     */
    void addChangeListener(final UserDefinedEntityPropertiesChangeListener changeListener);

    void removeChangeListener(final UserDefinedEntityPropertiesChangeListener changeListener);

    Set<EntityTag> getAllTags();

    List<EntityTag> getAllTagsSorted();

    /**
     * Returns every tag of the given type, whichever entity carries it. Used to list all service
     * provider names.
     */
    Set<EntityTag> getAllTags(final EntityTagType type);

    List<EntityTag> getAllTagsSorted(final EntityTagType type);

    /**
     * @return the tags for the specified ID; if the ID is an {@link InterfaceEntityId}, returns all tags associated with that interface plus its containing device
     */
    Set<EntityTag> getTagsForEntityId(final EntityId entityId);

    /**
     * @return the tags for the specified ID; if the ID is an {@link InterfaceEntityId}, returns all tags associated with that interface plus its containing device if inherit is true, otherwise returns
     *         only the interface's tags;
     */
    Set<EntityTag> getTagsForEntityId(final EntityId entityId, final boolean inherit);

    /**
     * @return the tags for the specified ID filtered by type; if the ID is an {@link InterfaceEntityId}, returns all tags associated with that interface plus its containing device; returns an empty
     *         set if no tags are associated with the ID
     */
    Set<EntityTag> getTagsForEntityId(final EntityId entityId, final EntityTagType tagType);

    /**
     * Single-tag lookup with no inherit flag. The two-argument overload controls whether
     * inheriting ids are included.
     */
    Set<EntityId> getEntityIdsForTag(final EntityTag tag);

    /*
     * Return unique ID for multiple tags, if inherit is true then it also returns IDs inheriting from provided tags
     */
    Set<EntityId> getEntityIdsForTags(Set<EntityTag> tags, boolean inherit);

    /*
     * Takes a tag as an entry and returns all entities that would generate results depending on inherit boolean
     */
    Set<EntityId> getEntityIdsForTag(EntityTag tag, boolean inherit);

    /**
     * Applies the specified change operations, if valid.
     *
     * @throws InvalidChangeException
     *             if the specified change operations are invalid
     */
    void performChanges(final List<UserDefinedEntityPropertyChangeOp> changeOps) throws InvalidChangeException;


    void loadState(UserDefinedEntityPropertiesStateDto state);

    void shutdown();

    /**
     * The IP ranges defined for a site tag. The same site tags key the map in SiteStateChangeOp.
     */
    Set<IpAddressRange> getIpRangesForSite(final EntityTag site);

    Set<EntityTag> getDataCenterSites();

    /**
     * Like the two-argument getEntityIdsForTags, with an extra silent flag.
     */
    Set<EntityId> getEntityIdsForTags(Set<EntityTag> tags, boolean inherit, boolean silent);
}
