/*
 * Shows a device's IP SLA tests in two panes, "Not Scheduled" and "Scheduled to Run", and saves
 * the user's changes to the device. The ids of the tests already scheduled are captured once, in
 * `running`, when the panel is built. After that, the selection in `dualListModel` is the set of
 * tests the user wants scheduled. `getToStart` and `getToStop` compare that selection with
 * `running`. The OK button is enabled only while that comparison finds a difference. Saving starts
 * the new tests, stops the removed ones and writes the configuration inside a progress window. The
 * dialog is disposed at the end, whether the save succeeds or fails.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.Property;
import com.jidesoft.list.AbstractDualListModel;
import com.jidesoft.list.DualList;
import com.jidesoft.list.DualListModel;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.NullPanel;
import com.jidesoft.swing.PartialEtchedBorder;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ui.ipsla.GenericPropertiesPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.util.ApplyKeyListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartStopIpSlaTestPanel extends JPanel {

	private final static Logger LOGGER = LogManager.getLogger();

	private static ImageIcon scheduledIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/scheduled.png");
	private static ImageIcon notScheduledIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/not_scheduled.png");
	@SuppressWarnings("unused")
	private static ImageIcon unknownIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_skipped.png");


	private JDialog parent;
	private IpSlaConfigure ipslaConfigure;
	@SuppressWarnings("unused")
	private DeviceSerial deviceSerial;
	/**
	 * Ids scheduled when the panel opened; never refreshed, so it stays the baseline for
	 * start/stop diffs and for the renderer's icons.
	 */
	private List<String> running;
	private DualListModel dualListModel;
	private GenericPropertiesPanel propertiesPane;
	private JButton okButton;
	/**
	 * Set by the first completed selection change and never reset; the diff in updateOkButton
	 * still decides the button state.
	 */
	private boolean hasChange = false;

	public StartStopIpSlaTestPanel(JDialog parent, DeviceSerial deviceSerial, IpSlaConfigure ipslaConfigure) {

		this.parent = parent;
		this.deviceSerial = deviceSerial;
		this.ipslaConfigure = ipslaConfigure;

		this.running = new ArrayList<String>();

		// The schedule entity id is matched against IpSla.getId() later, so both must use the same
		// id form.
		for (IpSlaScheduleEntity entity : ipslaConfigure.getIpSlaSchedule()) {
			running.add(entity.getId());
		}

		JPanel panel = new JPanel();
		// Two equal rows: the dual list on top, the properties of the clicked test below.
		panel.setLayout(new GridLayout(2,1));

		// Listing of the IP SLA tests.
		JComponent list = createList();
		panel.add(list);

		// Properties of the selected IP SLA test.
		propertiesPane = new GenericPropertiesPanel();
		panel.add(propertiesPane);

		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
		add(createButtonsPanel(), BorderLayout.SOUTH);
		
		// Escape closes the dialog without saving. It is attached only to components inside
		// `panel`; the buttons panel is added to this panel directly.
		KeyListener listener = new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					StartStopIpSlaTestPanel.this.parent.dispose();
				}
			}
			public void keyReleased(KeyEvent e) {}
			public void keyTyped(KeyEvent e) {}
		};
		
		ApplyKeyListener.applyListenerToAllComponents(panel, listener);

	}

	private JComponent createList() {

		List<IpSla> ipslas = ipslaConfigure.getIpSlas();
		// The model wraps the list from ipslaConfigure, so model index i is ipslas.get(i).
		dualListModel = new IPSlaDualListModel(ipslas);

		DualList ipslaDualList = new DualList(dualListModel);

		ipslaDualList.getOriginalListPane().setBorder(new JideTitledBorder(new PartialEtchedBorder(EtchedBorder.LOWERED, SwingConstants.TOP), "Not Scheduled:"));
		ipslaDualList.getSelectedListPane().setBorder(new JideTitledBorder(new PartialEtchedBorder(EtchedBorder.LOWERED, SwingConstants.TOP), "Scheduled to Run:"));

		// Only want add/remove buttons.
		ipslaDualList.setButtonVisible("moveUp", false);
		ipslaDualList.setButtonVisible("moveDown", false);
		ipslaDualList.setButtonVisible("moveToTop", false);
		ipslaDualList.setButtonVisible("moveToBottom", false);

		ListCellRenderer renderer = new IpSlaRenderer();
		ipslaDualList.setCellRenderer(renderer);

		// Preselecting the running tests puts them in the right pane; this runs before the
		// listener below is added, so it does not set hasChange.
		for (int i = 0; i < ipslas.size(); i++) {
			if (running.contains(ipslas.get(i).getId())) {
				dualListModel.addSelectionInterval(i, i);
			}
		}

		dualListModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent lse) {
			    // Skips intermediate events while a selection is still being adjusted, so the diff
			    // is computed once per change.
			    if (lse.getValueIsAdjusting()) {
                    return;
                }
				// If a test is moved back to its original pane, updateOkButton recomputes an empty
				// diff and disables the button again.
				hasChange = true;
				updateOkButton();
			}
		});

		// find the list widget for displaying the tests not scheduled.
		NullPanel p1 = (NullPanel) ipslaDualList.getOriginalListPane();
		JScrollPane s1 = (JScrollPane) p1.getComponent(0);
		JViewport v1 = s1.getViewport();
		final JList leftList = (JList) v1.getComponent(0);
		leftList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent lse) {
			    if (lse.getValueIsAdjusting()) {
                    return;
                }
				// Both panes write to the same propertiesPane, so the most recent click in either
				// pane decides what is shown.
				IpSla ipsla = (IpSla) leftList.getSelectedValue();
				List<Property> ipslaProperties = new ArrayList<Property>(IpSlaProperties.makeIpSlaProperties(ipsla));
				propertiesPane.setProperties(ipslaProperties);
			}
		});
		
		// find the list widget for displaying the tests scheduled to run.
		NullPanel p2 = (NullPanel) ipslaDualList.getSelectedListPane();
		JScrollPane s2 = (JScrollPane) p2.getComponent(0);
		JViewport v2 = s2.getViewport();
		final JList rightList = (JList) v2.getComponent(0);
		rightList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent lse) {
			    if (lse.getValueIsAdjusting()) {
                    return;
                }
					IpSla ipsla = (IpSla) rightList.getSelectedValue();
					List<Property> ipslaProperties = new ArrayList<Property>(IpSlaProperties.makeIpSlaProperties(ipsla));
					propertiesPane.setProperties(ipslaProperties);
			}
		});

		return ipslaDualList;

	}

	private JComponent createButtonsPanel() {

		ButtonPanel buttonPanel = new ButtonPanel();
		// A 6-pixel top gap separates the buttons from the lists.
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

		okButton = new JButton("Save to Device");
		// Starts disabled because the initial selection equals `running`.
		okButton.setEnabled(false);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {

				// Hides the dialog so that only the progress window shows during the device work;
				// disposal happens in the finally block.
				parent.setVisible(false);

				try {

					UiUtils.runWithProgressWindow(new Callable<Object>() {
						@Override
						public String call() throws Exception {

							// Order: schedule the newly selected tests, stop the deselected ones,
							// then save. stopIpSlas returns the ids it could not stop, and the
							// save still runs when that list is non-empty.
							ipslaConfigure.scheduleIpSlasNow(getToStart());
							List<String> notStopped = ipslaConfigure.stopIpSlas(getToStop());

							ipslaConfigure.saveToRouter(parent);

							if (!notStopped.isEmpty()) {

								// Some tests that were previously running can not be stopped.
								JPanel panel = new JPanel(new BorderLayout());
								panel.add(new JLabel("The following tests cannot be unscheduled."), BorderLayout.NORTH);
								JList list = new JList(notStopped.toArray());
								panel.add(new JScrollPane(list), BorderLayout.CENTER);

								// Reports the unstoppable tests in a scrollable list after the
								// save has already been done.
								JOptionPane.showMessageDialog(parent, panel, "Unscheduling Test.\n", JOptionPane.ERROR_MESSAGE);

							}
							return null;
						}
					}, SdfUiUtils.getParentWindow(StartStopIpSlaTestPanel.this), "Saving to device...");

				} catch (ConnectionUnavailableException cue) {

					LOGGER.error("", cue);
					JOptionPane.showMessageDialog(parent, "Connection unavailable.\n" + cue, "Error Saving to Device", JOptionPane.ERROR_MESSAGE);
					return;

				} catch (InvalidChangeException ichge) {

					LOGGER.error("", ichge);
					JOptionPane.showMessageDialog(parent, "Invalide change.\n" + ichge, "Error Saving to Device", JOptionPane.ERROR_MESSAGE);
					return;

				} catch (InvalidConfigException icone) {

					LOGGER.error("", icone);
					JOptionPane.showMessageDialog(parent, "Invalide config.\n" + icone, "Error Saving to Device", JOptionPane.ERROR_MESSAGE);
					return;

				} catch (CliConfigureException cce) {

					LOGGER.error("", cce);
					JOptionPane.showMessageDialog(parent, "Cli configure exception.\n" + cce, "Error Saving to Device", JOptionPane.ERROR_MESSAGE);
					return;

				} catch (Exception exp) {

					LOGGER.error("", exp);
					JOptionPane.showMessageDialog(parent, "Failed to start or stop IP SLA tests.\n" + exp, "Error Saving to Device", JOptionPane.ERROR_MESSAGE);
					return;

				} finally {
					// Runs on success and after every catch, so the dialog never reappears after
					// being hidden.
					parent.dispose();
				}
			}
		});

		ActionBean closeAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				parent.dispose();
			}
		});
		JButton cancelButton = new JButton(closeAction);

		buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);

		return buttonPanel;

	}

	/** Returns the ids of the tests to be started. */
	private List<String> getToStart() {
		// Example: running = {1, 2}, and the selected indices map to ids 2 and 3, so toStart = [3]
		// and getToStop gives [1].
		List<String> toStart = new ArrayList<String>();
		int[] selection = dualListModel.getSelectedIndices();
		for (int i : selection) {
			IpSla ipsla = (IpSla) dualListModel.getElementAt(i);
			if (!running.contains(ipsla.getId())) {
				toStart.add(ipsla.getId());
			}
		}
		return toStart;
	}

	/** Returns the ids of the tests to be stopped. */
	private List<String> getToStop() {
		// Collects unselected entries that were running at open time; tests that were never
		// running are ignored.
		List<String> toStop = new ArrayList<String>();
		for (int i = 0; i < dualListModel.getSize(); i++) {
			if (!dualListModel.isSelectedIndex(i)) {
				IpSla ipsla = (IpSla) dualListModel.getElementAt(i);
				if (running.contains(ipsla.getId())) {
					toStop.add(ipsla.getId());
				}
			}
		}
		return toStop;
	}

	/**
	 * Resets to disabled first so that a diff which has become empty turns the button off.
	 */
	private void updateOkButton() {
		okButton.setEnabled(false);
		if (hasChange && (getToStart().size() > 0 || getToStop().size() > 0)) {
			okButton.setEnabled(true);
		}
	}

	/**
	 * Supplies the elements only; selection state is kept by AbstractDualListModel and is what the
	 * dual list shows as the right pane.
	 */
	static class IPSlaDualListModel extends AbstractDualListModel {

		private List<IpSla> ipslas;

		public IPSlaDualListModel(List<IpSla> ipslas) {
			this.ipslas = ipslas;
		}

		@Override
		public int getSize() {
			return ipslas.size();
		}

		@Override
		public IpSla getElementAt(int index) {
			return ipslas.get(index);
		}

	}

	/**
	 * Non-static so it can read `running`. The icon therefore shows the state when the panel
	 * opened, not the pane the test is in now. The text is the id followed by two spaces and the
	 * tag, when a tag exists.
	 */
	class IpSlaRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Values that are not IpSla keep the default text with no icon.
			if (value instanceof IpSla) {
				IpSla ipsla = (IpSla) value;
				String id = ipsla.getId();
				Icon icon = running.contains(id) ? scheduledIcon : notScheduledIcon;
				if (ipsla.getTag() != null) {
					id += "  " + ipsla.getTag();
				}
				label.setText(id);
				label.setIcon(icon);
			}
			return label;
		}

	}

}
