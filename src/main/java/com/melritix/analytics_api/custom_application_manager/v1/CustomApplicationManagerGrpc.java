/*
 * Binds an eight-call remote service to gRPC for both clients and servers: five unary calls, two
 * server-streaming calls and one bidirectional call. Static getters lazily build and cache one
 * MethodDescriptor per call, holding its full name, call type and protobuf marshallers. Clients
 * obtain an async, blocking or future stub from the three factory methods, and each stub method
 * opens a call on its channel with the matching descriptor. Servers subclass the ImplBase, whose
 * bindService maps each descriptor to a MethodHandlers instance that switches on an integer id
 * back to the overriding method. getServiceDescriptor gathers all eight descriptors, and the
 * supplier classes let tools look up the protobuf schema by name.
 */
package com.melritix.analytics_api.custom_application_manager.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;

import com.google.protobuf.Empty;

/**
 * <pre>
 * Provides access to custom application definition management.
 * </pre>
 */
public final class CustomApplicationManagerGrpc {

  /**
   * The private constructor blocks instantiation, because the class only serves as a holder for
   * static descriptors, factories and nested types.
   */
  private CustomApplicationManagerGrpc() {}

  /**
   * Every full method name is this prefix, a slash and the method name, for example SERVICE_NAME +
   * "/" + "ListCustomApplications". Client and server must agree on this exact string, so changing
   * it leaves calls that no longer match any server method.
   */
  public static final String SERVICE_NAME = "liveaction.analytics_api.custom_application_manager.v1.CustomApplicationManager";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<ListCustomApplicationsRequest,
      ListCustomApplicationsResponse> getListCustomApplicationsMethod;

  /**
   * The descriptor is built on first use with double-checked locking, and later calls return the
   * cached instance without taking the lock. The annotation repeats the full name, types and UNARY
   * kind so that tooling can find the method without running this getter.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListCustomApplications",
      requestType = ListCustomApplicationsRequest.class,
      responseType = ListCustomApplicationsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ListCustomApplicationsRequest,
      ListCustomApplicationsResponse> getListCustomApplicationsMethod() {
    // Reading the volatile field into a local once means the fast path does a single volatile
    // read, and the value returned is the same one that was null-checked.
    io.grpc.MethodDescriptor<ListCustomApplicationsRequest, ListCustomApplicationsResponse> getListCustomApplicationsMethod;
    // The first check takes no lock, so once the field is set, concurrent callers never contend
    // for the class monitor.
    if ((getListCustomApplicationsMethod = CustomApplicationManagerGrpc.getListCustomApplicationsMethod) == null) {
      // This lock is the class object, the same monitor that every other descriptor getter and
      // getServiceDescriptor use, so all lazy initialisation in this class is serialised.
      synchronized (CustomApplicationManagerGrpc.class) {
        // The second check inside the lock is needed because another thread may have built and
        // published the descriptor between the unlocked check and acquiring the monitor; without
        // it two different descriptor instances could be handed out.
        if ((getListCustomApplicationsMethod = CustomApplicationManagerGrpc.getListCustomApplicationsMethod) == null) {
          // The chained assignment stores into the volatile field and the local together. The
          // marshallers use each message's default instance to serialise and parse, and the schema
          // supplier defers the protobuf lookup by name until something asks for it.
          CustomApplicationManagerGrpc.getListCustomApplicationsMethod = getListCustomApplicationsMethod =
              io.grpc.MethodDescriptor.<ListCustomApplicationsRequest, ListCustomApplicationsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListCustomApplications"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ListCustomApplicationsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ListCustomApplicationsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new CustomApplicationManagerMethodDescriptorSupplier("ListCustomApplications"))
              .build();
        }
      }
    }
    // The local is returned rather than the field so the method hands back exactly the instance it
    // checked or built.
    return getListCustomApplicationsMethod;
  }

  /**
   * Cache for the GetCustomApplication descriptor; it stays null until the first call to its
   * getter and is published through the volatile write.
   */
  private static volatile io.grpc.MethodDescriptor<GetCustomApplicationRequest,
      CustomApplication> getGetCustomApplicationMethod;

