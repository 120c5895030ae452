package com.melritix.commons.grpc.caller;

import com.melritix.commons.util.ValidationUtils;

import io.grpc.Context;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caller helper to invoke a GRPC method defined as <tt>rpc Contr(Q) returns(stream R)</tt>.
 * <p>
 * It provides an easy entry point to start a client call and receive responses.<br>
 * It handles the details of cancelling or restarting an ongoing call, and forwarding responses to registered
 * response observers.
 *
 * @see UnaryCallBuilder
 * @see ClientStreamingCaller
 */
@ThreadSafe
public class ServerStreamingCaller<R> {
  private static final Logger LOGGER = LogManager.getLogger();
  private final Consumer<StreamObserver<R>> invokeCall;
  private final List<StreamObserver<R>> responseObservers = new CopyOnWriteArrayList<>();
  private final Object currentCallLock = new Object();
  @GuardedBy("currentCallLock")
  private volatile Call currentCall;

  /**
   * Constructor.
   *
   * @param invokeCall wraps the client's implementation of the client role.
   */
  public ServerStreamingCaller(Consumer<StreamObserver<R>> invokeCall) {
    ValidationUtils.checkNull(invokeCall);
    this.invokeCall = invokeCall;
  }

  /**
   * Registers a response observer.
   * <p>
   * Responses are forwarded by the internal {@link Call} implementation to registered observers.<br>
   * All observers are shared by all calls.
   * <p>
   * Note: newly registered observers are not notified of any previous responses.
   *
   * @param responseObserver The observer that receives responses from the server.
   * @see #removeResponseObserver(StreamObserver)
   */
  public void addResponseObserver(StreamObserver<R> responseObserver) {
    ValidationUtils.checkNull(responseObserver);
    responseObservers.add(responseObserver);
  }

  /**
   * Unregisters an observer.
   *
   * @param responseObserver The observer to unregister.
   */
  public void removeResponseObserver(StreamObserver<R> responseObserver) {
    ValidationUtils.checkNull(responseObserver);
    responseObservers.remove(responseObserver);
  }

  /**
   * Determines whether a call is in progress.
   *
   * @see #startCall()
   * @see #stopCall()
   * @see #restartCall()
   */
  public boolean isCallInProgress() {
    Call currentCall = this.currentCall;
    // A call ended by error or completion has closed its context. It counts as not in progress
    // while still referenced, so startCall replaces it.
    return null != currentCall && !currentCall.cancellableContext.isCancelled();
  }

  /**
   * Starts a new call or does nothing when a call is already in progress.
   * <p>
   * This invokes the injected {@link #invokeCall} function once with the dispatching response observer.<br>
   * All responses from the server are forwarded to all registered response observers while the call is alive.
   *
   * @see #isCallInProgress()
   * @see #stopCall()
   * @see #restartCall()
   */
  public void startCall() {
    synchronized (currentCallLock) {
      if (!isCallInProgress()) {
        currentCall = new Call();
      }
    }
  }

  /**
   * Stops the current call, cancels the request, and stop receiving responses from the backend.
   *
   * @see #isCallInProgress()
   * @see #startCall()
   * @see #restartCall()
   */
  public void stopCall() {
    synchronized (currentCallLock) {
      if (isCallInProgress()) {
        // Cancel before clearing so the old dispatcher ignores late events.
        currentCall.cancel();
        currentCall = null;
      }
    }
  }

  /**
   * Stops then starts the call.
   *
   * @see #isCallInProgress()
   * @see #startCall()
   * @see #stopCall()
   */
  public void restartCall() {
    synchronized (currentCallLock) {
      if (isCallInProgress()) {
        currentCall.cancel();
        currentCall = null;
      }
      // This also starts a call when none was in progress.
      currentCall = new Call();
    }
  }

  /**
   * Registers a response observer that forwards all incoming responses to the response handler.
   *
   * @param responseHandler Consumer of all received responses.
   * @see #addResponseObserver(StreamObserver)
   */
  public StreamObserver<R> onResponse(Consumer<R> responseHandler) {
    ValidationUtils.checkNull(responseHandler);
    // Only onNext is forwarded. The returned observer is the handle to pass to
    // removeResponseObserver.
    StreamObserver<R> observer = new StreamObserver<R>() {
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
    };
    addResponseObserver(observer);
    return observer;
  }

  /**
   * Registers a response observer that forwards all incoming errors to the error handler.
   *
   * @param errorHandler Consumer of all received errors.
   * @see #addResponseObserver(StreamObserver)
   */
  public StreamObserver<R> onError(Consumer<Throwable> errorHandler) {
    ValidationUtils.checkNull(errorHandler);
    StreamObserver<R> observer = new StreamObserver<R>() {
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
    };
    addResponseObserver(observer);
    return observer;
  }

  /**
   * Registers a response observer that executes the completion handler when responses complete.
   *
   * @param completionHandler Runner of successful response termination.
   * @see #addResponseObserver(StreamObserver)
   */
  public StreamObserver<R> onCompleted(Runnable completionHandler) {
    ValidationUtils.checkNull(completionHandler);
    StreamObserver<R> observer = new StreamObserver<R>() {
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
    };
    addResponseObserver(observer);
    return observer;
  }

  /**
   * Registers a response observer that executes the completion handler when responses error or complete.
   *
   * @param errorOrCompletionHandler Runner of error or successful response termination.
   * @see #addResponseObserver(StreamObserver)
   */
  public StreamObserver<R> onErrorOrCompleted(Runnable errorOrCompletionHandler) {
    ValidationUtils.checkNull(errorOrCompletionHandler);
    StreamObserver<R> observer = new StreamObserver<R>() {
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
    };
    addResponseObserver(observer);
    return observer;
  }

  /**
   * One RPC attempt whose context decides whether events are still forwarded. A stopped Call is
   * never reused; every start creates a new one.
   */
  private class Call {
    private final Context.CancellableContext cancellableContext;

    public Call() {
      StreamObserver<R> responseObserver = createDispatchingResponseObserver();
      // Derived from the caller's current context, so cancelling that context also cancels this
      // call.
      cancellableContext = Context.current().withCancellation();
      // The stub is invoked inside the context so the RPC is bound to it, and closing the context
      // cancels the RPC.
      cancellableContext.run(() -> invokeCall.accept(responseObserver));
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
          // Ignores events arriving after cancel or after a terminal event.
          if (!cancellableContext.isCancelled()) {
            // Iterates a snapshot, so observer changes during dispatch apply from the next event.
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
            // Closed before notifying so observers see the call as finished and may restart it
            // from the handler. A duplicate terminal event is ignored.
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
