package com.melritix.lanet.commons.core.deviceconfig.model;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

// Each mutator returns a new model rather than changing this one.
public class ConfigModel implements Serializable {

  /**
   * A new instance is made for every added route map entry. It is the key shared by
   * routeMapEntryIdNameMap and routeMapEntryMap.
   */
  private static class RouteMapEntryId extends Id {
  }

  private final ImmutableMap<String, Acl> aclMap;
  private final ImmutableMap<String, ImmutableList<AclCommand>> aclCommandsMap;

  private final ImmutableMap<Integer, RmonAlarm> rmonAlarmMap;
  private final ImmutableMap<Integer, RmonEvent> rmonEventMap;

  private final ImmutableMap<String, Interface> interfaceMap;
  private final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;

  private final boolean isMediatraceResponder;
  private final MediatraceInitiator mediatraceInitiator;

  // Route map entry objects
  private final ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap;
  /**
   * These three maps must change together. The name and sequence pair maps to an id and back, and
   * the id maps to the entry. addRouteMapEntry and removeRouteMapEntry always update all three.
   */
  private final ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap;
  private final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap;
  // Route map match and set objects
  private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;
  /**
   * Matches and sets are keyed by the name and sequence pair, not by RouteMapEntryId.
   */
  private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;
  // VRF objects
  private final ImmutableMap<String, Vrf> vrfMap;
  private final ImmutableMap<String, String> vrfAssociationMap;

  /**
   * The aclId must name an acl in aclMap, but that acl may have no commands yet. ruleIndex is a
   * position in the acl's command list, not a rule number.
   */
  public ConfigModel removeAclCommand(String aclId, int ruleIndex)
      throws NoSuchObjectException, IndexOutOfBoundsException {

    if (aclId == null) {
      throw new IllegalArgumentException("aclId is null");
    }
    if (!aclMap.containsKey(aclId)) {
      throw new NoSuchObjectException("no such acl: " + aclId);
    }

    ImmutableList<AclCommand> commands = aclCommandsMap.get(aclId);
    // An acl with no commands is treated as an empty list, so any ruleIndex is then outside it.
    if (commands == null) {
      commands = CollectionUtils.emptyImmutableList();
    }

    commands = CollectionUtils.immutableRemove(commands, ruleIndex);
    ImmutableMap<String, ImmutableList<AclCommand>> aclCommandsMap;

    // Removing the last command drops the key rather than storing an empty list, so a key here
    // always means at least one command.
    if (commands.isEmpty()) {
      // There are no entries left, remove this map entry.
      aclCommandsMap = CollectionUtils.immutableRemove(this.aclCommandsMap, aclId);
    } else {
      aclCommandsMap = CollectionUtils.immutablePut(this.aclCommandsMap, aclId, commands);
    }

    return replaceAclCommandsMap(aclCommandsMap);
  }

  /**
   * A new list is built on each call. It is empty when no acl has the type.
   */
  public List<Acl> getAclForType(Acl.Type type) {
    List<Acl> aclList = new ArrayList<>();
    for (Acl acl : getAcls()) {
      if (acl.getType().equals(type)) {
        aclList.add(acl);
      }
    }
    return aclList;
  }

  public List<RmonAlarm> getRmonAlarms() {
    return CollectionUtils.toImmutableList(rmonAlarmMap.values());
  }

  public boolean hasRmonAlarm(int alarmId) {
    return rmonAlarmMap.containsKey(alarmId);
  }

  public ConfigModel addRmonAlarm(RmonAlarm rmonAlarm) throws IllegalModelException {
    if (rmonAlarm == null) {
      throw new IllegalArgumentException("rmonAlarm is null");
    }

    int id = rmonAlarm.getId();
    // The id comes from the alarm itself. An existing id is rejected, never replaced.
    if (rmonAlarmMap.containsKey(id)) {
      throw new IllegalModelException("duplicate rmon alarm id: " + id);
    }

    ImmutableMap<Integer, RmonAlarm> rmonAlarmMap = CollectionUtils.immutablePut(
        this.rmonAlarmMap,
        id,
        rmonAlarm
    );

    return replaceRmonAlarmMap(rmonAlarmMap);
  }

