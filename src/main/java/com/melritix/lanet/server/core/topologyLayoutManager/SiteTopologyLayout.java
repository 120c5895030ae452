package com.melritix.lanet.server.core.topologyLayoutManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

/**
 * Holds one TopologyLayout per user and site pair. Every read and write of the map happens under
 * configLock, so looking up a layout and creating a missing one is a single atomic step.
 */
public class SiteTopologyLayout {
	/**
	 * 	put/get topology layout into the map
	 */
	@GuardedBy("configLock")
	private Map<CombinedKey,TopologyLayout> siteTopologyLayouts;
	private final Object configLock = new Object();

	/**
	 * These are path segments under the application data dir where the per-user layout files live.
	 * TopologyLayoutManager builds its folder from this list.
	 */
	public static final List<String> LAYOUT_FOLDER = Arrays.asList("layouts", "sites");
	
	public SiteTopologyLayout() {
		siteTopologyLayouts = new HashMap<CombinedKey, TopologyLayout>(); 
	}
	
	/**
	 * Retrieve topology layout for a given site.
	 * 
	 * @param userName to which topology retrieved within a site
	 * @param siteId site ID
	 * @return set of entity positions within the specified site.
	 * @throws IllegalArgumentException if userName or siteId is null
	 */
	public Set<EntityPosition> getTopologyLayout(String userName, String siteId) throws IllegalArgumentException {
		synchronized (configLock) {
			if (userName == null || siteId == null) {
				throw new IllegalArgumentException("userName or siteId cannot be null");
			}
			
			//	check if site to userName map contains the site. 
			CombinedKey key = new CombinedKey(userName, siteId);
			TopologyLayout siteTopology = siteTopologyLayouts.get(key);
			// If no layout is stored for this user and site, the caller gets an empty, mutable set
			// instead of null.
			if (siteTopology == null) {
				return new HashSet<>();
			}
			
			//	return value
			return siteTopology.getAllEntityPositions();
		}
	}
	
	/**
	 * Convert the layouts of the given user to Xml model.
	 * @return {@link LayoutXmlModel}
	 */
	public Set<LayoutXmlModel> convertToXmlModel(String userName) {
		Set<LayoutXmlModel> output = new HashSet<>();
		synchronized (configLock) {
			// This scans every key and keeps only those whose user name matches. A user with no
			// layouts, or a null userName, yields an empty set, because equals(null) is false.
			for (CombinedKey key : siteTopologyLayouts.keySet()) {
				if (key.getUserName().equals(userName)) {
					// Positions come from getAllEntityPositions, which returns a fresh set, so
					// later edits to the stored layout do not change this model's collection.
					LayoutXmlModel xmlModel = new LayoutXmlModel(key.getUserName(), key.getSiteId(), siteTopologyLayouts.get(key).getAllEntityPositions());
					output.add(xmlModel);
				}
			}
		}
		return output;
	}
	
	/**
	 * Update or create Topology layout with {@link EntityPosition}, onto specified site
	 * @param userName owner of the layout
	 * @param siteId zone to which topology will be added
	 * @param positions set of {@link EntityPosition}
	 * @throws IllegalArgumentException if userName or siteId is null
	 */
	public void updateTopologyLayout(String userName, String siteId, Set<EntityPosition> positions) throws IllegalArgumentException {
		synchronized (configLock) {
			if (userName == null || siteId == null) {
				throw new IllegalArgumentException("userName or siteId cannot be null");
			}
			
			//	check if site to userName map contains the site. 
			CombinedKey key = new CombinedKey(userName, siteId);
			TopologyLayout siteTopology = siteTopologyLayouts.get(key);
			
			//	create topology layout if not exists
			if (siteTopology == null) {
				TopologyLayout newLayout = new TopologyLayout();
				newLayout.addOrUpdateAll(positions);
				siteTopologyLayouts.put(key, newLayout);
			} else {
				// This merges into the existing layout. Ids in positions overwrite stored ones,
				// and stored ids missing from positions are kept.
				siteTopology.addOrUpdateAll(positions);
			}
		}
	}
	
	/**
	 * Unlike updateTopologyLayout, this discards any earlier layout for the pair, so ids not in
	 * positions are dropped. positions must not be null, because the TopologyLayout constructor
	 * iterates it.
	 */
	public void createOrReplaceTopologyLayout(String userName, String siteId, Set<EntityPosition> positions) throws IllegalArgumentException {
		synchronized (configLock) {
			if (userName == null || siteId == null) {
				throw new IllegalArgumentException("userName or siteId cannot be null");
			}
			
			CombinedKey key = new CombinedKey(userName, siteId);
			TopologyLayout newSiteTopology = new TopologyLayout(positions);
			siteTopologyLayouts.put(key, newSiteTopology);
		}
	}
	
	/**
	 * Map key for a user and site pair. equals and hashCode both compare the two fields and treat
	 * null as a value, so keys built separately from equal strings find the same entry.
	 */
	public static class CombinedKey {

		private final String userName;
		private final String siteId;
		
		public CombinedKey(String userName, String siteId) {
			this.userName = userName;
			this.siteId = siteId;
		}
		
		public String getUserName() {
			return userName;
		}

		public String getSiteId() {
			return siteId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((siteId == null) ? 0 : siteId.hashCode());
			result = prime * result + ((userName == null) ? 0 : userName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Because the classes are compared exactly, an instance of a subclass never equals a
			// CombinedKey.
			if (getClass() != obj.getClass())
				return false;
			CombinedKey other = (CombinedKey) obj;
			if (siteId == null) {
				if (other.siteId != null)
					return false;
			} else if (!siteId.equals(other.siteId))
				return false;
			if (userName == null) {
				if (other.userName != null)
					return false;
			} else if (!userName.equals(other.userName))
				return false;
			return true;
		}
	}
}
