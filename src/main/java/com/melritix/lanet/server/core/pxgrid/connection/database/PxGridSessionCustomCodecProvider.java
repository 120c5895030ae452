/*
 * Supplies InstantCodec when a codec registry asks for java.time.Instant and returns null for any
 * other class, so the registry goes on to its next provider.
 */
package com.melritix.lanet.server.core.pxgrid.connection.database;

import com.melritix.lanet.server.core.alerts2.persistence.database.InstantCodec;

import java.time.Instant;

import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistry;

public class PxGridSessionCustomCodecProvider implements CodecProvider {
    @Override
    public <T> Codec<T> get(final Class<T> clazz, final CodecRegistry registry) {
            if (clazz == Instant.class) {
                return (Codec<T>) new InstantCodec();
            }
        return null;
    }
}
