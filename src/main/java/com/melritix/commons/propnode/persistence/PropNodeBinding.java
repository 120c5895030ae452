package com.melritix.commons.propnode.persistence;

/**
 * <p>
 * Defines the set of prop node formats available for reading and writing
 * nodes. In practice, consists of a mapping between
 * {@link PropNodeFormat}s and format names.
 * </p>
 */
public interface PropNodeBinding {
  
  /**
   * <p>
   * Gets the prop node format for a given format name.
   * </p>
   * 
   * @param formatName the format name
   * @return the prop node format
   * @throws PropNodePersistenceException if a failure occurred while attemting
   *           to resolve the given format name.
   */
  public abstract PropNodeFormat<?> getFormat(String formatName)
      throws PropNodePersistenceException;

  /**
   * <p>
   * Gets the prop node format for the given java class.
   * </p>
   * 
   * @param c the java class
   * @return the prop node format
   * @throws PropNodePersistenceException if a failure occurred while attemting
   *           to resolve the given class.
   */
  public abstract <T> PropNodeFormat<T> getFormat(Class<T> c)
      throws PropNodePersistenceException;

}
