/*
 * Abstract base for an application identity made of four strings: short and long application
 * names, and short and long family names. All four are set once in the constructor. Equality and
 * hashing use all four, so two objects match only when every name matches and both have the same
 * concrete class.
 */
package com.melritix.lanet.server.viptela.dpi;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

public abstract class ViptelaAppDpiApplication implements Serializable
{
  /**
   * Both constants hold the same text, unknown; nothing in this class uses them.
   */
  public static final String UNKNOWN_APP        = "unknown";
  public static final String UNKNOWN_APP_FAMILY = "unknown";

  protected final String application;
  protected final String family;
  protected final String applicationLongName;
  protected final String familyLongName;

  public ViptelaAppDpiApplication(String application, String family, String applicationLongName, String familyLongName)
  {
    // All four names pass through ValidationUtils.checkAllNull before they are stored.
    ValidationUtils.checkAllNull(application, family, applicationLongName, familyLongName);

    this.application = application;
    this.family = family;
    this.applicationLongName = applicationLongName;
    this.familyLongName = familyLongName;
  }

  public String getApplication()
  {
    return application;
  }

  public String getFamily()
  {
    return family;
  }

  public String getApplicationLongName()
  {
    return applicationLongName;
  }

  public String getFamilyLongName()
  {
    return familyLongName;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // This uses getClass rather than instanceof, so an instance never equals one of another class
    // even when the four names match. That keeps equals symmetric when a subclass adds fields.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    ViptelaAppDpiApplication that = (ViptelaAppDpiApplication) o;
    return Objects.equals(application, that.application) &&
            Objects.equals(family, that.family) &&
            Objects.equals(applicationLongName, that.applicationLongName) &&
            Objects.equals(familyLongName, that.familyLongName);
  }

  @Override
  public int hashCode()
  {
    // Uses the same four fields as equals, so equal objects hash alike.
    return Objects.hash(application, family, applicationLongName, familyLongName);
  }

  @Override
  public String toString()
  {
    return "ViptelaAppDpiApplication{" +
            "application='" + application + '\'' +
            ", family='" + family + '\'' +
            ", applicationLongName='" + applicationLongName + '\'' +
            ", familyLongName='" + familyLongName + '\'' +
            '}';
  }
}
