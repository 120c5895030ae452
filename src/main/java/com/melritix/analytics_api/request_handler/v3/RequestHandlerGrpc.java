/*
 * Exposes a remote report-task service over gRPC, with eight calls, three client stub styles, a
 * server base class and a dispatcher that joins them. Each descriptor getter builds one
 * MethodDescriptor on first use, fixing its full name, call type and protobuf marshallers. Client
 * stubs hand those descriptors to a Channel. On the server, bindService pairs each descriptor with
 * a MethodHandlers keyed by an integer id, and the handler routes requests to the overridable
 * RequestHandlerImplBase method. All descriptors are static state, built at most once under the
 * class monitor, so adding a call means updating the getter, stubs, id, dispatch case and both
 * addMethod lists together.
 */
package com.melritix.analytics_api.request_handler.v3;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * Container for static members and nested types only; nothing here holds per-connection state, so
 * the same descriptors are shared by every stub and every bound server in the process.
 */
public final class RequestHandlerGrpc {

  /**
   * Private and empty so the class cannot be instantiated; callers use the static factories and
   * getters instead.
   */
  private RequestHandlerGrpc() {}

  /**
   * Prefix of every full method name: generateFullMethodName joins it to the call name with a
   * slash, so CreateReportTask travels as SERVICE_NAME + "/CreateReportTask", which must equal the
   * fullMethodName written in each RpcMethod annotation for client and server to match.
   */
  public static final String SERVICE_NAME = "liveaction.analytics_api.request_handler.v3.RequestHandler";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest,
      com.melritix.analytics_api.request_handler.v3.ReportTask> getCreateReportTaskMethod;

