package com.melritix.lanet.commons.core.topology.groups;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * This class represents a non-graphical representation of a node/tunnel position
 * within a group.
 * <p>
 * Below terms are used to capture the concept:
 *      {@link #hasOriginalPoint() originalPoint}
 *      {@link #hasRelativePoint() relativePoint}
 * <p>
 * The {@code originalPoint} represents the point where the member was positioned
 * relative to its original group.
 * <p>
 * The {@code relativePoint} represents the position of a member relative to its current
 * group position.
 */
@ThreadSafe
public class GroupMemberPosition implements Serializable {
    /**
     * The relative position within a group where a member is positioned
     * prior to being moved to a new group position.  Therefore, this point
     * represents the original position the member had within its parent group.
     */
    private volatile Point2D originalPoint;
    /**
     * The relative position where a member is positioned now relative to its current
     * parent group.
     */
    private volatile Point2D relativePoint;

    public GroupMemberPosition() {
    }

    /**
     * Copies each point into a new Point2D.Double, so later changes to the other position's points
     * do not show through here. Missing points stay null.
     */
    public GroupMemberPosition(GroupMemberPosition otherPosition) {
        Point2D otherOriginalPoint = otherPosition.originalPoint;
        if (otherOriginalPoint != null) {
            this.originalPoint = new Point2D.Double(otherOriginalPoint.getX(), otherOriginalPoint.getY());
        }
        Point2D otherRelativePoint = otherPosition.relativePoint;
        if (otherRelativePoint != null) {
            this.relativePoint = new Point2D.Double(otherRelativePoint.getX(), otherRelativePoint.getY());
        }
    }

    /**
     * Stores the given reference as is. Mutating that point afterwards changes this position.
     */
    public void setOriginalPoint(Point2D originalPoint) {
        this.originalPoint = originalPoint;
    }

    public Point2D getOriginalPoint() {
        return originalPoint;
    }

    public void clearOriginalPoint() {
        this.originalPoint = null;
    }

    public boolean hasOriginalPoint() {
        return originalPoint != null;
    }

    /**
     * Calculate the relative position this position should hold based on the difference
     * between the old origin and the new origin.
     *
     * @param oldOrigin
     *          The old origin used as a reference point to calculate the
     *          point difference
     * @param newOrigin
     *          The new origin used as a reference point to calculate the
     *          point difference to be applied to the current position
     */
    public void calculateRelativePosition(Point2D oldOrigin, Point2D newOrigin) {
        // Reads the volatile field once, so both coordinates come from the same point even if
        // another thread replaces it meanwhile. originalPoint must be set, or this throws
        // NullPointerException.
        Point2D originalPointRef = originalPoint;

        double originalX = originalPointRef.getX();
        double originalY = originalPointRef.getY();

        double newX = newOrigin.getX();
        double newY = newOrigin.getY();

        // Shifts the original point by how far the origin moved. For example, original (10,5), old
        // origin (100,100) and new origin (130,90) give a shift of (30,-10) and a relative point
        // of (40,-5).
        double xDiff = newX - oldOrigin.getX();
        double yDiff = newY - oldOrigin.getY();

        // Always derived from originalPoint, which is left untouched, so repeated calls with the
        // same origins do not accumulate shifts.
        relativePoint = new Point2D.Double((originalX + xDiff), (originalY + yDiff));
    }

    public Point2D getRelativePoint() {
        return relativePoint;
    }

    public boolean hasRelativePoint() {
        return relativePoint != null;
    }

    public void clearRelativePoint() {
        this.relativePoint = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Matching on exact class means subclass instances never compare equal.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final GroupMemberPosition other = (GroupMemberPosition) obj;
        return (Objects.equals(getOriginalPoint(), other.getOriginalPoint()))
                && (Objects.equals(getRelativePoint(), other.getRelativePoint()));
    }

    @Override
    public int hashCode() {
        // The hash depends on mutable fields. Changing either point while the position is in a
        // hash-based collection leaves it under the wrong hash.
        int hash = 7;
        hash = 17 * hash + Objects.hashCode(originalPoint);
        hash = 17 * hash + Objects.hashCode(relativePoint);
        return hash;
    }
}
