/*
 * Defines the client and server bindings for a remote service with one unary method that takes a
 * GetBasicSystemInfoRequest and returns a BasicSystemInfo. A single method descriptor is built
 * lazily and shared by every stub and by the server binding. It carries the full method path and
 * the protobuf marshallers for both messages. Clients wrap a Channel in one of three stubs:
 * callback, blocking or ListenableFuture. Servers subclass SystemInfoManagerImplBase, whose
 * bindService routes incoming calls through MethodHandlers by a numeric method id, while the
 * lazily built service descriptor ties the method to the schema from SystemInfoManagerProto.
 */
package com.melritix.analytics_api.system_info_manager.v1;

public final class SystemInfoManagerGrpc {

  private SystemInfoManagerGrpc() {}

  /**
   * Prefix of every method path sent on the wire, so client and server must agree on it exactly,
   * or calls reach no handler on the peer.
   */
  public static final java.lang.String SERVICE_NAME = "liveaction.analytics_api.system_info_manager.v1.SystemInfoManager";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest,
      com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo> getGetBasicSystemInfoMethod;

  /**
   * Returns the one descriptor for the unary call, built on first use. Its full name is the
   * service name, a slash and GetBasicSystemInfo.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetBasicSystemInfo",
      requestType = com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest.class,
      responseType = com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest,
      com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo> getGetBasicSystemInfoMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest, com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo> getGetBasicSystemInfoMethod;
    // Reads the volatile field once into a local, so once the descriptor exists no lock is taken
    // on later calls.
    if ((getGetBasicSystemInfoMethod = SystemInfoManagerGrpc.getGetBasicSystemInfoMethod) == null) {
      synchronized (SystemInfoManagerGrpc.class) {
        // Checks again under the class lock because another thread may have built the descriptor
        // while this one waited; without this recheck two distinct descriptors could be handed
        // out.
        if ((getGetBasicSystemInfoMethod = SystemInfoManagerGrpc.getGetBasicSystemInfoMethod) == null) {
          // Marshallers are keyed on the default instances so bytes are parsed into exactly these
          // message types. The schema supplier lets reflection tools look the proto method up by
          // name.
          SystemInfoManagerGrpc.getGetBasicSystemInfoMethod = getGetBasicSystemInfoMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest, com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetBasicSystemInfo"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo.getDefaultInstance()))
              .setSchemaDescriptor(new SystemInfoManagerMethodDescriptorSupplier("GetBasicSystemInfo"))
              .build();
        }
      }
    }
    return getGetBasicSystemInfoMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static SystemInfoManagerStub newStub(io.grpc.Channel channel) {
    // The factory lets the base stub class create this stub type; the stub starts with default
    // call options on the given channel.
    io.grpc.stub.AbstractStub.StubFactory<SystemInfoManagerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<SystemInfoManagerStub>() {
        @java.lang.Override
        public SystemInfoManagerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new SystemInfoManagerStub(channel, callOptions);
        }
      };
    return SystemInfoManagerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static SystemInfoManagerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern as newStub, producing a stub whose calls block the caller.
    io.grpc.stub.AbstractStub.StubFactory<SystemInfoManagerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<SystemInfoManagerBlockingStub>() {
        @java.lang.Override
        public SystemInfoManagerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new SystemInfoManagerBlockingStub(channel, callOptions);
        }
      };
    return SystemInfoManagerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static SystemInfoManagerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Same factory pattern, producing a stub whose calls return futures.
    io.grpc.stub.AbstractStub.StubFactory<SystemInfoManagerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<SystemInfoManagerFutureStub>() {
        @java.lang.Override
        public SystemInfoManagerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new SystemInfoManagerFutureStub(channel, callOptions);
        }
      };
    return SystemInfoManagerFutureStub.newStub(factory, channel);
  }

  /**
   * Servers extend this class and override getBasicSystemInfo, then register the instance, whose
   * bindService supplies the routing.
   */
  public static abstract class SystemInfoManagerImplBase implements io.grpc.BindableService {

