package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores group member identifiers and supplies methods to read/write any changes to
 * the group.
 * 
 * @see GroupMember
 */
@ThreadSafe
public class Group implements Comparable<Group>, Serializable {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

  private boolean isCollapsed = false;

  /**
   * This indicates that a field does not hold a valid value.
   * 
   * @see #getLatitude()
   * @see #getLongitude()
   */
  public static final double INVALID_VALUE = -360.0;

  private String name = "";

  private String description = "";

  private double latitude = INVALID_VALUE;

  private double longitude = INVALID_VALUE;

  private Color badge = new Color(153, 204, 255);

  private Point2D collapsedPoint = null;

  private GroupIdentifier groupId;

  /**
   * Every member keyed by a DeviceSerial must appear in both maps, and the add and remove methods
   * update them together.
   */
  private Map<GroupMemberIdentifier, GroupMember> memberIdToMemberMap = new HashMap<>();
  private Map<DeviceSerial, GroupMemberIdentifier> deviceSerialToMemberIdMap = new HashMap<>();

  /**
   * new String() gives each group its own lock object, whereas a string literal is interned and
   * would be one lock shared by every group.
   */
  private final String groupLock = new String();

  /**
   * Creates a new instance with the given name and a newly generated {@link GroupIdentifier}
   * 
   * @param name the name to be assigned to the group; must not be {@code null}
   */
  public Group(String name) {
    ValidationUtils.checkNull(name);
    this.name = name;
    // Each group built this way gets a fresh identifier, so equals treats it as distinct from
    // every other group.
    groupId = new GroupIdentifier();
  }

  /**
   * Creates a new instance with the  given {@link GroupIdentifier}
   * and name
   * 
   * @param groupId the identifier to be assigned to the group; must not be {@code null}
   * @param name the name to be assigned to the group; must not be {@code null}
   */
  public Group(GroupIdentifier groupId, String name) {

    ValidationUtils.checkNull(groupId);
    ValidationUtils.checkNull(name);

    this.groupId = groupId;
    this.name = name;
  }

  /**
   * Creates a new instance that is a deep copy of the supplied one.
   * 
   * @param group the group to be copied from; must not be {@code null}
   */
  public Group(Group group) {
    ValidationUtils.checkNull(group);

    name = group.getName();
    groupId = group.getId();
    description = group.getDescription();
    latitude = group.getLatitude();
    longitude = group.getLongitude();
    badge = group.getBadge();
    this.isCollapsed = group.isCollapsed;
    collapsedPoint = group.collapsedPoint;

    // Members are rebuilt with the GroupMember copy constructor, so the copy does not share member
    // objects with the source. getMemberList returns a snapshot taken under the source's lock.
    for (GroupMember member : group.getMemberList()) {
      // No lock is taken because the object under construction is not yet visible to other
      // threads.
      addMemberUnsync(new GroupMember(member));
    }
  }

  /**
   * Use this method when you know that concurrency is handled by the caller. Otherwise, use addMember.
   * 
   * @see #addMember(GroupMember)
   * @param member the member to add
   */
  private void addMemberUnsync(GroupMember member) {
    ValidationUtils.checkNull(member);

    memberIdToMemberMap.put(member.getId(), member);
    // The cast requires every member added through here to have a DeviceSerial key; any other key
    // type throws ClassCastException.
    DeviceSerial serial = (DeviceSerial) member.getId().getKey();
    
    deviceSerialToMemberIdMap.put(serial,  member.getId());
  }

  /**
   * Add a member to the Group.
   * 
   * @param member the member to add
   */
  public void addMember(GroupMember member) {
    synchronized (groupLock) {
      addMemberUnsync(member);
    }
  }

  /**
   * Add a member to the Group.
   * 
   * @param deviceSerial the DeviceSerial of the device to add
   */
  public void addMember(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    GroupMemberIdentifier groupMemberId = new DeviceSerialMemberIdentifier(deviceSerial);
    GroupMember groupMember = new GroupMember(groupMemberId);

    synchronized (groupLock) {
      memberIdToMemberMap.put(groupMemberId, groupMember);
      deviceSerialToMemberIdMap.put(deviceSerial,  groupMemberId);
    }
  }
  /**
   * Adds a collection of {@link DeviceSerial} to be member of the Group.
   *
   * @param deviceSerials devices to be added
   */
  public void addMembers(Collection<DeviceSerial> deviceSerials) {
    ValidationUtils.checkNull(deviceSerials);

    synchronized (groupLock) {
      for (DeviceSerial deviceSerial : deviceSerials) {
        // synchronized is reentrant, so addMember can lock groupLock again. The whole batch is
        // atomic with respect to other locked methods.
        addMember(deviceSerial);
      }
    }
  }

  /**
   * Remove a member from the Group.
   * 
   * @param memberId GroupMemberIdentifier for the member to remove
   */
  public void removeMember(GroupMemberIdentifier memberId) {
    ValidationUtils.checkNull(memberId);

    synchronized (groupLock) {
      memberIdToMemberMap.remove(memberId);
      // Only device-serial identifiers have an entry in the serial map.
      if (memberId instanceof DeviceSerialMemberIdentifier)
      {
        deviceSerialToMemberIdMap.remove(memberId.getKey());
      }
    }
  }
  
