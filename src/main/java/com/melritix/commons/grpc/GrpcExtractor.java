package com.melritix.commons.grpc;

import io.grpc.StatusException;

/**
 * An extractor is responsible for converting an optional gRPC source value into a non-null
 * extracted value, or raising an appropriate {@link io.grpc.StatusException}.
 *
 * @param <S> the source value type
 * @param <V> the extracted value type
 */
public interface GrpcExtractor<S, V> {

  /**
   * Extracts and validates a non-null value from the given source. If the source is null, an
   * appropriate {@link io.grpc.StatusException} may be thrown.
   *
   * @param fieldPath the field path to the source
   * @param source the source value
   *
   * @return A non-null value extracted and validated from <code>source</code>.
   *
   * @throws io.grpc.StatusException if <code>source</code> is invalid
   */
  V extract(final FieldPath fieldPath, final S source) throws StatusException;
}
