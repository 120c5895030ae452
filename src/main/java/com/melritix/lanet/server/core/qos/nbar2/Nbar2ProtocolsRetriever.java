/*
 * Builds NBAR2 protocol groupings for a device, either from the bundled list resource nbar2.lst or
 * by walking the device's CLI help output over SSH. The public retrieve methods validate their
 * inputs and build connection info. When nbar2.lst is on the classpath they go straight to
 * Nbar2Utils.readFiles and processNbar2Protocols. Otherwise they query the device, writing the
 * discovered commands, mappings and descriptions to list files beside the Nbar2Utils source path,
 * and then have Nbar2Utils fill a caller-visible TreeMap. The two sendMessage overloads and the
 * two processHelpMessagesForCommands overloads call each other recursively, accumulating commands
 * and option descriptions in collections the caller owns. main takes a separate offline path that
 * reads a taxonomy XML resource and writes the same list files.
 */
package com.melritix.lanet.server.core.qos.nbar2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.qos.nbar2.Nbar2Constants;
import com.melritix.lanet.common.core.qos.nbar2.Nbar2Utils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.server.core.messenger.ConnectionInfoCliMessenger;
import com.melritix.lanet.server.license.MaverickSshLicense;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds static methods only; the private constructor below keeps it from being instantiated.
 */
public final class Nbar2ProtocolsRetriever {

  private static final Logger LOGGER = LogManager.getLogger();
  private static final String SHOW_IP_NBAR_ATTRIBUTE = "show ip nbar attribute";
  private static final String MATCH_PROTOCOL = "match protocol ?";
  /**
   * A device line with this exact text is skipped by getCommandOptions, so it is never treated as
   * a command option.
   */
  private static final String ERROR_MSG = "No more than 256 match statements can be configured in a class-map";
  private static final String SHOW_IP_NBAR_PROTOCOL_ID = "show ip nbar protocol-id";
  /**
   * Because this is false, the overload of sendMessage that takes a class name uses class-map mode
   * whenever that name is non-empty; setting it to true would send every command as a global help
   * query.
   */
  private static final boolean NBAR_COMMAND_CLI_MODE = false;
  /**
   * The keys double as the set of attribute values that traverseChildNode rewrites into group
   * names; for example an attribute "encrypted" with value "true" becomes the group
   * "encrypted-yes".
   */
  private static final Map<String, String> DEFAULT_APP_GROUP = CollectionUtils.toImmutableMap(
      new ImmutablePair<>("false", "no"),
      new ImmutablePair<>("true", "yes"),
      new ImmutablePair<>("unassigned", "unassigned")
  );

  /**
   * Element names read from the taxonomy XML; P2P_TECHNOLOGY_SHORT_NAME replaces the long
   * attribute name when boolean-like values are turned into group names.
   */
  private static final String P2P_TECHNOLOGY_NODE = "p2p-technology";
  private static final String ATTRIBUTES_NODE = "attributes";
  private static final String P2P_TECHNOLOGY_SHORT_NAME = "p2p-tech";
  private static final String PROTOCOL_NODE = "protocol";
  private static final String PROTOCOL_NAME_NODE = "name";
  private static final String PROTOCOL_LONG_DESCRIPTION_NODE = "long-description";

  private Nbar2ProtocolsRetriever() {
  }

  /**
   * Returns the group map filled from the resource or from the device, or null when connection
   * info cannot be built or any exception escapes. The port is not null-checked here; a null port
   * fails Integer.parseInt inside getCliConnectionInfo, which then returns null.
   */
  public static Map<String, Set<String>> retrieveNbar2Protocols(DeviceSerial deviceSerial, String ipAddress, String port,
                                                                String username, String password, String enablePassword, boolean isMonitorOnly, String laUsername,
                                                                String className, Map<String, String> descriptions,
                                                                SdfConfigManager configManager, AlertsManager alertsManager) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(ipAddress);
    ValidationUtils.checkNull(username);
    ValidationUtils.checkNull(password);
    ValidationUtils.checkNull(enablePassword);
    ValidationUtils.checkEmptyString(className);
    ValidationUtils.checkNull(descriptions);
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(alertsManager);

    // Repeats the check inside getCliConnectionInfo so the failure surfaces before anything else
    // runs.
    if (!isMonitorOnly && laUsername == null) {
      throw new IllegalArgumentException("laUsername cannot be null when isMonitorOnly is false");
    }

    // The order must match the indices getCliConnectionInfo reads: 0 address, 1 port, 2 username,
    // 3 password, 4 enable password.
    String[] args = new String[]{ipAddress, port, username, password, enablePassword};
    CliConnectionInfo cliConnectionInfo = getCliConnectionInfo(args, isMonitorOnly, laUsername);
    if (cliConnectionInfo == null) {
      return null;
    }

