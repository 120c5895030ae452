package com.melritix.lanet.reporting.distributed_topk;

import java.io.Serializable;
import java.util.List;

/**
 * <p/> Implements a distributed algorithm that queries the nodes about their local top-k values to find the
 * global top-k values.
 */
public interface TopKCoordinator {

    <R extends Serializable, K extends Serializable> List<R> getTopKRecords(TopKDataHandler<R, K> handler, List<? extends TopKNode<R, K>> nodes, int k) throws TopKException;
}
