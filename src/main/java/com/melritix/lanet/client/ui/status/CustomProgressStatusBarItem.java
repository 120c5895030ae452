/*
 * Builds a popup holding three stacked progress items set to 67, 50 and 33 percent, each 600
 * pixels wide with the status "No Report". The "wrap" constraint puts each item on its own
 * MigLayout row.
 */
package com.melritix.lanet.client.ui.status;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.status.ProgressStatusBarItem;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CustomProgressStatusBarItem extends ProgressStatusBarItem {

   JidePopup popup = new JidePopup();   
   
   JPanel pnl = new JPanel(new MigLayout());

	public CustomProgressStatusBarItem() {
		
		ProgressStatusBarItem sbi = new ProgressStatusBarItem();
		sbi.setProgress(67);
		sbi.setProgressBarWidth(600);
		sbi.setProgressStatus("No Report");
		
		ProgressStatusBarItem sbi2 = new ProgressStatusBarItem();
		sbi2.setProgress(50);
		sbi2.setProgressBarWidth(600);
		sbi2.setProgressStatus("No Report");
		
		ProgressStatusBarItem sbi3 = new ProgressStatusBarItem();
		sbi3.setProgress(33);
		sbi3.setProgressBarWidth(600);
		sbi3.setProgressStatus("No Report");
		
		sbi.setDefaultStatus("No Report");
		pnl.add(sbi, "wrap");
		pnl.add(sbi2, "wrap");
		pnl.add(sbi3, "wrap");
		
		popup.getContentPane().add(pnl);
		popup.setFocusable(true);
		
	}
   
   public void showPopup() {
     // Anchors the popup to this status bar item.
     popup.showPopup(this);
   }

}
