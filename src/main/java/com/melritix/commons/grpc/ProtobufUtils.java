package com.melritix.commons.grpc;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.ex.NoSuchObjectException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class ProtobufUtils {

  /**
   * Maps each message class to its field descriptors by name. A map is built once per class and
   * shared across threads.
   */
  private static final Map<Class<? extends Message>, ImmutableMap<String, Descriptors.FieldDescriptor>> MESSAGE_FIELD_MAP = new ConcurrentHashMap<>();

  private ProtobufUtils() {}

  /**
   * Returns the field descriptor for given message and field name.
   *
   * @param message The message where to find the field.
   * @param fieldName The field name.
   *
   * @return The field descriptor.
   *
   * @throws NoSuchObjectException If <code>fieldName</code> doesn't exist in the given message.
   */
  public static Descriptors.FieldDescriptor getFieldForName(
    final Message message,
    final String fieldName
  ) throws NoSuchObjectException {

    checkNull(message);
    checkNull(fieldName);

    final Descriptors.FieldDescriptor field = getFieldForNameOrNull(message, fieldName);

    if (field == null) {
      throw new NoSuchObjectException(
        String.format(
          "no field named %s in message %s",
          fieldName,
          message.getDescriptorForType().getName()
        )
      );
    }

    return field;
  }

  /**
   * Returns the field descriptor for given message and field name.
   *
   * @param message The message where to find the field.
   * @param fieldName The field name.
   *
   * @return The field descriptor, or <code>null</code> if <code>fieldName</code> doesn't exist in the given message.
   */
  public static Descriptors.FieldDescriptor getFieldForNameOrNull(
    final Message message,
    final String fieldName
  ) {

    checkNull(message);
    checkNull(fieldName);

    // The key is the message class, so the first message of a class builds the map. Names are the
    // proto field names as declared (FieldDescriptor.getName). An unknown name gives null.
    return MESSAGE_FIELD_MAP.computeIfAbsent(
        message.getClass(),
        clazz -> message.getDescriptorForType()
          .getFields()
          .stream()
          .collect(ImmutableCollectors.toImmutableMap(Descriptors.FieldDescriptor::getName, Function.identity()))
      )
      .get(fieldName);
  }

  /**
   * Clears a field with the given name if it exists in the message. For nested fields, no action is taken.
   *
   * @param message The message where the field is to be cleared.
   * @param fieldName The name of the field to be cleared.
   *                  Field hierarchy is not supported.
   *                  For example, <code>objectId.partition</code> will be ignored.
   *
   * @return A message with the field removed if it exists in the message.
   */
  public static <M extends Message> M clearFieldIfExists(
    M message,
    final String fieldName
  ) {
    checkNull(message);
    checkNull(fieldName);

    // Only top-level fields are looked up, so a dotted name finds nothing and the message is
    // returned unchanged.
    final Descriptors.FieldDescriptor field = getFieldForNameOrNull(message, fieldName);

    // When the field is absent, the same instance is returned. Otherwise a rebuilt copy is
    // returned.
    if (field != null) {
      //noinspection unchecked: message.build() should always create exactly the same type as M.
      message = (M) message.toBuilder()
        .clearField(field)
        .build();
    }

    return message;
  }
}
