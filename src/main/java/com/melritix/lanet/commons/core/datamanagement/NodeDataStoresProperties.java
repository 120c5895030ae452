/*
 * Reports, for one node, a string-keyed map of DataStoreProperties together with the total and
 * free space of its data directory, as a data-management result.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.Map;

public class NodeDataStoresProperties implements DataManagementResult {

	private final NodeId nodeId;
  private final Map<String, DataStoreProperties> dataStoresProeprtiesMap;
  private final long dirTotalSpace;
  private final long dirFreeSpace;
	
	public NodeDataStoresProperties(NodeId nodeId, Map<String, DataStoreProperties> dataStoresProeprtiesMap, long dirTotalSpace, long dirFreeSpace) {
		this.nodeId = nodeId;
		// The map is stored and later returned as given, not copied, so changes the caller makes
		// afterwards show through getDataStoresPropertiesMap.
		this.dataStoresProeprtiesMap = dataStoresProeprtiesMap;
		this.dirTotalSpace = dirTotalSpace;
		this.dirFreeSpace = dirFreeSpace;
	}

	public NodeId getNodeId() {
		return nodeId;
	}
	
	public Map<String, DataStoreProperties> getDataStoresPropertiesMap() {
		return dataStoresProeprtiesMap;
	}
  
  public long getDataDirTotalSpace() {
  	return dirTotalSpace;
  }

  public long getDataDirFreeSpace() {
  	return dirFreeSpace;
  }
    
}
