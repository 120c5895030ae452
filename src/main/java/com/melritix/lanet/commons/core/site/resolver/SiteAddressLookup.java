/*
 * Immutable result of a site lookup. It holds a required site name and an address range, which is
 * null when the site came from the internet fallback in resolveDestSite.
 */
package com.melritix.lanet.commons.core.site.resolver;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class SiteAddressLookup {
    private final String siteName;
    private final IpAddressRange addressRange;

    public SiteAddressLookup(String siteName, IpAddressRange addressRange) {
        //addressRange can be null for Internet site
        ValidationUtils.checkNull(siteName);
        this.siteName = siteName;
        this.addressRange = addressRange;
    }

    public String getSiteName() {
        return siteName;
    }

    public IpAddressRange getAddressRange() {
        return addressRange;
    }

    @Override
    public boolean equals(Object o) {
        // The class is final, so no getClass check is needed, and instanceof also returns false
        // for null.
        if (!(o instanceof SiteAddressLookup)) return false;

        SiteAddressLookup sal = (SiteAddressLookup) o;

        // Objects.equals lets two lookups with null ranges compare equal, which matches
        // Objects.hash in hashCode.
        return Objects.equals(siteName, sal.siteName)
                && Objects.equals(addressRange, sal.addressRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteName, addressRange);
    }

    @Override
    public String toString() {
        return "SiteAddressLookup[siteName=" + siteName + ",addressRange=" + addressRange + "]";
    }
}
