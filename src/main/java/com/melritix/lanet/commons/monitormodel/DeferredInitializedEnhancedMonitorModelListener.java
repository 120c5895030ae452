package com.melritix.lanet.commons.monitormodel;

import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;

/**
 * A refinement of {@link EnhancedMonitorModelListener} which is initialized with the
 * {@link HierarchyMonitorModel} it listens to.
 */
public interface DeferredInitializedEnhancedMonitorModelListener extends EnhancedMonitorModelListener {

	/**
	 * Hands this listener the model it listens to after construction rather than through a
	 * constructor.
	 */
	public void init(HierarchyMonitorModel hierarchyMonitorModel);

}
