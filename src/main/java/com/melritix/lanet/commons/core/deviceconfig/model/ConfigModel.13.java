package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable model of a device configuration. All maps are final. Every add, replace and remove
 * method builds a new map and returns the ConfigModel produced by a replace...Map call, so this
 * instance never changes and a caller that ignores the return value loses the change.
 * pppMultilinkMap, frameRelayMap and routeMapInstanceMap are keyed by interface name; the other
 * maps are keyed by the entity's own name.
 */
public class ConfigModel implements Serializable {

  private final ImmutableMap<String,PppMultilink> pppMultilinkMap;
  private final ImmutableMap<String,FrameRelayMapClass> frameRelayMapClassMap;
  private final ImmutableMap<String,Interface> interfaceMap;
  private final ImmutableSet<InterfaceRelation> interfaceRelationSet;
  private final ImmutableMap<String,FrameRelay> frameRelayMap;
  /**
   * Keyed by interface name, including the pseudo names "local" and "Other", which need no entry
   * in interfaceMap; the value is the name of the applied route map.
   */
  private final ImmutableMap<String,String> routeMapInstanceMap;
  private final ImmutableMap<String,FlowExporter> flowExportersMap;

	private final ImmutableMap<String, FlowRecordConfig> flowRecordConfigsMap;
  private final ImmutableMap<String, FlowMonitor> flowMonitorsMap;

  public boolean hasRouteMapForInterface(String interfaceName, String routeMapName) {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    if (routeMapName == null)
      throw new IllegalArgumentException("routeMapName is null");
    // "local" and "Other" pass case-insensitively, but the lookup below uses the name exactly as
    // given, so "LOCAL" and "local" are separate keys. Returns false, not an exception, when the
    // interface has no route map applied.
    if (!interfaceName.equalsIgnoreCase("local") && !interfaceName.equalsIgnoreCase("Other") && !hasInterface(interfaceName))
      throw new NoSuchObjectException("interface does not exist");
    String appliedMap = routeMapInstanceMap.get(interfaceName);
    return appliedMap != null && appliedMap.equals(routeMapName);
  }

  public boolean isRouteMapUsed(String routeMapName) {
    if (routeMapName == null)
      throw new IllegalArgumentException("routeMapName is null");
    // The route map must exist; otherwise NoSuchObjectException is thrown instead of returning
    // false.
    if (!hasRouteMap(routeMapName))
      throw new NoSuchObjectException("route map does not exist");
    // containsValue scans every applied instance, so the cost grows with the number of interfaces
    // that have a route map.
    return routeMapInstanceMap.containsValue(routeMapName);
  }

  public String getRouteMapNameForInterface(String interfaceName) {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    if (!interfaceName.equalsIgnoreCase("local") && !interfaceName.equalsIgnoreCase("Other") && !hasInterface(interfaceName))
      throw new NoSuchObjectException("interface does not exist");
    // Returns null, not an exception, when a known interface or pseudo interface has no route map
    // applied.
    return routeMapInstanceMap.get(interfaceName);
  }

  /**
   * Besides the interfaces of this model, the pseudo interfaces "local" and "Other" are accepted.
   */
  public ConfigModel addRouteMapInstance(String interfaceName, String routeMapName)
      throws NoSuchObjectException,
      IllegalModelException {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    if (routeMapName == null)
      throw new IllegalArgumentException("routeMapName is null");
    if (!interfaceName.equalsIgnoreCase("local") && !interfaceName.equalsIgnoreCase("Other") && !hasInterface(interfaceName))
      throw new NoSuchObjectException("interface with that name does not exist");
    // Each interface holds at most one route map. To change it, call removeRouteMapInstance first
    // and then add the new one.
    if (routeMapInstanceMap.containsKey(interfaceName))
      throw new IllegalModelException("interface already has route map applied");
    // The local variable shadows the field; this.routeMapInstanceMap stays untouched and only the
    // returned model carries the new entry.
    ImmutableMap<String,String> routeMapInstanceMap =
        CollectionUtils.immutablePut(this.routeMapInstanceMap, interfaceName, routeMapName);
    return replaceRouteMapInstanceMap(routeMapInstanceMap);
  }

