package com.melritix.analytics_api.device_manager.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncBidiStreamingCall;
import static io.grpc.stub.ClientCalls.asyncClientStreamingCall;
import static io.grpc.stub.ClientCalls.asyncServerStreamingCall;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingServerStreamingCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncBidiStreamingCall;
import static io.grpc.stub.ServerCalls.asyncClientStreamingCall;
import static io.grpc.stub.ServerCalls.asyncServerStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

/**
 */
@javax.annotation.Generated(
    value = "by gRPC proto compiler (version 1.29.0)",
    comments = "Source: liveaction/analytics_api/device_manager_v1.proto")
public final class DeviceManagerGrpc {

  private DeviceManagerGrpc() {}

  public static final String SERVICE_NAME = "liveaction.analytics_api.device_manager.v1.DeviceManager";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.ListDevicesRequest,
      com.melritix.analytics_api.device_manager.v1.ListDevicesResponse> getListDevicesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListDevices",
      requestType = com.melritix.analytics_api.device_manager.v1.ListDevicesRequest.class,
      responseType = com.melritix.analytics_api.device_manager.v1.ListDevicesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.ListDevicesRequest,
      com.melritix.analytics_api.device_manager.v1.ListDevicesResponse> getListDevicesMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.ListDevicesRequest, com.melritix.analytics_api.device_manager.v1.ListDevicesResponse> getListDevicesMethod;
    if ((getListDevicesMethod = DeviceManagerGrpc.getListDevicesMethod) == null) {
      synchronized (DeviceManagerGrpc.class) {
        if ((getListDevicesMethod = DeviceManagerGrpc.getListDevicesMethod) == null) {
          DeviceManagerGrpc.getListDevicesMethod = getListDevicesMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.device_manager.v1.ListDevicesRequest, com.melritix.analytics_api.device_manager.v1.ListDevicesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListDevices"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.ListDevicesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.ListDevicesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DeviceManagerMethodDescriptorSupplier("ListDevices"))
              .build();
        }
      }
    }
    return getListDevicesMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.GetDeviceRequest,
      com.melritix.analytics_api.device_manager.v1.Device> getGetDeviceMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetDevice",
      requestType = com.melritix.analytics_api.device_manager.v1.GetDeviceRequest.class,
      responseType = com.melritix.analytics_api.device_manager.v1.Device.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.GetDeviceRequest,
      com.melritix.analytics_api.device_manager.v1.Device> getGetDeviceMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.GetDeviceRequest, com.melritix.analytics_api.device_manager.v1.Device> getGetDeviceMethod;
    if ((getGetDeviceMethod = DeviceManagerGrpc.getGetDeviceMethod) == null) {
      synchronized (DeviceManagerGrpc.class) {
        if ((getGetDeviceMethod = DeviceManagerGrpc.getGetDeviceMethod) == null) {
          DeviceManagerGrpc.getGetDeviceMethod = getGetDeviceMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.device_manager.v1.GetDeviceRequest, com.melritix.analytics_api.device_manager.v1.Device>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetDevice"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.GetDeviceRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.Device.getDefaultInstance()))
              .setSchemaDescriptor(new DeviceManagerMethodDescriptorSupplier("GetDevice"))
              .build();
        }
      }
    }
    return getGetDeviceMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest,
      com.melritix.analytics_api.device_manager.v1.Device> getCreateDeviceMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateDevice",
      requestType = com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest.class,
      responseType = com.melritix.analytics_api.device_manager.v1.Device.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest,
      com.melritix.analytics_api.device_manager.v1.Device> getCreateDeviceMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest, com.melritix.analytics_api.device_manager.v1.Device> getCreateDeviceMethod;
    if ((getCreateDeviceMethod = DeviceManagerGrpc.getCreateDeviceMethod) == null) {
      synchronized (DeviceManagerGrpc.class) {
        if ((getCreateDeviceMethod = DeviceManagerGrpc.getCreateDeviceMethod) == null) {
          DeviceManagerGrpc.getCreateDeviceMethod = getCreateDeviceMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest, com.melritix.analytics_api.device_manager.v1.Device>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CreateDevice"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.Device.getDefaultInstance()))
              .setSchemaDescriptor(new DeviceManagerMethodDescriptorSupplier("CreateDevice"))
              .build();
        }
      }
    }
    return getCreateDeviceMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest,
      com.melritix.analytics_api.device_manager.v1.Device> getUpdateDeviceMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "UpdateDevice",
      requestType = com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest.class,
      responseType = com.melritix.analytics_api.device_manager.v1.Device.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest,
      com.melritix.analytics_api.device_manager.v1.Device> getUpdateDeviceMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest, com.melritix.analytics_api.device_manager.v1.Device> getUpdateDeviceMethod;
    if ((getUpdateDeviceMethod = DeviceManagerGrpc.getUpdateDeviceMethod) == null) {
      synchronized (DeviceManagerGrpc.class) {
        if ((getUpdateDeviceMethod = DeviceManagerGrpc.getUpdateDeviceMethod) == null) {
          DeviceManagerGrpc.getUpdateDeviceMethod = getUpdateDeviceMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest, com.melritix.analytics_api.device_manager.v1.Device>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "UpdateDevice"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.Device.getDefaultInstance()))
              .setSchemaDescriptor(new DeviceManagerMethodDescriptorSupplier("UpdateDevice"))
              .build();
        }
      }
    }
    return getUpdateDeviceMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest,
      com.google.protobuf.Empty> getDeleteDeviceMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteDevice",
      requestType = com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest,
      com.google.protobuf.Empty> getDeleteDeviceMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest, com.google.protobuf.Empty> getDeleteDeviceMethod;
    if ((getDeleteDeviceMethod = DeviceManagerGrpc.getDeleteDeviceMethod) == null) {
      synchronized (DeviceManagerGrpc.class) {
        if ((getDeleteDeviceMethod = DeviceManagerGrpc.getDeleteDeviceMethod) == null) {
          DeviceManagerGrpc.getDeleteDeviceMethod = getDeleteDeviceMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "DeleteDevice"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new DeviceManagerMethodDescriptorSupplier("DeleteDevice"))
              .build();
        }
      }
    }
    return getDeleteDeviceMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest,
      com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse> getStreamDevicesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "StreamDevices",
      requestType = com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest.class,
      responseType = com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest,
      com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse> getStreamDevicesMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest, com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse> getStreamDevicesMethod;
    if ((getStreamDevicesMethod = DeviceManagerGrpc.getStreamDevicesMethod) == null) {
      synchronized (DeviceManagerGrpc.class) {
        if ((getStreamDevicesMethod = DeviceManagerGrpc.getStreamDevicesMethod) == null) {
          DeviceManagerGrpc.getStreamDevicesMethod = getStreamDevicesMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest, com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "StreamDevices"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DeviceManagerMethodDescriptorSupplier("StreamDevices"))
              .build();
        }
      }
    }
    return getStreamDevicesMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest,
      com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse> getWatchDevicesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "WatchDevices",
      requestType = com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest.class,
      responseType = com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest,
      com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse> getWatchDevicesMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest, com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse> getWatchDevicesMethod;
    if ((getWatchDevicesMethod = DeviceManagerGrpc.getWatchDevicesMethod) == null) {
      synchronized (DeviceManagerGrpc.class) {
        if ((getWatchDevicesMethod = DeviceManagerGrpc.getWatchDevicesMethod) == null) {
          DeviceManagerGrpc.getWatchDevicesMethod = getWatchDevicesMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest, com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "WatchDevices"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DeviceManagerMethodDescriptorSupplier("WatchDevices"))
              .build();
        }
      }
    }
    return getWatchDevicesMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest,
      com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse> getManageDevicesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ManageDevices",
      requestType = com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.class,
      responseType = com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest,
      com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse> getManageDevicesMethod() {
    io.grpc.MethodDescriptor<com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest, com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse> getManageDevicesMethod;
    if ((getManageDevicesMethod = DeviceManagerGrpc.getManageDevicesMethod) == null) {
      synchronized (DeviceManagerGrpc.class) {
        if ((getManageDevicesMethod = DeviceManagerGrpc.getManageDevicesMethod) == null) {
          DeviceManagerGrpc.getManageDevicesMethod = getManageDevicesMethod =
              io.grpc.MethodDescriptor.<com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest, com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ManageDevices"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DeviceManagerMethodDescriptorSupplier("ManageDevices"))
              .build();
        }
      }
    }
    return getManageDevicesMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static DeviceManagerStub newStub(io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<DeviceManagerStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<DeviceManagerStub>() {
        @java.lang.Override
        public DeviceManagerStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new DeviceManagerStub(channel, callOptions);
        }
      };
    return DeviceManagerStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static DeviceManagerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<DeviceManagerBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<DeviceManagerBlockingStub>() {
        @java.lang.Override
        public DeviceManagerBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new DeviceManagerBlockingStub(channel, callOptions);
        }
      };
    return DeviceManagerBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static DeviceManagerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<DeviceManagerFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<DeviceManagerFutureStub>() {
        @java.lang.Override
        public DeviceManagerFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new DeviceManagerFutureStub(channel, callOptions);
        }
      };
    return DeviceManagerFutureStub.newStub(factory, channel);
  }

  /**
   */
  public static abstract class DeviceManagerImplBase implements io.grpc.BindableService {

    /**
     */
    public void listDevices(com.melritix.analytics_api.device_manager.v1.ListDevicesRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.ListDevicesResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getListDevicesMethod(), responseObserver);
    }

    /**
     */
    public void getDevice(com.melritix.analytics_api.device_manager.v1.GetDeviceRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.Device> responseObserver) {
      asyncUnimplementedUnaryCall(getGetDeviceMethod(), responseObserver);
    }

    /**
     */
    public void createDevice(com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.Device> responseObserver) {
      asyncUnimplementedUnaryCall(getCreateDeviceMethod(), responseObserver);
    }

    /**
     */
    public void updateDevice(com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.Device> responseObserver) {
      asyncUnimplementedUnaryCall(getUpdateDeviceMethod(), responseObserver);
    }

    /**
     */
    public void deleteDevice(com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      asyncUnimplementedUnaryCall(getDeleteDeviceMethod(), responseObserver);
    }

    /**
     */
    public void streamDevices(com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getStreamDevicesMethod(), responseObserver);
    }

    /**
     */
    public void watchDevices(com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getWatchDevicesMethod(), responseObserver);
    }

    /**
     */
    public io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest> manageDevices(
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse> responseObserver) {
      return asyncUnimplementedStreamingCall(getManageDevicesMethod(), responseObserver);
    }

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getListDevicesMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.device_manager.v1.ListDevicesRequest,
                com.melritix.analytics_api.device_manager.v1.ListDevicesResponse>(
                  this, METHODID_LIST_DEVICES)))
          .addMethod(
            getGetDeviceMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.device_manager.v1.GetDeviceRequest,
                com.melritix.analytics_api.device_manager.v1.Device>(
                  this, METHODID_GET_DEVICE)))
          .addMethod(
            getCreateDeviceMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest,
                com.melritix.analytics_api.device_manager.v1.Device>(
                  this, METHODID_CREATE_DEVICE)))
          .addMethod(
            getUpdateDeviceMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest,
                com.melritix.analytics_api.device_manager.v1.Device>(
                  this, METHODID_UPDATE_DEVICE)))
          .addMethod(
            getDeleteDeviceMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_DELETE_DEVICE)))
          .addMethod(
            getStreamDevicesMethod(),
            asyncServerStreamingCall(
              new MethodHandlers<
                com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest,
                com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse>(
                  this, METHODID_STREAM_DEVICES)))
          .addMethod(
            getWatchDevicesMethod(),
            asyncServerStreamingCall(
              new MethodHandlers<
                com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest,
                com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse>(
                  this, METHODID_WATCH_DEVICES)))
          .addMethod(
            getManageDevicesMethod(),
            asyncBidiStreamingCall(
              new MethodHandlers<
                com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest,
                com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse>(
                  this, METHODID_MANAGE_DEVICES)))
          .build();
    }
  }

  /**
   */
  public static final class DeviceManagerStub extends io.grpc.stub.AbstractAsyncStub<DeviceManagerStub> {
    private DeviceManagerStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected DeviceManagerStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new DeviceManagerStub(channel, callOptions);
    }

    /**
     */
    public void listDevices(com.melritix.analytics_api.device_manager.v1.ListDevicesRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.ListDevicesResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getListDevicesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     */
    public void getDevice(com.melritix.analytics_api.device_manager.v1.GetDeviceRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.Device> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetDeviceMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     */
    public void createDevice(com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.Device> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getCreateDeviceMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     */
    public void updateDevice(com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.Device> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getUpdateDeviceMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     */
    public void deleteDevice(com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getDeleteDeviceMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     */
    public void streamDevices(com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(getStreamDevicesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     */
    public void watchDevices(com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest request,
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(getWatchDevicesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     */
    public io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest> manageDevices(
        io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse> responseObserver) {
      return asyncBidiStreamingCall(
          getChannel().newCall(getManageDevicesMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   */
  public static final class DeviceManagerBlockingStub extends io.grpc.stub.AbstractBlockingStub<DeviceManagerBlockingStub> {
    private DeviceManagerBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected DeviceManagerBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new DeviceManagerBlockingStub(channel, callOptions);
    }

    /**
     */
    public com.melritix.analytics_api.device_manager.v1.ListDevicesResponse listDevices(com.melritix.analytics_api.device_manager.v1.ListDevicesRequest request) {
      return blockingUnaryCall(
          getChannel(), getListDevicesMethod(), getCallOptions(), request);
    }

    /**
     */
    public com.melritix.analytics_api.device_manager.v1.Device getDevice(com.melritix.analytics_api.device_manager.v1.GetDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetDeviceMethod(), getCallOptions(), request);
    }

    /**
     */
    public com.melritix.analytics_api.device_manager.v1.Device createDevice(com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), getCreateDeviceMethod(), getCallOptions(), request);
    }

    /**
     */
    public com.melritix.analytics_api.device_manager.v1.Device updateDevice(com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), getUpdateDeviceMethod(), getCallOptions(), request);
    }

    /**
     */
    public com.google.protobuf.Empty deleteDevice(com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), getDeleteDeviceMethod(), getCallOptions(), request);
    }

    /**
     */
    public java.util.Iterator<com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse> streamDevices(
        com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest request) {
      return blockingServerStreamingCall(
          getChannel(), getStreamDevicesMethod(), getCallOptions(), request);
    }

    /**
     */
    public java.util.Iterator<com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse> watchDevices(
        com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest request) {
      return blockingServerStreamingCall(
          getChannel(), getWatchDevicesMethod(), getCallOptions(), request);
    }
  }

  /**
   */
  public static final class DeviceManagerFutureStub extends io.grpc.stub.AbstractFutureStub<DeviceManagerFutureStub> {
    private DeviceManagerFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected DeviceManagerFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new DeviceManagerFutureStub(channel, callOptions);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.device_manager.v1.ListDevicesResponse> listDevices(
        com.melritix.analytics_api.device_manager.v1.ListDevicesRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getListDevicesMethod(), getCallOptions()), request);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.device_manager.v1.Device> getDevice(
        com.melritix.analytics_api.device_manager.v1.GetDeviceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetDeviceMethod(), getCallOptions()), request);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.device_manager.v1.Device> createDevice(
        com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getCreateDeviceMethod(), getCallOptions()), request);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<com.melritix.analytics_api.device_manager.v1.Device> updateDevice(
        com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getUpdateDeviceMethod(), getCallOptions()), request);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> deleteDevice(
        com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getDeleteDeviceMethod(), getCallOptions()), request);
    }
  }

  private static final int METHODID_LIST_DEVICES = 0;
  private static final int METHODID_GET_DEVICE = 1;
  private static final int METHODID_CREATE_DEVICE = 2;
  private static final int METHODID_UPDATE_DEVICE = 3;
  private static final int METHODID_DELETE_DEVICE = 4;
  private static final int METHODID_STREAM_DEVICES = 5;
  private static final int METHODID_WATCH_DEVICES = 6;
  private static final int METHODID_MANAGE_DEVICES = 7;

  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final DeviceManagerImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(DeviceManagerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_LIST_DEVICES:
          serviceImpl.listDevices((com.melritix.analytics_api.device_manager.v1.ListDevicesRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.ListDevicesResponse>) responseObserver);
          break;
        case METHODID_GET_DEVICE:
          serviceImpl.getDevice((com.melritix.analytics_api.device_manager.v1.GetDeviceRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.Device>) responseObserver);
          break;
        case METHODID_CREATE_DEVICE:
          serviceImpl.createDevice((com.melritix.analytics_api.device_manager.v1.CreateDeviceRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.Device>) responseObserver);
          break;
        case METHODID_UPDATE_DEVICE:
          serviceImpl.updateDevice((com.melritix.analytics_api.device_manager.v1.UpdateDeviceRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.Device>) responseObserver);
          break;
        case METHODID_DELETE_DEVICE:
          serviceImpl.deleteDevice((com.melritix.analytics_api.device_manager.v1.DeleteDeviceRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_STREAM_DEVICES:
          serviceImpl.streamDevices((com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse>) responseObserver);
          break;
        case METHODID_WATCH_DEVICES:
          serviceImpl.watchDevices((com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest) request,
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_MANAGE_DEVICES:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.manageDevices(
              (io.grpc.stub.StreamObserver<com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  private static abstract class DeviceManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    DeviceManagerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.melritix.analytics_api.device_manager.v1.DeviceManagerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("DeviceManager");
    }
  }

  private static final class DeviceManagerFileDescriptorSupplier
      extends DeviceManagerBaseDescriptorSupplier {
    DeviceManagerFileDescriptorSupplier() {}
  }

  private static final class DeviceManagerMethodDescriptorSupplier
      extends DeviceManagerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    DeviceManagerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (DeviceManagerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new DeviceManagerFileDescriptorSupplier())
              .addMethod(getListDevicesMethod())
              .addMethod(getGetDeviceMethod())
              .addMethod(getCreateDeviceMethod())
              .addMethod(getUpdateDeviceMethod())
              .addMethod(getDeleteDeviceMethod())
              .addMethod(getStreamDevicesMethod())
              .addMethod(getWatchDevicesMethod())
              .addMethod(getManageDevicesMethod())
              .build();
        }
      }
    }
    return result;
  }
}
