/*
 * Event carrying a map from legend paths to integer selection states.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class LegendSelectionEvent extends EventObject {
	private Map<Collection<String>, Integer> selectionMap;

	public LegendSelectionEvent(Object source, Map<Collection<String>, Integer> selectionMap) {
		super(source);
		ValidationUtils.checkNull(selectionMap);

		// Copying into a new HashMap keeps later puts or removes on the caller's map out of the
		// event, though the path keys themselves are shared.
		this.selectionMap = new HashMap<Collection<String>, Integer>();
		this.selectionMap.putAll(selectionMap);
	}

	public Map<Collection<String>, Integer> getSelectionMap() {
		return selectionMap;
	}
}
