/*
 * Builds a UserIdController by hand, without a running server, and checks that a user list query
 * matching no records returns an empty page with a zero total. Reflection injects a UserIdManager
 * backed by an in-memory property store and a temporary directory.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.responses.MultipleUserIdRecordsResponseWithTotal;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;

class UserIdControllerTest {

    /**
     * Dynamic proxy whose every method returns the same answer, whatever the method or arguments;
     * a null answer makes every call return null.
     */
    private static <T> T proxy(Class<T> type, Object answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> answer));
    }

    /**
     * Reflection writes the private fields the controller otherwise gets by injection. The field
     * is looked up on UserIdController itself, so fields inherited from a superclass cannot be set
     * this way.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = UserIdController.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A user list whose filters match no record is an empty page, not an error. */
    @Test
    void filtersMatchingNoUserGiveAnEmptyPage() throws Exception {
        File dir = Files.createTempDirectory("userid").toFile();
        // The flow store proxy answers every call with null, and the last collaborator is null.
        // Only the property store and the file locations carry real state.
        UserIdManager userIdManager = new UserIdManager(new InMemoryPropNodeStore(), new FileLocationsImpl(dir, dir, dir),
                proxy(FlowStore.class, null), null);
        try {
            UserIdController controller = new UserIdController();
            set(controller, "userIdManager", userIdManager);
            set(controller, "uriInfo", proxy(UriInfo.class, UriBuilder.fromUri("http://localhost/")));

            // The store is empty, so no combination of filters can match a record; the zero offset
            // and limit still have to produce a page rather than an error.
            MultipleUserIdRecordsResponseWithTotal page = controller.getUsers(true, null, null, 0, 0);

            assertEquals(0, page.getRecordsAvailable());
            assertEquals(0, page.getRecords().size());
        } finally {
            // Closing in finally releases the manager even when an assertion fails; the temporary
            // directory is left in place.
            userIdManager.close();
        }
    }
}
