package com.melritix.commons.grpc.caller;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;

import io.grpc.Context;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caller helper to invoke a GRPC method defined as <tt>rpc Contr(Q) returns(R)</tt>.
 * <p>
 * It provides an easy entry point to send requests and receive responses.<br>
 * Handlers are registered with the builder, and a new {@link UnaryCall} is instantiated on each call with the
 * response observers registered so far.
 * <p>
 * A {@link UnaryCall} handles the details of cancelling an ongoing call, and forwarding responses to
 * registered response observers.
 *
 * @see ClientStreamingCaller
 * @see ServerStreamingCaller
 */
@NotThreadSafe
public class UnaryCallBuilder<Q, R> {
  private static final Logger LOGGER = LogManager.getLogger();
  private final Consumer<ImmutablePair<Q, StreamObserver<R>>> invokeCall;
  /**
   * Collects observers until call(). The builder is not thread-safe, so register and call from one
   * thread.
   */
  private final ImmutableListBuilder<StreamObserver<R>> responseObservers = new ImmutableListBuilder<>();

  /**
   * Constructor.
   *
   * @param invokeCall wraps the client's implementation of the server side controller.
   */
  public UnaryCallBuilder(Consumer<ImmutablePair<Q, StreamObserver<R>>> invokeCall) {
    ValidationUtils.checkNull(invokeCall);
    this.invokeCall = invokeCall;
  }

  /**
   * Registers a response observer that handle incoming responses and errors.
   * <p>
   * Responses are forwarded by the internal {@link UnaryCall} implementation to registered observers.<br>
   * Newly registered response observers are not notified of responses of calls created before.
   * <p>
   * Observers registered so far are bound to each {@link UnaryCall} created by {@link #call(Object)}.
   *
   * @param responseObserver The observer that receives responses from the server.
   * @see #onResponse(Consumer)
   * @see #onError(Consumer)
   * @see #onCompleted(Runnable)
   * @see #onErrorOrCompleted(Runnable)
   */
  public UnaryCallBuilder<Q, R> addResponseObserver(StreamObserver<R> responseObserver) {
    ValidationUtils.checkNull(responseObserver);
    responseObservers.add(responseObserver);
    return this;
  }

  /**
   * Registers a response observer that forwards all incoming responses to the response handler.
   *
   * @param responseHandler Consumer of all received responses.
   * @see #addResponseObserver(StreamObserver)
   */
  public UnaryCallBuilder<Q, R> onResponse(Consumer<R> responseHandler) {
    ValidationUtils.checkNull(responseHandler);
    return addResponseObserver(new StreamObserver<R>() {
      @Override
      public void onNext(R response) {
        responseHandler.accept(response);
      }

      @Override
      public void onError(Throwable t) {
      }

      @Override
      public void onCompleted() {
      }
    });
  }

  /**
   * Registers a response observer that forwards all incoming errors to the error handler.
   *
   * @param errorHandler Consumer of all received errors.
   * @see #addResponseObserver(StreamObserver)
   */
  public UnaryCallBuilder<Q, R> onError(Consumer<Throwable> errorHandler) {
    ValidationUtils.checkNull(errorHandler);
    return addResponseObserver(new StreamObserver<R>() {
      @Override
      public void onNext(R response) {
      }

      @Override
      public void onError(Throwable t) {
        errorHandler.accept(t);
      }

      @Override
      public void onCompleted() {
      }
    });
  }

  /**
   * Registers a response observer that executes the completion handler when responses complete.
   *
   * @param completionHandler Runner of successful response termination.
   * @see #addResponseObserver(StreamObserver)
   */
  public UnaryCallBuilder<Q, R> onCompleted(Runnable completionHandler) {
    ValidationUtils.checkNull(completionHandler);
    return addResponseObserver(new StreamObserver<R>() {
      @Override
      public void onNext(R response) {
      }

      @Override
      public void onError(Throwable t) {
      }

      @Override
      public void onCompleted() {
        completionHandler.run();
      }
    });
  }

  /**
   * Registers a response observer that executes the completion handler when responses error or complete.
   *
   * @param errorOrCompletionHandler Runner of error or successful response termination.
   * @see #addResponseObserver(StreamObserver)
   */
  public UnaryCallBuilder<Q, R> onErrorOrCompleted(Runnable errorOrCompletionHandler) {
    ValidationUtils.checkNull(errorOrCompletionHandler);
    return addResponseObserver(new StreamObserver<R>() {
      @Override
      public void onNext(R response) {
      }

      @Override
      public void onError(Throwable t) {
        errorOrCompletionHandler.run();
      }

      @Override
      public void onCompleted() {
        errorOrCompletionHandler.run();
      }
    });
  }

  /**
   * Creates a new unary call.
   */
  public UnaryCall call(Q request) {
    ValidationUtils.checkNull(request);
    // Each call gets the observers registered up to now. Registrations made afterwards apply only
    // to later calls.
    return new UnaryCall<>(request, responseObservers.freeze(), invokeCall);
  }

  /**
   * Call implementation relies on a {@link StreamObserver} to dispatch responses to all registered observers.<br>
   * The request is sent to backend, and responses are forwarded to all registered observers.
   */
  @ThreadSafe
  public static class UnaryCall<Q, R> {
    private final ImmutableList<StreamObserver<R>> responseObservers;
    private final Context.CancellableContext cancellableContext;

    private UnaryCall(
        Q request,
        List<StreamObserver<R>> responseObservers,
        Consumer<ImmutablePair<Q, StreamObserver<R>>> invokeCall) {
      ValidationUtils.checkNull(request);
      ValidationUtils.checkNull(responseObservers);
      ValidationUtils.checkNull(invokeCall);
      // Kept as an ImmutableList so the set of observers this call notifies is fixed once it is
      // created.
      this.responseObservers = CollectionUtils.toImmutableList(responseObservers);
      StreamObserver<R> responseObserver = createDispatchingResponseObserver();
      // Derived from the caller's current context, so cancelling that context also cancels this
      // call.
      cancellableContext = Context.current().withCancellation();
      // The RPC starts inside the constructor, so responses may be dispatched before call()
      // returns the handle.
      cancellableContext.run(() -> invokeCall.accept(new ImmutablePair<>(request, responseObserver)));
    }

    /**
     * Cancels the ongoing request.
     */
    public void cancel() {
      cancellableContext.close();
    }

    private StreamObserver<R> createDispatchingResponseObserver() {
      return new StreamObserver<R>() {
        @Override
        public void onNext(R response) {
          // Drops a response that arrives after cancel().
          if (!cancellableContext.isCancelled()) {
            for (StreamObserver<R> responseObserver : responseObservers) {
              try {
                responseObserver.onNext(response);
              } catch (Exception e) {
                LOGGER.error("exception in response observer", e);
              }
            }
          }
        }

        @Override
        public void onError(Throwable t) {
          if (!cancellableContext.isCancelled()) {
            // Closed before notifying, so a later onError or onCompleted finds the context
            // cancelled and is ignored. Observers see at most one terminal event per call.
            cancellableContext.close();
            for (StreamObserver<R> responseObserver : responseObservers) {
              try {
                responseObserver.onError(t);
              } catch (Exception e) {
                LOGGER.error("exception in response observer", e);
              }
            }
          }
        }

        @Override
        public void onCompleted() {
          if (!cancellableContext.isCancelled()) {
            cancellableContext.close();
            for (StreamObserver<R> responseObserver : responseObservers) {
              try {
                responseObserver.onCompleted();
              } catch (Exception e) {
                LOGGER.error("exception in response observer", e);
              }
            }
          }
        }
      };
    }
  }
}
