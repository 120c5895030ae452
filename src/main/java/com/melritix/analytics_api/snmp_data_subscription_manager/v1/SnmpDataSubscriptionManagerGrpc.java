/*
 * Defines the client and server bindings for one bidirectional streaming RPC,
 * ProvideBandwidthData, on the SnmpDataSubscriptionManager service. A lazily built, cached
 * MethodDescriptor holds the method name, streaming type and protobuf marshallers. The async stub
 * opens calls through that descriptor, and the server base class registers it in bindService
 * through MethodHandlers, which routes each incoming stream to provideBandwidthData by method id.
 * getServiceDescriptor caches a service-wide descriptor and links it to the proto schema through
 * the descriptor suppliers, which read SnmpDataSubscriptionManagerProto. Both caches use the class
 * lock, so concurrent first calls still build each descriptor once.
 */
package com.melritix.analytics_api.snmp_data_subscription_manager.v1;

public final class SnmpDataSubscriptionManagerGrpc {

  private SnmpDataSubscriptionManagerGrpc() {}

  /**
   * The wire path of the RPC is this name plus "/ProvideBandwidthData", so client and server must
   * agree on it exactly.
   */
  public static final java.lang.String SERVICE_NAME = "liveaction.analytics_api.snmp_data_subscription_manager.v1.SnmpDataSubscriptionManager";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse,
      com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest> getProvideBandwidthDataMethod;

