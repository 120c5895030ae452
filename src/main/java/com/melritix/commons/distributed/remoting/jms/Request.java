/*
 * Carries one call across JMS as the Serializable payload of an ObjectMessage: the id that matches
 * it to its response, the service interface name, the encoded method and the arguments.
 */
package com.melritix.commons.distributed.remoting.jms;

import java.io.Serializable;

final class Request implements Serializable {
  
  private final int requestId;
  private final String serviceName;
  private String methodDescriptor;
  /**
   * May be null, since a dynamic proxy passes null arguments for methods without parameters.
   */
  private final Object[] parameters;
  
  public Request(int requestId, String serviceName, String methodDescriptor, Object[] parameters) {
    if (serviceName == null) {
      throw new IllegalArgumentException("serviceName is null");
    }
    if (methodDescriptor == null) {
      throw new IllegalArgumentException("methodDescriptor is null");
    }
    this.requestId = requestId;
    this.serviceName = serviceName;
    this.methodDescriptor = methodDescriptor;
    this.parameters = parameters;
  }
  
  public int getRequestId() {
    return requestId;
  }

  public String getServiceName() {
    return serviceName;
  }
  
  public String getMethodDescriptor() {
    return methodDescriptor;
  }
  
  public Object[] getParameters() {
    return parameters;
  }
}
