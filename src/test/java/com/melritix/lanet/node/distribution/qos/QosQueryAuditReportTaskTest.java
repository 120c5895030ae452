/*
 * Checks that QosQueryAuditReportTask returns a result marked cancelled from call() when its
 * cancel flag is already set. Every collaborator is a proxy that returns null, the item list is
 * empty, and the time range runs from 0 to 1000.
 */
package com.melritix.lanet.node.distribution.qos;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class QosQueryAuditReportTaskTest {

    /**
     * A stub whose every method returns null.
     */
    private static <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }

    @Test
    void taskCancelledBeforeItRunsReturnsCancelledData() throws Exception {
        // The last argument, an AtomicBoolean already true, is the flag set before call(). The
        // test passes only if the result's isCancelled is true, whatever the null-returning stubs
        // would give.
        QosQueryAuditReportTask task = new QosQueryAuditReportTask(stub(FlowStore.class), "QoS Audit", Collections.emptyList(), 0L, 1000L,
                stub(HistoricalDeviceInfoService.class), stub(ConfigModelCache.class), stub(SdfConfigManager.class),
                stub(SnmpStoreSchemaVersionManager.class), new AtomicBoolean(true));

        assertTrue(task.call().isCancelled());
    }
}
