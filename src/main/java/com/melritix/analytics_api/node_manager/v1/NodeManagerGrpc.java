/*
 * Defines client and server bindings for a node service with two unary calls, ListNodes and
 * GetNode. Each call's MethodDescriptor is built lazily on first use and cached in a volatile
 * field. The async, blocking and future stubs use those descriptors to open calls on a Channel. A
 * server subclasses NodeManagerImplBase, and bindService routes each incoming call through
 * MethodHandlers by an integer method id. getServiceDescriptor gathers both method descriptors
 * with a schema supplier that resolves the proto file, service and method descriptors from
 * NodeManagerProto.
 */
package com.melritix.analytics_api.node_manager.v1;

public final class NodeManagerGrpc {

  private NodeManagerGrpc() {}

  /**
   * Prefix of every full method name, as in SERVICE_NAME + "/ListNodes". ServiceDescriptor.build
   * checks that each added method carries this same service prefix.
   */
  public static final String SERVICE_NAME = "liveaction.analytics_api.node_manager.v1.NodeManager";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.node_manager.v1.ListNodesRequest,
      com.melritix.analytics_api.node_manager.v1.ListNodesResponse> getListNodesMethod;

  /**
   * Returns the ListNodes descriptor, creating it on first use with double-checked locking. The
   * unlocked read of the volatile field serves every later call. The second read inside the lock
   * stops two racing threads from each building and publishing their own descriptor.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListNodes",
      requestType = com.melritix.analytics_api.node_manager.v1.ListNodesRequest.class,
      responseType = com.melritix.analytics_api.node_manager.v1.ListNodesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.node_manager.v1.ListNodesRequest,
      com.melritix.analytics_api.node_manager.v1.ListNodesResponse> getListNodesMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.node_manager.v1.ListNodesRequest, com.melritix.analytics_api.node_manager.v1.ListNodesResponse> getListNodesMethod;
    if ((getListNodesMethod = NodeManagerGrpc.getListNodesMethod) == null) {
      synchronized (NodeManagerGrpc.class) {
        if ((getListNodesMethod = NodeManagerGrpc.getListNodesMethod) == null) {
          // Marshallers built from the default instances parse and serialize requests and
          // responses as these protobuf types. The method supplier lets reflection find ListNodes
          // in the proto service descriptor.
          NodeManagerGrpc.getListNodesMethod = getListNodesMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.node_manager.v1.ListNodesRequest, com.melritix.analytics_api.node_manager.v1.ListNodesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ListNodes"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.node_manager.v1.ListNodesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.node_manager.v1.ListNodesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new NodeManagerMethodDescriptorSupplier("ListNodes"))
              .build();
        }
      }
    }
    // Returns the local copy rather than the field, which avoids a second volatile read.
    return getListNodesMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.node_manager.v1.GetNodeRequest,
      com.melritix.analytics_api.node_manager.v1.Node> getGetNodeMethod;

  /**
   * Same lazy double-checked construction as getListNodesMethod, applied to GetNode. Its response
   * is a single Node message rather than a wrapper around a list.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetNode",
      requestType = com.melritix.analytics_api.node_manager.v1.GetNodeRequest.class,
      responseType = com.melritix.analytics_api.node_manager.v1.Node.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.node_manager.v1.GetNodeRequest,
      com.melritix.analytics_api.node_manager.v1.Node> getGetNodeMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.node_manager.v1.GetNodeRequest, com.melritix.analytics_api.node_manager.v1.Node> getGetNodeMethod;
    if ((getGetNodeMethod = NodeManagerGrpc.getGetNodeMethod) == null) {
      synchronized (NodeManagerGrpc.class) {
        if ((getGetNodeMethod = NodeManagerGrpc.getGetNodeMethod) == null) {
          NodeManagerGrpc.getGetNodeMethod = getGetNodeMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.node_manager.v1.GetNodeRequest, com.melritix.analytics_api.node_manager.v1.Node>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetNode"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.node_manager.v1.GetNodeRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.node_manager.v1.Node.getDefaultInstance()))
              .setSchemaDescriptor(new NodeManagerMethodDescriptorSupplier("GetNode"))
              .build();
        }
      }
    }
    return getGetNodeMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static NodeManagerStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub create this stub class through its private
    // constructor, starting from default CallOptions.
    io.grpc.stub.AbstractStub.StubFactory<NodeManagerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<NodeManagerStub>() {
        @java.lang.Override
        public NodeManagerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new NodeManagerStub(channel, callOptions);
        }
      };
    return NodeManagerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static NodeManagerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Blocking stub calls return the response on the calling thread, and a failed call surfaces as
    // a StatusRuntimeException.
    io.grpc.stub.AbstractStub.StubFactory<NodeManagerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<NodeManagerBlockingStub>() {
        @java.lang.Override
        public NodeManagerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new NodeManagerBlockingStub(channel, callOptions);
        }
      };
    return NodeManagerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static NodeManagerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Each future stub call returns a ListenableFuture that completes with the response or fails
    // with the call's status.
    io.grpc.stub.AbstractStub.StubFactory<NodeManagerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<NodeManagerFutureStub>() {
        @java.lang.Override
        public NodeManagerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new NodeManagerFutureStub(channel, callOptions);
        }
      };
    return NodeManagerFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side base: subclass it and override listNodes and/or getNode. Any method that is not
   * overridden answers every call with UNIMPLEMENTED status.
   */
  public static abstract class NodeManagerImplBase implements io.grpc.BindableService {