  /**
   * Uses double-checked lazy initialization: the volatile field is read into a local once, and
   * only when it is null does the thread take the class lock and check again, so exactly one
   * descriptor is built and published even when threads race. The request marshaller parses
   * BandwidthResponse and the response marshaller BandwidthRequest, matching the type parameters
   * and the annotation, so a client writes BandwidthResponse messages and reads BandwidthRequest
   * messages.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ProvideBandwidthData",
      requestType = com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse.class,
      responseType = com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse,
      com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest> getProvideBandwidthDataMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse, com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest> getProvideBandwidthDataMethod;
    if ((getProvideBandwidthDataMethod = SnmpDataSubscriptionManagerGrpc.getProvideBandwidthDataMethod) == null) {
      synchronized (SnmpDataSubscriptionManagerGrpc.class) {
        // The second check is needed because another thread may have built and stored the
        // descriptor while this one waited for the lock.
        if ((getProvideBandwidthDataMethod = SnmpDataSubscriptionManagerGrpc.getProvideBandwidthDataMethod) == null) {
          // Assigning the static field and the local together lets the return read the local
          // instead of making a second volatile read.
          SnmpDataSubscriptionManagerGrpc.getProvideBandwidthDataMethod = getProvideBandwidthDataMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse, com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ProvideBandwidthData"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest.getDefaultInstance()))
              .setSchemaDescriptor(new SnmpDataSubscriptionManagerMethodDescriptorSupplier("ProvideBandwidthData"))
              .build();
        }
      }
    }
    return getProvideBandwidthDataMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static SnmpDataSubscriptionManagerStub newStub(io.grpc.Channel channel) {
    // The anonymous factory is the only route to the private constructor besides build, letting
    // AbstractStub create the first stub and later copies with different CallOptions.
    io.grpc.stub.AbstractStub.StubFactory<SnmpDataSubscriptionManagerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<SnmpDataSubscriptionManagerStub>() {
        @java.lang.Override
        public SnmpDataSubscriptionManagerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new SnmpDataSubscriptionManagerStub(channel, callOptions);
        }
      };
    return SnmpDataSubscriptionManagerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static SnmpDataSubscriptionManagerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern as newStub, but for the blocking stub type.
    io.grpc.stub.AbstractStub.StubFactory<SnmpDataSubscriptionManagerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<SnmpDataSubscriptionManagerBlockingStub>() {
        @java.lang.Override
        public SnmpDataSubscriptionManagerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new SnmpDataSubscriptionManagerBlockingStub(channel, callOptions);
        }
      };
    return SnmpDataSubscriptionManagerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static SnmpDataSubscriptionManagerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Same factory pattern as newStub, but for the future stub type.
    io.grpc.stub.AbstractStub.StubFactory<SnmpDataSubscriptionManagerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<SnmpDataSubscriptionManagerFutureStub>() {
        @java.lang.Override
        public SnmpDataSubscriptionManagerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new SnmpDataSubscriptionManagerFutureStub(channel, callOptions);
        }
      };
    return SnmpDataSubscriptionManagerFutureStub.newStub(factory, channel);
  }

  /**
   * Server implementations subclass this and override provideBandwidthData; bindService is final,
   * so the wiring of that override into the server cannot be changed by a subclass.
   */
  public static abstract class SnmpDataSubscriptionManagerImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * ProvideBandwidthData streams bandwidth data records.
     * </pre>
     */
    public io.grpc.stub.StreamObserver<com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse> provideBandwidthData(
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest> responseObserver) {
      // Without an override, the returned observer answers each stream with UNIMPLEMENTED status,
      // so the service still binds but rejects every call.
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getProvideBandwidthDataMethod(), responseObserver);
    }

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // The method added here and the one listed in getServiceDescriptor both come from
      // getProvideBandwidthDataMethod, so they are the same cached instance that the server
      // definition checks against the service descriptor.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getProvideBandwidthDataMethod(),
            io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
              new MethodHandlers<
                com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse,
                com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest>(
                  this, METHODID_PROVIDE_BANDWIDTH_DATA)))
          .build();
    }
  }

  /**
   * Only this stub type exposes ProvideBandwidthData, since it is the stub that can hold an open
   * bidirectional stream.
   */
  public static final class SnmpDataSubscriptionManagerStub extends io.grpc.stub.AbstractAsyncStub<SnmpDataSubscriptionManagerStub> {
    private SnmpDataSubscriptionManagerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build whenever a with* method derives a copy with new call options, so
     * each copy keeps this concrete type.
     */
    @java.lang.Override
    protected SnmpDataSubscriptionManagerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new SnmpDataSubscriptionManagerStub(channel, callOptions);
    }

    /**
     * <pre>
     * ProvideBandwidthData streams bandwidth data records.
     * </pre>
     */
    public io.grpc.stub.StreamObserver<com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse> provideBandwidthData(
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest> responseObserver) {
      // Opens the stream and returns the observer the caller writes outgoing messages to; incoming
      // messages, errors and completion arrive on responseObserver.
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getProvideBandwidthDataMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * Declares no call methods, so ProvideBandwidthData cannot be reached through a blocking stub.
   */
  public static final class SnmpDataSubscriptionManagerBlockingStub extends io.grpc.stub.AbstractBlockingStub<SnmpDataSubscriptionManagerBlockingStub> {
    private SnmpDataSubscriptionManagerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected SnmpDataSubscriptionManagerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new SnmpDataSubscriptionManagerBlockingStub(channel, callOptions);
    }
  }

  /**
   * Declares no call methods, so ProvideBandwidthData cannot be reached through a future stub.
   */
  public static final class SnmpDataSubscriptionManagerFutureStub extends io.grpc.stub.AbstractFutureStub<SnmpDataSubscriptionManagerFutureStub> {
    private SnmpDataSubscriptionManagerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected SnmpDataSubscriptionManagerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new SnmpDataSubscriptionManagerFutureStub(channel, callOptions);
    }
  }

  /**
   * This id ties the handler created in bindService to the case in MethodHandlers.invoke; each
   * method needs a distinct id.
   */
  private static final int METHODID_PROVIDE_BANDWIDTH_DATA = 0;

  /**
   * One class implements all four ServerCalls handler shapes so a single type can serve any kind
   * of method, choosing the target by methodId.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final SnmpDataSubscriptionManagerImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(SnmpDataSubscriptionManagerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No unary or server-streaming method exists on this service, so every id reaches default
      // and throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_PROVIDE_BANDWIDTH_DATA:
          // The unchecked casts hold because bindService creates this handler with Req and Resp
          // bound to BandwidthResponse and BandwidthRequest.
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.provideBandwidthData(
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies protobuf schema objects for the service: the file descriptor comes from
   * SnmpDataSubscriptionManagerProto, and the service is found in it by its simple name.
   */
  private static abstract class SnmpDataSubscriptionManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    SnmpDataSubscriptionManagerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.melritix.analytics_api.snmp_data_subscription_manager.v1.SnmpDataSubscriptionManagerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null when the file holds no service with this name, so the name
      // must match the schema.
      return getFileDescriptor().findServiceByName("SnmpDataSubscriptionManager");
    }
  }

  private static final class SnmpDataSubscriptionManagerFileDescriptorSupplier
      extends SnmpDataSubscriptionManagerBaseDescriptorSupplier {
    SnmpDataSubscriptionManagerFileDescriptorSupplier() {}
  }

  /**
   * Holds only a method name and resolves the method descriptor through the service descriptor on
   * every call rather than caching it.
   */
  private static final class SnmpDataSubscriptionManagerMethodDescriptorSupplier
      extends SnmpDataSubscriptionManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    SnmpDataSubscriptionManagerMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Builds the descriptor once using the same double-checked pattern;
   * getProvideBandwidthDataMethod takes the class lock again inside this lock, which is safe
   * because Java monitors are reentrant.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (SnmpDataSubscriptionManagerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new SnmpDataSubscriptionManagerFileDescriptorSupplier())
              .addMethod(getProvideBandwidthDataMethod())
              .build();
        }
      }
    }
    return result;
  }
}
