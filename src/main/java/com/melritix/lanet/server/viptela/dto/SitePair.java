/*
 * Unordered pair of site names. getSite1 and getSite2 return the sites in the order given, while
 * equals and hashCode use a sorted copy so that (a, b) and (b, a) are the same key.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class SitePair {
    private final String site1;
    private final String site2;
    private final String sortedSite1;
    private final String sortedSite2;

    public SitePair(String site1, String site2) {
        ValidationUtils.checkAllNull(site1, site2);
        this.site1 = site1;
        this.site2 = site2;
        // Puts the lexicographically larger name in sortedSite1. For new SitePair("b", "a") and
        // new SitePair("a", "b"), both end with sortedSite1 "b" and sortedSite2 "a". Equal names
        // take the else branch, which gives the same result either way.
        if (site1.compareTo(site2) > 0) {
            sortedSite1 = site1;
            sortedSite2 = site2;
        } else {
            sortedSite2 = site1;
            sortedSite1 = site2;
        }
    }

    public String getSite1() {
        return site1;
    }

    public String getSite2() {
        return site2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SitePair sitePair = (SitePair) o;
        return Objects.equals(sortedSite1, sitePair.sortedSite1) &&
                Objects.equals(sortedSite2, sitePair.sortedSite2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sortedSite1, sortedSite2);
    }
}
