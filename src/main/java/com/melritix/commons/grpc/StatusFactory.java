/*
 * Builds gRPC Status values and StatusExceptions for common request failures: NOT_FOUND for
 * missing resources, ALREADY_EXISTS for duplicates, INVALID_ARGUMENT for missing or invalid
 * fields, and INTERNAL wrapping an unexpected cause. Each kind has a Status builder and an
 * exception variant that calls asException on that Status. Overloads without a cause pass null,
 * and FieldPath overloads first format the path into its dotted, indexed text. Descriptions quote
 * the resource name or field path so a client can see which input failed.
 */
package com.melritix.commons.grpc;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import io.grpc.Status;
import io.grpc.StatusException;

public final class StatusFactory {

  private StatusFactory() {}

  public static Status resourceNotFound(final String resourceName) {
    return resourceNotFound(resourceName, null);
  }

  public static Status resourceNotFound(final String resourceName, final Throwable rootCause) {
    checkNull(resourceName);
    // The cause is attached to the Status for server-side use; gRPC does not send it to the
    // client, and a null cause leaves none set.
    return Status.NOT_FOUND.withCause(rootCause)
      .withDescription(String.format("resource '%s' not found", resourceName));
  }

  public static StatusException resourceNotFoundException(final String resourceName) {
    return resourceNotFoundException(resourceName, null);
  }

  public static StatusException resourceNotFoundException(final String resourceName, final Throwable rootCause) {
    return resourceNotFound(resourceName, rootCause).asException();
  }

  public static Status resourceAlreadyExists(final String resourceName) {
    return resourceAlreadyExists(resourceName, null);
  }

  public static Status resourceAlreadyExists(final String resourceName, final Throwable rootCause) {
    checkNull(resourceName);
    // Same shape as resourceNotFound, with the ALREADY_EXISTS code and its own wording.
    return Status.ALREADY_EXISTS.withCause(rootCause)
      .withDescription(String.format("resource '%s' already exists", resourceName));
  }

  public static StatusException resourceAlreadyExistsException(final String resourceName) {
    return resourceAlreadyExistsException(resourceName, null);
  }

  public static StatusException resourceAlreadyExistsException(
    final String resourceName,
    final Throwable rootCause
  ) {
    return resourceAlreadyExists(resourceName, rootCause).asException();
  }

  public static Status missingRequiredField(final String fieldPath) {
    checkNull(fieldPath);
    // Example: FieldPath.forName("user").withChild("tags", 2) formats as user.tags[2], giving the
    // description "missing required field 'user.tags[2]'".
    return Status.INVALID_ARGUMENT.withDescription(String.format("missing required field '%s'", fieldPath));
  }

  public static Status missingRequiredField(final FieldPath fieldPath) {
    checkNull(fieldPath);
    // The FieldPath overloads delegate to the String overloads, so all description formatting
    // happens in one place.
    return missingRequiredField(fieldPath.format());
  }

  public static StatusException missingRequiredFieldException(final String fieldPath) {
    return missingRequiredField(fieldPath).asException();
  }

  public static StatusException missingRequiredFieldException(final FieldPath fieldPath) {
    checkNull(fieldPath);
    return missingRequiredFieldException(fieldPath.format());
  }

  public static Status invalidFieldValue(
    final String fieldPath,
    final Object value
  ) {
    return invalidFieldValue(fieldPath, value, null);
  }

  public static Status invalidFieldValue(final FieldPath fieldPath, final Object value) {
    checkNull(fieldPath);
    return invalidFieldValue(fieldPath.format(), value, null);
  }

  public static Status invalidFieldValue(final FieldPath fieldPath, final Object value, final Throwable rootCause) {
    checkNull(fieldPath);
    return invalidFieldValue(fieldPath.format(), value, rootCause);
  }

  public static Status invalidFieldValue(
    final String fieldPath,
    final Object value,
    final Throwable rootCause
  ) {
    // The value is formatted with %s, so null prints as null; for example, a page_size of -5 gives
    // "field value for 'page_size' is invalid: '-5'".
    checkNull(fieldPath);
    return Status.INVALID_ARGUMENT
      .withCause(rootCause)
      .withDescription(String.format("field value for '%s' is invalid: '%s'", fieldPath, value));
  }

  public static StatusException invalidFieldValueException(
    final String fieldPath,
    final Object value
  ) {
    return invalidFieldValueException(fieldPath, value, null);
  }

  public static StatusException invalidFieldValueException(
    final FieldPath fieldPath,
    final Object value
  ) {
    checkNull(fieldPath);
    return invalidFieldValueException(fieldPath.format(), value, null);
  }

  public static StatusException invalidFieldValueException(
    final String fieldPath,
    final Object value,
    final Throwable rootCause
  ) {
    return invalidFieldValue(fieldPath, value, rootCause).asException();
  }

  public static StatusException invalidFieldValueException(
    final FieldPath fieldPath,
    final Object value,
    final Throwable rootCause
  ) {
    checkNull(fieldPath);
    return invalidFieldValueException(fieldPath.format(), value, rootCause);
  }

  public static StatusException internalException(final Throwable rootCause) {
    // No description is set here, so any detail exists only in the attached cause.
    return Status.INTERNAL.withCause(rootCause)
      .asException();
  }
}
