/*
 * Byte sink that can read back what was written to it, and report its length.
 */
package com.melritix.epic.impl.util;

import java.io.InputStream;
import java.io.OutputStream;

public interface Recorder {
    OutputStream getOutputStream();
    InputStream getInputStream();
    long length();
}
