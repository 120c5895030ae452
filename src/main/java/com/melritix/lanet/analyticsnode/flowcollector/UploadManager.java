package com.melritix.lanet.analyticsnode.flowcollector;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Implementations must accept concurrent calls from several threads.
 */
@ThreadSafe
public interface UploadManager
{
    /**
     * Sets the upload URI.
     */
    void setUploadUri(URI uri);

    /**
     * Sets the upload credentials.
     */
    void setCredentials(UsernamePasswordCredentials credentials);

    void requestUploadAndDelete(File zipFile) throws IOException;

    /**
     * Stops accepting uploads and waits for the queued ones.
     */
    void close();
}
