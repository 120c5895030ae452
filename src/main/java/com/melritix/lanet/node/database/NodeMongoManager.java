/*
 * Opens a MongoDB client at the host and port resolved by MongoManager, selects the livenx-node
 * database and wraps it in an alerts collection manager, which supplies the typed alert
 * collection; close releases that manager before the client that backs it.
 */
package com.melritix.lanet.node.database;

import com.melritix.lanet.server.core.alerts2.persistence.database.AlertDocument;
import com.melritix.lanet.server.database.MongoAlertsCollectionManager;
import com.melritix.lanet.server.database.MongoManager;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

/**
 * MongoDB connection manager.
 */
public class NodeMongoManager {
    private MongoClient mongoClient;
    private MongoDatabase liveNxNodeDatabase;
    private MongoAlertsCollectionManager mongoAlertsCollectionManager;

    public NodeMongoManager() {
        mongoClient = new MongoClient(MongoManager.resolveHostname(), MongoManager.resolvePort());
        liveNxNodeDatabase = mongoClient.getDatabase("livenx-node");
        mongoAlertsCollectionManager = new MongoAlertsCollectionManager(liveNxNodeDatabase);
    }

    public MongoCollection<AlertDocument> getAlertsCollection() {
        return mongoAlertsCollectionManager.getAlertsCollection();
    }

    /**
     * Shuts the alerts manager first, while its database's client is still open, and only then
     * closes the client itself.
     */
    public void close() {
        mongoAlertsCollectionManager.close();
        mongoClient.close();
    }
}
