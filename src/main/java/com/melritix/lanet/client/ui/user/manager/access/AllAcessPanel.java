/*
 * Shows two checkboxes that grant a user view access and configure access to all devices, and
 * keeps them consistent: configure access requires view access. Each checkbox change, whether made
 * by the user or through loadAccessSettings, is published as a SelectionChangeEvent to every
 * subscriber added through addSubscriber. Subscribers should be added before loadAccessSettings if
 * they need the initial state.
 */
package com.melritix.lanet.client.ui.user.manager.access;

import com.melritix.lanet.commons.util.pubsub.BasicPublisher;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.Subscriber;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class AllAcessPanel extends JPanel {
	/**
	 * Delivers each SelectionChangeEvent to the subscribers registered through addSubscriber.
	 */
	private final BasicPublisher publisher;
	private final JCheckBox chckbxAllowViewAccess;
	private final JCheckBox chckbxAllowAllAccess;

	public AllAcessPanel() {
		publisher = new BasicPublisher();
		setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "All access", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));

		setLayout(new MigLayout("", "[grow]", "[][][]"));

		JLabel lblCheckTheBox = new JLabel("Check the box to enable the full access for all the devices based upon the role for this user.");
		add(lblCheckTheBox, "cell 0 0");

		chckbxAllowViewAccess = new JCheckBox("Allow view access to all devices (including historical)");
		add(chckbxAllowViewAccess, "cell 0 1");

		chckbxAllowAllAccess = new JCheckBox("Allow configure access to all devices (includes storing credentials)");
		add(chckbxAllowAllAccess, "cell 0 2");

		chckbxAllowViewAccess.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Losing view access also removes configure access
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					// If the configure box was checked, this unchecks it, which fires that box's
					// own listener as well, so subscribers can receive two ALL_ACCESS events for
					// one click.
					setAllAccess(false);
				}
				notifySubscribersOfCheckboxChange(chckbxAllowViewAccess, AccessType.VIEW_ACCESS);
			}
		});

		chckbxAllowAllAccess.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Configure access implies view access
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// If the view box was unchecked, checking it here fires the view listener too,
					// so VIEW_ACCESS may be published twice.
					setViewAccess(true);
				}
				notifySubscribersOfCheckboxChange(chckbxAllowAllAccess, AccessType.ALL_ACCESS);
			}
		});
	}

	/**
	 * Order matters because the listeners couple the boxes. Example: (true, false, true, true)
	 * first unchecks view, then checking configure re-checks view, ending with both selected. The
	 * enabled flags only stop the user from clicking; they do not stop this coupling.
	 */
	public void loadAccessSettings(boolean viewEnable, boolean viewSelected, boolean allEnable, boolean allSelected) {
		chckbxAllowViewAccess.setEnabled(viewEnable);
		setViewAccess(viewSelected);
		chckbxAllowAllAccess.setEnabled(allEnable);
		setAllAccess(allSelected);
	}

	/**
	 * Publishes an event even when the box was already in the requested state, so an event does
	 * not always mean the state changed.
	 */
	private void setViewAccess(boolean enable) {
		chckbxAllowViewAccess.setSelected(enable);
		notifySubscribersOfCheckboxChange(chckbxAllowViewAccess, AccessType.VIEW_ACCESS);
	}

	private void setAllAccess(boolean enable) {
		chckbxAllowAllAccess.setSelected(enable);
		notifySubscribersOfCheckboxChange(chckbxAllowAllAccess, AccessType.ALL_ACCESS);
	}

	public boolean isAllAccessEnabled() {
		return chckbxAllowAllAccess.isSelected();
	}

	public boolean isViewAccessEnabled() {
		return chckbxAllowViewAccess.isSelected();
	}

	public void addSubscriber(Subscriber subscriber) {
		publisher.addSubscriber(subscriber);
	}

	private void notifySubscribersOfCheckboxChange(JCheckBox source, AccessType type) {
		// Takes the selection state now, so the event keeps this value even if the box changes
		// later.
		SelectionChangeEvent changeEvent = new SelectionChangeEvent(source, type, source.isSelected());
		publisher.updateModelSubscribers(changeEvent);
	}

	public class SelectionChangeEvent implements ModelEvent {
		private final JCheckBox source;
		private final AccessType type;
		private final boolean isSelected;

		public SelectionChangeEvent(JCheckBox source, AccessType type, boolean isSelected) {
			this.source = source;
			this.type = type;
			this.isSelected = isSelected;
		}

		public AccessType getType() {
			return type;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public Object getSource() {
			return source;
		}
	}

	public static enum AccessType {
		VIEW_ACCESS, ALL_ACCESS;
	}
}
