/*
 * Accepts a record when any of its configured extractors yields an address inside the range.
 * Equality and hashing cover both the range and the ordered extractor list.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.Arrays;
import java.util.List;

public class IpAddressRangeFilter implements Filter {

  private final IpAddressRange ipAddressRange;
  private final List<IpAddressFilterExtractor> ipAddressExtractor;

  public IpAddressRangeFilter(IpAddressRange addressRange, IpAddressFilterExtractor... extractor) {
    ValidationUtils.checkNull(addressRange);
    ValidationUtils.checkNull(extractor);
    this.ipAddressRange = addressRange;
    // The list is a fixed-size view of the varargs array; with no extractors, accept always
    // returns false.
    this.ipAddressExtractor = Arrays.asList(extractor);
  }

  public IpAddressRange getIpAddressRange() {
    return ipAddressRange;
  }

  @Override
  public boolean accept(FlexDataRecord flexDataRecord) {
    // Extractors are tried in order and the first address found in the range accepts; null
    // addresses are skipped.
    for (IpAddressFilterExtractor extractor : ipAddressExtractor) {
      IpAddress ipAddress = extractor.extract(flexDataRecord.getDataRecord());
      if (ipAddress != null && ipAddressRange.contains(ipAddress)) {
        return true;
      }
    }
    return false;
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
    if (o == null || getClass() != o.getClass()) return false;

    IpAddressRangeFilter that = (IpAddressRangeFilter) o;

    if (!ipAddressRange.equals(that.ipAddressRange)) return false;
    // The list comparison depends on order, so the same extractors given in a different order make
    // unequal filters; hashCode uses the same two fields to stay consistent.
    return ipAddressExtractor.equals(that.ipAddressExtractor);

  }

  @Override
  public int hashCode() {
    int result = ipAddressRange.hashCode();
    result = 31 * result + ipAddressExtractor.hashCode();
    return result;
  }
}
