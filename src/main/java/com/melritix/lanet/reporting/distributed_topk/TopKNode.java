package com.melritix.lanet.reporting.distributed_topk;

import java.io.Serializable;
import java.util.List;

public interface TopKNode<R extends Serializable, K extends Serializable> {

    int getRecordCount() throws TopKException;

    /**
     * k is an upper limit on the count. BasicTopKCoordinator passes Integer.MAX_VALUE to fetch
     * everything.
     */
    List<R> getTopKRecords(int k) throws TopKException;

    /**
     * Returns the records whose field value is greater than or equal to the lower bound,
     * skipping the first {@code excludeTopK} records.
     * @param lowerBound
     * @param excludeTopK number of records to exclude
     * @return a List sorted in the descending order by field value
     */
    List<R> getRecordsExceeding(double lowerBound, int excludeTopK) throws TopKException;

    /**
     * TopKNodeImpl leaves out keys it has no record for, so the result can be shorter than keys.
     */
    List<R> getRecordsForKeys(List<K> keys) throws TopKException;
}
