/*
 * Final wizard page: an empty panel with a success description that always reports itself as the
 * last page.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.jidesoft.wizard.StepsPane;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;

import javax.swing.JComponent;
import javax.swing.JPanel;

class FinishedPage extends AbstractTemplateWizardPage {

	private static final String DESCRIPTION = "Your policy has been successfully applied.";

	public FinishedPage(String title, TemplateWizardModel model, StepsPane stepsPane) {
		super(title, DESCRIPTION, model, stepsPane);
	}

	public JComponent createWizardContent() {
		return new JPanel();
	}

	@Override
	protected void updateModel() {
		// do nothing
	}

	@Override
	protected boolean isLastPage() {
		return true;
	}

	@Override
	public void setupWizardButtons() {
		// FINISH receives event 3301 and, last of all, 3307, while BACK, NEXT and CANCEL each
		// receive 3302.
		fireButtonEvent(3301, "FINISH");
		fireButtonEvent(3302, "BACK");
		fireButtonEvent(3302, "NEXT");
		fireButtonEvent(3302, "CANCEL");
		fireButtonEvent(3307, "FINISH");
	}

	@Override
	public void showHelp() {
		SdfHelpUtil.getInstance().showHelp("TemplateWizard.FinishedPage");
	}
}
