/*
 * Matches records whose source or destination IP address is in the range, by delegating to an
 * IpAddressRangeFilter built with the source extractor then the destination extractor.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

public class IpSourceOrDestAddressRangeFilter implements Filter {

  private final IpAddressRangeFilter ipAddressRangeFilter;

  public IpSourceOrDestAddressRangeFilter(IpAddressRange addressRange) {
    ValidationUtils.checkNull(addressRange);
    ipAddressRangeFilter = new IpAddressRangeFilter(addressRange,
                                                    IpAddressFilterExtractor.SOURCE_IP_ADDRESS,
                                                    IpAddressFilterExtractor.DEST_IP_ADDRESS);
  }

  public IpAddressRange getIpAddressRange() {
    return ipAddressRangeFilter.getIpAddressRange();
  }

  @Override
  public boolean accept(FlexDataRecord flexDataRecord) {
    return ipAddressRangeFilter.accept(flexDataRecord);
  }

  @Override
  public void setCountryLookup(CountryLookup countryLookup) {
    // unused
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass check means an instance never equals a plain IpAddressRangeFilter, even one
    // with the same range and extractors.
    if (o == null || getClass() != o.getClass()) return false;

    IpSourceOrDestAddressRangeFilter that = (IpSourceOrDestAddressRangeFilter) o;

    // Equality and hashCode delegate to the wrapped filter, so two instances with equal ranges are
    // equal.
    return ipAddressRangeFilter.equals(that.ipAddressRangeFilter);

  }

  @Override
  public int hashCode() {
    return ipAddressRangeFilter.hashCode();
  }
}
