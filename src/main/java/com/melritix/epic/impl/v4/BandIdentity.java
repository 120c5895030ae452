package com.melritix.epic.impl.v4;

import com.melritix.epic.impl.common.BandPath;

import net.jcip.annotations.Immutable;

/**
 * A unique instance of a band within the epic store.  Such an instance is identified by the parent node the band is
 * attached to, the path on that node leading the band, and a unique band identifier.
 */
@Immutable
final class BandIdentity<N, B> implements Comparable<BandIdentity<N, B>> {

  private final int bandId;
  private final NodeIdentity<N> parentNodeIdentity;
  private final BandPath<N, B> bandPath;

  /**
   * bandId is not validated, so any int is accepted, including negative values.
   */
  public BandIdentity(int bandId, NodeIdentity<N> parentNodeIdentity, BandPath<N, B> bandPath) {
    if (bandPath == null) {
      throw new IllegalArgumentException("bandPath is null");
    }
    if (parentNodeIdentity == null) {
      throw new IllegalArgumentException("parentNodeIdentity is null");
    }
    this.bandId = bandId;
    this.parentNodeIdentity = parentNodeIdentity;
    this.bandPath = bandPath;
  }

  /**
   * The unique identifier of the band.
   */
  public int getBandId() {
    return bandId;
  }

  /**
   * The node identity of the parent node the band is attached to.
   */
  public NodeIdentity<N> getParentNodeIdentity() {
    return parentNodeIdentity;
  }

  /**
   * The band path from the parent node in order to access this band.
   */
  public BandPath<N, B> getBandPath() {
    return bandPath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BandIdentity)) {
      return false;
    }
    // Equality, hashCode and compareTo use only bandId. Identities with the same id but a
    // different parent or path count as equal and sort together.
    return bandId == ((BandIdentity) o).getBandId();
  }

  @Override
  public int hashCode() {
    return bandId;
  }

  @Override
  public String toString() {
    return "BandIdentity[bandId=" + bandId + ",bandPath=" + bandPath + "]";
  }

  @Override
  public int compareTo(BandIdentity<N, B> o) {
    return Integer.compare(bandId, o.getBandId());
  }
}
