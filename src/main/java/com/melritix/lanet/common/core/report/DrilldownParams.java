/*
 * Carries the parameters of one drill-down menu action: the menu text and description, a base
 * string, the ids to drill on and whether the action only pivots. It also holds optional state
 * that is set afterwards: the previous search string, mapped values, a new device serial and a
 * manually added search string. The has-methods treat null as unset, so an empty manual search
 * string still counts as present.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrilldownParams {
    private final String menuString;
    private final String menuDescription;
    private String baseString;
    private final boolean isPivotOnly;

    private String prevFlexSearchString;
    private final List<InfoElementId> drilldownIds;
    /**
     * This map is never replaced. setMappedValues refills it in place, so a map obtained earlier
     * from getMappedValuesMap sees the new entries.
     */
    private Map<InfoElementId, Object> mappedValues = new HashMap<>();
    private DeviceSerial newSerial = null;
    private String manualAddFlexSearchString = null;

    public DrilldownParams(final String menuString, final String menuDescription, String baseString,
                           final List<InfoElementId> drilldownIds, final boolean isPivotOnly) {
        this.menuString = menuString;
        this.menuDescription = menuDescription;
        this.baseString = baseString;
        // The list is stored as given, not copied, so changes the caller makes to it are visible
        // through getDrilldownIds.
        this.drilldownIds = drilldownIds;
        this.isPivotOnly = isPivotOnly;
    }

    public void setNewSerial(final DeviceSerial newSerial) {
        this.newSerial = newSerial;
    }

    public boolean hasNewSerial() {
        return newSerial != null;
    }

    public DeviceSerial getNewSerial() {
        return newSerial;
    }

    public List<InfoElementId> getDrilldownIds() {
        return drilldownIds;
    }

    public String getMenuString() {
        return menuString;
    }

    public boolean isPivotOnly() {
        return isPivotOnly;
    }

    public String getMenuDescription() {
        return menuDescription;
    }


    /**
     * Clears the existing entries, then copies in the new ones. A null argument throws
     * NullPointerException from HashMap.putAll, but only after the map has already been emptied.
     */
    public void setMappedValues(Map<InfoElementId, Object> mappedValues) {
        this.mappedValues.clear();
        this.mappedValues.putAll(mappedValues);
    }

    public Map<InfoElementId, Object> getMappedValuesMap() {
        return mappedValues;
    }


    public String getPrevFlexSearchString() {
        return prevFlexSearchString;
    }

    public void setPrevFlexSearchString(String prevFlexSearchString) {
        this.prevFlexSearchString = prevFlexSearchString;
    }

    public String getBaseString() {
        return baseString;
    }

    public boolean hasManualAddFlexSearchString() {
        return manualAddFlexSearchString != null;
    }

    public String getManualAddFlexSearchString() {
        return manualAddFlexSearchString;
    }

    public void setManualAddFlexSearchString(String manualAddFlexSearchString) {
        this.manualAddFlexSearchString = manualAddFlexSearchString;
    }
}
