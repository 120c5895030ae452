/*
 * Builds a StartLevelResolver from two private lists in NodeServices: imported service sids become
 * implicit services, and auto bundle activator classes become bundles. It installs them into a
 * ServiceContainer from start level 3 and checks that the next start level is no higher than 100.
 */
package com.melritix.lanet.node.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.service.Sid;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.common.service.ServiceContainer;
import com.melritix.lanet.common.service.StartLevelResolver;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Every service a node bundle depends on is imported by NodeServices or registered by another of
 * its bundles, without cycles, so each bundle gets a start level the container reaches.
 */
class NodeServicesTest {

    private static final int FIRST_BUNDLE_START_LEVEL = 3;
    private static final int TARGET_START_LEVEL = 100;

    @Test
    void everyNodeBundleGetsAStartLevelBelowTheTarget() throws Exception {
        final StartLevelResolver resolver = resolverWithNodeBundles();

        // install returns the start level after the last bundle it placed; the assert lets that
        // value equal TARGET_START_LEVEL but not go above it.
        final int nextStartLevel = resolver.install(new ServiceContainer(2, TARGET_START_LEVEL, TARGET_START_LEVEL), FIRST_BUNDLE_START_LEVEL);

        assertTrue(nextStartLevel <= TARGET_START_LEVEL, "bundles would start above the target level: " + nextStartLevel);
    }

    @SuppressWarnings("unchecked")
    private static StartLevelResolver resolverWithNodeBundles() throws Exception {
        final StartLevelResolver resolver = new StartLevelResolver();
        // The imported sids are registered before any activator is added, as services that no
        // bundle in the list provides.
        for (Sid<?> sid : (List<Sid<?>>) invokeStatic("getImportedServiceSids")) {
            resolver.addImplicitService(sid);
        }
        // Each activator class is added as one bundle; the resolver orders them from the services
        // they depend on.
        for (Class<? extends AutoBundleActivator> activator : (List<Class<? extends AutoBundleActivator>>) invokeStatic("getAutoBundles")) {
            resolver.add(activator);
        }
        return resolver;
    }

    /**
     * Looks up a no-argument private static method by name; invoke gets a null target because the
     * method is static.
     */
    private static Object invokeStatic(String methodName) throws Exception {
        final Method method = NodeServices.class.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(null);
    }
}
