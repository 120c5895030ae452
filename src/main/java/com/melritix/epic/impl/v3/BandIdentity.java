/*
 * Pairs a band with an integer id and a path built from the root and that band. Equality, hash
 * code and ordering depend on the id alone, so two identities with the same id but different bands
 * count as equal.
 */
package com.melritix.epic.impl.v3;

import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;

import net.jcip.annotations.Immutable;

@Immutable
final class BandIdentity<B> implements Comparable<BandIdentity<B>> {

  private final int bandId;
  private final B band;
  private final BandPath<?, B> bandPath;

  public BandIdentity(int bandId, B band) {
    if (band == null) {
      throw new IllegalArgumentException("band is null");
    }
    this.bandId = bandId;
    this.band = band;
    // Built once here, so getBandPath returns the same instance on every call.
    bandPath = new BandPath<>(Path.root(), band);
  }

  public int getBandId() {
    return bandId;
  }

  public B getBand() {
    return band;
  }

  /**
   * The node type is stored as a wildcard and the caller chooses N; the cast is not checked at run
   * time.
   */
  @SuppressWarnings("unchecked")
  public <N> BandPath<N, B> getBandPath() {
    return (BandPath<N, B>) bandPath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BandIdentity)) {
      return false;
    }
    return bandId == ((BandIdentity<?>) o).getBandId();
  }

  @Override
  public int hashCode() {
    return bandId;
  }

  @Override
  public String toString() {
    return "BandIdentity[" + "" +
        "bandId=" + bandId +
        ",band=" + band +
        ']';
  }

  @Override
  public int compareTo(BandIdentity<B> o) {
    return Integer.compare(bandId, o.getBandId());
  }

}
