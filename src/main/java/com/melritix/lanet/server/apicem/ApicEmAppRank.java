/*
 * Application rank levels, each with a numeric rank and a display label. CUSTOM and
 * CUSTOM_FAVORITE share rank 1 and the label "Custom", and every check compares rank numbers
 * rather than constants, so the two behave the same in every method.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

public enum  ApicEmAppRank implements Labeled, Serializable {
    CUSTOM(1, "Custom"),
    CUSTOM_FAVORITE(1, "Custom"),
    FAVORITE(10_000, "Favorite"),
    DEFAULT(65_535, "Default");

    private final String displayName;

    private int rank;

    ApicEmAppRank(int rank, String displayName) {
      this.rank = rank;
      this.displayName = displayName;
    }

    public int getRank() {
      return rank;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }

    /**
     * True for rank 1 or 10000, so CUSTOM counts as a favorite here just as CUSTOM_FAVORITE does.
     */
    public boolean isFavorite() {
        return this.rank == CUSTOM_FAVORITE.rank ||
                this.rank == FAVORITE.rank;
    }

    public boolean isCustom() {
        return this.rank == CUSTOM_FAVORITE.rank ||
                this.rank == CUSTOM.rank;
    }

    /**
     * Scans values() in declaration order and returns the first match, so rank 1 yields CUSTOM and
     * never CUSTOM_FAVORITE. An unknown rank such as 5 throws IllegalArgumentException.
     */
    public static ApicEmAppRank getApicEmAppRankFromRank(int rank) {
      for (ApicEmAppRank appRank: ApicEmAppRank.values()) {
        if (appRank.rank == rank) {
          return appRank;
        }
      }
      throw new IllegalArgumentException("No ApicEmAppRank with rank: " + rank);
    }
}
