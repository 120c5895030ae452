/*
 * Keeps user-defined tags on network entities (devices, interfaces, groups, sites) in one
 * immutable EntityPropertyTagMaps snapshot. The snapshot links entities to tags in both directions
 * and also holds site IP ranges and the data center's set of sites. Readers take the current
 * snapshot from an AtomicReference. performChanges runs a list of change operations through static
 * helpers, each of which copies the maps it touches and returns a new snapshot; the result
 * replaces the stored one, then listeners are told and the XML file is rewritten. A separate
 * volatile group-to-device map, replaced by loadState and by group membership operations, drives
 * tag inheritance, group expansion and the group-aware union and intersection queries, while a
 * ShutdownSynchronizer brackets the public mutating calls.
 */
package com.melritix.lanet.commons.core.tagging;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.concurrent.AtomicUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.remote.dto.state.UserDefinedEntityPropertiesStateDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.dom4j.DocumentException;
import org.xml.sax.SAXException;

public class UserDefinedEntityPropertiesImpl implements UserDefinedEntityProperties {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Persistence target for the XML form of the snapshot; loadState and performChanges write it
	 * only if it already exists, while shutdown writes it without that check.
	 */
	private final File userDefinedEntityPropertiesFile;
	private final EventDispatcher<UserDefinedEntityPropertiesChangeListener> eventDispatcher;
	/**
	 * Every guarded public call acquires this first and throws IllegalStateException when acquire
	 * returns false, releasing it in a finally block otherwise.
	 */
	private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
	/**
	 * Holds the current immutable snapshot; every write replaces it whole, so a reader that
	 * fetches it once works on one unchanging set of maps.
	 */
	private final AtomicReference<EntityPropertyTagMaps> entityPropertyTagMapsAtomicRef = new AtomicReference<>();
	/**
	 * Group to member device serials, used to expand groups into devices and to find a device's
	 * parent group; loadState and GroupMembershipChangeOp swap it wholesale and nothing edits it
	 * in place.
	 */
	private volatile ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> groupDeviceMap = CollectionUtils.emptyImmutableMap();

	/**
	 * Listener-side instance: events are dispatched on the EDT executor and the maps start empty,
	 * with nothing read from disk.
	 */
	public UserDefinedEntityPropertiesImpl() {
		this.eventDispatcher = EventDispatcher.makeDispatcher(UserDefinedEntityPropertiesChangeListener.class, SerialExecutors.EDT_EXECUTOR);
		entityPropertyTagMapsAtomicRef.set(EntityPropertyTagMaps.newEmptyInstance());
		userDefinedEntityPropertiesFile = new File("");
	}

	public UserDefinedEntityPropertiesImpl(SdfConfigManager configManager, File userDefinedEntityPropertiesFile) {
		ValidationUtils.checkNull(userDefinedEntityPropertiesFile);
		this.eventDispatcher = EventDispatcher.makeDispatcher(UserDefinedEntityPropertiesChangeListener.class);
		// Setting an empty snapshot before reading means any failure caught below leaves the
		// instance empty rather than holding null.
		entityPropertyTagMapsAtomicRef.set(EntityPropertyTagMaps.newEmptyInstance());
		this.userDefinedEntityPropertiesFile = userDefinedEntityPropertiesFile;
		try {
			if (!userDefinedEntityPropertiesFile.exists()) {
				userDefinedEntityPropertiesFile.createNewFile();
			}

			try (FileInputStream fileInputStream = new FileInputStream(userDefinedEntityPropertiesFile)) {
				final EntityPropertyTagMaps entityPropertyTagMaps = UserDefinedEntityPropertiesUtils.readEntityPropertyTagMaps(configManager, fileInputStream);
				// Loaded data goes through the same normalization performChanges applies after a
				// site tag is added: one site per entity, then special-cased site names removed.
				entityPropertyTagMapsAtomicRef.set(removeSpecialCasedSites(cleanEntitiesMultipleSites(entityPropertyTagMaps)));
			}
		} catch (IOException ioe) {
			LOGGER.error("Unable to load user defined entity properties XML file", ioe);
		} catch (DocumentException e) {
			LOGGER.warn("File contents are invalid...ignoring.");
		} catch (SAXException e) {
		}

	}

	/**
	 * Removes every SITE tag whose name is in SiteConstants.SPECIAL_CASED_SITE_NAMES from both
	 * directions of the entity-tag link. The tag key itself stays in the tag map, with an empty
	 * entity set, and its site IP entry is untouched. Tags are collected in a first pass and the
	 * snapshot is rewritten afterwards, one removal at a time.
	 */
	private static EntityPropertyTagMaps removeSpecialCasedSites(EntityPropertyTagMaps entityPropertyTagMaps) {
		final Map<EntityTag, ImmutableSet<EntityId>> entityTagsToRemove = new HashMap<>();
		for (EntityTag entityTag : entityPropertyTagMaps.getTagToEntityIdsMap().keySet()) {
			if (entityTag.getType() == EntityTag.EntityTagType.SITE &&
					SiteConstants.SPECIAL_CASED_SITE_NAMES.contains(entityTag.getName())) {
				final ImmutableSet<EntityId> entityIds = entityPropertyTagMaps.getTagToEntityIdsMap().get(entityTag);
				// The name and the joined ids are passed as suppliers, so the string join runs
				// only when WARN logging is enabled.
				LOGGER.warn("Avoiding adding special cased found site '{}' with entity ids: {}",
						entityTag::getName, () -> entityIds.isEmpty() ? "None" : entityIds.stream().map(Object::toString).collect(Collectors.joining(", ")));
				entityTagsToRemove.put(entityTag, entityIds);
			}
		}


		EntityPropertyTagMaps modifiedEntityPropertyTagMaps = entityPropertyTagMaps;

		// Each collected site is unlinked on the tag side first, then taken out of the tag set of
		// each entity that carried it.
		for (Entry<EntityTag, ImmutableSet<EntityId>> entry : entityTagsToRemove.entrySet()) {
			final EntityTag siteTag = entry.getKey();
			final ImmutableSet<EntityId> entityIdsPreviousInSite = entry.getValue();

			modifiedEntityPropertyTagMaps = removeEntitiesForTag(entityIdsPreviousInSite,siteTag, modifiedEntityPropertyTagMaps);
			for (EntityId entityId : entityIdsPreviousInSite) {
				modifiedEntityPropertyTagMaps = removeTagsForEntity(Collections.singleton(siteTag), entityId, modifiedEntityPropertyTagMaps);
			}
		}

		return modifiedEntityPropertyTagMaps;
	}

