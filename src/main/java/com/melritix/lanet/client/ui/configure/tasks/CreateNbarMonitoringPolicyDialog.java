/*
 * Builds an NBAR monitoring policy for one interface and direction from a bundled policy template,
 * then asks the user to confirm it. showDialog checks its arguments and loads the template into a
 * separate SimpleConfigChanger. It removes protocol matches whose protocol isn't in protocolNames
 * and drops non-default classes left with no matches. It then hands the pruned policy to a
 * TemplateApplier built on the caller's model. The dialog shows the applier's policy and conflict
 * resolutions in a tree, and its cancelled flag decides whether showDialog returns the applier or
 * null. Null also comes back, after a message, for a missing interface, no kept matches, a
 * template that isn't applied, or any exception.
 */
package com.melritix.lanet.client.ui.configure.tasks;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ui.wizard.policy.template.PolicyTreeModel;
import com.melritix.lanet.client.ui.wizard.policy.template.TemplateApplier;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.ConfigModelPersistence;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.PolicyConflictResolution;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.StructuralChangeValidator;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Dialog that asks for confirmation before creating and applying an NBAR monitoring policy. */
@SuppressWarnings("serial")
public class CreateNbarMonitoringPolicyDialog extends StandardDialog {
	static private final Logger LOGGER = LogManager.getLogger();
	static private final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();
	/**
	 * The dialog is given this fixed size rather than being packed.
	 */
	static private final Dimension DIALOG_SIZE = new Dimension(495, 313);
	static private final String DESCRIPTION = "The following policy will be saved to your device and applied to your interface.  Any incompatible settings are highlighted in red.";
	static private final String BASE_POLICY_NAME = "MonitorUsingNbar";
	static private final String POLICY_TEMPLATE_RESOURCE = "CreateNbarMonitoringPolicyDialogTemplate.qos-policy";

	/**
	 * Loaded once when the class initialises; a read failure becomes a RuntimeException, so class
	 * initialisation fails and the class can't be used.
	 */
	static private final PolicyModel POLICY_TEMPLATE;
	static {
		try {
			POLICY_TEMPLATE = ConfigModelPersistence
					.readPolicyModel(CreateNbarMonitoringPolicyDialog.class.getResource(POLICY_TEMPLATE_RESOURCE))
					.getEntity();
		}
		catch (Exception e) {
			throw new RuntimeException("failed to load built-in policy for create nbar monitor policy dialog", e);
		}
	}

	private final PolicyModel policy;
	private final List<PolicyConflictResolution> resolutions;
	/**
	 * False by default and set only by Cancel or closing the window, so Save to Device leaves it
	 * false.
	 */
	private boolean cancelled;

