/*
 * Immutable cache value holding an application name and the time it was last set; equality,
 * hashing and the string form all use both fields.
 */
package com.melritix.lanet.node.services.manager;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Dynamic custom application cache value wrapper object.
 */
@Immutable
public final class DynamicCustomAppValue implements Serializable {

  private final String appName;
  /**
   * NodeDynamicCustomApplicationManager stores System.currentTimeMillis here and compares it with
   * its update delay before replacing a changed name.
   */
  private final long lastUpdatedTimeMillis;

  public DynamicCustomAppValue(final String appName, final long lastUpdatedTimeMillis) {
    ValidationUtils.checkNull(appName);
    this.appName = appName;
    this.lastUpdatedTimeMillis = lastUpdatedTimeMillis;
  }

  public String getAppName() {
    return appName;
  }

  public long getLastUpdatedTimeMillis() {
    return lastUpdatedTimeMillis;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DynamicCustomAppValue that = (DynamicCustomAppValue) o;

    if (lastUpdatedTimeMillis != that.lastUpdatedTimeMillis) {
      return false;
    }
    return appName.equals(that.appName);
  }

  @Override
  public int hashCode() {
    int result = appName.hashCode();
    // Folds the 64-bit time into an int by XOR of its high and low halves, then mixes it with the
    // name hash.
    result = 31 * result + (int) (lastUpdatedTimeMillis ^ (lastUpdatedTimeMillis >>> 32));
    return result;
  }

  @Override
  public String toString() {
    // For example, a name "web" set at 1000 prints as "web@1000".
    return appName + "@" + lastUpdatedTimeMillis;
  }
}
