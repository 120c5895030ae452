/*
 * Defines the client and server bindings for a report-task service over gRPC with protobuf
 * messages. The service has eight calls, seven unary and one server-streaming, that create, list,
 * fetch, cancel and delete report tasks, watch tasks, and read a report result's metadata and
 * table rows. Each call has a lazily built, cached MethodDescriptor that fixes its full name, call
 * type and message marshallers. Those descriptors are shared by the three client stubs, the server
 * base class and the service descriptor. On the server, bindService maps each descriptor to a
 * MethodHandlers instance, and the handler's integer ID routes the request back to the matching
 * overridable method.
 */
package com.melritix.analytics_api.request_handler.v1;

/**
 * <pre>
 * RequestHandler takes care of handling user requests, and provides report result access.
 * </pre>
 */
public final class RequestHandlerGrpc {

  /**
   * The private constructor blocks instantiation. The outer class only holds static descriptors,
   * stub factories and nested types.
   */
  private RequestHandlerGrpc() {}

  /**
   * This string is the prefix of every full method name ("service/method"), the key in the
   * RpcMethod annotations and the name of the ServiceDescriptor. Client and server must agree on
   * it byte for byte, so changing it makes this code stop matching any peer still using the old
   * name.
   */
  public static final java.lang.String SERVICE_NAME = "liveaction.analytics_api.request_handler.v1.RequestHandler";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest,
      com.melritix.analytics_api.request_handler.v1.ReportTask> getCreateReportTaskMethod;

