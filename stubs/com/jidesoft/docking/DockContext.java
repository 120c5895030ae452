// Part of the JIDE Docking Framework stand-in (commercial, not served by Maven Central), the type of DockableFrame.getContext(): where a
// DockableFrame starts (mode, side, index, docked height) and the mode it is in now.
package com.jidesoft.docking;

public class DockContext {

    /** Modes of a frame. */
    public static final int STATE_HIDDEN = 0;
    public static final int STATE_FLOATING = 1;
    public static final int STATE_AUTOHIDE = 2;
    public static final int STATE_FRAMEDOCKED = 4;

    /** Sides a frame docks to; the sides may be or-ed together, as in DockingManager.setAllowedDockSides. */
    public static final int DOCK_SIDE_NORTH = 1;
    public static final int DOCK_SIDE_SOUTH = 2;
    public static final int DOCK_SIDE_EAST = 4;
    public static final int DOCK_SIDE_WEST = 8;
    public static final int DOCK_SIDE_CENTER = 16;

    private int initMode = STATE_FRAMEDOCKED;
    private int initSide = DOCK_SIDE_WEST;
    private int initIndex;
    private int dockedHeight;
    int currentMode = STATE_HIDDEN;
    int currentSide = DOCK_SIDE_WEST;
    int currentIndex;

    public void setInitMode(int mode) {
        initMode = mode;
    }

    public void setInitSide(int side) {
        initSide = side;
    }

    public void setInitIndex(int index) {
        initIndex = index;
    }

    /** Height of the frame when docked to the north or south side; 0 keeps its preferred height. */
    public void setDockedHeight(int height) {
        dockedHeight = height;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    int getInitMode() {
        return initMode;
    }

    int getInitSide() {
        return initSide;
    }

    int getInitIndex() {
        return initIndex;
    }

    int getDockedHeight() {
        return dockedHeight;
    }
}