  /**
   * Besides the interfaces of this model, the pseudo interfaces "local" and "Other" are accepted.
   */
  public ConfigModel removeRouteMapInstance(String interfaceName)
      throws NoSuchObjectException,
      IllegalModelException {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    if (!interfaceName.equalsIgnoreCase("local") && !interfaceName.equalsIgnoreCase("Other") && !hasInterface(interfaceName))
      throw new NoSuchObjectException("interface with that name does not exist");
    // Removing from an interface without a route map is a model error, not a no-op.
    if (!routeMapInstanceMap.containsKey(interfaceName))
      throw new IllegalModelException("interface does not have route map applied");
    ImmutableMap<String,String> routeMapInstanceMap =
        CollectionUtils.immutableRemove(this.routeMapInstanceMap, interfaceName);
    return replaceRouteMapInstanceMap(routeMapInstanceMap);
  }

  /**
   * @return a list of frame-relay-map-class name objects
   */
  public List<String> getFrameRelayMapClassNames() {
    return CollectionUtils.toImmutableList(frameRelayMapClassMap.keySet());
  }

  /**
   * @return a list of frame-relay-map-class objects
   */
  public List<FrameRelayMapClass> getFrameRelayMapClasses() {
    return CollectionUtils.toImmutableList(frameRelayMapClassMap.values());
  }

  public boolean hasFrameRelayMapClass(String name) {
    if (name == null)
      throw new IllegalArgumentException("name is null");
    return frameRelayMapClassMap.containsKey(name);
  }

  /**
   * @return a frame-relay-map-class object
   */
  public FrameRelayMapClass getFrameRelayMapClass(String mapClassName) throws NoSuchObjectException {
    if (mapClassName == null)
      throw new IllegalArgumentException("mapClassName is null");
    // A missing entry surfaces as NoSuchObjectException, never as a null return.
    FrameRelayMapClass mapClass = frameRelayMapClassMap.get(mapClassName);
    if (mapClass == null)
      throw new NoSuchObjectException("no frame relay map class with name: "+mapClassName);
    return mapClass;
  }

  /**
   * adds the frame-relay-map-class object to this model
   * @param mapClass frame-relay-map-class object
   */
  public ConfigModel addFrameRelayMapClass(FrameRelayMapClass mapClass) throws IllegalModelException {
    if (mapClass == null)
      throw new IllegalArgumentException("mapClass is null");
    String name = mapClass.getName();
    // Names are unique; a second add with the same name fails instead of overwriting, which is
    // what replaceFrameRelayMapClass is for.
    if (frameRelayMapClassMap.containsKey(name))
      throw new IllegalModelException("duplicate frame relay map class: "+name);
    ImmutableMap<String,FrameRelayMapClass> frameRelayMapClassMap =
        CollectionUtils.immutablePut(this.frameRelayMapClassMap, name, mapClass);
    return replaceFrameRelayMapClassMap(frameRelayMapClassMap);
  }

  /**
   * replaces the frame-relay-map-class object in this model
   * @param mapClass frame-relay-map-class object
   */
  public ConfigModel replaceFrameRelayMapClass(FrameRelayMapClass mapClass) throws NoSuchObjectException {
    if (mapClass == null)
      throw new IllegalArgumentException("mapClass is null");
    String name = mapClass.getName();
    // Replace only overwrites an existing entry and never adds a new name.
    if (!frameRelayMapClassMap.containsKey(name))
      throw new NoSuchObjectException("no such frame relay map class: "+name);
    ImmutableMap<String,FrameRelayMapClass> frameRelayMapClassMap =
        CollectionUtils.immutablePut(this.frameRelayMapClassMap, name, mapClass);
    return replaceFrameRelayMapClassMap(frameRelayMapClassMap);
  }

  /**
   * removes the frame-relay-map-class object
   *
   * @param mapClassName the name of the frame-relay-map-class
   */
  public ConfigModel removeFrameRelayMapClass(String mapClassName) throws NoSuchObjectException, IllegalModelException {
    if (mapClassName == null)
      throw new IllegalArgumentException("mapClassName is null");
    if (!frameRelayMapClassMap.containsKey(mapClassName))
      throw new NoSuchObjectException("no such interface: " + mapClassName);
    // A map class cannot be removed while any frame relay still names it or a service policy uses
    // it; those must be removed or repointed first. Each removal scans every frame relay once.
    for (FrameRelay frameRelay : frameRelayMap.values())
      if (Objects.equals(frameRelay.getMapClassName(), mapClassName))
        throw new IllegalModelException("can't remove frame relay map class which has frame relays");
    if (hasServicePolicyForFrameRelayMapClass(mapClassName))
      throw new IllegalModelException("can't remove frame relay map class which has service policies");
    ImmutableMap<String,FrameRelayMapClass> frameRelayMapClassMap =
        CollectionUtils.immutableRemove(this.frameRelayMapClassMap, mapClassName);
    return replaceFrameRelayMapClassMap(frameRelayMapClassMap);
  }

