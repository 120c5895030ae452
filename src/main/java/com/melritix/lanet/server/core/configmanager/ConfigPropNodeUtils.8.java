package com.melritix.lanet.server.core.configmanager;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestConnection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestDirection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestEndPoint;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestGenericTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTestId;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTopologyType;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestType;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that read IP SLA system test configuration out of a PropNode tree.
 */
public final class ConfigPropNodeUtils {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Reads the IP SLA system test configuration (format version 1.0) stored under the given root node.
   */
  private static Collection<IpSlaSystemTest> getIpSlaSystemTestsConfig(final PropNode root)
      throws PropNodeStoreException {
    // This check sits outside the try, so a null root surfaces as IllegalArgumentException and is
    // not wrapped in PropNodeStoreException.
    if (root == null) {
      throw new IllegalArgumentException("root is null");
    }

    try {
      List<IpSlaSystemTest> ipSlaSystemTests = new ArrayList<>();

      // With no ipSlaSystemTests child, an empty list is returned.
      if (root.hasChild("ipSlaSystemTests")) {
        PropNode configNode = root.getChild("ipSlaSystemTests");

        String formatVersion = configNode.getString("version");

        if ("1.0".equals(formatVersion)) {
          for (PropNode systemTestNode : configNode.getChildren()) {
            // Each child's node name must be a UUID string; it becomes the system test's identity.
            UUID uuid = UUID.fromString(systemTestNode.getName());
            String name = systemTestNode.getString("name");
            IpSlaSystemTestType type = IpSlaSystemTestType.valueOf(systemTestNode.getString("type"));
            IpSlaSystemTestTopologyType topologyType =
                IpSlaSystemTestTopologyType.valueOf(systemTestNode.getString("topologyType"));
            IpSlaSystemTestDirection direction = IpSlaSystemTestDirection.valueOf(systemTestNode.getString("direction"));


            List<IpSlaSystemTestEndPoint> hubs = new ArrayList<>();
            if (systemTestNode.hasChild("hubEndPoints")) {
              PropNode hubsNode = systemTestNode.getChild("hubEndPoints");
              for (PropNode hubNode : hubsNode.getChildren()) {
                // An endpoint node that yields null is dropped instead of being added to the list.
                IpSlaSystemTestEndPoint endPoint = getIpSlaSystemTestEndPointFromNode(hubNode);
                if (endPoint != null) {
                  hubs.add(endPoint);
                }
              }
            }

            List<IpSlaSystemTestEndPoint> spokes = new ArrayList<>();
            if (systemTestNode.hasChild("spokeEndPoints")) {
              PropNode spokesNode = systemTestNode.getChild("spokeEndPoints");
              for (PropNode spokeNode : spokesNode.getChildren()) {
                IpSlaSystemTestEndPoint endPoint = getIpSlaSystemTestEndPointFromNode(spokeNode);
                if (endPoint != null) {
                  spokes.add(endPoint);
                }
              }
              // This is logged only when a spokeEndPoints child exists.
              LOGGER.debug(() -> "***IpSlaSystemTest*** Reading test=" + name + ", spokes=" + spokes.size());
            }

            Set<IpSla.Type> enabledTestTypesSet = EnumSet.noneOf(IpSla.Type.class);
            String testTypesString = systemTestNode.getString("enabledTestTypes");
            // The enabled types are one comma-separated string of enum constant names. Names are
            // not trimmed, so "JITTER,ECHO" reads but "JITTER, ECHO" fails. An empty value splits
            // to a single empty name and fails the whole read.
            String[] testTypeParts = testTypesString.split(",");
            for (String part : Arrays.asList(testTypeParts)) {
              IpSla.Type testType = IpSla.Type.valueOf(part);
              if (testType != null) {
                enabledTestTypesSet.add(testType);
              }
            }

            Map<IpSla.Type, IpSlaSystemTestGenericTest> genericTestSettingsMap = new HashMap<>();
            if (systemTestNode.hasChild("genericTestSettings")) {
              PropNode genericTestsNode = systemTestNode.getChild("genericTestSettings");
              // The generic VIDEO and JITTER templates are built with this fixed address where a
              // destination would go.
              final String placeholderIp = "255.255.255.255";

              for (PropNode genericTestNode : genericTestsNode.getChildren()) {
                // Generic settings store the type as the enum constant name (valueOf), while
                // configured tests go through getEnumForName. Keep each format matched to its own
                // reader.
                IpSla.Type testType = IpSla.Type.valueOf(genericTestNode.getString("type"));
                int instances = genericTestNode.getInt("instances");
                IpSlaSystemTestGenericTest genericTest = null;
                IpSla test = null;
                UnsignedShortRange portRange = null;

                switch (testType) {
                  case VIDEO:
                    String videoProfileString = genericTestNode.getString("trafficProfile");
                    test = new VideoIpSla("", null, null, placeholderIp,
                        null, videoProfileString, null, null);
                    portRange = getPortRange(genericTestNode);
                    break;
                  case JITTER:
                    // tos is optional and stays null when absent.
                    Integer tos = genericTestNode.getInt("tos", null);
                    test = new JitterIpSla("", placeholderIp);
                    // setTos returns an IpSla, and that returned object is the one kept.
                    test = test.setTos(tos);
                    portRange = getPortRange(genericTestNode);
                    break;
                  case DHCP:
                    String destination = genericTestNode.getString("destination");
                    test = new DhcpIpSla("", destination);
                    break;
                  case DNS:
                    destination = genericTestNode.getString("destination");
                    String nameServer = genericTestNode.getString("nameServer");
                    test = new DnsIpSla("", destination, nameServer);
                    break;
                  case ECHO:
                    destination = genericTestNode.getString("destination");
                    test = new IcmpEchoIpSla("", destination);
                    break;
                  case FTP:
                    destination = genericTestNode.getString("destination");
                    test = new FtpIpSla("", destination);
                    break;
                  case HTTP:
                    destination = genericTestNode.getString("destination");
                    test = new HttpIpSla("", destination);
                    break;
                  default:
                    throw new UnsupportedOperationException(testType + " is currently unsupported");
                }

                // Only VIDEO and JITTER set portRange, so every other type takes the constructor
                // without a range.
                if (portRange != null) {
                  genericTest = new IpSlaSystemTestGenericTest(testType, instances, test, portRange);
                } else {
                  genericTest = new IpSlaSystemTestGenericTest(testType, instances, test);
                }
                // The map is keyed by type, so if two children carry the same type, the later one
                // replaces the earlier.
                genericTestSettingsMap.put(testType, genericTest);
              }
            }

            // genericVrf is optional and stays null when absent.
            String genericVrf = systemTestNode.getString("genericVrf", null);


            IpSlaGroupSchedule genericSchedule = null;
            if (systemTestNode.hasChild("genericSchedule")) {
              PropNode scheduleNode = systemTestNode.getChild("genericSchedule");

              Integer scheduledPeriod = scheduleNode.getInt("scheduledPeriod");
              String frequency = scheduleNode.getString("frequency");
              String startTime = scheduleNode.getString("startTime");
              String life = scheduleNode.getString("life");
              String ageOut = scheduleNode.getString("ageOut");

              // The generic schedule gets an empty id and an empty test list; per-device schedules
              // below carry their own id and tests.
              genericSchedule =
                  new IpSlaGroupSchedule("",
                      scheduledPeriod,
                      new ArrayList<>(),
                      frequency,
                      startTime,
                      life,
                      ageOut);
            }

            Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests = new HashMap<>();
            Set<DeviceSerial> responderSet = new HashSet<>();

            if (systemTestNode.hasChild("configuredTests")) {
              PropNode configuredTestsNode = systemTestNode.getChild("configuredTests");
              for (PropNode configuredTestNode : configuredTestsNode.getChildren()) {
                // configuredTests is keyed by device serial, so a repeated serial replaces the
                // earlier status. responderSet only ever grows, so a serial first stored as a
                // responder stays in it even if a later entry says otherwise.
                DeviceSerial deviceSerial = new DeviceSerial(configuredTestNode.getString("deviceSerial"));

                IpSlaGroupSchedule groupSchedule = null;
                if (configuredTestNode.hasChild("schedule")) {
                  PropNode scheduleNode = configuredTestNode.getChild("schedule");

                  String scheduleId = scheduleNode.getString("id");
                  Integer scheduledPeriod = scheduleNode.getInt("scheduledPeriod");
                  String frequency = scheduleNode.getString("frequency");
                  String startTime = scheduleNode.getString("startTime");
                  String life = scheduleNode.getString("life");
                  String ageOut = scheduleNode.getString("ageOut");


                  List<IpSla> tests = new ArrayList<>();
                  if (scheduleNode.hasChild("tests")) {
                    PropNode testsNode = scheduleNode.getChild("tests");

                    for (PropNode testNode : testsNode.getChildren()) {
                      IpSla test = null;

                      String id = testNode.getString("id");
                      // Per-device test types are resolved by name through getEnumForName, not by
                      // constant name as in the generic settings.
                      IpSla.Type testType = IpSla.Type.getEnumForName(testNode.getString("type"));

                      switch (testType) {
                        case VIDEO:
                          String sourceAddress = testNode.getString("sourceAddress");
                          String destAddress = testNode.getString("destinationAddress");
                          Integer sourcePort = testNode.getInt("sourcePort");
                          Integer destPort = testNode.getInt("destinationPort");
                          String trafficProfile = testNode.getString("trafficProfile");
                          String vrf = testNode.getString("vrf", null);
                          test = new VideoIpSla(id,
                              sourceAddress, sourcePort,
                              destAddress, destPort, trafficProfile,
                              null, vrf);
                          break;
                        case JITTER:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destinationAddress");
                          sourcePort = testNode.getInt("sourcePort");
                          destPort = testNode.getInt("destinationPort");
                          Integer tos = testNode.getInt("tos", null);
                          vrf = testNode.getString("vrf", null);
                          JitterIpSla jitterTest = new JitterIpSla(id,
                              destAddress, destPort, sourceAddress, sourcePort);
                          test = jitterTest.setTos(tos);
                          if (vrf != null) {
                            test = jitterTest.setVrf(vrf);
                          }
                          break;
                        case DHCP:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destination");
                          test = new DhcpIpSla(id, destAddress, sourceAddress,
                              null, null, null);
                          break;
                        case DNS:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destination");
                          String nameServer = testNode.getString("nameServer");
                          test = new DnsIpSla(id, destAddress, nameServer, sourceAddress, null);
                          break;
                        case ECHO:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destination");
                          vrf = testNode.getString("vrf", null);
                          IcmpEchoIpSla echoTest = new IcmpEchoIpSla(id, destAddress, sourceAddress, null,
                              IpSlaConstants.SIZE_DEFAULT, false);
                          if (vrf != null) {
                            // setVrf returns the object to keep, so it is reassigned and vrf is
                            // applied only when stored.
                            echoTest = echoTest.setVrf(vrf);
                          }
                          test = echoTest;
                          break;
                        case FTP:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destination");
                          test = new FtpIpSla(id, destAddress, sourceAddress, false);
                          break;
                        case HTTP:
                          sourceAddress = testNode.getString("sourceAddress");
                          destAddress = testNode.getString("destination");
                          test = new HttpIpSla(id, true, destAddress, sourceAddress,
                              null, null, null, false,
                              null);
                          break;
                        default:
                          throw new IllegalArgumentException("unsupported IP SLA test type");
                      }
                      if (test != null) {
                        tests.add(test);
                      }
                    }
                  }

                  // groupSchedule stays null for a device with no schedule child, and that null is
                  // passed into its status.
                  groupSchedule = new IpSlaGroupSchedule(
                      scheduleId,
                      scheduledPeriod,
                      tests,
                      frequency,
                      startTime,
                      life,
                      ageOut);
                }

                // responder is read without a default, so every configured test entry must carry
                // it.
                boolean isResponder = configuredTestNode.getBoolean("responder");

                IpSlaDeviceConfigurationStatus deviceConfigStatus = new IpSlaDeviceConfigurationStatus(deviceSerial, groupSchedule, isResponder, true, null, null, null);
                configuredTests.put(deviceSerial, deviceConfigStatus);

                // Responder membership is tracked separately from configuredTests so that
                // responders form their own set on the system test.
                if (isResponder) {
                  responderSet.add(deviceSerial);
                }
              }
            }

            // Entries keep the stored child order, which is the order of the edit sequence.
            List<IpSlaSystemTestTestId> testEditSequence = new ArrayList<>();
            if (systemTestNode.hasChild("testEditSequence")) {
              PropNode testSequenceNode = systemTestNode.getChild("testEditSequence");
              for (PropNode systemTestTestIdNode : testSequenceNode.getChildren()) {
                // Unlike hubs and spokes, a null endpoint from either side is not filtered here;
                // it goes straight into the connection.
                PropNode connectionNode = systemTestTestIdNode.getChild("connection");
                PropNode sourceEndPointNode = connectionNode.getChild("source");
                IpSlaSystemTestEndPoint sourceEndPoint = getIpSlaSystemTestEndPointFromNode(sourceEndPointNode);
                PropNode destEndPointNode = connectionNode.getChild("destination");
                IpSlaSystemTestEndPoint destEndPoint = getIpSlaSystemTestEndPointFromNode(destEndPointNode);
                boolean isBidirectional = connectionNode.getBoolean("bidirectional");
                IpSlaSystemTestConnection connection = new IpSlaSystemTestConnection(sourceEndPoint, destEndPoint, isBidirectional);

                String groupId = systemTestTestIdNode.getString("groupId");
                // testType here is also read by constant name through valueOf.
                IpSla.Type testType = IpSla.Type.valueOf(systemTestTestIdNode.getString("testType"));
                int instanceNum = systemTestTestIdNode.getInt("instanceNum");
                String testId = systemTestTestIdNode.getString("testId");

                IpSlaSystemTestTestId systemTestTestId = new IpSlaSystemTestTestId(connection, groupId, testType, instanceNum, testId);
                testEditSequence.add(systemTestTestId);
              }
            }

            // Each child node yields exactly one system test, built from the values gathered
            // above.
            ipSlaSystemTests.add(IpSlaSystemTestImpl.newInstance(uuid,
                name, type, topologyType, direction, hubs, spokes, enabledTestTypesSet,
                genericTestSettingsMap, genericVrf, genericSchedule, configuredTests, responderSet, testEditSequence));
          }
        } else {
          // An unrecognised version is logged rather than thrown, so the caller receives an empty
          // list and cannot tell it apart from having no tests at all.
          LOGGER.warn("Format version " + formatVersion + " is not supported ");
        }
      }

      return ipSlaSystemTests;
    } catch (Exception e) {
      // Every failure inside the try is rethrown as a PropNodeStoreException, including a bad
      // UUID, an unknown enum name, a missing value and an unsupported test type. One malformed
      // system test therefore fails the whole read rather than being skipped.
      throw new PropNodeStoreException(e);
    }
  }
}
