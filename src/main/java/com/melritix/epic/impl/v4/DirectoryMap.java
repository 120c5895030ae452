/*
 * Keeps two-way lookups between tree paths and integer ids, for nodes and for bands that hang off
 * nodes. Each kind has one map keyed by id and one keyed by path, and every add writes both. Nodes
 * must be added parent-first, and a band needs its node to exist. The path-based add methods hand
 * out ids from a counter. The identity-based adds load objects that already carry ids and push the
 * counter past them. The getOrCreate methods build any missing ancestors on the way down.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DirectoryMap<N, B> {
	
	/**
	 * Id-keyed and path-keyed maps point at the same NodeIdentity objects; the two add methods are
	 * the only writers, so both maps always hold the same set.
	 */
	private final Map<Integer, NodeIdentity<N>> nodeIdNodeIdentityMap = new ConcurrentHashMap<>();
	private final Map<Path<N>, NodeIdentity<N>> pathNodeIdentityMap = new ConcurrentHashMap<>();
	/**
	 * Next id that addNodeIdentity(Path) will assign; kept above every id present so generated ids
	 * never collide with loaded ones.
	 */
	private int nextNodeId;
	
	private final Map<Integer, BandIdentity<N, B>> bandIdBandIdentityMap = new ConcurrentHashMap<>();
	private final Map<BandPath<N, B>, BandIdentity<N, B>> bandPathBandIdentityMap = new ConcurrentHashMap<>();
	private int nextBandId;
	
	/**
	 * Seeds the root so every later node has an ancestor to attach to; for example, a root id of 0
	 * sets nextNodeId to max(0, 0)+1 = 1.
	 */
	public DirectoryMap() {
		NodeIdentity<N> rootIdentity = NodeIdentity.root();
		nodeIdNodeIdentityMap.put(rootIdentity.getNodeId(), rootIdentity);
		pathNodeIdentityMap.put(rootIdentity.getNodePath(), rootIdentity);
		nextNodeId = Math.max(nextNodeId, rootIdentity.getNodeId())+1;
	}
	
	/**
	 * Fills fresh maps from the other instance, so later adds to either map do not show in the
	 * other, while the identity objects themselves are shared by reference.
	 */
	private DirectoryMap(DirectoryMap<N, B> other) {
		nodeIdNodeIdentityMap.putAll(other.nodeIdNodeIdentityMap);
		pathNodeIdentityMap.putAll(other.pathNodeIdentityMap);
		nextNodeId = other.nextNodeId;
		bandIdBandIdentityMap.putAll(other.bandIdBandIdentityMap);
		bandPathBandIdentityMap.putAll(other.bandPathBandIdentityMap);
		nextBandId = other.nextBandId;
	}
	
	public DirectoryMap<N, B> copy() {
		return new DirectoryMap<N, B>(this);
	}
	
	/**
	 * Rejects a path that is already present, then looks up the parent by path. Adding "/a/b"
	 * before "/a" exists fails with NoSuchObjectException.
	 */
	public NodeIdentity<N> addNodeIdentity(Path<N> path) throws NoSuchObjectException, ObjectExistsException {
		if(path == null) {
			throw new IllegalArgumentException("nodePath is null");
		}
		if(pathNodeIdentityMap.containsKey(path)) {
			throw new ObjectExistsException("node already exists: " + path);
		}
		final Path<N> parentNodePath = path.getParent();
		final NodeIdentity<N> parentNodeIdentity = pathNodeIdentityMap.get(parentNodePath);
		if(parentNodeIdentity == null) {
			throw new NoSuchObjectException("parent node does not exist: " + parentNodePath);
		}
		// Post-increment: the current counter value becomes this node's id and the counter moves
		// on by one.
		final int nodeId = nextNodeId++;
		final NodeIdentity<N> nodeIdentity = NodeIdentity.create(nodeId, parentNodeIdentity, path);
		nodeIdNodeIdentityMap.put(nodeId, nodeIdentity);
		pathNodeIdentityMap.put(path, nodeIdentity);
		return nodeIdentity;
	}
	
	/**
	 * Loads an identity with a fixed id, checking id clash, path clash and parent presence in that
	 * order, so callers must add parents before children.
	 */
	public void addNodeIdentity(NodeIdentity<N> nodeIdentity) throws NoSuchObjectException, ObjectExistsException {
		if(nodeIdentity == null) {
			throw new IllegalArgumentException("nodeIdentity is null");
		}
		final Integer nodeId = nodeIdentity.getNodeId();
		if(nodeIdNodeIdentityMap.containsKey(nodeId)) {
			throw new ObjectExistsException("node id already exists: " + nodeId);
		}
		final Path<N> nodePath = nodeIdentity.getNodePath();
		if(pathNodeIdentityMap.containsKey(nodePath)) {
			throw new ObjectExistsException("node already exists: " + nodePath);
		}
		final Path<N> parentNodePath = nodeIdentity.getNodePath().getParent();
		if(!pathNodeIdentityMap.containsKey(parentNodePath)) {
			throw new NoSuchObjectException("parent node does not exist: " + parentNodePath);
		}
		// Raises the counter past the loaded id; for example, with nextNodeId 5, loading id 9 sets
		// it to 10, while loading id 3 leaves it at 5.
		if(nextNodeId <= nodeId) {
			nextNodeId = nodeId+1;
		}
		nodeIdNodeIdentityMap.put(nodeId, nodeIdentity);
		pathNodeIdentityMap.put(nodePath, nodeIdentity);
	}
	
	public NodeIdentity<N> getNodeIdentity(Path<N> path) {
		if(path == null) {
			throw new IllegalArgumentException("nodePath is null");
		}
		return pathNodeIdentityMap.get(path);
	}
	
	public NodeIdentity<N> getNodeIdentity(Integer nodeId) {
		if(nodeId == null) {
			throw new IllegalArgumentException("nodeId is null");
		}
		return nodeIdNodeIdentityMap.get(nodeId);
	}
	
	/**
	 * Recursion climbs parents until it reaches a path already in the map, at the latest the root
	 * seeded by the constructor. It then adds each missing level on the way back down.
	 */
	public NodeIdentity<N> getOrCreateNodeIdentity(Path<N> path) {
		if(path == null) {
			throw new IllegalArgumentException("nodePath is null");
		}
		NodeIdentity<N> nodeIdentity = pathNodeIdentityMap.get(path);
		if(nodeIdentity == null) {
			// Once this returns, the parent exists and the path was absent, so addNodeIdentity
			// cannot throw here; the catches only wrap that case as unchecked.
			getOrCreateNodeIdentity(path.getParent());
			try {
				nodeIdentity = addNodeIdentity(path);
			} catch(final NoSuchObjectException nsoe) {
				throw new RuntimeException("unexpected exception", nsoe);
			} catch(final ObjectExistsException oee) {
				throw new RuntimeException("unexpected exception", oee);
			}
		}
		return nodeIdentity;
	}
	
	public boolean containsNodeId(Integer nodeId) {
		if(nodeId == null) {
			throw new IllegalArgumentException("nodeId is null");
		}
		return nodeIdNodeIdentityMap.containsKey(nodeId);
	}
	
	/**
	 * Same scheme as nodes, but the owner is the node at bandPath.getNodePath(); the band counter
	 * is separate, so a band and a node may share the same number.
	 */
	public BandIdentity<N, B> addBandIdentity(BandPath<N, B> bandPath) throws NoSuchObjectException, ObjectExistsException {
		if(bandPath == null) {
			throw new IllegalArgumentException("bandPath is null");
		}
		if(bandPathBandIdentityMap.containsKey(bandPath)) {
			throw new ObjectExistsException("band already exists: " + bandPath);
		}
		final Path<N> parentNodePath = bandPath.getNodePath();
		final NodeIdentity<N> parentNodeIdentity = pathNodeIdentityMap.get(parentNodePath);
		if(parentNodeIdentity == null) {
			throw new NoSuchObjectException("parent node does not exist: " + parentNodePath);
		}
		final int bandId = nextBandId++;
		final BandIdentity<N, B> bandIdentity = new BandIdentity<N, B>(bandId, parentNodeIdentity, bandPath);
		bandIdBandIdentityMap.put(bandId, bandIdentity);
		bandPathBandIdentityMap.put(bandPath, bandIdentity);
		return bandIdentity;
	}
	
	/**
	 * Band counterpart of the identity-based node add. It requires the owning node to be present
	 * and raises nextBandId past the loaded band id.
	 */
	public void addBandIdentity(BandIdentity<N, B> bandIdentity) throws NoSuchObjectException, ObjectExistsException {
		if(bandIdentity == null) {
			throw new IllegalArgumentException("bandIdentity is null");
		}
		final Integer bandId = bandIdentity.getBandId();
		if(bandIdBandIdentityMap.containsKey(bandId)) {
			throw new ObjectExistsException("band id already exists: " + bandId);
		}
		final BandPath<N, B> bandPath = bandIdentity.getBandPath();
		if(bandPathBandIdentityMap.containsKey(bandPath)) {
			throw new ObjectExistsException("band already exists: " + bandPath);
		}
		final Path<N> parentNodePath = bandIdentity.getBandPath().getNodePath();
		if(!pathNodeIdentityMap.containsKey(parentNodePath)) {
			throw new NoSuchObjectException("parent node does not exist: " + parentNodePath);
		}
		if(nextBandId <= bandId) {
			nextBandId = bandId+1;
		}
		bandIdBandIdentityMap.put(bandId, bandIdentity);
		bandPathBandIdentityMap.put(bandPath, bandIdentity);
	}
	
	public BandIdentity<N, B> getBandIdentity(BandPath<N, B> bandPath) {
		if(bandPath == null) {
			throw new IllegalArgumentException("bandPath is null");
		}
		return bandPathBandIdentityMap.get(bandPath);
	}
	
	public BandIdentity<N, B> getBandIdentity(Integer bandId) {
		if(bandId == null) {
			throw new IllegalArgumentException("bandId is null");
		}
		return bandIdBandIdentityMap.get(bandId);
	}
	
	/**
	 * Creates the owning node chain first, then the band, so a band on a missing node path
	 * succeeds here where addBandIdentity would throw.
	 */
	public BandIdentity<N, B> getOrCreateBandIdentity(BandPath<N, B> bandPath) {
		if(bandPath == null) {
			throw new IllegalArgumentException("bandPath is null");
		}
		BandIdentity<N, B> bandIdentity = bandPathBandIdentityMap.get(bandPath);
		if(bandIdentity == null) {
			getOrCreateNodeIdentity(bandPath.getNodePath());
			try {
				bandIdentity = addBandIdentity(bandPath);
			} catch(final NoSuchObjectException nsoe) {
				throw new RuntimeException("unexpected exception", nsoe);
			} catch(final ObjectExistsException oee) {
				throw new RuntimeException("unexpected exception", oee);
			}
		}
		return bandIdentity;
	}
	
	public boolean containsBandId(Integer bandId) {
		if(bandId == null) {
			throw new IllegalArgumentException("bandId is null");
		}
		return bandIdBandIdentityMap.containsKey(bandId);
	}
	
}
