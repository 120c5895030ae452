/*
 * Adds an integer appId to the four inherited application and family names. Equality checks the
 * exact class first, then the inherited names through super.equals, then appId. The hash mixes the
 * parent hash with appId, so two instances with the same names but different ids are not equal.
 */
package com.melritix.lanet.server.viptela.dpi;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ViptelaAppDpiSupportedApplication extends ViptelaAppDpiApplication
{
  private final int appId;

  public ViptelaAppDpiSupportedApplication(String application, String family, String applicationLongName, String familyLongName, int appId)
  {
    super(application, family, applicationLongName, familyLongName);
    this.appId = appId;
  }

  public int getAppId()
  {
    return appId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    if (!super.equals(o))
    {
      return false;
    }

    ViptelaAppDpiSupportedApplication that = (ViptelaAppDpiSupportedApplication) o;
    // Objects.equals boxes the int appId values; for an int this is a plain value comparison.
    return Objects.equals(appId, that.appId);
  }

  @Override
  public int hashCode()
  {
    // Combines the parent hash with appId, which matches the fields that equals compares.
    return Objects.hash(super.hashCode(), appId);
  }

  @Override
  public String toString()
  {
    // Prints appId first, ahead of the inherited names.
    return "ViptelaAppDpiSupportedApplication{" +
            "appId=" + appId +
            ", application='" + application + '\'' +
            ", family='" + family + '\'' +
            ", applicationLongName='" + applicationLongName + '\'' +
            ", familyLongName='" + familyLongName + '\'' +
            '}';
  }
}
