package com.melritix.lanet.commons.topology.colormapping;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains performance color mappings, and a color for all remaining items -- that is, entries that do not match any of the
 * color mappings.
 */
public class PerformanceColorMappings extends AbstractColorMappings<Performance, PerformanceColorMapping> implements Serializable {

	/**
	 * Constructor.
	 * @param performanceColorMappingsList
	 * @param remainingColor
	 */
	public PerformanceColorMappings(List<PerformanceColorMapping> performanceColorMappingsList, Color remainingColor) {
		super(performanceColorMappingsList, remainingColor);
	}
	
	/**
	 * Returns a list of default colors.
	 * @return
	 */
	public static List<Color> getDefaultColors() {
		// Builds a new list on every call. The add order below fixes the list order.
		List<Color> defaultColors = new ArrayList<Color>();
		
		Color darkRed = new Color(0x99, 0x00, 0x33);
		Color red = new Color(0xff, 0x00, 0x33);
		Color orange = new Color(0xff, 0x66, 0x00);
		Color green = new Color(0x33, 0xff, 0x00);
		
		defaultColors.add(darkRed);
		defaultColors.add(red);
		defaultColors.add(orange);
		defaultColors.add(green);
		
		return defaultColors;
	}
	
}
