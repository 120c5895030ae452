/*
 * Single-method source of a PropNodeStore, which may fail with PropNodeStoreException.
 */
package com.melritix.commons.propnode.store;

public interface PropNodeStoreFactory {

  public abstract PropNodeStore getStore() throws PropNodeStoreException;
  
}
