/*
 * Provides the client and server plumbing for a gRPC service of eight report-task calls: seven
 * unary calls and one server-streaming call, WatchReportTasks. Each call has a lazily built,
 * cached MethodDescriptor that joins its full wire name with protobuf marshallers. The three
 * client stubs, the server binding and the service descriptor all fetch descriptors through the
 * same getters, so both ends agree on names, message types and call kinds. On the server,
 * bindService routes each incoming call through MethodHandlers, using a small integer id, to the
 * matching override in a RequestHandlerImplBase subclass.
 */
package com.melritix.analytics_api.request_handler.v2;

public final class RequestHandlerGrpc {

  /**
   * The private constructor keeps the holder from being instantiated. Every member is static or a
   * nested type, so callers use the class only through its static getters and stub factories.
   */
  private RequestHandlerGrpc() {}

  /**
   * Prefix of every full method name, in the form SERVICE_NAME/MethodName, and the name given to
   * the ServiceDescriptor. Clients and servers match calls on this exact string, so changing it
   * breaks interop with any peer built from the old value. It is kept apart from the Java package,
   * so moving or renaming classes does not change it.
   */
  public static final String SERVICE_NAME = "liveaction.analytics_api.request_handler.v2.RequestHandler";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest,
      com.melritix.analytics_api.request_handler.v2.ReportTask> getCreateReportTaskMethod;

