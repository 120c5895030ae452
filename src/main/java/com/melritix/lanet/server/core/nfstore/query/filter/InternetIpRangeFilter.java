/*
 * Accepts flow records whose addresses fall outside both the site set and the private set. The
 * match type decides which addresses are read and how they combine: one side only, either side, or
 * both sides. A missing address counts as inside the sets.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.domain.ip.IpAddressSet;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;

import net.jcip.annotations.Immutable;

@Immutable
public class InternetIpRangeFilter implements Filter {

  private final IpAddressSet siteIpRangeSet;
  private final IpAddressSet privateIpRangeSet;
  private final SourceDestinationMatchType sourceDestinationMatchType;

  public InternetIpRangeFilter(IpAddressSet siteIpRangeSet, IpAddressSet privateIpRangeSet,
                               SourceDestinationMatchType sourceDestinationMatchType) {
    ValidationUtils.checkNull(siteIpRangeSet);
    ValidationUtils.checkNull(privateIpRangeSet);
    ValidationUtils.checkNull(sourceDestinationMatchType);

    this.siteIpRangeSet = siteIpRangeSet;
    this.privateIpRangeSet = privateIpRangeSet;
    this.sourceDestinationMatchType = sourceDestinationMatchType;
  }

  @Override
  public boolean accept(FlexDataRecord flexDataRecord) {
    IpAddress srcIpAddress = null;
    IpAddress dstIpAddress = null;
    // The either-side and single-side types share accept(src, dst); for a single side, the unread
    // address stays null and counts as inside. A match type outside the four leaves both null, so
    // the record is rejected.
    if (SourceDestinationMatchType.SOURCE_OR_DESTINATION.equals(sourceDestinationMatchType)) {
      srcIpAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(flexDataRecord);
      dstIpAddress = NetFlowEntryBusinessLogic.getDstIpAddress(flexDataRecord);
    }
    else if (SourceDestinationMatchType.SOURCE_AND_DESTINATION.equals(sourceDestinationMatchType)) {
      srcIpAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(flexDataRecord);
      dstIpAddress = NetFlowEntryBusinessLogic.getDstIpAddress(flexDataRecord);
      return acceptBoth(srcIpAddress, dstIpAddress);
    }
    else if (SourceDestinationMatchType.SOURCE.equals(sourceDestinationMatchType)) {
      srcIpAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(flexDataRecord);
    }
    else if (SourceDestinationMatchType.DESTINATION.equals(sourceDestinationMatchType)) {
      dstIpAddress = NetFlowEntryBusinessLogic.getDstIpAddress(flexDataRecord);
    }
    return accept(srcIpAddress, dstIpAddress);
  }

  /**
   * Rejects only when each side is null or inside one of the sets. Example: a source in the
   * private set with a destination in neither set is accepted, because the inner check fails on
   * the destination.
   */
  private boolean accept(IpAddress srcIpAddress, IpAddress dstIpAddress) {
    if (srcIpAddress == null || isContains(siteIpRangeSet, srcIpAddress) || isContains(
            privateIpRangeSet,
            srcIpAddress)) {
      if (dstIpAddress == null || isContains(siteIpRangeSet, dstIpAddress) || isContains(privateIpRangeSet,
              dstIpAddress)) {
        return false;
      }
    }
    return true;
  }

  private boolean acceptBoth(IpAddress srcIpAddress, IpAddress dstIpAddress) {
    // Both addresses must be present and outside both sets; a single null address rejects the
    // record.
    if ((srcIpAddress != null && !isContains(siteIpRangeSet, srcIpAddress) && !isContains(
            privateIpRangeSet,
            srcIpAddress)) && (dstIpAddress != null && !isContains(siteIpRangeSet, dstIpAddress)
            && !isContains(privateIpRangeSet, dstIpAddress))) {
      return true;
    }
    return false;
  }

  private boolean isContains(IpAddressSet ipAddressSet, IpAddress ipAddress) {
    // An empty set short-circuits to false without calling contains.
    if (ipAddressSet.isEmpty()) {
      return false;
    }
    return ipAddressSet.contains(ipAddress);
  }

  @Override
  public void setCountryLookup(CountryLookup countryLookup) {
    // unused
  }

  @Override
  public boolean isValid() {
    return true;
  }
}
