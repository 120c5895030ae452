/*
 * Contract for writing a PropNode tree to a byte stream and reading one back.
 */
package com.melritix.commons.propnode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface PropNodeSerializer {
    void write(OutputStream out, PropNode root) throws IOException;
    PropNode read(InputStream in) throws IOException;
}
