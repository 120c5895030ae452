package com.melritix.commons.propnode.store;

import net.jcip.annotations.ThreadSafe;

/**
 * <p>
 * Defines a transactional store for a tree of prop nodes. Thread-safe.
 * </p>
 */
@ThreadSafe
public interface PropNodeStore {
  
  public abstract Session createSession() throws PropNodeStoreException;
  
  /**
   * Runs the op in its own session, committing on return and rolling back on exception.
   */
  public abstract <T> T perform(PropNodeOp<T> propNodeOp) throws PropNodeStoreException;

  public abstract void close() throws PropNodeStoreException;
  
}