  /**
   * Same lazy double-checked pattern as the list getter; the request is
   * GetCustomApplicationRequest and the reply is a single CustomApplication.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetCustomApplication",
      requestType = GetCustomApplicationRequest.class,
      responseType = CustomApplication.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<GetCustomApplicationRequest,
      CustomApplication> getGetCustomApplicationMethod() {
    io.grpc.MethodDescriptor<GetCustomApplicationRequest, CustomApplication> getGetCustomApplicationMethod;
    if ((getGetCustomApplicationMethod = CustomApplicationManagerGrpc.getGetCustomApplicationMethod) == null) {
      synchronized (CustomApplicationManagerGrpc.class) {
        if ((getGetCustomApplicationMethod = CustomApplicationManagerGrpc.getGetCustomApplicationMethod) == null) {
          // The name string passed to the supplier must equal the method's name in the protobuf
          // schema, since getMethodDescriptor resolves it with findMethodByName.
          CustomApplicationManagerGrpc.getGetCustomApplicationMethod = getGetCustomApplicationMethod =
              io.grpc.MethodDescriptor.<GetCustomApplicationRequest, CustomApplication>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetCustomApplication"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  GetCustomApplicationRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CustomApplication.getDefaultInstance()))
              .setSchemaDescriptor(new CustomApplicationManagerMethodDescriptorSupplier("GetCustomApplication"))
              .build();
        }
      }
    }
    return getGetCustomApplicationMethod;
  }

  /**
   * Cache for the CreateCustomApplication descriptor, null until first requested.
   */
  private static volatile io.grpc.MethodDescriptor<CreateCustomApplicationRequest,
      CustomApplication> getCreateCustomApplicationMethod;

  /**
   * Lazily builds the unary CreateCustomApplication descriptor; its reply type, CustomApplication,
   * is shared with the get and update calls.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateCustomApplication",
      requestType = CreateCustomApplicationRequest.class,
      responseType = CustomApplication.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<CreateCustomApplicationRequest,
      CustomApplication> getCreateCustomApplicationMethod() {
    io.grpc.MethodDescriptor<CreateCustomApplicationRequest, CustomApplication> getCreateCustomApplicationMethod;
    if ((getCreateCustomApplicationMethod = CustomApplicationManagerGrpc.getCreateCustomApplicationMethod) == null) {
      synchronized (CustomApplicationManagerGrpc.class) {
        if ((getCreateCustomApplicationMethod = CustomApplicationManagerGrpc.getCreateCustomApplicationMethod) == null) {
          // The response marshaller parses replies as CustomApplication, matching the response
          // type in the annotation above.
          CustomApplicationManagerGrpc.getCreateCustomApplicationMethod = getCreateCustomApplicationMethod =
              io.grpc.MethodDescriptor.<CreateCustomApplicationRequest, CustomApplication>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CreateCustomApplication"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CreateCustomApplicationRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CustomApplication.getDefaultInstance()))
              .setSchemaDescriptor(new CustomApplicationManagerMethodDescriptorSupplier("CreateCustomApplication"))
              .build();
        }
      }
    }
    return getCreateCustomApplicationMethod;
  }

  /**
   * Cache for the UpdateCustomApplication descriptor, null until first requested.
   */
  private static volatile io.grpc.MethodDescriptor<UpdateCustomApplicationRequest,
      CustomApplication> getUpdateCustomApplicationMethod;

  /**
   * Lazily builds the unary UpdateCustomApplication descriptor with the same locking steps as the
   * other getters.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "UpdateCustomApplication",
      requestType = UpdateCustomApplicationRequest.class,
      responseType = CustomApplication.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<UpdateCustomApplicationRequest,
      CustomApplication> getUpdateCustomApplicationMethod() {
    io.grpc.MethodDescriptor<UpdateCustomApplicationRequest, CustomApplication> getUpdateCustomApplicationMethod;
    if ((getUpdateCustomApplicationMethod = CustomApplicationManagerGrpc.getUpdateCustomApplicationMethod) == null) {
      synchronized (CustomApplicationManagerGrpc.class) {
        if ((getUpdateCustomApplicationMethod = CustomApplicationManagerGrpc.getUpdateCustomApplicationMethod) == null) {
          // Built and published under the class lock only when no other thread has done so first.
          CustomApplicationManagerGrpc.getUpdateCustomApplicationMethod = getUpdateCustomApplicationMethod =
              io.grpc.MethodDescriptor.<UpdateCustomApplicationRequest, CustomApplication>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "UpdateCustomApplication"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  UpdateCustomApplicationRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CustomApplication.getDefaultInstance()))
              .setSchemaDescriptor(new CustomApplicationManagerMethodDescriptorSupplier("UpdateCustomApplication"))
              .build();
        }
      }
    }
    return getUpdateCustomApplicationMethod;
  }

  /**
   * Cache for the DeleteCustomApplication descriptor, whose reply carries no data.
   */
  private static volatile io.grpc.MethodDescriptor<DeleteCustomApplicationRequest,
      Empty> getDeleteCustomApplicationMethod;

