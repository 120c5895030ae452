/*
 * Holds a table-map name while the TABLE_MAP state is active. The name is checked by
 * ValidationUtils when constructed and fixed afterwards, and finishing the state submits no
 * change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class UnsupportedTableMapContext implements IRunningConfigContext {
	private final String tableMap;

	public UnsupportedTableMapContext(String tableMap) {
		ValidationUtils.checkNull(tableMap);

		this.tableMap = tableMap;
	}

	public String getTableMap() {
		return tableMap;
	}

	@Override
	public ConfigState getConfigState() {
		return ConfigState.TABLE_MAP;
	}

	/**
	 * Does nothing, so ending this state leaves the configuration unchanged.
	 */
	@Override
	public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {}
}