  /**
   * @return a list of interface names using the frame relay map class
   */
  public List<String> getInterfaceNamesForFrameRelayMapClass(String mapClassName) {
    if (mapClassName == null)
      throw new IllegalArgumentException("mapClassName is null");
    ImmutableListBuilder<String> interfaceNames = new ImmutableListBuilder<String>();
    // frameRelayMap is keyed by interface name, so the keys collected are interface names. Frame
    // relays with no map class are skipped, and an unknown mapClassName is not an error: it yields
    // an empty list.
    for (Map.Entry<String,FrameRelay> entry : frameRelayMap.entrySet())
      if (entry.getValue().getMapClassName() != null && entry.getValue().getMapClassName().equals(mapClassName))
        interfaceNames.add(entry.getKey());
    return interfaceNames.freeze();
  }

  /**
   * @return a list of interface name objects
   */
  public List<String> getInterfaceNames() {
    return CollectionUtils.toImmutableList(interfaceMap.keySet());
  }

  /**
   * @return a list of flow exporter name objects
   */
  public List<String> getFlowExporterNames() {
    return CollectionUtils.toImmutableList(flowExportersMap.keySet());
  }

  /**
   * @param interfaceNames a collection of interface names
   * @return a list of interface name objects
   */
  public List<String> getInterfaceNames(Collection<String> interfaceNames) {
    // Only names present both in interfaceMap and in the given collection are returned; names not
    // in the model are dropped without an exception.
    return CollectionUtils.toImmutableList(
        CollectionUtils.orderedSetIntersection(
            interfaceMap.keySet(),
            interfaceNames));
  }

  /**
   * @return a list of interface objects
   */
  public List<Interface> getInterfaces() {
    return CollectionUtils.toImmutableList(interfaceMap.values());
  }

  /**
   * @return a list of interface model objects
   */
  public List<InterfaceModel> getInterfaceModels() {
    // Sized to the interface count, since exactly one model is built per interface.
    ImmutableListBuilder<InterfaceModel> models = new ImmutableListBuilder<InterfaceModel>(interfaceMap.size());
    for (Interface interfac : interfaceMap.values()) {
      String interfaceName = interfac.getName();
      // Both lookups return null for an interface without PPP multilink or frame relay, and
      // InterfaceModel receives those nulls as they are.
      PppMultilink pppMultilink = pppMultilinkMap.get(interfaceName);
      FrameRelay frameRelay = frameRelayMap.get(interfaceName);
      models.add(new InterfaceModel(interfac, pppMultilink, frameRelay));
    }
    return models.freeze();
  }

  /**
   * Throws on null rather than returning false, so callers check for null first, as the route map
   * methods do.
   */
  public boolean hasInterface(String name) {
    if (name == null)
      throw new IllegalArgumentException("name is null");
    return interfaceMap.containsKey(name);
  }

  /**
   * @return an interface object
   */
  public Interface getInterface(String interfaceName) throws NoSuchObjectException {
    if (interfaceName == null)
      throw new IllegalArgumentException("name is null");
    Interface interfac = interfaceMap.get(interfaceName);
    if (interfac == null)
      throw new NoSuchObjectException("no interface with name: "+interfaceName);
    return interfac;
  }

  public boolean hasFlowMonitor(String flowMonitorName) {
    ValidationUtils.checkNull(flowMonitorName, "flow monitor name can't be null!");
    return flowMonitorsMap.containsKey(flowMonitorName);
  }

  public FlowMonitor getFlowMonitor(String flowMonitorName) {
    // hasFlowMonitor also rejects a null name, so the lookup below never sees null. The second
    // lookup cannot miss because the map is immutable.
    if (!hasFlowMonitor(flowMonitorName)) {
      throw new NoSuchObjectException("no flow monitor with name: "+flowMonitorName);
    }

    return flowMonitorsMap.get(flowMonitorName);
  }

