package com.melritix.lanet.commons.core.deviceconfig.cli;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.cli.managed.context.FlowMonitorMode;
import com.melritix.lanet.commons.core.cli.managed.context.FlowRecordConfigMode;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.netflow.fnf.FlexibleNetflowUtils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that turn flow exporter, record and monitor entities into device CLI lines, one
 * command per sendMessage call. Within a method the lines go out in the order written, and a
 * failed line does not undo lines already sent.
 */
public final class CliCommands {

/* ------------------------ GLOBAL FLOW EXPORTER MANAGEMENT -------------------------- */

   public static void addEditFlowExporter(CliMessenger messenger, CliLogger cliLogger, FlowExporter fe) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      // Creates or updates the named flow exporter by sending one sub-command per attribute the
      // entity has. Attributes the entity lacks are not sent, so their current device values are
      // left as they are.
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(fe, "flow exporter can\'t be null!");
      ValidationUtils.checkNull(fe.getName(), "flow exporter must have a name!");
      ValidationUtils.checkEmptyString(fe.getName());

      String feName = fe.getName();

      // Only failures of the option lines are collected. A failure on any earlier line propagates
      // at once and the remaining lines are not sent.
      List<String> configExceptions = new ArrayList<>();

      if (fe.hasDescription()) {
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, "description " + fe.getDescription()));
      }

      // NETFLOW_V9 is treated as the default, so no export-protocol line is sent for it.
      if (fe.getExportType() != FlowExporter.ExportType.NETFLOW_V9) {
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, "export-protocol " + fe.getExportType().getCli()));
      }

      if (fe.hasDestination()) {
         String dst = "destination " + fe.getDestination().format();
         if (fe.hasVrf()) {
            dst += (" vrf " + fe.getVrf());
         }
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, dst));
      }

      if (fe.hasSourceInterface()) {
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, "source " + fe.getSourceInterface()));
      }

      if (fe.hasTransport()) {
         // The two pair elements are joined with a single space after "transport".
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, "transport " + fe.getTransport().getFirst() + " " + fe.getTransport().getSecond()));
      }

      if (fe.hasTemplateDataTimeout()) {
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, "template data timeout " + fe.getTemplateDataTimeout()));
      }

      if (fe.hasOptionTables()) {
         // Options are sent in the map's own iteration order, one line per table.
         for (Iterator<Map.Entry<String, Integer>> it = fe.getOptionTables().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> optionTableNameToTimeoutSet = it.next();

            String sb = "option " + optionTableNameToTimeoutSet.getKey();

            Integer timeoutValue = optionTableNameToTimeoutSet.getValue();
            // A null timeout sends the bare "option <name>" line.
            if (timeoutValue != null) {
               sb = sb + " timeout " + timeoutValue;
            }
            try {
               sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, sb));
            } catch (CliConfigureException cce) {
               // Each message ends in a newline so the combined exception shows one failure per
               // line. The list brackets and commas stay in the text.
               configExceptions.add(cce.getMessage() + "\n");
               // TODO: how to hanlde the cli exception?
            }
         }
      }

      if (!configExceptions.isEmpty()) {
         // Thrown only after every option has been tried. Example message: "multiple cli configure
         // exceptions:\n[err1\n, err2\n]".
         throw new CliConfigureException("multiple cli configure exceptions:\n" + configExceptions);
      }

   }

