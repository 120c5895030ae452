/*
 * Describes a remote application-group service to the gRPC runtime and provides both sides of it:
 * method descriptors built on first use, three kinds of client stub, and a server base class with
 * its binding. Each client call fetches its descriptor through a static getter and opens a call on
 * the stub's channel with the stub's call options. On the server, bindService pairs each
 * descriptor with a MethodHandlers instance whose integer id sends the incoming call to the
 * matching overridable method. The descriptor fields and the service descriptor are each built at
 * most once under the class lock, then shared by every stub and server instance. Five operations
 * are unary, two stream responses from the server, and one streams in both directions.
 */
package com.melritix.analytics_api.application_group_manager.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncBidiStreamingCall;
import static io.grpc.stub.ClientCalls.asyncServerStreamingCall;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingServerStreamingCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncBidiStreamingCall;
import static io.grpc.stub.ServerCalls.asyncServerStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

/**
 * Every lazy descriptor getter and getServiceDescriptor synchronize on this class object, so they
 * all share one lock.
 */
public final class ApplicationGroupManagerGrpc {

  /**
   * Private, so no instance can exist; all members are static or nested types.
   */
  private ApplicationGroupManagerGrpc() {}

  /**
   * Prefix of every full method name: each descriptor's name is SERVICE_NAME, a slash, then the
   * method name. Servers route by that exact string, so client and server must agree on it
   * character for character.
   */
  public static final String SERVICE_NAME = "liveaction.analytics_api.application_group_manager.v1.ApplicationGroupManager";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<ListApplicationGroupsRequest,
      ListApplicationGroupsResponse> getListApplicationGroupsMethod;

  /**
   * Returns the shared unary descriptor for listing groups and builds it on first use. The
   * annotation repeats the full name, types and call type that the builder sets, so the two must
   * be changed together.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListApplicationGroups",
      requestType = ListApplicationGroupsRequest.class,
      responseType = ListApplicationGroupsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ListApplicationGroupsRequest,
      ListApplicationGroupsResponse> getListApplicationGroupsMethod() {
    // The local copy lets the fast path read the volatile field only once; after the first build,
    // every call returns without taking the lock.
    io.grpc.MethodDescriptor<ListApplicationGroupsRequest, ListApplicationGroupsResponse> getListApplicationGroupsMethod;
    // First check, without the lock: a non-null value is always a fully built descriptor, because
    // a write to a volatile field publishes the whole object.
    if ((getListApplicationGroupsMethod = ApplicationGroupManagerGrpc.getListApplicationGroupsMethod) == null) {
      // Serializes the first build; the same class lock guards the other lazy getters and
      // getServiceDescriptor.
      synchronized (ApplicationGroupManagerGrpc.class) {
        // Second check, inside the lock: if two threads both saw null, the thread that enters
        // second finds the field already set and reuses it, so all callers share one descriptor.
        if ((getListApplicationGroupsMethod = ApplicationGroupManagerGrpc.getListApplicationGroupsMethod) == null) {
          // The chained assignment stores the finished descriptor in both the static field and the
          // local variable. The field is written only after build() returns, so no thread sees a
          // half-built one. The marshallers use each message's default instance as the parsing
          // prototype, and the schema supplier lets reflection find the proto method by its short
          // name.
          ApplicationGroupManagerGrpc.getListApplicationGroupsMethod = getListApplicationGroupsMethod =
              io.grpc.MethodDescriptor.<ListApplicationGroupsRequest, ListApplicationGroupsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListApplicationGroups"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ListApplicationGroupsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ListApplicationGroupsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ApplicationGroupManagerMethodDescriptorSupplier("ListApplicationGroups"))
              .build();
        }
      }
    }
    // Returns the local variable rather than reading the field again, so the result is the value
    // just checked or just built.
    return getListApplicationGroupsMethod;
  }

  /**
   * Cache for the fetch-one descriptor; null until getGetApplicationGroupMethod first runs, then
   * never reset.
   */
  private static volatile io.grpc.MethodDescriptor<GetApplicationGroupRequest,
      ApplicationGroup> getGetApplicationGroupMethod;

