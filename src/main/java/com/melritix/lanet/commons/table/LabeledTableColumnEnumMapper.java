/*
 * Maps table column enums to their positions and back, fixing both directions at construction from
 * the order of the given list.
 */
package com.melritix.lanet.commons.table;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LabeledTableColumnEnumMapper<T extends Enum<T> & Labeled> {
    private final List<T> tableColumnEnums;
    private final Map<T,Integer> tableColumnEnumToIndexMap;

    public LabeledTableColumnEnumMapper(List<T> tableColumnEnums) {
        ValidationUtils.checkNull(tableColumnEnums);

        // The list is copied, so later edits to the caller's list cannot shift indexes.
        this.tableColumnEnums = Collections.unmodifiableList(new ArrayList<T>(tableColumnEnums));
        Map<T,Integer> tableColumnEnumToIndexMap = new LinkedHashMap<T, Integer>();

        for (int i = 0; i <tableColumnEnums.size(); ++i) {
            // A duplicate enum keeps the index of its last occurrence, while getColumnEnum still
            // returns it at every position it holds.
            tableColumnEnumToIndexMap.put(tableColumnEnums.get(i), i);
        }
        this.tableColumnEnumToIndexMap = Collections.unmodifiableMap(tableColumnEnumToIndexMap);
    }

    public int getColumnIndex(T columnEnum) {
        // An enum absent from the list gives a null Integer, and unboxing it throws
        // NullPointerException.
        return tableColumnEnumToIndexMap.get(columnEnum);
    }

    public T getColumnEnum(int columnIndex) {
        return tableColumnEnums.get(columnIndex);
    }
}
