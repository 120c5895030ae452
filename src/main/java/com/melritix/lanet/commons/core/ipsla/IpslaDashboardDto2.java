/*
 * Dashboard result for a fixed start–end window, usable as a NodeResult; the bounds are long
 * values such as Date.getTime returns. It holds overall pass, warning and fail totals plus three
 * breakdowns into IpslaDashboardBlock counts: by device test type, by time key and by system test
 * name. The setters copy the given maps, while the getters return the live internal maps.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla.Type;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class IpslaDashboardDto2 implements NodeResult {

    private Map<Type, IpslaDashboardBlock> typeToBlockMap = new HashMap<>();
    private Map<Long, IpslaDashboardBlock> timeSeriesBlockMap = new HashMap<>();
    private Map<String, IpslaDashboardSystemBlock> systemTestBlockMap = new HashMap<>();
    private boolean isIncomplete = false;
    private long warningCount = 0;
    private long passCount = 0;
    private long failCount = 0;
    private final long startDate;
    private final long endDate;

    public IpslaDashboardDto2(long startDate, long endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Both dates must be non-null, because getTime is called on each.
     */
    public IpslaDashboardDto2(Date start, Date end) {
        this(start.getTime(), end.getTime());
    }

    public void setTypeBlockMap(Map<Type, IpslaDashboardBlock> typeBlockMap) {
        ValidationUtils.checkNull(typeBlockMap);
        // The copy means later changes to the caller's map don't reach this object, but the block
        // objects inside are shared.
        this.typeToBlockMap = new HashMap<>(typeBlockMap);
    }

    public Map<Type, IpslaDashboardBlock> getTypeBlockMap() {
        // Returns the internal map itself, so edits made by the caller change this object.
        return typeToBlockMap;
    }

    public void setSystemTestBlockMap(Map<String, IpslaDashboardSystemBlock> systemTestBlockMap) {
        ValidationUtils.checkNull(systemTestBlockMap);
        this.systemTestBlockMap = new HashMap<>(systemTestBlockMap);
    }

    public Map<String, IpslaDashboardSystemBlock> getSystemTestBlockMap() {
        return systemTestBlockMap;
    }

    public Map<Long, IpslaDashboardBlock> getTimeSeriesBlockMap() {
        return timeSeriesBlockMap;
    }

    public void setTimeSeriesBlockMap(Map<Long, IpslaDashboardBlock> timeSeriesBlockMap) {
        // The copy goes into a TreeMap, so after this call the time keys iterate in ascending
        // order; before it the map is a HashMap with no order. A null argument makes the TreeMap
        // constructor throw NullPointerException.
        this.timeSeriesBlockMap = new TreeMap<>(timeSeriesBlockMap);
    }

    public long getPassCount() {
        return passCount;
    }

    public void setPassCount(long passCount) {
        this.passCount = passCount;
    }

    public long getWarningCount() {
        return warningCount;
    }

    public void setWarningCount(long warningCount) {
        this.warningCount = warningCount;
    }

    public long getFailCount() {
        return failCount;
    }

    /**
     * This sets the value that getFailCount returns.
     */
    public void setErrorCount(long failCount) {
        this.failCount = failCount;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

}
