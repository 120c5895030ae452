/*
 * Offers a modal dialog for nesting one policy under a class of another policy, then applies that
 * nesting through the supplied ConfigChanger. showDialog first checks that some parent/class/child
 * triple exists and otherwise shows an information message instead of the dialog. The candidate
 * helpers test each triple by asking the changer whether an AddNestingOp for it would be valid, so
 * each name offered in the three cascading combo boxes leads to at least one nesting the changer
 * reports as valid. Choosing a parent refills the class list, choosing a class refills the child
 * list, and OK sends the selected triple to the changer and closes the dialog.
 */
package com.melritix.lanet.client.ui.configure.tasks;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddHierarchicalPolicyDlg extends StandardDialog {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared factory used by the OK action to build the AddNestingOp from the three selected
	 * names.
	 */
	private static final ChangeOpFactory opFactory = ChangeOpFactory
			.getInstance();

	/**
	 * The checks run before any dialog is built, so a dialog is only created when every combo can
	 * start with at least one entry. Because the dialog is modal, setVisible(true) returns only
	 * after OK or Cancel has closed it.
	 */
	public static void showDialog(Window parent, String title,
			ConfigChanger changer, String initialParentPolicy,
			String initialClass, String initialChildPolicy) {
		// An empty policy set gets its own message; a non-empty set with no usable
		// parent/class/child triple gets the second message.
		if (changer.getConfigModel().getPolicies().isEmpty()) {
			String message = "At least two policies are needed to create a "
					+ "hierarchical policy.";
			JOptionPane.showMessageDialog(parent, message, title,
					JOptionPane.INFORMATION_MESSAGE);
		} else if (!hasCandidateParentPolicies(changer)) {
			String message = "Unable to create a hierarchical policy because "
					+ "there are not enough available policies to set up a "
					+ "parent/child relationship.";
			JOptionPane.showMessageDialog(parent, message, title,
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			AddHierarchicalPolicyDlg dialog = AddHierarchicalPolicyDlg
					.makeDialog(parent, title, changer, initialParentPolicy,
							initialClass, initialChildPolicy);
			dialog.pack();
			dialog.setResizable(false);
			UiUtils.centerWindow(dialog);
			dialog.setVisible(true);
		}
	}

	/**
	 * Stops at the first policy with a usable class. It must keep the same test as
	 * getCandidateParentPolicyNames so that a true result guarantees a non-empty parent list for
	 * the content panel.
	 */
	private static boolean hasCandidateParentPolicies(ConfigChanger changer) {
		for (String policyName : changer.getConfigModel().getPolicyNames()) {
			if (hasCandidateClasses(policyName, changer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects, in the model's order, every policy name that could serve as a parent; the content
	 * panel sorts the result itself.
	 */
	private static List<String> getCandidateParentPolicyNames(
			ConfigChanger changer) {
		ImmutableListBuilder<String> policyNames = new ImmutableListBuilder<String>();
		for (String policyName : changer.getConfigModel().getPolicyNames()) {
			if (hasCandidateClasses(policyName, changer)) {
				policyNames.add(policyName);
			}
		}
		return policyNames.freeze();
	}

	/**
	 * Stops at the first mapped class that has a valid child; it mirrors getCandidateClassNames so
	 * each offered parent yields a non-empty class list.
	 */
	private static boolean hasCandidateClasses(String parentPolicyName,
			ConfigChanger changer) {
		ConfigModel model = changer.getConfigModel();
		for (String className : model.getClassNamesWithMappingsForPolicy(parentPolicyName)) {
			if (hasCandidateChildPolicies(parentPolicyName, className, changer)) {
				return true;
			}
		}
		return false;
	}

	private static List<String> getCandidateClassNames(
			String parentPolicyName, ConfigChanger changer) {
		ConfigModel model = changer.getConfigModel();
		ImmutableListBuilder<String> classNames = new ImmutableListBuilder<String>();
		for (String className : model.getClassNamesWithMappingsForPolicy(parentPolicyName)) {
			if (hasCandidateChildPolicies(parentPolicyName, className, changer)) {
				classNames.add(className);
			}
		}
		return classNames.freeze();
	}

	/**
	 * A class under a parent qualifies when at least one policy name, tried as the child of the
	 * parent/class mapping, gives an AddNestingOp the changer accepts. Every policy name is tried,
	 * the parent itself included, and the changer alone decides which are rejected.
	 */
	private static boolean hasCandidateChildPolicies(String parentPolicyName,
			String className, ConfigChanger changer) {
		Mapping mapping = new Mapping(parentPolicyName, className);
		for (String policyName : changer.getConfigModel().getPolicyNames()) {
			Nesting nesting = new Nesting(mapping, policyName);
			if (changer.isValidChange(new AddNestingOp(nesting))) {
				return true;
			}
		}
		return false;
	}

	private static List<String> getCandidateChildPolicyNames(
			String parentPolicyName, String className, ConfigChanger changer) {
		Mapping mapping = new Mapping(parentPolicyName, className);
		ImmutableListBuilder<String> policyNames = new ImmutableListBuilder<String>();
		for (String policyName : changer.getConfigModel().getPolicyNames()) {
			Nesting nesting = new Nesting(mapping, policyName);
			if (changer.isValidChange(new AddNestingOp(nesting))) {
				policyNames.add(policyName);
			}
		}
		return policyNames.freeze();
	}

	/**
	 * Picks the super constructor that matches the owner type: a Frame owner uses the Frame
	 * constructor, a Dialog owner the Dialog one, and any other Window, or null, is passed on as a
	 * null Dialog owner.
	 */
	private static AddHierarchicalPolicyDlg makeDialog(Window parent,
			String title, ConfigChanger changer, String initialParentPolicy,
			String initialClass, String initialChildPolicy) {
		if (parent instanceof Frame) {
			return new AddHierarchicalPolicyDlg((Frame) parent, title,
					changer, initialParentPolicy, initialClass,
					initialChildPolicy);
		} else {
			Dialog dialog = null;
			if (parent instanceof Dialog) {
				dialog = (Dialog) parent;
			}
			return new AddHierarchicalPolicyDlg(dialog, title, changer,
					initialParentPolicy, initialClass, initialChildPolicy);
		}
	}

	/**
	 * Held for the dialog's lifetime; every candidate query and the final change go through it.
	 */
	private ConfigChanger changer;
	/**
	 * Names to preselect in the three combos; each may be null or absent from the candidate lists.
	 */
	private String initialParentPolicy;
	private String initialClass;
	private String initialChildPolicy;

	/**
	 * Both constructors open the dialog as modal and reject a null changer before storing
	 * anything.
	 */
	private AddHierarchicalPolicyDlg(Frame parent, String title,
			ConfigChanger changer, String initialParentPolicy,
			String initialClass, String initialChildPolicy) {
		super(parent, title, true);
		if (changer == null) {
			throw new IllegalArgumentException("changer is null");
		}
		this.changer = changer;
		this.initialParentPolicy = initialParentPolicy;
		this.initialClass = initialClass;
		this.initialChildPolicy = initialChildPolicy;
	}

	private AddHierarchicalPolicyDlg(Dialog parent, String title,
			ConfigChanger changer, String initialParentPolicy,
			String initialClass, String initialChildPolicy) {
		super(parent, title, true);
		if (changer == null) {
			throw new IllegalArgumentException("changer is null");
		}
		this.changer = changer;
		this.initialParentPolicy = initialParentPolicy;
		this.initialClass = initialClass;
		this.initialChildPolicy = initialChildPolicy;
	}

	@Override
	public JComponent createBannerPanel() {
		BannerPanel panel = new BannerPanel();
		panel.setSubtitle("Select the parent policy, containing class and child "
				+ "policy to create a hierarchical policy:");
		return panel;
	}

	@Override
	public JComponent createContentPanel() {
		JPanel panel = new JPanel();
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		JLabel parentLabel = new JLabel("Parent policy:");
		JLabel classLabel = new JLabel("Class:");
		JLabel childLabel = new JLabel("Child policy:");

		// Copied into an ArrayList so it can be sorted with the collator before filling the combo.
		List<String> parents = new ArrayList<String>(
				AddHierarchicalPolicyDlg.getCandidateParentPolicyNames(changer));
		Collections.sort(parents, Utils.getPrimaryCollator());
		DefaultComboBoxModel parentModel = new DefaultComboBoxModel(
				parents.toArray());
		// parentModel only serves to look up the index of initialParentPolicy; the combo is built
		// from its own array. getIndexOf gives -1 for null or an unknown name, so with parents [a,
		// b, c] an initial "b" selects index 1 and an initial null selects index 0, which exists
		// because showDialog ruled out an empty list.
		int selectedParentIndex = parentModel.getIndexOf(initialParentPolicy);
		parentCombo = new JComboBox(parents.toArray());
		parentCombo.setSelectedIndex(selectedParentIndex == -1 ? 0
				: selectedParentIndex);

		// The class and child lists come from the preselected parent and class, not from the
		// initial arguments, so an initial class that does not belong to the chosen parent is not
		// found and index 0 is used.
		String parent = (String) parentCombo.getSelectedItem();

		List<String> classes = new ArrayList<String>(
				AddHierarchicalPolicyDlg.getCandidateClassNames(parent, changer));
		Collections.sort(classes, Utils.getPrimaryCollator());
		DefaultComboBoxModel classModel = new DefaultComboBoxModel(
				classes.toArray());
		int selectedClassIndex = classModel.getIndexOf(initialClass);
		classCombo = new JComboBox(classModel);
		classCombo.setSelectedIndex(selectedClassIndex == -1 ? 0
				: selectedClassIndex);

		String clazz = (String) classCombo.getSelectedItem();

		List<String> children = new ArrayList<String>(
				AddHierarchicalPolicyDlg.getCandidateChildPolicyNames(parent,
						clazz, changer));
		Collections.sort(children, Utils.getPrimaryCollator());
		DefaultComboBoxModel childModel = new DefaultComboBoxModel(
				children.toArray());
		int selectedChildIndex = childModel.getIndexOf(initialChildPolicy);
		childCombo = new JComboBox(childModel);
		childCombo.setSelectedIndex(selectedChildIndex == -1 ? 0
				: selectedChildIndex);

		// Listeners are attached after the initial selections so setting those does not trigger a
		// refill. Only SELECTED events are handled, since a selection change also fires a
		// DESELECTED event for the old item.
		parentCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String parent = (String) e.getItem();

					// Emptying the model and adding the new classes makes the first added class
					// the selection, which fires a SELECTED event on classCombo and so refreshes
					// the child list through the listener below.
					classModel.removeAllElements();
					List<String> classes = new ArrayList<String>(
							AddHierarchicalPolicyDlg.getCandidateClassNames(
									parent, changer));
					Collections.sort(classes, Utils.getPrimaryCollator());
					for (String s : classes) {
						classModel.addElement(s);
					}

				}
			}
		});
		classCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// The event carries only the class, so the parent is read from parentCombo,
					// which already holds the new selection when this runs.
					String parent = (String) parentCombo.getSelectedItem();
					String clazz = (String) e.getItem();

					childModel.removeAllElements();
					List<String> children = new ArrayList<String>(
							AddHierarchicalPolicyDlg
									.getCandidateChildPolicyNames(parent,
											clazz, changer));
					Collections.sort(children, Utils.getPrimaryCollator());
					for (String s : children) {
						childModel.addElement(s);
					}

				}
			}
		});

		// Labels form one right-aligned column and the combos a second column with preferred width
		// 260 that may shrink to 0 or stretch.
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.LEADING)
												.addComponent(
														parentLabel,
														GroupLayout.Alignment.TRAILING)
												.addComponent(
														classLabel,
														GroupLayout.Alignment.TRAILING)
												.addComponent(
														childLabel,
														GroupLayout.Alignment.TRAILING))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.LEADING)
												.addComponent(classCombo,
														0,
														260, Short.MAX_VALUE)
												.addComponent(parentCombo,
														0,
														260, Short.MAX_VALUE)
												.addComponent(childCombo,
														0,
														260, Short.MAX_VALUE))
								.addContainerGap()));
		// Each label shares a baseline with its combo; combos keep their preferred height and the
		// trailing gap absorbs any extra height.
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(parentLabel)
										.addComponent(parentCombo,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(classLabel)
										.addComponent(classCombo,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(childLabel)
										.addComponent(childCombo,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addContainerGap(GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)));

		return panel;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		Action okAction;
		panel.add(new JButton(okAction = new ActionBean().setName("OK")
				.setActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						// The selections are read at click time, so they reflect any refills done
						// by the item listeners.
						try {
							String parent = (String) parentCombo
									.getSelectedItem();
							String clazz = (String) classCombo
									.getSelectedItem();
							String child = (String) childCombo
									.getSelectedItem();
							changer.performChange(opFactory.makeAddNestingOp(
									parent, clazz, child));
							setVisible(false);
						} catch (InvalidChangeException ice) {
                            // A rejected change is only logged; no message is shown and the dialog
                            // still closes through dispose below.
                            LOGGER.warn("", ice);
						}

						// Runs after both success and failure, so OK always closes the dialog.
						dispose();
					}
				})), ButtonPanel.AFFIRMATIVE_BUTTON);
		Action cancelAction;
		panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel")
				.setActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
						dispose();
					}
				})), ButtonPanel.CANCEL_BUTTON);

		// OK and Cancel are also registered as the dialog's default and cancel actions, so
		// StandardDialog can trigger the same listeners without a button click.
		setDefaultAction(okAction);

		setDefaultCancelAction(cancelAction);
		return panel;
	}

	/**
	 * Assigned only in createContentPanel and read by the item listeners and the OK action.
	 */
	private JComboBox parentCombo;
	private JComboBox classCombo;
	private JComboBox childCombo;
}
