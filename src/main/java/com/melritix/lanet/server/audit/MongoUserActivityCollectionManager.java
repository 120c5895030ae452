/*
 * Sets up the MongoDB "audit" collection that holds user activity documents and hands it out typed
 * as UserActivityDocument. The constructor builds a codec registry from the driver's default
 * codecs, a user activity codec provider and a POJO provider. That POJO provider has
 * discriminator-enabled models for the login/logout and device added/removed activity classes. It
 * binds the collection to that registry and asks for a TTL index on createdTime. The index is
 * requested on every construction.
 */
package com.melritix.lanet.server.audit;

import com.melritix.lanet.server.audit.codec.UserActivityCodecProvider;
import com.melritix.lanet.server.audit.pojo.UserActivityDocument;
import com.melritix.lanet.server.audit.pojo.UserDeviceAddedRemovedActivity;
import com.melritix.lanet.server.audit.pojo.UserLoginLogoutActivity;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;

import java.util.concurrent.TimeUnit;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.ClassModel;
import org.bson.codecs.pojo.ClassModelBuilder;
import org.bson.codecs.pojo.PojoCodecProvider;

/**
 * Create the user audit collections if they does not exist.
 */
public class MongoUserActivityCollectionManager {

    private final MongoCollection<UserActivityDocument> auditCollection;

    /**
     * @param mongoDatabase MongoDatabase object
     */
    public MongoUserActivityCollectionManager(MongoDatabase mongoDatabase) {
        // automatic(true) lets the provider build models on demand for POJO classes that were not
        // registered explicitly.
        PojoCodecProvider pojoCodecProvider = PojoCodecProvider.builder()
                .register(constructCustomClassModels())
                .automatic(true)
                .build();

        // The combined registry asks its members in order, and the first one that supplies a codec
        // for a class is the one used.
        CodecRegistry userActivityCodecRegistry = CodecRegistries.fromRegistries(
                // registry to represent DBObject as documents
                MongoClient.getDefaultCodecRegistry(),
                // support for polymorphism and conventions
                CodecRegistries.fromProviders(new UserActivityCodecProvider(), pojoCodecProvider)
        );

        // audit collection
        auditCollection = mongoDatabase
                .getCollection("audit", UserActivityDocument.class)
                .withCodecRegistry(userActivityCodecRegistry);

        // entries expire 180 days after their creation time
        auditCollection.createIndex(new BasicDBObject("createdTime", 1),
                new IndexOptions().expireAfter(180L, TimeUnit.DAYS));
    }

    /**
     * The returned collection already carries the custom codec registry, so callers can read and
     * write UserActivityDocument directly.
     */
    public MongoCollection<UserActivityDocument> getUserActivityCollection() {
        return auditCollection;
    }

    private ClassModel<?>[] constructCustomClassModels() {
        return new ClassModel<?>[]{
                // user login/logout
                constructCustomClassModel(UserLoginLogoutActivity.class),
                // user device added/removed
                constructCustomClassModel(UserDeviceAddedRemovedActivity.class)
        };
    }

    private <S> ClassModel<S> constructCustomClassModel(Class<S> classType) {
        // With the discriminator enabled, the class name is stored with each document so that
        // subclasses decode back into their own type.
        ClassModelBuilder<S> builder = ClassModel.builder(classType).enableDiscriminator(true);
        // Returning true for every value makes each property be written, including those that are
        // null, rather than skipped.
        builder.getPropertyModelBuilders().forEach(propertyModelBuilder -> propertyModelBuilder.propertySerialization(shouldSerialize -> true));
        return builder.build();
    }

}
