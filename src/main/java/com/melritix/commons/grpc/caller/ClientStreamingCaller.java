package com.melritix.commons.grpc.caller;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.util.ValidationUtils;

import io.grpc.Context;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientResponseObserver;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caller helper to invoke a GRPC method defined as <tt>rpc Contr(stream Q) returns(stream R)</tt>.
 * <p>
 * It provides an easy entry point to send requests and receive responses.<br>
 * It handles the details of cancelling or restarting an ongoing call, and forwarding responses to registered
 * response observers.
 *
 * @see UnaryCallBuilder
 * @see ServerStreamingCaller
 */
@ThreadSafe
public class ClientStreamingCaller<Q, R> {
  private static final Logger LOGGER = LogManager.getLogger();
  private final Function<StreamObserver<R>, StreamObserver<Q>> invokeCall;
  /**
   * A single facade handed out for the caller's whole lifetime. Each method forwards to whatever
   * call is current when it runs, so a restart needs no new observer.
   */
  private final ClientCallStreamObserver<Q> requestObserver = createRequestObserver();
  private final List<StreamObserver<R>> responseObservers = new CopyOnWriteArrayList<>();
  /**
   * Both settings are volatile because the facade writes them on the client's thread and
   * beforeStart reads them when a call starts. They only reach calls started after they are set.
   */
  private volatile Runnable onReadyHandler;
  private volatile boolean disableAutoInboundFlowControl;
  private final Object currentCallLock = new Object();
  /**
   * Written only under currentCallLock but read without it by isCallInProgress and the facade,
   * hence volatile.
   */
  @GuardedBy("currentCallLock")
  private volatile Call currentCall;

  /**
   * Constructor.
   *
   * @param invokeCall wraps the client's implementation of the client side controller.
   */
  public ClientStreamingCaller(Function<StreamObserver<R>, StreamObserver<Q>> invokeCall) {
    ValidationUtils.checkNull(invokeCall);
    this.invokeCall = invokeCall;
  }

  /**
   * Registers a response observer.
   * <p>
   * Responses are forwarded by the internal {@link Call} implementation to registered observers.<br>
   * All observers are shared by all calls.
   * <p>
   * Note: newly registered response observers are not notified of any previous responses.
   *
   * @param responseObserver The observer that receives responses from the server.
   * @see #removeResponseObserver(StreamObserver)
   */
  public void addResponseObserver(StreamObserver<R> responseObserver) {
    ValidationUtils.checkNull(responseObserver);
    responseObservers.add(responseObserver);
  }