  /**
   * Same lazy, locked build as the list getter, here for the unary fetch of one group. Its reply
   * is the ApplicationGroup message itself, not a wrapper.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetApplicationGroup",
      requestType = GetApplicationGroupRequest.class,
      responseType = ApplicationGroup.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<GetApplicationGroupRequest,
      ApplicationGroup> getGetApplicationGroupMethod() {
    io.grpc.MethodDescriptor<GetApplicationGroupRequest, ApplicationGroup> getGetApplicationGroupMethod;
    if ((getGetApplicationGroupMethod = ApplicationGroupManagerGrpc.getGetApplicationGroupMethod) == null) {
      synchronized (ApplicationGroupManagerGrpc.class) {
        if ((getGetApplicationGroupMethod = ApplicationGroupManagerGrpc.getGetApplicationGroupMethod) == null) {
          ApplicationGroupManagerGrpc.getGetApplicationGroupMethod = getGetApplicationGroupMethod =
              io.grpc.MethodDescriptor.<GetApplicationGroupRequest, ApplicationGroup>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetApplicationGroup"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  GetApplicationGroupRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApplicationGroup.getDefaultInstance()))
              .setSchemaDescriptor(new ApplicationGroupManagerMethodDescriptorSupplier("GetApplicationGroup"))
              .build();
        }
      }
    }
    return getGetApplicationGroupMethod;
  }

  private static volatile io.grpc.MethodDescriptor<CreateApplicationGroupRequest,
      ApplicationGroup> getCreateApplicationGroupMethod;

  /**
   * Unary create. The reply marshaller is the same ApplicationGroup one used by get and update, so
   * all three decode to the same message type.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateApplicationGroup",
      requestType = CreateApplicationGroupRequest.class,
      responseType = ApplicationGroup.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<CreateApplicationGroupRequest,
      ApplicationGroup> getCreateApplicationGroupMethod() {
    io.grpc.MethodDescriptor<CreateApplicationGroupRequest, ApplicationGroup> getCreateApplicationGroupMethod;
    if ((getCreateApplicationGroupMethod = ApplicationGroupManagerGrpc.getCreateApplicationGroupMethod) == null) {
      synchronized (ApplicationGroupManagerGrpc.class) {
        if ((getCreateApplicationGroupMethod = ApplicationGroupManagerGrpc.getCreateApplicationGroupMethod) == null) {
          ApplicationGroupManagerGrpc.getCreateApplicationGroupMethod = getCreateApplicationGroupMethod =
              io.grpc.MethodDescriptor.<CreateApplicationGroupRequest, ApplicationGroup>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CreateApplicationGroup"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CreateApplicationGroupRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApplicationGroup.getDefaultInstance()))
              .setSchemaDescriptor(new ApplicationGroupManagerMethodDescriptorSupplier("CreateApplicationGroup"))
              .build();
        }
      }
    }
    return getCreateApplicationGroupMethod;
  }

  private static volatile io.grpc.MethodDescriptor<UpdateApplicationGroupRequest,
      ApplicationGroup> getUpdateApplicationGroupMethod;

  /**
   * Unary update. It takes the same class lock, so a first call here can wait while another thread
   * builds a different descriptor.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "UpdateApplicationGroup",
      requestType = UpdateApplicationGroupRequest.class,
      responseType = ApplicationGroup.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<UpdateApplicationGroupRequest,
      ApplicationGroup> getUpdateApplicationGroupMethod() {
    io.grpc.MethodDescriptor<UpdateApplicationGroupRequest, ApplicationGroup> getUpdateApplicationGroupMethod;
    if ((getUpdateApplicationGroupMethod = ApplicationGroupManagerGrpc.getUpdateApplicationGroupMethod) == null) {
      synchronized (ApplicationGroupManagerGrpc.class) {
        if ((getUpdateApplicationGroupMethod = ApplicationGroupManagerGrpc.getUpdateApplicationGroupMethod) == null) {
          ApplicationGroupManagerGrpc.getUpdateApplicationGroupMethod = getUpdateApplicationGroupMethod =
              io.grpc.MethodDescriptor.<UpdateApplicationGroupRequest, ApplicationGroup>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "UpdateApplicationGroup"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  UpdateApplicationGroupRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApplicationGroup.getDefaultInstance()))
              .setSchemaDescriptor(new ApplicationGroupManagerMethodDescriptorSupplier("UpdateApplicationGroup"))
              .build();
        }
      }
    }
    return getUpdateApplicationGroupMethod;
  }

  private static volatile io.grpc.MethodDescriptor<DeleteApplicationGroupRequest,
      com.google.protobuf.Empty> getDeleteApplicationGroupMethod;

  /**
   * Unary delete whose reply is the protobuf Empty message, so a success carries no data and only
   * the status tells the caller the outcome.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteApplicationGroup",
      requestType = DeleteApplicationGroupRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<DeleteApplicationGroupRequest,
      com.google.protobuf.Empty> getDeleteApplicationGroupMethod() {
    io.grpc.MethodDescriptor<DeleteApplicationGroupRequest, com.google.protobuf.Empty> getDeleteApplicationGroupMethod;
    if ((getDeleteApplicationGroupMethod = ApplicationGroupManagerGrpc.getDeleteApplicationGroupMethod) == null) {
      synchronized (ApplicationGroupManagerGrpc.class) {
        if ((getDeleteApplicationGroupMethod = ApplicationGroupManagerGrpc.getDeleteApplicationGroupMethod) == null) {
          ApplicationGroupManagerGrpc.getDeleteApplicationGroupMethod = getDeleteApplicationGroupMethod =
              io.grpc.MethodDescriptor.<DeleteApplicationGroupRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "DeleteApplicationGroup"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  DeleteApplicationGroupRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new ApplicationGroupManagerMethodDescriptorSupplier("DeleteApplicationGroup"))
              .build();
        }
      }
    }
    return getDeleteApplicationGroupMethod;
  }

  private static volatile io.grpc.MethodDescriptor<StreamApplicationGroupsRequest,
      StreamApplicationGroupsResponse> getStreamApplicationGroupsMethod;

  /**
   * Server-streaming descriptor: one request, then any number of StreamApplicationGroupsResponse
   * messages until the server completes. The type set here must agree with the
   * asyncServerStreamingCall adapters used in bindService and in the stubs.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "StreamApplicationGroups",
      requestType = StreamApplicationGroupsRequest.class,
      responseType = StreamApplicationGroupsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<StreamApplicationGroupsRequest,
      StreamApplicationGroupsResponse> getStreamApplicationGroupsMethod() {
    io.grpc.MethodDescriptor<StreamApplicationGroupsRequest, StreamApplicationGroupsResponse> getStreamApplicationGroupsMethod;
    if ((getStreamApplicationGroupsMethod = ApplicationGroupManagerGrpc.getStreamApplicationGroupsMethod) == null) {
      synchronized (ApplicationGroupManagerGrpc.class) {
        if ((getStreamApplicationGroupsMethod = ApplicationGroupManagerGrpc.getStreamApplicationGroupsMethod) == null) {
          ApplicationGroupManagerGrpc.getStreamApplicationGroupsMethod = getStreamApplicationGroupsMethod =
              io.grpc.MethodDescriptor.<StreamApplicationGroupsRequest, StreamApplicationGroupsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "StreamApplicationGroups"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  StreamApplicationGroupsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  StreamApplicationGroupsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ApplicationGroupManagerMethodDescriptorSupplier("StreamApplicationGroups"))
              .build();
        }
      }
    }
    return getStreamApplicationGroupsMethod;
  }

  /**
   * Cache for the bidirectional descriptor; like the other fields, it is written once, inside the
   * class lock.
   */
  private static volatile io.grpc.MethodDescriptor<ManageApplicationGroupsRequest,
      ManageApplicationGroupsResponse> getManageApplicationGroupsMethod;

