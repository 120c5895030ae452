/*
 * Pairs each choice of address side and family with a DataRecord extractor, and extract simply
 * delegates to it.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;

public enum IpAddressFilterExtractor {

  SOURCE_IPV4_ADDRESS(DataRecordExtractors.SOURCE_IPV4_ADDRESS_COMBINED),
  DEST_IPV4_ADDRESS(DataRecordExtractors.DEST_IPV4_ADDRESS_COMBINED),
  SOURCE_IPV6_ADDRESS(DataRecordExtractors.SOURCE_IPV6_ADDRESS_COMBINED),
  DEST_IPV6_ADDRESS(DataRecordExtractors.DEST_IPV6_ADDRESS_COMBINED),
  SOURCE_IP_ADDRESS(DataRecordExtractors.SOURCE_IP_ADDRESS),
  DEST_IP_ADDRESS(DataRecordExtractors.DEST_IP_ADDRESS);

  private final Extractor<DataRecord, ? extends IpAddress> extractor;

  private IpAddressFilterExtractor(Extractor<DataRecord, ? extends IpAddress> extractor) {
    // A null extractor fails when the enum constants are initialised.
    ValidationUtils.checkNull(extractor);
    this.extractor = extractor;
  }

  public IpAddress extract(DataRecord dataRecord) {
    return extractor.extract(dataRecord);
  }
}
