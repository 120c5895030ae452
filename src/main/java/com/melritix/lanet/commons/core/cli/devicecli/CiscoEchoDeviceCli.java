/*
 * Stands in for a real device session by writing each command it is asked to send into a
 * caller-supplied StringBuffer and returning the command text as its response. Mode is only a
 * field: connect and enable set ENABLE_MODE, sends that carry an expected mode adopt that mode,
 * and close returns to NOT_CONNECTED. toConfigMode and toGlobalMode walk that field step by step
 * through "exit" and "config t" sends, so the buffer ends up holding the command sequence that a
 * mode change would produce. Reads, raw writes, byte counts and the address are inert or fixed
 * values.
 */
package com.melritix.lanet.commons.core.cli.devicecli;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.IOException;
import java.net.InetAddress;

public class CiscoEchoDeviceCli implements DeviceCli {

   /**
    * Starts disconnected; mode navigation throws NotConnectedException until connect or enable has
    * run.
    */
   private CiscoCliModes cliMode = CiscoCliModes.NOT_CONNECTED;
   /**
    * Owned by the caller, which reads the recorded commands from it; each send variant except
    * sendCommandQuery appends the data followed by CRLF.
    */
   private StringBuffer output;
   private static final String NEWLINE_CONSTANT = "\r\n";
   /**
    * Stays null when the one-argument constructor is used, until setOsType is called.
    */
   private CiscoOsType osType;

   public CiscoEchoDeviceCli(StringBuffer output) {
      this.output = output;
   }
   
   public CiscoEchoDeviceCli(StringBuffer output, CiscoOsType osType) { 
      this.output = output;
      this.osType = osType;
   }

   @Override
   public void connect() throws IOException {
      // Goes straight to ENABLE_MODE, skipping LOGGED_IN, and records nothing in the buffer.
      cliMode = CiscoCliModes.ENABLE_MODE;
   }

   @Override
   public void enable() throws IOException {
      cliMode = CiscoCliModes.ENABLE_MODE;
   }

   @Override
   public void close() throws IOException {
      cliMode = CiscoCliModes.NOT_CONNECTED;
   }

   @Override
   public String send(String data) throws IOException {
      output.append(data).append(NEWLINE_CONSTANT);
      return data;
   }

   @Override
   public String send(String data, CliModes expectedMode, String pattern) throws IOException {
      // A null or non-Cisco mode fails this instanceof check, so the exception is thrown before
      // anything is recorded or the mode changes.
      if (!(expectedMode instanceof CiscoCliModes)) {
         throw new IllegalArgumentException("expectedMode not of type CiscoCliState");
      }
      // The expected mode is adopted unconditionally, whatever the command was; the end pattern is
      // ignored.
      cliMode = (CiscoCliModes) expectedMode;
      output.append(data).append(NEWLINE_CONSTANT);
      return data;
   }

   @Override
   public String sendCommandQuery(String command) throws IOException {
      // Appended without CRLF, so any text appended next continues on the same line of the buffer.
      output.append(command);
      return command;
   }

   @Override
   public void toConfigMode() throws IOException, NotConnectedException, IncompatibleCliException {
      // Each loop pass moves one level up. For example, from POLICE_MODE the passes record "exit"
      // three times while the mode goes to CLASS_MODE, then POLICY_MAP_MODE, then CONFIG_MODE.
      while (cliMode != CiscoCliModes.CONFIG_MODE) {
         switch (cliMode) {
            case NOT_CONNECTED:
               throw new NotConnectedException();
            case LOGGED_IN:
               // enable only sets ENABLE_MODE, so the next pass records "config t".
               this.enable();
               break;
            case ENABLE_MODE:
               send("config t", CiscoCliModes.CONFIG_MODE, null);
               cliMode = CiscoCliModes.CONFIG_MODE;
               break;
            case CONFIG_MODE:
               break;
            case POLICE_MODE:
               send("exit", CiscoCliModes.CLASS_MODE, null);
               break;
            case CLASS_MODE:
               send("exit", CiscoCliModes.POLICY_MAP_MODE, null);
               break;
            case CLASS_MODE_QOS:
               send("exit", CiscoCliModes.POLICY_MAP_MODE_QOS, null);
               break;
            case CLASS_MODE_QUEUING:
               send("exit", CiscoCliModes.POLICY_MAP_MODE_QUEUING, null);
               break;
            case POLICY_MAP_MODE:
            case POLICY_MAP_MODE_QOS:
            case POLICY_MAP_MODE_QUEUING:
            case CLASS_MAP_MODE:
            case CLASS_MAP_MODE_QOS:
            case CLASS_MAP_MODE_QUEUING:
            case IF_MODE:
            case MAP_CLASS_MODE:
            case STD_NACL_MODE:
            case EXT_NACL_MODE:
            case ROUTE_MAP_MODE:
            case FLOW_TOP_TALKERS_MODE:
               send("exit", CiscoCliModes.CONFIG_MODE, null);
               break;
            // Covers every mode without a case, such as the IP SLA, mediatrace, flow and IWAN
            // modes, IF_VLAN_RANGE_MODE and UNKNOWN; any "exit" lines written on earlier passes
            // remain in the buffer.
            default:
               throw new IncompatibleCliException("In unknown mode: " + cliMode);

         }
      }
   }

