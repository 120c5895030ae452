/*
 * Callback interface for display filter changes: one method carries a view id and the selected
 * filter's UUID, and the other only the sorted filter names with the changed and deleted filter
 * UUIDs.
 */
package com.melritix.lanet.common.core.netflow.filter.display.listener;

import com.melritix.lanet.commons.core.netflow.NFViewId;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface NFDisplayFilterChangeListener extends Serializable {
	void filterSettingsChanged(NFViewId nfViewId, UUID displayFilterUuid, List<String> sortedFilterNamesList, Set<UUID> changedFiltersList, Set<UUID> deletedFiltersList) ;
	void filterSettingsChanged(List<String> sortedFilterNamesList, Set<UUID> changedFiltersList, Set<UUID> deletedFiltersList) ;
}
