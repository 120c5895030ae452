package com.melritix.lanet.server.core.tech.ipsla.query;

import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaReportQueryUtils;

/**
 * Common utils methods to deal with Data Records
 */
public class IpslaDataRecordParserUtils {

  private IpslaDataRecordParserUtils() {
    // static class private constructor
  }

  /**
   * Check if the given IPSLA code is an error one or not.
   * @param code IpslaCode
   * @return True if the code is an error code, otherwise false
   */
  public static boolean isErrorIpslaCode(int code) {
    // The raw code is mapped to IpslaErrorCode first; which codes count as errors is decided by
    // IpslaReportQueryUtils.
    IpslaErrorCode ec = IpslaErrorCode.getTypeByErrorCode(code);
    return IpslaReportQueryUtils.isErrorIpslaCode(ec);
  }

}
