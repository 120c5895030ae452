/*
 * Builds a scheduler whose services hand out an account manager that throws NoSuchUserException on
 * every call. It runs one query for a key whose user is missing and checks that the latch passed
 * in has reached zero. The scheduler is stopped in finally.
 */
package com.melritix.lanet.server.core.tech.ipsla.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.tech.ipsla.IpslaServices;
import com.melritix.lanet.server.core.tech.ipsla.dashboard.query.IpslaDashboardCache;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class IpslaDashboardSchedulerTest {

    /** A key whose user no longer exists releases the run's latch, so the next run can start. */
    @Test
    void unknownUserReleasesTheRun() throws Exception {
        UserAccountManager accounts = (UserAccountManager) Proxy.newProxyInstance(UserAccountManager.class.getClassLoader(),
                new Class<?>[]{UserAccountManager.class}, (proxy, method, args) -> {
                    throw new NoSuchUserException("gone");
                });
        // Every IpslaServices call returns that same throwing account manager.
        IpslaServices services = (IpslaServices) Proxy.newProxyInstance(IpslaServices.class.getClassLoader(),
                new Class<?>[]{IpslaServices.class}, (proxy, method, args) -> accounts);
        IpslaDashboardSSPKey key = new IpslaDashboardSSPKey(ReportRange.LAST_HOUR, "gone");
        IpslaDashboardScheduler scheduler = new IpslaDashboardScheduler(key, new IpslaDashboardCache(), services);
        try {
            CountDownLatch doneLatch = new CountDownLatch(1);
            scheduler.doQuery(key, doneLatch);
            // A count of 0 right after doQuery returns means the latch was counted down by then,
            // with no waiting involved.
            assertEquals(0, doneLatch.getCount());
        } finally {
            scheduler.stop();
        }
    }
}
