/*
 * Immutable table row for one VLAN domain, holding a key value and the VLAN names joined into a
 * single display string at construction. getColumnValue maps a VlanColumn, or a column model index
 * translated through the column definitions, to one of those two values. Equality and the hash
 * depend only on the key value.
 */
package com.melritix.lanet.client.ui.layer2.system;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.ComparatorValueWrapper;
import com.melritix.lanet.client.ui.table.DefinedTableColumnDefinitions;
import com.melritix.lanet.client.ui.table.TableValueColumnMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Immutable row bean for storing data about a VLAN domain in a network.
 * <p/>
 */
@Immutable
public class VlanRowBean implements TableValueColumnMapper<VlanRowBean.VlanColumn> {
    private final DefinedTableColumnDefinitions<VlanColumn> columnDefinitions;
    private final ComparatorValueWrapper keyValue;
    private final String vlanNames;
    /**
     * Lazily cached hash; 0 means not yet computed, so a result of exactly 0 is recomputed on each
     * call.
     */
    private volatile int hashCode = 0;

    /**
     * All three arguments are checked for null; the names set is copied into a sorted list and is
     * not kept.
     */
    public VlanRowBean(DefinedTableColumnDefinitions<VlanColumn> columnDefinitions, ComparatorValueWrapper keyValue,
                       Set<String> vlanNames) {
        ValidationUtils.checkNull(columnDefinitions);
        ValidationUtils.checkNull(keyValue);
        ValidationUtils.checkNull(vlanNames);


        this.columnDefinitions = columnDefinitions;
        this.keyValue = keyValue;
        // Sort the names case-insensitively and join them with commas
        List<String> vlanNamesList = new ArrayList<String>(vlanNames);
        // Case-insensitive sort, so {"voice", "Data", "admin"} becomes "admin, Data, voice"; an
        // empty set yields an empty string.
        Collections.sort(vlanNamesList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        StringBuilder vlanNamesString = new StringBuilder();
        Iterator<String> iterator = vlanNamesList.listIterator();
        while (iterator.hasNext()) {
            vlanNamesString.append(iterator.next());
            // A comma and space are appended only when another name follows, so there is no
            // trailing separator.
            if (iterator.hasNext()) {
                vlanNamesString.append(", ");
            }
        }
        this.vlanNames = vlanNamesString.toString();
    }

    public DefinedTableColumnDefinitions<VlanColumn> getColumnDefinitions() {
        return columnDefinitions;
    }

    public ComparatorValueWrapper getKeyValue() {
        return keyValue;
    }

    public String getVlanNames() {
        return vlanNames;
    }

    @Override
    public Object getColumnValue(VlanColumn columnEnum) {
        ValidationUtils.checkNull(columnEnum);
        switch (columnEnum) {
            case VLAN_INDEX:
                return getKeyValue();
            case VLAN_NAMES:
                return getVlanNames();
            default:
                throw new IllegalArgumentException(columnEnum + " is not a currently supported enumeration value");
        }
    }

    @Override
    public Object getColumnValue(int columnModelIndex) {
        // The model index is first translated to a column enum through the column definitions, so
        // the result follows the current column layout.
        return getColumnValue(columnDefinitions.getColumnEnum(columnModelIndex));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && getClass().equals(obj.getClass())) {
            VlanRowBean other = (VlanRowBean) obj;
            // Names and column definitions are ignored, so two rows with equal keys but different
            // names are equal.
            return keyValue.equals(other.getKeyValue());
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            int hash = 5;
            // Hash is 23 * 5 + the key's hash, i.e. 115 plus keyValue.hashCode().
            hashCode = 23 * hash + (keyValue != null ? keyValue.hashCode() : 0);
        }
        return hashCode;
    }

    /**
     * Columns of the VLAN table, each carrying the label shown in its header.
     */
    public enum VlanColumn implements Labeled {

        VLAN_INDEX("VLAN Index"),
        VLAN_NAMES("Name(s)");

        private final String displayName;

        VlanColumn(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
