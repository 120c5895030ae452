/*
 * Serializable carrier with final fields for a file name, its content bytes and a last-modified
 * timestamp. The two shorter constructors delegate to the full one with an empty byte array, and
 * the one-argument form also uses a timestamp of 0.
 */
package com.melritix.lanet.commons.remote.dto.gno;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class GnoImageDto implements Serializable {

    private final byte[] byteArray;
    private final String fileName;
    private final long lastModifiedDate;

    public GnoImageDto(String fileName) {
        this(fileName, new byte[0], 0L);
    }

    public GnoImageDto(String fileName, long lastModifiedDate) {
        this(fileName, new byte[0], lastModifiedDate);
    }

    public GnoImageDto(String fileName, byte[] byteArray, long lastModifiedDate) {
        // Every constructor path ends here, so the null and negative checks apply to all
        // instances; the byte array is stored and later returned without being copied.
        ValidationUtils.checkNull(fileName);
        ValidationUtils.checkNull(byteArray);
        ValidationUtils.checkNegative(lastModifiedDate);
        this.byteArray = byteArray;
        this.fileName = fileName;
        this.lastModifiedDate = lastModifiedDate;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    public String getFileName() {
        return fileName;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }
}
