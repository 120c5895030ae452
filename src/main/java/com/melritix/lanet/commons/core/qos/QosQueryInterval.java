/*
 * Enumerates fixed query windows, each a count of 60-second periods whose product is the interval
 * in milliseconds, e.g. 15 × 60000 = 900000 for "15m". None of them is custom.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.commons.core.report.Interval;

public enum QosQueryInterval implements Interval {
	FIFTEEN_MINUTES {
		public int getQueryInterval() {
			return 900000;
		}

		public int getQueryPeriod() {
			return 60000;
		}

		public int getNumPeriods() {
			return 15;
		}

		public boolean isCustomInterval() {
			return false;
		}

		public String getDisplayName() {
			return "15m";
		}
	},
	THIRTY_MINUTES {
		public int getQueryInterval() {
			return 1800000;
		}

		public int getQueryPeriod() {
			return 60000;
		}

		public int getNumPeriods() {
			return 30;
		}

		public boolean isCustomInterval() {
			return false;
		}

		public String getDisplayName() {
			return "30m";
		}
	},
	ONE_HOUR {
		public int getQueryInterval() {
			return 3600000;
		}

		public int getQueryPeriod() {
			return 60000;
		}

		public int getNumPeriods() {
			return 60;
		}

		public boolean isCustomInterval() {
			return false;
		}

		public String getDisplayName() {
			return "1hr";
		}
	},
	FOUR_HOURS {
		public int getQueryInterval() {
			return 14400000;
		}

		public int getQueryPeriod() {
			return 60000;
		}

		public int getNumPeriods() {
			return 240;
		}

		public boolean isCustomInterval() {
			return false;
		}

		public String getDisplayName() {
			return "4hr";
		}
	};

	/**
	 * Matches display names exactly and case-sensitively; an unknown name throws
	 * IllegalArgumentException, and a null one fails on the equals call.
	 */
	public static QosQueryInterval getQueryIntervalFromDisplayName(String displayString) {
		for (QosQueryInterval queryInterval : values()) {
			if (displayString.equals(queryInterval.getDisplayName()))
				return queryInterval;
		}
		throw new IllegalArgumentException("Invalid display string for QosQueryInterval.");
	}
}
