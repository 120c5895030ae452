package com.melritix.commons.propnode.store;

import com.melritix.commons.propnode.PropNode;

/**
 * <p>
 * Functional interface for a set of operations on a {@link PropNode root node}.
 * </p>
 */
public interface PropNodeOp<T> {
  
  /**
   * Runs inside one transaction: returning commits and any exception rolls back.
   */
  public abstract T perform(PropNode root) throws Exception;

}