  /**
   * Unregisters a observer.
   *
   * @param responseObserver The observer to unregister.
   * @see #addResponseObserver(StreamObserver)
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
    // Read once so the null check and the cancelled check apply to the same Call, even if another
    // thread replaces the field.
    Call currentCall = this.currentCall;
    // A call that errored or completed has already closed its own context. It reports false even
    // though the field still holds it, and startCall then replaces it.
    return null != currentCall && !currentCall.cancellableContext.isCancelled();
  }

  /**
   * Starts a new call or does nothing when a call is already in progress.
   * <p>
   * This invokes the injected {@link #invokeCall} function once to bind to the requestObserver.<br>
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
        // Cancel before clearing so the old call's dispatcher drops anything still in flight.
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
      // This runs even when nothing was in progress, so restartCall also starts a first call. If
      // new Call() throws, currentCall stays null.
      currentCall = new Call();
    }
  }

  /**
   * Gets an observer to write requests bound to the current call.<br>
   * This observer can be safely acquired prior to any call.
   *
   * Note: the observer's on-ready handler and flow control setting are applied when a call is started; the other
   * methods throw an {@link IllegalStateException} when there is no current call.
   */
  public ClientCallStreamObserver<Q> getRequestObserver() {
    return requestObserver;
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

  private ClientCallStreamObserver<Q> createRequestObserver() {
    return new ClientCallStreamObserver<Q>() {
      @Override
      public void setOnReadyHandler(Runnable onReadyHandler) {
        ClientStreamingCaller.this.onReadyHandler = onReadyHandler;
      }

      @Override
      public void disableAutoInboundFlowControl() {
        ClientStreamingCaller.this.disableAutoInboundFlowControl = true;
      }

      @Override
      public boolean isReady() {
        return getCurrentCallRequestObserver().isReady();
      }

      @Override
      public void request(int count) {
        getCurrentCallRequestObserver().request(count);
      }

      @Override
      public void setMessageCompression(boolean enable) {
        getCurrentCallRequestObserver().setMessageCompression(enable);
      }

      @Override
      public void cancel(String message, Throwable cause) {
        getCurrentCallRequestObserver().cancel(message, cause);
      }

      @Override
      public void onNext(Q request) {
        getCurrentCallRequestObserver().onNext(request);
      }

      @Override
      public void onError(Throwable t) {
        getCurrentCallRequestObserver().onError(t);
      }

      @Override
      public void onCompleted() {
        getCurrentCallRequestObserver().onCompleted();
      }
    };
  }

  private ClientCallStreamObserver<Q> getCurrentCallRequestObserver() {
    // A call that ended on its own is still returned here. Writes after a server error therefore
    // go to that finished stream instead of throwing; only a never-started or stopped caller
    // throws.
    Call call = this.currentCall;
    if (null == call) {
      throw new IllegalStateException("no current grpc call");
    }
    return call.requestObserver;
  }

  /**
   * Call implementation relies on a {@link ClientCallStreamObserver}-typed request observer to manage an ongoing call
   * and to provide mechanisms to to manage stream behavior, e.g. set onReady, flow control, cancellation, and compression.
   * <p>
   * Requests are send to backend and responses are forwarded to all registered observers.
   */
  private class Call {
    private final Context.CancellableContext cancellableContext;
    private final ClientCallStreamObserver<Q> requestObserver;

    public Call() {
      // Created before the context exists. It reads cancellableContext only when events arrive,
      // and the field is set by then.
      StreamObserver<R> responseObserver = createDispatchingResponseObserver();
      cancellableContext = Context.current().withCancellation();
      MutableSingleton<StreamObserver<Q>> requestObserverHolder = new MutableSingleton<>();
      // Invoking the stub inside the context binds the RPC to it, so closing the context cancels
      // the RPC. The holder carries the returned observer out of the lambda.
      cancellableContext.run(() -> requestObserverHolder.set(invokeCall.apply(responseObserver)));
      // The cast requires invokeCall to return a ClientCallStreamObserver. Anything else throws
      // ClassCastException here, and no new call is installed.
      requestObserver = (ClientCallStreamObserver<Q>) requestObserverHolder.get();
    }

    /**
     * Cancels the request and stop receiving responses from the backend.
     */
    public void cancel() {
      cancellableContext.close();
    }

    private ClientResponseObserver<Q, R> createDispatchingResponseObserver() {
      return new ClientResponseObserver<Q, R>() {
        @Override
        public void beforeStart(ClientCallStreamObserver<Q> requestStream) {
          // beforeStart runs once, before the RPC starts, and is the only point where these
          // settings reach the stream. Changing them on the facade later does not affect a running
          // call.
          if (null != onReadyHandler) {
            requestStream.setOnReadyHandler(onReadyHandler);
          }
          if (disableAutoInboundFlowControl) {
            requestStream.disableAutoInboundFlowControl();
          }
        }

        @Override
        public void onNext(R response) {
          // Drops responses that arrive after stopCall, restartCall or a terminal event.
          if (!cancellableContext.isCancelled()) {
            // CopyOnWriteArrayList iterates a snapshot, so observers added or removed during
            // dispatch take effect from the next event.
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
            // Closed before notifying, so observers already see isCallInProgress() as false and
            // may call startCall from the handler. A second terminal event is then ignored.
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
            // Same order as onError: close first so a handler can start a new call.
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
