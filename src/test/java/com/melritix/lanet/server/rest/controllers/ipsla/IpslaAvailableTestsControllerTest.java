/*
 * Builds IpslaAvailableTestsController without a server, setting its private fields by reflection
 * to proxies that each answer one named method. Its IP SLA report service returns a fixed set of
 * two tests on two devices. The user's device access allows only one of those devices, and listing
 * tests in a time range with no device serial must return only that device's test.
 */
package com.melritix.lanet.server.rest.controllers.ipsla;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.ipsla.reporting.SSPIpslaReportService;
import com.melritix.lanet.server.rest.responses.ipsla.IpslaTestInfoResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.SecurityContext;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;

class IpslaAvailableTestsControllerTest {

    /** Answers each named method with the given value, every other call with null. */
    private static <T> T answering(Class<T> type, String methodName, Object value) {
        // A proxy cannot return null for a primitive result, so boolean methods get false and
        // every other unmatched method gets null; passing a name such as none matches no method at
        // all.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals(methodName) ? value
                        : method.getReturnType() == boolean.class ? false : null));
    }

    /**
     * getDeclaredField only finds fields declared on IpslaAvailableTestsController itself, not
     * inherited ones.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = IpslaAvailableTestsController.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Without a deviceSerial parameter, tests of devices the user may not view are left out. */
    @Test
    void testsOfDevicesTheUserCannotViewAreNotListed() throws Exception {
        DeviceSerial viewable = new DeviceSerial("VIEW1");
        DeviceSerial hidden = new DeviceSerial("HIDE1");
        IpslaInfoDto tests = new IpslaInfoDto();
        // Tests with ids 1 and 2, both echo tests, are attached to the viewable and to the hidden
        // device.
        tests.addInfo(viewable, new IpslaInfoPair("1", IpSla.Type.ECHO));
        tests.addInfo(hidden, new IpslaInfoPair("2", IpSla.Type.ECHO));
        // Monitor-only access whose first device set holds just the viewable serial; the other
        // sets are empty, and the flags and default access settings are all false.
        UserDeviceAccess access = new UserDeviceAccess("molly", Role.MONITOR_ONLY, Collections.singleton(viewable),
                Collections.emptySet(), Collections.emptySet(), false, false, new UserDeviceAccess.DefaultAccessSettings(false, false, false));

        // The anonymous report service overrides getCurrentTestInfo to return the fixed tests
        // whatever range and dates are asked. Its client stream sender sits on a producer proxy
        // that answers every call with null or false.
        IpslaAvailableTestsController controller = new IpslaAvailableTestsController();
        set(controller, "remoteServerServices", answering(RemoteServerServices.class, "getIpslaReportService",
                new SSPIpslaReportService(null, new ClientStreamSender(answering(ProducerTemplate.class, "none", null), "none")) {
                    @Override
                    public IpslaInfoDto getCurrentTestInfo(ReportRange reportRange, Date start, Date end) {
                        return tests;
                    }
                }));
        set(controller, "userAccountManager", answering(UserAccountManager.class, "getUserDeviceAccess", access));
        set(controller, "historicalDeviceInfoService", answering(HistoricalDeviceInfoService.class, "none", null));
        set(controller, "configManager", answering(SdfConfigManager.class, "getDeviceSerials", Set.of(viewable, hidden)));
        // The principal's name matches the user in the access record. The security context answers
        // isSecure with true, getUserPrincipal with this principal, and every other call with
        // null.
        Principal molly = () -> "molly";
        SecurityContext securityContext = (SecurityContext) Proxy.newProxyInstance(SecurityContext.class.getClassLoader(),
                new Class<?>[]{SecurityContext.class}, (proxy, method, args) -> method.getName().equals("isSecure") ? true
                        : method.getName().equals("getUserPrincipal") ? molly : null);
        set(controller, "securityContext", securityContext);

        // 0 and 1000 are the start and end of the range, and the null third argument leaves the
        // device serial unset, which is the case under test.
        List<IpslaTestInfoResponse> listed = controller.getTestsInTimeRange(0L, 1000L, null).getDeviceSerialStringToResonseMap();

        // Both devices are in the config manager's serial set, so only the access check can have
        // dropped the hidden one.
        assertEquals(Collections.singletonList("VIEW1"), listed.stream().map(IpslaTestInfoResponse::getSerial).collect(Collectors.toList()));
    }
}