  public ConfigModel removeRmonAlarm(int alarmId) throws NoSuchObjectException {
    if (!rmonAlarmMap.containsKey(alarmId)) {
      throw new NoSuchObjectException("no rmon alarm with id: " + alarmId);
    }

    ImmutableMap<Integer, RmonAlarm> rmonAlarmMap = CollectionUtils.immutableRemove(
        this.rmonAlarmMap,
        alarmId
    );

    return replaceRmonAlarmMap(rmonAlarmMap);
  }

  public List<RmonEvent> getRmonEvents() {
    return CollectionUtils.toImmutableList(rmonEventMap.values());
  }

  public boolean hasRmonEvent(int eventId) {
    return rmonEventMap.containsKey(eventId);
  }

  public ConfigModel addRmonEvent(RmonEvent rmonEvent) throws IllegalModelException {
    if (rmonEvent == null) {
      throw new IllegalArgumentException("rmonEvent is null");
    }

    int id = rmonEvent.getId();
    // The id comes from the event itself. An existing id is rejected, never replaced.
    if (rmonEventMap.containsKey(id)) {
      throw new IllegalModelException("duplicate rmon event id: " + id);
    }

    ImmutableMap<Integer, RmonEvent> rmonEventMap =
        CollectionUtils.immutablePut(this.rmonEventMap, id, rmonEvent);

    return replaceRmonEventMap(rmonEventMap);
  }

  public ConfigModel removeRmonEvent(int eventId) throws NoSuchObjectException {
    if (!rmonEventMap.containsKey(eventId)) {
      throw new NoSuchObjectException("no rmon event with id: " + eventId);
    }

    ImmutableMap<Integer, RmonEvent> rmonEventMap =
        CollectionUtils.immutableRemove(this.rmonEventMap, eventId);

    return replaceRmonEventMap(rmonEventMap);
  }

  public List<String> getRouteMapNames() {
    ImmutableListBuilder<String> routeMapNames = new ImmutableListBuilder<>();
    for (ImmutablePair<String, Integer> key : routeMapEntryNameIdMap.keySet()) {
      String name = key.getFirst();
      // Each name appears once, in the order its first entry key is met.
      if (!routeMapNames.contains(name)) {
        routeMapNames.add(name);
      }
    }
    return routeMapNames.freeze();
  }

  public List<RouteMapEntry> getRouteMapEntries() {
    return CollectionUtils.toImmutableList(routeMapEntryMap.values());
  }

  public List<ImmutablePair<String, Integer>> getRouteMapEntryIds() {
    // Returns the name and sequence pairs, never RouteMapEntryId values.
    return CollectionUtils.toImmutableList(routeMapEntryNameIdMap.keySet());
  }

  public RouteMapEntry getRouteMapEntry(ImmutablePair<String, Integer> routeMapEntryId) {

    if (routeMapEntryId == null) {
      throw new IllegalArgumentException("routeMapEntryId is null");
    }

    // NoSuchObjectException is passed on when no entry has the route map name.
    return getRouteMapEntry(
        routeMapEntryId.getFirst(),
        routeMapEntryId.getSecond()
    );
  }

  public RouteMapEntry getRouteMapEntry(String routeMapName, int sequenceNumber)
      throws NoSuchObjectException {

    if (routeMapName == null) {
      throw new IllegalArgumentException("routeMapName is null");
    }

// TODO Maybe we can improve search using routeMapEntryNameIdMap & routeMapEntryMap
    TreeMap<Integer, RouteMapEntry> entries = getRouteMapEntries(routeMapName);
    // Returns null when the route map exists but has no entry with this sequence. It throws
    // NoSuchObjectException only when no entry has the name at all.
    return entries.get(sequenceNumber);

  }