	/**
	 * Enforces at most one SITE tag per entity: for each entity the first SITE tag its tag set
	 * yields is kept, and every later one is queued in a multimap and removed both ways with
	 * removeTags. For example, tags yielded as [SITE a, LABEL x, SITE b] keep a and drop b; which
	 * site counts as first depends on the set's iteration order.
	 */
	private static EntityPropertyTagMaps cleanEntitiesMultipleSites(EntityPropertyTagMaps entityPropertyTagMaps) {

		HashMultimap<EntityId, EntityTag> multimap = HashMultimap.create();

		Set<Entry<EntityId, ImmutableSet<EntityTag>>> entries = entityPropertyTagMaps.getEntityIdToTagsMap().entrySet();
		for (Entry<EntityId, ImmutableSet<EntityTag>> entry : entries) {

			EntityId id = entry.getKey();
			ImmutableSet<EntityTag> tags = entry.getValue();
			boolean gotSite = false;
			for (EntityTag tag : tags) {
				if (tag.getType() == EntityTag.EntityTagType.SITE) {
					if (gotSite) {
						LOGGER.warn("Entity " +id+ " already belongs to a site, dropping site association " + tag.getName());
						multimap.put(id, tag);
					}
					gotSite = true;
				}
			}
		}

		EntityPropertyTagMaps updatedEntityPropertyTagMaps = entityPropertyTagMaps;

		// multimap.get returns all the sites to drop for one entity, so each affected entity is
		// rewritten in a single removeTags call.
		for (EntityId id : multimap.keySet()) {
			updatedEntityPropertyTagMaps = removeTags(id, multimap.get(id), updatedEntityPropertyTagMaps);
		}

		return updatedEntityPropertyTagMaps;
	}

	/**
	 * Drops an entity entirely: it is taken out of the entity set of each of its tags, then its
	 * own key is removed. An id with no entry returns the input unchanged. Tags left with an empty
	 * entity set are kept; deleteUnusedTags removes such tags later when it runs for their type.
	 */
	private static EntityPropertyTagMaps removeEntity(EntityId id, EntityPropertyTagMaps entityPropertyTagMaps) {
		EntityPropertyTagMaps updatedEntityPropertyTagMaps = entityPropertyTagMaps;

		ImmutableMapBuilder<EntityId, ImmutableSet<EntityTag>> entityIdToTagsMap= new ImmutableMapBuilder<>(entityPropertyTagMaps.getEntityIdToTagsMap());
		ImmutableSet<EntityTag> tags = entityIdToTagsMap.get(id);
		if (tags == null) {
			return entityPropertyTagMaps;
		}

		Set<EntityId> ids = Collections.singleton(id);
		for (EntityTag tag : tags) {
			updatedEntityPropertyTagMaps = removeEntitiesForTag(ids,tag, updatedEntityPropertyTagMaps);
		}

		// The key is removed from the builder made from the original entity map, which still
		// matches because removeEntitiesForTag only rewrites the tag side.
		entityIdToTagsMap.remove(id);

		return new EntityPropertyTagMaps(entityIdToTagsMap.freeze(),
				updatedEntityPropertyTagMaps.getTagToEntityIdsMap(),
				updatedEntityPropertyTagMaps.getSiteToIpMap(),
				updatedEntityPropertyTagMaps.getDataCenterToSiteMap());
	}

	/**
	 * Registers a tag in the tag-to-entities map without linking any entity, keeping its current
	 * entity set if it already has one; the entity-side map is not touched.
	 */
	private static EntityPropertyTagMaps addTag(EntityTag tag,EntityPropertyTagMaps entityPropertyTagMaps) {
		ImmutableMapBuilder<EntityTag, ImmutableSet<EntityId>> tagToEntityIdsMapBuilder = new ImmutableMapBuilder<>(entityPropertyTagMaps.getTagToEntityIdsMap());
		ImmutableSetBuilder<EntityId> taggedEntities = new ImmutableSetBuilder<>(
				tagToEntityIdsMapBuilder.getOrDefault(tag, CollectionUtils.emptyImmutableSet()));
		tagToEntityIdsMapBuilder.put(tag, taggedEntities.freeze());
		return new EntityPropertyTagMaps(entityPropertyTagMaps.getEntityIdToTagsMap(), tagToEntityIdsMapBuilder.freeze(),
				entityPropertyTagMaps.getSiteToIpMap(), entityPropertyTagMaps.getDataCenterToSiteMap());
	}

	/**
	 * Links an entity and tags in both directions: the tags are merged into the entity's own set
	 * first, then the entity is added to each tag's set.
	 */
	private static EntityPropertyTagMaps addTags(EntityId id, Set<EntityTag> tags, EntityPropertyTagMaps entityPropertyTagMaps) {
		EntityPropertyTagMaps updatedEntityPropertyTagMaps= addTagsForEntity(tags, id, entityPropertyTagMaps);

		Set<EntityId> ids = Collections.singleton(id);
		for (EntityTag tag : tags) {
			updatedEntityPropertyTagMaps = addEntitiesForTag(ids,tag, updatedEntityPropertyTagMaps);
		}

		return updatedEntityPropertyTagMaps;
	}

	/**
	 * Always returns a new snapshot, even when the entity already had all the tags; only the
	 * entity-side map changes.
	 */
	private static EntityPropertyTagMaps addTagsForEntity(Set<EntityTag> tagsToAdd, EntityId id, EntityPropertyTagMaps entityPropertyTagMaps) {
		ImmutableMapBuilder<EntityId, ImmutableSet<EntityTag>> entityIdToTagsMap = new ImmutableMapBuilder<>(entityPropertyTagMaps.getEntityIdToTagsMap());
		ImmutableSetBuilder<EntityTag> tags = new ImmutableSetBuilder<>(entityIdToTagsMap.getOrDefault(id, CollectionUtils.emptyImmutableSet()));
		tags.addAll(tagsToAdd);
		entityIdToTagsMap.put(id, tags.freeze());
		return new EntityPropertyTagMaps(entityIdToTagsMap.freeze(), entityPropertyTagMaps.getTagToEntityIdsMap(), entityPropertyTagMaps.getSiteToIpMap(), entityPropertyTagMaps.getDataCenterToSiteMap());
	}

	/**
	 * Adds the ids to one tag's entity set, creating the set when the tag is new; when addAll
	 * returns false the input snapshot is returned unchanged.
	 */
	private static EntityPropertyTagMaps addEntitiesForTag(Set<EntityId> idsToAdd, EntityTag tag, EntityPropertyTagMaps entityPropertyTagMaps) {
		ImmutableMapBuilder<EntityTag, ImmutableSet<EntityId>> tagToEntityIdsMapBuilder = new ImmutableMapBuilder<>(entityPropertyTagMaps.getTagToEntityIdsMap());
		ImmutableSetBuilder<EntityId> taggedEntities = new ImmutableSetBuilder<>(
				tagToEntityIdsMapBuilder.getOrDefault(tag, CollectionUtils.emptyImmutableSet()));
		if (!taggedEntities.addAll(idsToAdd)) {
			return entityPropertyTagMaps;
		}

		tagToEntityIdsMapBuilder.put(tag, taggedEntities.freeze());
		return new EntityPropertyTagMaps(entityPropertyTagMaps.getEntityIdToTagsMap(), tagToEntityIdsMapBuilder.freeze(), entityPropertyTagMaps.getSiteToIpMap(), entityPropertyTagMaps.getDataCenterToSiteMap());
	}

	/**
	 * Reverse of addTags: unlinks the tags from the entity, then the entity from each tag. The
	 * entity and tag keys remain, possibly with empty sets.
	 */
	private static EntityPropertyTagMaps removeTags(EntityId id, Set<EntityTag> tags, EntityPropertyTagMaps entityPropertyTagMaps) {
		EntityPropertyTagMaps updatedEntityPropertyTagMaps = removeTagsForEntity(tags, id, entityPropertyTagMaps);

		Set<EntityId> ids = new HashSet<>();
		ids.add(id);
		for (EntityTag tag : tags) {
			updatedEntityPropertyTagMaps = removeEntitiesForTag(ids, tag, updatedEntityPropertyTagMaps);
		}

		return updatedEntityPropertyTagMaps;
	}

