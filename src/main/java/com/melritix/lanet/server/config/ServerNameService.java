/*
 * Keeps the server name in memory and persists it under the "general" node of a property-node
 * config store. The constructor loads it once. Reads come only from the volatile field.
 * setServerName updates the field first and then queues a write on a single-thread persistence
 * executor, so callers never wait on the store. Each queued write stores whatever the field holds
 * when the task runs. A null or empty name removes the stored property instead of saving it.
 */
package com.melritix.lanet.server.config;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerNameService {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String GENERAL_ROOT_NODE = "general";
    private static final String SERVER_NAME_NODE = "serverName";

    private final PropNodeStore configStore;
    /**
     * Volatile because callers set it on their own threads while the persistence thread reads it.
     */
    private volatile String serverName;

    /**
     * Store writes run on this executor's single thread, off the caller's thread.
     */
    private final SerialExecutor persistenceExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " Persistence Executor",
                                                                                    Executors.newSingleThreadExecutor());

    public ServerNameService(PropNodeStore configStore) {
        ValidationUtils.checkNull(configStore);
        this.configStore = configStore;

        // A failed read does not fail construction; getServerName then returns null until a name
        // is set.
        try {
            readServerName();
        }
        catch (PropNodeStoreException e) {
            // Ignore, server name will be null.
            LOGGER.warn("Unable to read server name from config store", e);
        }
    }

    private void readServerName() throws PropNodeStoreException {
        configStore.perform(root -> {
            // If the "general" node does not exist, the name stays null.
            if (root.hasChild(GENERAL_ROOT_NODE)) {
                PropNode generalRootNode = root.getChild(GENERAL_ROOT_NODE);
                // Value of key can be null or empty
                serverName = generalRootNode.getString(SERVER_NAME_NODE, null);
            }
            return null;
        });

    }

    private void writeServerName() throws PropNodeStoreException {
        configStore.perform(root -> {
            PropNode generalRootNode = root.getOrAddChild(GENERAL_ROOT_NODE);

            // Null and empty names are treated the same: the property is removed, so a later read
            // yields null.
            if (StringUtils.isNullOrEmptyString(serverName)) {
                generalRootNode.removeProperty(SERVER_NAME_NODE);
            }
            else {
                generalRootNode.putString(SERVER_NAME_NODE, serverName);
            }
            return null;
        });
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
        writeServerNameNoError();
    }

    private void writeServerNameNoError() {
        // The task reads the field when it runs, not when it is queued, so it writes the latest
        // name. Store failures are only logged, and the in-memory name stays changed.
        persistenceExecutor.execute(() -> {
            try {
                writeServerName();
                LOGGER.info(String.format("Server name successfully updated in config store: {%s}", serverName));
            }
            catch (Exception e) {
                LOGGER.warn("failed to update server name in config store", e);
            }
        });
    }
}
