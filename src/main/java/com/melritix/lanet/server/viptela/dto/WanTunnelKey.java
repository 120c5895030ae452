/*
 * Key for a WAN tunnel between a source and a destination site, with the service provider at each
 * end. Equality and hashing use all four strings, so instances can serve as map keys.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public class WanTunnelKey {

  private final String srcSite;
  private final String dstSite;
  private final String srcServiceProvider;
  private final String dstServiceProvider;

  /**
   * Each of the four strings is checked on its own with checkEmptyString before any field is
   * assigned.
   */
  public WanTunnelKey(String srcSite, String dstSite, String srcServiceProvider, String dstServiceProvider) {
    ValidationUtils.checkEmptyString(srcSite);
    ValidationUtils.checkEmptyString(dstSite);
    ValidationUtils.checkEmptyString(srcServiceProvider);
    ValidationUtils.checkEmptyString(dstServiceProvider);
    this.srcSite = srcSite;
    this.dstSite = dstSite;
    this.srcServiceProvider = srcServiceProvider;
    this.dstServiceProvider = dstServiceProvider;
  }

  public String getSrcSite() {
    return srcSite;
  }

  public String getDstSite() {
    return dstSite;
  }

  public String getSrcServiceProvider() {
    return srcServiceProvider;
  }

  public String getDstServiceProvider() {
    return dstServiceProvider;
  }

  /**
   * Direction matters: key (A, B, p1, p2) does not equal (B, A, p2, p1), even though both describe
   * the same pair of sites.
   */
  @Override
  public boolean equals(Object o) {
    if ( this == o ) return true;
    if ( o == null || getClass() != o.getClass() ) return false;
    WanTunnelKey that = (WanTunnelKey) o;
    return Objects.equals( srcSite, that.srcSite ) &&
           Objects.equals( dstSite, that.dstSite ) &&
           Objects.equals( srcServiceProvider, that.srcServiceProvider ) &&
           Objects.equals( dstServiceProvider, that.dstServiceProvider );
  }

  /**
   * Hashes the same four fields, in the same order, that equals compares, so equal keys always
   * land in the same bucket.
   */
  @Override
  public int hashCode() {
    return Objects.hash( srcSite, dstSite, srcServiceProvider, dstServiceProvider );
  }
}
