/*
 * Declares storage for named topology layouts held as PropNode trees: saving under a name, reading
 * back, checking that a name exists, and shutting down.
 */
package com.melritix.lanet.server.core.topology;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;

import java.io.IOException;

public interface SystemTopologyLayoutWriter {

  void persistLayout(String layoutName, PropNode layout) throws IOException, PropNodeStoreException;

  PropNode getLayout(String layoutName) throws IOException, PropNodeStoreException;

  boolean hasLayout(String layoutName);

  void shutDown();
}