  /**
   * The annotation repeats the descriptor's name, types and call type so tools can read them
   * without running the getter. Its fullMethodName joins SERVICE_NAME and the method with '/', the
   * same result generateFullMethodName produces in the builder below, so the two must be kept
   * equal by hand.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateReportTask",
      requestType = com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v1.ReportTask.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest,
      com.melritix.analytics_api.request_handler.v1.ReportTask> getCreateReportTaskMethod() {
    // Double-checked lazy initialisation. The volatile field is read once into this local, so the
    // common path after the first call costs a single volatile read and returns without locking.
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest, com.melritix.analytics_api.request_handler.v1.ReportTask> getCreateReportTaskMethod;
    // The first check runs without the lock. A non-null value is already fully built, because the
    // volatile write publishes the finished object.
    if ((getCreateReportTaskMethod = RequestHandlerGrpc.getCreateReportTaskMethod) == null) {
      // Every descriptor getter and getServiceDescriptor lock this same class monitor, so only one
      // lazy build of any kind runs at a time.
      synchronized (RequestHandlerGrpc.class) {
        // The second check is needed because another thread may have built and stored the
        // descriptor while this one waited for the lock. Without it, two distinct descriptor
        // objects for one method could end up in use.
        if ((getCreateReportTaskMethod = RequestHandlerGrpc.getCreateReportTaskMethod) == null) {
          // The chained assignment stores the new descriptor in both the shared field and the
          // local being returned. The marshallers use the message default instances to parse
          // incoming bytes into the right type. The schema supplier lets reflection services find
          // this method in the proto file by name. setSampledToLocalTracing(true) marks the method
          // for gRPC's local tracing.
          RequestHandlerGrpc.getCreateReportTaskMethod = getCreateReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest, com.melritix.analytics_api.request_handler.v1.ReportTask>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "CreateReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.ReportTask.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("CreateReportTask"))
              .build();
        }
      }
    }
    // Returns the local, not the field, so no second volatile read is made and the value checked
    // above is the one handed back.
    return getCreateReportTaskMethod;
  }

  /**
   * This is the cache for the ListReportTasks descriptor, filled by the getter below. It uses the
   * same double-checked pattern and lock as the CreateReportTask getter.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest,
      com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse> getListReportTasksMethod;

  /**
   * ListReportTasks is unary and takes a ListReportTasksRequest. Its response is a dedicated
   * ListReportTasksResponse, not the ReportTask type returned by create and get.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListReportTasks",
      requestType = com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest,
      com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse> getListReportTasksMethod() {
    // The local lets the fast path read the volatile field only once, as in the other getters.
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest, com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse> getListReportTasksMethod;
    if ((getListReportTasksMethod = RequestHandlerGrpc.getListReportTasksMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        // This repeats the null check under the lock so a descriptor stored by a racing thread is
        // reused rather than replaced.
        if ((getListReportTasksMethod = RequestHandlerGrpc.getListReportTasksMethod) == null) {
          // Both the static field and the local receive the new descriptor. The full name is
          // SERVICE_NAME followed by "/ListReportTasks".
          RequestHandlerGrpc.getListReportTasksMethod = getListReportTasksMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest, com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ListReportTasks"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("ListReportTasks"))
              .build();
        }
      }
    }
    // Returns the descriptor read or built above.
    return getListReportTasksMethod;
  }

  /**
   * This is the cache for GetReportTask. It shares ReportTask as its response type with
   * CreateReportTask, so both use a marshaller built from the same default instance.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest,
      com.melritix.analytics_api.request_handler.v1.ReportTask> getGetReportTaskMethod;

  /**
   * GetReportTask is unary: one GetReportTaskRequest in and one ReportTask out.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetReportTask",
      requestType = com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v1.ReportTask.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest,
      com.melritix.analytics_api.request_handler.v1.ReportTask> getGetReportTaskMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest, com.melritix.analytics_api.request_handler.v1.ReportTask> getGetReportTaskMethod;
    // This is the unsynchronized first check of the double-checked pattern.
    if ((getGetReportTaskMethod = RequestHandlerGrpc.getGetReportTaskMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getGetReportTaskMethod = RequestHandlerGrpc.getGetReportTaskMethod) == null) {
          // The descriptor is built once and kept for the life of the class, so every later caller
          // gets the same instance.
          RequestHandlerGrpc.getGetReportTaskMethod = getGetReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest, com.melritix.analytics_api.request_handler.v1.ReportTask>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.ReportTask.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("GetReportTask"))
              .build();
        }
      }
    }
    // Returns the cached or freshly built descriptor.
    return getGetReportTaskMethod;
  }

  /**
   * This is the cache for CancelReportTask. The response type is protobuf's Empty, so a successful
   * call carries no data beyond its OK status.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest,
      com.google.protobuf.Empty> getCancelReportTaskMethod;

  /**
   * CancelReportTask is unary with an Empty response, the same shape as DeleteReportTask.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CancelReportTask",
      requestType = com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest,
      com.google.protobuf.Empty> getCancelReportTaskMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest, com.google.protobuf.Empty> getCancelReportTaskMethod;
    // The first check runs without locking.
    if ((getCancelReportTaskMethod = RequestHandlerGrpc.getCancelReportTaskMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getCancelReportTaskMethod = RequestHandlerGrpc.getCancelReportTaskMethod) == null) {
          // The response marshaller is built from Empty's default instance, which is shared with
          // DeleteReportTask.
          RequestHandlerGrpc.getCancelReportTaskMethod = getCancelReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "CancelReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("CancelReportTask"))
              .build();
        }
      }
    }
    // Returns the cached or newly built descriptor.
    return getCancelReportTaskMethod;
  }

  /**
   * This is the cache for DeleteReportTask. Like cancel, it answers with Empty.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest,
      com.google.protobuf.Empty> getDeleteReportTaskMethod;

  /**
   * DeleteReportTask is unary with an Empty response.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteReportTask",
      requestType = com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest,
      com.google.protobuf.Empty> getDeleteReportTaskMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest, com.google.protobuf.Empty> getDeleteReportTaskMethod;
    // This is the lock-free fast path of the lazy build.
    if ((getDeleteReportTaskMethod = RequestHandlerGrpc.getDeleteReportTaskMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getDeleteReportTaskMethod = RequestHandlerGrpc.getDeleteReportTaskMethod) == null) {
          // The full name ends in "/DeleteReportTask". The supplier name must match the proto
          // method name exactly, or reflection lookup by name finds nothing.
          RequestHandlerGrpc.getDeleteReportTaskMethod = getDeleteReportTaskMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "DeleteReportTask"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("DeleteReportTask"))
              .build();
        }
      }
    }
    // Returns the cached or newly built descriptor.
    return getDeleteReportTaskMethod;
  }

  /**
   * This is the cache for WatchReportTasks, the only server-streaming call in the service.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest,
      com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse> getWatchReportTasksMethod;

  /**
   * methodType here is SERVER_STREAMING, so a single WatchReportTasksRequest can be answered by
   * any number of WatchReportTasksResponse messages. This type must agree with the builder's
   * setType below and with the asyncServerStreamingCall wrapper in bindService.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "WatchReportTasks",
      requestType = com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest,
      com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse> getWatchReportTasksMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest, com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse> getWatchReportTasksMethod;
    // The same double-checked read is used here as for the unary getters.
    if ((getWatchReportTasksMethod = RequestHandlerGrpc.getWatchReportTasksMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getWatchReportTasksMethod = RequestHandlerGrpc.getWatchReportTasksMethod) == null) {
          // setType(SERVER_STREAMING) is what makes client stubs expect a stream and the server
          // keep the call open after the first response. Changing it to UNARY would break the
          // streaming wrappers used for this method.
          RequestHandlerGrpc.getWatchReportTasksMethod = getWatchReportTasksMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest, com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "WatchReportTasks"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("WatchReportTasks"))
              .build();
        }
      }
    }
    // Returns the cached or newly built descriptor.
    return getWatchReportTasksMethod;
  }

  /**
   * This is the cache for GetReportResultMetadata. The response type is named
   * ReportResultMetadataResponse, not GetReportResultMetadataResponse.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest,
      com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse> getGetReportResultMetadataMethod;

  /**
   * GetReportResultMetadata is unary: one metadata request in and one metadata response out.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetReportResultMetadata",
      requestType = com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest,
      com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse> getGetReportResultMetadataMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest, com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse> getGetReportResultMetadataMethod;
    // The first check runs without the lock.
    if ((getGetReportResultMetadataMethod = RequestHandlerGrpc.getGetReportResultMetadataMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getGetReportResultMetadataMethod = RequestHandlerGrpc.getGetReportResultMetadataMethod) == null) {
          // The descriptor is built and published through the volatile field while the class lock
          // is held.
          RequestHandlerGrpc.getGetReportResultMetadataMethod = getGetReportResultMetadataMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest, com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetReportResultMetadata"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("GetReportResultMetadata"))
              .build();
        }
      }
    }
    // Returns the cached or newly built descriptor.
    return getGetReportResultMetadataMethod;
  }

  /**
   * The method is named ListReportResultTableRows, but its message types are ListReportRowsRequest
   * and ListReportRowsResponse. The names do not line up, so search by the method name, not the
   * message names.
   */
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest,
      com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse> getListReportResultTableRowsMethod;