  /**
   * Lazily builds the unary DeleteCustomApplication descriptor; its response type is the protobuf
   * Empty message.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteCustomApplication",
      requestType = DeleteCustomApplicationRequest.class,
      responseType = Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<DeleteCustomApplicationRequest,
      Empty> getDeleteCustomApplicationMethod() {
    io.grpc.MethodDescriptor<DeleteCustomApplicationRequest, Empty> getDeleteCustomApplicationMethod;
    if ((getDeleteCustomApplicationMethod = CustomApplicationManagerGrpc.getDeleteCustomApplicationMethod) == null) {
      synchronized (CustomApplicationManagerGrpc.class) {
        if ((getDeleteCustomApplicationMethod = CustomApplicationManagerGrpc.getDeleteCustomApplicationMethod) == null) {
          // Empty's default instance serves as the response marshaller's prototype, so a
          // successful delete yields an Empty message rather than null.
          CustomApplicationManagerGrpc.getDeleteCustomApplicationMethod = getDeleteCustomApplicationMethod =
              io.grpc.MethodDescriptor.<DeleteCustomApplicationRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "DeleteCustomApplication"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  DeleteCustomApplicationRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setSchemaDescriptor(new CustomApplicationManagerMethodDescriptorSupplier("DeleteCustomApplication"))
              .build();
        }
      }
    }
    return getDeleteCustomApplicationMethod;
  }

  /**
   * Cache for the StreamCustomApplications descriptor, null until first requested.
   */
  private static volatile io.grpc.MethodDescriptor<StreamCustomApplicationsRequest,
      StreamCustomApplicationsResponse> getStreamCustomApplicationsMethod;

  /**
   * Lazily builds a SERVER_STREAMING descriptor: the client sends one request and the server may
   * reply with any number of messages, including none, before completing.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "StreamCustomApplications",
      requestType = StreamCustomApplicationsRequest.class,
      responseType = StreamCustomApplicationsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<StreamCustomApplicationsRequest,
      StreamCustomApplicationsResponse> getStreamCustomApplicationsMethod() {
    io.grpc.MethodDescriptor<StreamCustomApplicationsRequest, StreamCustomApplicationsResponse> getStreamCustomApplicationsMethod;
    if ((getStreamCustomApplicationsMethod = CustomApplicationManagerGrpc.getStreamCustomApplicationsMethod) == null) {
      synchronized (CustomApplicationManagerGrpc.class) {
        if ((getStreamCustomApplicationsMethod = CustomApplicationManagerGrpc.getStreamCustomApplicationsMethod) == null) {
          // The method type here must match the one in the annotation and the server-streaming
          // handler registered in bindService; a mismatch would route the call through the wrong
          // call shape.
          CustomApplicationManagerGrpc.getStreamCustomApplicationsMethod = getStreamCustomApplicationsMethod =
              io.grpc.MethodDescriptor.<StreamCustomApplicationsRequest, StreamCustomApplicationsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "StreamCustomApplications"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  StreamCustomApplicationsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  StreamCustomApplicationsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new CustomApplicationManagerMethodDescriptorSupplier("StreamCustomApplications"))
              .build();
        }
      }
    }
    return getStreamCustomApplicationsMethod;
  }

  /**
   * Cache for the WatchCustomApplications descriptor, null until first requested.
   */
  private static volatile io.grpc.MethodDescriptor<WatchCustomApplicationsRequest,
      WatchCustomApplicationsResponse> getWatchCustomApplicationsMethod;

