/*
 * Offers two built-in monitoring policy templates, one NBAR-based and one ACL-based, as a radio
 * choice, and records the chosen template and its base policy name in the shared
 * TemplateWizardModel. Both policies are read once from class resources in the static initializer.
 * On page event 3199 a TemplateApplier checks each policy against the model's current config model
 * and service port, and only the radios it accepts are enabled, with one of them preselected.
 * After that the radio listeners keep the model in step with clicks, and each change ends in
 * updateNextAndFinishButton.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.StepsPane;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.ConfigModelPersistence;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ChooseMonitorTemplatePage extends AbstractTemplateWizardPage {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String DESCRIPTION = "";
	private static final String MONITOR_NBAR_POLICY_RESOURCE = "monitor_nbar.qos-policy";
	private static final String MONITOR_ACL_POLICY_RESOURCE = "monitor_acl.qos-policy";
	/**
	 * Null when its resource fails to load, which keeps the matching radio disabled.
	 */
	private static final PolicyModel MONITOR_NBAR_POLICY;
	private static final PolicyModel MONITOR_ACL_POLICY;
	private static final String MONITOR_NBAR_POLICY_BASE_NAME = "MonitorUsingNbar";
	private static final String MONITOR_ACL_POLICY_BASE_NAME = "MonitorUsingAcls";

	/**
	 * Reused for both policies: each refresh points it at the model's config model and service
	 * port, then swaps in one policy at a time before calling isApplied().
	 */
	private final TemplateApplier templateApplier;

	private JRadioButton nbarRadio;
	private JRadioButton aclRadio;

	static {
		// Loading goes through a local so the final field is assigned exactly once even when
		// reading throws; the error is logged instead of failing class initialization.
		PolicyModel policy = null;
		try {
			policy = ConfigModelPersistence.readPolicyModel(ChooseMonitorTemplatePage.class.getResource(MONITOR_NBAR_POLICY_RESOURCE)).getEntity();
		} catch (Exception e) {
			LOGGER.error("failed to load built-in policy for monitoring using nbar", e);
		}
		MONITOR_NBAR_POLICY = policy;

		policy = null;
		try {
			policy = ConfigModelPersistence.readPolicyModel(ChooseMonitorTemplatePage.class.getResource(MONITOR_ACL_POLICY_RESOURCE)).getEntity();
		} catch (Exception e) {
			LOGGER.error("failed to load built-in policy for monitoring using acls", e);
		}
		MONITOR_ACL_POLICY = policy;
	}

	public ChooseMonitorTemplatePage(String title, final TemplateWizardModel model, StepsPane stepsPane) {
		super(title, DESCRIPTION, model, stepsPane);
		templateApplier = new TemplateApplier(model.getConfigModel(), false, false);

		addPageListener(new PageListener() {
			@Override
			public void pageEventFired(PageEvent pageEvent) {
				switch (pageEvent.getID()) {
				case 3199:

					JRadioButton selection = null;
					templateApplier.setConfigModel(model.getConfigModel());
					templateApplier.setServicePort(model.getServicePort());

					boolean canApplyNbar = false;
					// NBAR also needs model.isNbarSupported(); for example, with both resources
					// loaded, NBAR unsupported and the ACL policy accepted, only the ACL radio is
					// enabled.
					if (MONITOR_NBAR_POLICY != null && model.isNbarSupported()) {
						templateApplier.setPolicyModel(MONITOR_NBAR_POLICY);
						if (templateApplier.isApplied()) {
							canApplyNbar = true;
						}
					}

					boolean canApplyAcl = false;
					if (MONITOR_ACL_POLICY != null) {
						templateApplier.setPolicyModel(MONITOR_ACL_POLICY);
						if (templateApplier.isApplied()) {
							canApplyAcl = true;
						}
					}

					nbarRadio.setEnabled(canApplyNbar);
					aclRadio.setEnabled(canApplyAcl);
					// NBAR is chosen only when it is usable and the stored preference asks for it;
					// otherwise ACL is chosen whenever usable, so a first visit with both usable
					// and the flag false lands on ACL.
					if (canApplyNbar && model.isMonitorUsingNbar()) {
						nbarRadio.setSelected(true);
						// Set directly because setSelected on an already selected radio fires no
						// item event, so the listener would not update the model.
						model.setSelectedTemplate(MONITOR_NBAR_POLICY);
						model.setBasePolicyName(MONITOR_NBAR_POLICY_BASE_NAME);
					} else if (canApplyAcl) {
						aclRadio.setSelected(true);
						model.setSelectedTemplate(MONITOR_ACL_POLICY);
						model.setBasePolicyName(MONITOR_ACL_POLICY_BASE_NAME);
					} else {
						// Clearing the group fires a deselect on any selected radio; the explicit
						// nulls cover the case where none was selected.
						nbarRadio.getModel().getGroup().clearSelection();
						model.setSelectedTemplate(null);
						model.setBasePolicyName(null);
					}

					updateNextAndFinishButton();
					break;

				case 3200:
					Component source = (Component) pageEvent.getSource();
					String sourceName = source != null ? source.getName() : null;
					// Only a source named BACK clears the choice, so stepping back leaves no
					// template in the model.
					if (sourceName != null && sourceName.equals("BACK")) {
						model.setSelectedTemplate(null);
						model.setBasePolicyName(null);
					}
					break;
				}
			}
		});
	}

	public JComponent createWizardContent() {
		final JPanel panel = new JPanel(new MigLayout("insets 0 n n n, fillx", "", "[]0[]unrelated[]0[]"));

		nbarRadio = new JRadioButton();
		final JLabel nbarRadioLabel = new JLabel("Monitor using NBAR");
		nbarRadioLabel.setLabelFor(nbarRadio);
		nbarRadioLabel.setFont(nbarRadioLabel.getFont().deriveFont(Font.BOLD));
		final JLabel nbarLabel = new JLabel("<html>Use this policy template to detect applications using NBAR and classify the traffic into 11 classes</html>");

		aclRadio = new JRadioButton();
		final JLabel aclRadioLabel = new JLabel("Monitor using ACLs");
		aclRadioLabel.setLabelFor(aclRadio);
		aclRadioLabel.setFont(aclRadioLabel.getFont().deriveFont(Font.BOLD));
		final JLabel aclLabel = new JLabel("<html>Use this policy template to detect applications based on pre-determined ACLs and classify the traffic into 11 classes</html>");

		link(nbarRadioLabel, nbarRadio);
		link(nbarLabel, nbarRadio);
		link(aclRadioLabel, aclRadio);
		link(aclLabel, aclRadio);

		final ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(nbarRadio);
		radioGroup.add(aclRadio);

		nbarRadio.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Any deselect clears the model, which covers clearSelection; when switching
				// radios the group deselects the old button before selecting the new one, so the
				// new template is what remains.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					model.setSelectedTemplate(MONITOR_NBAR_POLICY);
					model.setBasePolicyName(MONITOR_NBAR_POLICY_BASE_NAME);
				} else {
					model.setSelectedTemplate(null);
					model.setBasePolicyName(null);
				}

				updateNextAndFinishButton();
			}
		});

		aclRadio.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					model.setSelectedTemplate(MONITOR_ACL_POLICY);
					model.setBasePolicyName(MONITOR_ACL_POLICY_BASE_NAME);
				} else {
					model.setSelectedTemplate(null);
					model.setBasePolicyName(null);
				}

				updateNextAndFinishButton();
			}
		});

		panel.add(nbarRadio, "");
		panel.add(nbarRadioLabel, "width n:inf:inf, span");
		panel.add(nbarLabel, "width 0:pref, skip, span");

		panel.add(aclRadio, "");
		panel.add(aclRadioLabel, "width n:inf:inf, span");
		panel.add(aclLabel, "width 0:pref, skip, span");

		return panel;
	}

	@Override
	protected void updateModel() {
		// Stores the NBAR preference that the event-3199 handler reads when preselecting a radio.
		model.setMonitorUsingNbar(nbarRadio.isSelected());
	}

	@Override
	protected void updateNextAndFinishButton() {
		// The continue button is FINISH on the last page and NEXT elsewhere, and the other one
		// gets event 3302; the continue button gets 3301 only when isSelectedTemplateSuccessful()
		// holds, otherwise it also gets 3302.
		boolean last = isLastPage();
		String continueButton = last ? "FINISH" : "NEXT";
		String unusedButton = last ? "NEXT" : "FINISH";

		fireButtonEvent(3302, unusedButton);
		fireButtonEvent(3307, continueButton);
		if (model.isSelectedTemplateSuccessful()) {
			fireButtonEvent(3301, continueButton);
		} else {
			fireButtonEvent(3302, continueButton);
		}
	}

	@Override
	public void showHelp() {
		SdfHelpUtil.getInstance().showHelp("TemplateWizard.ChooseMonitorTemplate");
	}
}