   @Override
   public void toGlobalMode() throws IOException, NotConnectedException, IncompatibleCliException {
      // The target here is ENABLE_MODE. For example, from CLASS_MODE_QOS the submode case calls
      // toConfigMode, which records two exits, and the next pass records a third exit to reach
      // ENABLE_MODE.
      while (cliMode != CiscoCliModes.ENABLE_MODE) {
         switch (cliMode) {
            case NOT_CONNECTED:
               throw new NotConnectedException();
            case LOGGED_IN:
               this.enable();
               break;
            case ENABLE_MODE:
               break;
            case CONFIG_MODE:
               send("exit", CiscoCliModes.ENABLE_MODE, null);
               break;
            case POLICE_MODE:
            case CLASS_MODE:
            case CLASS_MODE_QOS:
            case CLASS_MODE_QUEUING:
            case CLASS_MAP_MODE:
            case CLASS_MAP_MODE_QOS:
            case CLASS_MAP_MODE_QUEUING:
            case IF_MODE:
            case POLICY_MAP_MODE:
            case POLICY_MAP_MODE_QOS:
            case POLICY_MAP_MODE_QUEUING:
            case MAP_CLASS_MODE:
            case ROUTE_MAP_MODE:
            case STD_NACL_MODE:
            case EXT_NACL_MODE:
            case FLOW_TOP_TALKERS_MODE:
               // Always leaves the mode at CONFIG_MODE for these cases, so the next pass takes the
               // CONFIG_MODE branch.
               toConfigMode();
               break;
            default:
               throw new IncompatibleCliException("In unknown mode: " + cliMode);
         }
      }
   }

   @Override
   public CiscoCliModes getCliMode() {
      return cliMode;
   }

   @Override
   public boolean isConnected() {
      return (cliMode != CiscoCliModes.NOT_CONNECTED);
   }

   @Override
   public String getLastPrompt() {
      // Other modes are rendered from the raw prompt fragment: CONFIG_MODE gives "echocliconfig#",
      // NOT_CONNECTED gives "echocli#", and IF_MODE gives the regex text
      // "echocli(config-if|config-subif)#".
      if (cliMode == CiscoCliModes.LOGGED_IN) {
         return "echocli>";
      } else {
         return "echocli" + cliMode.getPrompt() + "#";
      }
   }

   @Override
   public void write(String data) throws IOException {}

   @Override
   public InetAddress getLocalAddress() {
      return null;
   }

   @Override
   public long getBytesRead() {
      // -1 stands for "no count kept", here and in getBytesWritten.
      return -1;
   }

   @Override
   public long getBytesWritten() {
      return -1;
   }

   @Override
   public void sendNoResponse(String data) throws IOException, NotConnectedException, UnexpectedResponseException, IOTimeoutException {
      // Recorded like send(String), and the mode stays unchanged.
      output.append(data).append(NEWLINE_CONSTANT);
   }

   @Override
   public void sendNoResponse(String data, CliModes cliMode) throws IOException {
      if (!(cliMode instanceof CiscoCliModes)) {
         throw new IllegalArgumentException("expectedMode not of type CiscoCliState");
      }
      // The parameter shadows the field, so the field is reached through this.
      this.cliMode = (CiscoCliModes) cliMode;
      output.append(data).append(NEWLINE_CONSTANT);
   }

   @Override
   public int read(StringBuffer iosOutBuf, long timeout) throws IOException, NotConnectedException {
      // Reports zero characters and leaves the caller's buffer untouched.
      return 0;
   }

   @Override
   public DeviceCliType getDeviceType() {
      return DeviceCliType.CISCO;
   }

   @Override
   public long getTimeOut() {
      return 0;
   }

   @Override
   public void cancelOperation() throws IOException {
   }

   @Override
   public String getHostname() throws NotConnectedException {
      // Fixed value, returned whether or not the session is connected.
      return "Echo";
   }

   @Override
   public String gracefulReadCancel() throws IOException {
      return "";
   }

   @Override
   public void sendSpaceKeepalive() throws NotConnectedException, IOTimeoutException, IOException {
   }

   @Override
   public void writeRaw(String data) throws IOException, NotConnectedException, IOTimeoutException {
   }

   @Override
   public char getErrorChar() {
      // The marker character the echo session reports for error lines.
      return '%';
   }

   @Override
   public void setOsType(CiscoOsType osType) {
      this.osType = osType;
   }

   @Override
   public CiscoOsType getOsType() {
      return this.osType;
   }

   @Override
   public void addCliLogger(CliLogger cliLogger) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

    @Override
    public void removeCliLogger(CliLogger cliLogger) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