  /**
   * Returns the unary CreateReportTask descriptor, building it on the first call by double-checked
   * locking on the volatile field above. Later calls return the identical object, which both
   * newCall on the client side and addMethod in bindService and getServiceDescriptor rely on.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateReportTask",
      requestType = com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v3.ReportTask.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest,
      com.melritix.analytics_api.request_handler.v3.ReportTask> getCreateReportTaskMethod() {
    // The volatile field is copied into this local so that, once initialised, the fast path
    // performs one volatile read and returns exactly the reference it tested.
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest, com.melritix.analytics_api.request_handler.v3.ReportTask> getCreateReportTaskMethod;
    if ((getCreateReportTaskMethod = RequestHandlerGrpc.getCreateReportTaskMethod) == null) {
      // Only callers that saw null take the lock; it is the class monitor shared by every
      // descriptor getter and getServiceDescriptor, so first-time builds are serialised, and the
      // nested calls from getServiceDescriptor re-enter it without blocking.
      synchronized (RequestHandlerGrpc.class) {
        // Checked again under the lock because another thread may have published a descriptor
        // while this one waited; skipping the recheck would let two different descriptor objects
        // escape for the same call.
        if ((getCreateReportTaskMethod = RequestHandlerGrpc.getCreateReportTaskMethod) == null) {
          // Writes the field and the local in one expression. The write to the volatile field
          // happens only after build() returns, so a thread that reads it without locking sees a
          // fully built descriptor. Each marshaller parses bytes with the parser of the default
          // instance it is given. The schema supplier lets reflection tooling look up the proto
          // method by this exact name.
          RequestHandlerGrpc.getCreateReportTaskMethod = getCreateReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest, com.melritix.analytics_api.request_handler.v3.ReportTask>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CreateReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.ReportTask.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("CreateReportTask"))
              .build();
        }
      }
    }
    // Either the value read on the fast path or the one just built or found under the lock; never
    // null once the builder succeeds.
    return getCreateReportTaskMethod;
  }

  /**
   * Cached descriptor for ListReportTasks; null until the getter below first runs, then fixed for
   * the life of the class.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest,
      com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse> getListReportTasksMethod;

  /**
   * Same lazy once-only build as the CreateReportTask getter, for a unary call that takes a
   * ListReportTasksRequest and answers with one ListReportTasksResponse.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListReportTasks",
      requestType = com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest,
      com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse> getListReportTasksMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest, com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse> getListReportTasksMethod;
    // Fast path without locking; see the CreateReportTask getter for why the local copy and the
    // recheck under the lock are both needed.
    if ((getListReportTasksMethod = RequestHandlerGrpc.getListReportTasksMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getListReportTasksMethod = RequestHandlerGrpc.getListReportTasksMethod) == null) {
          RequestHandlerGrpc.getListReportTasksMethod = getListReportTasksMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest, com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListReportTasks"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("ListReportTasks"))
              .build();
        }
      }
    }
    return getListReportTasksMethod;
  }

  /**
   * Cached descriptor for GetReportTask, whose response type ReportTask is the same message
   * CreateReportTask returns.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest,
      com.melritix.analytics_api.request_handler.v3.ReportTask> getGetReportTaskMethod;

  /**
   * Lazily builds the unary GetReportTask descriptor; the response marshaller uses
   * ReportTask.getDefaultInstance(), the same parser as CreateReportTask.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetReportTask",
      requestType = com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v3.ReportTask.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest,
      com.melritix.analytics_api.request_handler.v3.ReportTask> getGetReportTaskMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest, com.melritix.analytics_api.request_handler.v3.ReportTask> getGetReportTaskMethod;
    if ((getGetReportTaskMethod = RequestHandlerGrpc.getGetReportTaskMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getGetReportTaskMethod = RequestHandlerGrpc.getGetReportTaskMethod) == null) {
          RequestHandlerGrpc.getGetReportTaskMethod = getGetReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest, com.melritix.analytics_api.request_handler.v3.ReportTask>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.ReportTask.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("GetReportTask"))
              .build();
        }
      }
    }
    return getGetReportTaskMethod;
  }

  /**
   * Cached descriptor for CancelReportTask; the reply carries no fields, so the response type is
   * protobuf Empty.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest,
      com.google.protobuf.Empty> getCancelReportTaskMethod;

  /**
   * Lazily builds the unary CancelReportTask descriptor. A successful reply is an Empty message,
   * so callers learn the outcome only from the call status.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CancelReportTask",
      requestType = com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest,
      com.google.protobuf.Empty> getCancelReportTaskMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest, com.google.protobuf.Empty> getCancelReportTaskMethod;
    if ((getCancelReportTaskMethod = RequestHandlerGrpc.getCancelReportTaskMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getCancelReportTaskMethod = RequestHandlerGrpc.getCancelReportTaskMethod) == null) {
          RequestHandlerGrpc.getCancelReportTaskMethod = getCancelReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CancelReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("CancelReportTask"))
              .build();
        }
      }
    }
    return getCancelReportTaskMethod;
  }

  /**
   * Cached descriptor for DeleteReportTask, also answered with Empty.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest,
      com.google.protobuf.Empty> getDeleteReportTaskMethod;

  /**
   * Lazily builds the unary DeleteReportTask descriptor; like CancelReportTask, a success carries
   * no payload beyond the OK status.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteReportTask",
      requestType = com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest,
      com.google.protobuf.Empty> getDeleteReportTaskMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest, com.google.protobuf.Empty> getDeleteReportTaskMethod;
    if ((getDeleteReportTaskMethod = RequestHandlerGrpc.getDeleteReportTaskMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getDeleteReportTaskMethod = RequestHandlerGrpc.getDeleteReportTaskMethod) == null) {
          RequestHandlerGrpc.getDeleteReportTaskMethod = getDeleteReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "DeleteReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("DeleteReportTask"))
              .build();
        }
      }
    }
    return getDeleteReportTaskMethod;
  }

  /**
   * Cached descriptor for WatchReportTasks, the only one of the eight calls whose type is not
   * UNARY.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest,
      com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse> getWatchReportTasksMethod;

  /**
   * Builds the server-streaming WatchReportTasks descriptor, where one request can yield many
   * WatchReportTasksResponse messages. The type set here must agree with the annotation, with
   * asyncServerStreamingCall in bindService, and with the streaming client calls in the async and
   * blocking stubs.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "WatchReportTasks",
      requestType = com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest,
      com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse> getWatchReportTasksMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest, com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse> getWatchReportTasksMethod;
    if ((getWatchReportTasksMethod = RequestHandlerGrpc.getWatchReportTasksMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getWatchReportTasksMethod = RequestHandlerGrpc.getWatchReportTasksMethod) == null) {
          // SERVER_STREAMING tells the channel to expect zero or more response messages before the
          // call closes, unlike the single response of the other seven calls.
          RequestHandlerGrpc.getWatchReportTasksMethod = getWatchReportTasksMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest, com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "WatchReportTasks"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("WatchReportTasks"))
              .build();
        }
      }
    }
    return getWatchReportTasksMethod;
  }

  /**
   * Cached descriptor for GetReportResultMetadata, a unary call answered with
   * ReportResultMetadataResponse.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest,
      com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse> getGetReportResultMetadataMethod;

  /**
   * Lazily builds the GetReportResultMetadata descriptor under the same locking scheme as the
   * other getters.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetReportResultMetadata",
      requestType = com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest,
      com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse> getGetReportResultMetadataMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest, com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse> getGetReportResultMetadataMethod;
    if ((getGetReportResultMetadataMethod = RequestHandlerGrpc.getGetReportResultMetadataMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getGetReportResultMetadataMethod = RequestHandlerGrpc.getGetReportResultMetadataMethod) == null) {
          RequestHandlerGrpc.getGetReportResultMetadataMethod = getGetReportResultMetadataMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest, com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetReportResultMetadata"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("GetReportResultMetadata"))
              .build();
        }
      }
    }
    return getGetReportResultMetadataMethod;
  }

  /**
   * Cached descriptor for ListReportResultTableRows. Its message types are ListReportRowsRequest
   * and ListReportRowsResponse, whose names differ from the call name, so the name string, not the
   * type names, identifies the call.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest,
      com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse> getListReportResultTableRowsMethod;

  /**
   * Lazily builds the ListReportResultTableRows descriptor. The string "ListReportResultTableRows"
   * appears in the annotation, in generateFullMethodName and in the schema supplier, and all three
   * must stay equal.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListReportResultTableRows",
      requestType = com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest,
      com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse> getListReportResultTableRowsMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest, com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse> getListReportResultTableRowsMethod;
    if ((getListReportResultTableRowsMethod = RequestHandlerGrpc.getListReportResultTableRowsMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getListReportResultTableRowsMethod = RequestHandlerGrpc.getListReportResultTableRowsMethod) == null) {
          RequestHandlerGrpc.getListReportResultTableRowsMethod = getListReportResultTableRowsMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest, com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListReportResultTableRows"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("ListReportResultTableRows"))
              .build();
        }
      }
    }
    return getListReportResultTableRowsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static RequestHandlerStub newStub(io.grpc.Channel channel) {
    // Anonymous factory that AbstractStub uses to construct the concrete stub type; it exists
    // because the constructor is private to the nested class.
    io.grpc.stub.AbstractStub.StubFactory<RequestHandlerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RequestHandlerStub>() {
        @java.lang.Override
        public RequestHandlerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RequestHandlerStub(channel, callOptions);
        }
      };
    // Creates the first stub from the factory with default call options; derived stubs made later
    // through withDeadline and similar methods go through build instead.
    return RequestHandlerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static RequestHandlerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern as newStub, producing the blocking style whose methods return results
    // directly.
    io.grpc.stub.AbstractStub.StubFactory<RequestHandlerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RequestHandlerBlockingStub>() {
        @java.lang.Override
        public RequestHandlerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RequestHandlerBlockingStub(channel, callOptions);
        }
      };
    // Returns a blocking stub bound to the channel with default call options.
    return RequestHandlerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static RequestHandlerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for the future style; this stub exposes only the seven unary calls, since a single
    // future cannot represent the WatchReportTasks stream.
    io.grpc.stub.AbstractStub.StubFactory<RequestHandlerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RequestHandlerFutureStub>() {
        @java.lang.Override
        public RequestHandlerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RequestHandlerFutureStub(channel, callOptions);
        }
      };
    // Returns a future stub bound to the channel with default call options.
    return RequestHandlerFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side base: a service implementation subclasses this and overrides the calls it
   * supports. Any call left unoverridden still answers, but with an UNIMPLEMENTED status instead
   * of data. bindService is final, so registration of all eight calls cannot be altered by
   * subclasses.
   */
  public static abstract class RequestHandlerImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * Create a new report task.
     * </pre>
     */
    public void createReportTask(com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ReportTask> responseObserver) {
      // Default reply: closes the call through responseObserver with UNIMPLEMENTED status and
      // sends no message, until a subclass overrides this method.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateReportTaskMethod(), responseObserver);
    }

