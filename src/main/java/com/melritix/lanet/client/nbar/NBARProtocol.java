/*
 * Holds one NBAR protocol definition in fields set once by the constructor; NBARProtocolList
 * writes these values to file and reads them back. No argument is checked, so any field may be
 * null.
 */
package com.melritix.lanet.client.nbar;

import java.util.List;

/**
 * One NBAR protocol definition: its names, application class, whether it is stateful, the port
 * ranges it matches and a description.
 */
public class NBARProtocol {

	private final String displayName;
	private final String nbarName;
	private final AppClass appClass;
	private final boolean stateful;
	private final List<L4Port> portList;
	private final String description;

	public NBARProtocol(String displayName, String nbarName, AppClass appClass, boolean stateful, List<L4Port> portList, String description) {
		this.displayName = displayName;
		this.nbarName = nbarName;
		this.appClass = appClass;
		this.stateful = stateful;
		// The list is kept as the very reference the caller passed, so later changes to it show
		// through getPortList.
		this.portList = portList;
		this.description = description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getNBARName() {
		return nbarName;
	}

	public AppClass getAppClass() {
		return appClass;
	}

	public boolean isStateful() {
		return stateful;
	}

	public List<L4Port> getPortList() {
		return portList;
	}

	public String getDescription() {
		return description;
	}
}
