package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollection;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the device configuration as maps keyed by id, and by name for time ranges and object
 * groups. Fields are final and every change method returns a new ConfigModel, leaving this one
 * untouched.
 */
public class ConfigModel implements Serializable {

  private final ImmutableMap<String,Acl> aclMap;
  private final ImmutableMap<String,IpSla> ipSlaMap;
  private final ImmutableMap<String,IpSlaScheduleEntity> ipSlaScheduleMap;
  private final ImmutableMap<String,IpSlaGroupSchedule> ipSlaGroupMap;
  private final ImmutableMap<String,TimeRangeDefinition> timeRangeDefinitionMap;
  /**
   * Keyed by acl id. An absent key means the acl has no commands. Keys are expected to exist in
   * aclMap, since adds and inserts check that first.
   */
  private final ImmutableMap<String,ImmutableList<AclCommand>> aclCommandsMap;
  private final ImmutableMap<String,ObjectGroup> objectGroupMap;

  /**
   * Replaces an IP SLA. Instances of this class are immutable.
   * @param ipSla the new IP SLA (with the same id as IP SLA that should be replaced)
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no IP SLA with the specified id
   */
  public ConfigModel replaceIpSla(IpSla ipSla)
      throws NoSuchObjectException {
    // The null check comes before getId, so a null argument gives IllegalArgumentException rather
    // than a NullPointerException.
    if (ipSla == null) throw new IllegalArgumentException("ipSla is null");
    String id = ipSla.getId();
    // Replace never adds. The id must already be present, and the IpSla is stored under its own
    // id.
    if (!ipSlaMap.containsKey(id)) throw new NoSuchObjectException("no such ipSla: "+ id);

    ImmutableMap<String,IpSla> ipSlaMap = CollectionUtils.immutablePut(this.ipSlaMap, id, ipSla);
    ConfigModel updatedModel = replaceIpSlaMap(ipSlaMap);

    /*We want to ensure that our IPSlaGroupSchedule does not store any old IP SLA data.*/
    IpSlaGroupSchedule updatedGroupSchedule = null;
    // A group schedule holds the IpSla objects themselves, so replacing the IpSla alone would
    // leave the group with the old copy. The group that lists this id is rebuilt with the new
    // IpSla so the two maps agree.
    for (IpSlaGroupSchedule groupSchedule : ipSlaGroupMap.values()) {

      if (groupSchedule.getIpslas().contains(id)) {
        // The old entry is removed by id before the new IpSla is added, so the group never lists
        // the id twice.
        updatedGroupSchedule = groupSchedule.removeIpSla(id);
        updatedGroupSchedule = updatedGroupSchedule.addIpSla(ipSla);
        // Only the first group found that lists the id is refreshed. If the same id were listed in
        // more than one group, the rest would keep the old IpSla.
        break;
      }
    }

    if (updatedGroupSchedule != null) {
      // This must be called on updatedModel, not on this, or the new ipSlaMap from above would be
      // lost and only the group change would be kept.
      updatedModel = updatedModel.replaceIpSlaGroupSchedule(updatedGroupSchedule);
    }

    return updatedModel;
  }

  /**
   * Removes an IP SLA. Instances of this class are immutable.
   * @param id the id of the IP SLA to be removed
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no IP SLA with the specified id
   */
  public ConfigModel removeIpSla(String id)
      throws NoSuchObjectException {
    if (!ipSlaMap.containsKey(id)) {
      throw new NoSuchObjectException("no such ipSla: "+ id);
    }

    // Only the IpSla map changes. Group schedules and schedule entities that refer to this id are
    // left as they are.
    ImmutableMap<String,IpSla> ipSlaMap = CollectionUtils.immutableRemove(this.ipSlaMap, id);
    return replaceIpSlaMap(ipSlaMap);
  }

  /**
   * Adds a new IP SLA group. Instances of this class are immutable.
   * @param ipSlaGroupSchedule the new IP SLA group
   * @return the modified ConfigModel
   * @throws IllegalModelException if there is already an IP SLA group with the specified name
   */