	/**
	 * Removes tags from one entity's set; an entity with no tags, or a call where removeAll
	 * returns false, gets the input snapshot back. Only the entity-side map changes.
	 */
	private static EntityPropertyTagMaps removeTagsForEntity(Set<EntityTag> tagsToRemove, EntityId id, EntityPropertyTagMaps entityPropertyTagMaps) {
		ImmutableMapBuilder<EntityId, ImmutableSet<EntityTag>> entityIdToTagsMap = new ImmutableMapBuilder<>(entityPropertyTagMaps.getEntityIdToTagsMap());
		ImmutableSetBuilder<EntityTag> entityTags = new ImmutableSetBuilder<>(entityIdToTagsMap.getOrDefault(id, CollectionUtils.emptyImmutableSet()));

		if (entityTags.isEmpty()) {
			return entityPropertyTagMaps;
		}

		if (!entityTags.removeAll(tagsToRemove)) {
			return entityPropertyTagMaps;
		}

		entityIdToTagsMap.put(id, entityTags.freeze());
		return new EntityPropertyTagMaps(entityIdToTagsMap.freeze(), entityPropertyTagMaps.getTagToEntityIdsMap(), entityPropertyTagMaps.getSiteToIpMap(), entityPropertyTagMaps.getDataCenterToSiteMap());
	}

	/**
	 * Mirror of removeTagsForEntity on the tag side: drops ids from one tag's entity set, leaving
	 * the entity map alone and the tag key in place even if its set becomes empty.
	 */
	private static EntityPropertyTagMaps removeEntitiesForTag(Set<EntityId> idsToRemove, EntityTag tag, EntityPropertyTagMaps entityPropertyTagMaps) {
		ImmutableMapBuilder<EntityTag, ImmutableSet<EntityId>> tagToEntityIdsMap = new ImmutableMapBuilder<>(entityPropertyTagMaps.getTagToEntityIdsMap());
		ImmutableSetBuilder<EntityId> taggedEntities = new ImmutableSetBuilder<>(
				tagToEntityIdsMap.getOrDefault(tag, CollectionUtils.emptyImmutableSet()));
		if (taggedEntities.isEmpty())  {
			return entityPropertyTagMaps;
		}

		if (!taggedEntities.removeAll(idsToRemove)) {
			return entityPropertyTagMaps;
		}

		tagToEntityIdsMap.put(tag, taggedEntities.freeze());
		return new EntityPropertyTagMaps(entityPropertyTagMaps.getEntityIdToTagsMap(), tagToEntityIdsMap.freeze(), entityPropertyTagMaps.getSiteToIpMap(), entityPropertyTagMaps.getDataCenterToSiteMap());
	}

	/**
	 * Deletes tags of the given type (every type when type is null) whose entity set is empty,
	 * after first dropping from them the group entities whose group is no longer in
	 * groupDeviceMap. Such a group is removed with removeEntity, so it also vanishes from tags of
	 * other types. A deleted tag also leaves the site IP map and the data center site set. For
	 * example, LABEL x on {group G1, device D} with G1 gone becomes {D} and stays; on {G1} alone
	 * it becomes empty and is deleted.
	 */
	private static EntityPropertyTagMaps deleteUnusedTags(EntityTag.EntityTagType type, EntityPropertyTagMaps entityPropertyTagMaps, ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> groupDeviceMap) {
		EntityPropertyTagMaps updatedEntityPropertyTagMaps = entityPropertyTagMaps;

		// The tag and site IP maps are rebuilt from these local builders at the end, while the
		// entity and data center maps come from the updated snapshot.
		ImmutableMapBuilder<EntityTag, ImmutableSet<EntityId>> tagToEntityIdsMap = new ImmutableMapBuilder(entityPropertyTagMaps.getTagToEntityIdsMap());
		ImmutableMapBuilder<EntityTag, ImmutableSet<IpAddressRange>> siteToIpMap = new ImmutableMapBuilder<>(entityPropertyTagMaps.getSiteToIpMap());

		// Loops over a copy of the keys because the builder loses keys while the loop runs.
		Set<EntityTag> tags = new HashSet<>();
		tags.addAll(tagToEntityIdsMap.keySet());


		for (EntityTag tag : tags) {
			if (type != null && tag.getType() != type) {
				continue;
			}
			for (EntityId id : tagToEntityIdsMap.get(tag)) {
				if (id instanceof GroupEntityId) {
					GroupEntityId groupEntityId = (GroupEntityId) id;
					if (!groupDeviceMap.containsKey(groupEntityId.getGroupId())) {
						updatedEntityPropertyTagMaps = removeEntity(groupEntityId, updatedEntityPropertyTagMaps);
					}
				}
			}

			// Copies each tag's updated entity set back into the builder, but only for keys still
			// present, so tags deleted in earlier iterations are not brought back.
			for (EntityTag remainingTag : tags) {
				if (tagToEntityIdsMap.containsKey(remainingTag)) {
					tagToEntityIdsMap.put(remainingTag, updatedEntityPropertyTagMaps.getTagToEntityIdsMap().get(remainingTag));
				}
			}

			// Emptiness is judged on the refreshed set, so a tag emptied only by the group
			// removals above is deleted as well.
			if (tagToEntityIdsMap.get(tag).isEmpty()) {
				tagToEntityIdsMap.remove(tag);
				siteToIpMap.remove(tag);
				updatedEntityPropertyTagMaps = deleteTagFromDataCenter(tag, updatedEntityPropertyTagMaps);
			}
		}

		return new EntityPropertyTagMaps(updatedEntityPropertyTagMaps.getEntityIdToTagsMap(), tagToEntityIdsMap.freeze(), siteToIpMap.freeze(), updatedEntityPropertyTagMaps.getDataCenterToSiteMap());
	}

	/**
	 * Deletes one tag everywhere: it is removed from each tagged entity's set, then its key is
	 * removed from the tag and site IP maps and from the data center site set. A tag with no
	 * entity set skips the entity loop.
	 */
	private static EntityPropertyTagMaps deleteTag(EntityTag tag, EntityPropertyTagMaps entityPropertyTagMaps) {
		EntityPropertyTagMaps updatedEntityPropertyTagMaps = entityPropertyTagMaps;

		ImmutableMapBuilder<EntityTag, ImmutableSet<EntityId>> tagToEntityIdsMap = new ImmutableMapBuilder<>(entityPropertyTagMaps.getTagToEntityIdsMap());
		ImmutableMapBuilder<EntityTag, ImmutableSet<IpAddressRange>> siteToIpMap = new ImmutableMapBuilder<>(entityPropertyTagMaps.getSiteToIpMap());

		ImmutableSet<EntityId> ids = tagToEntityIdsMap.get(tag);

		Set<EntityTag> tags = Collections.singleton(tag);
		if (ids != null) {
			for (EntityId id : ids) {
				updatedEntityPropertyTagMaps = removeTagsForEntity(tags, id, updatedEntityPropertyTagMaps);
			}
		}

		tagToEntityIdsMap.remove(tag);
		siteToIpMap.remove(tag);

		updatedEntityPropertyTagMaps = deleteTagFromDataCenter(tag, updatedEntityPropertyTagMaps);

		return new EntityPropertyTagMaps(updatedEntityPropertyTagMaps.getEntityIdToTagsMap(), tagToEntityIdsMap.freeze(), siteToIpMap.freeze(), updatedEntityPropertyTagMaps.getDataCenterToSiteMap());
	}