  /**
   * ListReportResultTableRows is a unary call that returns one page of rows per request.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListReportResultTableRows",
      requestType = com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest.class,
      responseType = com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest,
      com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse> getListReportResultTableRowsMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest, com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse> getListReportResultTableRowsMethod;
    // This is the lock-free fast path of the lazy build.
    if ((getListReportResultTableRowsMethod = RequestHandlerGrpc.getListReportResultTableRowsMethod) == null) {
      synchronized (RequestHandlerGrpc.class) {
        if ((getListReportResultTableRowsMethod = RequestHandlerGrpc.getListReportResultTableRowsMethod) == null) {
          // The full name uses "ListReportResultTableRows", which must equal the proto method
          // name. The request marshaller is keyed on the differently named ListReportRowsRequest.
          RequestHandlerGrpc.getListReportResultTableRowsMethod = getListReportResultTableRowsMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest, com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ListReportResultTableRows"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RequestHandlerMethodDescriptorSupplier("ListReportResultTableRows"))
              .build();
        }
      }
    }
    // Returns the cached or newly built descriptor.
    return getListReportResultTableRowsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static RequestHandlerStub newStub(io.grpc.Channel channel) {
    // The anonymous StubFactory is how AbstractStub.newStub builds the first instance with default
    // CallOptions. Later copies made by the stub's with-methods go through build instead.
    io.grpc.stub.AbstractStub.StubFactory<RequestHandlerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RequestHandlerStub>() {
        @java.lang.Override
        public RequestHandlerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RequestHandlerStub(channel, callOptions);
        }
      };
    // The returned stub has default CallOptions. Deadlines or other options are added afterwards
    // through the with-methods, each of which returns a new stub.
    return RequestHandlerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static RequestHandlerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The factory is needed because the blocking stub's constructor is private; only this class
    // and the stub itself can create instances.
    io.grpc.stub.AbstractStub.StubFactory<RequestHandlerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RequestHandlerBlockingStub>() {
        @java.lang.Override
        public RequestHandlerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RequestHandlerBlockingStub(channel, callOptions);
        }
      };
    // The returned stub blocks the calling thread for each call, so it should not run on threads
    // that must stay responsive.
    return RequestHandlerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static RequestHandlerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The factory produces future stubs, whose calls return a ListenableFuture instead of taking
    // an observer.
    io.grpc.stub.AbstractStub.StubFactory<RequestHandlerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RequestHandlerFutureStub>() {
        @java.lang.Override
        public RequestHandlerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RequestHandlerFutureStub(channel, callOptions);
        }
      };
    // The returned stub covers only the unary calls; it has no method for the streaming
    // WatchReportTasks.
    return RequestHandlerFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * RequestHandler takes care of handling user requests, and provides report result access.
   * </pre>
   */
  public static abstract class RequestHandlerImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * Creates a new report task from the specified request.
     * </pre>
     */
    public void createReportTask(com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ReportTask> responseObserver) {
      // Unless a subclass overrides it, this method ends the call with gRPC status UNIMPLEMENTED
      // and sends no response message. The same default applies to each of the eight methods of
      // this base class, so a server that overrides only some of them still answers the rest with
      // that status.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateReportTaskMethod(), responseObserver);
    }

