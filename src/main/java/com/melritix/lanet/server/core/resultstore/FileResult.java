/*
 * Pairs a BufferedResult with a list of files and a message; the buffered result is fixed at
 * construction while the list and message can be replaced later.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A file result job type.
 */
public class FileResult {
    private final BufferedResult bufferedResult;
    private List<File> fileList;
    private String message;

    /**
     * Creates a new file result with the specified buffered result.
     *
     * @param bufferedResult  Buffered result
     */
    public FileResult(BufferedResult bufferedResult) {
        // A null buffered result is rejected here, so getBufferedResult never returns null.
        ValidationUtils.checkNull(bufferedResult);

        this.bufferedResult = bufferedResult;
        // The list and message start empty, and the setters reject null, so neither getter ever
        // returns null.
        this.fileList = Collections.emptyList();
        this.message = "";
    }

    public BufferedResult getBufferedResult() {
        return bufferedResult;
    }

    public List<File> getFileList() {
        return fileList;
    }

    public void setFileList(List<File> fileList) {
        ValidationUtils.checkNull(fileList);
        this.fileList = CollectionUtils.toImmutableList(fileList);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        ValidationUtils.checkNull(message);
        this.message = message;
    }
}
