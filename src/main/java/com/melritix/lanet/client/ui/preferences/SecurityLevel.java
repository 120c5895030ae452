/*
 * Lists security levels, each with a display label from toString, and maps a string matching
 * either the constant name or that label back to its level.
 */
package com.melritix.lanet.client.ui.preferences;

public enum SecurityLevel{
	None{
		@Override
		public String toString() {
			return "None";
		}
	},
	Unclassified{
		@Override
		public String toString() {
			return "Unclassified";
		}
	},
	Classified{
		@Override
		public String toString() {
			return "Classified";
		}
	},
	Secret{
		@Override
		public String toString() {
			return "Secret";
		}
	},
	TopSecret{
		@Override
		public String toString() {
			return "Top Secret";
		}
	};

	public static SecurityLevel getEnumForName(String s) {
		for (SecurityLevel type : SecurityLevel.values()) {
			if (type.name().equals(s)) {
				return type;
			}
			if (type.toString().equals(s)) {
				return type;
			}
		}

		// Unmatched or null input falls back to None instead of throwing.
		return None;
	}

}
