/*
 * Combines Checksum with a public clone returning this interface type.
 */
package com.melritix.commons.checksum;

import java.util.zip.Checksum;

public interface CloneableChecksum extends Checksum, Cloneable
    {
    CloneableChecksum clone();
    }
