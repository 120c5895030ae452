/*
 * Checks that cleaning old layout files keeps a user's layout when the user name contains a dot,
 * and deletes the layout of a name the user manager does not know. Layout files are named after
 * the user with an .xml suffix.
 */
package com.melritix.lanet.server.core.topology;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.server.core.user.UserManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemTopologyLayoutWriterImplTest {

    @Test
    void cleanKeepsLayoutOfUserWithDotInName(@TempDir Path dir) throws Exception {
        // hasUser is true only for "john.doe", and every other method gets null.
        UserManager userManager = (UserManager) Proxy.newProxyInstance(UserManager.class.getClassLoader(), new Class<?>[] {UserManager.class},
                (proxy, method, args) -> "hasUser".equals(method.getName()) ? "john.doe".equals(args[0]) : null);
        // The dot inside the name means the user has to be taken as everything before the final
        // .xml, since cutting at the first dot would give a name that hasUser rejects.
        File live = Files.createFile(dir.resolve("john.doe.xml")).toFile();
        File departed = Files.createFile(dir.resolve("gone.xml")).toFile();

        // A separate backup directory is given so cleaning does not write into the layout
        // directory being checked.
        new SystemTopologyLayoutWriterImpl(userManager, dir.toFile(), dir.resolve("backup").toFile()).cleanOldLayoutFiles();

        assertTrue(live.exists());
        assertFalse(departed.exists());
    }
}
