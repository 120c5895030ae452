/*
 * Declares the contract for a pxGrid connection: lifecycle control through start, stop, restart
 * and close, access to the live GridConnection and its status, authorization and account creation,
 * and reading, updating and clearing the stored provider configuration.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import com.cisco.pxgrid.GCLException;
import com.cisco.pxgrid.GridConnection;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.server.rest.responses.PxGridConfigResponse;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface PxGridConnectionManager
{
  void start();

  void stop();

  void restart();

  GridConnection getGridConnectionInstance();

  boolean isConnected();

  /**
   * Declares separate checked exceptions for authorization, approval, connection and
   * invalid-operation failures, plus InterruptedException, so callers can handle each outcome on
   * its own.
   */
  void authorize(PxGridProviderConfig config)
      throws GCLException, InvalidPxGridOperationException, GeneralSecurityException, InterruptedException, PxGridAuthorizationException, PxGridApprovalException, PxGridConnectionException;

  String getUserName();

  PxGridProviderConfig getConfig();

  void upsertPxGridServerConfig(PxGridProviderConfig pxgridConfig) throws Exception;

  PxGridConfigResponse clearConfig();

  void close();

  String createAccount(String server, String username)
      throws IOException, GeneralSecurityException, GCLException, ParseException, UserExistsException;

  void testConnection(String hostname, String username, String password);

  String getConnectionStatus();

}
