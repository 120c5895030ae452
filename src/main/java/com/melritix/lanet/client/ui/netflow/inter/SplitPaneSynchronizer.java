/*
 * Keeps a follower split pane's dividers at the same positions as a leader's while the user drags.
 * On release it also records the leader's positions in the shared divLoc list.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.jidesoft.swing.JideSplitPane;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

/**
 * Synchronizes the divider locations of a follower split pane with those of a leader split pane.
 * */
public class SplitPaneSynchronizer implements MouseListener, MouseMotionListener {
	JideSplitPane leader;
	JideSplitPane follower;
	List<Integer> divLoc;

	public SplitPaneSynchronizer(JideSplitPane leader, JideSplitPane follower, List<Integer> divLoc) {
		this.leader = leader;
		this.follower = follower;
		this.divLoc = divLoc;
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
		divLoc.clear();
		// With four components in each pane, count is 3 and the loop copies dividers 0 and 1; a
		// count of 1 or less copies nothing and leaves divLoc empty.
		int count = Math.min(leader.getComponentCount() - 1, follower.getComponentCount() - 1);
		if (count > 1) {
			for (int i=0; i < count -1 ; i++) {
				divLoc.add(leader.getDividerLocation(i));
				follower.setDividerLocation(i, leader.getDividerLocation(i));
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		int count = Math.min(leader.getComponentCount() - 1, follower.getComponentCount() - 1);
		if (count > 1) {
			for (int i=0; i < count -1 ; i++) {
				follower.setDividerLocation(i, leader.getDividerLocation(i));
			}
		}

	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}
}
