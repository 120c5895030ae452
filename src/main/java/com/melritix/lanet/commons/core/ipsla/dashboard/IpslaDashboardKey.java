/*
 * Wraps one ReportRange, checked with ValidationUtils.checkNull, for use as a key. Two keys match
 * only when they hold the very same ReportRange instance.
 */
package com.melritix.lanet.commons.core.ipsla.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

public class IpslaDashboardKey {
	private final ReportRange reportRange;

    public IpslaDashboardKey(final ReportRange reportRange) {
        ValidationUtils.checkNull(reportRange);
        this.reportRange = reportRange;
    }
    
	@Override
	public int hashCode() {
		final int prime = 31;
        int result = 1;
        result = prime * result + ((reportRange == null) ? 0 : reportRange.hashCode());
        return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
	    if (obj != null && getClass() == obj.getClass()) {
	    	IpslaDashboardKey other = (IpslaDashboardKey) obj;
	    	// This compares references, not equals(), so two equal but distinct ReportRange
	    	// objects give unequal keys, while hashCode is taken from ReportRange.hashCode.
	    	if (reportRange == other.reportRange) {
	            return true;
	          }
	    	  return false;
	    }
	    return false;
	}

	public ReportRange getReportRange() {
		return reportRange;
	}
}
