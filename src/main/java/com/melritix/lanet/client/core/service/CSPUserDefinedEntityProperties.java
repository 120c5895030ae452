/*
 * Presents the UserDefinedEntityProperties interface by splitting calls between two delegates
 * fixed at construction. Every tag, entity and IP-range query, plus listener registration, goes to
 * the local instance, while performChanges goes only to the remote instance. Neither shutdown nor
 * state loading is supported: both throw UnsupportedOperationException.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.remote.UserDefinedEntityPropertiesRemote;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.remote.dto.state.UserDefinedEntityPropertiesStateDto;

import java.util.List;
import java.util.Set;

/**
 * A CSPUserDefinedEntityProperties implements and wraps the UserDefinedEntityProperties interface:
 * queries are answered by the local UserDefinedEntityProperties and changes are sent to the server's
 * UserDefinedEntityProperties
 */
public class CSPUserDefinedEntityProperties implements UserDefinedEntityProperties {

    /**
     * Answers every read and holds the change listeners; this class never writes to it directly.
     */
    private final UserDefinedEntityProperties localUserDefinedEntityProperties;
    /**
     * Receives every change list; it is the only delegate that performChanges touches.
     */
    private final UserDefinedEntityPropertiesRemote remoteUserDefinedEntityProperties;

    /**
     * Constructs an CSPUserDefinedEntityProperties
     *
     * @param localUserDefinedEntityProperties - the instance of the client's UserDefinedEntityProperties
     *                                         to dispatch events to
     * @param remoteUserDefinedEntityProperties
     *                                         - the instance of the remote server's UserDefinedEntityProperties
     *                                         to relay changes to
     */
    public CSPUserDefinedEntityProperties(final UserDefinedEntityProperties localUserDefinedEntityProperties,
                                          final UserDefinedEntityPropertiesRemote remoteUserDefinedEntityProperties) {
        // Both delegates are checked before assignment, so later calls can dereference the fields
        // without null checks.
        ValidationUtils.checkNull(localUserDefinedEntityProperties);
        ValidationUtils.checkNull(remoteUserDefinedEntityProperties);
        this.remoteUserDefinedEntityProperties = remoteUserDefinedEntityProperties;
        this.localUserDefinedEntityProperties = localUserDefinedEntityProperties;
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#addChangeListener(UserDefinedEntityPropertiesChangeListener)
     */
    @Override
    public void addChangeListener(UserDefinedEntityPropertiesChangeListener listener) {
        // Listeners attach to the local instance, so they hear whatever change events it emits,
        // not the remote calls made by performChanges.
        localUserDefinedEntityProperties.addChangeListener(listener);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#removeChangeListener(UserDefinedEntityPropertiesChangeListener)
     */
    @Override
    public void removeChangeListener(UserDefinedEntityPropertiesChangeListener listener) {
        localUserDefinedEntityProperties.removeChangeListener(listener);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getAllTags()
     */
    @Override
    public Set<EntityTag> getAllTags() {
        // Like every query below, this returns whatever the local delegate returns; no result is
        // copied or filtered here.
        return localUserDefinedEntityProperties.getAllTags();
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getAllTagsSorted()
     */
    @Override
    public List<EntityTag> getAllTagsSorted() {
        return localUserDefinedEntityProperties.getAllTagsSorted();
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getAllTagsSorted(EntityTag.EntityTagType)
     */
    @Override
    public List<EntityTag> getAllTagsSorted(EntityTag.EntityTagType type) {
        return localUserDefinedEntityProperties.getAllTagsSorted(type);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getAllTags(EntityTag.EntityTagType)
     */
    @Override
    public Set<EntityTag> getAllTags(EntityTag.EntityTagType type) {
        return localUserDefinedEntityProperties.getAllTags(type);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getTagsForEntityId(EntityId)
     */
    @Override
    public Set<EntityTag> getTagsForEntityId(EntityId id) {
        return localUserDefinedEntityProperties.getTagsForEntityId(id);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getTagsForEntityId(EntityId, boolean)
     */
    @Override
    public Set<EntityTag> getTagsForEntityId(EntityId id, boolean inherit) {
        // The inherit flag is passed through unchanged, so its meaning is the local
        // implementation's.
        return localUserDefinedEntityProperties.getTagsForEntityId(id, inherit);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getTagsForEntityId(EntityId, EntityTag.EntityTagType)
     */
    @Override
    public Set<EntityTag> getTagsForEntityId(EntityId id, EntityTag.EntityTagType type) {
        return localUserDefinedEntityProperties.getTagsForEntityId(id, type);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getEntityIdsForTag(EntityTag)
     */
    @Override
    public Set<EntityId> getEntityIdsForTag(EntityTag tag) {
        return localUserDefinedEntityProperties.getEntityIdsForTag(tag);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getEntityIdsForTag(EntityTag, boolean)
     */
    @Override
    public Set<EntityId> getEntityIdsForTag(EntityTag tag, boolean leaf) {
        return localUserDefinedEntityProperties.getEntityIdsForTag(tag, leaf);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getEntityIdsForTags(Set, boolean)
     */
    @Override
    public Set<EntityId> getEntityIdsForTags(Set<EntityTag> tags, boolean union) {
        // The union flag is passed through unchanged, so whether multiple tags combine as union or
        // intersection is decided by the local delegate.
        return localUserDefinedEntityProperties.getEntityIdsForTags(tags, union);
    }

    /**
     * @see UserDefinedEntityProperties#getEntityIdsForTags(Set, boolean, boolean)
     */
    @Override
    public Set<EntityId> getEntityIdsForTags(Set<EntityTag> tags, boolean union, boolean considerParentChildRelationship) {
        return localUserDefinedEntityProperties.getEntityIdsForTags(tags, union, considerParentChildRelationship);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getIpRangesForSite(EntityTag)
     */
    @Override
    public Set<IpAddressRange> getIpRangesForSite(EntityTag site) {
        return localUserDefinedEntityProperties.getIpRangesForSite(site);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#getDataCenterSites()
     */
    @Override
    public Set<EntityTag> getDataCenterSites() {
        return localUserDefinedEntityProperties.getDataCenterSites();
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#performChanges(List)
     */
    @Override
    public void performChanges(List<UserDefinedEntityPropertyChangeOp> changeOps) {
        // A null list is rejected here, before any remote call is made.
        ValidationUtils.checkNull(changeOps);
        // Only the remote side is called; the local delegate is not updated by this method, so
        // queries answered locally reflect these changes only once the local instance itself
        // changes.
        remoteUserDefinedEntityProperties.performChanges(changeOps);
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#shutdown()
     */
    @Override
    public void shutdown() {
        // Always throws, so callers must not treat this wrapper as something they shut down.
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties#loadState(UserDefinedEntityPropertiesStateDto)
     */
    @Override
    public void loadState(UserDefinedEntityPropertiesStateDto state) {
        // Always throws; state is not loaded through this wrapper.
        throw new UnsupportedOperationException();
    }

}
