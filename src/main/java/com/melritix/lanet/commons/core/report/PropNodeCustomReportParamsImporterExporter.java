/*
 * Contract for reading a custom report parameter object of type T from a PropNode and writing one
 * back to it.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;

public interface PropNodeCustomReportParamsImporterExporter<T> {
    T importFromNode(PropNode node) throws PropNodeStoreException;

    void exportToNode(PropNode node, T t);
}
