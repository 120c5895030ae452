/*
 * Checks that ApplicationsManagerImpl.updateCustomApplication rejects a request without a name by
 * throwing InvalidRequestException.
 */
package com.melritix.lanet.server.core.applications;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.server.rest.requests.CustomApplicationRequest;

import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ApplicationsManagerImplTest {

    /** An update without a name is an invalid request, as it is for an add. */
    @Test
    void updateWithoutANameIsAnInvalidRequest() {
        // Both collaborators are proxies returning null from every method, so the exception must
        // come from the manager's own check of the request.
        ApplicationsManagerImpl manager = new ApplicationsManagerImpl(
                (CustomApplicationsManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {CustomApplicationsManager.class}, (proxy, method, args) -> null),
                (PortAssignmentsManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {PortAssignmentsManager.class}, (proxy, method, args) -> null));

        // A request built with the no-argument constructor has no name set.
        assertThrows(InvalidRequestException.class,
                () -> manager.updateCustomApplication(UUID.randomUUID(), new CustomApplicationRequest()));
    }
}
