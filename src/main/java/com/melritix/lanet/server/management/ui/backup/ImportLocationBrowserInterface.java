/*
 * Supplies an import location chosen by the user as a File.
 */
package com.melritix.lanet.server.management.ui.backup;

import java.io.File;

public interface ImportLocationBrowserInterface {
  File getImportLocation();
}