    try {
      List<String> attributes = new ArrayList<>();
      List<String> matchProtocolStatements = new ArrayList<>();
      Set<String> mappings = new HashSet<>();
      Map<String, Set<String>> nbarGroups = new TreeMap<>();

      // When the resource exists, no device connection is opened; the connection info built above
      // only serves as argument validation.
      URL url = Nbar2Utils.class.getResource("nbar2.lst");
      if (url != null) {
        Nbar2Utils.readFiles(attributes, matchProtocolStatements);
        Nbar2Utils.processNbar2Protocols(attributes, matchProtocolStatements, mappings, nbarGroups);
        return nbarGroups;
      }

      // Update the nbar2.lst file first.
      CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
      try {
        process(cliConnectionInfo, compoundCliLogger, className, attributes, matchProtocolStatements,
            mappings, nbarGroups, descriptions);
      } finally {
        // The device id is resolved only after the exchange, inside the finally block, so it is
        // looked up whether or not process succeeded.
        DeviceId deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, cliConnectionInfo);
        CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Get NBAR2 Protocols",
            compoundCliLogger,
            deviceId,
            cliConnectionInfo.getAddress(),
            cliConnectionInfo.getUsername(),
            cliConnectionInfo.getLaUsername(),
            alertsManager);
      }

      return nbarGroups;
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    }

    return null;
  }

  /**
   * Same flow as retrieveNbar2Protocols without the device serial, config or alert handling. It
   * explores the device through processApplicationGroups, and a failure there is logged without a
   * stack trace while the possibly partial map is still returned rather than null.
   */
  public static Map<String, Set<String>> retrieveNbar2ApplicationGroups(String ipAddress, String port, String username,
                                                                         String password, String enablePassword, boolean isMonitorOnly, String laUsername,
                                                                         String className, Map<String, String> descriptions) {
    ValidationUtils.checkNull(ipAddress);
    ValidationUtils.checkNull(username);
    ValidationUtils.checkNull(password);
    ValidationUtils.checkNull(enablePassword);
    ValidationUtils.checkEmptyString(className);
    ValidationUtils.checkNull(descriptions);

    if (!isMonitorOnly && laUsername == null) {
      throw new IllegalArgumentException("laUsername cannot be null when isMonitorOnly is false");
    }

    String[] args = new String[]{ipAddress, port, username, password, enablePassword};
    CliConnectionInfo cliConnectionInfo = getCliConnectionInfo(args, isMonitorOnly, laUsername);
    if (cliConnectionInfo == null) {
      return null;
    }

    try {
      List<String> attributes = new ArrayList<>();
      List<String> matchProtocolStatements = new ArrayList<>();
      Set<String> mappings = new HashSet<>();
      Map<String, Set<String>> nbarGroups = new TreeMap<>();

      URL url = Nbar2Utils.class.getResource("nbar2.lst");
      if (url != null) {
        Nbar2Utils.readFiles(attributes, matchProtocolStatements);
        Nbar2Utils.processNbar2Protocols(attributes, matchProtocolStatements, mappings, nbarGroups);
        return nbarGroups;
      }

      // Update the nbar2.lst file first.
      CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
      try {
        processApplicationGroups(cliConnectionInfo, compoundCliLogger, className, attributes, matchProtocolStatements,
            mappings, nbarGroups, descriptions);
      } catch (Exception e) {
        LOGGER.error("Error while processing application groups: " + e.getMessage());
      }

      return nbarGroups;
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    }

    return null;
  }

  /**
   * Sends "match protocol ?" in class-map mode and keeps each response line that is non-empty and
   * contains none of "match", "%" or "#". Each kept line becomes "name : description"; for example
   * "  bittorrent   BitTorrent file transfer" becomes "bittorrent : BitTorrent file transfer".
   * Single-word lines are dropped. The lines are appended to nbar2.lst; if the file cannot be
   * opened, the method logs the error and writes nothing.
   */
  private static void writeProtocolDescriptionsFile(ConnectionInfoCliMessenger messenger, CliLogger cliLogger,
                                                    String className) throws Exception {
    ValidationUtils.checkNull(messenger);
    ValidationUtils.checkNull(className);

    ContextMessage message = MessageFactory.makeClassMapModeContextMessage(className, "", MATCH_PROTOCOL);
    messenger.sendMessage(message, cliLogger);

    String response = message.getResponse();
    List<String> descriptions = new ArrayList<>();
    // Splitting on either character leaves empty strings between CR and LF, and the isEmpty test
    // below discards them.
    String[] temp = response.split("[\\r\\n]"); // split by new line
    for (String line : temp) {
      String trimmedLine = line.trim();

      // Do not include empty lines, lines with the word 'match', lines with '%'
      // and lines with '#'.
      if (!trimmedLine.isEmpty() && !trimmedLine.contains("match") && !trimmedLine.contains("%") && !trimmedLine.contains("#")) {
        String[] nbar = trimmedLine.split("\\s+");
        if (nbar.length > 1) {
          // The characters ' : ' separate the protocol name from its
          // description in the nbar2.lst file.
          StringBuffer buffer = new StringBuffer(nbar[0] + " : ");
          for (int index = 1; index < nbar.length; index++) {
            buffer.append(nbar[index]);
            buffer.append(" ");
          }
          descriptions.add(buffer.toString().trim());
        }
      }
    }

    PrintWriter out = null;
    try {
      out = new PrintWriter(new BufferedWriter(new FileWriter(getFilePath("nbar2.lst"), true)));
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      return;
    }

    for (String descr : descriptions) {
      LOGGER.info(descr);
      out.println(descr);
    }

    out.close();
  }

  /**
   * Steps run in a fixed order. The two command list files are generated only when their classpath
   * resources are absent. Nbar2Utils then reads and processes the lists into mappings and
   * nbarGroups. Finally the mappings are written to nbar2.lst, and the protocol descriptions are
   * appended to the same file after them.
   */
  private static void process(CliConnectionInfo cliConnectionInfo, CliLogger cliLogger, String className,
                              List<String> attributes, List<String> matchProtocolStatements, Set<String> mappings,
                              Map<String, Set<String>> nbarGroups, Map<String, String> descriptions) throws Exception {
    ValidationUtils.checkNull(cliConnectionInfo);
    ValidationUtils.checkEmptyString(className);
    ValidationUtils.checkNull(attributes);
    ValidationUtils.checkNull(matchProtocolStatements);
    ValidationUtils.checkNull(mappings);
    ValidationUtils.checkNull(nbarGroups);
    ValidationUtils.checkNull(descriptions);

    ConnectionInfoCliMessenger messenger = new ConnectionInfoCliMessenger(cliConnectionInfo);
    URL url = Nbar2Utils.class.getResource("show-ip-nbar-attribute-commands.lst");
    if (url == null) {
      List<String> showIpNbarAttributeCommands = new ArrayList<>();
      Set<String> incompleteCommands = new HashSet<>();
      // An empty class name sends "show ip nbar attribute" as a global help query and explores its
      // options recursively.
      sendMessage(messenger, cliLogger, SHOW_IP_NBAR_ATTRIBUTE, showIpNbarAttributeCommands, "", descriptions, incompleteCommands);
      writeCommandsToFile("show-ip-nbar-attribute-commands.lst", showIpNbarAttributeCommands, SHOW_IP_NBAR_ATTRIBUTE);
    }

    url = Nbar2Utils.class.getResource("application-groups-commands.lst");
    if (url == null) {
      List<String> matchProtocolCommands = new ArrayList<>();
      Set<String> incompleteCommands = new HashSet<>();
      sendMessage(messenger, cliLogger, MATCH_PROTOCOL, matchProtocolCommands, className, descriptions, incompleteCommands);
      // The root command itself may be reported as incomplete; removing it keeps
      // processIncompleteMatchProtocolCommands from expanding the root a second time.
      incompleteCommands.remove(MATCH_PROTOCOL);
      processIncompleteMatchProtocolCommands(messenger, cliLogger, className, descriptions, matchProtocolCommands,
          incompleteCommands);
      // Protocols listed as Custom on this device are removed from the collected statements,
      // matching on the last word of each statement. For example, "match protocol attribute
      // category my-app" is dropped if my-app is custom.
      Set<String> protocols = getCustomProtocols(cliConnectionInfo, cliLogger);
      for (int index = 0; index < matchProtocolCommands.size(); index++) {
        String command = matchProtocolCommands.get(index);
        String[] cmd = command.split("\\s+");
        if (cmd.length > 0) {
          if (protocols.contains(cmd[cmd.length - 1])) {
            matchProtocolCommands.remove(index);
            // Stepping back compensates for the shift left after removal, so the element that
            // moves into this index is still checked.
            index--;
          }
        }
      }
      Collections.sort(matchProtocolCommands);
      // MATCH_PROTOCOL is stripped from each line, so the file stores only the words after "match
      // protocol ?"; any statement not containing that exact text is written unchanged.
      writeCommandsToFile("application-groups-commands.lst", matchProtocolCommands, MATCH_PROTOCOL);
    }

    Nbar2Utils.readFiles(attributes, matchProtocolStatements);
    Nbar2Utils.processNbar2Protocols(attributes, matchProtocolStatements, mappings, nbarGroups);

    url = Nbar2Utils.class.getResource("nbar2.lst");
    if (url == null) {
      writeMappingsToFile(mappings, "nbar2.lst");
    }

    url = Nbar2Utils.class.getResource("nbar2.lst");
    if (url == null) {
      writeProtocolDescriptionsFile(messenger, cliLogger, className);
    }
  }

  /**
   * Differs from process in the second step. It explores "show ip nbar attribute ?" through the
   * ContextMessage overload of sendMessage, whose recursion depth is driven by word count. It also
   * writes application-groups-commands.lst with the "show ip nbar attribute" prefix stripped
   * instead of the match prefix.
   */
  private static void processApplicationGroups(CliConnectionInfo cliConnectionInfo, CliLogger cliLogger,
                                               String className, List<String> attributes, List<String> matchProtocolStatements, Set<String> mappings,
                                               Map<String, Set<String>> nbarGroups, Map<String, String> descriptions) throws Exception {
    ValidationUtils.checkNull(cliConnectionInfo);
    ValidationUtils.checkEmptyString(className);
    ValidationUtils.checkNull(attributes);
    ValidationUtils.checkNull(matchProtocolStatements);
    ValidationUtils.checkNull(mappings);
    ValidationUtils.checkNull(nbarGroups);
    ValidationUtils.checkNull(descriptions);

    ConnectionInfoCliMessenger messenger = new ConnectionInfoCliMessenger(cliConnectionInfo);
    URL url = Nbar2Utils.class.getResource("show-ip-nbar-attribute-commands.lst");
    List<String> showIpNbarAttributeCommands = new ArrayList<>();
    if (url == null) {
      Set<String> incompleteCommands = new HashSet<>();
      sendMessage(messenger, cliLogger, SHOW_IP_NBAR_ATTRIBUTE, showIpNbarAttributeCommands, "", descriptions, incompleteCommands);
      writeCommandsToFile("show-ip-nbar-attribute-commands.lst", showIpNbarAttributeCommands, SHOW_IP_NBAR_ATTRIBUTE);
    }

    url = Nbar2Utils.class.getResource("application-groups-commands.lst");
    List<String> matchProtocolCommands = new ArrayList<>();
    if (url == null) {
      // This yields the four-word base "show ip nbar attribute" once "?" is removed, which the
      // word-count branches in processHelpMessagesForCommands rely on to start at the first level.
      String showIpNbarHelpCommand = SHOW_IP_NBAR_ATTRIBUTE + " ?";
      sendMessage(MessageFactory.makeGenericGlobalCommandHelpContextMessage(showIpNbarHelpCommand), messenger,
          cliLogger, showIpNbarHelpCommand, matchProtocolCommands, descriptions);
      Collections.sort(matchProtocolCommands);
      writeCommandsToFile("application-groups-commands.lst", matchProtocolCommands, SHOW_IP_NBAR_ATTRIBUTE);
    }

    Nbar2Utils.readFiles(attributes, matchProtocolStatements);
    Nbar2Utils.processNbar2Protocols(attributes, matchProtocolStatements, mappings, nbarGroups);

    url = Nbar2Utils.class.getResource("nbar2.lst");
    if (url == null) {
      writeMappingsToFile(mappings, "nbar2.lst");
    }

    url = Nbar2Utils.class.getResource("nbar2.lst");
    if (url == null) {
      writeProtocolDescriptionsFile(messenger, cliLogger, className);
    }
  }

  /**
   * Errors from sending and from processing the response are logged rather than thrown, so one
   * failing branch does not stop its sibling options. An empty or null response yields no options
   * from getCommandOptions, which ends the recursion there.
   */
  private static void sendMessage(ContextMessage message, ConnectionInfoCliMessenger messenger, CliLogger cliLogger,
                                  String command, List<String> commands, Map<String, String> descriptions) {
    try {
      messenger.sendMessage(message, cliLogger);
    } catch (Exception e) {
      LOGGER.error("Error while sending message: " + e.getMessage());
    }

    String response = message.getResponse();
    try {
      processHelpMessagesForCommands(messenger, cliLogger, getCommandOptions(response, descriptions), command,
          commands, descriptions);
    } catch (Exception e) {
      LOGGER.error("Error while processing command output: " + e.getMessage());
    }
  }

  /**
   * Chooses the next step from the word count of currentCommand with "?" removed. From "show ip
   * nbar attribute ?" (four words), option "category" gives the help query "show ip nbar attribute
   * category ?", which is sent but not stored because it contains "?". At five words, option
   * "browsing" gives the request "show ip nbar attribute category browsing", which is stored and
   * sent. At six words, each option is appended, stored and not sent, which ends the recursion.
   * Only these three word counts build a command.
   */
  private static void processHelpMessagesForCommands(ConnectionInfoCliMessenger messenger, CliLogger cliLogger,
                                                     List<String> options, String currentCommand, List<String> commands, Map<String, String> descriptions)
      throws Exception {
    ValidationUtils.checkNull(messenger);
    ValidationUtils.checkNull(options);
    ValidationUtils.checkEmptyString(currentCommand);
    ValidationUtils.checkNull(commands);

    String tmp = currentCommand.contains("?") ? currentCommand.replace("?", "").trim() : currentCommand;
    for (String option : options) {
      String command = "";
      ContextMessage message = null;
      if (tmp.split(" ").length == 4) {
        command = currentCommand.replace("?", option) + " ?";
        message = MessageFactory.makeGenericGlobalCommandHelpContextMessage(command);
      } else if (tmp.split(" ").length == 5) {
        command = currentCommand.replace("?", option);
        message = MessageFactory.makeGenericGlobalRequestMessage(command);
      }

      if (tmp.split(" ").length == 6) {
        command = currentCommand + " " + option;
        message = MessageFactory.makeGenericGlobalCommandHelpContextMessage(command);
      }

      // A command already present is logged and not added again, but at four or five words it is
      // still re-sent below.
      if (commands.contains(command)) {
        LOGGER.info("Command: " + command);
      }

      if (!command.contains("?") && !commands.contains(command)) {
        commands.add(command);
      }

      if (tmp.split(" ").length != 6) {
        sendMessage(message, messenger, cliLogger, command, commands, descriptions);
      }
    }
  }

  /**
   * Expands incomplete match commands in three passes. First, each incomplete command is expanded
   * one level. Second, each of those results is expanded again. Third, second-level results
   * containing "attribute" are expanded once more. Only the second- and third-pass results are
   * added to matchStatements; first-pass results serve only as input to the next pass.
   */
  private static void processIncompleteMatchProtocolCommands(ConnectionInfoCliMessenger messenger, CliLogger cliLogger,
                                                             String className, Map<String, String> descriptions, List<String> matchStatements, Set<String> incompleteCommands)
      throws Exception {
    ValidationUtils.checkNull(messenger);
    ValidationUtils.checkNull(className);
    ValidationUtils.checkNull(descriptions);
    ValidationUtils.checkNull(matchStatements);
    ValidationUtils.checkNull(incompleteCommands);

    // Run the match protocol statements that require a value in the form of ?.
    List<String> commands = new ArrayList<>();
    for (String command : incompleteCommands) {
      // helpCommand appears only in the log line; getMatchProtocolCommands appends its own " ?" to
      // the command it receives.
      String helpCommand = command.endsWith("?") ? command : command + " ?";
      LOGGER.info(String.format("Processing command \"%s\"... ", helpCommand));
      List<String> cmds = getMatchProtocolCommands(messenger, cliLogger, className, command);
      if (LOGGER.isDebugEnabled()) {
        for (String line : cmds) {
          LOGGER.debug(line);
        }
      }
      commands.addAll(cmds);
    }

    // Run the commands whose values were retrieved
    List<String> results = new ArrayList<>();
    for (String command : commands) {
      String helpCommand = command + " ?";
      LOGGER.info(String.format("Processing command \"%s\"... ", helpCommand));
      List<String> cmds = getMatchProtocolCommands(messenger, cliLogger, className, command);
      if (LOGGER.isDebugEnabled()) {
        for (String line : cmds) {
          LOGGER.debug(line);
        }
      }
      results.addAll(cmds);
    }

    // Some commands contain certain attributes that require further
    // verification. Process such commands to ensure the final list is complete.
    List<String> moreResults = new ArrayList<>();
    for (String command : results) {
      if (!command.contains("attribute")) {
        continue;
      }

      List<String> cmds = getMatchProtocolCommands(messenger, cliLogger, className, command);
      if (LOGGER.isDebugEnabled()) {
        for (String line : cmds) {
          LOGGER.debug(line);
        }
      }
      moreResults.addAll(cmds);
    }

    matchStatements.addAll(results);
    matchStatements.addAll(moreResults);
  }

  /**
   * Sends "<command> ?" in class-map mode and joins the first word of each kept response line onto
   * the command. For example, command "match protocol attribute category" with a line "  browsing
   * Browsing related" yields "match protocol attribute category browsing". Lines are filtered
   * before trimming, so any line containing "match", "%" or "#" is dropped.
   */
  private static List<String> getMatchProtocolCommands(ConnectionInfoCliMessenger messenger, CliLogger cliLogger,
                                                       String className, String command) throws Exception {
    ValidationUtils.checkNull(messenger);
    ValidationUtils.checkNull(className);
    ValidationUtils.checkNull(command);

    // Retrieve more protocols
    ContextMessage message = MessageFactory.makeClassMapModeContextMessage(className, "", command + " ?");
    messenger.sendMessage(message, cliLogger);
    String response = message.getResponse();
    List<String> lines = new ArrayList<>();
    String[] temp = response.split("[\\r\\n]");
    for (String line : temp) {
      if (!line.contains("match") && !line.contains("%") && !line.contains("#")) {
        String trimmedLine = line.trim();
        if (!trimmedLine.isEmpty()) {
          String[] row = trimmedLine.split("\\s+");
          if (row.length > 0) {
            // Remove the '<cr>' substring which remains from the invocation above.
            String cmd = command + " " + row[0];
            // A "<cr>" option would produce "command <cr>"; removing it and trimming leaves the
            // bare command, meaning the command is complete as it stands.
            lines.add(cmd.replace("<cr>", "").trim());
          }
        }
      }
    }

    return lines;
  }

  /**
   * Offline path that builds the list files from the nbar_taxonomy.xml resource without contacting
   * any device. The three list files are written only when at least one mapping was found, while
   * nbar2descriptions.lst is written in every case, even empty. System.exit ends the JVM once
   * writing is done.
   */
  public static void main(String... args) {
    MaverickSshLicense.install();
    Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);

    Set<String> protocolDescriptionSet = new HashSet<>();
    Map<String, String> descriptions = new TreeMap<>();
    Set<String> nbarAttributeCommands = new HashSet<>();
    Set<String> applicationGroupsCommands = new HashSet<>();

    LOGGER.info("Retrieving application groups...");

    Set<String> mappings = readNbarXmlFile("nbar_taxonomy.xml", descriptions, nbarAttributeCommands, applicationGroupsCommands);
    if (!mappings.isEmpty()) {
      writeMappingsToFile(mappings, "nbar2.lst");
      writeMappingsToFile(nbarAttributeCommands, "show-ip-nbar-attribute-commands.lst");
      writeMappingsToFile(applicationGroupsCommands, "application-groups-commands.lst");
    }
    for (Map.Entry<String, String> entry : descriptions.entrySet()) {
      // Each protocol becomes one "name : long description" line; writeMappingsToFile sorts the
      // set again before writing.
      protocolDescriptionSet.add(entry.getKey() + " : " + entry.getValue());
      LOGGER.info(entry.getKey() + " : " + entry.getValue());
    }

    writeMappingsToFile(protocolDescriptionSet, "nbar2descriptions.lst");

    LOGGER.info("Done!");

    System.exit(0);
  }

  // Reads protocol descriptions and NBAR groups from the taxonomy XML resource
  private static Set<String> readNbarXmlFile(String nbarTaxonomyFileName, Map<String, String> protocolDescriptionMap,
                                             Set<String> nbarAttributeCommands, Set<String> applicationGroupsCommands) {

    Map<String, Map<String, Set<String>>> nbarGroups = new HashMap<>();
    Set<String> mappings = new HashSet<>();
    Set<String> predefinedAppGroupSet = DEFAULT_APP_GROUP.keySet();

    try (InputStream fileStream = getInputDataFromLocalFile(nbarTaxonomyFileName)) {
      if (fileStream != null) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns off resolution of external general and parameter entities before the parser is
        // created.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(fileStream);
        doc.getDocumentElement().normalize();

        NodeList nodeList = doc.getElementsByTagName(PROTOCOL_NODE);

        for (int childIndex = 0; childIndex < nodeList.getLength(); childIndex++) {

          Node node = nodeList.item(childIndex);
          Element eElement = (Element) node;

          // A protocol without a name or long-description element makes item(0) null. The
          // resulting exception leaves the loop for the outer catch, so mappings comes back empty
          // while protocolDescriptionMap keeps the entries read before it.
          String protocolName = eElement.getElementsByTagName(PROTOCOL_NAME_NODE).item(0).getTextContent();
          String protocolDescription = eElement.getElementsByTagName(PROTOCOL_LONG_DESCRIPTION_NODE).item(0).getTextContent();

          protocolDescriptionMap.put(protocolName, protocolDescription);

          traverseChildNode(node, nbarGroups, protocolName, predefinedAppGroupSet);
        }

        for (Map.Entry<String, Map<String, Set<String>>> nbarGroupEntry : nbarGroups.entrySet()) {
          nbarAttributeCommands.add(nbarGroupEntry.getKey());

          for (Map.Entry<String, Set<String>> nbarGroup : nbarGroupEntry.getValue().entrySet()) {
            String protocolsCommaSeparated = String.join(",", nbarGroup.getValue());
            // Turns "a,b" into "a, b", matching the " : " spaced layout of the mapping line.
            String formattedProtocols = protocolsCommaSeparated.replaceAll(",", ", ");
            mappings.add(nbarGroupEntry.getKey() + " : " + nbarGroup.getKey() + " : " + formattedProtocols);
            nbarAttributeCommands.add(nbarGroupEntry.getKey() + " " + nbarGroup.getKey());
            applicationGroupsCommands.add(nbarGroupEntry.getKey() + " " + nbarGroup.getKey());

            for (String protocol : nbarGroup.getValue()) {
              applicationGroupsCommands.add(nbarGroupEntry.getKey() + " " + nbarGroup.getKey() + " " + protocol);
            }
          }
        }

      } else {
        LOGGER.error("Failed to read file " + nbarTaxonomyFileName);
      }
    } catch (Exception e) {
      LOGGER.error("Failed to  retrieve nbar groups", e);
    }

    return mappings;
  }

  /*
   * Recursively retrieve all the nbar groups information for the given node
   */
  private static void traverseChildNode(Node node, Map<String, Map<String, Set<String>>> nbarAppGroups, String protocolName,
                                        Set<String> defaultAppGroupSet) {

    NodeList nodeList = node.getChildNodes();

    for (int childIndex = 0; childIndex < nodeList.getLength(); childIndex++) {
      try {
        Node childNode = nodeList.item(childIndex);
        if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equalsIgnoreCase(
            ATTRIBUTES_NODE)) {
          traverseChildNode(childNode, nbarAppGroups, protocolName, defaultAppGroupSet);
        } else if (childNode.getParentNode().getNodeName().equalsIgnoreCase(ATTRIBUTES_NODE)
            && childNode.getChildNodes().getLength() > 0
            && childNode.getChildNodes().item(0) != null) {

          String attributeName = childNode.getNodeName();
          String attributeValue = childNode.getChildNodes().item(0).getTextContent();

          // For example, p2p-technology "true" becomes "p2p-tech-yes", and encrypted "false"
          // becomes "encrypted-no"; any other value is used unchanged as the group name.
          if (defaultAppGroupSet.contains(attributeValue)) { // Set default group name for boolean type
            if (attributeName.equalsIgnoreCase(P2P_TECHNOLOGY_NODE)) {
              // Format: p2p-tech-<something>
              attributeValue = P2P_TECHNOLOGY_SHORT_NAME + "-" + DEFAULT_APP_GROUP.get(attributeValue);
            } else {
              attributeValue = attributeName + "-" + DEFAULT_APP_GROUP.get(attributeValue);
            }
          }

          try {
            Map<String, Set<String>> appGroupProtocolMap = new HashMap<>();

            // The freshly built inner map is used only the first time an attribute name is seen;
            // putIfAbsent keeps the existing one afterwards, and the next line ensures the value's
            // set exists in it.
            appGroupProtocolMap.putIfAbsent(attributeValue, new HashSet<>());

            nbarAppGroups.putIfAbsent(attributeName, appGroupProtocolMap);
            nbarAppGroups.get(attributeName).putIfAbsent(attributeValue, new HashSet<>());

            nbarAppGroups.get(attributeName).get(attributeValue).add(protocolName);

          } catch (Exception e) {
            LOGGER.error("Error while creating nbar map.", e);
          }
        }
      } catch (Exception e) {
        LOGGER.error("Error while traversing the xml node.", e);
      }
    }
  }

  /**
   * Resolves the name relative to the package of Nbar2Constants; a missing resource yields null
   * from getResourceAsStream, which readNbarXmlFile reports as a read failure.
   */
  private static InputStream getInputDataFromLocalFile(String nbarTaxonomyFileName) {
    try {
      return Nbar2Constants.class.getResourceAsStream(nbarTaxonomyFileName);
    } catch (Exception e) {
      LOGGER.error("Failed to read data from file " + nbarTaxonomyFileName, e);
      return null;
    }
  }

  /**
   * Appends the entries to any existing file content in sorted order, so output from a HashSet is
   * written in a stable order. If the file cannot be opened, the method logs the error and writes
   * nothing.
   */
  private static void writeMappingsToFile(Set<String> mappings, String filename) {
    ValidationUtils.checkNull(mappings);
    ValidationUtils.checkEmptyString(filename);

    PrintWriter out = null;
    try {
      out = new PrintWriter(new BufferedWriter(new FileWriter(getFilePath(filename), true)));
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      return;
    }

    List<String> temp = new ArrayList<>(mappings);
    Collections.sort(temp);
    LOGGER.info("Writing protocol mappings...");
    for (String mapping : temp) {
      LOGGER.info("Mapping: " + mapping);
      out.println(mapping);
    }

    out.close();
  }

  /**
   * Does nothing when the target file already exists, so a generated list is never overwritten.
   * Every occurrence of the given command text is removed from each entry before writing; for
   * example, "show ip nbar attribute category browsing" with SHOW_IP_NBAR_ATTRIBUTE becomes
   * "category browsing".
   */
  private static void writeCommandsToFile(String filename, List<String> commands, String command) {
    ValidationUtils.checkEmptyString(filename);
    ValidationUtils.checkNull(commands);
    ValidationUtils.checkEmptyString(command);

    String path = getFilePath(filename);
    File file = new File(path);
    if (file.exists()) {
      return;
    }

    PrintWriter out = null;
    try {
      out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      return;
    }

    for (String comm : commands) {
      String temp = comm.replace(command, "").trim();
      LOGGER.info("Command: " + temp);
      out.println(temp);
    }

    out.close();
  }

  /**
   * Builds a path under the working directory's lanet\java\src folder that mirrors the package of
   * Nbar2Utils, using backslash separators. For
   * "com.melritix.lanet.common.core.qos.nbar2.Nbar2Utils", cutting at the last backslash drops
   * "Nbar2Utils" and leaves the nbar2 package folder, to which the file name is appended.
   */
  public static String getFilePath(String filename) {
    ValidationUtils.checkEmptyString(filename);

    String path = System.getProperty("user.dir") + "\\lanet\\java\\src\\";
    path += Nbar2Utils.class.getName().replace(".", "\\");
    path = path.substring(0, path.lastIndexOf("\\") + 1) + filename;
    return path;
  }

  /**
   * The parameter holds a device help response, not a command. The first word of each line becomes
   * an option unless it is empty, "|", "<cr>", "WORD" or "match", or contains "#" or "%". The
   * remaining words become the description, recorded only if that option has none yet, so the
   * first description seen is kept. For example, "  category   Category of protocol" gives option
   * "category" with description "Category of protocol".
   */
  private static List<String> getCommandOptions(String command, Map<String, String> descriptions) {
    if (command == null || command.isEmpty()) {
      LOGGER.debug("command is null or empty.");
      return new ArrayList<>();
    }

    ValidationUtils.checkNull(descriptions);

    String[] lines = command.split("\\r?\\n");
    List<String> commands = new ArrayList<>();
    for (String line : lines) {
      String[] commandLine = line.trim().split("\\r?\\n");
      for (String str : commandLine) {
        if (str.equals(ERROR_MSG)) {
          continue;
        }

        String[] comm = str.split("\\s+");

        // skip these commands: |, <cr>, %, WORD , match
        if (!comm[0].isEmpty() && !comm[0].equals("|") && !comm[0].equals("<cr>")
            && !comm[0].contains("#") && !comm[0].contains("%") && !comm[0].equals("WORD")
            && !comm[0].equals("match")) {
          commands.add(comm[0]);

          if (descriptions.get(comm[0]) == null) {
            String description = "";
            for (int index = 1; index < comm.length; index++) {
              description += comm[index] + " ";
            }

            LOGGER.info("Description: " + description);
            descriptions.put(comm[0], description.trim());
          }
        }
      }
    }

    return commands;
  }

  /**
   * Builds a child command per option, stores it, and recurses through sendMessage; each branch
   * ends when a response yields no options or starts with "%". With an empty class name, the
   * option is appended, as in "show ip nbar attribute category". Otherwise "?" is replaced, so
   * "match protocol ?" with option "attribute" becomes "match protocol attribute" after " ?" is
   * removed. Intermediate levels are therefore stored as well as leaves.
   */
  private static void processHelpMessagesForCommands(ConnectionInfoCliMessenger messenger, CliLogger cliLogger,
                                                     List<String> options, String currentCommand, List<String> commands, String className,
                                                     Map<String, String> descriptions, Set<String> incompleteCommands)
      throws Exception {
    ValidationUtils.checkNull(messenger);
    ValidationUtils.checkNull(options);
    ValidationUtils.checkEmptyString(currentCommand);
    ValidationUtils.checkNull(commands);
    ValidationUtils.checkNull(className);
    ValidationUtils.checkNull(descriptions);
    ValidationUtils.checkNull(incompleteCommands);

    for (String option : options) {
      String command = "";
      if (className.isEmpty()) {
        command = currentCommand + " " + option;
      } else {
        command = currentCommand.replace("?", option) + " ?";
      }

      command = command.replace(" ?", "");
      LOGGER.info("Command: " + command);
      commands.add(command);
      sendMessage(messenger, cliLogger, command, commands, className, descriptions, incompleteCommands);
    }
  }

  /**
   * Sends "show ip nbar attribute" as a global help query and treats the device as capable unless
   * the response starts with "%" or contains "Invalid" or "Unrecognized".
   */
  public static boolean isDeviceNbar2Capable(CliMessenger messenger, CliLogger cliLogger) throws Exception {
    ValidationUtils.checkNull(messenger);

    ContextMessage message = MessageFactory.makeGenericGlobalCommandHelpContextMessage(SHOW_IP_NBAR_ATTRIBUTE);
    messenger.sendMessage(message, cliLogger);

    return !message.getResponse().startsWith("%")
        && !message.getResponse().contains("Invalid")
        && !message.getResponse().contains("Unrecognized");
  }

  /**
   * Returns false when the address or port cannot be parsed. A null laUsername while isMonitorOnly
   * is false still throws IllegalArgumentException from getCliConnectionInfo.
   */
  public static boolean isDeviceNbar2Capable(String ipAddress, String port, String username, String password,
                                             String enablePassword, boolean isMonitorOnly, String laUsername, CliLogger cliLogger) throws Exception {
    ValidationUtils.checkNull(ipAddress);
    ValidationUtils.checkNull(port);
    ValidationUtils.checkNull(username);
    ValidationUtils.checkNull(password);
    ValidationUtils.checkNull(enablePassword);

    String[] args = new String[]{ipAddress, port, username, password, enablePassword};
    CliConnectionInfo cliConnectionInfo = getCliConnectionInfo(args, isMonitorOnly, laUsername);
    if (cliConnectionInfo == null) {
      return false;
    }

    ConnectionInfoCliMessenger messenger = new ConnectionInfoCliMessenger(cliConnectionInfo);

    return isDeviceNbar2Capable(messenger, cliLogger);
  }

  /**
   * Runs "show ip nbar protocol-id" on its own messenger and keeps the first whitespace-separated
   * token of each line ending in "Custom"; for example, a line "my-app  3  Custom" contributes
   * my-app. Duplicate names collapse in the set.
   */
  private static Set<String> getCustomProtocols(CliConnectionInfo cliConnectionInfo, CliLogger cliLogger)
      throws Exception {
    ValidationUtils.checkNull(cliConnectionInfo);

    ConnectionInfoCliMessenger messenger = new ConnectionInfoCliMessenger(cliConnectionInfo);
    ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(SHOW_IP_NBAR_PROTOCOL_ID);
    messenger.sendMessage(message, cliLogger);

    String[] temp = message.getResponse().split("[\\r\\n]");
    List<String> lines = new ArrayList<>();
    for (String line : temp) {
      if (line.endsWith("Custom")) {
        lines.add(line);
      }
    }

    Set<String> nbarProtocols = new HashSet<>();
    for (String line : lines) {
      String[] info = line.split("\\s+");
      if (info.length > 0) {
        nbarProtocols.add(info[0]);
      }
    }

    for (String nbar : nbarProtocols) {
      LOGGER.info(nbar);
    }

    return nbarProtocols;
  }

  /**
   * An empty class name sends the command as a global help query; otherwise it is sent in
   * class-map mode for that class. The response's options are then explored through the other
   * processHelpMessagesForCommands overload.
   */
  private static void sendMessage(ConnectionInfoCliMessenger messenger, CliLogger cliLogger, String command,
                                  List<String> commands, String className, Map<String, String> descriptions, Set<String> incompleteCommands)
      throws Exception {
    ValidationUtils.checkNull(messenger);
    ValidationUtils.checkEmptyString(command);
    ValidationUtils.checkNull(commands);
    ValidationUtils.checkNull(className);
    ValidationUtils.checkNull(descriptions);
    ValidationUtils.checkNull(incompleteCommands);

    ContextMessage message = null;
    if (NBAR_COMMAND_CLI_MODE || className.isEmpty()) {
      message = MessageFactory.makeGenericGlobalCommandHelpContextMessage(command);
    } else {
      message = MessageFactory.makeClassMapModeContextMessage(className, "", command);
    }

    messenger.sendMessage(message, cliLogger);
    String response = message.getResponse();
    // Checked before the "%" test, so an incomplete-command reply is recorded in
    // incompleteCommands, and its options are still explored, instead of ending the branch as
    // other "%"-prefixed errors do.
    if (response.contains("Incomplete command.")) {
      incompleteCommands.add(command);
      LOGGER.error(String.format("Incomplete command: %s", command));
    } else if (response.startsWith("%")) {
      LOGGER.error(String.format("Error encountered while processing \"%s\": %s", command, response));
      return;
    } else {
      LOGGER.info("Response: " + response);
    }

    processHelpMessagesForCommands(messenger, cliLogger, getCommandOptions(response, descriptions), command,
        commands, className, descriptions, incompleteCommands);
  }

  /**
   * Expects exactly five arguments in the order address, port, username, password, enable
   * password. It returns null on a wrong count, an unparsable IPv4 address or a non-integer port,
   * and otherwise always builds SSH connection info.
   */
  private static CliConnectionInfo getCliConnectionInfo(String[] args, boolean isMonitorOnly,
                                                        String laUsername) {
    ValidationUtils.checkNull(args);

    if (!isMonitorOnly && laUsername == null) {
      throw new IllegalArgumentException("laUsername cannot be null when isMonitorOnly is false");
    }

    if (args.length != 5) {
      String msg = "Missing IP address, port number, username, password,";
      msg += " and enable password";
      LOGGER.error(msg);
      return null;
    }

    Ipv4Address ipAddress = null;
    int port;
    try {
      ipAddress = Ipv4Address.parse(args[0]);
      port = 0;
    } catch (ParseException e) {
      LOGGER.error(e.getMessage(), e);
      return null;
    }

    try {
      port = Integer.parseInt(args[1]);
    } catch (NumberFormatException e) {
      LOGGER.error("Expected integer for port number.");
      return null;
    }

    return new CliConnectionInfo(ipAddress, port, CliConnectionType.SSH, args[2], args[3], args[4],
        isMonitorOnly, laUsername);
  }
}