  /**
   * The only bidirectional descriptor: both sides send message sequences independently. That is
   * why it is served through the invoke overload that returns an observer, not the one that takes
   * a request.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ManageApplicationGroups",
      requestType = ManageApplicationGroupsRequest.class,
      responseType = ManageApplicationGroupsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<ManageApplicationGroupsRequest,
      ManageApplicationGroupsResponse> getManageApplicationGroupsMethod() {
    io.grpc.MethodDescriptor<ManageApplicationGroupsRequest, ManageApplicationGroupsResponse> getManageApplicationGroupsMethod;
    if ((getManageApplicationGroupsMethod = ApplicationGroupManagerGrpc.getManageApplicationGroupsMethod) == null) {
      synchronized (ApplicationGroupManagerGrpc.class) {
        if ((getManageApplicationGroupsMethod = ApplicationGroupManagerGrpc.getManageApplicationGroupsMethod) == null) {
          ApplicationGroupManagerGrpc.getManageApplicationGroupsMethod = getManageApplicationGroupsMethod =
              io.grpc.MethodDescriptor.<ManageApplicationGroupsRequest, ManageApplicationGroupsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ManageApplicationGroups"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ManageApplicationGroupsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ManageApplicationGroupsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ApplicationGroupManagerMethodDescriptorSupplier("ManageApplicationGroups"))
              .build();
        }
      }
    }
    return getManageApplicationGroupsMethod;
  }

  private static volatile io.grpc.MethodDescriptor<WatchApplicationGroupsRequest,
      WatchApplicationGroupsResponse> getWatchApplicationGroupsMethod;

  /**
   * Second server-streaming descriptor, shaped like the stream one but with its own request and
   * response types. The blocking stub exposes both streaming operations; the future stub exposes
   * neither.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "WatchApplicationGroups",
      requestType = WatchApplicationGroupsRequest.class,
      responseType = WatchApplicationGroupsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<WatchApplicationGroupsRequest,
      WatchApplicationGroupsResponse> getWatchApplicationGroupsMethod() {
    io.grpc.MethodDescriptor<WatchApplicationGroupsRequest, WatchApplicationGroupsResponse> getWatchApplicationGroupsMethod;
    if ((getWatchApplicationGroupsMethod = ApplicationGroupManagerGrpc.getWatchApplicationGroupsMethod) == null) {
      synchronized (ApplicationGroupManagerGrpc.class) {
        if ((getWatchApplicationGroupsMethod = ApplicationGroupManagerGrpc.getWatchApplicationGroupsMethod) == null) {
          ApplicationGroupManagerGrpc.getWatchApplicationGroupsMethod = getWatchApplicationGroupsMethod =
              io.grpc.MethodDescriptor.<WatchApplicationGroupsRequest, WatchApplicationGroupsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "WatchApplicationGroups"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WatchApplicationGroupsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WatchApplicationGroupsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ApplicationGroupManagerMethodDescriptorSupplier("WatchApplicationGroups"))
              .build();
        }
      }
    }
    return getWatchApplicationGroupsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ApplicationGroupManagerStub newStub(io.grpc.Channel channel) {
    // AbstractStub.newStub calls this factory with the channel and default call options. Because
    // the stub constructor is private, this method is how outside code obtains one.
    io.grpc.stub.AbstractStub.StubFactory<ApplicationGroupManagerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ApplicationGroupManagerStub>() {
        @java.lang.Override
        public ApplicationGroupManagerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ApplicationGroupManagerStub(channel, callOptions);
        }
      };
    return ApplicationGroupManagerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ApplicationGroupManagerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Built the same way; calls made through the resulting stub block the calling thread until the
    // reply or an error arrives.
    io.grpc.stub.AbstractStub.StubFactory<ApplicationGroupManagerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ApplicationGroupManagerBlockingStub>() {
        @java.lang.Override
        public ApplicationGroupManagerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ApplicationGroupManagerBlockingStub(channel, callOptions);
        }
      };
    return ApplicationGroupManagerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ApplicationGroupManagerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for the future stub; each call on the result returns a ListenableFuture at once,
    // instead of blocking or taking an observer.
    io.grpc.stub.AbstractStub.StubFactory<ApplicationGroupManagerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ApplicationGroupManagerFutureStub>() {
        @java.lang.Override
        public ApplicationGroupManagerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ApplicationGroupManagerFutureStub(channel, callOptions);
        }
      };
    return ApplicationGroupManagerFutureStub.newStub(factory, channel);
  }

  /**
   * Server side: subclass this and override the operations you support. Each default below answers
   * with an UNIMPLEMENTED status naming the method, so a partial subclass still binds all eight
   * methods, and clients of the rest get that status.
   */
  public static abstract class ApplicationGroupManagerImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * Returns a list of application groups.
     * </pre>
     */
    public void listApplicationGroups(ListApplicationGroupsRequest request,
        io.grpc.stub.StreamObserver<ListApplicationGroupsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getListApplicationGroupsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Returns the requested application group.
     * </pre>
     */
    public void getApplicationGroup(GetApplicationGroupRequest request,
        io.grpc.stub.StreamObserver<ApplicationGroup> responseObserver) {
      asyncUnimplementedUnaryCall(getGetApplicationGroupMethod(), responseObserver);
    }

    /**
     * <pre>
     * Creates a new application group.
     * </pre>
     */
    public void createApplicationGroup(CreateApplicationGroupRequest request,
        io.grpc.stub.StreamObserver<ApplicationGroup> responseObserver) {
      asyncUnimplementedUnaryCall(getCreateApplicationGroupMethod(), responseObserver);
    }

    /**
     * <pre>
     * Updates an application group.
     * </pre>
     */
    public void updateApplicationGroup(UpdateApplicationGroupRequest request,
        io.grpc.stub.StreamObserver<ApplicationGroup> responseObserver) {
      asyncUnimplementedUnaryCall(getUpdateApplicationGroupMethod(), responseObserver);
    }

    /**
     * <pre>
     * Deletes the requested application group.
     * </pre>
     */
    public void deleteApplicationGroup(DeleteApplicationGroupRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      asyncUnimplementedUnaryCall(getDeleteApplicationGroupMethod(), responseObserver);
    }

    /**
     * <pre>
     * Returns a stream of application groups matching the request parameters.
     * </pre>
     */
    public void streamApplicationGroups(StreamApplicationGroupsRequest request,
        io.grpc.stub.StreamObserver<StreamApplicationGroupsResponse> responseObserver) {
      // Server-streaming, yet its default uses the same unimplemented helper as the unary
      // defaults; the helper needs only the descriptor and the observer to send the error status.
      asyncUnimplementedUnaryCall(getStreamApplicationGroupsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Manages application groups over a bidirectional stream.
     * </pre>
     */
    public io.grpc.stub.StreamObserver<ManageApplicationGroupsRequest> manageApplicationGroups(
        io.grpc.stub.StreamObserver<ManageApplicationGroupsResponse> responseObserver) {
      // A bidirectional call must hand back an observer for the client's incoming messages, so the
      // default both fails the call and returns the observer produced by the helper.
      return asyncUnimplementedStreamingCall(getManageApplicationGroupsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Returns a stream of application groups matching the request parameters.
     * </pre>
     */
    public void watchApplicationGroups(WatchApplicationGroupsRequest request,
        io.grpc.stub.StreamObserver<WatchApplicationGroupsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getWatchApplicationGroupsMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the routing. The server calls this when the service is
     * added and dispatches each incoming full method name to the handler listed here.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Each entry pairs a descriptor with a call adapter of the same call type and a
      // MethodHandlers that carries this instance and an id. The id must be the one whose switch
      // branch calls that operation. Example: list uses id 0, and invoke with methodId 0 casts the
      // request to ListApplicationGroupsRequest and calls listApplicationGroups. build() fails if
      // the service descriptor has a method with no entry here, or if an entry's method is not in
      // it.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getListApplicationGroupsMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ListApplicationGroupsRequest,
                ListApplicationGroupsResponse>(
                  this, METHODID_LIST_APPLICATION_GROUPS)))
          .addMethod(
            getGetApplicationGroupMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                GetApplicationGroupRequest,
                ApplicationGroup>(
                  this, METHODID_GET_APPLICATION_GROUP)))
          .addMethod(
            getCreateApplicationGroupMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                CreateApplicationGroupRequest,
                ApplicationGroup>(
                  this, METHODID_CREATE_APPLICATION_GROUP)))
          .addMethod(
            getUpdateApplicationGroupMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                UpdateApplicationGroupRequest,
                ApplicationGroup>(
                  this, METHODID_UPDATE_APPLICATION_GROUP)))
          .addMethod(
            getDeleteApplicationGroupMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                DeleteApplicationGroupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_DELETE_APPLICATION_GROUP)))
          .addMethod(
            getStreamApplicationGroupsMethod(),
            asyncServerStreamingCall(
              new MethodHandlers<
                StreamApplicationGroupsRequest,
                StreamApplicationGroupsResponse>(
                  this, METHODID_STREAM_APPLICATION_GROUPS)))
          .addMethod(
            getManageApplicationGroupsMethod(),
            asyncBidiStreamingCall(
              new MethodHandlers<
                ManageApplicationGroupsRequest,
                ManageApplicationGroupsResponse>(
                  this, METHODID_MANAGE_APPLICATION_GROUPS)))
          .addMethod(
            getWatchApplicationGroupsMethod(),
            asyncServerStreamingCall(
              new MethodHandlers<
                WatchApplicationGroupsRequest,
                WatchApplicationGroupsResponse>(
                  this, METHODID_WATCH_APPLICATION_GROUPS)))
          .build();
    }
  }

  /**
   * Asynchronous client: every call returns immediately and reports results to the supplied
   * StreamObserver. It covers all eight operations, including the bidirectional one.
   */
  public static final class ApplicationGroupManagerStub extends io.grpc.stub.AbstractAsyncStub<ApplicationGroupManagerStub> {
    private ApplicationGroupManagerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * The AbstractStub with-methods, such as a deadline or metadata change, use this to make a
     * copy with new call options; the original stub is left unchanged.
     */
    @java.lang.Override
    protected ApplicationGroupManagerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ApplicationGroupManagerStub(channel, callOptions);
    }

    /**
     * <pre>
     * Returns a list of application groups.
     * </pre>
     */
    public void listApplicationGroups(ListApplicationGroupsRequest request,
        io.grpc.stub.StreamObserver<ListApplicationGroupsResponse> responseObserver) {
      // Starts a new ClientCall for each invocation with this stub's options. The reply arrives
      // once through onNext followed by onCompleted, or the call ends with onError.
      asyncUnaryCall(
          getChannel().newCall(getListApplicationGroupsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Returns the requested application group.
     * </pre>
     */
    public void getApplicationGroup(GetApplicationGroupRequest request,
        io.grpc.stub.StreamObserver<ApplicationGroup> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetApplicationGroupMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Creates a new application group.
     * </pre>
     */
    public void createApplicationGroup(CreateApplicationGroupRequest request,
        io.grpc.stub.StreamObserver<ApplicationGroup> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getCreateApplicationGroupMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Updates an application group.
     * </pre>
     */
    public void updateApplicationGroup(UpdateApplicationGroupRequest request,
        io.grpc.stub.StreamObserver<ApplicationGroup> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getUpdateApplicationGroupMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Deletes the requested application group.
     * </pre>
     */
    public void deleteApplicationGroup(DeleteApplicationGroupRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getDeleteApplicationGroupMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Returns a stream of application groups matching the request parameters.
     * </pre>
     */
    public void streamApplicationGroups(StreamApplicationGroupsRequest request,
        io.grpc.stub.StreamObserver<StreamApplicationGroupsResponse> responseObserver) {
      // Sends the single request and half-closes. Each streamed response goes to onNext in order,
      // then onCompleted or onError ends the call.
      asyncServerStreamingCall(
          getChannel().newCall(getStreamApplicationGroupsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Manages application groups over a bidirectional stream.
     * </pre>
     */
    public io.grpc.stub.StreamObserver<ManageApplicationGroupsRequest> manageApplicationGroups(
        io.grpc.stub.StreamObserver<ManageApplicationGroupsResponse> responseObserver) {
      // Returns the observer used to send requests: call onNext for each message and onCompleted
      // when done. Responses reach the given observer independently of that sequence.
      return asyncBidiStreamingCall(
          getChannel().newCall(getManageApplicationGroupsMethod(), getCallOptions()), responseObserver);
    }

    /**
     * <pre>
     * Returns a stream of application groups matching the request parameters.
     * </pre>
     */
    public void watchApplicationGroups(WatchApplicationGroupsRequest request,
        io.grpc.stub.StreamObserver<WatchApplicationGroupsResponse> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(getWatchApplicationGroupsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client: each method waits on the calling thread. It covers the five unary operations
   * and the two server-streaming ones.
   */
  public static final class ApplicationGroupManagerBlockingStub extends io.grpc.stub.AbstractBlockingStub<ApplicationGroupManagerBlockingStub> {
    private ApplicationGroupManagerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Same copying hook as in the async stub, used when options such as a deadline are changed.
     */
    @java.lang.Override
    protected ApplicationGroupManagerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ApplicationGroupManagerBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Returns a list of application groups.
     * </pre>
     */
    public ListApplicationGroupsResponse listApplicationGroups(ListApplicationGroupsRequest request) {
      // Returns the decoded reply, or throws StatusRuntimeException when the call ends with a
      // non-OK status, for example when a deadline set with withDeadlineAfter expires.
      return blockingUnaryCall(
          getChannel(), getListApplicationGroupsMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Returns the requested application group.
     * </pre>
     */
    public ApplicationGroup getApplicationGroup(GetApplicationGroupRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetApplicationGroupMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Creates a new application group.
     * </pre>
     */
    public ApplicationGroup createApplicationGroup(CreateApplicationGroupRequest request) {
      return blockingUnaryCall(
          getChannel(), getCreateApplicationGroupMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Updates an application group.
     * </pre>
     */
    public ApplicationGroup updateApplicationGroup(UpdateApplicationGroupRequest request) {
      return blockingUnaryCall(
          getChannel(), getUpdateApplicationGroupMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Deletes the requested application group.
     * </pre>
     */
    public com.google.protobuf.Empty deleteApplicationGroup(DeleteApplicationGroupRequest request) {
      // A successful delete returns the Empty message; a failure shows up only as the thrown
      // exception.
      return blockingUnaryCall(
          getChannel(), getDeleteApplicationGroupMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Returns a stream of application groups matching the request parameters.
     * </pre>
     */
    public java.util.Iterator<StreamApplicationGroupsResponse> streamApplicationGroups(
        StreamApplicationGroupsRequest request) {
      // Returns an iterator that yields responses as they arrive. hasNext and next block until the
      // next message or the end of the stream, and a non-OK end is thrown from them as
      // StatusRuntimeException.
      return blockingServerStreamingCall(
          getChannel(), getStreamApplicationGroupsMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Returns a stream of application groups matching the request parameters.
     * </pre>
     */
    public java.util.Iterator<WatchApplicationGroupsResponse> watchApplicationGroups(
        WatchApplicationGroupsRequest request) {
      return blockingServerStreamingCall(
          getChannel(), getWatchApplicationGroupsMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future client for the five unary operations; each result is a ListenableFuture that completes
   * with the reply or fails with the call's status exception.
   */
  public static final class ApplicationGroupManagerFutureStub extends io.grpc.stub.AbstractFutureStub<ApplicationGroupManagerFutureStub> {
    private ApplicationGroupManagerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ApplicationGroupManagerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ApplicationGroupManagerFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Returns a list of application groups.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ListApplicationGroupsResponse> listApplicationGroups(
        ListApplicationGroupsRequest request) {
      // The call starts when this method runs, not when the future is read, and cancelling the
      // future cancels the call.
      return futureUnaryCall(
          getChannel().newCall(getListApplicationGroupsMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Returns the requested application group.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ApplicationGroup> getApplicationGroup(
        GetApplicationGroupRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetApplicationGroupMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Creates a new application group.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ApplicationGroup> createApplicationGroup(
        CreateApplicationGroupRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getCreateApplicationGroupMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Updates an application group.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ApplicationGroup> updateApplicationGroup(
        UpdateApplicationGroupRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getUpdateApplicationGroupMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Deletes the requested application group.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> deleteApplicationGroup(
        DeleteApplicationGroupRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getDeleteApplicationGroupMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dispatch ids used by MethodHandlers; each must be unique and match exactly one switch branch.
   * Ids 0 through 6 reach the invoke overload that takes a request; id 7 reaches the one that
   * returns an observer.
   */
  private static final int METHODID_LIST_APPLICATION_GROUPS = 0;
  private static final int METHODID_GET_APPLICATION_GROUP = 1;
  private static final int METHODID_CREATE_APPLICATION_GROUP = 2;
  private static final int METHODID_UPDATE_APPLICATION_GROUP = 3;
  private static final int METHODID_DELETE_APPLICATION_GROUP = 4;
  private static final int METHODID_STREAM_APPLICATION_GROUPS = 5;
  /**
   * Watch takes 6 and manage takes 7, although the descriptors list manage first; only the pairing
   * with the switch branches matters, not the numbering order.
   */
  private static final int METHODID_WATCH_APPLICATION_GROUPS = 6;
  private static final int METHODID_MANAGE_APPLICATION_GROUPS = 7;

  /**
   * One small adapter per bound method. It implements all four ServerCalls method interfaces, so a
   * single class serves every call type, and the adapter chosen in bindService decides which
   * invoke overload is called.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service instance whose overridden methods handle the calls; all eight handlers created
     * in bindService share it.
     */
    private final ApplicationGroupManagerImplBase serviceImpl;
    /**
     * Selects the operation; it is fixed at construction, so a given handler always calls the same
     * method.
     */
    private final int methodId;

    MethodHandlers(ApplicationGroupManagerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Used by the unary and server-streaming adapters. The casts are unchecked but hold, because
     * bindService pairs each id with a descriptor whose marshaller produces exactly that request
     * type.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_LIST_APPLICATION_GROUPS:
          serviceImpl.listApplicationGroups((ListApplicationGroupsRequest) request,
              (io.grpc.stub.StreamObserver<ListApplicationGroupsResponse>) responseObserver);
          break;
        case METHODID_GET_APPLICATION_GROUP:
          serviceImpl.getApplicationGroup((GetApplicationGroupRequest) request,
              (io.grpc.stub.StreamObserver<ApplicationGroup>) responseObserver);
          break;
        case METHODID_CREATE_APPLICATION_GROUP:
          serviceImpl.createApplicationGroup((CreateApplicationGroupRequest) request,
              (io.grpc.stub.StreamObserver<ApplicationGroup>) responseObserver);
          break;
        case METHODID_UPDATE_APPLICATION_GROUP:
          serviceImpl.updateApplicationGroup((UpdateApplicationGroupRequest) request,
              (io.grpc.stub.StreamObserver<ApplicationGroup>) responseObserver);
          break;
        case METHODID_DELETE_APPLICATION_GROUP:
          serviceImpl.deleteApplicationGroup((DeleteApplicationGroupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_STREAM_APPLICATION_GROUPS:
          serviceImpl.streamApplicationGroups((StreamApplicationGroupsRequest) request,
              (io.grpc.stub.StreamObserver<StreamApplicationGroupsResponse>) responseObserver);
          break;
        case METHODID_WATCH_APPLICATION_GROUPS:
          serviceImpl.watchApplicationGroups((WatchApplicationGroupsRequest) request,
              (io.grpc.stub.StreamObserver<WatchApplicationGroupsResponse>) responseObserver);
          break;
        // Reached only if an id not listed above is bound to a unary or server-streaming adapter,
        // such as 7; the AssertionError then appears on the first call.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Used by the client-streaming and bidirectional adapters: returns the observer into which the
     * runtime feeds incoming client messages.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_MANAGE_APPLICATION_GROUPS:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.manageApplicationGroups(
              (io.grpc.stub.StreamObserver<ManageApplicationGroupsResponse>) responseObserver);
        // Any other id here means the binding does not match the ids; id 0, for example, belongs
        // to a unary method and would land in this branch.
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Common base for the schema suppliers: gives reflection-based tools the proto file description
   * and service description behind this service.
   */
  private static abstract class ApplicationGroupManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ApplicationGroupManagerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Comes from the proto's outer class, which holds the parsed file description; each call
      // asks it again rather than storing the result here.
      return com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupManagerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its short proto name, not by the full SERVICE_NAME string;
      // findServiceByName returns null if the file has no service of that name.
      return getFileDescriptor().findServiceByName("ApplicationGroupManager");
    }
  }

  /**
   * Attached to the whole-service descriptor in getServiceDescriptor; it adds nothing to its base
   * and only gives the service-level schema its own type.
   */
  private static final class ApplicationGroupManagerFileDescriptorSupplier
      extends ApplicationGroupManagerBaseDescriptorSupplier {
    ApplicationGroupManagerFileDescriptorSupplier() {}
  }

  /**
   * Attached to each method descriptor through setSchemaDescriptor; carries the short method name
   * used to find the proto method description.
   */
  private static final class ApplicationGroupManagerMethodDescriptorSupplier
      extends ApplicationGroupManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * A short name such as ListApplicationGroups, not the full slash-joined name; it must match a
     * method in the proto service for getMethodDescriptor to find it.
     */
    private final String methodName;

    ApplicationGroupManagerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves through the file, then the service, then the method on every call; a name that is
      // not in the service yields null.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the whole-service description; null until getServiceDescriptor first runs, then
   * reused by every caller, including bindService.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Builds, at most once, a description that lists all eight methods under SERVICE_NAME, using the
   * same double-checked pattern as the method getters.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // Holds the class lock while calling the method getters below. They take the same lock, and
      // because Java monitors are reentrant, this cannot deadlock.
      synchronized (ApplicationGroupManagerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Adds each method through its getter, so these are the same descriptor objects used by
          // the stubs and by bindService. The builder checks that each method's service part
          // matches SERVICE_NAME.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ApplicationGroupManagerFileDescriptorSupplier())
              .addMethod(getListApplicationGroupsMethod())
              .addMethod(getGetApplicationGroupMethod())
              .addMethod(getCreateApplicationGroupMethod())
              .addMethod(getUpdateApplicationGroupMethod())
              .addMethod(getDeleteApplicationGroupMethod())
              .addMethod(getStreamApplicationGroupsMethod())
              .addMethod(getManageApplicationGroupsMethod())
              .addMethod(getWatchApplicationGroupsMethod())
              .build();
        }
      }
    }
    // Returns the local copy, which is either the cached value read once or the one just built.
    return result;
  }
}