  /**
   * Remove a member from the Group.
   * 
   * @param serial DeviceSerial to remove
   */
  public void removeMember(DeviceSerial serial) {
    ValidationUtils.checkNull(serial);
    
    synchronized (groupLock) {
      GroupMemberIdentifier id = deviceSerialToMemberIdMap.get(serial);
      deviceSerialToMemberIdMap.remove(serial);
      // For a serial that is not a member, id is null, and removing a null key from a HashMap does
      // nothing.
      memberIdToMemberMap.remove(id);
    }
  }
  
  /**
   * Removes a collection of {@link DeviceSerial} from the Group.
   * 
   * @param deviceSerials The devices to be removed
   */
  public void removeMembers(Collection<DeviceSerial> deviceSerials) {
    ValidationUtils.checkNull(deviceSerials);

    synchronized (groupLock) {
      for (DeviceSerial deviceSerial : deviceSerials) {
        removeMember(deviceSerial);
      }
    }
  }

  /**
   * Returns the member with the given identifier.
   * 
   * @param memberId the member identifier to find
   * @return the GroupMember with the given identifier or null
   * if a matching member cannot be found.
   */
  public GroupMember getMember(GroupMemberIdentifier memberId) {
    ValidationUtils.checkNull(memberId);

    synchronized (groupLock) {
      return memberIdToMemberMap.get(memberId);
    }
  }

  public GroupMember getMember(DeviceSerial serial) {
    ValidationUtils.checkNull(serial);
    
    synchronized (groupLock) {
      GroupMemberIdentifier id = deviceSerialToMemberIdMap.get(serial);
      if (id != null) {
        // Reentrant call on the same lock.
        return getMember(id);
      }
    }
    return null;
  }
  
  public boolean hasMember(GroupMemberIdentifier memberId) {
    synchronized (groupLock) {
      return memberIdToMemberMap.containsKey(memberId);
    }
  }

  public boolean hasMember(DeviceSerial serial) {
    ValidationUtils.checkNull(serial);

    synchronized (groupLock) {
      GroupMemberIdentifier id = deviceSerialToMemberIdMap.get(serial);
      // An unknown serial gives a null id, which containsKey reports as absent, so this returns
      // false.
      return hasMember(id);
    }
  }

  /**
   * Gets the name assigned to the group.
   * 
   * @return the name
   */
  public String getName() {
    synchronized (groupLock) {
      return name;
    }
  }

  /**
   * Sets the name of the group.
   * 
   * @param name the new name; must not be {@code null}
   */
  public void setName(String name) {
    ValidationUtils.checkNull(name);
    this.name = name;
  }

  /**
   * Gets the unique group identifier.
   * 
   * @return the group identifier
   */
  public GroupIdentifier getId() {
    return this.groupId;
  }

  /**
   * Returns the description of the group.
   * 
   * @return the description
   */
  public String getDescription() {
    synchronized (groupLock) {
      return description;
    }
  }

  /**
   * Sets the description of the group.
   * 
   * @param description must not be {@code null}
   */
  public void setDescription(String description) {
    ValidationUtils.checkNull(description);

    synchronized (groupLock) {
      this.description = description;
    }
  }

  /**
   * Returns the latitude of the group.
   * 
   * @return the latitude
   */
  public double getLatitude() {
    synchronized (groupLock) {
      return latitude;
    }
  }

  /**
   * Sets the latitude of the group.
   * 
   * @param latitude the latitude to set
   */
  public void setLatitude(Double latitude) {
    synchronized (groupLock) {
      // Unboxing means a null argument throws NullPointerException.
      this.latitude = latitude;
    }
  }

  /**
   * Returns the longitude of the group.
   * 
   * @return the longitude
   */
  public double getLongitude() {
    synchronized (groupLock) {
      return longitude;
    }
  }

  /**
   * Sets the longitude of the group.
   * 
   * @param longitude the longitude to set
   */
  public void setLongitude(double longitude) {
    synchronized (groupLock) {
      this.longitude = longitude;
    }
  }

  /**
   * Returns whether the group represents a collapsed group.
   * 
   * @return {@code true} if group is collapsed; {@code false} otherwise
   */
  public boolean isCollapsed() {
    synchronized (groupLock) {
      return isCollapsed;
    }
  }

  /**
   * Sets whether the group represents a collapsed group.
   * 
   * @param isCollapsed {@code true} if group is collapsed; {@code false} otherwise
   */
  public void setCollapsed(boolean isCollapsed) {
    synchronized (groupLock) {
      this.isCollapsed = isCollapsed;
    }
  }

  /**
   * Returns the badge color of the group.
   * 
   * @return the badge color
   */
  public Color getBadge() {
    synchronized (groupLock) {
      return badge;
    }
  }

