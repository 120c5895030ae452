/*
 * Compares two discovery results and writes their differences to the log rather than returning
 * them. compare first rebuilds each result through createSortedResult, which orders devices by
 * serial and each device's interface nodes by ifIndex. It then pairs devices by IP address and
 * diffs each pair with the Javers instance built in createJaversComparator. VLANs are left out of
 * that device diff and compared separately, matched by VLAN index, with their findings logged as
 * one block per device. Most output, including the final timing, is written at error level.
 */
package com.melritix.lanet.server.core.discoverymanager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanInterfaceInfo;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.changelog.SimpleTextChangeLog;
import org.javers.core.diff.Change;
import org.javers.core.diff.Diff;
import org.javers.core.diff.ListCompareAlgorithm;
import org.javers.core.metamodel.clazz.EntityDefinitionBuilder;
import org.javers.core.metamodel.clazz.ValueObjectDefinitionBuilder;

/*
 * Logs the differences between two discovery results, device by device and VLAN by VLAN.
 */
public class DiscoveryManagerResultComparatorLogger {
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Both arguments must be non-null and are checked before any work. Messages tagged [Legacy]
    * refer to the first argument and those with the other tag to the second, so swapping the
    * arguments swaps which side a missing device or VLAN is reported against.
    */
   public void compare(final DiscoveryManagerResult result1, final DiscoveryManagerResult result2) {
      ValidationUtils.checkNull(result1);
      ValidationUtils.checkNull(result2);

      // Timing starts before sorting, so the logged duration covers sorting, diffing and logging
      // together.
      final long startTimeMillis = System.currentTimeMillis();

      // Each call also logs every device's ifIndex list at warn level, so this output appears once
      // per result.
      final DiscoveryManagerResult sortedResult1 = createSortedResult(result1);
      final DiscoveryManagerResult sortedResult2 = createSortedResult(result2);


      final List<DeviceModel> discoveredDevices1 = sortedResult1.getDiscoveredDevices();
      final List<DeviceModel> discoveredDevices2 = sortedResult2.getDiscoveredDevices();

      // The loop is driven by the union of addresses from both sides, so a device present on only
      // one side is still visited. Because this is a HashSet, devices are visited in hash order,
      // not in the serial order set above.
      final Set<IpAddress> allIps = new HashSet<>();
      allIps.addAll(discoveredDevices1.stream().map(m -> m.getIpAddress()).collect(Collectors.toSet()));
      allIps.addAll(discoveredDevices2.stream().map(m -> m.getIpAddress()).collect(Collectors.toSet()));

      final Javers javers = createJaversComparator();

      for (final IpAddress ipAddress : allIps) {
         // If a list holds several devices with the same address, only the first one in serial
         // order is compared.
         final Optional<DeviceModel> model1 = discoveredDevices1.stream().filter(m -> ipAddress.equals(m.getIpAddress())).findFirst();
         final Optional<DeviceModel> model2 = discoveredDevices2.stream().filter(m -> ipAddress.equals(m.getIpAddress())).findFirst();

         final DeviceModel deviceModel1 = model1.isPresent() ? model1.get() : null;
         final DeviceModel deviceModel2 = model2.isPresent() ? model2.get() : null;
         // Each address came from at least one of the lists, so at most one of these branches
         // fires. The lone device is reported and is not diffed.
         if (deviceModel1 == null) {
            LOGGER.error("\n\t[Legacy] No device model: " + ipAddress.format());
            continue;
         } else if (deviceModel2 == null) {
            LOGGER.error("\n\t[NetFerret] No device model: " + ipAddress.format());
            continue;
         }

         // DeviceModel is registered as an entity keyed by ipAddress, so changes are reported
         // under that address. Its settings model ignores interfaceConfiguration, which is why
         // VLANs are compared separately below.
         Diff diff = javers.compare(deviceModel1, deviceModel2);
         List<Change> changeList = diff.getChanges();
         String textChanges = javers.processChangeList(changeList, new SimpleTextChangeLog());

         // These two lines are logged even when the change list is empty.
         LOGGER.error("Changes for ip " + ipAddress.format());
         LOGGER.error("\n" + textChanges);

         final InterfaceConfiguration interfaceConfiguration1 = deviceModel1.getDeviceSettingsModel().getInterfaceConfiguration();
         final InterfaceConfiguration interfaceConfiguration2 = deviceModel2.getDeviceSettingsModel().getInterfaceConfiguration();

         // Both warnings can fire for the same device. VLAN comparison runs only when both
         // configurations exist.
         if (interfaceConfiguration1 == null) {
            LOGGER.warn("\n\t[Legacy] No interface configuration: " + ipAddress.format());
         }
         if (interfaceConfiguration2 == null) {
            LOGGER.warn("\n\t[NetFerret] No interface configuration: " + ipAddress.format());
         }

         if ((interfaceConfiguration1 != null) && (interfaceConfiguration2 != null)) {

            // Lists are ordered by ifIndex but matched by vlanIndex below, so the order decides
            // which entry findFirst returns when a vlanIndex appears twice. For example, entries
            // with ifIndex 7 and 3 for VLAN 10 yield the one with ifIndex 3.
            final List<Vlan> vlanAll1 = interfaceConfiguration1.getVlanAll().stream().sorted((v1, v2) -> Integer.compare(v1.getIfIndex(), v2.getIfIndex())).collect(Collectors.toList());
            final List<Vlan> vlanAll2 = interfaceConfiguration2.getVlanAll().stream().sorted((v1, v2) -> Integer.compare(v1.getIfIndex(), v2.getIfIndex())).collect(Collectors.toList());

            // Taking the union of VLAN indexes from both sides means a VLAN present on only one
            // side is reported as missing from the other.
            final Set<Integer> allVlanIndexes = new HashSet<>();
            allVlanIndexes.addAll(vlanAll1.stream().map(v -> v.getVlanIndex()).collect(Collectors.toList()));
            allVlanIndexes.addAll(vlanAll2.stream().map(v -> v.getVlanIndex()).collect(Collectors.toList()));

            final List<String> vlanIssues = new ArrayList<>();
            for (final Integer vlanIndex : allVlanIndexes) {
               final Optional<Vlan> foundVlan1 = vlanAll1.stream().filter(m -> vlanIndex.equals(m.getVlanIndex())).findFirst();
               final Optional<Vlan> foundVlan2 = vlanAll2.stream().filter(m -> vlanIndex.equals(m.getVlanIndex())).findFirst();

               final Vlan vlan1 = foundVlan1.isPresent() ? foundVlan1.get() : null;
               final Vlan vlan2 = foundVlan2.isPresent() ? foundVlan2.get() : null;

               if (vlan1 == null) {
                  vlanIssues.add("    [Legacy] No VLAN: " + vlanIndex);
                  continue;
               } else if (vlan2 == null) {
                  vlanIssues.add("    [NetFerret] No VLAN: " + vlanIndex);
                  continue;
               }

               // Vlan is registered as a value object, so the two VLANs are compared property by
               // property with no identity.
               diff = javers.compare(vlan1, vlan2);
               changeList = diff.getChanges();
               textChanges = javers.processChangeList(changeList, new SimpleTextChangeLog());
               // Only non-empty change texts are kept, so a VLAN with no differences adds nothing
               // to the issue list.
               if (!textChanges.isEmpty()) {
                  vlanIssues.add(textChanges);
               }
            }

            // When a device has no VLAN findings it gets a single summary line instead of a block,
            // and the loop moves on to the next address.
            if (vlanIssues.isEmpty()) {
               LOGGER.error("\n  No VLAN issues for " + ipAddress.format());
               continue;
            }

            // The header is inserted first so that the whole block, joined by newlines, goes out
            // as one log entry.
            vlanIssues.add(0, "\n  VLAN Changes for ip " + ipAddress.format());
            LOGGER.error(String.join("\n", vlanIssues));
         }
      }

      final long endTimeMillis = System.currentTimeMillis();
      final long durationMillis = endTimeMillis - startTimeMillis;

      LOGGER.error("Time (ms) spent comparing: " + durationMillis);
   }

