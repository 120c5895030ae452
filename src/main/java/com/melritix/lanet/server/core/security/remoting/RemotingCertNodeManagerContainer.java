/*
 * Holds the single RemotingCertNodeManager given at construction and returns it unchanged; null is
 * not rejected.
 */
package com.melritix.lanet.server.core.security.remoting;

public class RemotingCertNodeManagerContainer {

  private final RemotingCertNodeManager certManager;

  public RemotingCertNodeManagerContainer(RemotingCertNodeManager certManager) {
    this.certManager = certManager;
  }

  public RemotingCertNodeManager getCertManager() {
    return certManager;
  }

}