  /**
   * A TreeMap keeps the entries in ascending sequence order. Entries stored with sequences 20 then
   * 10 come back keyed 10, 20. A new map is built and every entry is scanned on each call.
   */
  public TreeMap<Integer, RouteMapEntry> getRouteMapEntries(String routeMapName)
      throws NoSuchObjectException {

    if (routeMapName == null) {
      throw new IllegalArgumentException("routeMapName is null");
    }

    if (!hasRouteMap(routeMapName)) {
      throw new NoSuchObjectException("no such route map");
    }

    TreeMap<Integer, RouteMapEntry> entries = new TreeMap<>();

    for (RouteMapEntry entry : routeMapEntryMap.values()) {
      if (entry.getRouteMapName().equals(routeMapName)) {
        entries.put(entry.getSequence(), entry);
      }
    }

    return entries;

  }

  // FIXME Rename hasRouteMapForName
  public boolean hasRouteMap(String routeMapName) {

    if (routeMapName == null) {
      throw new IllegalArgumentException("routeMapName is null");
    }

    // A route map exists only while at least one entry carries its name. No separate route map
    // object is kept.
    for (RouteMapEntry entry : routeMapEntryMap.values()) {
      if (entry.getRouteMapName().equals(routeMapName)) {
        return true;
      }
    }

    return false;

  }

  public boolean hasRouteMapEntry(String routeMapName, int sequence) {

    if (routeMapName == null) {
      throw new IllegalArgumentException("routeMapName is null");
    }

    // A direct key lookup, unlike hasRouteMap, which scans every entry.
    return routeMapEntryNameIdMap.containsKey(new ImmutablePair<>(routeMapName, sequence));

  }

  public ConfigModel addRouteMapEntry(RouteMapEntry entry) throws IllegalModelException {

    if (entry == null) {
      throw new IllegalArgumentException("entry is null");
    }

    ImmutablePair<String, Integer> id =
        new ImmutablePair<>(entry.getRouteMapName(), entry.getSequence());

    if (routeMapEntryNameIdMap.containsKey(id)) {
      throw new IllegalModelException("duplicate route map entry: " + id);
    }

    // The duplicate check runs before an id is made. A removed and re-added entry gets a different
    // RouteMapEntryId.
    RouteMapEntryId routeMapEntryId = new RouteMapEntryId();
    ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap =
        CollectionUtils.immutablePut(this.routeMapEntryNameIdMap, id, routeMapEntryId);
    ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap =
        CollectionUtils.immutablePut(this.routeMapEntryIdNameMap, routeMapEntryId, id);
    ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap =
        CollectionUtils.immutablePut(this.routeMapEntryMap, routeMapEntryId, entry);

    return replaceRouteMapEntryMap(routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap);

  }

  // FIXME Rename removeRouteMapEntryForName
  public ConfigModel removeRouteMapEntry(String name, int sequence)
      throws NoSuchObjectException, IllegalModelException {

    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }

    ImmutablePair<String, Integer> id = new ImmutablePair<>(name, sequence);

    // Existence is checked first, so the id lookup below has an id to find.
    if (!hasRouteMapEntry(name, sequence)) {
      throw new NoSuchObjectException("route map entry does not exist");
    }

    RouteMapEntryId routeMapEntryId = getRouteMapEntryId(id);

    // Matches and sets must be removed before their entry, so none is ever left under a pair that
    // has no entry.
    if (routeMapMatchMap.containsKey(id)) {
      throw new IllegalModelException("can't remove route map entry with matches still attached");
    }

    if (routeMapSetMap.containsKey(id)) {
      throw new IllegalModelException("can't remove route map entry with sets still attached");
    }

    ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap =
        CollectionUtils.immutableRemove(this.routeMapEntryNameIdMap, id);
    ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap =
        CollectionUtils.immutableRemove(this.routeMapEntryIdNameMap, routeMapEntryId);
    ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap =
        CollectionUtils.immutableRemove(this.routeMapEntryMap, routeMapEntryId);

