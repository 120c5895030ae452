/*
 * Bundles four read-only lookup tables for tagging: entity to tags, tag to entities, site tag to
 * IP address ranges, and data center tag to site tags. Instances are built once from ready-made
 * maps, either by the constructor or as an all-empty set through newEmptyInstance. After that they
 * are only read through the getters, which return the stored maps themselves.
 */
package com.melritix.lanet.commons.core.tagging;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class EntityPropertyTagMaps implements Serializable {
	/**
	 * The constructor stores all four maps as given and does not check them against one another.
	 * Keeping this map in agreement with tagToEntityIdsMap, which holds the same pairs keyed from
	 * the tag side, rests with whoever builds them.
	 */
	private final ImmutableMap<EntityId, ImmutableSet<EntityTag>> entityIdToTagsMap;
	private final ImmutableMap<EntityTag, ImmutableSet<EntityId>> tagToEntityIdsMap;
	/**
	 * Keys are site tags and values are the IP address ranges for each site; the types alone do
	 * not stop a key of another tag type.
	 */
	private final ImmutableMap<EntityTag, ImmutableSet<IpAddressRange>> siteToIpMap;
	/**
	 * Relates data center tags to the site tags under them, so a lookup goes from a data center to
	 * its sites and then, through siteToIpMap, to address ranges.
	 */
	private final ImmutableMap<EntityTag, ImmutableSet<EntityTag>> dataCenterToSiteMap;

	public EntityPropertyTagMaps(
			final ImmutableMap<EntityId, ImmutableSet<EntityTag>> entityIdToTagsMap,
			final ImmutableMap<EntityTag, ImmutableSet<EntityId>> tagToEntityIdsMap,
			final ImmutableMap<EntityTag, ImmutableSet<IpAddressRange>> siteToIpMap,
			final ImmutableMap<EntityTag, ImmutableSet<EntityTag>> dataCenterToSiteMap ) {
		ValidationUtils.checkAllNull( entityIdToTagsMap, tagToEntityIdsMap, siteToIpMap, dataCenterToSiteMap );
		this.entityIdToTagsMap = entityIdToTagsMap;
		this.tagToEntityIdsMap = tagToEntityIdsMap;
		this.siteToIpMap = siteToIpMap;
		this.dataCenterToSiteMap = dataCenterToSiteMap;
	}
	
	/**
	 * The explicit type witnesses give each empty map the key and value types the constructor
	 * requires. The result has no entities, tags, sites or data centers, so every lookup on it
	 * finds nothing.
	 */
	public static EntityPropertyTagMaps newEmptyInstance() {
		return new EntityPropertyTagMaps( CollectionUtils.<EntityId, ImmutableSet<EntityTag>>emptyImmutableMap(), 
										  CollectionUtils.<EntityTag, ImmutableSet<EntityId>>emptyImmutableMap(),
										  CollectionUtils.<EntityTag, ImmutableSet<IpAddressRange>>emptyImmutableMap(),
										  CollectionUtils.<EntityTag, ImmutableSet<EntityTag>>emptyImmutableMap() );
	}

	public ImmutableMap<EntityId, ImmutableSet<EntityTag>> getEntityIdToTagsMap() {
		return entityIdToTagsMap;
	}

	public ImmutableMap<EntityTag, ImmutableSet<EntityId>> getTagToEntityIdsMap() {
		return tagToEntityIdsMap;
	}
	
	public ImmutableMap<EntityTag, ImmutableSet<IpAddressRange>> getSiteToIpMap() {
		return siteToIpMap;
	}

	public ImmutableMap<EntityTag, ImmutableSet<EntityTag>> getDataCenterToSiteMap() {
		return dataCenterToSiteMap;
	}
}
