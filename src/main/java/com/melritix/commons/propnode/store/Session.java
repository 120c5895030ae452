package com.melritix.commons.propnode.store;

import com.melritix.commons.propnode.PropNode;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p>
 * Defines a transactional session on a {@link PropNode root node}.
 * </p>
 * 
 * <p>
 * <b>Not</b> thread-safe. Separate Session instances should be used by different threads.
 * </p>
 */
@NotThreadSafe
public interface Session {

  /**
   * Valid only between start and the end of that transaction.
   */
  public abstract PropNode getRoot() throws PropNodeStoreException;

  public abstract void start() throws PropNodeStoreException;

  /**
   * end(true) commits and end(false) rolls back.
   */
  public abstract void end(boolean commit) throws PropNodeStoreException;

  public abstract void commit() throws PropNodeStoreException;

  public abstract void rollback() throws PropNodeStoreException;

  /**
   * Rolls back any open transaction; closing twice fails.
   */
  public abstract void close() throws PropNodeStoreException;
  
}
