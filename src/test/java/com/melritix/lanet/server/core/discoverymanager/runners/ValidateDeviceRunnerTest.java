/*
 * Runs the device validation runner over one task that records the thread it ran on. It passes a
 * listener with empty callbacks, a random request id and a fresh flag. The test then waits up to
 * five seconds for the recorded thread to end and checks that it is no longer alive.
 */
package com.melritix.lanet.server.core.discoverymanager.runners;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryManagerProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.server.core.discoverymanager.runners.task.ProcessTask;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ValidateDeviceRunnerTest {

    /** The runner's worker threads end once a normal run has returned. */
    @Test
    void workerThreadEndsAfterRun() throws Exception {
        final AtomicReference<Thread> worker = new AtomicReference<>();
        final ProcessTask<DeviceModel> task = new ProcessTask<DeviceModel>() {
            @Override
            public DeviceModel call() {
                worker.set(Thread.currentThread());
                return null;
            }

            @Override
            public void cancel() {
            }

            @Override
            public DeviceModel getDeviceModel() {
                return null;
            }
        };
        // Both callbacks do nothing, since only the worker thread's lifetime is checked.
        final DeviceDiscoveryManagerProcessListener listener = new DeviceDiscoveryManagerProcessListener() {
            @Override
            public void deviceStartEvent(UUID requestId, DeviceStartDiscoveryEvent event) {
            }

            @Override
            public void deviceEndEvent(UUID requestId, DeviceStartDiscoveryEvent event) {
            }
        };

        // The AtomicBoolean starts false, and the single task is the only work given to the
        // runner.
        new ValidateDeviceRunner(UUID.randomUUID(), Collections.singletonList(task), new AtomicBoolean(), listener).call();

        // Bounding the join at 5000 ms makes a worker that never ends fail the test instead of
        // hanging it. A task run on the calling thread would also fail, because that thread is
        // still alive.
        worker.get().join(5000);
        assertFalse(worker.get().isAlive());
    }
}