    return replaceRouteMapEntryMap(routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap);

  }

  public ConfigModel replaceRouteMapEntry(RouteMapEntry routeMapEntry)
      throws NoSuchObjectException {

    if (routeMapEntry == null) {
      throw new IllegalArgumentException("routeMapEntry is null");
    }

    ImmutablePair<String, Integer> id =
        new ImmutablePair<>(routeMapEntry.getRouteMapName(), routeMapEntry.getSequence());

    // The entry's own name and sequence pick which entry is replaced. A changed name or sequence
    // targets another entry and cannot rename this one.
    ConfigModel.RouteMapEntryId routeMapEntryId = getRouteMapEntryId(id);

    ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap =
        CollectionUtils.immutablePut(this.routeMapEntryMap, routeMapEntryId, routeMapEntry);

    // The two id maps pass through unchanged, because the entry keeps its existing
    // RouteMapEntryId.
    return replaceRouteMapEntryMap(routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap);

  }

  public ConfigModel copyRouteMap(String srcName, String dstName)
      throws IllegalModelException, NoSuchObjectException {

    if (srcName == null) {
      throw new IllegalArgumentException("sourceName is null");
    }
    if (dstName == null) {
      throw new IllegalArgumentException("destinationName is null");
    }

    if (!hasRouteMap(srcName)) {
      throw new NoSuchObjectException("no such route-map: " + srcName);
    }
    // If srcName equals dstName, this check rejects the copy.
    if (hasRouteMap(dstName)) {
      throw new IllegalModelException("destination route map already exists");
    }

    ConfigModel model = this;
    // The entries are read from this model. The copies only add entries under dstName, so the
    // source entries do not change during the loop.
    Map<Integer, RouteMapEntry> entries = getRouteMapEntries(srcName);
    for (Map.Entry<Integer, RouteMapEntry> entry : entries.entrySet()) {
      // Each copy builds on the previous result. Passing this instead of model would keep only the
      // last copy. Sequence numbers are kept as they are.
      model = model.copyRouteMapEntry(srcName, entry.getKey(), dstName, entry.getKey());
    }

    return model;
  }

  public ConfigModel copyRouteMapEntry(
      String srcName,
      Integer srcSequence,
      String dstName,
      Integer dstSequence)
      throws IllegalModelException, NoSuchObjectException {

    if (srcName == null) {
      throw new IllegalArgumentException("sourceName is null");
    }
    if (srcSequence == null) {
      throw new IllegalArgumentException("source sequence is null");
    }
    if (dstName == null) {
      throw new IllegalArgumentException("destinationName is null");
    }
    if (dstSequence == null) {
      throw new IllegalArgumentException("destination sequence is null");
    }

    if (!hasRouteMapEntry(srcName, srcSequence)) {
      throw new NoSuchObjectException("no such route-map entry: " + srcName + "," + srcSequence);
    }
    if (hasRouteMapEntry(dstName, dstSequence)) {
      throw new IllegalModelException("destination route map entry already exists");
    }

    RouteMapEntry oldEntry = getRouteMapEntry(srcName, srcSequence);
    // Both setters are used for their return value, and oldEntry is still read below for its
    // matches and sets.
    RouteMapEntry newEntry = oldEntry.setSequence(dstSequence);
    newEntry = newEntry.setRouteMapName(dstName);
    // The entry is added first, and its matches and sets are then added under the destination name
    // and sequence.
    ConfigModel model = addRouteMapEntry(newEntry);

    for (RouteMapMatch match : getRouteMapMatches(oldEntry)) {
      model = model.addRouteMapMatch(dstName, dstSequence, match);
    }

    for (RouteMapSet set : getRouteMapSets(oldEntry)) {
      model = model.addRouteMapSet(dstName, dstSequence, set);
    }

    return model;
  }

  public ConfigModel addVrf(Vrf vrf) throws IllegalModelException {
    if (vrf == null) {
      throw new IllegalArgumentException("entry is null");
    }
    // The vrf name is the key, so a second vrf with the same name is rejected rather than
    // replacing the first.
    if (vrfMap.containsKey(vrf.getName())) {
      throw new IllegalModelException("duplicate vrf: " + vrf.getName());
    }
    ImmutableMap<String, Vrf> vrfMap =
        CollectionUtils.immutablePut(this.vrfMap, vrf.getName(), vrf);

    return replaceVrfMap(vrfMap);
  }

  public ConfigModel addVrfAssociation(String interfaceName,
                                       String vrfName)
      throws NoSuchObjectException, IllegalModelException {

    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }

    if (vrfName == null) {
      throw new IllegalArgumentException("vrfName is null");
    }

    // FIXME We could also have 'Vlan1' case insensitive or given interface
    if (!interfaceName.equalsIgnoreCase("Other")
        && !interfaceName.equalsIgnoreCase("local")
        && !hasInterface(interfaceName)) {
      throw new NoSuchObjectException("interface with that name does not exist");
    }

    // An interface holds at most one vrf. An existing association is rejected, not overwritten.
    if (vrfAssociationMap.containsKey(interfaceName)) {
      throw new IllegalModelException("interface already has vrf applied");
    }

    ImmutableMap<String, String> vrfAssociationMap =
        CollectionUtils.immutablePut(this.vrfAssociationMap, interfaceName, vrfName);

    return replaceVrfAssociationMap(vrfAssociationMap);
  }

  public Vrf getVrf(String vrfName) throws NoSuchObjectException {
    if (vrfName == null) {
      throw new IllegalArgumentException("vrfName is null");
    }

    Vrf vrf = vrfMap.get(vrfName);
    if (vrf == null) {
      throw new NoSuchObjectException("no such vrf: " + vrfName);
    }
    return vrf;
  }

  public List<Vrf> getVrfs() {
    return CollectionUtils.toImmutableList(vrfMap.values());
  }


  public Map<String, String> getVrfAssociations() {
    // Returns the model's own immutable map, keyed by interface name with vrf names as values.
    return vrfAssociationMap;
  }


  public List<String> getVrfAssociations(String vrfName) {
    if (vrfName == null) {
      throw new IllegalArgumentException("vrfName is null");
    }

    // NoSuchObjectException is thrown here without a throws clause. A known vrf with no interfaces
    // gives an empty list.
    if (!hasVrf(vrfName)) {
      throw new NoSuchObjectException("vrf does not exist");
    }

    ImmutableListBuilder<String> interfaces = new ImmutableListBuilder<>();
    for (Map.Entry<String, String> entry : vrfAssociationMap.entrySet()) {
      if (entry.getValue().equals(vrfName)) {
        interfaces.add(entry.getKey());
      }
    }
    return interfaces.freeze();
  }

  public List<String> getVrfInterfaces() {
    return CollectionUtils.toImmutableList(vrfAssociationMap.keySet());
  }

  public boolean hasVrf(String vrfName) {
    if (vrfName == null) {
      throw new IllegalArgumentException("name is null");
    }
    return vrfMap.containsKey(vrfName);
  }


  public boolean hasVrfAssocciated(String interfaceName) {
    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }
    //FIXME We could also have 'Vlan1' case insensitive or given interface
    if (!interfaceName.equalsIgnoreCase("Other")
        && !interfaceName.equalsIgnoreCase("local")
        && !hasInterface(interfaceName)) {
      throw new NoSuchObjectException("interface does not exist");
    }

    return vrfAssociationMap.containsKey(interfaceName);
  }

  public boolean hasVrfForInterface(String interfaceName, String vrfName) {

    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }
    if (vrfName == null) {
      throw new IllegalArgumentException("vrfName is null");
    }

    //FIXME We could also have 'Vlan1' case insensitive or given interface
    if (!interfaceName.equalsIgnoreCase("Other")
        && !interfaceName.equalsIgnoreCase("local")
        && !hasInterface(interfaceName)) {
      throw new NoSuchObjectException("interface does not exist");
    }

    if (!hasVrf(vrfName)) {
      throw new NoSuchObjectException("vrf does not exist");
    }

    String associatedMap = vrfAssociationMap.get(interfaceName);

    // False when the interface has no vrf at all.
    return associatedMap != null && associatedMap.equals(vrfName);
  }


  public String getVrfForInterface(String interfaceName) {

    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }

    // Unlike the checks above, no interface or vrf existence is checked here. Returns null when
    // the interface has no vrf.
    return vrfAssociationMap.get(interfaceName);

  }

  public ConfigModel replaceVrf(Vrf vrf) throws NoSuchObjectException {
    if (vrf == null) {
      throw new IllegalArgumentException("vrf is null");
    }
    // The name is the key, so a replacement cannot rename a vrf, and only an existing vrf can be
    // replaced.
    Vrf oldVrf = vrfMap.get(vrf.getName());
    if (oldVrf == null) {
      throw new NoSuchObjectException("no such vrf: " + vrf.getName());
    }

    ImmutableMap<String, Vrf> vrfMap =
        CollectionUtils.immutablePut(this.vrfMap, vrf.getName(), vrf);

    return replaceVrfMap(vrfMap);
  }

  public boolean hasNetFlowExportDestination(Ipv4Address address, int port) {
    ImmutablePair<Ipv4Address, Integer> pair = new ImmutablePair<>(address, port);
    return netFlowExportDestinations.contains(pair);
  }

  public List<ImmutablePair<Ipv4Address, Integer>> getNetFlowExportDestinations() {
    return netFlowExportDestinations;
  }

  public ConfigModel addNetFlowExportDestination(Ipv4Address address, int port)
      throws IllegalModelException {

    if (address == null) {
      throw new IllegalArgumentException("address is null");
    }

    ImmutablePair<Ipv4Address, Integer> pair = new ImmutablePair<>(address, port);
    // Duplicates are rejected, so the list holds each destination once, in the order added.
    if (netFlowExportDestinations.contains(pair)) {
      throw new IllegalModelException("NetFlow desination already exists");
    }

    ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations =
        CollectionUtils.immutableAdd(this.netFlowExportDestinations, pair);

    return replaceNetFlowExportDestinations(netFlowExportDestinations);
  }

  public Map<String, Interface> getInterfaceMap() {
    return interfaceMap;
  }

  public ConfigModel removeNetFlowExportDestination(Ipv4Address address, int port)
      throws NoSuchObjectException {

    if (address == null) {
      throw new IllegalArgumentException("address is null");
    }

    ImmutablePair<Ipv4Address, Integer> pair = new ImmutablePair<>(address, port);
    if (!netFlowExportDestinations.contains(pair)) {
      throw new NoSuchObjectException("export destination does not exist");
    }

    ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations =
        CollectionUtils.immutableRemove(this.netFlowExportDestinations, pair);

    return replaceNetFlowExportDestinations(netFlowExportDestinations);
  }

  public MediatraceInitiator getMediatraceInitiator() {
    return mediatraceInitiator;
  }

  public ConfigModel setMediatraceInitiator(MediatraceInitiator mediatraceInitiator) {
    if (mediatraceInitiator == null) {
      throw new IllegalArgumentException("mediatraceInitiator is null");
    }

    // Returns this unchanged when the value is equal, so callers may get back the same instance.
    // Null is rejected, so this method cannot clear an initiator.
    if (Objects.equals(this.mediatraceInitiator, mediatraceInitiator)) {
      return this;
    }

    return replaceMediatraceInitiator(mediatraceInitiator);
  }

  public boolean isMediatraceResponder() {
    return isMediatraceResponder;
  }

  public ConfigModel setIsMediatraceResponder(boolean isMediatraceResponder) {

    // No new model is built when the flag already has this value.
    if (this.isMediatraceResponder == isMediatraceResponder) {
      return this;
    }

    return replaceMediatraceResponder(isMediatraceResponder);
  }
}
