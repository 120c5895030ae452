/*
 * Runs each scheduled task on the shared executor, so executeTask and any callback it calls run on
 * a pool thread and not the caller's. scheduleTask returns at once.
 */
package com.melritix.lanet.server.telemetry.asyncsampled.taskmanager;

import com.melritix.commons.concurrent.ThreadManagement;

public class TelemetrySampleTaskManager {

    public <T> void scheduleTask(TelemetrySampleTask<T> sampleTask, TelemetrySampleTaskCallback<T> callback){
        ThreadManagement.getSharedExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                sampleTask.executeTask(callback);
            }
        });
    }
}