  /**
   * Lazily builds the second SERVER_STREAMING descriptor, which takes a
   * WatchCustomApplicationsRequest and streams WatchCustomApplicationsResponse messages.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "WatchCustomApplications",
      requestType = WatchCustomApplicationsRequest.class,
      responseType = WatchCustomApplicationsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<WatchCustomApplicationsRequest,
      WatchCustomApplicationsResponse> getWatchCustomApplicationsMethod() {
    io.grpc.MethodDescriptor<WatchCustomApplicationsRequest, WatchCustomApplicationsResponse> getWatchCustomApplicationsMethod;
    if ((getWatchCustomApplicationsMethod = CustomApplicationManagerGrpc.getWatchCustomApplicationsMethod) == null) {
      synchronized (CustomApplicationManagerGrpc.class) {
        if ((getWatchCustomApplicationsMethod = CustomApplicationManagerGrpc.getWatchCustomApplicationsMethod) == null) {
          // Published under the shared class lock like the other descriptors, so a concurrent
          // getServiceDescriptor call sees either this instance or builds it itself.
          CustomApplicationManagerGrpc.getWatchCustomApplicationsMethod = getWatchCustomApplicationsMethod =
              io.grpc.MethodDescriptor.<WatchCustomApplicationsRequest, WatchCustomApplicationsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "WatchCustomApplications"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WatchCustomApplicationsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WatchCustomApplicationsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new CustomApplicationManagerMethodDescriptorSupplier("WatchCustomApplications"))
              .build();
        }
      }
    }
    return getWatchCustomApplicationsMethod;
  }

  /**
   * Cache for the ManageCustomApplications descriptor, the only bidirectional call in the service.
   */
  private static volatile io.grpc.MethodDescriptor<ManageCustomApplicationsRequest,
      ManageCustomApplicationsResponse> getManageCustomApplicationsMethod;

