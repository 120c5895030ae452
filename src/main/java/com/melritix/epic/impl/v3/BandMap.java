/*
 * Keeps a two-way registry between bands and their BandIdentity objects, looked up by id or by
 * band, and hands out new ids from a counter. Both add methods check for duplicates before
 * inserting anything, so a rejected add leaves both maps unchanged. Both add methods also keep
 * nextBandId above every registered id. copy() gives a registry with its own maps holding the same
 * identities and the same counter.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.ex.ObjectExistsException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class BandMap<B> {

  private final Map<Integer, BandIdentity<B>> bandIdBandIdentityMap = new ConcurrentHashMap<>();
  private final Map<B, BandIdentity<B>> bandBandIdentityMap = new ConcurrentHashMap<>();

  /**
   * Next id to assign. It starts at 0 and is kept greater than any id in the maps.
   */
  private int nextBandId;

  public BandMap() {
  }

  private BandMap(BandMap<B> bandMap) {
    bandIdBandIdentityMap.putAll(bandMap.bandIdBandIdentityMap);
    bandBandIdentityMap.putAll(bandMap.bandBandIdentityMap);
    nextBandId = bandMap.nextBandId;
  }

  public BandMap<B> copy() {
    return new BandMap<>(this);
  }

  public BandIdentity<B> addBandIdentity(B band) throws ObjectExistsException {
    if (band == null) {
      throw new IllegalArgumentException("band is null");
    }
    if (bandBandIdentityMap.containsKey(band)) {
      throw new ObjectExistsException("band already exists: " + band);
    }
    // Post-increment, so the first band registered gets id 0.
    int bandId = nextBandId++;
    BandIdentity<B> bandIdentity = new BandIdentity<>(bandId, band);
    bandIdBandIdentityMap.put(bandId, bandIdentity);
    bandBandIdentityMap.put(band, bandIdentity);
    return bandIdentity;
  }

  /**
   * Registers an identity that already carries its id, checking the id and then the band for
   * duplicates.
   */
  public void addBandIdentity(BandIdentity<B> bandIdentity) throws ObjectExistsException {
    if (bandIdentity == null) {
      throw new IllegalArgumentException("bandIdentity is null");
    }
    Integer bandId = bandIdentity.getBandId();
    if (bandIdBandIdentityMap.containsKey(bandId)) {
      throw new ObjectExistsException("band id already exists: " + bandId);
    }
    B band = bandIdentity.getBand();
    if (bandBandIdentityMap.containsKey(band)) {
      throw new ObjectExistsException("band already exists: " + band);
    }
    // Moves the counter past the added id. For example, with nextBandId 3, adding id 7 sets it to
    // 8, while adding id 1 leaves it at 3.
    if (nextBandId <= bandId) {
      nextBandId = bandId + 1;
    }
    bandIdBandIdentityMap.put(bandId, bandIdentity);
    bandBandIdentityMap.put(band, bandIdentity);
  }

  public BandIdentity<B> getBandIdentity(B band) {
    if (band == null) {
      throw new IllegalArgumentException("band is null");
    }
    // Returns null when the band is not registered.
    return bandBandIdentityMap.get(band);
  }

  public BandIdentity<B> getBandIdentity(Integer bandId) {
    return bandIdBandIdentityMap.get(bandId);
  }

  public boolean containsEntry(Integer bandId) {
    return bandIdBandIdentityMap.containsKey(bandId);
  }

}
