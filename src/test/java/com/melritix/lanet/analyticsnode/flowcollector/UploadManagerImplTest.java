/*
 * Uses reflection to read UploadManagerImpl's private config field and call its private
 * makeWriteConfigTask with that value, then checks that running the returned task right after
 * construction throws nothing. The managers are closed in a finally block whether or not the check
 * passes.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.melritix.lanet.commons.node.NodeId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.UUID;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.jupiter.api.Test;

class UploadManagerImplTest {

    @Test
    void configWriteTaskRunsWithoutAStore() throws Exception {
        HttpClientManager httpClientManager = new HttpClientManager();
        UploadManagerImpl manager = new UploadManagerImpl(httpClientManager, new NodeId(UUID.randomUUID()),
                new URI("https://upload.example.com/upload"), new UsernamePasswordCredentials("user", "password"));
        try {
            Field config = UploadManagerImpl.class.getDeclaredField("config");
            config.setAccessible(true);
            // The parameter type is taken from the config field's declared type, so the lookup
            // follows whatever type that field has.
            Method makeWriteConfigTask = UploadManagerImpl.class.getDeclaredMethod("makeWriteConfigTask", config.getType());
            makeWriteConfigTask.setAccessible(true);
            // Passes the manager's own current config object.
            Runnable writeConfigTask = (Runnable) makeWriteConfigTask.invoke(manager, config.get(manager));

            assertDoesNotThrow(writeConfigTask::run);
        } finally {
            // The upload manager is closed before the HTTP client manager it was built with.
            manager.close();
            httpClientManager.close();
        }
    }
}
