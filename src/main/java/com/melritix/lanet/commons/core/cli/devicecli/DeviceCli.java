/*
 * Defines one interactive device CLI session: connecting, elevating with enable, sending commands,
 * moving between configuration and global mode, and reading back session state. Commands come in
 * three kinds: those that return the response text, those whose response is discarded, and those
 * that also name the mode the device should be in afterwards, plus an optional end pattern. In the
 * one shown implementation, global mode is ENABLE_MODE, and each mode-bearing send sets the
 * current mode. Mode arguments are typed as CliModes, but the Cisco implementation rejects any
 * other implementation with IllegalArgumentException.
 */
package com.melritix.lanet.commons.core.cli.devicecli;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.IOException;
import java.net.InetAddress;

public interface DeviceCli {
   
   public DeviceCliType getDeviceType();

   void connect() throws IOException, AlreadyConnectedException, AuthenticationException, IOTimeoutException, IncompatibleCliException;

   void close() throws IOException, NotConnectedException, IncompatibleCliException;

   void enable() throws IOException, NotConnectedException, AuthenticationException, IncompatibleCliException;

   String send(String data) throws IOException, NotConnectedException, IOTimeoutException;

   String sendCommandQuery(String query) throws IOException, NotConnectedException, IOTimeoutException;

   /**
    * Any exception listed here may be thrown by an implementation; the echo session uses the
    * expected mode but ignores endPattern.
    */
   String send(String data, CliModes expectedMode, String endPattern) throws IOException, NotConnectedException, UnexpectedModeException, UnexpectedResponseException, IOTimeoutException;

   void sendNoResponse(String data) throws IOException, NotConnectedException, UnexpectedResponseException, IOTimeoutException;

   void sendNoResponse(String data, CliModes expectedMode) throws IOException, NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException;

   void write(String data) throws IOException, NotConnectedException, IOTimeoutException;

   void writeRaw(String data) throws IOException, NotConnectedException, IOTimeoutException;

   /**
    * Returns an int count; the echo session returns 0 and leaves messageBuf untouched.
    */
   int read(StringBuffer messageBuf, long timeout) throws IOException, NotConnectedException;

   void toConfigMode() throws IOException, NotConnectedException, IOTimeoutException, UnexpectedModeException, UnexpectedResponseException, AuthenticationException, IncompatibleCliException;

   void toGlobalMode() throws IOException, NotConnectedException, IOTimeoutException, UnexpectedModeException, UnexpectedResponseException, AuthenticationException, IncompatibleCliException;

   /**
    * For the echo session this is the field set by connect, enable, close and the mode-bearing
    * sends.
    */
   CliModes getCliMode() throws NotConnectedException;

   boolean isConnected();

   /**
    * The echo session builds this from the current mode's prompt fragment rather than reading it
    * from a device.
    */
   String getLastPrompt() throws NotConnectedException;

   InetAddress getLocalAddress() throws NotConnectedException;

   long getBytesRead();

   long getBytesWritten();

   long getTimeOut();

   void cancelOperation() throws IOException;

   String gracefulReadCancel() throws NotConnectedException, IOTimeoutException, IOException;

   String getHostname() throws NotConnectedException;

   public void sendSpaceKeepalive() throws NotConnectedException, IOTimeoutException, IOException;

   /**
    * Marker character for device error lines; the echo session returns '%'.
    */
   char getErrorChar();

   void setOsType(CiscoOsType osType);

   CiscoOsType getOsType();

    void addCliLogger(CliLogger cliLogger);

    void removeCliLogger(CliLogger cliLogger);

}