  public ImmutableList<FlowMonitor> getFlowMonitors() {
    return CollectionUtils.toImmutableList(flowMonitorsMap.values());
  }
  
  public ImmutableList<String> getFlowMonitorNames() {
    return CollectionUtils.toImmutableList(flowMonitorsMap.keySet());
  }

  public ConfigModel addFlowMonitor(FlowMonitor flowMonitor) {
    ValidationUtils.checkNull(flowMonitor, "flow monitor can't be null!");
    // The name is checked before it is used as the map key and in the duplicate message.
    ValidationUtils.checkNull(flowMonitor.getName(), "flow monitor name can't be null!");

    if (flowMonitorsMap.containsKey(flowMonitor.getName()))
      throw new IllegalModelException(String.format("duplicate flow monitor (%s)!", flowMonitor.getName()));

    return replaceFlowMonitorsMap(CollectionUtils.immutablePut(flowMonitorsMap, flowMonitor.getName(), flowMonitor));
  }

  public ConfigModel replaceFlowMonitor(FlowMonitor flowMonitor) {
    ValidationUtils.checkNull(flowMonitor, "flow monitor can't be null!");
    ValidationUtils.checkEmptyString(flowMonitor.getName());

    if (!flowMonitorsMap.containsKey(flowMonitor.getName()))
      throw new NoSuchObjectException(String.format("no flow monitor with name (%s)!", flowMonitor.getName()));

    return replaceFlowMonitorsMap(CollectionUtils.immutablePut(flowMonitorsMap, flowMonitor.getName(), flowMonitor));
  }

  public ConfigModel removeFlowMonitor(String flowMonitorName) {
    ValidationUtils.checkNull(flowMonitorName, "flowMonitorName can't be null!");
  
    if (!flowMonitorsMap.containsKey(flowMonitorName))
      throw new NoSuchObjectException("no flow monitor with name: " + flowMonitorName);
  
    return replaceFlowMonitorsMap(CollectionUtils.immutableRemove(flowMonitorsMap, flowMonitorName));
  }

  public boolean hasFlowRecordConfig(String flowRecordConfigName) {
    ValidationUtils.checkNull(flowRecordConfigName, "flow record config name can't be null!");
    return flowRecordConfigsMap.containsKey(flowRecordConfigName);
  }

  public FlowRecordConfig getFlowRecordConfig(String flowRecordConfigName) {
    if (!hasFlowRecordConfig(flowRecordConfigName))
      throw new NoSuchObjectException("no flow record with name: " + flowRecordConfigName);

    return flowRecordConfigsMap.get(flowRecordConfigName);
  }

  public ImmutableList<FlowRecordConfig> getFlowRecordConfigs() {
    return CollectionUtils.toImmutableList(flowRecordConfigsMap.values());
  }
  
  public ImmutableList<String> getFlowRecordConfigNames() {
    return CollectionUtils.toImmutableList(flowRecordConfigsMap.keySet());
  }

  public ConfigModel addFlowRecordConfig(FlowRecordConfig flowRecordConfig) {
    ValidationUtils.checkNull(flowRecordConfig, "flow record config can't be null!");
    // The name is checked before it is used as the map key and in the duplicate message.
    ValidationUtils.checkNull(flowRecordConfig.getName(), "flow record config name can't be null!");

    if (flowRecordConfigsMap.containsKey(flowRecordConfig.getName()))
      throw new IllegalModelException(String.format("duplicate flow record config (%s)!", flowRecordConfig.getName()));

    return replaceFlowRecordConfigsMap(CollectionUtils.immutablePut(flowRecordConfigsMap, flowRecordConfig.getName(), flowRecordConfig));
  }

  public ConfigModel removeFlowRecordConfig(String flowRecordConfigName) {
    ValidationUtils.checkNull(flowRecordConfigName, "flow record config name can't be null!");

    if (!flowRecordConfigsMap.containsKey(flowRecordConfigName))
      throw new NoSuchObjectException("no flow record config with name: " + flowRecordConfigName);

    return replaceFlowRecordConfigsMap(CollectionUtils.immutableRemove(flowRecordConfigsMap, flowRecordConfigName));
  }

