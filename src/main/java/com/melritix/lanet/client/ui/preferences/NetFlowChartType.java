/*
 * Lists the chart groupings, each with a display label from toString, and resolves a string that
 * matches either a constant's name or that label back to the constant.
 */
package com.melritix.lanet.client.ui.preferences;

public enum NetFlowChartType{
	Port{
		@Override
		public String toString() {
			return "Port";
		}
	},
	DSCP{
		@Override
		public String toString() {
			return "DSCP";
		}
	},
	SourceIP{
		@Override
		public String toString() {
			return "Source IP";
		}
	},
	DestinationIP{
		@Override
		public String toString() {
			return "Destination IP";
		}
	};
	public static NetFlowChartType getEnumForName(String s){
		for (NetFlowChartType type : NetFlowChartType.values()) {
			if (type.name().equals(s)) {
				return type;
			}
			if (type.toString().equals(s)) {
				return type;
			}
		}

		// Unmatched input, null included, throws rather than falling back to a default.
		throw new IllegalArgumentException("No such chart type: " + s);
	}
}
