/*
 * Checks how StartLevelResolver places bundle activators from the services each one needs and
 * provides. The first sids list given to an AutoBundleActivator is what it needs, and the second
 * is what its doStart registers. LOG_SID is instead imported straight into the container and
 * declared implicit, so no activator has to provide it. Each test adds activator classes, may
 * prune them with removeByDependee or removeByService, and then checks the number install returns
 * when called with 3.
 */
package com.melritix.lanet.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.BundleException;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class StartLevelResolverTest {

    /**
     * One shared StringBuffer to which each activator appends its letter on start, so its text
     * records the start order.
     */
    static final Sid<StringBuffer> LOG_SID = Sid.of(StringBuffer.class, "log");
    static final Sid<String> A_SID = Sid.of(String.class, "a");
    static final Sid<Supplier<String>> B_SID = Sid.of(Supplier.class, "b");
    static final Sid<String> MISSING_SID = Sid.of(String.class, "missing");

    public static class AActivator extends AutoBundleActivator {
        public AActivator() {
            // Needs only the log and provides A_SID, which doStart registers with the value "a".
            super(sids(LOG_SID), sids(A_SID));
        }

        @Override
        public void doStart(BundleContext context) throws Exception {
            get(LOG_SID).append("A ");
            register("a", A_SID);
        }

        @Override
        public void doStop(BundleContext context) {
        }
    }

    public static class BActivator extends AutoBundleActivator {
        public BActivator() {
            // Also needs A_SID, so B cannot start until A has registered "a".
            super(sids(LOG_SID, A_SID), sids(B_SID));
        }

        @Override
        public void doStart(BundleContext context) throws Exception {
            get(LOG_SID).append("B ");
            String a = get(A_SID);
            // The supplier captures the value read at start, so the exported "b" service later
            // yields "a+b".
            register(() -> a + "+b", B_SID);
        }

        @Override
        public void doStop(BundleContext context) {
        }
    }

    public static class NeedsMissingActivator extends AutoBundleActivator {
        public NeedsMissingActivator() {
            // Needs a service that no added activator provides and that is not declared implicit.
            super(sids(MISSING_SID), sids());
        }

        @Override
        public void doStart(BundleContext context) {
        }

        @Override
        public void doStop(BundleContext context) {
        }
    }

    public static class ExclusiveActivator extends AutoBundleActivator {
        public ExclusiveActivator() {
            super(sids(), sids());
        }

        /**
         * This activator needs and provides nothing, so this flag is the only thing that sets its
         * placement apart from A's.
         */
        @Override
        public boolean isRequestExclusiveStartLevel() {
            return true;
        }

        @Override
        public void doStart(BundleContext context) {
        }

        @Override
        public void doStop(BundleContext context) {
        }
    }

    @Test
    void bundlesStartAfterTheBundlesProvidingTheirDependees() throws Exception {
        StringBuffer log = new StringBuffer();
        ServiceContainer container = new ServiceContainer(2, 100, 100);
        container.importService(LOG_SID, log);

        StartLevelResolver resolver = new StartLevelResolver();
        // Without this, LOG_SID would be a dependee nobody provides, which is the case that makes
        // install throw in the next test.
        resolver.addImplicitService(LOG_SID);
        // B is added before A, so the "A B " log shows that start order follows dependencies
        // rather than the order of adding.
        resolver.add(BActivator.class);
        resolver.add(AActivator.class);

        // The values expected across these tests are 3 with no bundle left, 4 for A alone, and 5
        // for A with B or A with the exclusive bundle.
        assertEquals(5, resolver.install(container, 3));
        container.start();
        try {
            assertEquals("A B ", log.toString());
            assertEquals("a+b", container.exportService(Supplier.class, "b").get());
        } finally {
            // Stopping in finally keeps the container from running on after a failed assertion.
            container.stop();
        }
    }

    @Test
    void dependeeNobodyProvidesIsRejectedUnlessItsDependentsAreRemoved() throws Exception {
        StartLevelResolver resolver = new StartLevelResolver();
        resolver.addImplicitService(LOG_SID);
        resolver.add(AActivator.class);
        resolver.add(NeedsMissingActivator.class);

        // MISSING_SID has no provider and is not implicit, so the whole install is refused.
        assertThrows(BundleException.class, () -> resolver.install(new ServiceContainer(2, 100, 100), 3));

        // Dropping every bundle that needs MISSING_SID leaves A alone, which is expected to give
        // 4.
        resolver.removeByDependee(MISSING_SID);
        assertEquals(4, resolver.install(new ServiceContainer(2, 100, 100), 3));
    }

    @Test
    void removingADependeeAlsoRemovesBundlesNeedingTheRemovedServices() throws Exception {
        StartLevelResolver resolver = new StartLevelResolver();
        resolver.addImplicitService(LOG_SID);
        resolver.add(AActivator.class);
        resolver.add(BActivator.class);

        // Both A and B need LOG_SID, so both go. The expected 3 equals the number passed to
        // install.
        resolver.removeByDependee(LOG_SID);

        assertEquals(3, resolver.install(new ServiceContainer(2, 100, 100), 3));
    }

    @Test
    void removingAServiceRemovesItsProviderAndTheBundlesNeedingIt() throws Exception {
        StartLevelResolver resolver = new StartLevelResolver();
        resolver.addImplicitService(LOG_SID);
        resolver.add(AActivator.class);
        resolver.add(BActivator.class);
        resolver.add(ExclusiveActivator.class);

        // A provides A_SID and B needs it, so both go and only the exclusive bundle remains, which
        // is expected to give 4.
        resolver.removeByService(A_SID);

        assertEquals(4, resolver.install(new ServiceContainer(2, 100, 100), 3));
    }

    @Test
    void exclusiveBundleGetsALevelOfItsOwn() throws Exception {
        StartLevelResolver resolver = new StartLevelResolver();
        resolver.addImplicitService(LOG_SID);
        resolver.add(AActivator.class);
        resolver.add(ExclusiveActivator.class);

        // A and the exclusive bundle share no dependency, yet they are expected to give 5, the
        // same as A followed by its dependent B.
        assertEquals(5, resolver.install(new ServiceContainer(2, 100, 100), 3));
    }
}
