/*
 * Wraps a Group and adds two UI-only flags, edited and highlighted, that the Group does not hold.
 * Most reads and writes are passed straight on to the wrapped Group. The constructors, copy and
 * setGroup each build their own Group through a Group constructor instead of keeping the caller's
 * reference. The setters for name, description, coordinates and badge write only when the new
 * value differs from the current one. Equality and hash code depend only on the group id, while
 * ordering is delegated to Group.compareTo.
 */
package com.melritix.lanet.client.core.topology.groups.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.Group;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupMember;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupStateBean implements Comparable<GroupStateBean>, Serializable {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Not final because setGroup replaces it wholesale.
     */
    private Group group;

    // UI properties
    private boolean isEdited = false;
    private boolean isHighlighted = false;

    public GroupStateBean(Group group) {
        ValidationUtils.checkNull(group);
        this.group = new Group(group);
    }

    public GroupStateBean(String name) {
        ValidationUtils.checkNull(name);
        this.group = new Group(name);
    }

    /**
     * The flags live only in this bean, not in the Group, so the copy sets them separately or they
     * would reset to false.
     */
    public GroupStateBean copy() {
        GroupStateBean copy = new GroupStateBean(new Group(this.group));
        copy.setEdited(isEdited());
        copy.setHighlighted(isHighlighted());
        return copy;
    }

    public boolean contains(DeviceSerial deviceSerial) {
        if (this.group.hasMember(deviceSerial)) {
            return true;
        }

        return false;
    }

    public Point2D getCollapsedPoint() {
        return group.getCollapsedPoint();
    }

    public void setCollapsedPoint(Point2D collapsedPoint) {
        this.group.setCollapsedPoint(collapsedPoint);
    }

    public boolean hasCollapsedPoint() {
        return this.group.hasCollapsedPoint();
    }

    public Point2D getRelativePosition(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        GroupMember member = this.group.getMember(serial);
        // Precondition: the serial must be a member, because the returned member is dereferenced
        // without a check.
        return member.getPosition().getRelativePoint();
    }

    //--------------------------------------------------------------------------
    // Group attributes related methods
    //--------------------------------------------------------------------------

    public String getName() {
        return this.group.getName();
    }

    public void setName(String name) {
        ValidationUtils.checkNull(name);

        // The current name must be non-null because equals is called on it; an equal name leaves
        // the group untouched.
        if (!getName().equals(name)) {
            this.group.setName(name);
        }
    }

    public String getDescription() {
        return this.group.getDescription();
    }

    public void setDescription(String description) {
        ValidationUtils.checkNull(description);

        if (!getDescription().equals(description)) {
            this.group.setDescription(description);
        }
    }

    public double getLatitude() {
        return this.group.getLatitude();
    }

    public void setLatitude(double latitude) {
        // Plain double comparison: an equal value skips the write, while NaN never equals itself,
        // so a NaN is always written.
        if (getLatitude() != latitude) {
            this.group.setLatitude(latitude);
        }
    }

    public double getLongitude() {
        return this.group.getLongitude();
    }

    public void setLongitude(double longitude) {
        if (getLongitude() != longitude) {
            this.group.setLongitude(longitude);
        }
    }

    //--------------------------------------------------------------------------
    // Group member related methods
    //--------------------------------------------------------------------------

    public Color getBadge() {
        return this.group.getBadge();
    }

    public void setBadge(Color badge) {
        // The current badge must be non-null; a null argument never equals it and is passed on to
        // the group.
        if (!getBadge().equals(badge)) {
            this.group.setBadge(badge);
        }
    }

    public List<GroupMember> getMembers() {
        return this.group.getMemberList();
    }

    public GroupMember getGroupMember(DeviceSerial deviceSerial) {
        return this.group.getMember(deviceSerial);
    }

    public List<DeviceSerial> getMemberDeviceSerials() {
        return this.group.getMemberDeviceSerials();
    }

    public void setMembers(Collection<GroupMember> members) {
        this.group.setMembers(members);
    }

    //--------------------------------------------------------------------------
    // State / UI related methods
    //--------------------------------------------------------------------------

    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
    }

    public void setHighlighted(boolean isHighlighted) {
        this.isHighlighted = isHighlighted;
    }

    public boolean isHighlighted() {
        return this.isHighlighted;
    }

    public boolean isEdited() {
        return this.isEdited;
    }

    /**
     * Only existing members are removed, so removeMember never receives a serial that is absent.
     */
    public void removeDevice(DeviceSerial device) {
        if (this.group.hasMember(device)) {
            this.group.removeMember(device);
        }
    }

    //--------------------------------------------------------------------------
    // Object related methods
    //--------------------------------------------------------------------------

    @Override
    public String toString() {
        return "GroupName=" + this.group.getName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Depends only on the group id, giving 31 * 1 + id.hashCode(); two beans with the same id
        // hash alike whatever their other fields.
        result = (prime * result) + ( (group == null) ? 0 : group.getId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so an instance of a subclass is never equal to a bean of this class.
        if (getClass() == obj.getClass()) {
            GroupStateBean other = (GroupStateBean) obj;
            if (this.group.getId().equals(other.group.getId())) {
                return true;
            }
        }
        return false;
    }

    //--------------------------------------------------------------------------
    // Group identity methods
    //--------------------------------------------------------------------------

    public boolean isCollapsed() {
        return group.isCollapsed();
    }

    public void setCollapsed(boolean isCollapsed) {
        this.group.setCollapsed(isCollapsed);
    }

    public int getSize() {
        return group.getMemberList().size();
    }

    public GroupIdentifier getId() {
        return this.group.getId();
    }

    public void setId(GroupIdentifier id) {
        ValidationUtils.checkNull(id);
        this.group.setId(id);
    }

    /**
     * Copies the other bean's group but keeps this bean's edited and highlighted flags.
     */
    public void setGroup(GroupStateBean groupBean) {
        ValidationUtils.checkNull(groupBean);
        this.group = new Group(groupBean.group);
    }

    @Override
    public int compareTo(GroupStateBean o) {
        // A null argument sorts before any bean.
        if (o == null) {
            return 1;
        }

        return group.compareTo(o.group);
    }
}
