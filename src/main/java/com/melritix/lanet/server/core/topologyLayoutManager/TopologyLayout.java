package com.melritix.lanet.server.core.topologyLayoutManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Positions are keyed by EntityPosition id, and a later position with the same id replaces the
 * earlier one. The public methods lock configLock.
 */
public class TopologyLayout {

  private static final Logger LOGGER = LogManager.getLogger();

  private final Object configLock = new Object();
  @GuardedBy("configLock")
  private Map<String, EntityPosition> layout;

  public TopologyLayout() {
    layout = new HashMap<>();
  }
  
  /**
   * Copies through getAllEntityPositions, so the source's lock is held only while its values are
   * gathered. The EntityPosition instances are shared, not duplicated.
   */
  public TopologyLayout(TopologyLayout layout) {
	  this.layout = new HashMap<>();
	  for (EntityPosition position : layout.getAllEntityPositions()) {
		  this.layout.put(position.getId(), position);
	  }
  }
  
  /**
   * If ids repeat in positions, the last one iterated wins.
   */
  public TopologyLayout(Collection<EntityPosition> positions) {
	  layout = new HashMap<>();
	  for (EntityPosition position : positions) {
		  layout.put(position.getId(), position);
	  }
  }

  //*************************  Public API  ***************************
  
  /**
   * get {@link EntityPosition} by id
   * @param id identifier of the entity.
   * @return copy of the {@link EntityPosition}, or null if none is stored
   */
  public EntityPosition getEntityPosition(String id) {
    synchronized (configLock) {
      if (id == null) {
        throw new IllegalArgumentException("id cannot be null");
      }
      EntityPosition pos = this.layout.get(id);
      if (pos == null) {
        return null;
      }
      // Returns a new EntityPosition rather than the stored instance.
      return new EntityPosition(pos);
    }
  }

  /**
   * set {@link EntityPosition} by Id
   * @param position position to store under its id
   */
  public void setEntityPosition(EntityPosition position) {
    synchronized (configLock) {
      if (position == null) {
        throw new IllegalArgumentException("position cannot be null");
      }
      this.layout.put(position.getId(), position);
    }
  }

  /**
   * get all position in the layout at one time.
   * @return new set holding all positions
   */
  public Set<EntityPosition> getAllEntityPositions() {
    synchronized (configLock) {
      // The set is new, but its elements are the stored instances.
      return new HashSet<EntityPosition>(this.layout.values());
    }
  }

  /**
   * clear all data in this layout
   */
  public void clear() {
    synchronized (configLock) {
      this.layout.clear();
    }
  }

  /**
   * Merges: stored ids that are absent from positions are kept.
   */
  public void addOrUpdateAll(Set<EntityPosition> positions) {
	  synchronized (configLock) {
		  for (EntityPosition position : positions) {
			  this.layout.put(position.getId(), position); 
		  }
	  }
  }
}