  /**
   * Sets the badge color of the group.
   * 
   * @param badge must not be {@code null}
   */
  public void setBadge(Color badge) {
    ValidationUtils.checkNull(badge);

    synchronized (groupLock) {
      this.badge = badge;
    }
  }

  /**
   * Sets the GroupMembers for the Group.
   * 
   * @param members a collection of GroupMembers
   */
  public void setMembers(Collection<GroupMember> members) {
    ValidationUtils.checkNull(members);

    synchronized (groupLock) {
      // The maps are replaced with new ones, so after this call the group holds exactly the
      // supplied members.
      removeAllMembers();

      for (GroupMember member : members) {
        addMember(member);
      }
    }
  }

  /**
   * Gets a list of all {@link GroupMember} objects
   * assigned to the group.
   * 
   * @return A new List of GroupMembers
   */
  public List<GroupMember> getMemberList() {
    synchronized (groupLock) {
      // The list is a new copy, but the GroupMember objects in it are the same ones held by the
      // group.
      List<GroupMember> list = new ArrayList<>();
      for (GroupMember member : memberIdToMemberMap.values()) {
        list.add(member);
      }
      return list;
    }
  }

  /**
   * Gets an List of {@link DeviceSerial} objects belonging to the group.
   *
   * @return the list of device serials
   */
  public List<DeviceSerial> getMemberDeviceSerials() {
    synchronized (groupLock) {
      return new ArrayList<>(deviceSerialToMemberIdMap.keySet());
    }
  }

  /**
   * Clears the internal member maps.
   */
  private void removeAllMembers() {
    synchronized (groupLock) {
      memberIdToMemberMap = new HashMap<>();
      deviceSerialToMemberIdMap = new HashMap<>();
    }
  }

  /**
   * Gets a list of all the {@link GroupMember} added to the group with
   * the provided type.
   * 
   * @param type The class of the {@link GroupMemberIdentifier}
   * to filter by.
   * @return The matching members.
   */
  public Collection<GroupMember> getMembersWithIdType(@SuppressWarnings("rawtypes") Class type) {
    synchronized (groupLock) {
      Collection<GroupMember> members = new ArrayList<>();

      for (GroupMember member : memberIdToMemberMap.values()) {

        // isInstance also matches subclasses of the given type; a null type throws
        // NullPointerException.
        if (type.isInstance(member.getId())) {
          members.add(member);
        }
      }
      return members;
    }
  }

  /**
   * Sets the unique group identifier.
   * 
   * @param id the new group identifier; must not be {@code null}
   */
  public void setId(GroupIdentifier id) {
    ValidationUtils.checkNull(id);

    synchronized (groupLock) {
      this.groupId = id;
    }
  }

  /**
   * @return <code>true</code> if the group has a set collapsed point;
   * <code>false</code> otherwise
   */
  public boolean hasCollapsedPoint() {
    synchronized (groupLock) {
      if (collapsedPoint == null) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Sets the collapsed point for the Group.
   * 
   * @param point new collapsed point
   * @see Group#getCollapsedPoint()
   */
  public void setCollapsedPoint(Point2D point) {
    ValidationUtils.checkNull(point);

    synchronized (groupLock) {
      this.collapsedPoint = point;
    }
  }

  /**
   * Gets the collapsed point for the Group.
   * 
   * @return the collapsed point 
   * @throws IllegalStateException if collapsed point is not set
   * @see #setCollapsedPoint(java.awt.geom.Point2D)
   */
  public Point2D getCollapsedPoint() {
    synchronized (groupLock) {
      // Reentrant call; checking and returning under one lock hold means a concurrent clear cannot
      // slip in between.
      if (!hasCollapsedPoint()) {
        throw new IllegalStateException("Collapsed point not set.");
      } else {
        return collapsedPoint;
      }
    }
  }

  /**
   * Resets the collapsed point for the Group.
   */
  public void clearCollapsedPoint() {
    synchronized (groupLock) {
      collapsedPoint = null;

      // The lambda defers getName, and its re-entry into the lock, until debug logging is enabled.
      LOGGER.debug("Clearning collapsed point for group {}", () -> this.getName());
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only the identifier feeds the hash, matching equals. Changing the id via setId changes the
    // hash, so a group should not be re-identified while held in a hash-based collection.
    result = prime * result
            + ((groupId == null) ? 0 : groupId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Group other = (Group) obj;
    // Equality depends on the identifier only, while compareTo uses the name. So two groups with
    // different ids and the same name compare as 0 but are not equal.
    if (groupId.equals(other.groupId)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Compares this group's name to the name of the other group using primary collator strength.
   * @param o group instance to compare to
   * @return a negative, zero or positive value as this group's name is less than, equal to or greater than
   * the other group's name; 1 if the other group is {@code null}
   * @see Utils#getPrimaryCollator()
   */
  @Override
  public int compareTo(Group o) {
    // A null argument sorts this group after it.
    if (o == null) {
      return 1;
    }

    return PRIMARY_COLLATOR.compare(this.getName(), o.getName());
  }
}
