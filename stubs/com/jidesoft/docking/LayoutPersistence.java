// Part of the JIDE Docking Framework stand-in (commercial, not served by Maven Central), the type of getLayoutPersistence():
// where a docking layout is kept (a directory and profile key, or the Java preferences).
package com.jidesoft.docking;

public interface LayoutPersistence {

    void setLayoutDirectory(String directory);

    void setProfileKey(String profileKey);

    void setUsePref(boolean usePref);
}
