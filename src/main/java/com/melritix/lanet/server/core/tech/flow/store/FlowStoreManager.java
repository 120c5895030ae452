package com.melritix.lanet.server.core.tech.flow.store;

import java.io.File;
import java.util.List;

/**
 * A manager for storing and retrieving data from a desired location.
 */
public interface FlowStoreManager {

  /**
   * @return a FlowStore for inserting and retrieving stored flow data
   */
  FlowStore getFlowStore();

  /**
   * @param path a path location
   * @return true if the given path is suitable for use as a database mountpoint
   */
  boolean isMountable(File path);

  /**
   * Mounts the database at the given <code>path</code>, if the path is valid as returned by {@link #isMountable(File)}.
   * @param path the path to be mounted.
   * @throws FlowStoreException an error occurs while doing the mounting.
   */
  void mount(File path) throws FlowStoreException;

  /**
   * Unmounts the given <code>path</code> so that it can be removed from storage.
   * @param path the path to be unmounted.
   * @throws FlowStoreException an error occurs while doing the unmounting.
   */
  void unmount(File path) throws FlowStoreException;

  /**
   * Sets the mount priority for the given <code>mountPath</code> to <code>priority</code>.
   * @param mountPath the mount path.
   * @param priority the mount priority.
   * @throws FlowStoreException an
   * error occurs while setting the priority.
   */
  void setMountPriority(File mountPath, int priority) throws FlowStoreException;

  /**
   * Returns the list of files that are mounted by this store.
   * @return the list of files that are mounted by this store.
   */
  List<File> getMounts();

  /**
   * Close the manager and all its resources.  Other methods will not be available after this has been called.
   */
  void close();
}
