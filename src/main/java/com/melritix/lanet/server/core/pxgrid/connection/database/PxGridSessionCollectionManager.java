/*
 * Opens the MongoDB collection that stores pxGrid session records as PxGridSessionInfoDto objects,
 * attaches a codec registry that maps them to documents, and hashes-indexes their audit session
 * id. All setup happens in the constructor, and the getter then hands out that one configured
 * collection.
 */
package com.melritix.lanet.server.core.pxgrid.connection.database;

import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionInfoDto;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Indexes;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;

public class PxGridSessionCollectionManager {
    private final MongoCollection<PxGridSessionInfoDto> pxGridSessionCollection;

    public PxGridSessionCollectionManager(final MongoDatabase mongoDatabase) {
        final PojoCodecProvider pojoCodecProvider = PojoCodecProvider.builder().automatic(true).build();

        // Registries are asked in the listed order and the first codec found is used, so the
        // driver defaults come first, then the custom Instant codec, then the automatic POJO codec
        // as the fallback.
        final CodecRegistry pxGridSessionCodecRegistry = CodecRegistries.fromRegistries(
                MongoClient.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(new PxGridSessionCustomCodecProvider(), pojoCodecProvider)
        );

        pxGridSessionCollection = mongoDatabase
                .getCollection("pxgrid_sessions", PxGridSessionInfoDto.class)
                .withCodecRegistry(pxGridSessionCodecRegistry);

        // Runs on every construction; asking MongoDB for an index that already exists with the
        // same spec does not create a second one.
        pxGridSessionCollection.createIndex(Indexes.hashed("auditSessionId"));
    }

    public MongoCollection<PxGridSessionInfoDto> getSessionsCollection() {
        return pxGridSessionCollection;
    }
}