  public ConfigModel addIpSlaGroupSchedule(IpSlaGroupSchedule ipSlaGroupSchedule)
      throws IllegalModelException {
    if (ipSlaGroupSchedule == null) {
      throw new IllegalArgumentException("ipSlaGroup is null");
    }

    String id = ipSlaGroupSchedule.getId();
    // Group ids must be unique. Use replaceIpSlaGroupSchedule to change an existing group.
    if (ipSlaGroupMap.containsKey(id)) {
      throw new IllegalModelException("duplicate ipSla group: "+ id);
    }

    ImmutableMap<String,IpSlaGroupSchedule> ipSlaGroupMap = CollectionUtils.immutablePut(this.ipSlaGroupMap, id, ipSlaGroupSchedule);
    return replaceIpSlaGroupMap(ipSlaGroupMap);
  }

  /**
   * Removes an IP SLA group. Instances of this class are immutable.
   * @param ipslaGroupId the id of the IP SLA group to be removed
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no IP SLA group with the specified name
   */
  public ConfigModel removeIpSlaGroupSchedule(String ipslaGroupId)
      throws NoSuchObjectException {
    // Removing a group does not touch the IP SLAs it listed. They stay in ipSlaMap.
    if (!ipSlaGroupMap.containsKey(ipslaGroupId)) {
      throw new NoSuchObjectException("no such ipSla group: " + ipslaGroupId );
    }

    ImmutableMap<String,IpSlaGroupSchedule> ipSlaGroupMap = CollectionUtils.immutableRemove(this.ipSlaGroupMap, ipslaGroupId);
    return replaceIpSlaGroupMap(ipSlaGroupMap);
  }

  /**
   * Replaces an IP SLA group. Instances of this class are immutable.
   * @param ipSlaGroupSchedule the new IP SLA group (with the same id as IP SLA group that should be replaced)
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no IP SLA group with the specified name
   */
  public ConfigModel replaceIpSlaGroupSchedule(IpSlaGroupSchedule ipSlaGroupSchedule)
      throws NoSuchObjectException {
    if (ipSlaGroupSchedule == null) throw new IllegalArgumentException("ipSlaGroupSchedule is null");
    String id = ipSlaGroupSchedule.getId();
    if (!ipSlaGroupMap.containsKey(id))
      throw new NoSuchObjectException("no such ipSlaGroupSchedule: "+ id);
    ImmutableMap<String,IpSlaGroupSchedule> ipSlaMap = CollectionUtils.immutablePut(this.ipSlaGroupMap, id, ipSlaGroupSchedule);
    return replaceIpSlaGroupMap(ipSlaMap);
  }

  /**
   * Returns whether a ipSla schedule with the id of the given entity exists.
   * @param ipSlaScheduleEntity the schedule entity to look for
   * @return true if such a schedule exists
   */
  public boolean hasIpSlaSchedule(IpSlaScheduleEntity ipSlaScheduleEntity) {
    if (ipSlaScheduleEntity == null)
      throw new IllegalArgumentException("ipSlaScheduleEntity is null");
    // Only the id of the given entity is checked, not whether the stored entity is equal to it.
    return ipSlaScheduleMap.containsKey(ipSlaScheduleEntity.getId());
  }

