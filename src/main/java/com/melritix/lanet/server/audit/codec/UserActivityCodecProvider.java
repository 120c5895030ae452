/*
 * Maps five classes to the codecs used by the audit records: Instant, SessionId, LogoutSource,
 * NodeId and String. Every call builds a new codec instance and holds no state between calls. For
 * any other class it returns null, which under the driver's CodecProvider contract means this
 * provider does not handle that class.
 */
package com.melritix.lanet.server.audit.codec;

import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.alerts2.persistence.database.InstantCodec;

import java.time.Instant;

import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistry;

public class UserActivityCodecProvider implements CodecProvider {
    @Override
    public <T> Codec<T> get(Class<T> clazz, CodecRegistry registry) {
        if (clazz == Instant.class) {
            // The unchecked cast is sound because clazz was just proven to be Instant.class, so T
            // is Instant.
            return (Codec<T>) new InstantCodec();
        } else if (clazz == SessionId.class) {
            return (Codec<T>) new SessionIdCodec(); //NOSONAR
        } else if (clazz == LogoutSource.class) {
            return (Codec<T>) new LogoutByCodec(); //NOSONAR
        } else if (clazz == NodeId.class) {
            return (Codec<T>) new NodeIdCodec(); //NOSONAR
        } else if (clazz == String.class) {
            return (Codec<T>) new StringCodec(); //NOSONAR
        }
        // Returning null rather than throwing lets a combined registry go on to its other
        // providers.
        return null;
    }
}