    public void listNodes(com.melritix.analytics_api.node_manager.v1.ListNodesRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.node_manager.v1.ListNodesResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListNodesMethod(), responseObserver);
    }

    public void getNode(com.melritix.analytics_api.node_manager.v1.GetNodeRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.node_manager.v1.Node> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetNodeMethod(), responseObserver);
    }

    /**
     * bindService is final, so every subclass is registered the same way. Each method descriptor
     * is paired with a MethodHandlers that carries this instance and the method id, and
     * ServerCalls.asyncUnaryCall adapts that pair into a unary server handler.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getListNodesMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.node_manager.v1.ListNodesRequest,
                com.melritix.analytics_api.node_manager.v1.ListNodesResponse>(
                  this, METHODID_LIST_NODES)))
          .addMethod(
            getGetNodeMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.node_manager.v1.GetNodeRequest,
                com.melritix.analytics_api.node_manager.v1.Node>(
                  this, METHODID_GET_NODE)))
          .build();
    }
  }

  /**
   * Calls on this stub return immediately, and the response or error is delivered to the supplied
   * StreamObserver.
   */
  public static final class NodeManagerStub extends io.grpc.stub.AbstractAsyncStub<NodeManagerStub> {
    private NodeManagerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub uses build to create the copies returned by withDeadline and similar calls,
     * keeping the channel and replacing the CallOptions.
     */
    @java.lang.Override
    protected NodeManagerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new NodeManagerStub(channel, callOptions);
    }

    public void listNodes(com.melritix.analytics_api.node_manager.v1.ListNodesRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.node_manager.v1.ListNodesResponse> responseObserver) {
      // A new ClientCall is created for each invocation from the stub's channel and its current
      // CallOptions, so option changes made on a copy apply only to that copy.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListNodesMethod(), getCallOptions()), request, responseObserver);
    }

    public void getNode(com.melritix.analytics_api.node_manager.v1.GetNodeRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.node_manager.v1.Node> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetNodeMethod(), getCallOptions()), request, responseObserver);
    }
  }

  public static final class NodeManagerBlockingStub extends io.grpc.stub.AbstractBlockingStub<NodeManagerBlockingStub> {
    private NodeManagerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected NodeManagerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new NodeManagerBlockingStub(channel, callOptions);
    }

    /**
     * Blocks until the server replies; a non-OK status is thrown instead of returned.
     */
    public com.melritix.analytics_api.node_manager.v1.ListNodesResponse listNodes(com.melritix.analytics_api.node_manager.v1.ListNodesRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListNodesMethod(), getCallOptions(), request);
    }

    public com.melritix.analytics_api.node_manager.v1.Node getNode(com.melritix.analytics_api.node_manager.v1.GetNodeRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetNodeMethod(), getCallOptions(), request);
    }
  }

  public static final class NodeManagerFutureStub extends io.grpc.stub.AbstractFutureStub<NodeManagerFutureStub> {
    private NodeManagerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected NodeManagerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new NodeManagerFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.node_manager.v1.ListNodesResponse> listNodes(
        com.melritix.analytics_api.node_manager.v1.ListNodesRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListNodesMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.node_manager.v1.Node> getNode(
        com.melritix.analytics_api.node_manager.v1.GetNodeRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetNodeMethod(), getCallOptions()), request);
    }
  }

  /**
   * The ids must stay distinct and match the cases in MethodHandlers.invoke. They are only
   * compared, so their values carry no other meaning.
   */
  private static final int METHODID_LIST_NODES = 0;
  private static final int METHODID_GET_NODE = 1;

  /**
   * One instance is created per bound method. The server library calls invoke, which dispatches on
   * methodId to the matching service method and casts the generic request and observer back to
   * their concrete types.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final NodeManagerImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(NodeManagerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_LIST_NODES:
          serviceImpl.listNodes((com.melritix.analytics_api.node_manager.v1.ListNodesRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.node_manager.v1.ListNodesResponse>) responseObserver);
          break;
        case METHODID_GET_NODE:
          serviceImpl.getNode((com.melritix.analytics_api.node_manager.v1.GetNodeRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.node_manager.v1.Node>) responseObserver);
          break;
        default:
          // Reached only if a handler is built with an id that no case covers.
          throw new AssertionError();
      }
    }

    /**
     * Stream-opening variant used for client and bidirectional streaming. No method here streams,
     * so every id falls to the AssertionError.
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
   * Resolves the schema lazily from NodeManagerProto's file descriptor. findServiceByName returns
   * null if no service of that name exists in the file.
   */
  private static abstract class NodeManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    NodeManagerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.melritix.analytics_api.node_manager.v1.NodeManagerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("NodeManager");
    }
  }

  /**
   * Attached to the service descriptor; it adds nothing to the base supplier.
   */
  private static final class NodeManagerFileDescriptorSupplier
      extends NodeManagerBaseDescriptorSupplier {
    NodeManagerFileDescriptorSupplier() {}
  }

  /**
   * Attached to each method descriptor so reflection can look up that method by name within the
   * service.
   */
  private static final class NodeManagerMethodDescriptorSupplier
      extends NodeManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    NodeManagerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached gRPC service descriptor, filled once by getServiceDescriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked lazy build as the method getters. Calling those getters while
   * holding the lock is fine because they take the same class monitor, and Java monitors are
   * reentrant.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (NodeManagerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new NodeManagerFileDescriptorSupplier())
              .addMethod(getListNodesMethod())
              .addMethod(getGetNodeMethod())
              .build();
        }
      }
    }
    return result;
  }
}
