/*
 * Holds the settings for one dashboard table: the fields shown in top-level and nested rows, their
 * display names, the sort choices and default sort, an optional entry filter, and the drilldown
 * target. Setters for the display-field lists and name map copy into collections this object owns.
 * The getters for display fields and sort options return read-only snapshots, while the name map,
 * default sort list and drilldown filter list are handed out directly. hasDrilldown is true only
 * once the direction, report type and at least one filter field are all set. equals and hashCode
 * use the same nine fields; reportTypeDto, sortAscending, filter and the drilldown technology type
 * take no part.
 */
package com.melritix.lanet.commons.ui.dashboard.combined;

import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardTableConfiguration {
    private final ReportTypeDto reportTypeDto;
    /**
     * Columns for top-level rows; the list object never changes, since setDisplayFields clears and
     * refills it in place.
     */
    private final List<InfoElementId> displayFields = new ArrayList<InfoElementId>();
    private final List<InfoElementId> nestedDisplayFields = new ArrayList<InfoElementId>();
    /**
     * Each inner list is one sort choice, stored by reference by addSortOptionsList, so changes
     * the caller later makes to a list it passed show up here.
     */
    private final List<List<InfoElementId>> sortOptions = new ArrayList<List<InfoElementId>>();
    /**
     * Only setDisplayNames writes it, by clearing and refilling; getDisplayNames returns this map
     * itself, so edits made through it change the configuration.
     */
    private Map<InfoElementId, String> nameMap = new HashMap<InfoElementId, String>();
    private final boolean nestedData;
    /**
     * Starts as a fixed-size one-element list holding the SNMP out-bytes id, so a new
     * configuration reports that field as its default sort until setDefaultSortOptions replaces
     * the list.
     */
    private List<InfoElementId> defaultSortOptions = Arrays.asList(new InfoElementId[]{SnmpInfoElements.OUT_BYTES.getId()});
    private boolean sortAscending = false;
    private ReportTypeDto drilldownReportType;
    private DataDirection drilldownDataDirection;
    /**
     * Only ever appended to by setDrilldownFilterFields; nothing in this class removes entries.
     */
    private final List<InfoElementId> drilldownFilterInfoElementIds = new ArrayList<InfoElementId>();
    private FlexTableFilter filter;
    private FlowTechnologyType drilldownFlowTechnologyType;

    /**
     * Built this way, the configuration has a null report type; nestedData is fixed for the
     * object's life.
     */
    public DashboardTableConfiguration(boolean nestedData) {
        this.reportTypeDto = null;
        this.nestedData = nestedData;
    }

    public DashboardTableConfiguration(ReportTypeDto reportTypeDto, boolean nestedData) {
        this.reportTypeDto = reportTypeDto;
        this.nestedData = nestedData;
    }

    public ReportTypeDto getReportTypeDto() {
        return reportTypeDto;
    }

    public boolean hasNestedData() {
        return nestedData;
    }

    public void setDisplayFields(List<InfoElementId> displayFields) {
        this.displayFields.clear();
        this.displayFields.addAll(displayFields);
    }

    public List<InfoElementId> getDisplayFields() {
        // Copying before wrapping makes the result a snapshot: later setDisplayFields calls don't
        // show in it, and it can't be modified.
        return Collections.unmodifiableList(new ArrayList<InfoElementId>(displayFields));
    }

    public void setNestedDisplayFields(List<InfoElementId> displayFields) {
        nestedDisplayFields.clear();
        nestedDisplayFields.addAll(displayFields);
    }

    public List<InfoElementId> getNestedDisplayFields() {
        return Collections.unmodifiableList(new ArrayList<InfoElementId>(nestedDisplayFields));
    }

    /**
     * Appends one more choice; duplicates are kept, and call order sets each choice's position in
     * getAllSortOptions.
     */
    public void addSortOptionsList(List<InfoElementId> sortOptionsList) {
        this.sortOptions.add(sortOptionsList);
    }

    /**
     * Builds a two-level read-only copy: each inner list is copied and wrapped, then the outer
     * list is wrapped too, so callers can change neither level.
     */
    public List<List<InfoElementId>> getAllSortOptions() {
        List<List<InfoElementId>> sortOptionsCopy = new ArrayList<List<InfoElementId>>();
        for (List<InfoElementId> list : sortOptions) {
            sortOptionsCopy.add(Collections.unmodifiableList(new ArrayList<InfoElementId>(list)));
        }
        return Collections.unmodifiableList(sortOptionsCopy);
    }

    /**
     * Example: after setDefaultSortOptions(a, b) this returns a; after a call with no arguments
     * the list is empty and this returns null.
     */
    public InfoElementId getDefaultSortOption() {
        if (defaultSortOptions.isEmpty()) {
            return null;
        }
        return defaultSortOptions.get(0);
    }

    public void setDefaultSortOptions(InfoElementId... defaultSortOptions) {
        // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
        // the list from getDefaultSortOptions throws UnsupportedOperationException.
        this.defaultSortOptions = Arrays.asList(defaultSortOptions);
    }

    public List<InfoElementId> getDefaultSortOptions() {
        // Returned without copying, unlike the display-field and sort-option getters.
        return this.defaultSortOptions;
    }

    public boolean getSortAscending() {
        return sortAscending;
    }

    public void setSortAscending(boolean ascending) {
        this.sortAscending = ascending;
    }

    public Map<InfoElementId, String> getDisplayNames() {
        return nameMap;
    }

    public void setDisplayNames(Map<InfoElementId, String> displayFieldNames) {
        this.nameMap.clear();
        this.nameMap.putAll(displayFieldNames);
    }

    public ReportTypeDto getDrilldownReportType() {
        return drilldownReportType;
    }

    public void setDrilldownReportType(ReportTypeDto drilldownReportType) {
        this.drilldownReportType = drilldownReportType;
    }

    public FlowTechnologyType getDrilldownFlowTechnologyType() {
        return this.drilldownFlowTechnologyType;
    }

    public void setDrilldownFlowTechnologyType(FlowTechnologyType drilldownFlowTechnologyType) {
        this.drilldownFlowTechnologyType = drilldownFlowTechnologyType;
    }

    public DataDirection getDrilldownDataDirection() {
        return drilldownDataDirection;
    }

    public void setDrilldownDataDirection(DataDirection drilldownDataDirection) {
        this.drilldownDataDirection = drilldownDataDirection;
    }

    public List<InfoElementId> getDrilldownFilterInfoElementId() {
        // The live list is returned, so callers can change what hasDrilldown and equals see.
        return drilldownFilterInfoElementIds;
    }

    public void setDrilldownFilterFields(List<InfoElementId> drilldownFilterFields) {
        // Appends rather than replaces: calling twice with [a] and then [b] leaves [a, b].
        this.drilldownFilterInfoElementIds.addAll(drilldownFilterFields);
    }

    public boolean hasDrilldown() {
        // Example: direction and report type set but no filter fields gives false; the drilldown
        // technology type is not checked.
        return (drilldownDataDirection != null && drilldownFilterInfoElementIds.size() > 0 && drilldownReportType != null);
    }

    /**
     * If this is set to a non-null value, only entries that pass its
     * filter (see {@link FlexTableFilter#filterEntries}) are displayed.
     *
     * @return the filter for the table entries, or null
     */
    public FlexTableFilter getFilter() {
        return filter;
    }

    /**
     * If this is set to a non-null value, the entries displayed in the table are passed
     * through it. The rules for which entries will be filtered out
     * are dictated by the logic inside this object.
     */
    public void setFilter(FlexTableFilter filter) {
        this.filter = filter;
    }

    @Override
    public int hashCode() {
        // The standard 31-multiplier combination over the same fields equals compares; 1231 and
        // 1237 are the values Boolean.hashCode uses for true and false, so equal objects get equal
        // hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((defaultSortOptions == null) ? 0 : defaultSortOptions.hashCode());
        result = prime * result
                + ((displayFields == null) ? 0 : displayFields.hashCode());
        result = prime
                * result
                + ((drilldownDataDirection == null) ? 0 : drilldownDataDirection.hashCode());
        result = prime
                * result
                + ((drilldownFilterInfoElementIds == null) ? 0 : drilldownFilterInfoElementIds.hashCode());
        result = prime * result
                + ((drilldownReportType == null) ? 0 : drilldownReportType.hashCode());
        result = prime * result + ((nameMap == null) ? 0 : nameMap.hashCode());
        result = prime * result + (nestedData ? 1231 : 1237);
        result = prime * result
                + ((nestedDisplayFields == null) ? 0 : nestedDisplayFields.hashCode());
        result = prime * result
                + ((sortOptions == null) ? 0 : sortOptions.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof, so an instance of a subclass can compare equal to an instance of this
        // class.
        if (!(obj instanceof DashboardTableConfiguration)) {
            return false;
        }
        DashboardTableConfiguration other = (DashboardTableConfiguration) obj;
        if (defaultSortOptions == null) {
            if (other.defaultSortOptions != null) {
                return false;
            }
        } else if (!defaultSortOptions.equals(other.defaultSortOptions)) {
            return false;
        }
        if (displayFields == null) {
            if (other.displayFields != null) {
                return false;
            }
        } else if (!displayFields.equals(other.displayFields)) {
            return false;
        }
        // The drilldown direction here and the drilldown report type below are compared by
        // identity with !=, not by equals.
        if (drilldownDataDirection != other.drilldownDataDirection) {
            return false;
        }
        if (!drilldownFilterInfoElementIds.equals(other.drilldownFilterInfoElementIds)) {
            return false;
        }
        if (drilldownReportType != other.drilldownReportType) {
            return false;
        }
        if (nameMap == null) {
            if (other.nameMap != null) {
                return false;
            }
        } else if (!nameMap.equals(other.nameMap)) {
            return false;
        }
        if (nestedData != other.nestedData) {
            return false;
        }
        if (nestedDisplayFields == null) {
            if (other.nestedDisplayFields != null) {
                return false;
            }
        } else if (!nestedDisplayFields.equals(other.nestedDisplayFields)) {
            return false;
        }
        if (sortOptions == null) {
            if (other.sortOptions != null) {
                return false;
            }
        } else if (!sortOptions.equals(other.sortOptions)) {
            return false;
        }
        return true;
    }
}
