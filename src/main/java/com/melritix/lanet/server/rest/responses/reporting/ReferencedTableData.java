/*
 * Builds a chain of reference tables from ordered pairs of aggregation data and info element. The
 * first table becomes the base data and the rest become the references. Each table whose pair has
 * an info element and that has a successor gets a JoinId pointing at the next table's name and
 * that element's id. The constructor itself only requires both parts to be non-null.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.List;

public class ReferencedTableData {
    ReferenceTable baseData;
    /**
     * This may be a subList view over the list built in from rather than an independent list.
     */
    List<ReferenceTable> references;

    public ReferencedTableData(ReferenceTable baseData, List<ReferenceTable> references) {
        ValidationUtils.checkNull(baseData);
        ValidationUtils.checkNull(references);
        this.baseData = baseData;
        this.references = references;
    }

    public ReferenceTable getBaseData() {
        return baseData;
    }

    public void setBaseData(ReferenceTable baseData) {
        this.baseData = baseData;
    }

    public List<ReferenceTable> getReferences() {
        return references;
    }

    public void setReferences(List<ReferenceTable> references) {
        this.references = references;
    }

    /**
     * <p>Creates a ReferencedTableData object from an array of Pair objects.</p>
     *
     * @param referenceTables the array of Pair objects containing the data and its corresponding InfoElementResource
     * @return a new ReferencedTableData object
     */
    public static ReferencedTableData from(Pair<? extends AggregationDataResponse, InfoElementResource>... referenceTables) {
        // Only a null array is rejected; an empty array gets past this check, and results.get(0)
        // then throws IndexOutOfBoundsException.
        ValidationUtils.checkNull(referenceTables);

        List<ReferenceTable> results = new ArrayList<>();

        for (int i = 0; i < referenceTables.length; i++) {
            AggregationDataResponse thisTable = referenceTables[i].getFirst();
            InfoElementResource referenceElementId = referenceTables[i].getSecond();
            JoinId joiningId = null;

            // Example with pairs (A, e1), (B, e2), (C, e3): A gets JoinId(B's name, e1's id), B
            // gets JoinId(C's name, e2's id), and C gets null because nothing follows it; a pair
            // with a null element also gets null.
            if (referenceElementId != null && i + 1 < referenceTables.length) {
                String referenceTableId = referenceTables[i + 1].getFirst().getName();
                joiningId = new JoinId(referenceTableId, referenceElementId.getId());
            }

            results.add(new ReferenceTable(thisTable.getName(), thisTable, joiningId));
        }

        // A single pair gives base data with a fresh, empty reference list.
        if (referenceTables.length == 1)
            return new ReferencedTableData(results.get(0), new ArrayList<>());

        // subList is a view backed by results; results is not used after this point, so the view
        // acts as the reference list.
        return new ReferencedTableData(results.get(0), results.subList(1, results.size()));
    }
}
