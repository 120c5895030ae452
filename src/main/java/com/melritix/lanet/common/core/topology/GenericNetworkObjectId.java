package com.melritix.lanet.common.core.topology;

import java.io.Serializable;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * An immutable identifier for the network object. It is supposed to serve
 * as an generic identifier for any network object.
 */
@Immutable
public class GenericNetworkObjectId implements Comparable<GenericNetworkObjectId>, Serializable {

  /**
   * The UUID alone decides equality, hash and ordering.
   */
  private final UUID uuid;
  /**
   * Cached once, which is valid because the UUID is final and never changes.
   */
  private final int hashCode;

  /**
   * Constructor with a randomly generated UUID
   */
  public GenericNetworkObjectId() {
    uuid = UUID.randomUUID();
    hashCode = uuid.hashCode();
  }

  /**
   * Constructor with a UUID
   * @param uuid UUID
   */
  public GenericNetworkObjectId(final UUID uuid) {
    if (uuid == null) {
      throw new IllegalArgumentException("uuid is null");
    }

    this.uuid = uuid;
    this.hashCode = this.uuid.hashCode();
  }

  /**
   * Returns the UUID of this identifier
   * @return the uuid
   */
  public UUID getUuid() {
    return uuid;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    // Uses instanceof, so a subclass instance with the same UUID is equal to this one.
    if (!(o instanceof GenericNetworkObjectId)) {
      return false;
    }

    final GenericNetworkObjectId gnoi = (GenericNetworkObjectId) o;
    return uuid.equals(gnoi.uuid);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return hashCode;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "GenericNetworkObjectId[uuid=" + uuid + "]";
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(final GenericNetworkObjectId o) {
    if (o != null) {
      return getUuid().compareTo(o.getUuid());
    }

    // A null argument returns 1 instead of throwing, so this id sorts after null.
    return 1;
  }

}