  /**
   * Returns the shared descriptor for the unary CreateReportTask call, building it on first use
   * with double-checked locking. The annotation repeats the name, types and call kind as
   * constants, and those values must stay equal to what the builder sets.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateReportTask",
      requestType = com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v2.ReportTask.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest,
      com.melritix.analytics_api.request_handler.v2.ReportTask> getCreateReportTaskMethod() {
    // The volatile field is read into a local, so the fast path pays for one volatile read and the
    // value returned is the same one that was tested.
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest, com.melritix.analytics_api.request_handler.v2.ReportTask> getCreateReportTaskMethod;
    // Unsynchronized first check. Once the descriptor exists, callers return here without ever
    // taking the class lock.
    if ((getCreateReportTaskMethod = RequestHandlerGrpc.getCreateReportTaskMethod) == null) {
      // The class object is the lock that every descriptor getter and getServiceDescriptor share,
      // so only one thread builds descriptors at a time.
      synchronized (RequestHandlerGrpc.class) {
        // Second check under the lock. A thread that lost the race sees the instance the winner
        // published and does not build a second one.
        if ((getCreateReportTaskMethod = RequestHandlerGrpc.getCreateReportTaskMethod) == null) {
          // The chained assignment publishes to the volatile field and sets the local at once. The
          // builder's full name comes from generateFullMethodName, which joins service and method
          // with a slash, the same string the annotation spells out by hand. Marshallers parse
          // incoming bytes through the default instance of each message type.
          RequestHandlerGrpc.getCreateReportTaskMethod = getCreateReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest, com.melritix.analytics_api.request_handler.v2.ReportTask>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "CreateReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.ReportTask.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("CreateReportTask"))
              .build();
        }
      }
    }
    // Returns the local, which is non-null whichever path set it.
    return getCreateReportTaskMethod;
  }

  /**
   * Cache for the ListReportTasks descriptor. It starts null and is written once under the class
   * lock; volatile makes a fully built descriptor visible to threads that read it without the
   * lock.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest,
      com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse> getListReportTasksMethod;

  /**
   * Descriptor for the unary ListReportTasks call, built lazily in the same way as the other
   * getters: volatile read, lock, recheck, build, publish.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListReportTasks",
      requestType = com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest,
      com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse> getListReportTasksMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest, com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse> getListReportTasksMethod;
    // Fast path: after the first successful build, this read alone yields the result.
    if ((getListReportTasksMethod = RequestHandlerGrpc.getListReportTasksMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getListReportTasksMethod = RequestHandlerGrpc.getListReportTasksMethod) == null) {
          // Request and response marshallers come from the default instances of
          // ListReportTasksRequest and ListReportTasksResponse. setSampledToLocalTracing flags
          // these calls for sampling by gRPC's local tracing.
          RequestHandlerGrpc.getListReportTasksMethod = getListReportTasksMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest, com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ListReportTasks"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("ListReportTasks"))
              .build();
        }
      }
    }
    return getListReportTasksMethod;
  }

  /**
   * Cache for the GetReportTask descriptor. Its response type, ReportTask, is also the response
   * type of CreateReportTask, while its request type is different.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest,
      com.melritix.analytics_api.request_handler.v2.ReportTask> getGetReportTaskMethod;

  /**
   * Descriptor for the unary GetReportTask call, built and cached with the same locked recheck as
   * the other getters.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetReportTask",
      requestType = com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v2.ReportTask.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest,
      com.melritix.analytics_api.request_handler.v2.ReportTask> getGetReportTaskMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest, com.melritix.analytics_api.request_handler.v2.ReportTask> getGetReportTaskMethod;
    if ((getGetReportTaskMethod = RequestHandlerGrpc.getGetReportTaskMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getGetReportTaskMethod = RequestHandlerGrpc.getGetReportTaskMethod) == null) {
          // The schema descriptor supplier carries only the method name. The protobuf
          // MethodDescriptor is looked up later by that name, so the string must match the
          // method's name in the proto service.
          RequestHandlerGrpc.getGetReportTaskMethod = getGetReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest, com.melritix.analytics_api.request_handler.v2.ReportTask>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.ReportTask.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("GetReportTask"))
              .build();
        }
      }
    }
    return getGetReportTaskMethod;
  }

  /**
   * Cache for the CancelReportTask descriptor, whose response is google.protobuf.Empty, so a
   * successful call carries no payload.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest,
      com.google.protobuf.Empty> getCancelReportTaskMethod;

  /**
   * Descriptor for the unary CancelReportTask call. The response marshaller is built from Empty's
   * default instance, so success is signalled only by an OK status with an empty message.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CancelReportTask",
      requestType = com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest,
      com.google.protobuf.Empty> getCancelReportTaskMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest, com.google.protobuf.Empty> getCancelReportTaskMethod;
    if ((getCancelReportTaskMethod = RequestHandlerGrpc.getCancelReportTaskMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getCancelReportTaskMethod = RequestHandlerGrpc.getCancelReportTaskMethod) == null) {
          // Built once under the class lock. A later caller on any thread gets this same instance
          // through the volatile field.
          RequestHandlerGrpc.getCancelReportTaskMethod = getCancelReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "CancelReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest.getDefaultInstance()))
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
   * Cache for the DeleteReportTask descriptor. Like cancel, it takes its own request type and
   * answers with Empty.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest,
      com.google.protobuf.Empty> getDeleteReportTaskMethod;

  /**
   * Descriptor for the unary DeleteReportTask call, built lazily under the shared class lock.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteReportTask",
      requestType = com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest,
      com.google.protobuf.Empty> getDeleteReportTaskMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest, com.google.protobuf.Empty> getDeleteReportTaskMethod;
    if ((getDeleteReportTaskMethod = RequestHandlerGrpc.getDeleteReportTaskMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getDeleteReportTaskMethod = RequestHandlerGrpc.getDeleteReportTaskMethod) == null) {
          // The full method name joins SERVICE_NAME and the method name with a slash. A server
          // binding this descriptor answers only calls whose path matches that string exactly.
          RequestHandlerGrpc.getDeleteReportTaskMethod = getDeleteReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "DeleteReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest.getDefaultInstance()))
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
   * Cache for the WatchReportTasks descriptor, the only server-streaming call of the eight.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest,
      com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse> getWatchReportTasksMethod;

  /**
   * Descriptor for WatchReportTasks: one request and a stream of WatchReportTasksResponse messages
   * back. The SERVER_STREAMING kind here must match the handler type chosen in bindService and the
   * client helpers used by the stubs, which are asyncServerStreamingCall and
   * blockingServerStreamingCall.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "WatchReportTasks",
      requestType = com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest,
      com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse> getWatchReportTasksMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest, com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse> getWatchReportTasksMethod;
    if ((getWatchReportTasksMethod = RequestHandlerGrpc.getWatchReportTasksMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getWatchReportTasksMethod = RequestHandlerGrpc.getWatchReportTasksMethod) == null) {
          // The type is set to SERVER_STREAMING. A unary call on this descriptor would expect
          // exactly one response and would not fit the stream the server sends.
          RequestHandlerGrpc.getWatchReportTasksMethod = getWatchReportTasksMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest, com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "WatchReportTasks"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("WatchReportTasks"))
              .build();
        }
      }
    }
    return getWatchReportTasksMethod;
  }

  /**
   * Cache for the GetReportResultMetadata descriptor, whose response type is named
   * ReportResultMetadataResponse rather than after the method.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest,
      com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse> getGetReportResultMetadataMethod;

  /**
   * Descriptor for the unary GetReportResultMetadata call, created on first use and reused
   * afterwards.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetReportResultMetadata",
      requestType = com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest,
      com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse> getGetReportResultMetadataMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest, com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse> getGetReportResultMetadataMethod;
    if ((getGetReportResultMetadataMethod = RequestHandlerGrpc.getGetReportResultMetadataMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getGetReportResultMetadataMethod = RequestHandlerGrpc.getGetReportResultMetadataMethod) == null) {
          // The request marshaller uses GetReportResultMetadataRequest and the response marshaller
          // uses ReportResultMetadataResponse, so both ends must exchange exactly these message
          // types.
          RequestHandlerGrpc.getGetReportResultMetadataMethod = getGetReportResultMetadataMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest, com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetReportResultMetadata"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("GetReportResultMetadata"))
              .build();
        }
      }
    }
    return getGetReportResultMetadataMethod;
  }

  /**
   * Cache for the ListReportResultTableRows descriptor. Its message types, ListReportRowsRequest
   * and ListReportRowsResponse, do not follow the method name, so the descriptor's type parameters
   * are the place to check which messages travel on the wire.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest,
      com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse> getListReportResultTableRowsMethod;

  /**
   * Descriptor for the unary ListReportResultTableRows call, built with the same locked recheck as
   * the others.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListReportResultTableRows",
      requestType = com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest,
      com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse> getListReportResultTableRowsMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest, com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse> getListReportResultTableRowsMethod;
    if ((getListReportResultTableRowsMethod = RequestHandlerGrpc.getListReportResultTableRowsMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getListReportResultTableRowsMethod = RequestHandlerGrpc.getListReportResultTableRowsMethod) == null) {
          // The wire name is ListReportResultTableRows, while the message classes are the
          // ListReportRows pair. Renaming either side means changing both the builder and the
          // annotation.
          RequestHandlerGrpc.getListReportResultTableRowsMethod = getListReportResultTableRowsMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest, com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ListReportResultTableRows"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse.getDefaultInstance()))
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
    // The anonymous StubFactory lets the abstract stub base create instances through the private
    // constructor.
    io.grpc.stub.AbstractStub.StubFactory<RequestHandlerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RequestHandlerStub>() {
        @java.lang.Override
        public RequestHandlerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RequestHandlerStub(channel, callOptions);
        }
      };
    // AbstractStub.newStub calls the factory with the given channel and default CallOptions.
    // Per-call settings are added later through the stub's with* methods, which return copies.
    return RequestHandlerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static RequestHandlerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Factory for blocking stubs, needed because RequestHandlerBlockingStub's constructor is
    // private.
    io.grpc.stub.AbstractStub.StubFactory<RequestHandlerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RequestHandlerBlockingStub>() {
        @java.lang.Override
        public RequestHandlerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RequestHandlerBlockingStub(channel, callOptions);
        }
      };
    // The new blocking stub starts with default CallOptions, so it has no deadline unless
    // withDeadline or withDeadlineAfter is applied to it.
    return RequestHandlerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static RequestHandlerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for future stubs, needed because the constructor of RequestHandlerFutureStub is
    // private.
    io.grpc.stub.AbstractStub.StubFactory<RequestHandlerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RequestHandlerFutureStub>() {
        @java.lang.Override
        public RequestHandlerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RequestHandlerFutureStub(channel, callOptions);
        }
      };
    // The resulting stub offers only the seven unary calls, since a ListenableFuture holds a
    // single response and cannot carry the WatchReportTasks stream.
    return RequestHandlerFutureStub.newStub(factory, channel);
  }

  /**
   * Server base class: a subclass overrides the calls it serves and registers itself through
   * bindService. Each method not overridden answers its call with an UNIMPLEMENTED status instead
   * of failing when the service is registered, so a partial service still binds and serves.
   */
  public static abstract class RequestHandlerImplBase implements io.grpc.BindableService {

