/*
 * Keeps the last config model saved for each device so it can be restored later. Each model is
 * written to a file named by the device serial under an autosave directory, and an XML index
 * records which serials have a file and the username that saved it. The index is read once in the
 * constructor into an in-memory map, and each save or remove rewrites the whole index from that
 * map. Every public method synchronizes on the instance, so the map, the index file and the model
 * files change together.
 */
package com.melritix.lanet.server.core.deviceconfig.manager;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.ConfigModelPersistence;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class AutosaveManager {

    /**
     * File(parent, child) resolves the child against the parent even with a leading slash, so this
     * stays under the app data dir.
     */
    private static final String AUTOSAVE_PATH = "/autosave/";

    private static final String INDEX_FILENAME = "index.xml";

    private static final String ROOT_NODE_NAME = "autosave";

    private final File storageDir;

    @GuardedBy("this")
    private final IndexFile indexFile;

    @GuardedBy("this")
    private final PropNodeStore indexStore;

    public AutosaveManager(FileLocations fileLocations) throws IOException {
        if (fileLocations == null)
            throw new IllegalArgumentException("fileLocations is null");

        // Store errors on open or read are wrapped as IOException, so a constructor failure
        // reaches callers as a single checked type.
        try {
            storageDir = new File(fileLocations.getAppDataDir(), AUTOSAVE_PATH);
            // The return value of mkdirs is not checked, so an already existing directory passes
            // without error.
            storageDir.mkdirs();

            indexStore = new XmlFilePropNodeStore(new File(storageDir, INDEX_FILENAME), ROOT_NODE_NAME);
            indexFile = readIndexFile(indexStore);
        } catch (PropNodeStoreException pnse) {
            throw new IOException("failed to read index", pnse);
        }
    }

    public synchronized void saveRestoreInfo(DeviceSerial serial, String username, ConfigModel config) throws IOException {
        try {
            // The model file is written before the index is touched, so if writing the model
            // throws, the index is left unchanged. A null serial fails here with a
            // NullPointerException.
            File configModelFile = new File(storageDir, serial.getSerialString());
            ConfigModelPersistence.writeConfigModel(configModelFile, config);
            // Replaces any earlier entry for the serial, so each device keeps one restore point,
            // recorded with the last user who saved it.
            indexFile.entries.put(serial, new RestoreInfo(serial, username));
            writeIndexFile();
        } catch (PropNodeStoreException pnse) {
            throw new IOException("failed to write config", pnse);
        }
    }

    public synchronized void removeRestoreInfo(DeviceSerial serial) throws IOException {
        try {
            File configModelFile = new File(storageDir, serial.getSerialString());
            // A missing model file is not an error; the index entry is still dropped and the index
            // rewritten.
            if (configModelFile.exists())
                configModelFile.delete();
            indexFile.entries.remove(serial);
            writeIndexFile();
        } catch (PropNodeStoreException pnse) {
            throw new IOException("failed to remove config", pnse);
        }
    }

    public synchronized List<RestoreInfo> getRestoreInfos() {
        // Returns a copy, so callers can iterate it without holding the lock. The RestoreInfo
        // objects inside are the same ones held in the map.
        return new ArrayList<>(indexFile.entries.values());
    }

    public synchronized ConfigModel getRestoreConfigModel(DeviceSerial serial) throws NoSuchObjectException, IOException {
        if (serial == null)
            throw new IllegalArgumentException("serial is null");

        // Whether a restore exists is decided by the index, not by the file on disk.
        RestoreInfo restoreInfo = indexFile.entries.get(serial);
        if (restoreInfo == null)
            throw new NoSuchObjectException("no restore available for device: " + serial);

        File configModelFile = new File(storageDir, serial.getSerialString());
        return ConfigModelPersistence.readConfigModel(configModelFile).getEntity();
    }

    /**
     * Clears the root and then adds one child per entry, named by the serial string and holding a
     * username property. This is the same layout readIndexFile parses, so a write followed by a
     * read gives back the same entries.
     */
    private synchronized void writeIndexFile() throws PropNodeStoreException {
        indexStore.perform(new PropNodeOp<Void>() {
            public Void perform(PropNode root) throws Exception {
                root.removeProperties();
                root.removeChildren();

                for (RestoreInfo restore : indexFile.entries.values()) {
                    PropNode deviceNode = root.addChild(restore.getDeviceSerial().getSerialString());
                    deviceNode.putString("username", restore.getUsername());
                }

                return null;
            }
        });
    }

    private static IndexFile readIndexFile(PropNodeStore store) throws PropNodeStoreException {
        if (store == null)
            throw new IllegalArgumentException("store is null");

        return store.perform(new PropNodeOp<IndexFile>() {
            public IndexFile perform(PropNode root) throws Exception {
                IndexFile indexFile = new IndexFile();
                // Each child node of the root is one device; its name becomes the DeviceSerial
                // key.
                for (PropNode deviceNode : root) {
                    DeviceSerial serial = new DeviceSerial(deviceNode.getName());
                    String username = deviceNode.getString("username");
                    indexFile.entries.put(serial, new RestoreInfo(serial, username));
                }
                return indexFile;
            }
        });
    }

    /**
     * Holds the in-memory index; equals and hashCode compare only the entries map.
     */
    private static class IndexFile {

        public Map<DeviceSerial, RestoreInfo> entries = new HashMap<>();

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof IndexFile))
                return false;

            return entries.equals(((IndexFile) obj).entries);
        }

        @Override
        public int hashCode() {
            return entries.hashCode();
        }
    }
}
