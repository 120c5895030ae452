package com.melritix.commons.propnode.persistence;

import com.melritix.commons.propnode.PropNode;

import java.util.List;

/**
 * <p>
 * Defines the methods necessary for reading/writing a java type to/from a prop
 * node.
 * </p>
 * 
 * <p>
 * PropNodeFormat instances should be functional/stateless. Thread-safe.
 * </p>
 */
public interface PropNodeFormat<T> {

  /**
   * Stored under the persister's type property on write and resolved through the binding on read.
   */
  public abstract String getName();

  public abstract List<String> getLegacyNames();

  public abstract Class<T> getFormatClass();

  /**
   * The persister is passed so a format can read nested children through it.
   */
  public abstract T read(PropNodePersister persister, PropNode node)
      throws PropNodePersistenceException;

  public abstract void write(PropNodePersister persister, PropNode node,
      T object) throws PropNodePersistenceException;

}
