/*
 * Holds the header names, as string constants, for a server message's security subject, connection
 * id, size and remote address; the class has no instances.
 */
package com.melritix.lanet.server.core.transport;

public final class ServerMessageHeaders {

  public static final String SECURITY_SUBJECT = "SecuritySubject";

  public static final String CONNECTION_ID = "ConnectionId";
  
  public static final String MESSAGE_SIZE = "MessageSize";
  
  public static final String REMOTE_CONNECTION_ADDRESS = "RemoteConnectionAddress";

  private ServerMessageHeaders() {
  }
}
