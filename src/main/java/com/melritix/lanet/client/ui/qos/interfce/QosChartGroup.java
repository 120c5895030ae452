/*
 * Enumerates the chart groupings shown together, each with a display name and four chart types
 * ordered as two input types followed by two output types. The input and output accessors slice
 * that list, and getEnumForDispalyName maps a display name back to its constant.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.melritix.lanet.commons.remote.dto.qos.QosChartType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public enum QosChartGroup implements Serializable {
	/**
	 * Each list must keep four entries in input, input, output, output order, because the
	 * accessors slice by fixed indices.
	 */
	NBAR_CLASS("Application / Class", Arrays.asList(QosChartType.IN_NBAR, QosChartType.IN_POST_POLICY, QosChartType.OUT_NBAR, QosChartType.OUT_POST_POLICY)),
	CLASS_CLASS("Class / Class", Arrays.asList(QosChartType.IN_PRE_POLICY, QosChartType.IN_POST_POLICY, QosChartType.OUT_PRE_POLICY, QosChartType.OUT_POST_POLICY)),
	CLASS_DROP("Class / Class Drops", Arrays.asList(QosChartType.IN_PRE_POLICY, QosChartType.IN_DROP_POLICY, QosChartType.OUT_PRE_POLICY, QosChartType.OUT_DROP_POLICY)),
	INTERFACE("Interface Drops / Interface", Arrays.asList(QosChartType.IN_INTERFACE_DROP, QosChartType.IN_INTERFACE, QosChartType.OUT_INTERFACE_DROP, QosChartType.OUT_INTERFACE));

	private final String displayName;
	private final List<QosChartType> chartTypes;

	private QosChartGroup(String displayName, List<QosChartType> chartTypes) {
		this.displayName = displayName;
		this.chartTypes = chartTypes;
	}

	public String getDisplayName() {
		return displayName;
	}

	public List<QosChartType> getChartTypes() {
		return chartTypes;
	}

	public List<QosChartType> getInputChartTypes() {
		// Returns a view of entries 0 and 1; the end index 2 is exclusive.
		return chartTypes.subList(0, 2);
	}

	public List<QosChartType> getOutputChartTypes() {
		return chartTypes.subList(2, 4);
	}

	/**
	 * Returns the QosChartGroup for the given display name.
	 *
	 * @return The found QosChartGroup.
	 * @throws IllegalArgumentException Thrown when no QosChartGroup exists for the given
	 *                                  display name
	 */
	public static QosChartGroup getEnumForDispalyName(String displayName) {
		// Matching is exact and case-sensitive, so a null or differently cased name ends in the
		// exception.
		for (QosChartGroup group : QosChartGroup.values()) {
			if (group.getDisplayName().equals(displayName)) {
				return group;
			}
		}
		throw new IllegalArgumentException("No QosChartGroup with name: " + displayName);
	}
}
