/*
 * Read-only view of the client's command-line settings. The startup code reads it and passes it on
 * to Client.start.
 */
package com.melritix.lanet.client.main;

import java.io.File;

import net.jcip.annotations.Immutable;

@Immutable
public interface LiveActionOptions
{
  boolean isTestMode();

  boolean isDebugEdtViolationMode();

  boolean isDebugEdtLivenessMode();

  Long getMaxEventTime();

  boolean isDebugServerMessagesMode();

  File getDataDir();

  String getServerAddress();

  String getServerPort();
}