	/**
	 * The data center is the single key EntityTag.getDataCenterInstance(), whose value is the set
	 * of site tags in it; this removes the given tag from that set and returns the input unchanged
	 * when remove returns false.
	 */
	private static EntityPropertyTagMaps deleteTagFromDataCenter(EntityTag tagToRemove, EntityPropertyTagMaps entityPropertyTagMaps) {
		final ImmutableMapBuilder<EntityTag, ImmutableSet<EntityTag>> dataCenterToSiteMap =
				new ImmutableMapBuilder<>(entityPropertyTagMaps.getDataCenterToSiteMap());
		final ImmutableSetBuilder<EntityTag> dataCenterSites = new ImmutableSetBuilder<>(
				dataCenterToSiteMap.getOrDefault(EntityTag.getDataCenterInstance(), CollectionUtils.emptyImmutableSet()));
		if (!dataCenterSites.remove(tagToRemove)) {
			return entityPropertyTagMaps;
		}
		dataCenterToSiteMap.put(EntityTag.getDataCenterInstance(), dataCenterSites.freeze());
		return new EntityPropertyTagMaps(entityPropertyTagMaps.getEntityIdToTagsMap(),
				entityPropertyTagMaps.getTagToEntityIdsMap(),
				entityPropertyTagMaps.getSiteToIpMap(), dataCenterToSiteMap.freeze());
	}

	/**
	 * Returns null when the snapshot has no data center entry, so callers check for that.
	 */
	private ImmutableSet<EntityTag> getDataCenterSiteTags() {
		return entityPropertyTagMapsAtomicRef.get().getDataCenterToSiteMap().get(EntityTag.getDataCenterInstance());
	}

	/**
	 * With a null type the whole snapshot is replaced by an empty one, dropping site IP ranges and
	 * data center sites too. Otherwise each tag of that type found on some entity is deleted with
	 * deleteTag; tags of that type that sit only in the tag map, carried by no entity, are left.
	 * The loop walks the entity map of the snapshot it started with, which reassigning the local
	 * does not alter.
	 */
	private static EntityPropertyTagMaps deleteAllTags(EntityTag.EntityTagType type, EntityPropertyTagMaps entityPropertyTagMaps) {
		EntityPropertyTagMaps updatedEntityPropertyTagMaps = entityPropertyTagMaps;

		if (type == null) {
			updatedEntityPropertyTagMaps = deleteAllTags();
		} else {
			for (Set<EntityTag> tags : updatedEntityPropertyTagMaps.getEntityIdToTagsMap().values()) {
				for (EntityTag tag : tags) {
					if (tag.getType() == type) {
						updatedEntityPropertyTagMaps = deleteTag(tag, updatedEntityPropertyTagMaps);
					}
				}
			}
		}
		return updatedEntityPropertyTagMaps;
	}

	private static EntityPropertyTagMaps deleteAllTags() {
		return EntityPropertyTagMaps.newEmptyInstance();
	}

