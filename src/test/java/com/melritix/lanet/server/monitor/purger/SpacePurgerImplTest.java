/*
 * Runs the purger's purge task once and checks how much it asks one particular store to purge.
 * Each FlowStore and the InfluxManager is a dynamic proxy that answers only its purgeable size and
 * records every purgeOldest argument in a list. The data directory reports 10 GiB of usable space.
 * The task is read from a private field by reflection and run on the test thread, between
 * waitForStart and shutDownAndWait.
 */
package com.melritix.lanet.server.monitor.purger;

import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpacePurgerImplTest {

    /**
     * The leading 1024L keeps every product in long arithmetic, so multiples such as 20 * GIB,
     * which exceed the int range, do not overflow.
     */
    private static final long GIB = 1024L * 1024 * 1024;

    /**
     * Builds a proxy of the given interface that dispatches on method name. getPurgeableStoredSize
     * returns the fixed size, and purgeOldest appends its first argument to the caller's list.
     * hashCode and equals use identity, so each proxy is equal only to itself.
     */
    @SuppressWarnings("unchecked")
    private static <T> T store(Class<T> type, long purgeable, List<Long> purged) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getPurgeableStoredSize":
                    return purgeable;
                case "purgeOldest":
                    purged.add((Long) args[0]);
                    return null;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    // Any other call returns false for a boolean result, 0L for a long result and
                    // null for everything else.
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == long.class ? 0L : null;
            }
        });
    }

    @Test
    void alertStoreIsPurgedWhenLongTermAndInfluxCannotCoverTheShortfall() throws Exception {
        List<Long> ignored = new ArrayList<>();
        List<Long> alertPurged = new ArrayList<>();
        // Only getUsableSpace is overridden; the path itself is the real temporary directory.
        File dataDir = new File(System.getProperty("java.io.tmpdir")) {
            @Override
            public long getUsableSpace() {
                return 10 * GIB;
            }
        };
        // Answers getAppDataDir with the directory above and every other FileLocations call with
        // null.
        FileLocations fileLocations = (FileLocations) Proxy.newProxyInstance(FileLocations.class.getClassLoader(),
                new Class<?>[] {FileLocations.class}, (p, m, a) -> "getAppDataDir".equals(m.getName()) ? dataDir : null);
        // Any method whose return type is SampleBaseConfig gets a new default instance; all other
        // calls get null.
        SdfConfigManager configManager = (SdfConfigManager) Proxy.newProxyInstance(SdfConfigManager.class.getClassLoader(),
                new Class<?>[] {SdfConfigManager.class}, (p, m, a) -> m.getReturnType() == SampleBaseConfig.class ? new SampleBaseConfig() : null);
        AdvisoryForwarder advisoryForwarder = (AdvisoryForwarder) Proxy.newProxyInstance(AdvisoryForwarder.class.getClassLoader(),
                new Class<?>[] {AdvisoryForwarder.class}, (p, m, a) -> null);

        // 10 GiB to purge; long-term and Influx hold only 1 GiB each.
        SpacePurgerImpl purger = new SpacePurgerImpl(store(FlowStore.class, 0, ignored), store(FlowStore.class, 0, ignored),
                store(FlowStore.class, 20 * GIB, alertPurged), store(FlowStore.class, GIB, ignored),
                store(FlowStore.class, 0, ignored), store(InfluxManager.class, GIB, ignored), fileLocations,
                advisoryForwarder, configManager);
        purger.waitForStart();
        try {
            // The lookup is by exact field name, so renaming purgeTask makes this throw
            // NoSuchFieldException.
            Field purgeTask = SpacePurgerImpl.class.getDeclaredField("purgeTask");
            // Needed to read the field whatever its access modifier.
            purgeTask.setAccessible(true);
            ((Runnable) purgeTask.get(purger)).run();
        } finally {
            // Placed in finally so the purger is shut down even when the task throws.
            purger.shutDownAndWait();
        }

        // The single expected entry is the shortfall worked through: 10 GiB to free, less 1 GiB
        // from long-term and 1 GiB from Influx, leaves 8 GiB. The alert store holds 20 GiB, so it
        // can give all of it in one purgeOldest call.
        assertEquals(List.of(8 * GIB), alertPurged);
    }
}