   /**
    * Builds a new result that keeps the failed addresses and the completion flag, with devices
    * ordered by DeviceSerial's compareTo. Every device must have device info with a serial, or the
    * sort throws a NullPointerException.
    */
   private DiscoveryManagerResult createSortedResult(final DiscoveryManagerResult result) {
      final List<DeviceModel> discoveredDevices = result.getDiscoveredDevices()
            .stream()
            .sorted((o1, o2) -> o1.getDeviceInfoModel()
                  .getDeviceInfo()
                  .getSerial()
                  .compareTo(o2.getDeviceInfoModel().getDeviceInfo().getSerial()))
            .collect(Collectors.toList());

      // sort interfaces
      for (final DeviceModel deviceModel : discoveredDevices) {
         // withInterfaceNodes produces a settings model whose nodes are ordered by ifIndex, and
         // that model is set back on the device. This way both sides present their nodes to the
         // list comparison in the same order.
         deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel()
               .withInterfaceNodes(deviceModel.getDeviceSettingsModel()
                     .getInterfaceNodes()
                     .stream()
                     .sorted((v1, v2) -> Integer.compare(v1.getIfIndex(), v2.getIfIndex()))
                     .collect(Collectors.toList())));
         final List<ImmutableInterfaceNode> interfaceNodes = deviceModel.getDeviceSettingsModel().getInterfaceNodes();
         // For a device whose nodes have ifIndex 1, 2 and 5, this yields "1, 2, 5", which is
         // logged after the formatted address.
         final String ifIndices = String.join(", ", interfaceNodes.stream().map(n -> String.valueOf(n.getIfIndex())).collect(Collectors.toList()));
         LOGGER.warn(deviceModel.getIpAddress().format() + ": " + ifIndices);
      }