    public void getBasicSystemInfo(com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo> responseObserver) {
      // Without an override, every call is answered with an unimplemented status instead of a
      // response.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetBasicSystemInfoMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the wiring. It binds the shared method descriptor to a
     * MethodHandlers that calls back into this instance under id 0.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getGetBasicSystemInfoMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest,
                com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo>(
                  this, METHODID_GET_BASIC_SYSTEM_INFO)))
          .build();
    }
  }

  /**
   * Callback stub: the call returns at once, and the response or error is delivered to the
   * supplied StreamObserver.
   */
  public static final class SystemInfoManagerStub extends io.grpc.stub.AbstractAsyncStub<SystemInfoManagerStub> {
    private SystemInfoManagerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the base stub's copy-with-options methods to produce a new instance of this same
     * type.
     */
    @java.lang.Override
    protected SystemInfoManagerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new SystemInfoManagerStub(channel, callOptions);
    }

    public void getBasicSystemInfo(com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo> responseObserver) {
      // Each invocation opens a new call on the channel with this stub's current options.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetBasicSystemInfoMethod(), getCallOptions()), request, responseObserver);
    }
  }

  public static final class SystemInfoManagerBlockingStub extends io.grpc.stub.AbstractBlockingStub<SystemInfoManagerBlockingStub> {
    private SystemInfoManagerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected SystemInfoManagerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new SystemInfoManagerBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the response arrives; a failed call surfaces as a
     * StatusRuntimeException.
     */
    public com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo getBasicSystemInfo(com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetBasicSystemInfoMethod(), getCallOptions(), request);
    }
  }

  public static final class SystemInfoManagerFutureStub extends io.grpc.stub.AbstractFutureStub<SystemInfoManagerFutureStub> {
    private SystemInfoManagerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected SystemInfoManagerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new SystemInfoManagerFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo> getBasicSystemInfo(
        com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest request) {
      // The returned future completes with the response or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetBasicSystemInfoMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dispatch id for the only method. MethodHandlers switches on it, so any added method needs its
   * own id and its own case.
   */
  private static final int METHODID_GET_BASIC_SYSTEM_INFO = 0;

  /**
   * Adapts a service instance to gRPC's handler interfaces. It implements all four call kinds, but
   * only the unary path has a case.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final SystemInfoManagerImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(SystemInfoManagerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET_BASIC_SYSTEM_INFO:
          serviceImpl.getBasicSystemInfo((com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo>) responseObserver);
          break;
        default:
          // Reached only if a handler was built with an id that has no case here.
          throw new AssertionError();
      }
    }

    /**
     * Entry point for client-streaming and bidirectional calls; because no method of those kinds
     * exists, every id falls to the default.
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
   * Exposes the proto file and service descriptors from SystemInfoManagerProto, so reflection
   * tools can see the schema behind the service.
   */
  private static abstract class SystemInfoManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    SystemInfoManagerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.melritix.analytics_api.system_info_manager.v1.SystemInfoManagerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by simple name within the file; protobuf returns null if the file
      // declares no service of that name.
      return getFileDescriptor().findServiceByName("SystemInfoManager");
    }
  }

  /**
   * Attached to the whole-service descriptor; it needs nothing beyond the shared base lookups.
   */
  private static final class SystemInfoManagerFileDescriptorSupplier
      extends SystemInfoManagerBaseDescriptorSupplier {
    SystemInfoManagerFileDescriptorSupplier() {}
  }

  /**
   * Attached to each method descriptor and resolves that method by the name given at construction.
   */
  private static final class SystemInfoManagerMethodDescriptorSupplier
      extends SystemInfoManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    SystemInfoManagerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, published through a volatile field for the same double-checked
   * locking as the method descriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Builds the service descriptor once, listing its single method. The method getter called inside
   * the lock takes the same class monitor, which Java allows reentrantly, so no deadlock arises.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (SystemInfoManagerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new SystemInfoManagerFileDescriptorSupplier())
              .addMethod(getGetBasicSystemInfoMethod())
              .build();
        }
      }
    }
    return result;
  }
}