  /**
   * Lazily builds a BIDI_STREAMING descriptor: both sides send independent message streams over
   * one call.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ManageCustomApplications",
      requestType = ManageCustomApplicationsRequest.class,
      responseType = ManageCustomApplicationsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<ManageCustomApplicationsRequest,
      ManageCustomApplicationsResponse> getManageCustomApplicationsMethod() {
    io.grpc.MethodDescriptor<ManageCustomApplicationsRequest, ManageCustomApplicationsResponse> getManageCustomApplicationsMethod;
    if ((getManageCustomApplicationsMethod = CustomApplicationManagerGrpc.getManageCustomApplicationsMethod) == null) {
      synchronized (CustomApplicationManagerGrpc.class) {
        if ((getManageCustomApplicationsMethod = CustomApplicationManagerGrpc.getManageCustomApplicationsMethod) == null) {
          // BIDI_STREAMING here must match the asyncBidiStreamingCall registration in bindService
          // and the second invoke overload in MethodHandlers.
          CustomApplicationManagerGrpc.getManageCustomApplicationsMethod = getManageCustomApplicationsMethod =
              io.grpc.MethodDescriptor.<ManageCustomApplicationsRequest, ManageCustomApplicationsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ManageCustomApplications"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ManageCustomApplicationsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ManageCustomApplicationsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new CustomApplicationManagerMethodDescriptorSupplier("ManageCustomApplications"))
              .build();
        }
      }
    }
    return getManageCustomApplicationsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static CustomApplicationManagerStub newStub(io.grpc.Channel channel) {
    // The factory lets AbstractStub create the stub through the private constructor, which this
    // outer class can reach.
    io.grpc.stub.AbstractStub.StubFactory<CustomApplicationManagerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<CustomApplicationManagerStub>() {
        @java.lang.Override
        public CustomApplicationManagerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new CustomApplicationManagerStub(channel, callOptions);
        }
      };
    // The returned stub carries the given channel and default call options; per-call settings such
    // as deadlines are added later through the stub's with-methods, which go through build.
    return CustomApplicationManagerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static CustomApplicationManagerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Factory for the blocking stub; the anonymous class only forwards to the private constructor.
    io.grpc.stub.AbstractStub.StubFactory<CustomApplicationManagerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<CustomApplicationManagerBlockingStub>() {
        @java.lang.Override
        public CustomApplicationManagerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new CustomApplicationManagerBlockingStub(channel, callOptions);
        }
      };
    // The blocking stub returned here exposes the unary and server-streaming calls, but not the
    // bidirectional one.
    return CustomApplicationManagerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static CustomApplicationManagerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for the future stub, again forwarding to a private constructor.
    io.grpc.stub.AbstractStub.StubFactory<CustomApplicationManagerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<CustomApplicationManagerFutureStub>() {
        @java.lang.Override
        public CustomApplicationManagerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new CustomApplicationManagerFutureStub(channel, callOptions);
        }
      };
    // The future stub returned here exposes only the five unary calls.
    return CustomApplicationManagerFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * Provides access to custom application definition management.
   * </pre>
   */
  public static abstract class CustomApplicationManagerImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * Lists custom applications.
     * </pre>
     */
    public void listCustomApplications(ListCustomApplicationsRequest request,
        io.grpc.stub.StreamObserver<ListCustomApplicationsResponse> responseObserver) {
      // Unless overridden, each handler ends the call with an UNIMPLEMENTED status on the response
      // observer, so a subclass only needs to override the calls it serves.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListCustomApplicationsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Gets a custom application.
     * </pre>
     */
    public void getCustomApplication(GetCustomApplicationRequest request,
        io.grpc.stub.StreamObserver<CustomApplication> responseObserver) {
      // Default reply for GetCustomApplication: closes the call with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetCustomApplicationMethod(), responseObserver);
    }

    /**
     * <pre>
     * Creates a custom application.
     * </pre>
     */
    public void createCustomApplication(CreateCustomApplicationRequest request,
        io.grpc.stub.StreamObserver<CustomApplication> responseObserver) {
      // Default reply for CreateCustomApplication: closes the call with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateCustomApplicationMethod(), responseObserver);
    }

    /**
     * <pre>
     * Updates a custom application.
     * </pre>
     */
    public void updateCustomApplication(UpdateCustomApplicationRequest request,
        io.grpc.stub.StreamObserver<CustomApplication> responseObserver) {
      // Default reply for UpdateCustomApplication: closes the call with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateCustomApplicationMethod(), responseObserver);
    }

    /**
     * <pre>
     * Deletes a custom application.
     * </pre>
     */
    public void deleteCustomApplication(DeleteCustomApplicationRequest request,
        io.grpc.stub.StreamObserver<Empty> responseObserver) {
      // Default reply for DeleteCustomApplication: closes the call with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteCustomApplicationMethod(), responseObserver);
    }

    /**
     * <pre>
     * Streams custom applications.
     * </pre>
     */
    public void streamCustomApplications(StreamCustomApplicationsRequest request,
        io.grpc.stub.StreamObserver<StreamCustomApplicationsResponse> responseObserver) {
      // For this server-streaming call the unary helper is still used; it closes the stream with
      // UNIMPLEMENTED without sending any message.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getStreamCustomApplicationsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Watches custom application change.
     * </pre>
     */
    public void watchCustomApplications(WatchCustomApplicationsRequest request,
        io.grpc.stub.StreamObserver<WatchCustomApplicationsResponse> responseObserver) {
      // Default reply for WatchCustomApplications, ending the stream with UNIMPLEMENTED before any
      // message.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getWatchCustomApplicationsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Creates, update and|or delete custom applications.
     * </pre>
     */
    public io.grpc.stub.StreamObserver<ManageCustomApplicationsRequest> manageCustomApplications(
        io.grpc.stub.StreamObserver<ManageCustomApplicationsResponse> responseObserver) {
      // A bidirectional handler must return an observer for incoming requests; the default reports
      // UNIMPLEMENTED on the response side and returns an observer for the client messages that
      // arrive afterwards.
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getManageCustomApplicationsMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the routing. Each descriptor is paired with the call
     * adapter for its type and a MethodHandlers holding this instance and a METHODID. The builder
     * checks the registered methods against getServiceDescriptor, so adding or removing a call
     * here without updating both places causes build to throw.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getListCustomApplicationsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ListCustomApplicationsRequest,
                ListCustomApplicationsResponse>(
                  this, METHODID_LIST_CUSTOM_APPLICATIONS)))
          .addMethod(
            getGetCustomApplicationMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                GetCustomApplicationRequest,
                CustomApplication>(
                  this, METHODID_GET_CUSTOM_APPLICATION)))
          .addMethod(
            getCreateCustomApplicationMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CreateCustomApplicationRequest,
                CustomApplication>(
                  this, METHODID_CREATE_CUSTOM_APPLICATION)))
          .addMethod(
            getUpdateCustomApplicationMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                UpdateCustomApplicationRequest,
                CustomApplication>(
                  this, METHODID_UPDATE_CUSTOM_APPLICATION)))
          .addMethod(
            getDeleteCustomApplicationMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                DeleteCustomApplicationRequest,
                Empty>(
                  this, METHODID_DELETE_CUSTOM_APPLICATION)))
          .addMethod(
            getStreamCustomApplicationsMethod(),
            io.grpc.stub.ServerCalls.asyncServerStreamingCall(
              new MethodHandlers<
                StreamCustomApplicationsRequest,
                StreamCustomApplicationsResponse>(
                  this, METHODID_STREAM_CUSTOM_APPLICATIONS)))
          .addMethod(
            getWatchCustomApplicationsMethod(),
            io.grpc.stub.ServerCalls.asyncServerStreamingCall(
              new MethodHandlers<
                WatchCustomApplicationsRequest,
                WatchCustomApplicationsResponse>(
                  this, METHODID_WATCH_CUSTOM_APPLICATIONS)))
          .addMethod(
            getManageCustomApplicationsMethod(),
            io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
              new MethodHandlers<
                ManageCustomApplicationsRequest,
                ManageCustomApplicationsResponse>(
                  this, METHODID_MANAGE_CUSTOM_APPLICATIONS)))
          .build();
    }
  }

  /**
   * <pre>
   * Provides access to custom application definition management.
   * </pre>
   */
  public static final class CustomApplicationManagerStub extends io.grpc.stub.AbstractAsyncStub<CustomApplicationManagerStub> {
    /**
     * Constructors stay private; instances come only from newStub or from build when options
     * change.
     */
    private CustomApplicationManagerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build to return a copy with new call options, for example a deadline,
     * leaving the original stub unchanged.
     */
    @java.lang.Override
    protected CustomApplicationManagerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new CustomApplicationManagerStub(channel, callOptions);
    }

    /**
     * <pre>
     * Lists custom applications.
     * </pre>
     */
    public void listCustomApplications(ListCustomApplicationsRequest request,
        io.grpc.stub.StreamObserver<ListCustomApplicationsResponse> responseObserver) {
      // Starts the call without blocking; the result arrives on responseObserver as one onNext
      // followed by onCompleted, or as onError carrying the failure status.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListCustomApplicationsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Gets a custom application.
     * </pre>
     */
    public void getCustomApplication(GetCustomApplicationRequest request,
        io.grpc.stub.StreamObserver<CustomApplication> responseObserver) {
      // Non-blocking GetCustomApplication; the CustomApplication arrives through responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetCustomApplicationMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Creates a custom application.
     * </pre>
     */
    public void createCustomApplication(CreateCustomApplicationRequest request,
        io.grpc.stub.StreamObserver<CustomApplication> responseObserver) {
      // Non-blocking CreateCustomApplication; the created record or the error status arrives
      // through responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateCustomApplicationMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Updates a custom application.
     * </pre>
     */
    public void updateCustomApplication(UpdateCustomApplicationRequest request,
        io.grpc.stub.StreamObserver<CustomApplication> responseObserver) {
      // Non-blocking UpdateCustomApplication with the same callback contract as the other unary
      // calls.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateCustomApplicationMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Deletes a custom application.
     * </pre>
     */
    public void deleteCustomApplication(DeleteCustomApplicationRequest request,
        io.grpc.stub.StreamObserver<Empty> responseObserver) {
      // Non-blocking DeleteCustomApplication; success delivers an Empty message before completion.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteCustomApplicationMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Streams custom applications.
     * </pre>
     */
    public void streamCustomApplications(StreamCustomApplicationsRequest request,
        io.grpc.stub.StreamObserver<StreamCustomApplicationsResponse> responseObserver) {
      // Sends the single request, then delivers each streamed message to onNext, ending with
      // onCompleted or onError.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getStreamCustomApplicationsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Watches custom application change.
     * </pre>
     */
    public void watchCustomApplications(WatchCustomApplicationsRequest request,
        io.grpc.stub.StreamObserver<WatchCustomApplicationsResponse> responseObserver) {
      // Non-blocking watch; messages keep arriving on responseObserver until the server ends the
      // stream or the call fails or is cancelled.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getWatchCustomApplicationsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Creates, update and|or delete custom applications.
     * </pre>
     */
    public io.grpc.stub.StreamObserver<ManageCustomApplicationsRequest> manageCustomApplications(
        io.grpc.stub.StreamObserver<ManageCustomApplicationsResponse> responseObserver) {
      // Returns the observer used to send requests: the caller pushes messages with onNext and
      // must call onCompleted to end its side, while replies arrive on responseObserver
      // independently.
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getManageCustomApplicationsMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * <pre>
   * Provides access to custom application definition management.
   * </pre>
   */
  public static final class CustomApplicationManagerBlockingStub extends io.grpc.stub.AbstractBlockingStub<CustomApplicationManagerBlockingStub> {
    /**
     * This stub has no manageCustomApplications method, so the bidirectional call is only
     * reachable through the async stub.
     */
    private CustomApplicationManagerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Used by AbstractStub to produce copies with changed call options.
     */
    @java.lang.Override
    protected CustomApplicationManagerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new CustomApplicationManagerBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Lists custom applications.
     * </pre>
     */
    public ListCustomApplicationsResponse listCustomApplications(ListCustomApplicationsRequest request) {
      // Blocks the calling thread until the reply arrives; a failed call is thrown as a
      // StatusRuntimeException instead of returning a value.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListCustomApplicationsMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Gets a custom application.
     * </pre>
     */
    public CustomApplication getCustomApplication(GetCustomApplicationRequest request) {
      // Blocking GetCustomApplication; returns the record or throws on a non-OK status.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetCustomApplicationMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Creates a custom application.
     * </pre>
     */
    public CustomApplication createCustomApplication(CreateCustomApplicationRequest request) {
      // Blocking CreateCustomApplication; returns the created record or throws on failure.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateCustomApplicationMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Updates a custom application.
     * </pre>
     */
    public CustomApplication updateCustomApplication(UpdateCustomApplicationRequest request) {
      // Blocking UpdateCustomApplication; returns the updated record or throws on failure.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateCustomApplicationMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Deletes a custom application.
     * </pre>
     */
    public Empty deleteCustomApplication(DeleteCustomApplicationRequest request) {
      // Blocking delete; a normal return yields an Empty message.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteCustomApplicationMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Streams custom applications.
     * </pre>
     */
    public java.util.Iterator<StreamCustomApplicationsResponse> streamCustomApplications(
        StreamCustomApplicationsRequest request) {
      // The returned iterator blocks in hasNext and next until the next message or the end of the
      // stream, and a failure surfaces as a StatusRuntimeException from those calls.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getStreamCustomApplicationsMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Watches custom application change.
     * </pre>
     */
    public java.util.Iterator<WatchCustomApplicationsResponse> watchCustomApplications(
        WatchCustomApplicationsRequest request) {
      // Blocking watch; the iterator keeps yielding changes until the server completes the stream
      // or the call fails.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getWatchCustomApplicationsMethod(), getCallOptions(), request);
    }
  }

  /**
   * <pre>
   * Provides access to custom application definition management.
   * </pre>
   */
  public static final class CustomApplicationManagerFutureStub extends io.grpc.stub.AbstractFutureStub<CustomApplicationManagerFutureStub> {
    /**
     * Private constructor; instances come from newFutureStub or build.
     */
    private CustomApplicationManagerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Returns a copy bound to new call options for AbstractStub.
     */
    @java.lang.Override
    protected CustomApplicationManagerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new CustomApplicationManagerFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Lists custom applications.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ListCustomApplicationsResponse> listCustomApplications(
        ListCustomApplicationsRequest request) {
      // Returns at once with a ListenableFuture that completes with the reply or fails with the
      // call's status; cancelling the future cancels the call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListCustomApplicationsMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Gets a custom application.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<CustomApplication> getCustomApplication(
        GetCustomApplicationRequest request) {
      // Future-based GetCustomApplication.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetCustomApplicationMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Creates a custom application.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<CustomApplication> createCustomApplication(
        CreateCustomApplicationRequest request) {
      // Future-based CreateCustomApplication.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateCustomApplicationMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Updates a custom application.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<CustomApplication> updateCustomApplication(
        UpdateCustomApplicationRequest request) {
      // Future-based UpdateCustomApplication.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateCustomApplicationMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Deletes a custom application.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<Empty> deleteCustomApplication(
        DeleteCustomApplicationRequest request) {
      // Future-based delete; the future completes with an Empty message on success.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteCustomApplicationMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids are the only link between bindService and the switches in MethodHandlers, so each
   * must stay distinct and match the call registered with it.
   */
  private static final int METHODID_LIST_CUSTOM_APPLICATIONS = 0;
  private static final int METHODID_GET_CUSTOM_APPLICATION = 1;
  private static final int METHODID_CREATE_CUSTOM_APPLICATION = 2;
  private static final int METHODID_UPDATE_CUSTOM_APPLICATION = 3;
  private static final int METHODID_DELETE_CUSTOM_APPLICATION = 4;
  private static final int METHODID_STREAM_CUSTOM_APPLICATIONS = 5;
  private static final int METHODID_WATCH_CUSTOM_APPLICATIONS = 6;
  /**
   * The bidirectional id is handled only by the observer-returning invoke, never by the
   * request-taking one.
   */
  private static final int METHODID_MANAGE_CUSTOM_APPLICATIONS = 7;

  /**
   * One handler class implements every server call shape; the ServerCalls adapter chosen in
   * bindService decides which invoke overload runs, and methodId picks the service method.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service instance whose overridden methods receive the dispatched calls.
     */
    private final CustomApplicationManagerImplBase serviceImpl;
    /**
     * One of the METHODID constants, fixed when bindService creates the handler.
     */
    private final int methodId;

    MethodHandlers(CustomApplicationManagerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Serves unary and server-streaming calls. The casts are unchecked because of generic erasure,
     * and they hold only because bindService pairs each id with the matching request and response
     * types.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_LIST_CUSTOM_APPLICATIONS:
          serviceImpl.listCustomApplications((ListCustomApplicationsRequest) request,
              (io.grpc.stub.StreamObserver<ListCustomApplicationsResponse>) responseObserver);
          break;
        case METHODID_GET_CUSTOM_APPLICATION:
          serviceImpl.getCustomApplication((GetCustomApplicationRequest) request,
              (io.grpc.stub.StreamObserver<CustomApplication>) responseObserver);
          break;
        case METHODID_CREATE_CUSTOM_APPLICATION:
          serviceImpl.createCustomApplication((CreateCustomApplicationRequest) request,
              (io.grpc.stub.StreamObserver<CustomApplication>) responseObserver);
          break;
        case METHODID_UPDATE_CUSTOM_APPLICATION:
          serviceImpl.updateCustomApplication((UpdateCustomApplicationRequest) request,
              (io.grpc.stub.StreamObserver<CustomApplication>) responseObserver);
          break;
        case METHODID_DELETE_CUSTOM_APPLICATION:
          serviceImpl.deleteCustomApplication((DeleteCustomApplicationRequest) request,
              (io.grpc.stub.StreamObserver<Empty>) responseObserver);
          break;
        case METHODID_STREAM_CUSTOM_APPLICATIONS:
          serviceImpl.streamCustomApplications((StreamCustomApplicationsRequest) request,
              (io.grpc.stub.StreamObserver<StreamCustomApplicationsResponse>) responseObserver);
          break;
        case METHODID_WATCH_CUSTOM_APPLICATIONS:
          serviceImpl.watchCustomApplications((WatchCustomApplicationsRequest) request,
              (io.grpc.stub.StreamObserver<WatchCustomApplicationsResponse>) responseObserver);
          break;
        // Reached only if an id is bound with the wrong adapter, for example the bidirectional id
        // through a unary registration, which bindService does not do.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Serves streaming-request calls: it receives the response observer and returns the observer
     * that incoming client messages are delivered to.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_MANAGE_CUSTOM_APPLICATIONS:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.manageCustomApplications(
              (io.grpc.stub.StreamObserver<ManageCustomApplicationsResponse>) responseObserver);
        // Any id other than the bidirectional one lands here, since no client-streaming calls
        // exist in this service.
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Lets tools such as server reflection obtain the protobuf file and service descriptors; the
   * lookups run only when asked for.
   */
  private static abstract class CustomApplicationManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    CustomApplicationManagerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Returns the file descriptor for the protobuf file that declares the service and all its
      // messages.
      return CustomApplicationManagerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its short name in that file; findServiceByName returns null if no
      // service of that name exists.
      return getFileDescriptor().findServiceByName("CustomApplicationManager");
    }
  }

  /**
   * Attached to the whole-service descriptor and adds nothing to the base lookups.
   */
  private static final class CustomApplicationManagerFileDescriptorSupplier
      extends CustomApplicationManagerBaseDescriptorSupplier {
    CustomApplicationManagerFileDescriptorSupplier() {}
  }

  /**
   * Attached to each method descriptor so tools can resolve that method's protobuf schema by name.
   */
  private static final class CustomApplicationManagerMethodDescriptorSupplier
      extends CustomApplicationManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Name of the protobuf method to resolve, as passed by each descriptor getter.
     */
    private final String methodName;

    CustomApplicationManagerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves through the service descriptor; returns null when methodName matches no method in
      // the schema.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the whole-service descriptor, null until getServiceDescriptor first runs.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Same double-checked locking as the method getters. The nested getters lock the same class
   * monitor, which Java allows the same thread to re-enter, so building inside the lock cannot
   * deadlock.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (CustomApplicationManagerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Lists all eight methods; bindService and this list must stay in step, since the server
          // definition is checked against it.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new CustomApplicationManagerFileDescriptorSupplier())
              .addMethod(getListCustomApplicationsMethod())
              .addMethod(getGetCustomApplicationMethod())
              .addMethod(getCreateCustomApplicationMethod())
              .addMethod(getUpdateCustomApplicationMethod())
              .addMethod(getDeleteCustomApplicationMethod())
              .addMethod(getStreamCustomApplicationsMethod())
              .addMethod(getWatchCustomApplicationsMethod())
              .addMethod(getManageCustomApplicationsMethod())
              .build();
        }
      }
    }
    // Returns the instance checked or built in this call, identical for every caller once
    // published.
    return result;
  }
}