    /**
     * <pre>
     * List the statuses of report tasks.
     * </pre>
     */
    public void listReportTasks(com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListReportTasksMethod(), responseObserver);
    }

    /**
     * <pre>
     * Get the status of a report task.
     * </pre>
     */
    public void getReportTask(com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ReportTask> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetReportTaskMethod(), responseObserver);
    }

    /**
     * <pre>
     * Cancel a report task.
     * </pre>
     */
    public void cancelReportTask(com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCancelReportTaskMethod(), responseObserver);
    }

    /**
     * <pre>
     * Delete a report task.
     * </pre>
     */
    public void deleteReportTask(com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteReportTaskMethod(), responseObserver);
    }

    /**
     * <pre>
     * Stream the status of the requested report tasks.
     * </pre>
     */
    public void watchReportTasks(com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse> responseObserver) {
      // Same default as the unary calls: the stream ends immediately with UNIMPLEMENTED and the
      // observer receives no WatchReportTasksResponse.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getWatchReportTasksMethod(), responseObserver);
    }

    /**
     * <pre>
     * Return the report result metadata.
     * </pre>
     */
    public void getReportResultMetadata(com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetReportResultMetadataMethod(), responseObserver);
    }

    /**
     * <pre>
     * Return rows of the report result table.
     * </pre>
     */
    public void listReportResultTableRows(com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListReportResultTableRowsMethod(), responseObserver);
    }

    /**
     * Builds a new ServerServiceDefinition on each call. It pairs every descriptor with a
     * MethodHandlers that holds this instance and the matching METHODID constant. Seven entries
     * use asyncUnaryCall and WatchReportTasks uses asyncServerStreamingCall. Both adapters invoke
     * the first MethodHandlers.invoke with the decoded request.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Starting from getServiceDescriptor makes the builder check each added method against the
      // service's own method list, so a descriptor missing from that list, or added twice, fails
      // here rather than at call time.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getCreateReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest,
                com.melritix.analytics_api.request_handler.v3.ReportTask>(
                  this, METHODID_CREATE_REPORT_TASK)))
          .addMethod(
            getListReportTasksMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest,
                com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse>(
                  this, METHODID_LIST_REPORT_TASKS)))
          .addMethod(
            getGetReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest,
                com.melritix.analytics_api.request_handler.v3.ReportTask>(
                  this, METHODID_GET_REPORT_TASK)))
          .addMethod(
            getCancelReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CANCEL_REPORT_TASK)))
          .addMethod(
            getDeleteReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_DELETE_REPORT_TASK)))
          .addMethod(
            getWatchReportTasksMethod(),
            io.grpc.stub.ServerCalls.asyncServerStreamingCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest,
                com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse>(
                  this, METHODID_WATCH_REPORT_TASKS)))
          .addMethod(
            getGetReportResultMetadataMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest,
                com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse>(
                  this, METHODID_GET_REPORT_RESULT_METADATA)))
          .addMethod(
            getListReportResultTableRowsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest,
                com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse>(
                  this, METHODID_LIST_REPORT_RESULT_TABLE_ROWS)))
          .build();
    }
  }

  /**
   * Asynchronous client: each call returns at once and delivers results through the StreamObserver
   * passed in.
   */
  public static final class RequestHandlerStub extends io.grpc.stub.AbstractAsyncStub<RequestHandlerStub> {
    /**
     * Private so instances come only from newStub or from build on an existing stub.
     */
    private RequestHandlerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Used by AbstractStub when deriving a copy with changed call options; it keeps the channel
     * and applies the new options.
     */
    @java.lang.Override
    protected RequestHandlerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RequestHandlerStub(channel, callOptions);
    }

    /**
     * <pre>
     * Create a new report task.
     * </pre>
     */
    public void createReportTask(com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ReportTask> responseObserver) {
      // Opens a fresh ClientCall for every invocation, using the current call options such as
      // deadline, then sends the single request. onNext and onCompleted, or onError, arrive on
      // responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * List the statuses of report tasks.
     * </pre>
     */
    public void listReportTasks(com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListReportTasksMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Get the status of a report task.
     * </pre>
     */
    public void getReportTask(com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ReportTask> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Cancel a report task.
     * </pre>
     */
    public void cancelReportTask(com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCancelReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Delete a report task.
     * </pre>
     */
    public void deleteReportTask(com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Stream the status of the requested report tasks.
     * </pre>
     */
    public void watchReportTasks(com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse> responseObserver) {
      // Streaming variant: responseObserver may get many onNext calls, one per
      // WatchReportTasksResponse, before onCompleted or onError.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getWatchReportTasksMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Return the report result metadata.
     * </pre>
     */
    public void getReportResultMetadata(com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetReportResultMetadataMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Return rows of the report result table.
     * </pre>
     */
    public void listReportResultTableRows(com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListReportResultTableRowsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client: each unary call waits on the calling thread for the response and surfaces a
   * non-OK status as an exception.
   */
  public static final class RequestHandlerBlockingStub extends io.grpc.stub.AbstractBlockingStub<RequestHandlerBlockingStub> {
    /**
     * Private constructor; instances come from newBlockingStub or build.
     */
    private RequestHandlerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Recreates the blocking stub with new call options while keeping the same channel.
     */
    @java.lang.Override
    protected RequestHandlerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RequestHandlerBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Create a new report task.
     * </pre>
     */
    public com.melritix.analytics_api.request_handler.v3.ReportTask createReportTask(com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest request) {
      // Blocks until the server replies; a failure status is thrown as a StatusRuntimeException
      // instead of being returned.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * List the statuses of report tasks.
     * </pre>
     */
    public com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse listReportTasks(com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListReportTasksMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Get the status of a report task.
     * </pre>
     */
    public com.melritix.analytics_api.request_handler.v3.ReportTask getReportTask(com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Cancel a report task.
     * </pre>
     */
    public com.google.protobuf.Empty cancelReportTask(com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest request) {
      // Returns an Empty message on success, so the only useful signal is whether the call returns
      // or throws.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCancelReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Delete a report task.
     * </pre>
     */
    public com.google.protobuf.Empty deleteReportTask(com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Stream the status of the requested report tasks.
     * </pre>
     */
    public java.util.Iterator<com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse> watchReportTasks(
        com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest request) {
      // Returns an Iterator whose hasNext and next block until the next streamed message or the
      // end of the stream; the call stays open while the iterator is not drained.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getWatchReportTasksMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Return the report result metadata.
     * </pre>
     */
    public com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse getReportResultMetadata(com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetReportResultMetadataMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Return rows of the report result table.
     * </pre>
     */
    public com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse listReportResultTableRows(com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListReportResultTableRowsMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future-based client: each unary call returns a ListenableFuture completed with the response or
   * failed with the call status.
   */
  public static final class RequestHandlerFutureStub extends io.grpc.stub.AbstractFutureStub<RequestHandlerFutureStub> {
    /**
     * Private constructor; instances come from newFutureStub or build.
     */
    private RequestHandlerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Recreates the future stub with new call options on the same channel.
     */
    @java.lang.Override
    protected RequestHandlerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RequestHandlerFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Create a new report task.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v3.ReportTask> createReportTask(
        com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest request) {
      // Starts the call immediately; cancelling the returned future cancels the underlying call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * List the statuses of report tasks.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse> listReportTasks(
        com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListReportTasksMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Get the status of a report task.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v3.ReportTask> getReportTask(
        com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Cancel a report task.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> cancelReportTask(
        com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCancelReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Delete a report task.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> deleteReportTask(
        com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Return the report result metadata.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse> getReportResultMetadata(
        com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetReportResultMetadataMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Return rows of the report result table.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse> listReportResultTableRows(
        com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListReportResultTableRowsMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dispatch keys from 0 to 7, one per call. Each must be unique and must match both the case in
   * MethodHandlers.invoke and the value passed in bindService. For example, CancelReportTask is
   * bound with 3, so its requests take case 3 and are cast to CancelReportTaskRequest.
   */
  private static final int METHODID_CREATE_REPORT_TASK = 0;
  private static final int METHODID_LIST_REPORT_TASKS = 1;
  private static final int METHODID_GET_REPORT_TASK = 2;
  private static final int METHODID_CANCEL_REPORT_TASK = 3;
  private static final int METHODID_DELETE_REPORT_TASK = 4;
  private static final int METHODID_WATCH_REPORT_TASKS = 5;
  private static final int METHODID_GET_REPORT_RESULT_METADATA = 6;
  /**
   * Highest id; a new call would take the next free value and needs its own case and bindService
   * entry.
   */
  private static final int METHODID_LIST_REPORT_RESULT_TABLE_ROWS = 7;

  /**
   * One object per bound call that adapts the gRPC handler interfaces to the plain methods of
   * RequestHandlerImplBase. It implements all four streaming shapes so a single class can serve
   * every call type. Only the request-per-call form is reachable from the calls bound here.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Service implementation shared by all eight handlers created in one bindService call.
     */
    private final RequestHandlerImplBase serviceImpl;
    /**
     * Chooses the target method in invoke; fixed at construction.
     */
    private final int methodId;

    /**
     * Both values come only from bindService, which passes this and one of the METHODID constants.
     */
    MethodHandlers(RequestHandlerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Entry for unary and server-streaming calls. Casts the request and observer to the types of
     * the chosen call; the casts hold because bindService pairs each id with the descriptor of the
     * same message types.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The switch on the fixed id selects the ImplBase method. Each case ends in break so exactly
      // one method runs per request.
      switch (methodId) {
        case METHODID_CREATE_REPORT_TASK:
          serviceImpl.createReportTask((com.melritix.analytics_api.request_handler.v3.CreateReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ReportTask>) responseObserver);
          break;
        case METHODID_LIST_REPORT_TASKS:
          serviceImpl.listReportTasks((com.melritix.analytics_api.request_handler.v3.ListReportTasksRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ListReportTasksResponse>) responseObserver);
          break;
        case METHODID_GET_REPORT_TASK:
          serviceImpl.getReportTask((com.melritix.analytics_api.request_handler.v3.GetReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ReportTask>) responseObserver);
          break;
        case METHODID_CANCEL_REPORT_TASK:
          serviceImpl.cancelReportTask((com.melritix.analytics_api.request_handler.v3.CancelReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_DELETE_REPORT_TASK:
          serviceImpl.deleteReportTask((com.melritix.analytics_api.request_handler.v3.DeleteReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_WATCH_REPORT_TASKS:
          serviceImpl.watchReportTasks((com.melritix.analytics_api.request_handler.v3.WatchReportTasksRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.WatchReportTasksResponse>) responseObserver);
          break;
        case METHODID_GET_REPORT_RESULT_METADATA:
          serviceImpl.getReportResultMetadata((com.melritix.analytics_api.request_handler.v3.GetReportResultMetadataRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ReportResultMetadataResponse>) responseObserver);
          break;
        case METHODID_LIST_REPORT_RESULT_TABLE_ROWS:
          serviceImpl.listReportResultTableRows((com.melritix.analytics_api.request_handler.v3.ListReportRowsRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v3.ListReportRowsResponse>) responseObserver);
          break;
        default:
          // Reached only for an id with no case, which bindService never passes; it signals a
          // broken pairing rather than bad client input.
          throw new AssertionError();
      }
    }

    /**
     * Entry for client-streaming and bidirectional calls. None of the eight calls streams
     * requests, so no id is routed here, and every path throws.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Shared base that gives tooling lazy access to the proto schema for this service: the file
   * descriptor, then the service inside it by name.
   */
  private static abstract class RequestHandlerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    RequestHandlerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Delegates to the RequestHandlerProto descriptor, which holds the parsed proto file that
      // declares the service and its messages.
      return com.melritix.analytics_api.request_handler.v3.RequestHandlerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its short name, so this string must match the service name in the
      // proto file; protobuf returns null when no service has that name.
      return getFileDescriptor().findServiceByName("RequestHandler");
    }
  }

  /**
   * Attached to the whole service descriptor in getServiceDescriptor; adds nothing beyond the base
   * lookups.
   */
  private static final class RequestHandlerFileDescriptorSupplier
      extends RequestHandlerBaseDescriptorSupplier {
    RequestHandlerFileDescriptorSupplier() {}
  }

  /**
   * Attached to one call descriptor; adds a lookup of that call's proto method by name.
   */
  private static final class RequestHandlerMethodDescriptorSupplier
      extends RequestHandlerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Proto method name passed by each descriptor getter, for example "WatchReportTasks".
     */
    private final String methodName;

    RequestHandlerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the method inside the service found by the base class; a name that the proto does
      // not declare yields null from findMethodByName.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Service-wide descriptor, null until getServiceDescriptor first runs, then shared by
   * bindService and any tooling.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Builds the service descriptor once, with the same double-checked locking and class monitor as
   * the per-call getters, and returns the same object afterwards.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (RequestHandlerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Gathers all eight call descriptors under SERVICE_NAME. Each getter re-enters the
          // monitor already held here, so it runs without blocking. A call left out of this list
          // would be rejected when bindService adds it.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new RequestHandlerFileDescriptorSupplier())
              .addMethod(getCreateReportTaskMethod())
              .addMethod(getListReportTasksMethod())
              .addMethod(getGetReportTaskMethod())
              .addMethod(getCancelReportTaskMethod())
              .addMethod(getDeleteReportTaskMethod())
              .addMethod(getWatchReportTasksMethod())
              .addMethod(getGetReportResultMetadataMethod())
              .addMethod(getListReportResultTableRowsMethod())
              .build();
        }
      }
    }
    return result;
  }
}
