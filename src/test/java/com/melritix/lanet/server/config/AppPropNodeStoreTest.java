package com.melritix.lanet.server.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.lanet.server.machinekey.MachineKey;
import com.melritix.lanet.server.machinekey.MachineKeyInfo;

import java.io.File;
import java.nio.file.Path;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppPropNodeStoreTest {

    @TempDir
    Path dataDir;

    /**
     * The server opens its configuration with a "backup" folder under its data directory, which a
     * new install does not have until the first weekly backup.
     */
    @Test
    void existingConfigurationIsBackedUpIntoANewBackupFolder() throws Exception {
        MachineKey machineKey = new MachineKey(new MachineKeyInfo(0,
                ByteBufferUtils.randomImmutableByteBuffer(new SecureRandom(), MachineKey.MACHINE_KEY_LENGTH_BYTES)));
        File configFile = new File(dataDir.toFile(), "server.conf");
        AppPropNodeStore.writeBinaryFile(machineKey, AppPropNodeStore.readFile(machineKey, configFile, null), configFile);
        File backupDir = new File(dataDir.toFile(), "backup");

        new AppPropNodeStore(machineKey, configFile, null, backupDir).close();

        assertTrue(new File(backupDir, "server.conf.bak").isFile());
    }
}
