/*
 * Shows the LAN topology legend, whose top section follows the current VLAN selection. When the
 * parent device labels are requested, a title goes in slot 0 and a panel of VLAN highlight and
 * spanning tree labels goes in slot 1, both above the device labels. The polling-disabled label, a
 * separator and the shared ACL, not-configured and VLAN labels are appended below. optionsChanged
 * later rebuilds slot 1 and the title on the Swing event thread.
 */
package com.melritix.lanet.client.ui.topology.legend;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.system.LanSystemTopologyOptionsListener;
import com.melritix.lanet.client.ui.topology.system.LanTopologyOptions;
import com.melritix.lanet.client.ui.topology.system.LanTopologyOptionsEvent;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class LanTopologyLegend extends SystemTopologyLegend implements LanSystemTopologyOptionsListener {
	
	//Always Top
	private final List<JComponent> vlanHighlightLabels = Arrays.asList(
			new JLabel("VLAN Paths/Connections", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/vlan_highlight.png"), SwingConstants.LEFT)
			);
	
	//Shown below 'vlanHighlightLabels' when spanning tree is shown
	private final List<JComponent> spanningTreeLabels = Arrays.asList(
			new JLabel("Spanning Tree Root Bridge", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/stp_root_bridge.png"), SwingConstants.LEFT),
			new JLabel("Spanning Tree Forwarding Connection", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/line_ipsla_normal.png"), SwingConstants.LEFT),
			new JLabel("Spanning Tree Listening/Learning Connection", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/stp_listen_learn.png"), SwingConstants.LEFT),
			new JLabel("Spanning Tree Blocking Connection", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/line_ipsla_error.png"), SwingConstants.LEFT)
			);
	
	private final List<JComponent> bottomListLabels = Arrays.asList(
			new JLabel("LAN Polling Disabled Icon", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/overlay_tech_pollingdisabled_small.png"), SwingConstants.LEFT)
			); 
	
	private final JLabel legendTitle = new JLabel();
	
	private volatile LanTopologyOptions options;

	public LanTopologyLegend(boolean addSystemTopologyLegend, LanTopologyOptions options) {
		super(addSystemTopologyLegend);
		
		ValidationUtils.checkNull(options);
		this.options = options;
		
		// The title and top panel go in at 0 and 1 only in this case, so they sit above the device
		// labels the parent has already added.
		if (addSystemTopologyLegend) {
			setLegendTitle(options);
			addLabel(legendTitle, 0);
			addLabel(createTopLegendPanel(options), 1);
		}
				
		for (JComponent component : bottomListLabels) {
			addLabel(component);
		}	
		
		addLabel(new JSeparator(SwingConstants.HORIZONTAL));
		addAclLabel();
		addNotConfiguredLabel();
		addVlanInterfaceLabel();
		
	}

	/**
	 * Only the text of the single legendTitle label changes, so its slot stays fixed. For example,
	 * a selected index of 10 gives "Selected VLAN 10".
	 */
	private void setLegendTitle(LanTopologyOptions options) {
		if (options.hasSelectedVlanIndex()) {
			legendTitle.setText("Selected VLAN " + options.getSelectedVlanIndex().toString());
		} else {
			legendTitle.setText("No Selected VLAN");
		}
	}

	/**
	 * Starts with a 4-pixel strut, and without a selected VLAN the panel holds only that strut.
	 * With a VLAN it adds the highlight label if highlighting is on, the four spanning tree labels
	 * if spanning tree is on, and then a separator. The labels are shared field instances that
	 * Swing moves from the old panel into the new one.
	 */
	private JPanel createTopLegendPanel(LanTopologyOptions options) {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.add(Box.createVerticalStrut(4));

		if (options.hasSelectedVlanIndex()) {
			if (options.isHighlightSelectedVlan()) {
				for (JComponent component : vlanHighlightLabels) {
					panel.add(component);
				}
			}
			if (options.isShowSpanningTree()) {
				for (JComponent component : spanningTreeLabels) {
					panel.add(component);
				}
			}

			panel.add(new JSeparator(SwingConstants.HORIZONTAL));
		} 

		return panel;
	}

	@Override
	public void optionsChanged(final LanTopologyOptionsEvent event) {
		// A VLAN newly selected with either flag on rebuilds slot 1, and a VLAN deselected
		// rebuilds it as a bare strut panel. A VLAN that is still selected, or newly selected with
		// both flags off, rebuilds only if a flag changed. Otherwise only the title changes. For
		// example, going from no VLAN to VLAN 10 with both flags off falls to the third case,
		// finds the flags equal and just retitles. Each rebuild assumes slot 1 holds the top
		// panel.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				if ( !event.getOldOptions().hasSelectedVlanIndex() && event.getNewOptions().hasSelectedVlanIndex() && 
						(event.getNewOptions().isHighlightSelectedVlan() || event.getNewOptions().isShowSpanningTree()) ) {
					removeLabel(1);
					addLabel(createTopLegendPanel(event.getNewOptions()), 1);
					setLegendTitle(event.getNewOptions());
				} else if (event.getOldOptions().hasSelectedVlanIndex() && !event.getNewOptions().hasSelectedVlanIndex()) {
					removeLabel(1);
					addLabel(createTopLegendPanel(event.getNewOptions()), 1);
					setLegendTitle(event.getNewOptions());
				} else if (event.getNewOptions().hasSelectedVlanIndex()) {
					if (event.getOldOptions().isHighlightSelectedVlan() == event.getNewOptions().isHighlightSelectedVlan() && 
							event.getOldOptions().isShowSpanningTree() == event.getNewOptions().isShowSpanningTree() ) {
						setLegendTitle(event.getNewOptions());
					} else {
						removeLabel(1);
						addLabel(createTopLegendPanel(event.getNewOptions()), 1);
						setLegendTitle(event.getNewOptions());
					}
				} else {
					setLegendTitle(event.getNewOptions());
				}
			}
		};
		
		// Swing components must be changed on the event dispatch thread, so calls from other
		// threads are queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

}