  /**
   * Tests if a IPSlaGroupSchedule with the specified IP SLA id exists.
   * @param ipslaId the IP SLA Id to search for
   * @return true if a IPSlaGroupSchedule with the specified IP SLA Id exists
   */
  public boolean hasIpSlaGroupScheduleWithIpsla(String ipslaId ) {

    // Same test as isIpSlaScheduledInGroup: true as soon as any group lists the id.
    for (Map.Entry<String,IpSlaGroupSchedule> entry : ipSlaGroupMap.entrySet()) {
      IpSlaGroupSchedule group = entry.getValue();

      if (group.hasIpSla(ipslaId)) {

        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether a ipSla schedule of the given id exists.
   * @param id the schedule id to look for
   * @return true if such a schedule exists
   */
  public boolean hasIpSlaSchedule(String id) {
    if (id == null)
      throw new IllegalArgumentException("id is null");
    return ipSlaScheduleMap.containsKey(id);
  }

  /**
   * Returns the list of all ipSla schedule.
   * @return the immutable list of ipSla schedules
   */
  public List<IpSlaScheduleEntity> getIpSlaSchedule() {
    // The list follows the iteration order of the schedule map.
    return CollectionUtils.toImmutableList(ipSlaScheduleMap.values());
  }

  /**
   * Returns the {@link Set} of all ids for the {@link IpSlaScheduleEntity}s contained in this model
   *
   * @return The set of {@link IpSlaScheduleEntity#getId()}
   */
  public Set<String> getIpSlaScheduleKeys() {
    // Return a new collection, so we don't risk accidental modification
    return new HashSet<>(ipSlaScheduleMap.keySet());
  }

  /**
   * Returns an immutable map of the {@link IpSlaScheduleEntity} contained in this model
   *
   * @return The map of {@link IpSlaScheduleEntity#getId()} to {@link IpSlaScheduleEntity}
   */
  public Map<String, IpSlaScheduleEntity> getIpSlaScheduleMap() {
    return CollectionUtils.toImmutableMap(ipSlaScheduleMap);
  }

  /**
   * @param id the {@link IpSlaScheduleEntity#getId() id}
   * @return the {@link IpSlaScheduleEntity} or null if there is none with that id
   */
  public IpSlaScheduleEntity getIpSlaSchedule(String id) {
    return ipSlaScheduleMap.get(id);
  }

  /**
   * Adds a new ipSlaScheduleEntity
   * @param ipSlaScheduleEntity the new ipSla schedule to add
   * @return the modified ConfigModel
   * @throws IllegalModelException if there is already a schedule with the specified id
   */
  public ConfigModel addIpSlaSchedule(IpSlaScheduleEntity ipSlaScheduleEntity)
      throws IllegalModelException {
    if (ipSlaScheduleEntity == null)
      throw new IllegalArgumentException("ipSlaScheduleEntity is null");
    String id = ipSlaScheduleEntity.getId();
    // Schedule ids must be unique. Use replaceIpSlaScheduleEntity to change an existing one.
    if (ipSlaScheduleMap.containsKey(id))
      throw new IllegalModelException("duplicate scheduled ipSla: " + id);
    ImmutableMap<String,IpSlaScheduleEntity> ipSlaScheduleMap = CollectionUtils.immutablePut(this.ipSlaScheduleMap, id, ipSlaScheduleEntity);
    return replaceIpSlaScheduleMap(ipSlaScheduleMap);
  }

  /**
   * Deletes a ipSlaScheduleEntitiy object.
   * @param ipSlaScheduleEntity the entity to delete from ipSlaScheduleEntityMap
   * @return the resulting ConfigModel object with ipSlaScheduleEntities
   * @throws NoSuchObjectException if there is no ipSlaScheduleEntity with the specified id
   */
  public ConfigModel removeIpSlaSchedule(IpSlaScheduleEntity ipSlaScheduleEntity)
      throws NoSuchObjectException {
    if (ipSlaScheduleEntity == null)
      throw new IllegalArgumentException("ipSlaScheduleEntity is null");
    if (!ipSlaScheduleMap.containsKey(ipSlaScheduleEntity.getId())) {
      throw new NoSuchObjectException("no such ipSlaScheduleEntity found in ipSlaScheduleMap: " + ipSlaScheduleEntity);
    }
    // Lookup and removal go by id alone. The other fields of the given entity are not compared
    // with the stored one.
    ImmutableMap<String,IpSlaScheduleEntity> ipSlaScheduleMap = CollectionUtils.immutableRemove(this.ipSlaScheduleMap, ipSlaScheduleEntity.getId());
    return replaceIpSlaScheduleMap(ipSlaScheduleMap);
  }

  /**
   * Deletes a ipSlaScheduleEntitiy object.
   * @param id the id of the ipSlaScheduleEntity to delete
   * @return the resulting ConfigModel object with ipSlaScheduleEntities
   * @throws NoSuchObjectException if there is no ipSlaScheduleEntity with the specified id
   */
  public ConfigModel removeIpSlaSchedule(String id)
      throws NoSuchObjectException {
    if (id == null) throw new IllegalArgumentException("id is null");
    if (!ipSlaScheduleMap.containsKey(id)) {
      throw new NoSuchObjectException("no such ipSlaScheduleEntity found in ipSlaScheduleMap: "+ id);
    }
    ImmutableMap<String,IpSlaScheduleEntity> ipSlaScheduleMap = CollectionUtils.immutableRemove(this.ipSlaScheduleMap, id);
    return replaceIpSlaScheduleMap(ipSlaScheduleMap);
  }

  /**
   * Replace an {@link IpSlaScheduleEntity}. Instances of this class are immutable.
   * @param ipSlaScheduleEntity the {@link IpSlaScheduleEntity} to replace (with the same id as {@link IpSlaScheduleEntity} that should be replaced)
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no {@link IpSlaScheduleEntity} with that id exists
   */
  public ConfigModel replaceIpSlaScheduleEntity(IpSlaScheduleEntity ipSlaScheduleEntity) throws NoSuchObjectException {
    if (ipSlaScheduleEntity == null) throw new IllegalArgumentException("ipSlaGroupSchedule is null");
    String id = ipSlaScheduleEntity.getId();
    // Replace never adds. The id must already be present.
    if (!ipSlaScheduleMap.containsKey(id))
      throw new NoSuchObjectException("no such ipSlaGroupSchedule: "+ id);
    ImmutableMap<String,IpSlaScheduleEntity> ipSlaMap = CollectionUtils.immutablePut(this.ipSlaScheduleMap, id, ipSlaScheduleEntity);
    return replaceIpSlaScheduleMap(ipSlaMap);
  }

  /**
   * Returns the list of all ipSlas defined in the file.
   * @return the immutable list of IP SLAs
   */
  public List<IpSla> getIpSlas() {
    return CollectionUtils.toImmutableList(ipSlaMap.values());
  }

  /**
   * Returns the list of all ipSla ids defined in the file.
   * @return the immutable list of IP SLA ids
   */
  public List<String> getIpSlaIds() {
    return CollectionUtils.toImmutableList(ipSlaMap.keySet());
  }

  /**
   * Returns the list of all ipSla groups defined in the file.
   * @return the immutable list of IP SLA Groups
   */
  public List<IpSlaGroupSchedule> getIpSlaGroupSchedules() {
    return CollectionUtils.toImmutableList(ipSlaGroupMap.values());
  }

  /**
   * Returns the list of all ipSla group names defined in the file.
   * @return the immutable list of names of IP SLA Groups
   */
  public List<String> getIpSlaGroupScheduleIds() {
    return CollectionUtils.toImmutableList(ipSlaGroupMap.keySet());
  }

    /**
   * Return the list of IpSlas of the given type.
   * @return the list of IP SLAs
   */
  public List<IpSla> getIpSlasForType(IpSla.Type type) {
    List<IpSla> ipSlaList = new ArrayList<IpSla>();
    for (IpSla ipSla : ipSlaMap.values()) {
      // A null type matches nothing and yields an empty list. Unlike the other getters, the list
      // returned here is a new mutable ArrayList.
      if (ipSla.getType().equals(type)) {
        ipSlaList.add(ipSla);
      }
    }
    return ipSlaList;
  }

    /**
   * Get a random IP SLA number that is free for use
   * @return String, a random number
   */
  public String getRandomFreeIpSlaNumber() {

    // The id is the decimal string form of the random number. It only counts as taken if an
    // existing key has exactly that form.
    String id = "" + IpSlaConstants.getRandomNumber();
    // Draws again until an unused id comes up. Each draw may repeat an earlier one, so the number
    // of loops is not bounded. Callers rely on getRandomNumber still having free values.
    while (hasIpSla(id)) {
      id = "" + IpSlaConstants.getRandomNumber();
    }

    return id;
  }

  /**
   * Returns whether a ipSla of the given name exists.
   * @param id the ipSla id to look for
   * @return true if such an IP SLA exists
   */
  public boolean hasIpSla(String id) {
    return ipSlaMap.containsKey(id);
  }

  /**
   * Returns whether a IPSlaGroupSchedule of the given name exists.
   * @param ipslaGroupId the group id to look for
   * @return true if such a Group exists
   */
  public boolean hasIpSlaGroupSchedule(String ipslaGroupId) {
    return ipSlaGroupMap.containsKey(ipslaGroupId);
  }

  /**
   * Returns an ipSla object given a name
   * @param id the ipSla name to look for
   * @return the IP SLA object
   * @throws NoSuchObjectException if there is no IP SLA with the specified name
   */
  public IpSla getIpSla(String id)
      throws NoSuchObjectException {
    // Unlike getIpSlaSchedule(String), a missing id throws instead of returning null.
    IpSla ipSla = ipSlaMap.get(id);
    if (ipSla == null) {
      throw new NoSuchObjectException("no such ipSla: " + id);
    }
    return ipSla;
  }

  /**
   * Returns a IPSlaGroupSchedule object given a group name
   * @param ipslaGroupId the IPSlaGroup name to look for
   * @return the IPSlaGroup object
   * @throws NoSuchObjectException if there is no IP SLA Group with the specified name
   */
  public IpSlaGroupSchedule getIpSlaGroupSchedule(String ipslaGroupId)
      throws NoSuchObjectException {
    IpSlaGroupSchedule ipSlaGroup = ipSlaGroupMap.get(ipslaGroupId);
    if (ipSlaGroup == null) {
      throw new NoSuchObjectException("no such ipSla group: " + ipslaGroupId);
    }
    return ipSlaGroup;
  }

  /**
   * isIpSlaScheduledInGroup test if a IpSla is associated with an IpSlaGroupSchedule
   * @param ipslaId the id of the ipsla to search for
   * @return boolean, a boolean specifying whether or not the ipsla is associated with an IpSlaGroupSchedule
   */
  public boolean isIpSlaScheduledInGroup(String ipslaId) {

    for (IpSlaGroupSchedule groupSchedule : ipSlaGroupMap.values()) {

      if (groupSchedule.hasIpSla(ipslaId)) {

        return true;
      }
    }

    return false;
  }

  /**
   * getIpSlaGroupScheduleWithIpSla, retrieves an IpSlaGroupSchedule associated with the ipslaID
   * @param ipslaId the id of the ipsla to search for
   * @return IpSlaGroupSchedule
   */
  public IpSlaGroupSchedule getIpSlaGroupScheduleWithIpSla(String ipslaId ) {

    for (IpSlaGroupSchedule groupSchedule : ipSlaGroupMap.values()) {

      if (groupSchedule.hasIpSla(ipslaId)) {

        return groupSchedule;
      }
    }

    // Throws instead of returning null when no group lists the id. Callers should test with
    // isIpSlaScheduledInGroup first. If several groups list the id, the first one met in map order
    // is returned.
    throw new IllegalArgumentException("Group Schedule with ipsla does not exist.  Check using isIpslaScheduledInGroup: " + ipslaId);
  }

  /**
   * Returns the types of the IP SLAs whose ids are schedule keys.
   * @return the set of IP SLA types
   */
  public Set<IpSla.Type> getIpSlaTypes() {
    Set<IpSla.Type> typeSet = new HashSet<>();

    // Schedule keys are looked up as IP SLA ids. A schedule id with no matching IpSla makes
    // getIpSla throw NoSuchObjectException, and the whole call fails rather than skipping it.
    // Loops over a copy of the keys, so the model's key set is not exposed.
    for (String id : getIpSlaScheduleKeys()) {

      typeSet.add(getIpSla(id).getType());
    }

    return typeSet;
  }

  /**
   * Returns the list of all acls defined in the file.
   * @return the immutable list of ACLs
   */
  public List<Acl> getAcls() {
    return CollectionUtils.toImmutableList(aclMap.values());
  }

  /**
   * Returns the list of all acl models defined in the file.
   * @return the immutable list of acl models
   */
  public List<AclModel> getAclModels() {
    // The builder is sized to the acl count, since exactly one model is built per acl.
    ImmutableListBuilder<AclModel> models = new ImmutableListBuilder<>(aclMap.size());
    for (Map.Entry<String,Acl> entry : aclMap.entrySet()) {
      String aclId = entry.getKey();
      // Acls without commands have no entry in aclCommandsMap and get an empty list instead of
      // null.
      List<AclCommand> commands = aclCommandsMap.get(aclId);
      if (commands == null) {
        commands = CollectionUtils.emptyImmutableList();
      }
      models.add(new AclModel(entry.getValue(), commands));
    }
    return models.freeze();
  }

  /**
   * Returns whether an acl of the given id exists.
   * @param id the acl id to look for
   * @return true if such an acl exists
   */
  public boolean hasAcl(String id) {
    if (id == null) throw new IllegalArgumentException("id is null");
    return aclMap.containsKey(id);
  }

  /**
   * Returns whether an object group of the given name exists.
   * @param name the object group name to look for
   * @return true if such an object group exists
   */
  public boolean hasObjectGroup(String name) {
    if (name == null) throw new IllegalArgumentException("name is null");
    return objectGroupMap.containsKey(name);
  }

  /**
   * Returns a list of the {@link #objectGroupMap object groups} of the specified type
   *
   * @param type
   *          The type to search for
   * @return {@link #objectGroupMap Object Groups} of the specified type or an empty list for not found
   */
  public List<ObjectGroup> getObjectGroups(ObjectGroup.Type type) {
    if (type==null) throw new IllegalArgumentException("type is null");
    List<ObjectGroup> returnList = new ArrayList<>();
    ImmutableCollection<ObjectGroup> values= objectGroupMap.values();
    for (ObjectGroup value: values) {
      // Types are compared by reference. The null check above means a null type is rejected
      // instead of matching nothing.
      if (value.getType() == type) {
        returnList.add(value);
      }
    }
    // Wrapped so callers cannot change the result. The list is built fresh on each call.
    return Collections.unmodifiableList(returnList);
  }

  /**
   * Returns an object group object given a name
   * @param name the object group name to look for
   * @return the object group object
   * @throws NoSuchObjectException if there is no object group with the specified name
   */
  public ObjectGroup getObjectGroup(String name) {
    if (name == null) throw new IllegalArgumentException("name is null");
    ObjectGroup objectGroup = objectGroupMap.get(name);
    if (objectGroup == null) {
      // NoSuchObjectException must be unchecked, since this method declares no throws clause. The
      // same is true at getIpSlaTypes, which calls getIpSla without declaring it.
      throw new NoSuchObjectException("no such objectGroup: " + name);
    }
    return objectGroup;
  }

  /**
   * Returns the acl given an acl id
   * @param id the acl id to look for
   * @return the acl object
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public Acl getAcl(String id)
      throws NoSuchObjectException {
    if (id == null) throw new IllegalArgumentException("id is null");
    Acl acl = aclMap.get(id);
    if (acl == null) {
      throw new NoSuchObjectException("no such acl: " + id);
    }
    return acl;
  }

  /**
   * Returns the acl model given an acl id
   * @param id the acl id to look for
   * @return the acl model object
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public AclModel getAclModel(String id)
      throws NoSuchObjectException {
    if (id == null) throw new IllegalArgumentException("id is null");
    // Goes through getAcl first, so a missing acl throws before any command lookup.
    Acl acl = getAcl(id);
    List<AclCommand> aclCommands = getAclCommands(id);
    return new AclModel(acl, aclCommands);
  }

  /**
   * Returns the list of all acl ids defined in the file.
   * @return the immutable list of acl ids
   */
  public List<String> getAclIds() {
    return CollectionUtils.toImmutableList(aclMap.keySet());
  }

  /**
   * Adds a new acl. Instances of this class are immutable.
   * @param acl the new acl
   * @return the modified ConfigModel
   * @throws IllegalModelException if there is already an acl with the specified id
   */
  public ConfigModel addAcl(Acl acl)
      throws IllegalModelException {
    if (acl == null) throw new IllegalArgumentException("acl is null");
    String id = acl.getId();
    // Acl ids must be unique. Use replaceAcl to change an existing acl, or setAclId to rename it.
    if (aclMap.containsKey(id))
      throw new IllegalModelException("duplicate acl: "+ id);
    ImmutableMap<String,Acl> aclMap = CollectionUtils.immutablePut(this.aclMap, id, acl);
    return replaceAclMap(aclMap);
  }

  /**
   * Updates the id of an existing acl. Instances of this class are immutable.
   * @param oldId the existing acl id
   * @param newId the new acl id
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no acl with the specified id
   * @throws IllegalModelException if there is already an acl with the specified new id
   */
  public ConfigModel setAclId(String oldId, String newId)
      throws NoSuchObjectException, IllegalModelException {
    if (oldId == null) throw new IllegalArgumentException("oldId is null");
    if (newId == null) throw new IllegalArgumentException("newId is null");
    if (!aclMap.containsKey(oldId))
      throw new NoSuchObjectException("no such acl: "+ oldId);
    // Existence of oldId is checked first, so renaming a missing acl to itself still throws. The
    // equality test comes before the duplicate check, so renaming an acl to its own id returns
    // this instead of failing as a duplicate.
    if (oldId.equals(newId)) return this;
    if (aclMap.containsKey(newId))
      throw new IllegalModelException("duplicate acl id: "+ newId);
    // The result of setId is what gets stored under newId. The acl held under oldId is dropped
    // from the new map.
    Acl acl = aclMap.get(oldId).setId(newId);
    // Only the acl map is re-keyed. Entries in aclCommandsMap stay under oldId, so commands are
    // not carried over to newId by this method.
    ImmutableMap<String,Acl> aclMap = CollectionUtils.immutableRemove(this.aclMap, oldId);
    aclMap = CollectionUtils.immutablePut(aclMap, newId, acl);
    return replaceAclMap(aclMap);
  }

  /**
   * Replaces an existing acl. Instances of this class are immutable.
   * @param acl the acl with the same id as the acl to be replaced
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public ConfigModel replaceAcl(Acl acl)
      throws NoSuchObjectException {
    if (acl == null) throw new IllegalArgumentException("acl is null");
    String id = acl.getId();
    if (!aclMap.containsKey(id)) {
      throw new NoSuchObjectException("no such acl: " + id);
    }
    ImmutableMap<String,Acl> aclMap = CollectionUtils.immutablePut(this.aclMap, id, acl);
    return replaceAclMap(aclMap);
  }

  /**
   * Removes an acl. Instances of this class are immutable.
   * @param id the id of the acl to be removed
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no acl with the specified id
   * @throws IllegalModelException if there is an acl entries set for the specified id
   */
  public ConfigModel removeAcl(String id)
      throws NoSuchObjectException, IllegalModelException {
    if (id == null) throw new IllegalArgumentException("id is null");
    if (!aclMap.containsKey(id)) {
      throw new NoSuchObjectException("no such acl: " + id);
    }
    // Any entry under the id blocks removal. Commands are only ever stored by adding one, so an
    // entry means at least one command. The acl can only be removed once its commands are gone.
    if (aclCommandsMap.containsKey(id)) {
      throw new IllegalModelException("can't remove acl which has acl entries");
    }
    ImmutableMap<String,Acl> aclMap = CollectionUtils.immutableRemove(this.aclMap, id);
    return replaceAclMap(aclMap);
  }

  /**
   * Tests if there are any acl commands for the specified acl id
   * @param aclId the acl id to test
   * @return true if there are acl commands for the specified acl id
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public boolean hasAclCommands(String aclId)
      throws NoSuchObjectException {
    if (aclId == null) throw new IllegalArgumentException("aclId is null");
    if (!aclMap.containsKey(aclId)) throw new NoSuchObjectException("no such acl: " + aclId);
    List<AclCommand> commands = aclCommandsMap.get(aclId);
    // A missing entry and an empty list both count as having no commands.
    return (commands != null && !commands.isEmpty());
  }

  /**
   * Returns the set of {@link TimeRangeDefinition}s contained within this model
   *
   * @return an immutable {@link Set} of the {@link #timeRangeDefinitionMap}
   */
  public Set<TimeRangeDefinition> getTimeRangeDefinitions() {
    // Definitions that are equal under equals collapse into one element of the set.
    return timeRangeDefinitionMap.values().stream().collect(ImmutableCollectors.toImmutableSet());
  }

  /**
   * Retrieve a {@link TimeRangeDefinition} by name
   *
   * @param timeRangeName
   *          The name of the {@link TimeRangeDefinition} to get
   * @return The associated {@link TimeRangeDefinition} or null for no such element
   */
  public TimeRangeDefinition getTimeRangeDefinitionByName(String timeRangeName) {
    return timeRangeDefinitionMap.get(timeRangeName);
  }

  /**
   * Add a {@link TimeRangeDefinition} to the {@link #timeRangeDefinitionMap}
   *
   * @param timeRangeDefinition
   *          The {@link TimeRangeDefinition} to add
   * @return The modified {@link ConfigModel}
   */
  public ConfigModel addTimeRange(TimeRangeDefinition timeRangeDefinition) {
    ValidationUtils.checkNull(timeRangeDefinition);
    
    // Unlike addAcl, an existing definition with the same name is overwritten rather than
    // rejected.
    ImmutableMap<String, TimeRangeDefinition> updatedTimeRangeMap = CollectionUtils
        .immutablePut(timeRangeDefinitionMap, timeRangeDefinition.getName(), timeRangeDefinition);
    return replaceTimeRangeDefMap(updatedTimeRangeMap);
  }

  /**
   * Add all of the specified {@link TimeRangeDefinition}s to the {@link #timeRangeDefinitionMap}
   *
   * @param timeRangeDefinitions
   *          The non null list of {@link TimeRangeDefinition}s that are non null
   * @return A new {@link ConfigModel} with the {@link TimeRangeDefinition}s replaced
   */
  public ConfigModel addAllTimeRanges(Collection<TimeRangeDefinition> timeRangeDefinitions) {
    ValidationUtils.checkNull(timeRangeDefinitions);

    // Create a builder for the existing map, so we don't have to do several copies
    ImmutableMapBuilder<String, TimeRangeDefinition> updatedMap = new ImmutableMapBuilder<>(timeRangeDefinitionMap);

    // Later elements win when two definitions share a name. A null element fails on getName, so
    // the collection must hold no nulls.
    for (TimeRangeDefinition definition : timeRangeDefinitions) {
      updatedMap.put(definition.getName(), definition);
    }

    return replaceTimeRangeDefMap(updatedMap.freeze());

  }

  /**
   * Returns the acl commands for the specified acl.
   * @param aclId the acl id for which to return acl commands
   * @return the list of acl commands
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public List<AclCommand> getAclCommands(String aclId)
      throws NoSuchObjectException {
    if (aclId == null) throw new IllegalArgumentException("aclId is null");
    if (!aclMap.containsKey(aclId)) {
      throw new NoSuchObjectException("no such acl: " + aclId);
    }
    ImmutableList<AclCommand> commands = aclCommandsMap.get(aclId);
    // Never returns null. An acl with no commands gives an empty immutable list.
    return (commands != null) ? commands : CollectionUtils.emptyImmutableList();
  }

  /**
   * Adds an acl command to an acl. Instances of this class are immutable.
   * @param aclId the id of the acl to which to add the acl command
   * @param aclCommand the acl command
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public ConfigModel addAclCommand(String aclId, AclCommand aclCommand)
      throws NoSuchObjectException {
    if (aclId == null) throw new IllegalArgumentException("aclId is null");
    // Checked here so no null can end up in a command list.
    if (aclCommand == null) throw new IllegalArgumentException("aclCommand is null");

    if (!aclMap.containsKey(aclId))
      throw new NoSuchObjectException("no such acl: "+ aclId);

    ImmutableList<AclCommand> commands = aclCommandsMap.get(aclId);
    if (commands == null) {
      commands = CollectionUtils.emptyImmutableList();
    }
    // New commands always go to the end, so the list keeps the order in which commands were added.
    commands = CollectionUtils.immutableAdd(commands, aclCommand);

    // The put replaces the whole previous list for this acl. The new list already contains the old
    // commands plus the new one.
    ImmutableMap<String,ImmutableList<AclCommand>> aclCommandsMap = CollectionUtils.immutablePut(this.aclCommandsMap, aclId, commands);

    return replaceAclCommandsMap(aclCommandsMap);
  }

  /**
   * Inserts an acl command to an acl at the specified index. Instances of this class are immutable.
   * @param aclId the id of the acl to which to insert the acl command
   * @param index the index of the acl command in the list
   * @param aclCommand the acl command
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no acl with the specified id
   * @throws IndexOutOfBoundsException if the specified index is negative or greater than the size of the list
   */
  public ConfigModel insertAclCommand(String aclId, int index, AclCommand aclCommand)
      throws NoSuchObjectException, IndexOutOfBoundsException {

    if (aclId == null) throw new IllegalArgumentException("aclId is null");

    if (!aclMap.containsKey(aclId))
      throw new NoSuchObjectException("no such acl: "+ aclId);

    // An acl that has never had commands has no entry yet, so an empty list is the starting point.
    ImmutableList<AclCommand> commands = aclCommandsMap.get(aclId);
    if (commands == null) {
      commands = CollectionUtils.emptyImmutableList();
    }
    // Valid indexes run from 0 to the current list size inclusive, per the contract above. With 3
    // commands, index 3 appends and index 4 throws. For an acl with no commands yet, only 0 is
    // valid.
    commands = CollectionUtils.immutableAdd(commands, index, aclCommand);

    ImmutableMap<String,ImmutableList<AclCommand>> aclCommandsMap = CollectionUtils.immutablePut(this.aclCommandsMap, aclId, commands);

    return replaceAclCommandsMap(aclCommandsMap);
  }

}