    /**
     * Default body: reports UNIMPLEMENTED to the caller through responseObserver and ignores the
     * request. An override must finish the call by calling onNext then onCompleted, or onError.
     */
    public void createReportTask(com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ReportTask> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateReportTaskMethod(), responseObserver);
    }

    /**
     * Unimplemented default for ListReportTasks. An override sends one ListReportTasksResponse and
     * completes the observer.
     */
    public void listReportTasks(com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListReportTasksMethod(), responseObserver);
    }

    /**
     * Unimplemented default for GetReportTask. An override answers with one ReportTask.
     */
    public void getReportTask(com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ReportTask> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetReportTaskMethod(), responseObserver);
    }

    /**
     * Unimplemented default for CancelReportTask. An override that succeeds sends an Empty and
     * then completes.
     */
    public void cancelReportTask(com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCancelReportTaskMethod(), responseObserver);
    }

    /**
     * Unimplemented default for DeleteReportTask, finished with UNIMPLEMENTED in the same way as
     * the others.
     */
    public void deleteReportTask(com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteReportTaskMethod(), responseObserver);
    }

    /**
     * Default for the streaming watch call: it closes the stream with UNIMPLEMENTED through the
     * same helper the unary defaults use. An override may call onNext any number of times before
     * onCompleted or onError ends the stream.
     */
    public void watchReportTasks(com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getWatchReportTasksMethod(), responseObserver);
    }

    /**
     * Unimplemented default for GetReportResultMetadata. An override sends one
     * ReportResultMetadataResponse.
     */
    public void getReportResultMetadata(com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetReportResultMetadataMethod(), responseObserver);
    }

    /**
     * Unimplemented default for ListReportResultTableRows. An override sends one
     * ListReportRowsResponse.
     */
    public void listReportResultTableRows(com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListReportResultTableRowsMethod(), responseObserver);
    }

    /**
     * Builds the server definition from the shared service descriptor and adds each of the eight
     * descriptors with a MethodHandlers tagged by its id. The method is final, so subclasses
     * cannot change the wiring. Each METHODID passed here must match the descriptor it is paired
     * with, because MethodHandlers dispatches on the id alone; a mismatched pair would send a
     * request to the wrong override and fail its cast. WatchReportTasks alone is wrapped with
     * asyncServerStreamingCall.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getCreateReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest,
                com.melritix.analytics_api.request_handler.v2.ReportTask>(
                  this, METHODID_CREATE_REPORT_TASK)))
          .addMethod(
            getListReportTasksMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest,
                com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse>(
                  this, METHODID_LIST_REPORT_TASKS)))
          .addMethod(
            getGetReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest,
                com.melritix.analytics_api.request_handler.v2.ReportTask>(
                  this, METHODID_GET_REPORT_TASK)))
          .addMethod(
            getCancelReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CANCEL_REPORT_TASK)))
          .addMethod(
            getDeleteReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_DELETE_REPORT_TASK)))
          .addMethod(
            getWatchReportTasksMethod(),
            io.grpc.stub.ServerCalls.asyncServerStreamingCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest,
                com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse>(
                  this, METHODID_WATCH_REPORT_TASKS)))
          .addMethod(
            getGetReportResultMetadataMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest,
                com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse>(
                  this, METHODID_GET_REPORT_RESULT_METADATA)))
          .addMethod(
            getListReportResultTableRowsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest,
                com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse>(
                  this, METHODID_LIST_REPORT_RESULT_TABLE_ROWS)))
          .build();
    }
  }

  /**
   * Asynchronous client stub. Each call starts at once, returns nothing, and delivers its
   * response, stream or error to the StreamObserver passed in.
   */
  public static final class RequestHandlerStub extends io.grpc.stub.AbstractAsyncStub<RequestHandlerStub> {
    private RequestHandlerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the AbstractStub with* methods to produce a copy carrying new CallOptions.
     * Returning the concrete type keeps those copies typed as RequestHandlerStub.
     */
    @java.lang.Override
    protected RequestHandlerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RequestHandlerStub(channel, callOptions);
    }

    /**
     * Opens a new ClientCall on the channel with this stub's options, sends the single request and
     * half-closes. The single response, or an error status, arrives on responseObserver.
     */
    public void createReportTask(com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ReportTask> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Starts ListReportTasks asynchronously. The observer receives one ListReportTasksResponse
     * then onCompleted, or only onError.
     */
    public void listReportTasks(com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListReportTasksMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Starts GetReportTask asynchronously, with the result delivered to the observer rather than
     * returned.
     */
    public void getReportTask(com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ReportTask> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Asynchronous cancel request. On success the observer receives an Empty message.
     */
    public void cancelReportTask(com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCancelReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Asynchronous delete request, using the stub's current CallOptions such as any deadline set
     * on the stub.
     */
    public void deleteReportTask(com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Starts the watch stream. asyncServerStreamingCall is used here because the server may send
     * many WatchReportTasksResponse messages; onNext fires once per message until onCompleted or
     * onError.
     */
    public void watchReportTasks(com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getWatchReportTasksMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Asynchronous GetReportResultMetadata call with a single response.
     */
    public void getReportResultMetadata(com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetReportResultMetadataMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Asynchronous ListReportResultTableRows call, sending a ListReportRowsRequest and receiving
     * one ListReportRowsResponse.
     */
    public void listReportResultTableRows(com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListReportResultTableRowsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client stub. Each method waits on the calling thread for the result and reports a
   * failed status by throwing StatusRuntimeException.
   */
  public static final class RequestHandlerBlockingStub extends io.grpc.stub.AbstractBlockingStub<RequestHandlerBlockingStub> {
    private RequestHandlerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Makes a new blocking stub with the given options for the with* copy methods, leaving the
     * original unchanged.
     */
    @java.lang.Override
    protected RequestHandlerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RequestHandlerBlockingStub(channel, callOptions);
    }

    /**
     * Blocks until the server replies and returns the ReportTask. A non-OK status comes back as an
     * exception, not as a null result.
     */
    public com.melritix.analytics_api.request_handler.v2.ReportTask createReportTask(com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * Blocking list call, which returns one ListReportTasksResponse.
     */
    public com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse listReportTasks(com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListReportTasksMethod(), getCallOptions(), request);
    }

    /**
     * Blocking fetch of a single ReportTask.
     */
    public com.melritix.analytics_api.request_handler.v2.ReportTask getReportTask(com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * Blocking cancel. It returns an Empty on success, so the useful outcome is whether an
     * exception was thrown.
     */
    public com.google.protobuf.Empty cancelReportTask(com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCancelReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * Blocking delete, whose outcome is likewise signalled by an exception or its absence.
     */
    public com.google.protobuf.Empty deleteReportTask(com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * Returns an Iterator over the server's watch stream. hasNext and next block until a message,
     * the end of the stream or an error arrives, and an error is thrown from the iterator. A
     * caller that stops iterating early leaves the call open unless it is cancelled, for example
     * through a Context or deadline.
     */
    public java.util.Iterator<com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse> watchReportTasks(
        com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest request) {
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getWatchReportTasksMethod(), getCallOptions(), request);
    }

    /**
     * Blocking GetReportResultMetadata call.
     */
    public com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse getReportResultMetadata(com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetReportResultMetadataMethod(), getCallOptions(), request);
    }

    /**
     * Blocking ListReportResultTableRows call returning one ListReportRowsResponse.
     */
    public com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse listReportResultTableRows(com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListReportResultTableRowsMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future-style client stub for the unary calls. It has no WatchReportTasks method because a
   * single future cannot represent a stream of responses.
   */
  public static final class RequestHandlerFutureStub extends io.grpc.stub.AbstractFutureStub<RequestHandlerFutureStub> {
    private RequestHandlerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Supplies stub copies with changed CallOptions, as required by AbstractStub.
     */
    @java.lang.Override
    protected RequestHandlerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RequestHandlerFutureStub(channel, callOptions);
    }

    /**
     * Starts the call and returns a ListenableFuture right away. The future completes with the
     * ReportTask or fails with the status exception, and cancelling it cancels the underlying
     * call.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v2.ReportTask> createReportTask(
        com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * Future-returning ListReportTasks call.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse> listReportTasks(
        com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListReportTasksMethod(), getCallOptions()), request);
    }

    /**
     * Future-returning GetReportTask call.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v2.ReportTask> getReportTask(
        com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * Future-returning cancel, which completes with Empty on success.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> cancelReportTask(
        com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCancelReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * Future-returning delete, which completes with Empty on success.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> deleteReportTask(
        com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * Future-returning GetReportResultMetadata call.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse> getReportResultMetadata(
        com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetReportResultMetadataMethod(), getCallOptions()), request);
    }

    /**
     * Future-returning ListReportResultTableRows call.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse> listReportResultTableRows(
        com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListReportResultTableRowsMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dispatch ids paired with descriptors in bindService and matched in MethodHandlers.invoke. The
   * values only need to be distinct and to agree between those two places; for example, id 5
   * routes to watchReportTasks.
   */
  private static final int METHODID_CREATE_REPORT_TASK = 0;
  private static final int METHODID_LIST_REPORT_TASKS = 1;
  private static final int METHODID_GET_REPORT_TASK = 2;
  private static final int METHODID_CANCEL_REPORT_TASK = 3;
  private static final int METHODID_DELETE_REPORT_TASK = 4;
  private static final int METHODID_WATCH_REPORT_TASKS = 5;
  private static final int METHODID_GET_REPORT_RESULT_METADATA = 6;
  private static final int METHODID_LIST_REPORT_RESULT_TABLE_ROWS = 7;

  /**
   * One adapter class for every call kind: it implements all four ServerCalls method interfaces so
   * ServerCalls can accept it whatever the call type, and it forwards to the service through a
   * switch on methodId.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service implementation this handler forwards to. It is set by bindService to the
     * instance being bound.
     */
    private final RequestHandlerImplBase serviceImpl;
    /**
     * Which call this handler serves, taken from the METHODID constants.
     */
    private final int methodId;

    MethodHandlers(RequestHandlerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Entry point for unary and server-streaming calls. It casts the untyped request and observer
     * to the types of the chosen method, which the unchecked suppression allows; the casts hold
     * only because bindService pairs each id with the descriptor of the same method.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Each case forwards and breaks. A new method needs both a case here and an id constant.
      switch (methodId) {
        case METHODID_CREATE_REPORT_TASK:
          serviceImpl.createReportTask((com.melritix.analytics_api.request_handler.v2.CreateReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ReportTask>) responseObserver);
          break;
        case METHODID_LIST_REPORT_TASKS:
          serviceImpl.listReportTasks((com.melritix.analytics_api.request_handler.v2.ListReportTasksRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ListReportTasksResponse>) responseObserver);
          break;
        case METHODID_GET_REPORT_TASK:
          serviceImpl.getReportTask((com.melritix.analytics_api.request_handler.v2.GetReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ReportTask>) responseObserver);
          break;
        case METHODID_CANCEL_REPORT_TASK:
          serviceImpl.cancelReportTask((com.melritix.analytics_api.request_handler.v2.CancelReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_DELETE_REPORT_TASK:
          serviceImpl.deleteReportTask((com.melritix.analytics_api.request_handler.v2.DeleteReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        // The streaming watch call is dispatched through this same single-request invoke, since a
        // server-streaming call also begins with one request.
        case METHODID_WATCH_REPORT_TASKS:
          serviceImpl.watchReportTasks((com.melritix.analytics_api.request_handler.v2.WatchReportTasksRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.WatchReportTasksResponse>) responseObserver);
          break;
        case METHODID_GET_REPORT_RESULT_METADATA:
          serviceImpl.getReportResultMetadata((com.melritix.analytics_api.request_handler.v2.GetReportResultMetadataRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ReportResultMetadataResponse>) responseObserver);
          break;
        case METHODID_LIST_REPORT_RESULT_TABLE_ROWS:
          serviceImpl.listReportResultTableRows((com.melritix.analytics_api.request_handler.v2.ListReportRowsRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v2.ListReportRowsResponse>) responseObserver);
          break;
        // Reached only with an id that has no case, which signals a wiring error in bindService
        // rather than bad client input.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Entry point for client-streaming and bidirectional calls. None of the eight calls is of
     * those kinds, so the switch has only a default branch and every id fails there.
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
   * Shared base that gives gRPC reflection access to the protobuf schema: the file descriptor of
   * the compiled proto and, within it, the service descriptor.
   */
  private static abstract class RequestHandlerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    RequestHandlerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Gets the descriptor from RequestHandlerProto, so it reflects the proto compiled into that
      // class.
      return com.melritix.analytics_api.request_handler.v2.RequestHandlerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its simple proto name within the file. findServiceByName returns
      // null if the file declares no service by this name.
      return getFileDescriptor().findServiceByName("RequestHandler");
    }
  }

  /**
   * Supplier at service level with no members of its own, passed to the ServiceDescriptor as its
   * schema descriptor.
   */
  private static final class RequestHandlerFileDescriptorSupplier
      extends RequestHandlerBaseDescriptorSupplier {
    RequestHandlerFileDescriptorSupplier() {}
  }

  /**
   * Supplier at method level, one per descriptor, which resolves the protobuf MethodDescriptor
   * from its stored name when asked.
   */
  private static final class RequestHandlerMethodDescriptorSupplier
      extends RequestHandlerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * The method's simple proto name, such as CreateReportTask, which must match a method in the
     * proto service.
     */
    private final String methodName;

    RequestHandlerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The lookup runs on each call and is not cached. findMethodByName returns null if no method
      // of that name exists.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the ServiceDescriptor that lists all eight methods. It starts null and is written
   * once under the class lock.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Builds the ServiceDescriptor lazily with double-checked locking and returns the cached
   * instance afterwards. bindService calls it, so the first server bind also forces each method
   * descriptor to be built.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // The single volatile read on the fast path.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (RequestHandlerGrpc.class) {
        // Reread under the lock so that a thread arriving second returns the instance already
        // built.
        result = serviceDescriptor;
        if (result == null) {
          // Calls every descriptor getter while holding the class lock. Those getters lock the
          // same object, and Java monitors are reentrant, so this does not deadlock. Each getter
          // returns a cached instance, so this descriptor and the ones used by stubs and handlers
          // are the same objects.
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
    // Returns the cached or newly built descriptor, which is non-null by this point.
    return result;
  }
}