  public ConfigModel replaceFlowRecordConfig(FlowRecordConfig flowRecordConfig) {
    ValidationUtils.checkNull(flowRecordConfig, "flow record config can't be null!");
    ValidationUtils.checkNull(flowRecordConfig.getName(), "flow record config name can't be null!");

      if (!flowRecordConfigsMap.containsKey(flowRecordConfig.getName()))
      throw new NoSuchObjectException("no flow record config with name: " + flowRecordConfig.getName());

    return replaceFlowRecordConfigsMap(CollectionUtils.immutablePut(flowRecordConfigsMap, flowRecordConfig.getName(), flowRecordConfig));
  }

  public boolean hasFlowExporter(String name) {
    ValidationUtils.checkNull(name, "flow exporter name can't be null!");
    return flowExportersMap.containsKey(name);
  }

  public ImmutableList<FlowExporter> getFlowExporters() {
    return CollectionUtils.toImmutableList(flowExportersMap.values());
  }

  public FlowExporter getFlowExporter(String flowExporterName) throws NoSuchObjectException {
    if (flowExporterName == null)
      throw new IllegalArgumentException("name is null");
    FlowExporter flowExporter = flowExportersMap.get(flowExporterName);
    if (flowExporter == null)
      throw new NoSuchObjectException("no flow exporter with name: "+flowExporterName);
    return flowExporter;
  }

  /**
   * adds the flow exporter object to this model
   * @param flowExporter flow exporter object
   */
  public ConfigModel addFlowExporter(FlowExporter flowExporter) throws IllegalModelException {
    if (flowExporter == null)
      throw new IllegalArgumentException("flowExporter is null");
    String name = flowExporter.getName();
    // A duplicate name fails here; overwriting an existing exporter goes through
    // replaceFlowExporter.
    if (flowExportersMap.containsKey(name))
      throw new IllegalModelException("duplicate flowExporter: "+name);
    ImmutableMap<String,FlowExporter> newFlowExportersMap =
      CollectionUtils.immutablePut(this.flowExportersMap, name, flowExporter);
    return replaceFlowExportersMap(newFlowExportersMap);
  }

  /**
   * removes the flow exporter object
   *
   * @param name the name of the flow exporter
   */
  public ConfigModel removeFlowExporter(String name) throws NoSuchObjectException, IllegalModelException {
    if (name == null)
      throw new IllegalArgumentException("name is null");
    if (!flowExportersMap.containsKey(name))
      throw new NoSuchObjectException("no such flow exporter: " + name);
    ImmutableMap<String,FlowExporter> newFlowExportersMap =
      CollectionUtils.immutableRemove(this.flowExportersMap, name);
    return replaceFlowExportersMap(newFlowExportersMap);
  }

  /**
   * replaces the flow exporter object in this model
   * @param flowExporter flow exporter object
   */
  public ConfigModel replaceFlowExporter(FlowExporter flowExporter) throws NoSuchObjectException {
    if (flowExporter == null)
      throw new IllegalArgumentException("flowExporter is null");
    String name = flowExporter.getName();
    if (!flowExportersMap.containsKey(name))
      throw new NoSuchObjectException("no such flowExporter: "+name);
    ImmutableMap<String,FlowExporter> newFlowExportersMap =
      CollectionUtils.immutablePut(this.flowExportersMap, name, flowExporter);
    return replaceFlowExportersMap(newFlowExportersMap);
  }

  /**
   * adds the interface object to this model
   *
   * @param interfac interface object
   */
  public ConfigModel addInterface(Interface interfac) throws IllegalModelException {
    if (interfac == null)
      throw new IllegalArgumentException("interfac is null");
    String name = interfac.getName();
    // A duplicate name fails here; overwriting an existing interface goes through
    // replaceInterface.
    if (this.interfaceMap.containsKey(name))
      throw new IllegalModelException("duplicate interface: "+name);
    ImmutableMap<String,Interface> interfaceMap =
        CollectionUtils.immutablePut(this.interfaceMap, name, interfac);
    return replaceInterfaceMap(interfaceMap);
  }

