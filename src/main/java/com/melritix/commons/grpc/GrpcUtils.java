/*
 * Helpers for gRPC service code: one sends a handler failure to a response observer as an error
 * status after logging it, and two block until a server or managed channel has fully terminated.
 * The two wait methods share one pattern: they keep waiting through interrupts, remember that one
 * happened, and set the thread's interrupt flag again once termination is confirmed.
 */
package com.melritix.commons.grpc;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.text.StringUtils;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class GrpcUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  private GrpcUtils() {}

  public static void propagateErrorStatus(final StreamObserver<?> responseObserver, final Throwable t) {
    checkNull(responseObserver);
    checkNull(t);
    LOGGER.error("grpc call handler exception", t);
    // Status.fromThrowable looks for a Status in the throwable's cause chain and falls back to
    // UNKNOWN with the throwable as cause.
    Status status = Status.fromThrowable(t);
    // A description is added only when the found status has none, so an existing description is
    // never replaced; the message is shortened by abbreviate with a limit of 200.
    if (status.getDescription() == null && t.getMessage() != null) {
      status = status.withDescription(StringUtils.abbreviate(t.getMessage(), 200));
    }
    responseObserver.onError(status.asException());
  }

  /**
   * Waits for a gRPC server to terminate, looping across interruptions
   *
   * @param server The server instance.
   */
  public static void awaitServerTerminationUninterruptibly(final Server server) {
    checkNull(server);
    boolean interrupted = false;
    try {
      while (true) {
        try {
          // A wait of Long.MAX_VALUE nanoseconds, about 292 years, is in effect unbounded; the
          // inner loop repeats only if it returns false.
          while (!server.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)) {
          }
          break;
        } catch (InterruptedException ie) {
          // The interrupt is recorded instead of rethrown, so the outer loop goes back to waiting.
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        // Restores the interrupt flag so callers can still see the interrupt, even though the wait
        // ignored it.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Waits for a gRPC channel to terminate, looping across interruptions
   *
   * @param channel The channel instance.
   */
  public static void awaitChannelTerminationUninterruptibly(final ManagedChannel channel) {
    checkNull(channel);
    boolean interrupted = false;
    try {
      while (true) {
        try {
          // Same unbounded wait and interrupt handling as the server variant.
          while (!channel.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)) {
          }
          break;
        } catch (InterruptedException ie) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
