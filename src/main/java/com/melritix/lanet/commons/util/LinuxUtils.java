package com.melritix.lanet.commons.util;

import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.commons.ova.OvaUtils;

import java.io.File;

public class LinuxUtils {

    /**
     * Sets the system preferences root to a directory that depends on where the application runs.
     */
    public static void setSystemPreferencesRoot() {
        File appDir = FileUtils.getWorkDir();
        String path;

        // The appliance check comes first, so it wins even when the work directory is named
        // SDFClient.
        if (OvaUtils.isInOva()) {
            path = "/data/livenx/common";
        } else if (appDir.getName().equals("SDFClient")) {
            path = appDir.getAbsolutePath();
        } else {
            path = "/var/LiveAction/common";
        }

        // This is a JVM-wide system property, so it affects every later user of system preferences
        // in the process.
        System.setProperty("java.util.prefs.systemRoot", path);
    }

}
