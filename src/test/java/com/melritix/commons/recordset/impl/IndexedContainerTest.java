/*
 * Checks that updating one record in an IndexedContainer with a sorted index on k, where several
 * records share the same key, changes that record and leaves the others in place.
 */
package com.melritix.commons.recordset.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.index.DirectIndexedFieldSpec;
import com.melritix.commons.recordset.index.IndexType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class IndexedContainerTest {

    @Test
    void updateMovesTheGivenRecordAmongEqualKeys() {
        RecordStructure structure = new RecordStructure();
        structure.addField(new FieldDef("k", "int"));
        structure.addField(new FieldDef("v", "int"));
        IndexedContainer container = new IndexedContainer(structure, "byK",
                Collections.singletonList(new DirectIndexedFieldSpec("k", false)), false, EnumSet.of(IndexType.SORTED));
        List<Record> records = new ArrayList<>();
        // Three records with k = 1 and v = 1, 2, 3, all equal under the index.
        for (int v = 1; v <= 3; v++) {
            Record r = new Record(new ArrayList<>(Arrays.asList(1, v)));
            container.prepareToInsert(r);
            container.insert(r);
            records.add(r);
        }
        Record first = records.get(0);

        // The update goes through the container's steps in this order: announce the new values,
        // call preUpdate before the field changes, change the record in place, then call update.
        container.prepareToUpdate(first, new Record(Arrays.asList(1, 9)));
        container.preUpdate(first);
        first.getFieldValues().set(1, 9);
        container.update(first);

        List<Record> after = new ArrayList<>();
        container.forEach(after::add);
        assertEquals(3, after.size());
        // The same three record objects remain afterwards, so none was lost or duplicated.
        assertEquals(new HashSet<>(records), new HashSet<>(after));
    }
}
