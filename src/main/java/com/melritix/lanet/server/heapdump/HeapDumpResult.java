/*
 * An immutable, serializable record of one heap dump outcome: either a file on disk with its name,
 * absolute path, size and modification time, or a failure with a time and an exception. The two
 * static factories are the only way to build one, and the private constructor ensures that exactly
 * one of the two sides is filled.
 */
package com.melritix.lanet.server.heapdump;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class HeapDumpResult implements Serializable {

    private final String path;
    private final String fileName;
    private final long lastModifiedDate;
    /**
     * Boxed so that failed results can leave it null.
     */
    private final Long fileSize;
    private final Exception heapDumpException;

    private HeapDumpResult(final long lastModifiedDate,
                          final File heapDumpFile,
                          final Exception heapDumpException) {
        this.lastModifiedDate = lastModifiedDate;
        // A file takes precedence when both arguments are given, and the exception argument is
        // then dropped.
        if (heapDumpFile != null) {
            this.fileName = heapDumpFile.getName();
            this.path = heapDumpFile.getAbsolutePath();
            // The size is read once here, so the record does not change if the file later changes
            // or is deleted.
            this.fileSize = heapDumpFile.length();
            this.heapDumpException = null;
        } else if (heapDumpException != null) {
            this.fileName = null;
            this.path = null;
            this.fileSize = null;
            this.heapDumpException = heapDumpException;
        } else {
            throw new IllegalArgumentException("Either heapDumpFile or heapDumpException must be non-null");
        }
    }

    public static HeapDumpResult newHeapDumpResult(final File heapDumpFile) {
        ValidationUtils.checkNull(heapDumpFile);
        // The time comes from File.lastModified, so a file that does not exist gets 0 for both
        // time and size.
        return new HeapDumpResult(heapDumpFile.lastModified(), heapDumpFile, null);
    }

    public static HeapDumpResult newFailedHeapDumpResult(final long lastModifiedDate, final Exception heapDumpException) {
        ValidationUtils.checkNull(heapDumpException);
        return new HeapDumpResult(lastModifiedDate, null, heapDumpException);
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Boxes the primitive field, so the result is never null, even for failures.
     */
    public Long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public Exception getHeapDumpException() {
        return heapDumpException;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final HeapDumpResult that = (HeapDumpResult) o;
        // Exception compares by identity, so two failures with the same message but different
        // exception objects are unequal.
        return Objects.equals(path, that.path) &&
                Objects.equals(fileName, that.fileName) &&
                Objects.equals(lastModifiedDate, that.lastModifiedDate) &&
                Objects.equals(fileSize, that.fileSize) &&
                Objects.equals(heapDumpException, that.heapDumpException);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, fileName, lastModifiedDate, fileSize, heapDumpException);
    }

    @Override
    public String toString() {
        return "HeapDumpResult{" +
                "path='" + path + '\'' +
                ", fileName='" + fileName + '\'' +
                ", lastModifiedDate=" + lastModifiedDate +
                ", fileSize=" + fileSize +
                ", heapDumpException=" + heapDumpException +
                '}';
    }
}