/* ------------------------------  FLOW RECORD CONFIG MANAGEMENT ----------------------------*/

   public static void removeFlowRecordConfig(CliMessenger messenger, CliLogger cliLogger, FlowRecordConfig flowRecordConfig) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowRecordConfig, "flowRecordConfig can\'t be null!");
      ValidationUtils.checkNull(flowRecordConfig.getName(), "flowRecordConfig must have a name!");
      ValidationUtils.checkEmptyString(flowRecordConfig.getName());

      // Removal reuses the same command that enters record config mode, prefixed with "no ".
      String removeFlowRecordCmd = "no " + FlowRecordConfigMode.buildEnterFlowRecordConfigModeCommand(flowRecordConfig);
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(removeFlowRecordCmd));
   }


   /**
    * Adds the description, then every match field, then every collect field. Only add commands are
    * sent, so fields already on the device that are absent from these lists stay.
    */
   public static void addEditFlowRecordConfig(CliMessenger messenger, CliLogger cliLogger, FlowRecordConfig flowRecordConfig) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowRecordConfig, "flowRecordConfig can\'t be null!");
      ValidationUtils.checkNull(flowRecordConfig.getName(), "flowRecordConfig must have a name!");
      ValidationUtils.checkEmptyString(flowRecordConfig.getName());

      String cmd = null;

      // set description
      if (flowRecordConfig.hasDescription()) {
         cmd = "description " + flowRecordConfig.getDescription();
         // A description failure propagates at once, before any match or collect line is tried.
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowRecordConfigMessage(flowRecordConfig, cmd));
      }

      // Match and collect failures are collected, so one bad field does not stop the others. The
      // first of these failures is reported only after all fields have been tried.
      List<String> configExceptions = new ArrayList<>();
      //set match fields
      for (String matchField : flowRecordConfig.getMatchFields()) {
         cmd = "match " + matchField;
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowRecordConfigMessage(flowRecordConfig, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      //set collect fields
      for (String collectField : flowRecordConfig.getCollectFields()) {
         cmd = "collect " + collectField;
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowRecordConfigMessage(flowRecordConfig, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      if (!configExceptions.isEmpty()) {
         throw new CliConfigureException("multiple cli configure exceptions:\n" + configExceptions);
      }

   }

/* ------------------FLOW MONITOR MANAGEMENT -----------------------------------------------*/

   public static void removeFlowMonitor(CliMessenger messenger, CliLogger cliLogger, FlowMonitor flowMonitor) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowMonitor, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(flowMonitor.getName(), "flowMonitor must have a name!");
      ValidationUtils.checkEmptyString(flowMonitor.getName());

      //first we remove it from all interfaces
      removeFlowMonitorFromAllInterfaces(messenger, cliLogger, flowMonitor);

      //then we remove if from global config
      String removeFlowMonitorCmd = "no " + FlowMonitorMode.buildEnterFlowMonitorModeCommand(flowMonitor);
      // Same "no " plus enter-mode pattern as for flow records.
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(removeFlowMonitorCmd));
   }

   /**
    * Sends the description, then exporters, then the inactive, active and update timeouts, then
    * cache entries, and finally the record. A description failure propagates at once. Every later
    * step has its failures collected and thrown together at the end.
    */
   public static void addEditFlowMonitor(CliMessenger messenger, CliLogger cliLogger, FlowMonitor fm) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(fm, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(fm.getName(), "flowMonitor must have a name!");
      ValidationUtils.checkEmptyString(fm.getName());

      String cmd = "";

      List<String> configExceptions = new ArrayList<>();
      // set description
      if (fm.hasDescription()) {
         cmd = "description " + fm.getDescription();
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
      }

      // set flow exporters
      for (String fe : fm.getExporters()) {
         try {
            // Each exporter goes through its own method. Its failure arrives here already wrapped,
            // with its message in list form.
            addFlowExporterToFlowMonitor(messenger, cliLogger, fe, fm);
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      // set cache mangement
      // inactive timeout
      if (fm.hasInactiveTimeout()) {
         cmd = "cache timeout inactive " + fm.getInactiveTimeout();
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      // active timeout
      if (fm.hasActiveTimeout()) {
         cmd = "cache timeout active " + fm.getActiveTimeout();
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      // update timeout
      if (fm.hasUpdateTimeout()) {
         cmd = "cache timeout update " + fm.getUpdateTimeout();
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      // cache size
      if (fm.hasMaxEntries()) {
         cmd = "cache entries " + fm.getMaxEntries();
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }

      }

      // set flow record
      if (fm.hasRecord()) {
         try {
            // The record name comes from the monitor itself. The record is set after the exporters
            // and cache settings.
            addFlowRecordToFlowMonitor(messenger, cliLogger, fm.getRecord(), fm);
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      if (!configExceptions.isEmpty()) {
         throw new CliConfigureException("Multiple cli configure exceptions:\n" + configExceptions);
      }
   }

   /**
    * Sends "record <frcName>" inside the monitor's mode, but only when the monitor has a record.
    */
   public static void addFlowRecordToFlowMonitor(CliMessenger messenger, CliLogger cliLogger, String frcName, FlowMonitor fm) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(fm, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(fm.getName(), "flowMonitor must have a name!");
      ValidationUtils.checkEmptyString(fm.getName());

      // set flow record
      String cmd = "";

      List<String> configExceptions = new ArrayList<>();
      if (fm.hasRecord()) {
         cmd = "record " + frcName;
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage());
         }
      }

      if (!configExceptions.isEmpty()) {
         // A single send failure is rethrown as a new CliConfigureException whose message is the
         // list form, e.g. "[original message]".
         throw new CliConfigureException(configExceptions.toString());
      }
   }

   /**
    * Sends "exporter <feName>" inside the monitor's mode. A failure is rethrown the same way as in
    * addFlowRecordToFlowMonitor.
    */
   public static void addFlowExporterToFlowMonitor(CliMessenger messenger, CliLogger cliLogger, String feName, FlowMonitor fm) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(fm, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(feName, "flow exporter must have a name!");
      ValidationUtils.checkEmptyString(fm.getName());
      ValidationUtils.checkEmptyString(feName);

      // set flow exporter
      String cmd = "";

      List<String> configExceptions = new ArrayList<>();
      if (fm.hasRecord()) {
         cmd = "exporter " + feName;
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage());
         }
      }

      if (!configExceptions.isEmpty()) {
         throw new CliConfigureException(configExceptions.toString());
      }
   }

   /**
    * Attaches a monitor to an interface by sending the command inside that interface's mode.
    */
   public static void addIpFlowMonitorToInterface(CliMessenger messenger, CliLogger cliLogger, String flowMonitor, String interfaceName, InterfaceDirection direction) throws ConfigureIOException, CliConfigureException, ConnectionUnavailableException {

      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowMonitor, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(interfaceName, "interface can\'t be null!");
      ValidationUtils.checkNull(direction);


      // Example: ("FM1", OUTPUT) gives "ip flow monitor FM1 output".
      String cmd = buildAddIpFlowMonitorToInterfaceCommand(flowMonitor, direction);
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, cmd));
   }

   public static void removeIpFlowMonitorFromInterfaceCommand(CliMessenger messenger, CliLogger cliLogger, String flowMonitor, String interfaceName, InterfaceDirection direction) throws ConfigureIOException, CliConfigureException, ConnectionUnavailableException {

      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowMonitor, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(interfaceName, "interface can\'t be null!");
      ValidationUtils.checkNull(direction);


      // The detach line must carry the same direction as the attach, since it is the attach
      // command prefixed with "no ".
      String cmd = "no " + buildAddIpFlowMonitorToInterfaceCommand(flowMonitor, direction);
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, cmd));
   }

   /**
    * Detaches the monitor from every interface in its ingress and egress lists. Each merged entry
    * gives one interface with one flag per direction.
    */
   public static void removeFlowMonitorFromAllInterfaces(CliMessenger messenger, CliLogger cliLogger, FlowMonitor flowMonitor) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowMonitor, "flowMonitor can\'t be null!");

      String flowMonitorName = flowMonitor.getName();
      final Map<String, Pair<Boolean, Boolean>> map = FlexibleNetflowUtils.mergeInterfaceIngressEgressList(flowMonitor.getIngressMonitoredInterfaces(), flowMonitor.getEgressMonitoredInterfaces());
      for (Map.Entry<String, Pair<Boolean, Boolean>> stringPairEntry : map.entrySet()) {
         // The first pair element is ingress and the second is egress, matching the argument order
         // of the merge call.
         final boolean removeIngress = stringPairEntry.getValue().getFirst();
         final boolean removeEgress = stringPairEntry.getValue().getSecond();
         final String interfaceToRemove = stringPairEntry.getKey();
         // An interface used in both directions gets two commands, input before output. Any
         // failure propagates and stops the loop, so later interfaces are not detached.
         if (removeIngress) {
            CliCommands.removeIpFlowMonitorFromInterfaceCommand(messenger, cliLogger, flowMonitorName, interfaceToRemove, InterfaceDirection.INPUT);
         }
         if (removeEgress) {
            CliCommands.removeIpFlowMonitorFromInterfaceCommand(messenger, cliLogger, flowMonitorName, interfaceToRemove, InterfaceDirection.OUTPUT);
         }
      }
   }

   /**
    * For every monitor name the record lists as a user, sends "no record <name>" inside that
    * monitor's mode. allExistingMonitors is only read when that list is not empty.
    */
   public static void removeFlowRecordConfigFromAllMonitors(CliMessenger messenger, CliLogger cliLogger, FlowRecordConfig flowRecord, List<FlowMonitor> allExistingMonitors) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowRecord, "flowRecord can\'t be null!");
      ValidationUtils.checkNull(flowRecord.getName(), "flow record name can\'t be null!");
      ValidationUtils.checkEmptyString(flowRecord.getName());

      for (String flowMonitorUsingRecord : flowRecord.getFlowMonitorsUsingRecord()) {

         String cmd = "no record ".concat(flowRecord.getName());

         FlowMonitor fm = null;
         // Linear scan by name in which the first match wins. A listed name with no matching
         // monitor is skipped without error.
         for (FlowMonitor temp : allExistingMonitors) {
            if (temp.getName().equals(flowMonitorUsingRecord)) {
               fm = temp;
               break;
            }
         }
         if (fm != null) {
            // The first send failure propagates and leaves the remaining monitors unchanged.
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         }
      }
   }

   /**
    * Any direction other than OUTPUT yields "input".
    */
   public static String buildAddIpFlowMonitorToInterfaceCommand(String flowMonitorName, InterfaceDirection direction) {
      String dirString = "input";
      if (InterfaceDirection.INPUT.equals(direction)) {
         dirString = "input";
      } else if (InterfaceDirection.OUTPUT.equals(direction)) {
         dirString = "output";
      }

      return String.format("ip flow monitor %s %s", flowMonitorName, dirString);
   }

   /**
    * Remove the bandidth parameter on an interface. The interface speed will be back to its default value.
    * <p>
    * The bandwidth parameter changes the speed of an interface. Its value is the default speed otherwise.
    * <p>
    *
    * @param messenger     Used to communicate with the device
    * @param cliLogger     Used to log the communication between the lanet and the device
    * @param interfaceName Targeted interface name where the bandwidth parameter will be removed
    * @throws IllegalArgumentException    If messenger is null
    * @throws IllegalArgumentException    If interfaceName is null
    * @throws ConfigureIOException            If an I/O error occurs while sending the configuration the device
    * @throws CliConfigureException           if cli command is non legit
    * @throws ConfigureAuthenticationException        in case of an authentification error with the device
    * @throws ConnectionUnavailableException if the connection to the device is unavailable
    */
   public static void resetInterfaceSpeed(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (interfaceName == null) {
         throw new IllegalArgumentException("interfaceName is null");
      }
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no bandwidth"));
   }

   public static void addNetFlowExportDestination(CliMessenger messenger, CliLogger cliLogger, Ipv4Address address, int port) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (address == null) {
         throw new IllegalArgumentException("address is null");
      }
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip flow-export destination " + address.format() + " " + port));
   }

   /**
    * @param messenger the messenger object use to wrie the CLI command to the device
    * @param address   the IPv4 of the destination
    * @param port      the udp port of the destination
    * @throws ConfigureIOException             Write timeout of messenger
    * @throws CliConfigureException            Failure of the CLI command
    * @throws ConfigureAuthenticationException The CLI commands could not authenticate the authorization on the devices
    */
   public static void removeNetFlowExportDestination(CliMessenger messenger, CliLogger cliLogger, Ipv4Address address, int port) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (address == null) {
         throw new IllegalArgumentException("address is null");
      }
      // Must use the same address and port as the add for the command to name the same
      // destination.
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no ip flow-export destination " + address.format() + " " + port));
   }

   /**
    * @param messenger     the messenger object use to write the CLI command to the device
    * @param interfaceName target interface name
    * @throws ConfigureIOException Write timeout of messenger
    * @throws CliConfigureException Failure of the CLI command
    * @throws ConfigureAuthenticationException The CLI commands could not authenticate the authorization on the devices
    */
   public static void addNetFlowEgressInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (interfaceName == null) {
         throw new IllegalArgumentException("interfaceName is null");
      }
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "ip flow egress"));
   }

   /**
    * @param messenger     the messenger object use to write the CLI commands to the device
    * @param interfaceName the specific interface on which the configuration is done
    * @throws ConfigureIOException Write timeout of messenger
    * @throws CliConfigureException Failure of the CLI command
    * @throws ConfigureAuthenticationException The CLI commands could not authenticate the authorization on the devices
    */
   public static void removeNetFlowEgressInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (interfaceName == null) {
         throw new IllegalArgumentException("interfaceName is null");
      }
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no ip flow egress"));
   }

   /**
    * @param messenger     the messenger object use to write the CLI commands to the device
    * @param interfaceName the name of the interface on which we enable ip flow ingress
    * @throws ConfigureIOException Write timeout of messenger
    * @throws CliConfigureException Failure of the CLI command
    * @throws ConfigureAuthenticationException The CLI commands could not authenticate the authorization on the devices
    */
   public static void addNetFlowIngressInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (interfaceName == null) {
         throw new IllegalArgumentException("interfaceName is null");
      }
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "ip flow ingress"));
   }


}
