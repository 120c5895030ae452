/*
 * Maps display filter names, wrapped as CaseInsensitiveString keys, to FilterSettings.
 * String-keyed put and containsKey wrap the key before calling the HashMap methods. getCopy builds
 * a map with new keys and new FilterSettings objects, and getSortedFilterNameList produces an
 * ordered list of the editable filter names.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.netflow.filters.display.CaseInsensitiveString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class NetflowDisplayFiltersMap extends HashMap<CaseInsensitiveString, FilterSettings> {

    private static final long serialVersionUID = -7466956857519276174L;
    /**
     * Shared comparator that orders filter names after the ad hoc filter is placed first.
     */
    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

    private NetflowDisplayFiltersMap() {
    }

    public static NetflowDisplayFiltersMap newInstance() {
        return new NetflowDisplayFiltersMap();
    }

    /**
     * Each key and value is rebuilt through its constructor, so the copy holds different
     * FilterSettings objects than this map.
     */
    public NetflowDisplayFiltersMap getCopy() {
        NetflowDisplayFiltersMap copy = NetflowDisplayFiltersMap.newInstance();
        for (Map.Entry<CaseInsensitiveString, FilterSettings> entry : entrySet()) {
            copy.put(new CaseInsensitiveString(entry.getKey().toString()), new FilterSettings(entry.getValue()));
        }
        return copy;
    }

    /**
     * Only put and containsKey have String overloads; other lookups such as get need a
     * CaseInsensitiveString key to find an entry.
     */
    public FilterSettings put(String key, FilterSettings value) {
        CaseInsensitiveString cIKey = new CaseInsensitiveString(key);
        return put(cIKey, value);
    }

    public boolean containsKey(String key) {
        CaseInsensitiveString cIKey = new CaseInsensitiveString(key);
        return containsKey(cIKey);
    }

    /**
     * Uneditable filters are left out. Example: editable names "beta", "[ad hoc filter]" and
     * "alpha" give "No Display Filtering", "[ad hoc filter]", then alpha and beta in collator
     * order.
     */
    public List<String> getSortedFilterNameList() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<CaseInsensitiveString, FilterSettings> entry : entrySet()) {
            if (entry.getValue().isEditable()) {
                result.add(entry.getKey().toString());
            }
        }
        // The ad hoc checks come before the collator so that name sorts first whichever side of
        // the comparison it is on.
        Collections.sort(result, new Comparator<String>() {
            public int compare(String o1, String o2) {
                // make sure we sort the ad hoc filter first
                if (o1.equals("[ad hoc filter]")) {
                    return -1;
                } else if (o2.equals("[ad hoc filter]")) {
                    return 1;
                }
                return PRIMARY_COLLATOR.compare(o1, o2);
            }
        });
        // Added after sorting so the comparator never sees it and it always leads the list, even
        // when no filter is editable.
        result.add(0, "No Display Filtering");
        return result;
    }
}
