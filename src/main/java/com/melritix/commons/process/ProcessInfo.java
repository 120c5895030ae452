/*
 * Immutable set of process properties, stored as strings keyed by ProcessPropertyType, with typed
 * getters for the common ones. Equality and hash code are those of the property map, so two
 * instances are equal exactly when they hold the same keys and values.
 */
package com.melritix.commons.process;

import com.melritix.commons.collection.CollectionUtils;

import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class ProcessInfo {

	private final Map<ProcessPropertyType, String> propertyMap;

	public ProcessInfo(Map<ProcessPropertyType, String> propertyMap) {
		if (propertyMap == null) {
			throw new IllegalArgumentException("propertyMap is null");
		}
		this.propertyMap = CollectionUtils.toImmutableMap(propertyMap);
	}

	public String getProperty(ProcessPropertyType propType) {
		if (propType == null) {
			throw new IllegalArgumentException("propType is null");
		}
		return propertyMap.get(propType);
	}

	public String getProcessId() {
		return propertyMap.get(ProcessPropertyType.PROCESS_ID);
	}

	public String getProcessName() {
		return propertyMap.get(ProcessPropertyType.PROCESS_NAME);
	}

	public String getCommandLine() {
		return propertyMap.get(ProcessPropertyType.COMMAND_LINE);
	}

	public Long getWorkingSetSize() {
		String value = propertyMap.get(ProcessPropertyType.WORKING_SET_SIZE);
		// The value is stored as decimal text; a non-numeric value throws NumberFormatException,
		// and a missing one gives null.
		return (value != null) ? Long.parseLong(value) : null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ProcessInfo)) {
			return false;
		}
		ProcessInfo pi = (ProcessInfo) o;
		return propertyMap.equals(pi.propertyMap);
	}

	@Override
	public int hashCode() {
		return propertyMap.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Entries follow the enum's declaration order, separated by commas as NAME=value, and
		// properties with no value are left out.
		for (ProcessPropertyType property : ProcessPropertyType.values()) {
			String value = propertyMap.get(property);
			if (value != null) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(property.name()).append("=").append(value);
			}
		}
		return "ProcessInfo[" + buf.toString() + "]";
	}
}
