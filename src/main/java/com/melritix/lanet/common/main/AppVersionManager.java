/*
 * Exposes the application version as display text and parsed release.
 */
package com.melritix.lanet.common.main;

import com.melritix.lanet.commons.core.main.ReleaseVersion;

public interface AppVersionManager {
    String getVersionString();
    ReleaseVersion getReleaseVersion();
}