      return new DiscoveryManagerResult(discoveredDevices, result.getFailedIpAddresses(), result.isCompleted());
   }

   /**
    * Entities are matched across the two object graphs by their named id property, and value
    * objects are matched by their content. Every ignored property is left out of each diff. Lists
    * are compared with the Levenshtein distance algorithm, which depends on element order, and
    * this is why the lists are sorted beforehand.
    */
   private Javers createJaversComparator() {
      final Javers javers = JaversBuilder.javers()
            .withListCompareAlgorithm(ListCompareAlgorithm.LEVENSHTEIN_DISTANCE)
            .registerEntity(EntityDefinitionBuilder.entityDefinition(Ipv4Address.class).withTypeName("Ipv4Address").withIdPropertyName("value").build())
            .registerEntity(EntityDefinitionBuilder.entityDefinition(DeviceSerial.class).withTypeName("DeviceSerial").withIdPropertyName("serialString").build())
            .registerEntity(EntityDefinitionBuilder.entityDefinition(DeviceInfo.class).withTypeName("DeviceInfo").withIdPropertyName("serial").build())
            .registerEntity(EntityDefinitionBuilder.entityDefinition(ImmutableInterfaceNode.class).withTypeName("ImmutableInterfaceNode").withIdPropertyName("ifIndex").withIgnoredProperties("output").build())
            .registerValueObject(ValueObjectDefinitionBuilder.valueObjectDefinition(VendorProduct.class).withTypeName("VendorProduct").build())
            .registerEntity(EntityDefinitionBuilder.entityDefinition(VlanInterfaceInfo.class).withTypeName("VlanInterfaceInfo").withIdPropertyName("vlanIndex").withIgnoredProperties("type", "state").build())
            .registerValueObject(ValueObjectDefinitionBuilder.valueObjectDefinition(Vlan.class).withTypeName("Vlan").build())
            .registerEntity(EntityDefinitionBuilder.entityDefinition(DeviceModel.class).withTypeName("DeviceModel").withIdPropertyName("ipAddress").withIgnoredProperties("deviceModelId", "errorMessage", "deviceProperties", "connectionInfo").build())
            .registerValueObject(ValueObjectDefinitionBuilder.valueObjectDefinition(DeviceSettingsModel.class).withTypeName("DeviceSettingsModel").withIgnoredProperties("interfaceConfiguration", "deviceSettings").build())
            .build();

      return javers;
   }

}
