/*
 * Creates a SyslogManagerImpl with no dependencies, registers it under SYSLOG_MANAGER_SID and
 * closes it when the activator stops.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.tech.syslog.SyslogManager;
import com.melritix.lanet.server.core.tech.syslog.SyslogManagerImpl;

public class SyslogManagerActivator extends AutoBundleActivator {
  private SyslogManager syslogManager;

  public SyslogManagerActivator() {
    // The empty first list means doStart reads no services through get.
    super(sids(), 
    sids(SYSLOG_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    syslogManager = new SyslogManagerImpl();
    register(syslogManager, SYSLOG_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    syslogManager.close();
    syslogManager = null;
  }
}
