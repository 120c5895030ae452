/*
 * Shows the per-class policing table for a policy, together with the current validation errors
 * that apply to it. The constructor checks its inputs and, if the policy's class-default class
 * nests exactly one child policy, the table shows the child's classes instead of the main
 * policy's. A JideTable over InputClassTableModel gets custom renderers and editors for columns 1
 * to 4 and sits in a titled panel above an ErrorComponent. The editor's validation errors are
 * filtered and reformatted into that component when the panel is built and again on every
 * validation change.
 */
package com.melritix.lanet.client.ui.configure.bandwidth;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.ui.Renderers;
import com.melritix.lanet.client.ui.configure.ErrorComponent;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicingPanel extends JPanel {
	private static final Logger LOGGER = LogManager.getLogger();

	private final ConfigEditor editor;

	private JideTable classTable;
	private ErrorComponent errorComponent;

	/**
	 * Fixed for the panel's lifetime; nestedPolicyName is resolved once in the constructor and not
	 * changed afterwards.
	 */
	private final String mainPolicyName;

	/** Set if tracking a nested queueing policy, otherwise null. */
	private String nestedPolicyName;

	/**
	 * Throws IllegalArgumentException on a null editor, a null policy name, or a policy that the
	 * current model lacks.
	 */
	public PolicingPanel(ConfigEditor editor, String policyName) {
		super(new BorderLayout());
		if (editor == null)
			throw new IllegalArgumentException("editor is null");
		if (policyName == null)
			throw new IllegalArgumentException("policyName is null");
		ConfigModel model = editor.getConfigModel();
		if (!model.hasPolicy(policyName))
			throw new IllegalArgumentException("no such policy: " + policyName);

		this.editor = editor;
		this.mainPolicyName = policyName;

		Mapping mapping = new Mapping(policyName, "class-default");
		List<Nesting> nestings = model.getNestingsForMapping(mapping);
		// Zero or several nestings leave nestedPolicyName null, so the main policy's classes are
		// shown.
		if (nestings.size() == 1) {
			Nesting nesting = nestings.get(0);
			nestedPolicyName = nesting.getChildPolicyName();
		}

		add(makeContentPanel(), BorderLayout.CENTER);
	}

	private JComponent makeContentPanel() {
		JideSplitPane splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerSize(2);

		JComponent classPanel = makeClassPanel();
		// The preferred size sets the panel's initial height of 300 within the vertical split.
		classPanel.setPreferredSize(new Dimension(100, 300));
		splitPane.add(classPanel);

		return splitPane;
	}

	private JComponent makeClassPanel() {
		String policyName = nestedPolicyName != null ? nestedPolicyName : mainPolicyName;
		JPanel panel = new JPanel(new BorderLayout());
		// Outer 6-pixel padding around a title border that draws no line.
		Border border = BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(3 * 2, 3 * 2, 3 * 2, 3 * 2),
				BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Policing by Class"));
		panel.setBorder(border);

		InputClassTableModel tableModel = new InputClassTableModel(editor, policyName);
		classTable = new JideTable(tableModel);
		// Reordering stays off so that the view column indexes used below keep matching the
		// model's columns.
		classTable.getTableHeader().setReorderingAllowed(false);
		classTable.setShowGrid(false);
		classTable.setRowSelectionAllowed(false);
		classTable.setColumnSelectionAllowed(false);
		classTable.setCellSelectionEnabled(false);
		classTable.setColumnAutoResizable(true);
		JScrollPane tableScrollPane = new JScrollPane(classTable);
		tableScrollPane.getViewport().setBackground(classTable.getBackground());
		classTable.setRowAutoResizes(true);
		panel.add(tableScrollPane, BorderLayout.CENTER);

		TableColumnModel columnModel = classTable.getColumnModel();
		// Wraps the table's default Icon renderer so that column 4 also shows a label tooltip.
		TableCellRenderer labeledIconRenderer = Renderers.getLabelTooltipTableCellRenderer(classTable.getDefaultRenderer(Icon.class));
		columnModel.getColumn(4).setCellRenderer(labeledIconRenderer);

		TableColumn policeSettingColumn = columnModel.getColumn(3);
		policeSettingColumn.setCellRenderer(tableModel.getPoliceSettingsCellRenderer());
		policeSettingColumn.setCellEditor(tableModel.getPoliceSettingsCellEditor());

		TableColumn dropSettingColumn = columnModel.getColumn(1);
		dropSettingColumn.setCellRenderer(tableModel.getDropSettingsCellRenderer());
		dropSettingColumn.setCellEditor(tableModel.getDropSettingsCellEditor());

		TableColumn policeColumn = columnModel.getColumn(2);
		policeColumn.setCellRenderer(tableModel.getPoliceCellRenderer());
		policeColumn.setCellEditor(tableModel.getPoliceCellEditor());

		// Runs after all renderers are installed, so widths are measured with the renderers
		// actually used.
		TableUtils.autoResizeAllColumns(classTable);

		errorComponent = new ErrorComponent();
		panel.add(errorComponent, BorderLayout.SOUTH);

		// Fills the error strip once now; the listener below only reacts to later changes.
		updateClassTableErrors();

		editor.addErrorListener(new ValidationChangeListener() {
			@Override
			public void validationChanged(ValidationChangeEvent e) {
				updateClassTableErrors();
			}
		});

		return panel;
	}

	/**
	 * Prefixes each message by its source: config-model messages stay bare, while interface,
	 * policy and class messages get the entity name. Mapping-based sources count only when their
	 * mapping belongs to the shown policy and are labeled by class name. Any other source type is
	 * dropped.
	 */
	private void updateClassTableErrors() {
		List<String> errors = new ArrayList<>();
		for (ValidationError error : editor.getValidationErrors()) {
			EntityRef source = error.getSource();
			String message = error.getErrorMessage();
			switch (source.getType()) {

			case CONFIG_MODEL:
				errors.add(error.getErrorMessage());
				break;

			case INTERFACE:
				errors.add("Interface " + source.getName() + ": " + error.getErrorMessage());
				break;

			case POLICY:
				errors.add("Policy " + source.getName() + ": " + error.getErrorMessage());
				break;

			case CLASS:
				errors.add("Class " + source.getName() + ": " + error.getErrorMessage());
				break;

			case DROP:
			case MAPPING:
			case MARKING:
			case SHAPING:
			case POLICING:
			case QUEUEING:
			case RANDOM_DETECT:
			case COMPRESSION_HEADER_IP: {
				// Compares against the nested child when one is tracked, because the table shows
				// that policy's classes.
				String policyName = nestedPolicyName != null ? nestedPolicyName : mainPolicyName;
				Mapping mapping = source.getMapping();
				if (mapping.getPolicyName().equals(policyName))
					errors.add("Class " + mapping.getClassName() + ": " + error.getErrorMessage());
				break;
			}

			default:
				break;

			}
		}
		// Replaces every message currently shown, so an empty list clears the strip.
		errorComponent.setErrorMessages(errors);
	}
}
