/*
 * Runs a modal dialog for managing the access control lists (ACLs) of one device. A sortable table
 * shows every ACL in the editor's config model, and a list below it shows the commands of the
 * selected ACL. The buttons open child dialogs that create, edit, copy, apply, save or load ACLs
 * through the shared editor. None of the views cache data: each reads editor.getConfigModel() on
 * demand, so every action ends by firing a table change and refreshing the list. The sorted
 * wrapper reorders rows, so any view row must be mapped through getActualRowAt before indexing the
 * model's ACL list. Deletion changes the model and pushes it to the router, and on failure it
 * restores the editor's clean model.
 */
package com.melritix.lanet.client.ui.acl;

import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortListener;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.client.core.acl.util.StoreAcl;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.acl.panels.AclFileFilter;
import com.melritix.lanet.client.ui.acl.panels.AclFileView;
import com.melritix.lanet.client.ui.acl.panels.ApplyToInterfacePanel;
import com.melritix.lanet.client.ui.acl.panels.LoadDialog;
import com.melritix.lanet.client.ui.acl.panels.SaveDialog;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.acl.model.AclModel;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.dialogs.ComponentEscapeHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AclMainDialog extends JDialog {

	/**
	 * Shared factory for change operations; in this class it only builds the remove operation used
	 * by the delete button.
	 */
	private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();
	// Configure validation and update kit
	private static final EnumSet<RuleBasedValidator.Rule> RULES = EnumSet.of(
			RuleBasedValidator.Rule.REQUIRE_VALID_ACL_ID,
			RuleBasedValidator.Rule.REQUIRE_VALID_ACL_REMARK,
			RuleBasedValidator.Rule.REQUIRE_VALID_ACL_RULE);
	/**
	 * Validator with the three ACL rules enabled (valid id, valid remark, valid rule); the same
	 * instance is reused below in three separate roles.
	 */
	private static final RuleBasedValidator RULE_VALIDATOR =  new RuleBasedValidator(RULES);
	/**
	 * Built with an empty rule set; this instance serves as the kit's config validator and also as
	 * the update generator's validator.
	 */
	private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet.noneOf(RuleBasedValidator.Rule.class));
	/**
	 * The warning, entity and change validators are all the single RULE_VALIDATOR instance, so all
	 * three apply the same three ACL rules.
	 */
	private static final ConfigValidator WARNING_CONFIG_VALIDATOR = RULE_VALIDATOR;
	private static final EntityValidator ENTITY_VALIDATOR = RULE_VALIDATOR;
	private static final ChangeValidator CHANGE_VALIDATOR = RULE_VALIDATOR;
	/**
	 * Rule-based transformer wrapping a cascading one; it is handed to the kit as the transformer
	 * for change operations.
	 */
	private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());
	private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(CONFIG_VALIDATOR, new GenericUpdateFactory());
	/**
	 * One static kit is shared by all dialog instances, while each dialog wraps its own
	 * ConfigEditor around the model passed in.
	 */
	private static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit(CHANGE_TRANSFORMER, ENTITY_VALIDATOR,
			CHANGE_VALIDATOR, CONFIG_VALIDATOR, WARNING_CONFIG_VALIDATOR, UPDATE_GENERATOR);

	/**
	 * Owns the config model being edited; the table, the list and every child dialog read or
	 * change ACLs through this one editor, so their changes are visible here.
	 */
	private final ConfigEditor editor;
	private final ClientServices services;
	private final ClientPreferences preferences;
	/**
	 * Created at field initialisation, before the constructor body runs; its methods read aclTable
	 * and aclTableModel, so they must not be called before initComponents has built those.
	 */
	private AclListModel aclListModel = new AclListModel();
	/**
	 * Unsorted model whose row i is ACL i of the config model's list.
	 */
	private AclTableModel aclTableModel;
	/**
	 * JIDE wrapper that reorders aclTableModel for display; getActualRowAt converts a view row to
	 * a row of aclTableModel.
	 */
	private SortableTableModel aclSortedTableModel;
	private final DeviceInfo deviceInfo;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The editor is assigned before initComponents because that method installs the table model,
	 * which reads the editor for its rows. deviceInfo must be non-null, since its host name is
	 * read for the title first.
	 */
	public AclMainDialog(Window parent, ClientServices services, DeviceInfo deviceInfo, ConfigModel configModel) {
		super(parent);
		setTitle("ACL Management for " + deviceInfo.getHostName());
		this.editor = new ConfigEditor(CONFIG_CHANGE_KIT, configModel);
		initComponents();
		this.services = services;
		this.preferences = services.getClientPreferences();
		this.deviceInfo = deviceInfo;
		currentRouterField.setText(deviceInfo.getHostName());
		aclList.setModel(this.aclListModel);
		ACLTypeRenderer renderer = new ACLTypeRenderer();
		aclList.setCellRenderer(renderer);
		initListeners();
		// Column 1 holds the Acl.Type value and is drawn with the shared labeled renderer.
		TableColumn col = aclTable.getColumnModel().getColumn(1);
		col.setCellRenderer(Renderers.getLabeledTableCellRenderer());
		ComponentEscapeHandler.addDialogEscapeListener(this, false);
	}

	/**
	 * Single selection keeps getSelectedRow meaningful: the command list and the renderer both
	 * take the one selected ACL from it.
	 */
	private void initListeners() {
		this.aclTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.aclTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent e) {
				// Skips the interim events sent while a selection is still being dragged; only the
				// final state updates the buttons.
				if (e.getValueIsAdjusting()) {
					return;
				}
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				// True when nothing is selected, so the copy, edit and delete buttons are enabled
				// only while an ACL row is selected.
				boolean entrySelected = lsm.isSelectionEmpty();
				copyButton.setEnabled(!entrySelected);
				editACLButton.setEnabled(!entrySelected);
				removeACLButton.setEnabled(!entrySelected);
				copyButton.setEnabled(!entrySelected);
				// The list's contents derive from the selected row, so it is refreshed on each
				// selection change, and any command selection left over from the previous ACL is
				// cleared.
				aclListModel.refresh();
				aclList.clearSelection();
			}
		});

	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		jScrollPane4 = new JScrollPane();
		jTable2 = new JTable();
		jScrollPane2 = new JScrollPane();
		aclList = new JList<>();
		createNewButton = new JButton();
		currentRouterField = new JTextField();
		jLabel2 = new JLabel();
		jScrollPane3 = new JScrollPane();
		aclTable = new SortableTable();
		removeACLButton = new JButton();
		jLabel6 = new JLabel();
		jLabel7 = new JLabel();
		applyButton = new JButton();
		closeButton = new JButton();
		editACLButton = new JButton();
		saveAclButton = new JButton();
		loadAclButton = new JButton();
		copyButton = new JButton();

		jTable2.setModel(new DefaultTableModel(
				new Object [][] {
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null}
				},
				new String [] {
						"Title 1", "Title 2", "Title 3", "Title 4"
				}
				));
		jScrollPane4.setViewportView(jTable2);

		// Modal and fixed in size; closing through the window frame disposes the dialog.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setResizable(false);

		aclList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				aclListValueChanged(evt);
			}
		});
		jScrollPane2.setViewportView(aclList);

		createNewButton.setText("Create ACL");
		createNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				createNewButtonActionPerformed(evt);
			}
		});

		currentRouterField.setEditable(false);
		jLabel2.setText("Current Router");

		// The table model is built here rather than at field initialisation, and the sort wrapper
		// is layered over it before being installed.
		this.aclTableModel = new AclTableModel();
		this.aclSortedTableModel = new SortableTableModel(aclTableModel);
		this.aclSortedTableModel.addSortListener(new SortListener() {

			@Override
			public void sortChanging(SortEvent event) {
			}

			// When sorting is cleared and no sort column remains, the table is sorted again by
			// column 0, so the rows always follow the ACL id order or an explicitly chosen column.
			@Override
			public void sortChanged(SortEvent event) {
				// Fall back to sorting by the first column when no sort column is selected
				List<ISortableTableModel.SortItem> sortingColumns = aclSortedTableModel.getSortingColumns();
				if (sortingColumns.isEmpty()) {
					aclTable.sortColumn(0);
				}
			}
		});
		aclTable.setModel(this.aclSortedTableModel);
		// Initial order is by column 0 (id); only one sort column is allowed at a time, and its
		// order number is hidden.
		aclTable.sortColumn(0);
		aclTable.setMultiColumnSortable(false);
		aclTable.setShowSortOrderNumber(false);
		// Double-clicks are handled on release, when the pressed row is already selected.
		aclTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				aclTableMouseClicked(evt);
			}
			@Override
			public void mouseReleased(MouseEvent evt)
			{
				aclTableMouseReleased(evt);
			}
		});
		jScrollPane3.setViewportView(aclTable);

		removeACLButton.setText("Delete ACL");
		removeACLButton.setEnabled(false);
		removeACLButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				removeACLButtonActionPerformed(evt);
			}
		});

		// Font style 1 is Font.BOLD; the two section headings are bold 11-point text.
		jLabel6.setFont(new Font("Tahoma", 1, 11));
		jLabel6.setText("Access Control Lists (ACLs)");

		jLabel7.setFont(new Font("Tahoma", 1, 11));
		jLabel7.setText("Access Rules and Remarks");

		applyButton.setText("Apply / Remove ACL");
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				applyButtonActionPerformed(evt);
			}
		});

		closeButton.setText("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});

		editACLButton.setText("Edit ACL");
		editACLButton.setEnabled(false);
		editACLButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				editACLButtonActionPerformed(evt);
			}
		});

		saveAclButton.setText("Save ACL File");
		saveAclButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveAclButtonActionPerformed(evt);
			}
		});

		loadAclButton.setText("Load ACL File");
		loadAclButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				loadAclButtonActionPerformed(evt);
			}
		});

		copyButton.setText("Copy ACL");
		copyButton.setEnabled(false);
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				copyButtonActionPerformed(evt);
			}
		});

		// The buttons form a right-hand column at least 131 pixels wide. The ACL table is 243
		// pixels tall with the heading and command list below it, and the command list is 198
		// pixels tall beside the save, load and close buttons.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 541, Short.MAX_VALUE)
												.addGroup(layout.createSequentialGroup()
														.addComponent(jLabel2)
														.addGap(16, 16, 16)
														.addComponent(currentRouterField, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE))
														.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 541, Short.MAX_VALUE))
														.addPreferredGap(ComponentPlacement.RELATED)
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
																.addComponent(copyButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
																.addComponent(editACLButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
																.addComponent(closeButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
																.addComponent(saveAclButton, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
																.addComponent(createNewButton, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
																.addComponent(loadAclButton, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
																.addComponent(removeACLButton, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
																.addComponent(applyButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
																.addComponent(jLabel6)
																.addComponent(jLabel7))
																.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(currentRouterField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel2))
								.addGap(19, 19, 19)
								.addComponent(jLabel6)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(layout.createSequentialGroup()
												.addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 243, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(jLabel7))
												.addGroup(layout.createSequentialGroup()
														.addComponent(createNewButton)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(editACLButton)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(removeACLButton)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(copyButton)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(applyButton)))
														.addPreferredGap(ComponentPlacement.RELATED)
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
																.addGroup(layout.createSequentialGroup()
																		.addComponent(saveAclButton)
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addComponent(loadAclButton)
																		.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																		.addComponent(closeButton))
																		.addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE))
																		.addContainerGap())
				);

		// Sizes the dialog once from the layout's preferred sizes; it cannot be resized
		// afterwards.
		pack();
	}

	/**
	 * Copies the selected ACL: it gathers the source's commands into an AclModel, asks CopyDialog
	 * for the new id, swaps the new ACL into the model and opens AclDialog on it. A null
	 * destination from CopyDialog means the user cancelled, and nothing changes.
	 */
	private void copyButtonActionPerformed(ActionEvent evt)
	{
		int row = aclTable.getSelectedRow();
		if (row == -1)
		{
			JOptionPane.showMessageDialog(this, "Please select an ACL to copy.");
			return;
		}
		Acl sourceAcl = aclTableModel.getAcl(aclSortedTableModel.getActualRowAt(row));
		// Wording follows the source ACL; a numbered ACL whose type is numbered gives "Please
		// enter a new number for this numbered ACL".
		String promptMessage = (String.format("Please enter a new %s for this %s ACL",
				sourceAcl.isNamed() ? "name" : "number", sourceAcl.getType().isNamed() ? "named" : "numbered"));
		AclModel aclModel = new AclModel();
		aclModel.setAcl(sourceAcl);
		// The commands are read from the current config model before any dialog opens, so the copy
		// starts with the source's full command list.
		for (AclCommand aclCommand : editor.getConfigModel().getAclCommands(sourceAcl.getId()))
		{
			aclModel.addCommand(aclCommand);
		}
		CopyDialog copyDlg = new CopyDialog(this, editor, promptMessage, sourceAcl);
		UiHelper.initModalDialog(copyDlg, this);
		Acl destAcl = copyDlg.getDestAcl();
		if (destAcl == null)
		{
			return;
		}
		// Only the ACL header is replaced; the commands gathered above stay, so they are carried
		// over to the new id. AclDialog is opened with true here, while editAcl passes false.
		aclModel.setAcl(destAcl); 
		AclDialog createDlg = new AclDialog(this, services, deviceInfo, editor, aclModel, true);
		UiHelper.initModalDialog(createDlg, this);
		// After the modal dialog returns, both views are redrawn from the model, and the ACL that
		// the dialog ended with is selected.
		aclTableModel.fireTableDataChanged();
		aclListModel.refresh();
		setSelected(createDlg.getAclModel().getAcl());
	}

	/**
	 * Loads ACLs from a file chosen in a fixed-size (550x420) chooser that starts in the
	 * remembered ACL directory and is centred on this dialog.
	 */
	private void loadAclButtonActionPerformed(ActionEvent evt) {
		JFileChooser chooser = new JFileChooser()
		{
			@Override
			public String getDialogTitle() {
				return "Load ACL";
			}
			protected JDialog createDialog(Component parent) throws HeadlessException {
				JDialog dialog = super.createDialog(parent);
				dialog.setSize(new Dimension(550, 420));
				SDFGUIHelper.centerWindowOnParent(dialog);
				return dialog;
			}
		};
		File aclDir = preferences.getDirectoryPreference(DefaultDirectory.DIR_NAME_ACL.name());
		chooser.setCurrentDirectory(aclDir);
		chooser.setFileFilter( new AclFileFilter());
		chooser.setFileView( new AclFileView());
		int returnVal = chooser.showOpenDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
			File file = chooser.getSelectedFile();
			if (file != null) {
				// Remembers the chosen file's folder as the ACL directory whenever it differs, so
				// the next chooser opens there.
				if (!aclDir.equals(file.getParentFile())) {
					preferences.putDirectoryPreference(DefaultDirectory.DIR_NAME_ACL.name(), file.getParentFile());
				}
			}
			try {
				// Any exception from parsing the file or from running the LoadDialog is reported
				// with one generic error message, and the views are not refreshed in that case.
				Map<Acl, AclModel> aclFileList = StoreAcl.loadDBProperties(file);

				// LoadDialog receives the parsed ACL map and the editor, and it runs modally; the
				// table and list are refreshed only after it closes.
				LoadDialog loadDialog = new LoadDialog(services, this, "Loading ACL From File",
						file.getName(), aclFileList, deviceInfo, editor);
				loadDialog.setModal(true);
				loadDialog.pack();
				loadDialog.setLocationRelativeTo(this);
				loadDialog.setVisible(true);
				aclTableModel.fireTableDataChanged();
				aclListModel.refresh();
			} catch (Exception ex) {
				String title = "Failed to load ACL file";
				String message = "There was an error loading the file.  The file may not be readable or may not be a valid ACL file.";
				JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Saving is delegated entirely to SaveDialog, which gets the editor and the preferences.
	 */
	private void saveAclButtonActionPerformed(ActionEvent evt) {
		SaveDialog sDialog = new SaveDialog(this, "Save to File", deviceInfo, editor, preferences);
		UiHelper.initModalDialog(sDialog, this);
	}

	/**
	 * Maps the selected view row to a model row before fetching the ACL; with no selection, only a
	 * prompt is shown.
	 */
	private void editACLButtonActionPerformed(ActionEvent evt) {

		int row = aclTable.getSelectedRow();
		if (row != -1)
		{
			Acl acl = aclTableModel.getAcl(aclSortedTableModel.getActualRowAt(row));
			editAcl(acl);
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Please select an ACL to edit.");
		}
		
	}
	/**
	 * Shared by the edit button and double-click: it builds an AclModel from the ACL and its
	 * current commands, opens AclDialog on it and then reselects the ACL the dialog reports, since
	 * its id may have changed.
	 */
	private void editAcl(Acl acl)
	{
		AclModel aclModel = new AclModel();
		aclModel.setAcl(acl);
		for (AclCommand aclCommand : editor.getConfigModel().getAclCommands(acl.getId()))
		{
			aclModel.addCommand(aclCommand);
		}
		AclDialog createDlg = new AclDialog(this, services, deviceInfo, editor, aclModel, false);
		UiHelper.initModalDialog(createDlg, this);
		aclTableModel.fireTableDataChanged();
		aclListModel.refresh();
		setSelected(createDlg.getAclModel().getAcl());
	}

	/**
	 * Hides the root window instead of disposing it.
	 */
	private void closeButtonActionPerformed(ActionEvent evt) {
		SwingUtilities.getRoot(this).setVisible(false);
	}

	private void aclListValueChanged(ListSelectionEvent evt) {
		if (aclList.getSelectedIndex() != -1) {
		}
	}

	/**
	 * Requires at least one ACL. The selected row's id (column 0) is passed to
	 * ApplyToInterfacePanel, or null when no row is selected.
	 */
	private void applyButtonActionPerformed(ActionEvent evt) {

		if (aclTableModel.getRowCount() > 0)
		{
			String selectedItem = null;
			int row = aclTable.getSelectedRow();
			if (row != -1)
			{
				selectedItem = (String)aclTableModel.getValueAt(aclSortedTableModel.getActualRowAt(row), 0);
			}
			ApplyToInterfacePanel aPanel = new ApplyToInterfacePanel(services, this, deviceInfo, editor, selectedItem);
			UiHelper.initModalDialog(aPanel, this);
			aclTableModel.fireTableDataChanged();
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Please create an ACL before performing this function.");
		}

	}

	private void aclTableMouseClicked(MouseEvent evt)
	{

	}

	/**
	 * Deletes the selected ACL after confirmation. The prompt lists every interface the ACL is
	 * applied to, since removing the ACL also unapplies it there.
	 */
	private void removeACLButtonActionPerformed(ActionEvent evt) {

		int row = aclTable.getSelectedRow();
		if (row == -1)
		{
			JOptionPane.showMessageDialog(this, "Please select an ACL to remove.");
			return;
		}
		String aclId = (String)aclTableModel.getValueAt(aclSortedTableModel.getActualRowAt(row), 0);
		Acl.Type aclType = (Acl.Type)aclTableModel.getValueAt(aclSortedTableModel.getActualRowAt(row), 1);
		List<String> applied = editor.getConfigModel().getServiceAclInterfaceNamesForAcl(aclId);
		String message = "Would you like to delete " + aclId + "?\n";
		// For an ACL applied to two interfaces, the message gains one line per interface name
		// below the explanatory sentence.
		if (applied.size() > 0) {
			String listApplied = "";
			for (String interfaceName : applied)
			{
				listApplied += interfaceName + "\n";
			}
			message += "Deleting will also unapply this ACL from the following interface(s):\n\n" + listApplied + "\n";
		}
		int selection = JOptionPane.showConfirmDialog(this, message, "Delete Access List", JOptionPane.OK_CANCEL_OPTION);
		if (selection == JOptionPane.OK_OPTION) {
			try {
				// The removal is applied to the editor's model first, then AclUtility.saveToRouter
				// pushes the edited config to the device; the cursor stays an hourglass until the
				// finally block.
				setCursor(UiHelper.getHourglassCursor());
				editor.performChange(OP_FACTORY.makeRemoveAclOp(aclId));
				aclTableModel.fireTableDataChanged();
				AclUtility.saveToRouter(services, this, deviceInfo, editor, AclMainDialog.LOGGER);
				if (aclTableModel.getRowCount() > 0)
				{
					if (row >= aclTableModel.getRowCount())
					{
						row--;
					}
					// The row index from before the delete is reused. If it now points past the
					// end, it steps back one: deleting row 4 of 5 leaves 4 rows, so row becomes 3.
					// It is a view index and is selected as it is.
					this.aclTable.getSelectionModel().setSelectionInterval(row, row);
				}
			} catch (ConnectionUnconfiguredException cue)
			{
				try
				{
					// Reverts the editor to its clean config model, which discards the removal. If
					// even that fails, the error is logged and the dialog is hidden. The message
					// shown is the exception's own text.
					this.editor.setConfigModel(this.editor.getCleanConfigModel());
				}
				catch (Exception ex)
				{
					LOGGER.error("Unable to restore config model", ex);
					SwingUtilities.getRoot(this).setVisible(false);
				}
				JOptionPane.showMessageDialog(UiUtils.getParentWindow(AclMainDialog.this), cue.getMessage());
			} catch (Exception ex) {
				try
				{
					// Same revert as above for any other failure; the user sees a generic message
					// naming the ACL id, and the cause is logged as a warning.
					this.editor.setConfigModel(this.editor.getCleanConfigModel());
				}
				catch (Exception e)
				{
					LOGGER.error("Unable to restore config model", e);
					SwingUtilities.getRoot(this).setVisible(false);
				}
				if (ex instanceof ConnectionUnconfiguredException)
				{
					JOptionPane.showMessageDialog(UiUtils.getParentWindow(AclMainDialog.this), ex.getMessage());
				}
				else
				{
					JOptionPane.showMessageDialog(this, "Unable to remove ACL " + aclId);
					LOGGER.warn("Unable to remove acl " + aclId, ex);
				}
			} finally {
				// Runs on success and on failure alike; the model may have changed or been
				// reverted, so both views are redrawn and the cursor is restored.
				setCursor(UiHelper.getNormalCursor());
				this.aclTableModel.fireTableDataChanged();
				this.aclListModel.refresh();

			}
		}
	}
	/**
	 * Walks the view rows in order, maps each to a model row and compares with equals; view row i
	 * is selected on the first match, and the selection is cleared when there is none. acl must be
	 * non-null, because equals is called on it.
	 */
	private void setSelected(Acl acl)
	{
		for (int i = 0; i < aclTableModel.getRowCount(); i++)
		{
			Acl a = aclTableModel.getAcl(aclSortedTableModel.getActualRowAt(i));
			if (acl.equals(a))
			{
				aclTable.getSelectionModel().setSelectionInterval(i, i);
				return;
			}
		}
		aclTable.clearSelection();
	}

	/**
	 * Opens AclDialog without a prefilled model; selection moves only when the dialog reports a
	 * non-null ACL afterwards.
	 */
	private void createNewButtonActionPerformed(ActionEvent evt) {
		AclDialog newDialog = new AclDialog(this, services, deviceInfo, editor);
		UiHelper.initModalDialog(newDialog, this);
		this.aclTableModel.fireTableDataChanged();
		this.aclListModel.refresh();
		Acl newAcl = newDialog.getAclModel().getAcl();
		if (newAcl != null)
		{
			setSelected(newAcl);
		}

	}

	/**
	 * Treats a release with a click count of 2 on a selected row as a request to edit that ACL.
	 */
	private void aclTableMouseReleased(MouseEvent evt)
	{
		int row = aclTable.getSelectedRow();
		if ((row != -1) && (evt.getClickCount() == 2))
		{
			Acl acl = aclTableModel.getAcl(aclSortedTableModel.getActualRowAt(row));
			editAcl(acl);
		}
	}

	/**
	 * Draws each command as its CLI string, built in the context of the ACL selected in the table;
	 * that ACL is looked up again each time a cell is painted. Other non-null values are drawn
	 * with toString.
	 */
	private class ACLTypeRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			Acl acl = aclTableModel.getAcl(aclSortedTableModel.getActualRowAt(aclTable.getSelectedRow()));

			if (value instanceof AclCommand) {
				label.setText(((AclCommand)value).getCliCommandString(acl, true));
			} else if (value != null) {
				setText(value.toString());
			}
			return label;
		}
	}

	/**
	 * Three columns over the config model's ACL list, which is read live on every call, so callers
	 * must fire a change after any edit for the table to redraw.
	 */
	private class AclTableModel extends AbstractTableModel {

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0 : return "Name / Number";
			case 1 : return "Type";
			case 2 : return "Applied Interfaces";
			default : return null;
			}
		}

		@Override
		public int getRowCount() {
			int size = editor.getConfigModel().getAcls().size();
			return size;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0 : return getAcl(rowIndex).getId();
			case 1 : return getAcl(rowIndex).getType();
			// Joins the names of the service ports the ACL is applied to with ", ", such as "A,
			// B". The result is an empty string when the ACL is not applied anywhere.
			case 2 :
				List<ServiceAcl> serviceAcls = editor.getConfigModel().getServiceAclsForAcl(getAcl(rowIndex).getId());
			StringBuffer buffer = new StringBuffer();
			for (Iterator<ServiceAcl> iter = serviceAcls.iterator(); iter.hasNext(); ) {
				ServiceAcl sa = iter.next();
				buffer.append(sa.getServicePort().getName());
				if (iter.hasNext()) {
					buffer.append(", ");
				}
			}
			return buffer.toString();
			}
			return null;
		}

		/**
		 * Takes a model row index; callers that hold a view row convert it with getActualRowAt
		 * first.
		 */
		public Acl getAcl(int rowIndex) {
			return editor.getConfigModel().getAcls().get(rowIndex);
		}

	}

	/**
	 * Lists the commands of the ACL selected in the table, reading them on demand; it is empty
	 * when no row is selected.
	 */
	private class AclListModel extends AbstractListModel
	{

		@Override
		public int getSize()
		{
			int row = aclTable.getSelectedRow();
			if (row < 0)
			{
				return 0;
			}
			Acl acl = aclTableModel.getAcl(aclSortedTableModel.getActualRowAt(row));
			return editor.getConfigModel().getAclCommands(acl.getId()).size();
		}

		@Override
		public Object getElementAt(int index)
		{
			int row = aclTable.getSelectedRow();
			if (row < 0)
			{
				return null;
			}
			Acl acl = aclTableModel.getAcl(aclSortedTableModel.getActualRowAt(row));
			List<AclCommand> aclCommands = editor.getConfigModel().getAclCommands(acl.getId());
			// An index past the end of the current command list returns null instead of throwing.
			return (index < aclCommands.size()) ? aclCommands.get(index) : null;
		}

		/**
		 * Tells the list that the whole range from 0 to the current size changed, so it asks for
		 * the size and every element again.
		 */
		public void refresh()
		{
			fireContentsChanged(this, 0, getSize());
		}

	}

	// Variables declaration - do not modify
	private JList aclList;
	/**
	 * JIDE sortable table; its selected row indices are view indices and must be mapped through
	 * aclSortedTableModel.
	 */
	private SortableTable aclTable;
	private JButton applyButton;
	private JButton closeButton;
	private JButton copyButton;
	private JButton createNewButton;
	private JTextField currentRouterField;
	private JButton editACLButton;
	private JLabel jLabel2;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane4;
	private JTable jTable2;
	private JButton loadAclButton;
	private JButton removeACLButton;
	private JButton saveAclButton;
	// End of variables declaration
}
