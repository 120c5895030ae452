/*
 * Copies a java.util.UUID's high and low 64 bits into the protobuf Uuid message;
 * GrpcExtractors.extractUuid reverses this.
 */
package com.melritix.commons.grpc;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.protobuf.util.v1.Uuid;

import java.util.UUID;

public class ProtobufBuilders {

  public static Uuid toProtobuf(final UUID uuid) {
    checkNull(uuid);
    return Uuid.newBuilder()
      .setMsb(uuid.getMostSignificantBits())
      .setLsb(uuid.getLeastSignificantBits())
      .build();
  }
}
