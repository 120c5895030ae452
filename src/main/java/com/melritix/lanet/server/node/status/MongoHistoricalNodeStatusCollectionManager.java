/*
 * Gives access to the "node_status" Mongo collection, typed to HistoricalNodeStatusDocument. The
 * constructor builds a codec registry from the driver's default codecs, the user-activity codec
 * provider and an automatic POJO codec provider, then binds it to the collection. It builds the
 * collection handle once, and the getter returns that same handle every time.
 */
package com.melritix.lanet.server.node.status;

import com.melritix.lanet.server.audit.codec.UserActivityCodecProvider;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;

public class MongoHistoricalNodeStatusCollectionManager {
    private final MongoCollection<HistoricalNodeStatusDocument> nodeHistoricalStatusCollection;

    public MongoHistoricalNodeStatusCollectionManager(MongoDatabase mongoDatabase) {
        // CODEC Registry
        PojoCodecProvider pojoCodecProvider = PojoCodecProvider.builder().automatic(true).build();
        // Registries are consulted in the order given, so the driver defaults take precedence,
        // then the user-activity provider, and the POJO provider only handles classes the others
        // do not cover.
        CodecRegistry userActivityCodecRegistry = CodecRegistries.fromRegistries(
                MongoClient.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(
                        new UserActivityCodecProvider(),
                        pojoCodecProvider
                )
        );

        // Collections
        nodeHistoricalStatusCollection = mongoDatabase.getCollection("node_status", HistoricalNodeStatusDocument.class)
                .withCodecRegistry(userActivityCodecRegistry);
    }

    public MongoCollection<HistoricalNodeStatusDocument> getNodeHistoricalStatusCollection() {
        return nodeHistoricalStatusCollection;
    }
}