    /**
     * <pre>
     * Returns a page-level portion of report tasks.
     * </pre>
     */
    public void listReportTasks(com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse> responseObserver) {
      // Default for ListReportTasks: answers UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListReportTasksMethod(), responseObserver);
    }

    /**
     * <pre>
     * Returns the task with the specified id.
     * </pre>
     */
    public void getReportTask(com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ReportTask> responseObserver) {
      // Default for GetReportTask: answers UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetReportTaskMethod(), responseObserver);
    }

    /**
     * <pre>
     * Attempts to cancel the task with the specified id. It does NOT delete the task.
     * </pre>
     */
    public void cancelReportTask(com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Default for CancelReportTask: answers UNIMPLEMENTED until overridden. An override should
      // send one Empty and then complete.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCancelReportTaskMethod(), responseObserver);
    }

    /**
     * <pre>
     * Deletes the task with the specified id.
     * </pre>
     */
    public void deleteReportTask(com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Default for DeleteReportTask: answers UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteReportTaskMethod(), responseObserver);
    }

    /**
     * <pre>
     * Watches tasks.
     * </pre>
     */
    public void watchReportTasks(com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse> responseObserver) {
      // Although WatchReportTasks streams, this default also just closes the call with
      // UNIMPLEMENTED. An override may call onNext many times before onCompleted or onError.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getWatchReportTasksMethod(), responseObserver);
    }

    /**
     * <pre>
     * Gets metadata about the report result produced by the specified report task.
     * </pre>
     */
    public void getReportResultMetadata(com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse> responseObserver) {
      // Default for GetReportResultMetadata: answers UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetReportResultMetadataMethod(), responseObserver);
    }

    /**
     * <pre>
     * Returns a page-level portion of the specified report result table
     * </pre>
     */
    public void listReportResultTableRows(com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse> responseObserver) {
      // Default for ListReportResultTableRows: answers UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListReportResultTableRowsMethod(), responseObserver);
    }

    /**
     * bindService is final, so subclasses cannot change the routing table; they only override the
     * call methods. Each descriptor is paired with a MethodHandlers carrying its METHODID. The
     * wrapper chosen (asyncUnaryCall or asyncServerStreamingCall) must match the descriptor's
     * type. build checks that every method in getServiceDescriptor has exactly one handler, so
     * adding a method in one place only fails when the service is bound.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // The definition is built against the shared service descriptor, so the server exposes
      // exactly the eight methods listed there, under SERVICE_NAME.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getCreateReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest,
                com.melritix.analytics_api.request_handler.v1.ReportTask>(
                  this, METHODID_CREATE_REPORT_TASK)))
          .addMethod(
            getListReportTasksMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest,
                com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse>(
                  this, METHODID_LIST_REPORT_TASKS)))
          .addMethod(
            getGetReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest,
                com.melritix.analytics_api.request_handler.v1.ReportTask>(
                  this, METHODID_GET_REPORT_TASK)))
          .addMethod(
            getCancelReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CANCEL_REPORT_TASK)))
          .addMethod(
            getDeleteReportTaskMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_DELETE_REPORT_TASK)))
          .addMethod(
            getWatchReportTasksMethod(),
            io.grpc.stub.ServerCalls.asyncServerStreamingCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest,
                com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse>(
                  this, METHODID_WATCH_REPORT_TASKS)))
          .addMethod(
            getGetReportResultMetadataMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest,
                com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse>(
                  this, METHODID_GET_REPORT_RESULT_METADATA)))
          .addMethod(
            getListReportResultTableRowsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest,
                com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse>(
                  this, METHODID_LIST_REPORT_RESULT_TABLE_ROWS)))
          .build();
    }
  }

  /**
   * <pre>
   * RequestHandler takes care of handling user requests, and provides report result access.
   * </pre>
   */
  public static final class RequestHandlerStub extends io.grpc.stub.AbstractAsyncStub<RequestHandlerStub> {
    /**
     * The constructor is private; instances come only from RequestHandlerGrpc.newStub or from
     * build when options change.
     */
    private RequestHandlerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // The base class keeps the channel and options. getChannel and getCallOptions in the call
      // methods read them back.
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build from its with-methods (such as a new deadline). The original stub
     * is left unchanged, and the caller gets this new instance with the changed options.
     */
    @java.lang.Override
    protected RequestHandlerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RequestHandlerStub(channel, callOptions);
    }

    /**
     * <pre>
     * Creates a new report task from the specified request.
     * </pre>
     */
    public void createReportTask(com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ReportTask> responseObserver) {
      // newCall opens a fresh ClientCall carrying this stub's options. asyncUnaryCall sends the
      // single request and returns at once. The observer later receives one onNext followed by
      // onCompleted, or a single onError holding the failure status.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Returns a page-level portion of report tasks.
     * </pre>
     */
    public void listReportTasks(com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse> responseObserver) {
      // Asynchronous ListReportTasks: the observer gets one ListReportTasksResponse page or an
      // error.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListReportTasksMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Returns the task with the specified id.
     * </pre>
     */
    public void getReportTask(com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ReportTask> responseObserver) {
      // Asynchronous GetReportTask: the observer gets the ReportTask or an error status.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Attempts to cancel the task with the specified id. It does NOT delete the task.
     * </pre>
     */
    public void cancelReportTask(com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Asynchronous CancelReportTask: success arrives as one Empty, so onCompleted after it is
      // the real signal.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCancelReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Deletes the task with the specified id.
     * </pre>
     */
    public void deleteReportTask(com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Asynchronous DeleteReportTask: like cancel, it answers with a single Empty or an error.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteReportTaskMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Watches tasks.
     * </pre>
     */
    public void watchReportTasks(com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse> responseObserver) {
      // asyncServerStreamingCall sends the one request, then feeds each WatchReportTasksResponse
      // to onNext as it arrives. The stream ends with onCompleted or onError. Zero responses
      // before completion is a valid outcome.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getWatchReportTasksMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Gets metadata about the report result produced by the specified report task.
     * </pre>
     */
    public void getReportResultMetadata(com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse> responseObserver) {
      // Asynchronous GetReportResultMetadata: one metadata response or an error.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetReportResultMetadataMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Returns a page-level portion of the specified report result table
     * </pre>
     */
    public void listReportResultTableRows(com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse> responseObserver) {
      // Asynchronous ListReportResultTableRows: one page of rows per call, delivered to the
      // observer.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListReportResultTableRowsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * <pre>
   * RequestHandler takes care of handling user requests, and provides report result access.
   * </pre>
   */
  public static final class RequestHandlerBlockingStub extends io.grpc.stub.AbstractBlockingStub<RequestHandlerBlockingStub> {
    /**
     * Private like the async stub's constructor; instances come from newBlockingStub or build.
     */
    private RequestHandlerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Returns a copy carrying new options, as used by the with-methods inherited from
     * AbstractStub.
     */
    @java.lang.Override
    protected RequestHandlerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RequestHandlerBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Creates a new report task from the specified request.
     * </pre>
     */
    public com.melritix.analytics_api.request_handler.v1.ReportTask createReportTask(com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest request) {
      // blockingUnaryCall waits on the calling thread until the response or failure arrives. A
      // non-OK status is thrown as a StatusRuntimeException instead of being returned.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Returns a page-level portion of report tasks.
     * </pre>
     */
    public com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse listReportTasks(com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest request) {
      // Blocks until one ListReportTasksResponse arrives; a failure is thrown as
      // StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListReportTasksMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Returns the task with the specified id.
     * </pre>
     */
    public com.melritix.analytics_api.request_handler.v1.ReportTask getReportTask(com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest request) {
      // Blocks until the ReportTask arrives or the call fails.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Attempts to cancel the task with the specified id. It does NOT delete the task.
     * </pre>
     */
    public com.google.protobuf.Empty cancelReportTask(com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest request) {
      // Returns Empty on success. Failures, including any reported by the server, come back as a
      // thrown StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCancelReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Deletes the task with the specified id.
     * </pre>
     */
    public com.google.protobuf.Empty deleteReportTask(com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest request) {
      // Blocks for the delete result: Empty on success, an exception otherwise.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteReportTaskMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Watches tasks.
     * </pre>
     */
    public java.util.Iterator<com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse> watchReportTasks(
        com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest request) {
      // The iterator pulls responses lazily, and hasNext and next block until the next message or
      // the end of the stream. A failure status surfaces as a StatusRuntimeException thrown from
      // the iterator.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getWatchReportTasksMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Gets metadata about the report result produced by the specified report task.
     * </pre>
     */
    public com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse getReportResultMetadata(com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest request) {
      // Blocks until the metadata response arrives or the call fails.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetReportResultMetadataMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Returns a page-level portion of the specified report result table
     * </pre>
     */
    public com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse listReportResultTableRows(com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest request) {
      // Blocks for one page of result rows.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListReportResultTableRowsMethod(), getCallOptions(), request);
    }
  }

  /**
   * <pre>
   * RequestHandler takes care of handling user requests, and provides report result access.
   * </pre>
   */
  public static final class RequestHandlerFutureStub extends io.grpc.stub.AbstractFutureStub<RequestHandlerFutureStub> {
    /**
     * Private constructor. This stub exposes only the unary methods: WatchReportTasks has no
     * future form here, because a future carries one value, so watching goes through the async or
     * blocking stub.
     */
    private RequestHandlerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Returns a copy with new options for the inherited with-methods.
     */
    @java.lang.Override
    protected RequestHandlerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RequestHandlerFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Creates a new report task from the specified request.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v1.ReportTask> createReportTask(
        com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest request) {
      // futureUnaryCall starts the call and returns a ListenableFuture at once. The future
      // completes with the response, or fails with a StatusRuntimeException (wrapped in
      // ExecutionException when read with get). Cancelling the future cancels the RPC.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Returns a page-level portion of report tasks.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse> listReportTasks(
        com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest request) {
      // Future for one ListReportTasksResponse page.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListReportTasksMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Returns the task with the specified id.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v1.ReportTask> getReportTask(
        com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest request) {
      // Future for the requested ReportTask.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Attempts to cancel the task with the specified id. It does NOT delete the task.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> cancelReportTask(
        com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest request) {
      // Future resolving to Empty once the cancel request succeeds, or failing with its status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCancelReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Deletes the task with the specified id.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> deleteReportTask(
        com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest request) {
      // Future resolving to Empty once the delete succeeds.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteReportTaskMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Gets metadata about the report result produced by the specified report task.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse> getReportResultMetadata(
        com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest request) {
      // Future for the result metadata response.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetReportResultMetadataMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Returns a page-level portion of the specified report result table
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse> listReportResultTableRows(
        com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest request) {
      // Future for one page of result table rows.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListReportResultTableRowsMethod(), getCallOptions()), request);
    }
  }

  /**
   * These IDs, 0 through 7, are the only link between bindService and the switch in
   * MethodHandlers.invoke. Each ID must be unique and appear in both places. Adding a method means
   * adding a new ID, an addMethod entry and a case.
   */
  private static final int METHODID_CREATE_REPORT_TASK = 0;
  private static final int METHODID_LIST_REPORT_TASKS = 1;
  private static final int METHODID_GET_REPORT_TASK = 2;
  private static final int METHODID_CANCEL_REPORT_TASK = 3;
  private static final int METHODID_DELETE_REPORT_TASK = 4;
  /**
   * ID 5 is WatchReportTasks. It is bound through asyncServerStreamingCall but dispatched by the
   * same request-plus-observer invoke as the unary IDs.
   */
  private static final int METHODID_WATCH_REPORT_TASKS = 5;
  private static final int METHODID_GET_REPORT_RESULT_METADATA = 6;
  private static final int METHODID_LIST_REPORT_RESULT_TABLE_ROWS = 7;

  /**
   * MethodHandlers implements all four ServerCalls handler interfaces so one class can be passed
   * to any wrapper. The wrapper chosen in bindService decides which invoke overload runs.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * This is the service instance whose overridden methods receive the dispatched calls;
     * bindService passes this.
     */
    private final RequestHandlerImplBase serviceImpl;
    /**
     * This selects the target method in invoke. It must be one of the METHODID constants, or
     * invoke throws.
     */
    private final int methodId;

    MethodHandlers(RequestHandlerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * This overload serves both unary and server-streaming calls, because both supply one request
     * plus an observer. The unchecked casts hold because bindService pairs each ID with the
     * descriptor of the matching request and response types.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The switch sends the call to one service method chosen by methodId. Each case breaks after
      // the call, so exactly one method runs.
      switch (methodId) {
        case METHODID_CREATE_REPORT_TASK:
          serviceImpl.createReportTask((com.melritix.analytics_api.request_handler.v1.CreateReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ReportTask>) responseObserver);
          break;
        case METHODID_LIST_REPORT_TASKS:
          serviceImpl.listReportTasks((com.melritix.analytics_api.request_handler.v1.ListReportTasksRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ListReportTasksResponse>) responseObserver);
          break;
        case METHODID_GET_REPORT_TASK:
          serviceImpl.getReportTask((com.melritix.analytics_api.request_handler.v1.GetReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ReportTask>) responseObserver);
          break;
        case METHODID_CANCEL_REPORT_TASK:
          serviceImpl.cancelReportTask((com.melritix.analytics_api.request_handler.v1.CancelReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_DELETE_REPORT_TASK:
          serviceImpl.deleteReportTask((com.melritix.analytics_api.request_handler.v1.DeleteReportTaskRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_WATCH_REPORT_TASKS:
          // The streaming watch call goes through this same overload. The override then keeps the
          // observer to push several responses.
          serviceImpl.watchReportTasks((com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse>) responseObserver);
          break;
        case METHODID_GET_REPORT_RESULT_METADATA:
          serviceImpl.getReportResultMetadata((com.melritix.analytics_api.request_handler.v1.GetReportResultMetadataRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ReportResultMetadataResponse>) responseObserver);
          break;
        case METHODID_LIST_REPORT_RESULT_TABLE_ROWS:
          serviceImpl.listReportResultTableRows((com.melritix.analytics_api.request_handler.v1.ListReportRowsRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.request_handler.v1.ListReportRowsResponse>) responseObserver);
          break;
        default:
          // This is reached only if methodId is none of the eight constants, which happens only
          // when an ID is bound without a matching case.
          throw new AssertionError();
      }
    }

    /**
     * This overload is for client-streaming and bidirectional calls. No method here uses those
     * types, and bindService never binds one, so its switch has only the default branch and every
     * call to it throws AssertionError.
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
   * This base class supplies the proto file and the service descriptor that reflection and schema
   * tools read. RequestHandlerFileDescriptorSupplier and RequestHandlerMethodDescriptorSupplier
   * both extend it.
   */
  private static abstract class RequestHandlerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    RequestHandlerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // This returns the proto file descriptor held by RequestHandlerProto, which every supplier
      // here resolves against.
      return com.melritix.analytics_api.request_handler.v1.RequestHandlerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // The lookup uses the short proto name "RequestHandler", not the dotted SERVICE_NAME.
      // findServiceByName returns null when the file has no service of that name.
      return getFileDescriptor().findServiceByName("RequestHandler");
    }
  }

  /**
   * This supplier is attached to the whole ServiceDescriptor and adds nothing to the base. It
   * exists so the service-level schema object has its own type.
   */
  private static final class RequestHandlerFileDescriptorSupplier
      extends RequestHandlerBaseDescriptorSupplier {
    RequestHandlerFileDescriptorSupplier() {}
  }

  /**
   * This supplier is attached to each MethodDescriptor so reflection can find that method's proto
   * definition.
   */
  private static final class RequestHandlerMethodDescriptorSupplier
      extends RequestHandlerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * This holds the short proto method name, such as "GetReportTask". It must match the proto
     * spelling exactly.
     */
    private final String methodName;

    RequestHandlerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The method is resolved from the service descriptor by name on each call. findMethodByName
      // returns null if the stored name is absent from the proto.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * This caches the service descriptor listing all eight methods. It is volatile so the object
   * built under the lock is fully visible to lock-free readers.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * getServiceDescriptor uses the same double-checked caching as the method getters. It is also
   * used by bindService, so the server definition and the client-side descriptors share one
   * source.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // One volatile read serves the common case, where the descriptor already exists.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // While holding the class lock, the builder calls the method getters, which lock the same
      // monitor again. Java monitors are reentrant, so this nesting cannot deadlock.
      synchronized (RequestHandlerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // ServiceDescriptor checks that each added method's full name starts with SERVICE_NAME
          // and that no name repeats, so a mismatched or duplicate descriptor fails here. The
          // order of addMethod calls need not match the METHODID numbering.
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
    // Returns the cached or freshly built descriptor.
    return result;
  }
}