	/** Shows dialog (modal and relative to parent) presenting information about and asking for confirmation to apply policy. */
	public static TemplateApplier showDialog(
			final Window parent,
			final String title,
			final ConfigModel model,
			final String interfaceName,
			final InterfaceDirection interfaceDirection,
			final List<String> protocolNames) {

		// Null arguments are rejected before any UI is shown.
		if (title == null) {
			throw new IllegalArgumentException("title is null");
		}
		if (model == null) {
			throw new IllegalArgumentException("model is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (interfaceDirection == null) {
			throw new IllegalArgumentException("interfaceDirection is null");
		}
		if (protocolNames == null) {
			throw new IllegalArgumentException("protocolNames is null");
		}

		// The interface is looked up in the caller's model, not in the template.
		if (!model.hasInterface(interfaceName)) {
			final String message = "No such interface: " + interfaceName;
			JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
			return null;
		}

		try {
			// Becomes true once any match statement is kept, whether a listed protocol match or a
			// match of another type.
			boolean hasMatches = false;
			final ChangeValidator validator = new StructuralChangeValidator();
			final ChangeTransformer transformer = new CascadingTransformer();
			// Changes below go to the model this changer holds, built from the template, not to
			// the caller's model.
			final ConfigChanger changer = new SimpleConfigChanger(new ConfigChangeKit(transformer, null, validator, null, null, null), POLICY_TEMPLATE.toConfigModel());

			// The model is fetched from the changer on each use rather than kept in a local, so
			// later reads see earlier removals; e.g. with protocolNames [http], a class matching
			// http and dns loses dns, keeps http, and sets hasMatches.
			for (final String className : changer.getConfigModel().getClassNames()) {
				final List<MatchStatement> matches = changer.getConfigModel().getMatchStatements(className);
				for (final MatchStatement match : matches) {
					if (match.getType().equals(MatchStatement.Type.PROTOCOL) && !protocolNames.contains(((ProtocolMatch) match).getProtocolName())) {
						changer.performChange(OP_FACTORY.makeRemoveMatchStatementOp(className, match));
					} else {
						hasMatches = true;
					}
				}

				// class-default is kept even when empty; any other class left without matches is
				// removed.
				if (!className.equals("class-default")) {
					if (!changer.getConfigModel().hasMatchStatements(className)) {
						changer.performChange(OP_FACTORY.makeRemoveClassOp(className));
					}
				}
			}

			if (!hasMatches) {
				final JLabel message = new JLabel(String.format("<html>%s</html>", "A monitoring policy cannot be created because either there are<br>no NBAR protocols, or none of the NBAR protocols are supported."));
				JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
				return null;
			}

			// The pruned policy is looked up by the template's policy name.
			final PolicyModel policyTemplate = changer.getConfigModel().getPolicyModel(POLICY_TEMPLATE.getPolicyName());

			final TemplateApplier applier = new TemplateApplier(model, false, true);
			applier.setServicePort(new InterfaceServicePort(interfaceName, interfaceDirection));
			applier.setBasePolicyName(BASE_POLICY_NAME);
			applier.setPolicyModel(policyTemplate);

			// isApplied is checked only after the service port, base name and policy model have
			// all been set.
			if (!applier.isApplied()) {
				final String message = "A monitoring policy could not be generated.";
				JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
				return null;
			}

			final PolicyModel policy = applier.getPolicyModel();
			final CreateNbarMonitoringPolicyDialog dialog = makeDialog(parent, title, policy, applier.getConflictResolutions());
			dialog.setSize(DIALOG_SIZE);
			dialog.setResizable(false);
			UiUtils.centerWindow(dialog);
			dialog.setVisible(true);

			// setVisible blocks until the modal dialog closes, so cancelled is final when read
			// here.
			return dialog.cancelled ? null : applier;
		}
		catch (final Exception e) {
			LOGGER.error("Could not create nbar monitoring policy", e);
			JOptionPane.showMessageDialog(parent, "A monitoring policy could not be created or applied.\n" + e.getMessage());
			return null;
		}
	}

	@SuppressWarnings("null")
	private static CreateNbarMonitoringPolicyDialog makeDialog(Window parent, String title, PolicyModel policy, List<PolicyConflictResolution> resolutions) {

		if (parent instanceof Frame) {
			return new CreateNbarMonitoringPolicyDialog((Frame) parent, title, policy, resolutions);
		}
		Dialog dialog = null;
		if (parent instanceof Dialog) {
			dialog = (Dialog) parent;
		}
		return new CreateNbarMonitoringPolicyDialog(dialog, title, policy, resolutions);
	}

	private CreateNbarMonitoringPolicyDialog(
			final Frame parent,
			final String title,
			final PolicyModel policy,
			final List<PolicyConflictResolution> resolutions) {

		super(parent, title, true);

		if (title == null) {
			throw new IllegalArgumentException("title is null");
		}
		if (policy == null) {
			throw new IllegalArgumentException("policy is null");
		}
		if (resolutions == null) {
			throw new IllegalArgumentException("resolutions is null");
		}

		this.policy = policy;
		this.resolutions = resolutions;

		// Closing the window counts as a cancel.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				cancelled = true;
				dispose();
			}
		});
	}

	private CreateNbarMonitoringPolicyDialog(
			final Dialog parent,
			final String title,
			final PolicyModel policy,
			final List<PolicyConflictResolution> resolutions) {

		super(parent, title, true);

		if (title == null) {
			throw new IllegalArgumentException("title is null");
		}
		if (policy == null) {
			throw new IllegalArgumentException("policy is null");
		}
		if (resolutions == null) {
			throw new IllegalArgumentException("resolutions is null");
		}

		this.policy = policy;
		this.resolutions = resolutions;

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				cancelled = true;
				dispose();
			}
		});
	}

	@Override
	public JComponent createBannerPanel() {
		return null;
	}

	@Override
	public JComponent createContentPanel() {
		// Zero top inset and one growing column; the tree's row has a higher grow priority than
		// the description's, so extra height goes to the tree.
		final JPanel panel = new JPanel(new MigLayout("insets 0 n n n, fill", "[grow, fill]", "[][growprio 101, fill]"));

		final JLabel descriptionLabel = new JLabel(String.format("<html>%s</html>", DESCRIPTION));

		// The tree shows the generated policy with its conflict resolutions, fully expanded, and
		// allows a single selected node.
		final JTree detailsTree = new JTree(new PolicyTreeModel(policy, resolutions));
		SdfUiUtils.expandAll(detailsTree);
		detailsTree.setCellRenderer(PolicyTreeModel.getRenderer());
		detailsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		final JScrollPane detailsPane = new JScrollPane(detailsTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		panel.add(descriptionLabel, "wrap");
		panel.add(detailsPane, "wrap");

		return panel;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		final ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		final Action okAction = new ActionBean()
				.setName("Save to Device")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent event) {
						// Only closes the dialog; cancelled stays false, so showDialog returns the
						// applier and the caller does the saving.
						setVisible(false);
						dispose();
					}
				});
		panel.add(new JButton(okAction), ButtonPanel.AFFIRMATIVE_BUTTON);

		final Action cancelAction = new ActionBean()
				.setName("Cancel")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// The flag is set before hiding so it is in place when the blocked
						// showDialog call resumes.
						cancelled = true;
						setVisible(false);
						dispose();
					}
				});
		panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);

		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);

		return panel;
	}
}