	/**
	 * Fails with IllegalStateException when the shutdown synchronizer denies entry; the release in
	 * finally runs even if the dispatcher throws.
	 */
	@Override
	public void addChangeListener(UserDefinedEntityPropertiesChangeListener listener) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("user defined entity properties is closed");
		}
		try {
			eventDispatcher.addListener(listener);
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Same guard as addChangeListener around the removal.
	 */
	@Override
	public void removeChangeListener(UserDefinedEntityPropertiesChangeListener listener) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("user defined entity properties is closed");
		}
		try {
			eventDispatcher.removeListener(listener);
		} finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public Set<EntityTag> getAllTags() {
		EntityPropertyTagMaps entityPropertyTagMaps = entityPropertyTagMapsAtomicRef.get();
		Set<EntityTag> sites = entityPropertyTagMaps.getSiteToIpMap().keySet();
		Set<EntityTag> tags = entityPropertyTagMaps.getTagToEntityIdsMap().keySet();

		return CollectionUtils.setUnion(sites, tags);
	}

	@Override
	public List<EntityTag> getAllTagsSorted() {
		Set<EntityTag> allTags = getAllTags();
		List<EntityTag> sortedList = new ArrayList<>();
		sortedList.addAll(allTags);
		Collections.sort(sortedList);

		return sortedList;
	}

	@Override
	public Set<EntityTag> getAllTags(EntityTag.EntityTagType type) {
		EntityPropertyTagMaps entityPropertyTagMaps = entityPropertyTagMapsAtomicRef.get();
		Set<EntityTag> tags = new HashSet<>();
		if (type == EntityTag.EntityTagType.SITE) {
			Set<EntityTag> sites = entityPropertyTagMaps.getSiteToIpMap().keySet();
			tags.addAll(sites);
		} else if (type == EntityTag.EntityTagType.DATA_CENTER && getDataCenterSiteTags() != null && !getDataCenterSiteTags().isEmpty()) {
			tags.add(EntityTag.getDataCenterInstance());
		} else {
			for (EntityTag tag : entityPropertyTagMaps.getTagToEntityIdsMap().keySet()) {
				if (type == tag.getType()) {
					tags.add(tag);
				}
			}
		}

		return tags;
	}

	@Override
	public List<EntityTag> getAllTagsSorted(EntityTag.EntityTagType type) {
		Set<EntityTag> allTags = getAllTags(type);
		List<EntityTag> sortedList = new ArrayList<>();
		sortedList.addAll(allTags);
		Collections.sort(sortedList);

		return sortedList;
	}

	@Override
	public Set<EntityTag> getTagsForEntityId(EntityId id) {
		return getTagsForEntityId(id, false);
	}

	@Override
	public Set<EntityTag> getTagsForEntityId(EntityId id,boolean inherit) {
		EntityPropertyTagMaps entityPropertyTagMaps = entityPropertyTagMapsAtomicRef.get();
		ImmutableMap<EntityId, ImmutableSet<EntityTag>> entityIdToTagsMap = entityPropertyTagMaps.getEntityIdToTagsMap();

		Set<EntityTag> tags = new HashSet<>();
		if (!inherit) {
			if (entityIdToTagsMap.get(id) != null) {
				tags.addAll(entityIdToTagsMap.get(id));
			}
		} else {
			EntityId parent = id.getParent();

			if (parent == null && id instanceof DeviceEntityId) {
				DeviceEntityId deviceEntityId = (DeviceEntityId) id;
				DeviceSerial deviceSerial = deviceEntityId.getDeviceSerial();

				// When a device is in several groups, the map's iteration order decides which
				// group becomes its parent.
				for (GroupIdentifier groupId : groupDeviceMap.keySet()) {
					ImmutableSet<DeviceSerial> devices = groupDeviceMap.get(groupId);
					if (devices.contains(deviceSerial)) {
						parent = new GroupEntityId(groupId);
						break;
					}
				}
			}

			if (parent == null) {
				if (entityIdToTagsMap.get(id) != null) {
					tags.addAll(entityIdToTagsMap.get(id));
				}
			} else {
				Set<EntityTag> parentTags = entityIdToTagsMap.get(parent);
				boolean anyInherit = false;
				if (parentTags != null && !parentTags.isEmpty()) {
					for (EntityTag parentTag : parentTags) {
						if (id.shouldInherit(parentTag.getType())) {
							anyInherit = true;
							break;
						}
					}
				}

				if (!anyInherit) {
					if (entityIdToTagsMap.get(id) != null) {
						tags.addAll(entityIdToTagsMap.get(id));
					}
				} else {
					if (entityIdToTagsMap.get(id) != null) {
						for (EntityTag tag : entityIdToTagsMap.get(id)) {
							if (!id.shouldInherit(tag.getType())) {
								tags.add(tag);
							}
						}
					}
					for (EntityTag tag : parentTags) {
						if (id.shouldInherit(tag.getType())) {
							tags.add(tag);
						}
					}
				}
			}
		}
		return tags;
	}

	@Override
	public Set<EntityTag> getTagsForEntityId(EntityId id, EntityTag.EntityTagType type) {
		Set<EntityTag> tagsForEntityId = getTagsForEntityId(id, true);
		Set<EntityTag> tags = new HashSet<>();
		for (EntityTag tag : tagsForEntityId) {
			if (type == tag.getType()) {
				tags.add(tag);
			}
		}
		return tags;
	}

	@Override
	public Set<EntityId> getEntityIdsForTag(EntityTag tag) {
		return getEntityIdsForTag(tag, true);
	}

	@Override
	public Set<EntityId> getEntityIdsForTag(EntityTag tag, boolean leaf) {
		EntityPropertyTagMaps entityPropertyTagMaps = entityPropertyTagMapsAtomicRef.get();
		ImmutableMap<EntityTag, ImmutableSet<EntityId>> tagToEntityIdsMap = entityPropertyTagMaps.getTagToEntityIdsMap();

		Set<EntityId> liveSet = tagToEntityIdsMap.get(tag);
		if (liveSet == null) {
			return new HashSet<>();
		}

		Set<EntityId> copySet = new HashSet<>();
		copySet.addAll(liveSet);

		if ((tag.getType() != EntityTag.EntityTagType.SITE && tag.getType() != EntityTag.EntityTagType.STR) || !leaf) {
			return copySet;
		}

		Set<EntityId> entityIds = new HashSet<>();
		Iterator<EntityId> iterator = copySet.iterator();
		while(iterator.hasNext()) {
			EntityId entityId = iterator.next();
			if (entityId instanceof GroupEntityId) {
				GroupIdentifier groupId = ((GroupEntityId) entityId).getGroupId();
				ImmutableSet<DeviceSerial> deviceSerials = groupDeviceMap.get(groupId);
				if (deviceSerials != null && !deviceSerials.isEmpty()) {
					for (DeviceSerial serial : deviceSerials) {
						entityIds.add(new DeviceEntityId(serial));
					}
				}
			} else if (entityId instanceof DeviceEntityId || entityId instanceof InterfaceEntityId || entityId instanceof SiteEntityId) {
				entityIds.add(entityId);
			}
		}

		return entityIds;
	}

	@Override
	public Set<EntityId> getEntityIdsForTags(Set<EntityTag> tags, boolean union) {
		Set<EntityId> entityIdSetUnion = new HashSet<>();
		int index = 0;
		for (EntityTag tag : tags) {
			Set<EntityId> entityIdSet=getEntityIdsForTag(tag);
			if (union) {
				entityIdSetUnion = CollectionUtils.setUnion(entityIdSetUnion, entityIdSet);
			} else {
				if (index == 0) {
					entityIdSetUnion.addAll(entityIdSet);
				} else {
					entityIdSetUnion = CollectionUtils.setIntersection(entityIdSetUnion, entityIdSet);
					if (entityIdSetUnion.isEmpty()) {
						return entityIdSetUnion;
					}
				}
			}
			index++;
		}
		return entityIdSetUnion;
	}

	@Override
	public Set<EntityId> getEntityIdsForTags(Set<EntityTag> tags, boolean union, boolean considerParentChildRelationship) {
		if (!considerParentChildRelationship) {
			return getEntityIdsForTags(tags, union);
		}

		Set<EntityId> entityIdSetUnion = new HashSet<>();
		int index = 0;
		for (EntityTag tag : tags) {
			Set<EntityId> entityIdSet=getEntityIdsForTag(tag);
			if (union) {
				entityIdSetUnion = setUnion(entityIdSetUnion,entityIdSet);
			} else {
				if (index == 0) {
					entityIdSetUnion.addAll(entityIdSet);
				} else {
					entityIdSetUnion = setIntersection(entityIdSetUnion, entityIdSet);
					if (entityIdSetUnion.isEmpty()) {
						return entityIdSetUnion;
					}
				}
			}
			index++;
		}
		return entityIdSetUnion;
	}

	/**
	 * If either side is empty the result is a plain union. Otherwise every pair is passed to
	 * union(id1, id2) and all results are collected, one call per pair. For example, {G} with {D,
	 * D2}, where G holds D but not D2, gives {G, D2} because G covers D.
	 */
	private Set<EntityId> setUnion(Set<EntityId> ids1, Set<EntityId> ids2) {
		Set<EntityId> union = new HashSet<>();
		if (ids1.isEmpty() || ids2.isEmpty()) {
			union.addAll(ids1);
			union.addAll(ids2);
			return union;
		}
		for (EntityId id1 : ids1) {
			for (EntityId id2 : ids2) {
				Set<EntityId> set = union(id1, id2);
				for (EntityId id : set) {
					if (!union.contains(id)) {
						union.add(id);
					}
				}
			}
		}

		return union;
	}

	private Set<EntityId> setIntersection(Set<EntityId> ids1, Set<EntityId> ids2) {
		Set<EntityId> intersection = new HashSet<>();
		for (EntityId id1 : ids1) {
			for (EntityId id2 : ids2) {
				Set<EntityId> set = intersection(id1, id2);
				for (EntityId id : set) {
					if (!intersection.contains(id)) {
						intersection.add(id);
					}
				}
			}
		}

		return intersection;
	}

	/**
	 * Merges two ids into one or two: equal ids give one; a group absorbs a device or interface
	 * whose serial is a member in groupDeviceMap; a device absorbs an interface with the same
	 * serial; any other pair keeps both. Reversed pairs are swapped by recursion, and the swapped
	 * call always lands in a branch that does not swap again, so it ends.
	 */
	private Set<EntityId> union(EntityId entity1, EntityId entity2) {
		Set<EntityId> union = new HashSet<>();

		if (entity1.equals(entity2)) {
			union.add(entity1);
		} else if (entity1 instanceof GroupEntityId) {
			GroupEntityId groupEntityId = (GroupEntityId) entity1;
			if (entity2 instanceof GroupEntityId) {
				if (!entity1.equals(entity2)) {
					union.add(entity1);
					union.add(entity2);
				}
			} else if (entity2 instanceof DeviceEntityId || entity2 instanceof InterfaceEntityId) {
				DeviceSerial deviceSerial = null;
				GroupIdentifier groupId = groupEntityId.getGroupId();
				if (entity2 instanceof DeviceEntityId) {
					DeviceEntityId deviceEntityId = (DeviceEntityId) entity2;
					deviceSerial = deviceEntityId.getDeviceSerial();
				} else {
					InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entity2;
					deviceSerial = interfaceEntityId.getDeviceSerial();
				}

				ImmutableSet<DeviceSerial> devices = groupDeviceMap.get(groupId);
				if (devices != null && devices.contains(deviceSerial)) {
					union.add(entity1);
				} else {
					union.add(entity1);
					union.add(entity2);
				}
			} else {
				union.add(entity1);
				union.add(entity2);
			}
		} else if (entity1 instanceof DeviceEntityId) {
			if (entity2 instanceof GroupEntityId) {
				return union(entity2, entity1);
			} else if (entity2 instanceof DeviceEntityId) {
				if (!entity1.equals(entity2)) {
					union.add(entity1);
					union.add(entity2);
				}
			} else if (entity2 instanceof InterfaceEntityId) {
				DeviceEntityId deviceEntityId = (DeviceEntityId) entity1;
				InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entity2;
				if (deviceEntityId.getDeviceSerial().equals(interfaceEntityId.getDeviceSerial())) {
					union.add(entity1);
				} else {
					union.add(entity1);
					union.add(entity2);
				}
			} else {
				union.add(entity1);
				union.add(entity2);
			}
		} else if (entity1 instanceof InterfaceEntityId) {
			if (entity2 instanceof InterfaceEntityId) {
				if (!entity1.equals(entity2)) {
					union.add(entity1);
					union.add(entity2);
				}
			} else {
				return union(entity2, entity1);
			}
		} else if (!entity1.equals(entity2)) {
			union.add(entity1);
			union.add(entity2);
		}


		return union;
	}

	/**
	 * Returns the narrower id when one contains the other: a device or interface inside a group,
	 * or an interface on a device with the same serial. Equal ids give that id, and every other
	 * pair, including two different devices or two different interfaces, gives an empty set.
	 * Reversed pairs are swapped by recursion.
	 */
	private Set<EntityId> intersection(EntityId entity1, EntityId entity2) {
		Set<EntityId> intersection = new HashSet<>();

		if (entity1.equals(entity2)) {
			intersection.add(entity2);
		} else if (entity1 instanceof GroupEntityId) {
			GroupEntityId groupEntityId = (GroupEntityId) entity1;
			if (entity2 instanceof DeviceEntityId || entity2 instanceof InterfaceEntityId) {
				DeviceSerial deviceSerial = null;
				GroupIdentifier groupId = groupEntityId.getGroupId();
				if (entity2 instanceof DeviceEntityId) {
					DeviceEntityId deviceEntityId = (DeviceEntityId) entity2;
					deviceSerial = deviceEntityId.getDeviceSerial();
				} else {
					InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entity2;
					deviceSerial = interfaceEntityId.getDeviceSerial();
				}

				ImmutableSet<DeviceSerial> devices = groupDeviceMap.get(groupId);
				if (devices != null && devices.contains(deviceSerial)) {
					intersection.add(entity2);
				}
			}
		} else if (entity1 instanceof DeviceEntityId) {
			if (entity2 instanceof GroupEntityId) {
				return intersection(entity2, entity1);
			} else if (entity2 instanceof InterfaceEntityId) {
				DeviceEntityId deviceEntityId = (DeviceEntityId) entity1;
				InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entity2;
				if (deviceEntityId.getDeviceSerial().equals(interfaceEntityId.getDeviceSerial())) {
					intersection.add(entity2);
				}
			}
		} else if (entity1 instanceof InterfaceEntityId) {
			if (entity2 instanceof InterfaceEntityId) {
				return intersection;
			} else {
				return intersection(entity2, entity1);
			}
		}

		return intersection;
	}

	@Override
	public Set<IpAddressRange> getIpRangesForSite(EntityTag site) {
		ImmutableMap<EntityTag, ImmutableSet<IpAddressRange>> siteToIpMap = entityPropertyTagMapsAtomicRef.get().getSiteToIpMap();
		ImmutableSet<IpAddressRange> ipRangeSet = siteToIpMap.get(site);
		if (ipRangeSet == null) {
			return CollectionUtils.emptyImmutableSet();
		}
		return ipRangeSet;
	}

	@Override
	public Set<EntityTag> getDataCenterSites() {
		final ImmutableSet<EntityTag> dataCenterSiteTags = getDataCenterSiteTags();
		if (dataCenterSiteTags == null) {
			return new HashSet<>();
		}
		return new HashSet<>(dataCenterSiteTags);
	}

	@Override
	public void loadState(UserDefinedEntityPropertiesStateDto state) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("user defined entity properties is closed");
		}

		entityPropertyTagMapsAtomicRef.set(state.getEntityPropertyTagMaps());
		groupDeviceMap = state.getGroupDeviceMap();

		try {
			if (userDefinedEntityPropertiesFile.exists()) {
				EntityPropertyTagMaps entityPropertyTagMaps = entityPropertyTagMapsAtomicRef.get();
				UserDefinedEntityPropertiesUtils.saveXMLFile(userDefinedEntityPropertiesFile, entityPropertyTagMaps);
			}
		} catch (IOException e) {
			LOGGER.error("Unable to save user defined entity properties", e);
		} finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public void performChanges(final List<UserDefinedEntityPropertyChangeOp> changeOps) throws InvalidChangeException {
		if (changeOps == null) {
			throw new IllegalArgumentException("changes is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("user defined properties is closed");
		}
		try {
			EntityPropertyTagMaps newEntityPropertyTagMaps = AtomicUtils.applyChangesWithFunctionThrowsException(entityPropertyTagMapsAtomicRef, (entityPropertyTagMaps) -> {
				boolean siteTagAdded = false;
				EntityPropertyTagMaps updatedEntityPropertyTagMaps  = entityPropertyTagMaps;

				for (UserDefinedEntityPropertyChangeOp changeOp : changeOps) {
					if (changeOp instanceof GroupMembershipChangeOp) {
						GroupMembershipChangeOp groupChangeOp = (GroupMembershipChangeOp) changeOp;
						// Assigned before the snapshot is stored, so later operations in this
						// batch, such as hasParentGroupSite and the unused-tag cleanup, already
						// use the new membership.
						groupDeviceMap = groupChangeOp.getCurrentGroups();

						updatedEntityPropertyTagMaps = handleGroupMembershipChangeOp(groupChangeOp, updatedEntityPropertyTagMaps);
					} else if (changeOp instanceof SiteStateChangeOp) {
						updatedEntityPropertyTagMaps = handleSiteStateChangeOp((SiteStateChangeOp)changeOp, updatedEntityPropertyTagMaps);
					} else if (changeOp instanceof EntityChangeOp) {
						EntityChangeOp entityChangeOp = (EntityChangeOp) changeOp;
						EntityId id = entityChangeOp.getEntityId();
						int type = entityChangeOp.getType();

						// Only REMOVE is handled; any other EntityChangeOp type leaves the
						// snapshot unchanged.
						if (type == EntityChangeOp.REMOVE) {
							updatedEntityPropertyTagMaps = removeEntity(id, updatedEntityPropertyTagMaps);
						}
					}  else if (changeOp instanceof EntityTagChangeOp) {
						EntityTagChangeOp entityTagChangeOp = (EntityTagChangeOp) changeOp;

						EntityId id = entityTagChangeOp.getEntityId();
						Set<EntityTag> tags = entityTagChangeOp.getTags();
						int type = entityTagChangeOp.getType();

						// 1 adds the tags, -1 removes them
						if (type == 1) {
							// Throws InvalidChangeException for an interface given both WAN and
							// XCon in one operation, which stops the batch at this point.
							checkValidInterfaceTagChangeOp(entityTagChangeOp);
							Set<EntityTag> tagsToAdd = new HashSet<>();
							for (EntityTag tag : tags) {
								if (tag.getType() == EntityTag.EntityTagType.SITE) {
									// A device in a group that already has a site does not get its
									// own site tag, so it keeps taking the site from its group.
									if (id instanceof  DeviceEntityId) {
										if (!hasParentGroupSite((DeviceEntityId)id)) {
											siteTagAdded = true;
											tagsToAdd.add(tag);
										}
									} else {
										siteTagAdded = true;
										tagsToAdd.add(tag);
									}
									// Registers the site in the site IP map with no ranges so
									// getAllTags(SITE) lists it, whether or not the entity got the
									// tag.
									updatedEntityPropertyTagMaps = addEmptySite(tag, updatedEntityPropertyTagMaps);

								} else {
									tagsToAdd.add(tag);

									// WAN and XCon exclude each other on an entity: adding one
									// removes the other already stored, in both maps.
									if (tag.getType() == EntityTag.EntityTagType.WAN) {
										final ImmutableSet<EntityTag> entityTags = updatedEntityPropertyTagMaps.getEntityIdToTagsMap().get(id);
										if (entityTags != null && entityTags.contains(EntityTag.getXConInstance())) {
											updatedEntityPropertyTagMaps = removeTags(id, Collections.singleton(EntityTag.getXConInstance()),
													updatedEntityPropertyTagMaps);
										}
									} else if (tag.getType() == EntityTag.EntityTagType.XCON) {
										final ImmutableSet<EntityTag> entityTags = updatedEntityPropertyTagMaps.getEntityIdToTagsMap().get(id);
										if (entityTags != null && entityTags.contains(EntityTag.getWanInstance())) {
											updatedEntityPropertyTagMaps = removeTags(id, Collections.singleton(EntityTag.getWanInstance()),
													updatedEntityPropertyTagMaps);
										}
									}
								}
							}

							// All tags kept above are linked to the entity in one step, after the
							// special cases.
							updatedEntityPropertyTagMaps = addTags(id, tagsToAdd, updatedEntityPropertyTagMaps);
						} else if (type == -1) {
							updatedEntityPropertyTagMaps = removeTags(id, tags, updatedEntityPropertyTagMaps);
						}
					} else if (changeOp instanceof TagPropertyChangeOp) {
						TagPropertyChangeOp tagChangeOp = (TagPropertyChangeOp) changeOp;

						TagChangeOpType opType = tagChangeOp.getType();
						EntityTag.EntityTagType tagType = tagChangeOp.getTagType();
						EntityTag tag = tagChangeOp.getTag();

						// ADD registers the tag alone, DELETE_UNUSED and DELETE_ALL work on every
						// tag of tagType (all types when it is null), and DELETE removes the one
						// tag.
						switch (opType) {
							case ADD:
								updatedEntityPropertyTagMaps = addTag(tag, updatedEntityPropertyTagMaps);
								break;
							case DELETE_UNUSED:
								updatedEntityPropertyTagMaps = deleteUnusedTags(tagType, updatedEntityPropertyTagMaps, groupDeviceMap);
								break;
							case DELETE_ALL:
								updatedEntityPropertyTagMaps = deleteAllTags(tagType, updatedEntityPropertyTagMaps);
								break;
							case DELETE:
								updatedEntityPropertyTagMaps = deleteTag(tag, updatedEntityPropertyTagMaps);
								break;
						}
					}
				}

				// delete unused label, input capacity and output capacity tags
				updatedEntityPropertyTagMaps = deleteUnusedTags(EntityTag.EntityTagType.LABEL, updatedEntityPropertyTagMaps, groupDeviceMap);
				updatedEntityPropertyTagMaps = deleteUnusedTags(EntityTag.EntityTagType.INPUT_CAPACITY, updatedEntityPropertyTagMaps, groupDeviceMap);
				updatedEntityPropertyTagMaps = deleteUnusedTags(EntityTag.EntityTagType.OUTPUT_CAPACITY, updatedEntityPropertyTagMaps, groupDeviceMap);

				// Only when a site was added does the batch rerun the load-time cleanup: one site
				// per entity, then special-cased sites removed.
				if (siteTagAdded) {
					updatedEntityPropertyTagMaps = removeSpecialCasedSites((cleanEntitiesMultipleSites(updatedEntityPropertyTagMaps)));
				}

				return updatedEntityPropertyTagMaps;
			});

			// Listeners get the operation list, not the new snapshot, and only after the snapshot
			// is stored.
			fireChangeEvent(new UserDefinedEntityPropertiesChangeEvent(this.getClass(), changeOps));

			// A failed save is only logged; the stored snapshot keeps the change.
			try {
				if (userDefinedEntityPropertiesFile.exists()) {
					UserDefinedEntityPropertiesUtils.saveXMLFile(userDefinedEntityPropertiesFile, newEntityPropertyTagMaps);
				}
			} catch (IOException e) {
				LOGGER.error("Unable to save user defined entity properties", e);
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Ensures a site has a site IP entry, with an empty range set when new; an existing entry and
	 * its ranges are left as they are.
	 */
	private static EntityPropertyTagMaps addEmptySite(EntityTag siteTag, EntityPropertyTagMaps entityPropertyTagMaps) {
		ImmutableMapBuilder<EntityTag, ImmutableSet<IpAddressRange>> siteToIpMap = new ImmutableMapBuilder<>(entityPropertyTagMaps.getSiteToIpMap());

		if (!siteToIpMap.keySet().contains(siteTag)) {
			siteToIpMap.put(siteTag, CollectionUtils.emptyImmutableSet());
			return new EntityPropertyTagMaps(entityPropertyTagMaps.getEntityIdToTagsMap(), entityPropertyTagMaps.getTagToEntityIdsMap(),
					siteToIpMap.freeze(), entityPropertyTagMaps.getDataCenterToSiteMap());
		}

		return entityPropertyTagMaps;
	}

	/**
	 * True when the first group in groupDeviceMap that contains the device carries a SITE tag. It
	 * reads the stored snapshot through getTagsForEntityId, not the one performChanges is
	 * building, so a site given to the group earlier in the same batch is not seen.
	 */
	private boolean hasParentGroupSite(DeviceEntityId id) {
		DeviceSerial deviceSerial = id.getDeviceSerial();
		for (Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : groupDeviceMap.entrySet()) {
			if (entry.getValue().contains(deviceSerial)) {
				GroupIdentifier groupId = entry.getKey();
				Set<EntityTag> groupSite = getTagsForEntityId(new GroupEntityId(groupId), EntityTag.EntityTagType.SITE);
				return !groupSite.isEmpty();
			}
		}

		return false;
	}

	/**
	 * Does nothing when removedGroups is null. Otherwise each removed group is dropped as an
	 * entity, then every member device of a current group that has a site loses the site tagged on
	 * it directly, so the device relies on its group's site. For example, group G with SITE s and
	 * member D tagged SITE t ends with t removed from D in both maps.
	 */
	private static EntityPropertyTagMaps handleGroupMembershipChangeOp(GroupMembershipChangeOp changeOp, EntityPropertyTagMaps entityPropertyTagMaps) {
		ImmutableSet<GroupIdentifier> groupsRemoved = changeOp.getRemovedGroups();
		EntityPropertyTagMaps updatedEntityPropertyTagMaps = entityPropertyTagMaps;

		if (groupsRemoved != null) {
			for(GroupIdentifier groupId : groupsRemoved) {
				GroupEntityId idToRemove = new GroupEntityId(groupId);
				updatedEntityPropertyTagMaps = removeEntity(idToRemove, updatedEntityPropertyTagMaps);
			}

			// Built from the snapshot passed in, as it was before the removals above; a device
			// tagged with several sites keeps only the last one seen here.
			Map<DeviceSerial, EntityTag> deviceToSiteMap = new HashMap<>();
			Set<GroupIdentifier> groupIdentifiersWithSite = new HashSet<>();

			Set<EntityTag> sites = entityPropertyTagMaps.getSiteToIpMap().keySet();
			for (EntityTag site : sites) {
				ImmutableSet<EntityId> entityIds = entityPropertyTagMaps.getTagToEntityIdsMap().get(site);
				if (entityIds != null) {
					for(EntityId entityId : entityIds) {
						if (entityId instanceof DeviceEntityId) {
							deviceToSiteMap.put(((DeviceEntityId) entityId).getDeviceSerial(), site);
						} else if (entityId instanceof GroupEntityId) {
							groupIdentifiersWithSite.add(((GroupEntityId) entityId).getGroupId());
						}
					}
				}
			}

			ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> currentGroups = changeOp.getCurrentGroups();
			for (Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : currentGroups.entrySet()) {
				GroupIdentifier groupId = entry.getKey();
				if (groupIdentifiersWithSite.contains(groupId)) {
					ImmutableSet<DeviceSerial> allDevicesInGroup = entry.getValue();
					for (DeviceSerial serialInGroup : allDevicesInGroup) {
						EntityTag directlyAssociatedSiteEntityTag = deviceToSiteMap.get(serialInGroup);
						if (directlyAssociatedSiteEntityTag != null) {
							DeviceEntityId deviceEntityId = new DeviceEntityId(serialInGroup);
							updatedEntityPropertyTagMaps = removeEntitiesForTag(Collections.singleton(deviceEntityId), directlyAssociatedSiteEntityTag, updatedEntityPropertyTagMaps);
							updatedEntityPropertyTagMaps = removeTagsForEntity(Collections.singleton(directlyAssociatedSiteEntityTag), deviceEntityId, updatedEntityPropertyTagMaps);
						}
					}
				}
			}
		}

		return updatedEntityPropertyTagMaps;
	}

	/**
	 * For each removed site name, deletes the site tag, removes the site's own entity, and deletes
	 * any tag that was on that entity and is now carried by nothing. The site IP map and the data
	 * center map are then replaced wholesale by the ones in the operation, so the data center map
	 * ends with a single entry.
	 */
	private static EntityPropertyTagMaps handleSiteStateChangeOp(SiteStateChangeOp changeOp, EntityPropertyTagMaps entityPropertyTagMaps) {
		EntityPropertyTagMaps updatedEntityPropertyTagMaps = entityPropertyTagMaps;

		ImmutableSet<String> removedSites = changeOp.getRemovedSites();
		if (!removedSites.isEmpty()) {
			for (String removed : removedSites) {
				EntityTag siteTag = EntityTag.newSiteInstance(removed);
				updatedEntityPropertyTagMaps = deleteTag(siteTag, updatedEntityPropertyTagMaps);

				EntityId siteEntityId = new SiteEntityId(removed);
				// Read before removeEntity, because afterwards the site entity has no entry left
				// to look up.
				final ImmutableSet<EntityTag> tagsForRemovedSite = updatedEntityPropertyTagMaps.getEntityIdToTagsMap().get(siteEntityId);
				updatedEntityPropertyTagMaps = removeEntity(siteEntityId, updatedEntityPropertyTagMaps);
				if (tagsForRemovedSite != null) {
					for(EntityTag entityTag : tagsForRemovedSite) {
						final ImmutableSet<EntityId> entityIdsForTag = updatedEntityPropertyTagMaps.getTagToEntityIdsMap().get(entityTag);
						// A null set means the tag is already gone; only an existing empty set
						// triggers deleteTag.
						if (entityIdsForTag != null && entityIdsForTag.isEmpty()) {
							updatedEntityPropertyTagMaps = deleteTag(entityTag, updatedEntityPropertyTagMaps);
						}
					}
				}
			}
		}

		return new EntityPropertyTagMaps(
				updatedEntityPropertyTagMaps.getEntityIdToTagsMap(),
				updatedEntityPropertyTagMaps.getTagToEntityIdsMap(),
				changeOp.getSiteToIpMap(),
				CollectionUtils.toImmutableMap(new ImmutablePair<>(EntityTag.getDataCenterInstance(), changeOp.getDataCenterSites())));
	}

	/**
	 * Pairs the stored snapshot with the group map under the shutdown guard, in the form loadState
	 * takes back.
	 */
	protected UserDefinedEntityPropertiesStateDto getCurrentState() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("user defined entity properties is closed");
		}
		try {
			return new UserDefinedEntityPropertiesStateDto(entityPropertyTagMapsAtomicRef.get(), groupDeviceMap);
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Listeners are reached through the dispatcher's proxy, on whatever executor the dispatcher
	 * was built with.
	 */
	protected void fireChangeEvent(UserDefinedEntityPropertiesChangeEvent event) {
		eventDispatcher.getDispatchingProxy().userDefinedEntityPropertiesChanged(event);
	}

	@Override
	public void shutdown() {
		if (shutdownSynchronizer.shutdown()) {
			eventDispatcher.close();

			try {
				EntityPropertyTagMaps entityPropertyTagMaps = entityPropertyTagMapsAtomicRef.get();
				UserDefinedEntityPropertiesUtils.saveXMLFile(userDefinedEntityPropertiesFile, entityPropertyTagMaps);
			} catch (IOException e) {
				LOGGER.error("Unable to save user defined entity properties to XML file", e);
			}

			shutdownSynchronizer.waitForShutdown();
		}
	}

	/**
	 * Rejects only an add operation on an interface that lists both WAN and XCon. Other entity
	 * types and removals pass. A tag that conflicts only with tags already stored also passes, and
	 * performChanges then removes the old one.
	 */
	private void checkValidInterfaceTagChangeOp(final EntityTagChangeOp entityTagChangeOp) throws InvalidChangeException {
		ValidationUtils.checkNull(entityTagChangeOp);

		final EntityId entityId = entityTagChangeOp.getEntityId();

		if (entityId instanceof InterfaceEntityId && entityTagChangeOp.getType() == 1) {
			final InterfaceEntityId interfaceEntityId = (InterfaceEntityId)entityId;

			final ImmutableSet<EntityTag> addedEntityTags = entityTagChangeOp.getTags();

			final String deviceSerialString = interfaceEntityId.getDeviceSerial().getSerialString();
			final String interfaceName = interfaceEntityId.getInterfaceName();

			final boolean addWanTagToInterface = addedEntityTags.contains(EntityTag.getWanInstance());
			final boolean addXConTagToInterface = addedEntityTags.contains(EntityTag.getXConInstance());

			if (addWanTagToInterface && addXConTagToInterface) {
				throw new InvalidChangeException(String.format(
						"Cannot assign both WAN and XCon tags to an interface: device serial=%s, interface name=%s",
						 deviceSerialString, interfaceName));
			}
		}
	}
}
