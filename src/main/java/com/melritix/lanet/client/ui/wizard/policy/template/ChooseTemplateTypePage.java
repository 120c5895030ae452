/*
 * Lets the user pick between a monitoring and an advanced template path and, optionally, an
 * interface and direction to apply the generated policy to. The interface choice is written into
 * the TemplateWizardModel as an InterfaceServicePort as soon as the controls change. The radio
 * choice decides, via updateNextPage, which page the wizard owner shows next and which step titles
 * the left StepsPane lists. Page event 3199 reloads the interface list and control states from the
 * model, while event 3200 and radio clicks reroute the next page.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.JavaStepsPane;
import com.jidesoft.wizard.StepsPane;
import com.jidesoft.wizard.WizardDialogPane;
import com.melritix.commons.ui.Renderers;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

class ChooseTemplateTypePage extends AbstractTemplateWizardPage {

	private static final String DESCRIPTION = "Policy templates allow you to quickly start monitoring or controlling traffic on your network.  Policies do not take effect until they are " +
			"applied to an interface.  Select the type of policy template you would like to create, and which interface you would like to apply it to.";

	private final String title;
	/**
	 * Step title lists for the monitoring and advanced paths; the pane starts with the monitoring
	 * list, which matches the initially selected monitoring radio.
	 */
	private final List<String> monitoringSteps;
	private final List<String> advancedSteps;

	private JCheckBox interfaceCheck;
	private JComboBox interfaceNameCombo;
	private JComboBox interfaceDirectionCombo;
	private JRadioButton monitoringRadio;
	private JRadioButton advancedRadio;
	/**
	 * True while event 3199 fills the controls from the model, so the item listener does not write
	 * those programmatic changes back as a new service port.
	 */
	private boolean updatingForm;

	public ChooseTemplateTypePage(String title, final TemplateWizardModel model, final List<String> monitoringSteps, final List<String> advancedSteps) {
		// createStepsPane runs before the checks below, so a null monitoringSteps fails there with
		// the message pageTitles is null.
		super(title, DESCRIPTION, model, createStepsPane(monitoringSteps));
		if (title == null) {
			throw new IllegalArgumentException("title is null");
		}
		if (model == null) {
			throw new IllegalArgumentException("model is null");
		}
		if (monitoringSteps == null) {
			throw new IllegalArgumentException("monitoringSteps is null");
		}
		if (advancedSteps == null) {
			throw new IllegalArgumentException("advancedSteps is null");
		}

		this.title = title;
		this.monitoringSteps = monitoringSteps;
		this.advancedSteps = advancedSteps;

		addPageListener(new PageListener() {
			@Override
			public void pageEventFired(PageEvent pageEvent) {
				switch (pageEvent.getID()) {
				case 3199:
					updatingForm = true;
					try {
						// Names come from the config model filtered by the model's selected
						// interface names and are sorted with the primary collator; an empty list
						// disables the checkbox.
						Vector<String> interfaceNames = new Vector<String>(model.getConfigModel().getInterfaceNames(model.getSelectedInterfaceNames()));
						interfaceCheck.setEnabled(!interfaceNames.isEmpty());

						Collections.sort(interfaceNames, Utils.getPrimaryCollator());
						interfaceNameCombo.setModel(new DefaultComboBoxModel<String>(interfaceNames));

						InterfaceServicePort servicePort = model.getServicePort();
						// Ticking the checkbox here still enables the combos, because the
						// listener's enable step runs outside the updatingForm guard.
						interfaceCheck.setSelected(servicePort != null);
						if (servicePort != null) {
							interfaceNameCombo.setSelectedItem(servicePort.getName());
							interfaceDirectionCombo.setSelectedItem(servicePort.getInterfaceDirection());
						}
					} finally {
						updatingForm = false;
					}
					break;

				case 3200:
					updateNextPage();
					break;
				}
			}
		});
	}

	public JComponent createWizardContent() {
		final JLabel interfaceLabel = new JLabel("Interface:");
		interfaceCheck = new JCheckBox("Apply the generated policy to the following interface:");
		interfaceNameCombo = new JComboBox();
		interfaceNameCombo.setEnabled(false);
		interfaceDirectionCombo = new JComboBox(InterfaceDirection.values());
		interfaceDirectionCombo.setRenderer(Renderers.getLabeledListCellRenderer());
		interfaceDirectionCombo.setEnabled(false);

		ItemListener itemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Shared by the checkbox and both combos, so a change in any of them rebuilds the
				// service port from the current state of all three.
				final boolean apply = interfaceCheck.isSelected();
				interfaceNameCombo.setEnabled(apply);
				interfaceDirectionCombo.setEnabled(apply);

				if (!updatingForm) {
					final String interfaceName = (String) interfaceNameCombo.getSelectedItem();
					final InterfaceDirection direction = (InterfaceDirection) interfaceDirectionCombo.getSelectedItem();
					InterfaceServicePort servicePort = null;
					// A port is built only when the box is ticked, both combos have a value and
					// the config model has the interface; for example, unticking, or picking a
					// name the config model lacks, stores null.
					if (apply && interfaceName != null && direction != null && model.getConfigModel().hasInterface(interfaceName)) {
						servicePort = new InterfaceServicePort(interfaceName, direction);
					}
					model.setServicePort(servicePort);
				}
			}
		};

		interfaceCheck.addItemListener(itemListener);
		interfaceNameCombo.addItemListener(itemListener);
		interfaceDirectionCombo.addItemListener(itemListener);

		monitoringRadio = new JRadioButton();
		final JLabel monitoringRadioLabel = new JLabel("Use a Monitoring Template");
		monitoringRadioLabel.setLabelFor(monitoringRadio);
		monitoringRadioLabel.setFont(monitoringRadioLabel.getFont().deriveFont(Font.BOLD));
		final JLabel monitoringLabel = new JLabel("Use this policy template to start monitoring traffic on your network");

		advancedRadio = new JRadioButton();
		final JLabel advancedRadioLabel = new JLabel("Use Advanced Templates");
		advancedRadioLabel.setLabelFor(advancedRadio);
		advancedRadioLabel.setFont(advancedRadioLabel.getFont().deriveFont(Font.BOLD));
		final JLabel advancedLabel = new JLabel("Choose from a list of available policy templates to control traffic on your network");

		link(monitoringRadioLabel, monitoringRadio);
		link(monitoringLabel, monitoringRadio);
		link(advancedRadioLabel, advancedRadio);
		link(advancedLabel, advancedRadio);

		final ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(monitoringRadio);
		radioGroup.add(advancedRadio);
		// Selected through setSelected before the action listener is added, so no reroute happens
		// here; the defaults already match the monitoring steps pane.
		monitoringRadio.setSelected(true);

		ActionListener radioListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateNextPage();
			}
		};
		monitoringRadio.addActionListener(radioListener);
		advancedRadio.addActionListener(radioListener);

		JPanel panel = new JPanel(new MigLayout("insets 0 n n n, fillx", "[][growprio 101]", "[]0[][]0[]unrelated[][]"));

		panel.add(monitoringRadio, "");
		panel.add(monitoringRadioLabel, "span");
		panel.add(monitoringLabel, "growx 1, skip, span");

		panel.add(advancedRadio, "");
		panel.add(advancedRadioLabel, "span");
		panel.add(advancedLabel, "growx 1, skip, span");

		panel.add(interfaceCheck, "span 2, wrap");
		panel.add(interfaceLabel, "span 2, split 3, gapbefore indent");
		panel.add(interfaceNameCombo, "grow 1");
		panel.add(interfaceDirectionCombo, "width pref!, wrap");

		return panel;
	}

	@Override
	protected void updateModel() {
		// do nothing; changes are made as they happen
	}

	@Override
	public void showHelp() {
		SdfHelpUtil.getInstance().showHelp("TemplateWizard.ChooseTemplateTypePage");
	}

	private void updateNextPage() {
		final WizardDialogPane owner = getOwner();
		if (owner != null) {
			// The two page titles differ only by a trailing space, so they must match the owner's
			// page titles exactly; a title that is not found leaves the next page unchanged.
			final String targetPage = advancedRadio.isSelected() ? "Select a Policy Template " : "Select a Policy Template";
			final AbstractDialogPage nextPage = owner.getPageByTitle(targetPage);
			if (nextPage != null) {
				owner.setNextPage(nextPage);
			}
		}

		// Only a StepsPane left pane is updated; the list is swapped and this page's title is
		// reselected so the highlighted step stays on this page.
		JComponent comp = getCustomLeftPane();
		if (comp instanceof StepsPane) {
			final List<String> steps = advancedRadio.isSelected() ? advancedSteps : monitoringSteps;
			final StepsPane stepsPane = (StepsPane) comp;
			stepsPane.setPageList(steps);
			stepsPane.setSelectedPage(title, false);
		}
	}

	/**
	 * Static because it is called in the super constructor argument, before any instance state
	 * exists.
	 */
	private static StepsPane createStepsPane(final List<String> pageTitles) {
		if (pageTitles == null) {
			throw new IllegalArgumentException("pageTitles is null");
		}

		final StepsPane stepsPane = new JavaStepsPane();
		stepsPane.setPageList(pageTitles);
		stepsPane.setBackground(Color.WHITE);
		return stepsPane;
	}

}
