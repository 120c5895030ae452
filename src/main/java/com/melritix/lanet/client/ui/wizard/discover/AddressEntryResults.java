package com.melritix.lanet.client.ui.wizard.discover;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Represents the results of Address Entry Panels. It contains information about the site/ip/port combinations selected
 * for discovery (collected from one single address entry panel). And it it contains likely network address errors, such
 * as overlapping address ranges, or address ranges where the first IP is higher than the last IP.
 */
@Immutable
public class AddressEntryResults {
    /**
     * Both lists are copies of the constructor arguments, so later changes to the caller's lists
     * do not reach this object.
     */
    private final List<SiteIpRangesResource> siteIpRangesBeDiscovered = new ArrayList<>();
    private final List<String> addressErrors = new ArrayList<>();

    /**
     * @param ipRangesToBeDiscovered List of Ranges of IPs that should be submitted for discovery
     * @param addressErrors          List of address errors to be displayed
     */
    public AddressEntryResults(List<SiteIpRangesResource> ipRangesToBeDiscovered, List<String> addressErrors) {
        ValidationUtils.checkNull(ipRangesToBeDiscovered);
        ValidationUtils.checkNull(addressErrors);

        this.siteIpRangesBeDiscovered.addAll(ipRangesToBeDiscovered);
        this.addressErrors.addAll(addressErrors);
    }

    /**
     * @return the list of ranges of IPs that should be submitted for discovery
     */
    public List<SiteIpRangesResource> getSiteIpRangesToBeDiscovered() {
        // Returns the internal list, not a copy.
        return this.siteIpRangesBeDiscovered;
    }

    /**
     * @return the list of errors describing errors in the address entry panel.
     */
    public List<String> getAddressErrors() {
        return this.addressErrors;
    }
}
