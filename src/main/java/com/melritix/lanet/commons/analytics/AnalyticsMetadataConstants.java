/*
 * Holds the gRPC metadata key for the Authorization header, sent as an ASCII string.
 */
package com.melritix.lanet.commons.analytics;

import io.grpc.Metadata;

public class AnalyticsMetadataConstants {

    public static final Metadata.Key<String> CREDENTIAL_KEY = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);
}