  /**
   * replaces the interface object in this model
   *
   * @param interfac interface object
   */
  public ConfigModel replaceInterface(Interface interfac) throws NoSuchObjectException {
    if (interfac == null)
      throw new IllegalArgumentException("interfac is null");
    String name = interfac.getName();
    if (!this.interfaceMap.containsKey(name))
      throw new NoSuchObjectException("no such interface: "+name);
    ImmutableMap<String,Interface> interfaceMap =
        CollectionUtils.immutablePut(this.interfaceMap, name, interfac);
    return replaceInterfaceMap(interfaceMap);
  }

  /**
   * removes the interface object
   *
   * @param name the name of the interface
   */
  public ConfigModel removeInterface(String name) throws NoSuchObjectException, IllegalModelException {
    if (name == null)
      throw new IllegalArgumentException("name is null");
    if (!this.interfaceMap.containsKey(name))
      throw new NoSuchObjectException("no such interface: " + name);
    // This runs only after the existence test above, because hasInterfaceRelation throws
    // IllegalArgumentException for an unknown name; moving it first would replace
    // NoSuchObjectException with that. The remaining checks keep references whole: relations, PPP
    // multilink, frame relay, service ACLs and service policies naming this interface must be
    // removed before the interface itself.
    if (hasInterfaceRelation(name))
      throw new IllegalModelException("can't remove interface which is related to another interface");
    if (pppMultilinkMap.get(name) != null)
      throw new IllegalModelException("can't remove interface which has ppp multilink");
    if (frameRelayMap.get(name) != null)
      throw new IllegalModelException("can't remove interface which has frame relay");
    if (hasServiceAclForInterface(name))
      throw new IllegalModelException("can't remove interface which has service acls");
    if (hasServicePolicyForInterface(name))
      throw new IllegalModelException("can't remove interface which has service policies");
    ImmutableMap<String,Interface> interfaceMap =
        CollectionUtils.immutableRemove(this.interfaceMap, name);
    return replaceInterfaceMap(interfaceMap);
  }

  /**
   * @return a list of interface-relation objects
   */
  public List<InterfaceRelation> getInterfaceRelations() {
    return CollectionUtils.toImmutableList(interfaceRelationSet);
  }

  public boolean hasInterfaceRelation(String interfaceName) throws NoSuchObjectException {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    // Unknown names throw IllegalArgumentException here, so callers that need
    // NoSuchObjectException must test existence first.
    if (!interfaceMap.containsKey(interfaceName))
      throw new IllegalArgumentException("no such interface: "+interfaceName);
    // Linear scan over all relations; a match at either end returns true.
    for (InterfaceRelation relation : interfaceRelationSet)
      if (Objects.equals(interfaceName, relation.getInterfaceName1()) ||
          Objects.equals(interfaceName, relation.getInterfaceName2()))
        return true;
    return false;
  }

  public boolean hasInterfaceRelation(InterfaceRelation relation) throws NoSuchObjectException {
    if (relation == null)
      throw new IllegalArgumentException("relation is null");
    // Both endpoints must be interfaces of this model before the set is consulted.
    if (!interfaceMap.containsKey(relation.getInterfaceName1()))
      throw new IllegalArgumentException("no such interface: "+relation.getInterfaceName1());
    if (!interfaceMap.containsKey(relation.getInterfaceName2()))
      throw new IllegalArgumentException("no such interface: "+relation.getInterfaceName2());
    return interfaceRelationSet.contains(relation);
  }

  /**
   * given an interface its related interfaces will be returned
   *
   * @param interfaceName the name of the interface
   */
  public List<String> getRelatedInterfaces(String interfaceName) throws NoSuchObjectException {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    if (!interfaceMap.containsKey(interfaceName))
      throw new IllegalArgumentException("no such interface: "+interfaceName);
    ImmutableListBuilder<String> interfaceNames = new ImmutableListBuilder<String>();
    // Relations count at either end and the other end is returned. The else-if means a relation
    // joining an interface to itself adds that name once. Example: with relations (Serial0,
    // Serial1) and (Serial2, Serial0), asking for Serial0 gives Serial1 and Serial2, in the set's
    // iteration order.
    for (InterfaceRelation relation : interfaceRelationSet) {
      if (Objects.equals(interfaceName, relation.getInterfaceName1()))
        interfaceNames.add(relation.getInterfaceName2());
      else if (Objects.equals(interfaceName, relation.getInterfaceName2()))
        interfaceNames.add(relation.getInterfaceName1());
    }
    return interfaceNames.freeze();
  }

}
