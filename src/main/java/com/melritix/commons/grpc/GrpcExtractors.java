package com.melritix.commons.grpc;

import static com.melritix.commons.grpc.StatusFactory.invalidFieldValueException;
import static com.melritix.commons.grpc.StatusFactory.missingRequiredFieldException;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.google.protobuf.Timestamp;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.protobuf.util.v1.Uuid;

import io.grpc.StatusException;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers that turn request values into validated ones. They throw INVALID_ARGUMENT
 * StatusExceptions built by StatusFactory.
 */
public final class GrpcExtractors {

  private GrpcExtractors() {}

  /**
   * <p> This method validates that the source is not null. It can be used to ensure message fields in proto 3 are not
   * empty. </p> This method doesn't support scalar values since they have default values in proto3, meaning that they
   * are never null in proto 3.
   *
   * @param fieldPath the field path of this source
   * @param source the source value
   *
   * @return The non-null source value.
   *
   * @throws StatusException If source is null.
   */
  public static <T> T extractNonNull(final FieldPath fieldPath, final T source) throws StatusException {
    // The field path is checked before the source, so a null path fails even when the source is
    // valid.
    checkNull(fieldPath);
    if (source == null) {
      throw missingRequiredFieldException(fieldPath);
    }
    return source;
  }

  /**
   * Asserts the given source to be a string that is non-null and non-empty.
   *
   * @param fieldPath the field path of this source
   * @param source the source value
   *
   * @return The given non-null and non-empty string value.
   *
   * @throws StatusException If source is null or empty.
   */
  public static String extractNonEmpty(final FieldPath fieldPath, final String source)
    throws StatusException {
    checkNull(fieldPath);
    if (source == null || source.isEmpty()) {
      throw missingRequiredFieldException(fieldPath);
    }
    return source;
  }

  /**
   * Asserts the given source to be an integer that is non-zero.
   *
   * @param fieldPath The field path of this source.
   * @param source The source value.
   *
   * @return The given non-zero integer value.
   *
   * @throws StatusException If source is zero.
   */
  public static int extractNonZero(
    final FieldPath fieldPath,
    final int source
  ) throws StatusException {
    checkNull(fieldPath);
    // Zero is the proto3 default for an unset int, so it is reported as a missing field, not an
    // invalid value.
    if (source == 0) {
      throw missingRequiredFieldException(fieldPath);
    }
    return source;
  }

  /**
   * Extracts each value of the given source list using the given extractor.
   *
   * @param fieldPath the field path of this source
   * @param sources the source list where each element extracted
   * @param extractor the extractor to be applied on each element of the list
   * @param <S> the extracted value element type
   * @param <V> the source element type
   *
   * @return A new list of extracted elements from the given list.
   *
   * @throws StatusException If any element from the list is invalid.
   */
  public static <S, V> List<S> extractList(
    final FieldPath fieldPath,
    final List<V> sources,
    final GrpcExtractor<V, S> extractor
  ) throws StatusException {
    checkNull(fieldPath);
    checkNull(sources);
    checkNull(extractor);

    final ImmutableListBuilder<S> values = new ImmutableListBuilder<>();

    // Each element is reported under fieldPath.withIndex(i), e.g. "ids[3]". The first failing
    // element aborts the whole list.
    for (int i = 0; i < sources.size(); i++) {
      values.add(extractor.extract(fieldPath.withIndex(i), sources.get(i)));
    }

    return values.freeze();
  }

  /**
   * A negative page_size is rejected, zero (unset) becomes the default, and values above the
   * maximum are clamped. With default 50 and max 1000: 0 gives 50, 5000 gives 1000, 20 stays 20.
   * The default itself is not clamped.
   */
  public static int extractPageSize(int source, final int defaultPageSize, final int maxPageSize)
    throws StatusException {

    if (source < 0) {
      throw invalidFieldValueException(FieldPath.forName("page_size"), source);
    } else if (source == 0) {
      source = defaultPageSize;
    } else if (source > maxPageSize) {
      source = maxPageSize;
    }
    return source;
  }

  /**
   * Extracts {@link Instant} from {@link Timestamp}.
   *
   * @param fieldPath The field path of this source.
   * @param source The source value.
   *
   * @return The <code>Instant</code> corresponding to the given non-null <code>Timestamp</code> value.
   *
   * @throws StatusException If <code>source</code> is <code>null</code>.
   */
  public static Instant extractInstant(
    final FieldPath fieldPath,
    final Timestamp source
  ) throws StatusException {
    checkNull(fieldPath);
    if (source == null) {
      throw missingRequiredFieldException(fieldPath);
    }
    return TimestampUtils.toInstant(source);
  }

  /**
   * Extracts from a protocol buffer UUID to a standard <code>java.util.UUID</code> object.
   *
   * @param fieldPath The field path of this source.
   * @param source The protocol buffer UUID.
   *
   * @return The <code>java.util.UUID</code> object.
   *
   * @throws StatusException If <code>source</code> is <code>null</code>.
   */
  public static UUID extractUuid(final FieldPath fieldPath, final Uuid source) throws StatusException {
    checkNull(fieldPath);
    if (source == null) {
      throw missingRequiredFieldException(fieldPath);
    }
    // The bits are copied as they are, mirroring ProtobufBuilders.toProtobuf, so a round trip
    // gives an equal UUID.
    return new UUID(source.getMsb(), source.getLsb());
  }
}
