/*
 * Lets a user edit the classes of one device configuration through a ConfigEditor. A filtered list
 * of class names sits on the left; a match-statement editor, a match-operator combo and a table of
 * the selected class's match statements sit on the right. Every edit is sent to
 * editor.performChange as a ChangeOp. The editor's change notifications then move a single shared
 * ClassMatchSelection, applied later on the Swing event queue. The selection listener pushes that
 * selection into the list, combo, table and editor panel and recomputes which actions are enabled.
 * Clicks in the list or table also go through selectionContext.select, whose shouldSelect rejects
 * the hidden default class and out-of-range match indexes.
 */
package com.melritix.lanet.client.ui.configure;

import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.grid.JideTable;
import com.jidesoft.list.FilterableListModel;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.colors.ColorActionListenerV2;
import com.melritix.lanet.client.ui.configure.tasks.CopyClassDialog;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel whose state is driven by one ClassMatchSelection (class name plus optional match index)
 * held in selectionContext. Widgets never change the model directly: they build ChangeOps, and the
 * editor's change events bring the selection back in line afterwards.
 */
class ClassTab extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared factory for the add, remove, insert and compound ops used for both validity checks
     * and real changes.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();
    /**
     * Name of the class that is hidden from the class list, never accepted by shouldSelect and
     * dropped when choosing a neighbour after a delete.
     */
    private static final String DEFAULT_CLASS_NAME = "class-default";
    /**
     * Items of the match-operator combo in display order: index 0 is MATCH_ANY, index 1 is
     * MATCH_ALL.
     */
    private static final MatchInfo[] MATCH_OPERATORS = {MatchInfo.MATCH_ANY, MatchInfo.MATCH_ALL};

    private final ConfigureDialog dialog;
    private final ConfigEditor editor;
    private final ListCellRenderer enumListCellRenderer = Renderers.getLabeledListCellRenderer();

    private JComboBox matchOperatorCombo;
    private MatchOperatorComboBoxModel matchOperatorModel;
    private JideTable matchesTable;
    private MatchListTableModel matchesTableModel;
    private MatchStatementPanel matchStatementPanel;
    private JList classList;
    private JPanel matchStatementButtonPanel;

    private Action addClassAction;
    private Action copyClassAction;
    private Action deleteClassAction;

    private Action addMatchAction;
    private Action removeMatchAction;
    private Action replaceMatchAction;

    private JPopupMenu popupMenu;
    private final JPopupMenu matchesPopupMenu;

    /**
     * Whether this tab is the active one; only gates addClassAction and, in
     * updateActionEnableState, copy and delete.
     */
    private boolean active = false;
    /**
     * Cached by the match panel's property listener and read by updateActionEnableState, so add
     * and replace stay enabled only while the entered statement would be a valid change.
     */
    private boolean canAddMatchStatement;
    private boolean canReplaceMatchStatement;

    /**
     * Single source of truth for which class and match statement are selected; every widget update
     * flows from its SelectionListener.
     */
    private final ClassMatchSelectionContext selectionContext;
    private final DeviceInfo deviceInfo;

    /**
     * Registered with the colors service in the constructor and removed only by
     * removeClassListViewSubscriber, so that call is needed to detach this tab from the service.
     */
    private final ViewSubscriberImpl subscriber = new ViewSubscriberImpl();

    /**
     * Constructs a <code>ClassTab</code> with the given <code>ConfigureDialog</code>, 
     * <code>ConfigEditor</code>, and <code>DeviceInfo</code>.
     */
    public ClassTab(final ConfigureDialog dialog, ConfigEditor editor, DeviceInfo deviceInfo) {
        super(new BorderLayout());
        // All three arguments are required because the actions, the selection context and the
        // child panels dereference them during construction.
        if (dialog == null) {
            throw new IllegalArgumentException("dialog is null");
        } else if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        } else if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }
        this.dialog = dialog;
        this.editor = editor;
        this.deviceInfo = deviceInfo;

        // Actions must exist before the popup menu and the toolbars are built, since both wrap
        // these Action instances.
        createActions();

        matchesPopupMenu = new JPopupMenu();
        matchesPopupMenu.add(new JMenuItem(removeMatchAction));

        // Created after editor is assigned because the context's constructor registers a config
        // change listener on the editor.
        selectionContext = new ClassMatchSelectionContext();
        selectionContext.addSelectionListener(new ClassMatchSelectionListener());

        // Panel listeners look up selectionContext when events fire, so building the panel after
        // the context avoids nulls in those callbacks.
        add(makeContentPanel(), BorderLayout.CENTER);
        addClassListViewSubscriber();

    }

    private JPanel makeContentPanel() {
        // Horizontal split: class list on the left, class properties on the right.
        JideSplitPane topSplitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        topSplitPane.setDividerSize(6);

        JComponent classListPanel = makeClassListPanel();
        classListPanel.setPreferredSize(new Dimension(150, 250));
        topSplitPane.add(classListPanel);

        topSplitPane.add(makeClassPropertiesPanel());

        return topSplitPane;
    }

    /**
     * Moves the selection to a class by name, choosing its first match statement when it has any
     * and no match otherwise. A null name clears the selection, and a name absent from the model
     * is ignored, leaving the current selection unchanged.
     */
    public void selectClass(String className) {
        if (className == null) {
            selectionContext.select(null);
        } else {
            ConfigModel model = editor.getConfigModel();
            if (model.hasClass(className)) {
                // Index 0 when the class has statements, else null, so the table and editor start
                // on the first statement.
                Integer matchIndex = (model.hasMatchStatements(className)) ? 0 : null;
                selectionContext.select(new ClassMatchSelection(className, matchIndex));
            }
        }
    }

    /**
     * Asks the user for a new class name and returns it, or null if the dialog was cancelled. The
     * value is read right after setVisible returns, so this depends on the dialog blocking until
     * it is closed.
     */
    private String getNewClassName() {
        Window window = SwingUtilities.getWindowAncestor(this);
        Validator<String> inputValidator = editor.getEntityValidator().getClassNameValidator();

        // Submit check on top of the syntax check: it refuses null and any name already in the
        // model, so duplicates cannot be created through this dialog.
        Validator<String> submitValidator = new Validator<String>() {
            @Override
            public boolean validate(String s) {
                return (s != null) && (!editor.getConfigModel().hasClass(s));
            }
        };
        TextFieldDialog dialog = TextFieldDialog.makeDialog(window, "Add Class", "Class name", "", inputValidator, submitValidator, true);
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);

        return dialog.isCancelled() ? null : (String) dialog.getValue();
    }

    /**
     * Logs a failed change and shows an error dialog that uses the deepest non-null message in the
     * cause chain. For example, a wrapper "X" caused by "Y" whose own cause has no message yields
     * "Add class could not be performed:  Y"; if every message is null the generic sentence is
     * shown instead.
     */
    private void handleFailedAction(String actionName, Exception e) {
        Throwable t = e;
        String message = t.getMessage();

        // Walks to the root cause, keeping the last non-null message seen, so inner details
        // replace outer wrapper text.
        while (t.getCause() != null) {
            t = t.getCause();
            if (t.getMessage() != null) {
                message = t.getMessage();
            }
        }
        LOGGER.error(actionName + " failed: " + message, e);
        message = (message == null) ? actionName + " could not be performed." : actionName + " could not be performed:  " + message;
        JOptionPane.showMessageDialog(this.dialog, message, actionName, JOptionPane.ERROR_MESSAGE);
    }

    private JComponent makeClassListPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        TitledBorder border = BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), "Classes");
        border.setTitleColor(panel.getForeground());
        panel.setBorder(border);

        JToolBar toolbar = new JToolBar();

        toolbar.setFloatable(false);
        // The toolbar gets buttons for the add, copy and delete class actions; buttons share the
        // Action objects, so their enabled state tracks the actions.
        populateTabSpecificTasks(toolbar);

        panel.add(toolbar, BorderLayout.NORTH);

        // Base model of class names from the editor; the renderer it supplies is installed on the
        // list below.
        ClassListModel classListModel = new ClassListModel(editor, dialog.getClientServices());
        FilterableListModel filteredClassListModel = new FilterableListModel(classListModel);
        // A value for which isValueFiltered returns true is hidden, so only the default class name
        // drops out of the visible list.
        filteredClassListModel.addFilter(new AbstractFilter() {
            @Override
            public boolean isValueFiltered(Object object) {
                return DEFAULT_CLASS_NAME.equals(object);
            }
        });
        // Filters are inert until applied; without this the default class would still show.
        filteredClassListModel.setFiltersApplied(true);
        classList = new JList(filteredClassListModel);
        classList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        classList.setCellRenderer(classListModel.getRenderer());
        classList.setName("classList");

        JComponent listPanel = new JScrollPane(classList);
        panel.add(listPanel, BorderLayout.CENTER);

        // Both press and release select the cell under the pointer and try the popup, since Swing
        // platforms raise the popup trigger on different events; locationToIndex returns the
        // closest cell, so a click below the last item selects the last one.
        classList.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getSource().equals(classList)) {
                    JList list = (JList) me.getSource();
                    int index = list.locationToIndex(me.getPoint());
                    list.setSelectedIndex(index);
                    showPopup(me);
                }
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                if (me.getSource().equals(classList)) {
                    JList list = (JList) me.getSource();
                    int index = list.locationToIndex(me.getPoint());
                    list.setSelectedIndex(index);
                    showPopup(me);
                }
            }
        });

        JButton addClassButton = SdfUiUtils.makeToolBarButton(addClassAction);
        addClassButton.setName("addClass");

        // Keeps the match panel's combo in step with the chosen class, then routes the choice
        // through selectClass; a cleared list selection passes null and clears the shared
        // selection.
        classList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                String className = (String) classList.getSelectedValue();
                matchStatementPanel.updateComboBox(className);
                selectClass(className);
            }
        });
        return panel;
    }

    /**
     * Right side of the split: match editor on the west, operator combo, remove button and match
     * table in the centre.
     */
    private JComponent makeClassPropertiesPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Create and Edit Match Statements");
        border.setTitleColor(panel.getForeground());
        panel.setBorder(border);


        JComponent matchDetailPanel = makeMatchDetailPanel();
        panel.add(matchDetailPanel, BorderLayout.WEST);

        JComponent matchSummaryPanel = makeMatchStatementPanel();
        panel.add(matchSummaryPanel, BorderLayout.CENTER);

        return panel;
    }

    private JComponent makeMatchStatementPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        matchStatementButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(matchStatementButtonPanel, BorderLayout.NORTH);

        // Built with the operator array only to size the combo; the model is swapped for
        // MatchOperatorComboBoxModel next, which reads and writes the selected class's operator.
        matchOperatorCombo = new JComboBox(MATCH_OPERATORS);
        matchOperatorCombo.setRenderer(enumListCellRenderer);
        matchOperatorCombo.setPreferredSize(matchOperatorCombo.getPreferredSize());

        matchOperatorModel = new MatchOperatorComboBoxModel();
        matchOperatorCombo.setModel(matchOperatorModel);
        matchStatementButtonPanel.add(matchOperatorCombo);
        matchOperatorCombo.setName("matchOperatorCombo");
        // Disabled until a class is selected; the selection listener toggles it.
        matchOperatorCombo.setEnabled(false);

        // Table of the selected class's match statements; the selection listener sets which class
        // it shows.
        matchesTableModel = new MatchListTableModel(editor);
        matchesTable = new JideTable(matchesTableModel);
        matchesTable.getTableHeader().setReorderingAllowed(false);
        matchesTable.setShowGrid(false);
        matchesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        matchesTable.setRowSelectionAllowed(true);
        matchesTable.setColumnAutoResizable(true);
        matchesTable.setName("matchesTable");
        
        matchesTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // Same press/release pairing as the class list: the row under the pointer is selected
        // before the popup offers match removal.
        matchesTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getSource() instanceof JideTable) {
                    JideTable table = (JideTable) me.getSource();
                    int row = table.rowAtPoint( me.getPoint() );
                    table.getSelectionModel().setSelectionInterval( row, row );
                    showPopup(me);
                }
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                if (me.getSource() instanceof JideTable) {
                    JideTable table = (JideTable) me.getSource();
                    int row = table.rowAtPoint( me.getPoint() );
                    table.getSelectionModel().setSelectionInterval( row, row );
                    showPopup(me);
                }
            }
        });
        
        // Assumes the table model has at least three columns; getColumn throws otherwise.
        matchesTable.getColumnModel().getColumn(0).setPreferredWidth(30);
        matchesTable.getColumnModel().getColumn(1).setPreferredWidth(60);
        matchesTable.getColumnModel().getColumn(2).setPreferredWidth(150);


        JScrollPane tableScrollPane = new JScrollPane(matchesTable);
        tableScrollPane.getViewport().setBackground(matchesTable.getBackground());
        panel.add(tableScrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new BorderLayout());
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        buttonPanel.add(toolbar, BorderLayout.WEST);
        matchStatementButtonPanel.add(buttonPanel);

        // remove match button
        toolbar.add(SdfUiUtils.makeToolBarButton(removeMatchAction));

        // selecting a new match from the table
        matchesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                ClassMatchSelection selection = selectionContext.getSelection();
                if (selection != null) {
                    int selectedRow = matchesTable.getSelectedRow();
                    Integer matchIndex = (selectedRow == -1) ? null : selectedRow;
                    selectionContext.select(selection.setMatchStatementIndex(matchIndex));
                }

            }
        });
        return panel;
    }

    /**
     * Shows a context menu only when the event is the platform popup trigger. For the class list
     * the menu is rebuilt on each trigger so it reflects the selected class; an empty or blank
     * selection shows nothing.
     */
    private void showPopup(MouseEvent me) {
        if (me.isPopupTrigger()) {
            if (me.getSource().equals(classList)) {
                if (classList.getSelectedValue() != null && !"".equals(classList.getSelectedValue().toString())) {
                    popupMenu = new JPopupMenu();
                    popupMenu.add(new JMenuItem(addClassAction));
                    // Classes that ClassMapTypeQueuings treats as type-queuing classes get no copy
                    // or delete entries; unlike updateActionEnableState, this menu check does not
                    // depend on the device OS type.
                    if(!ClassMapTypeQueuings.isTypeQueuingClass(classList.getSelectedValue().toString())) {
                        popupMenu.add(new JMenuItem(copyClassAction));
                    }
                    JMenuItem changeColorMenuItem = new JMenuItem("Change Color");
                    String name = (String) classList.getSelectedValue();
                    // The colour listener is bound to this class name at menu-build time, so each
                    // popup edits the colour of the class selected when it opened.
                    ColorActionListenerV2 colorListener = new ColorActionListenerV2(dialog.getClientServices().getCSPColorsService(), name);
                    changeColorMenuItem.addActionListener(colorListener);
                    changeColorMenuItem.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png"));
                    popupMenu.add(changeColorMenuItem);
                    popupMenu.add(new JSeparator());
                    if (!ClassMapTypeQueuings.isTypeQueuingClass(classList.getSelectedValue().toString())) {
                        popupMenu.add(new JMenuItem(deleteClassAction));
                    }
                    popupMenu.show(me.getComponent(), me.getX(), me.getY());
                }
            } else if (me.getSource().equals(matchesTable)) {
                matchesPopupMenu.show(me.getComponent(), me.getX(), me.getY());
            }
        }
    }

    /**
     * Left part of the properties area: the match statement editor with Add and Replace buttons
     * under it. It also wires the editor so action states follow what the user types.
     */
    private JPanel makeMatchDetailPanel() {
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        layout.setAutoCreateContainerGaps(true);
        panel.setLayout(layout);

        matchStatementPanel = new MatchStatementPanel(editor, dialog.getClientServices(), deviceInfo);
        matchStatementPanel.setEnabled(false);

        JButton addButton = new JButton(addMatchAction);
        JButton replaceButton = new JButton(replaceMatchAction);
        // Makes both buttons the same size so they line up under the editor.
        SdfUiUtils.matchLargestPreferredDimensions(new Component[]{addButton, replaceButton});

        // Runs whenever the editor's validity or its entered statement changes. It recomputes
        // whether the entered statement could be appended to the selected class, and whether it
        // could replace the selected statement.
        PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                ClassMatchSelection selection = selectionContext.getSelection();
                String className = (selection == null) ? null : selection.getClassName();
                MatchStatement newMatch = (matchStatementPanel.isValidSelection()) ? matchStatementPanel.getMatchStatement() : null;

                // Add is checked by asking the editor whether the add op would be valid, without
                // performing it.
                canAddMatchStatement = (selection != null) && (newMatch != null) && editor.isValidChange(opFactory.makeAddMatchStatementOp(className, newMatch));
                if ((selection != null) && selection.isMatchStatementSelected() && matchStatementPanel.isValidSelection()) {
                    // make sure that removing the old match followed by inserting the new match at the same index is a valid change
                    int matchIndex = selection.getMatchStatementIndex();
                    MatchStatement match = editor.getConfigModel().getMatchStatements(className).get(matchIndex);
                    // Replace is modelled as remove-then-insert at the same index so the statement
                    // keeps its position, e.g. replacing index 2 of 4 leaves the new statement at
                    // index 2. It is refused when the entered statement equals the current one,
                    // since that would be a no-op.
                    canReplaceMatchStatement = (!newMatch.equals(match)) && editor.isValidChange(opFactory.makeCompoundOp(opFactory.makeRemoveMatchStatementOp(className, match), opFactory.makeInsertMatchStatementOp(className, matchIndex, newMatch)));
                } else {
                    canReplaceMatchStatement = false;
                }
                // update action states
                updateActionEnableState();
            }
        };
        matchStatementPanel.addPropertyChangeListener(listener, "valid");
        matchStatementPanel.addPropertyChangeListener(listener, "matchStatement");

        // An action event from the match editor appends the entered statement directly. An invalid
        // change is skipped silently; only a failure while performing a valid one reaches the
        // error dialog.
        matchStatementPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                ClassMatchSelection selection = selectionContext.getSelection();
                if ((selection != null) && matchStatementPanel.isValidSelection()) {
                    String className = selection.getClassName();
                    MatchStatement newMatch = matchStatementPanel.getMatchStatement();
                    ChangeOp addMatchOp = (opFactory.makeAddMatchStatementOp(className, newMatch));
                    if (editor.isValidChange(addMatchOp)) {
                        try {
                            editor.performChange(addMatchOp);
                        } catch (Exception e) {
                            handleFailedAction("Add match statement", e);
                        }
                    }
                }
            }
        });

        // Horizontal: editor on top at preferred width, buttons trailing-aligned in a row beneath
        // it.
        layout.setHorizontalGroup(layout.createParallelGroup().addComponent(matchStatementPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(replaceButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)));

        // Vertical: editor, a related gap, the button row, then a stretchable gap that takes the
        // spare height so the editor does not grow.
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(matchStatementPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup().addComponent(addButton).addComponent(replaceButton)).addContainerGap(GroupLayout.DEFAULT_SIZE, Integer.MAX_VALUE));

        return panel;
    }

    /**
     * Populate a toolbar with class specific tasks.
     */
    public void populateTabSpecificTasks(JToolBar parentToolBar) {
        // Each call adds new buttons bound to the same three actions, so any toolbar populated
        // here enables and disables with them.
        parentToolBar.add(SdfUiUtils.makeToolBarButton(addClassAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(copyClassAction));
        parentToolBar.add(SdfUiUtils.makeToolBarButton(deleteClassAction));
    }

    /**
     * Sets whether or not this is the active tab
     */
    public void setActive(boolean active) {
        // Recomputes action states only when the flag really changes.
        if (this.active != active) {
            this.active = active;
            updateActionEnableState();
        }
    }

    /**
     * Update the enable states of all the actions based on the current state.
     */
    private void updateActionEnableState() {
        // Recomputes the class actions from the active flag and selection and applies the cached
        // add/replace flags. removeMatchAction is not touched here; only the selection listener
        // sets it.
        ClassMatchSelection selection = selectionContext.getSelection();
        
        boolean isDefaultQueuingClass = false;
        // Prevent edit of default class maps
        CiscoOsType osType = editor.getConfigModel().getDeviceCapabilities().getOsType();
        // The queuing-class restriction applies only when the device OS type is NX_OS; on other OS
        // types such classes can be copied and deleted.
        if (selection != null && osType == CiscoOsType.NX_OS) {
            isDefaultQueuingClass = ClassMapTypeQueuings.isTypeQueuingClass(selection.getClassName());
        }

        addClassAction.setEnabled(active);
        copyClassAction.setEnabled(active && (selection != null) && !isDefaultQueuingClass);
        deleteClassAction.setEnabled(active && (selection != null) && !isDefaultQueuingClass);

        addMatchAction.setEnabled(canAddMatchStatement);
        replaceMatchAction.setEnabled(canReplaceMatchStatement);
    }

    /**
     * Defers the selection to a later event-queue turn, after the current change notification
     * returns. shouldSelect then validates it against the model current at that time.
     */
    private void selectLater(final ClassMatchSelection selection) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                selectionContext.select(selection);
            }
        });
    }

    /**
     * Immutable pair of class name and optional match index. The "set" methods return new
     * instances, and two instances are equal when both fields are equal.
     */
    @Immutable
    private static class ClassMatchSelection {
        private final String className;
        private final Integer matchStatementIndex;

        public ClassMatchSelection(String className) {
            this(className, null);
        }

        /**
         * @param className must not be <code>null</code>.
         * @param matchStatementIndex may be <code>null</code> to indicate that no
         * match statement is selected.
         *
         * @throws IllegalArgumentException if <code>className</code> is
         * <code>null</code>.
         */
        public ClassMatchSelection(String className, Integer matchStatementIndex) {
            if (className == null) {
                throw new IllegalArgumentException("className is null");
            }
            this.className = className;
            this.matchStatementIndex = matchStatementIndex;
        }

        public String getClassName() {
            return className;
        }

        /**
         * @param className must not be <code>null</code>.
         *
         * @throws IllegalArgumentException if <code>className</code> is
         * <code>null</code>.
         */
        public ClassMatchSelection setClassName(String className) {
            return new ClassMatchSelection(className, matchStatementIndex);
        }

        /**
         * @return the index of the selected match statement if there is one or
         * <code>null</code> to indicate that no match statement is selected.
         */
        public Integer getMatchStatementIndex() {
            return matchStatementIndex;
        }

        /**
         * @param matchStatementIndex may be <code>null</code> to indicate that
         * no match statement is selected.
         */
        public ClassMatchSelection setMatchStatementIndex(Integer matchStatementIndex) {
            // Returns a copy for the same class; passing null gives a selection with no match
            // statement.
            return new ClassMatchSelection(className, matchStatementIndex);
        }

        public boolean isMatchStatementSelected() {
            return matchStatementIndex != null;
        }

        @Override
        public String toString() {
            return "ClassMatchSelection[className=" + className + ",matchStatementIndex=" + matchStatementIndex + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof ClassMatchSelection)) {
                return false;
            }
            ClassMatchSelection cms = (ClassMatchSelection) o;
            return Objects.equals(className, cms.className) && Objects.equals(matchStatementIndex, cms.matchStatementIndex);
        }

        @Override
        public int hashCode() {
            // XOR of the two field hashes, consistent with equals since both compare the same
            // fields.
            return Objects.hashCode(className) ^ Objects.hashCode(matchStatementIndex);
        }
    }

    /**
     * Selection holder that follows config changes: after each edit it works out which class and
     * match should be selected and applies that through selectLater.
     */
    private class ClassMatchSelectionContext extends BasicSelectionContext<ClassMatchSelection> {

        public ClassMatchSelectionContext() {
            // Registered once per context, for the life of the editor.
            editor.addConfigChangeListener(new ConfigChangeListener() {
                @Override
                public void configChanged(ConfigChangeEvent e) {
                    ChangeOp change = e.getChange();

                    // Handled before the selection check, so a newly added class is selected even
                    // when nothing was selected; its first statement is chosen if it has one.
                    if (change instanceof AddClassOp) {
                        // select newly added class and select the first match statement (if one exists)
                        String className = ((AddClassOp) change).getClazz().getName();

                        // Read from the editor's current model, which at notification time is
                        // expected to include the new class.
                        Integer matchIndex = (editor.getConfigModel().hasMatchStatements(className)) ? 0 : null;
                        selectLater(new ClassMatchSelection(className, matchIndex));
                    }

                    ClassMatchSelection selection = getSelection();

                    if (selection != null) {
                        String selectedClass = selection.getClassName();

                        if (change instanceof RenameClassOp) {
                            RenameClassOp op = (RenameClassOp) change;
                            String oldName = op.getOldName();
                            String newName = op.getNewName();

                            // A rename keeps the same match index and only swaps the selected
                            // class name.
                            if (oldName.equals(selectedClass)) {
                                selectLater(selection.setClassName(newName));
                            }
                        } else if (change instanceof RemoveClassOp) {
                            // When the selected class is removed, the neighbour that sorts just
                            // before it is selected, falling back to the first class. Nothing is
                            // selected when no class other than the default remains.
                            String className = ((RemoveClassOp) change).getClassName();

                            // maintain selection by selecting the "previous" class or null if the class map list is now empty
                            if (className.equals(selectedClass)) {
                                List<String> classNames = e.getNewModel().getClassNames();
                                if (classNames.isEmpty() || ((classNames.size() == 1) && classNames.get(0).equals(DEFAULT_CLASS_NAME))) {
                                    selectLater(null);
                                } else {
                                    // Copied because the model's list is sorted and trimmed here;
                                    // the default class is removed so it can never be the
                                    // neighbour picked.
                                    classNames = new ArrayList<String>(classNames);
                                    classNames.remove(DEFAULT_CLASS_NAME);
                                    Collections.sort(classNames, Utils.getPrimaryCollator());
                                    // The removed name is absent, so binarySearch returns
                                    // -(insertion point) - 1. For [alpha, gamma] after removing
                                    // beta it returns -2: insertion point 1, minus 1 gives index
                                    // 0, alpha. Removing a name that sorts first gives -1, clamped
                                    // by max to 0, the class that followed it.
                                    int index = Collections.binarySearch(classNames, className, Utils.getPrimaryCollator());
                                    if (index < 0) {
                                        index = Math.max(0, (-index - 1) - 1); // find class name that is alphabetically "just before" the class that was removed
                                        String selectedName = classNames.get(index);
                                        Integer matchIndex = (editor.getConfigModel().hasMatchStatements(selectedName)) ? 0 : null;
                                        selectLater(new ClassMatchSelection(selectedName, matchIndex));
                                    }
                                }
                            }
                        } else if (change instanceof AddMatchStatementOp) {
                            AddMatchStatementOp op = (AddMatchStatementOp) change;

                            // The appended statement is last in the new model, so its index is the
                            // new size minus one; e.g. a fourth statement is selected at index 3.
                            if (selectedClass.equals(op.getClassName())) {
                                // select newly added match statement
                                selectLater(selection.setMatchStatementIndex(e.getNewModel().getMatchStatements(selection.getClassName()).size() - 1));
                            }
                        } else if (change instanceof InsertMatchStatementOp) {
                            InsertMatchStatementOp op = (InsertMatchStatementOp) change;

                            if (selectedClass.equals(op.getClassName())) {
                                // Inserts and moves select the op's own index, so the statement
                                // the user just placed stays selected.
                                selectLater(selection.setMatchStatementIndex(op.getIndex()));
                            }
                        } else if ((Object) change instanceof MoveMatchStatementOp) {
                            MoveMatchStatementOp op = (MoveMatchStatementOp) (Object) change;

                            if (selectedClass.equals(op.getClassName())) {
                                selectLater(selection.setMatchStatementIndex(op.getIndex()));
                            }
                        } else if (change instanceof RemoveMatchStatementOp) {
                            RemoveMatchStatementOp op = (RemoveMatchStatementOp) change;

                            if (selectedClass.equals(op.getClassName())) {
                                // if there are previous matches, select the preceding match; else select the following match; else there is no selection
                                MatchStatement match = op.getMatchStatement();
                                List<MatchStatement> matches = e.getOldModel().getMatchStatements(selectedClass);

                                int index = e.getOldModel().getMatchStatements(selectedClass).indexOf(match);
                                Integer matchIndex = (index < 0) ? null : (index > 0) ? index - 1 : index;

                                selectLater(selection.setMatchStatementIndex(matchIndex));
                            }
                        }
                    }
                }
            });
        }

        @Override
        protected boolean shouldSelect(ClassMatchSelection selection) {
            if (selection == null) {
                return true;
            }

            ConfigModel model = editor.getConfigModel();

            String className = selection.getClassName();
            Integer matchIndex = selection.getMatchStatementIndex();

            return (!className.equals(DEFAULT_CLASS_NAME) && model.hasClass(className) && ((matchIndex == null) || ((matchIndex >= 0) && (matchIndex < model.getMatchStatements(className).size()))));
        }

        @Override
        public boolean select(ClassMatchSelection selection) {
            return super.select(selection);
        }
    }

    /**
     * Pushes each accepted selection into every widget, then recomputes the enabled state of copy,
     * delete and the three match actions.
     */
    private class ClassMatchSelectionListener implements SelectionListener<ClassMatchSelection> {

        @Override
        public void selectionChanged(SelectionEvent<ClassMatchSelection> event) {
            ClassMatchSelection selection = event.getNewSelection();
            boolean selected = (selection != null);
            String className = (selection != null) ? selection.getClassName() : null;
            Integer selectedMatchIndex = (selection != null) ? selection.getMatchStatementIndex() : null;
            // Safe to index because shouldSelect already checked the index against the model's
            // statement count.
            MatchStatement selectedMatch = ((selection != null) && selection.isMatchStatementSelected()) ? editor.getConfigModel().getMatchStatements(className).get(selectedMatchIndex) : null;

            if (selected) {
                // Keeps the list in step when the selection came from a change event rather than a
                // click; scrolls the class into view.
                classList.setSelectedValue(className, true);
            }
            matchOperatorModel.setClassName(className);
            matchOperatorCombo.setEnabled(selected);
            matchesTableModel.setClassName(className);

            matchStatementPanel.setEnabled(selected);

            if (selectedMatch != null) {
                matchesTable.getSelectionModel().setSelectionInterval(selectedMatchIndex, selectedMatchIndex);
                // Loads the selected statement into the editor so Replace starts from it. With no
                // statement selected, the editor keeps whatever was entered before.
                matchStatementPanel.setMatchStatement(selectedMatch);
            } else {
                matchesTable.clearSelection();
            }

            // Read after setMatchStatement, so when a statement was just loaded it is usually the
            // entered one, and replace stays off until the user changes it.
            MatchStatement enteredMatch = (matchStatementPanel.isValidSelection()) ? matchStatementPanel.getMatchStatement() : null;

            boolean canAddMatch = selected && (enteredMatch != null) && editor.isValidChange(opFactory.makeAddMatchStatementOp(className, enteredMatch));
            // Same remove-then-insert test as the editor's property listener, recomputed here
            // because a new selection changes which statement would be replaced.
            boolean canReplaceMatch = selected && (selectedMatch != null) && (enteredMatch != null) && !Objects.equals(selectedMatch, enteredMatch) && editor.isValidChange(opFactory.makeCompoundOp(opFactory.makeRemoveMatchStatementOp(className, selectedMatch), opFactory.makeInsertMatchStatementOp(className, selectedMatchIndex, enteredMatch) ) );
            boolean canRemoveMatch = selected && (selectedMatch != null) && editor.isValidChange(opFactory.makeRemoveMatchStatementOp(className, selectedMatch));

            // Prevent edit and deletion of default queuing classes            
            boolean isDefaultQueuingClass = false;
            CiscoOsType osType = ClassTab.this.editor.getConfigModel().getDeviceCapabilities().getOsType();
            if (selection != null && osType == CiscoOsType.NX_OS) {
                isDefaultQueuingClass = ClassMapTypeQueuings.isTypeQueuingClass(selection.getClassName());
            }            
            // Unlike updateActionEnableState, these two ignore the active flag.
            deleteClassAction.setEnabled(selected && !isDefaultQueuingClass);
            copyClassAction.setEnabled(selected && !isDefaultQueuingClass);
            addMatchAction.setEnabled(canAddMatch);
            replaceMatchAction.setEnabled(canReplaceMatch);
            removeMatchAction.setEnabled(canRemoveMatch);
        }
    }

    /**
     * Combo model bound to the selected class: it is empty with no class, offers the two operators
     * otherwise, and writes a pick back as a class change.
     */
    private class MatchOperatorComboBoxModel implements ComboBoxModel {

        /**
         * Copy-on-write so listeners can be added or removed while a notification loop is
         * iterating.
         */
        private final List<ListDataListener> listeners = new CopyOnWriteArrayList<ListDataListener>();
        private String className;

        /**
         * Constructs a <code>MatchOperatorComboBoxModel</code>.
         */
        public MatchOperatorComboBoxModel() {
        }

        public String getClassName() {
            return className;
        }

        /**
         * Notifies listeners with a range computed from the new size, so switching to a class
         * covers indexes 0 to 1. Setting the same name again fires nothing.
         */
        public void setClassName(String className) {
            if (!Objects.equals(this.className, className)) {
                this.className = className;
                if (!listeners.isEmpty()) {
                    ListDataEvent event = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() - 1);
                    for (ListDataListener listener : listeners) {
                        listener.contentsChanged(event);
                    }
                }
            }
        }

        @Override
        public void addListDataListener(ListDataListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener is null");
            }

            listeners.add(listener);
        }

        @Override
        public void removeListDataListener(ListDataListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener is null");
            }

            listeners.remove(listener);
        }

        @Override
        public Object getSelectedItem() {
            // Reads the operator live from the current model instead of caching it, so undo or
            // external changes show up on the next repaint.
            return (className != null) ? editor.getConfigModel().getClass(className).getMatchOperator() : null;
        }

        @Override
        public void setSelectedItem(Object item) {
            // Picking an operator replaces the whole class with a copy carrying the new operator.
            // A rejected change is only logged, and the combo then keeps showing the model's
            // operator.
            if ((className != null) && (item != null)) {
                try {
                    com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = editor.getConfigModel().getClass(className);
                    clazz = clazz.setMatchOperator((MatchInfo) item);
                    editor.performChange(new ReplaceClassOp(clazz));
                } catch (InvalidChangeException ice) {
                    LOGGER.error("failed to update class", ice);
                }
            }
        }

        @Override
        public int getSize() {
            // Zero items while no class is selected, so the disabled combo shows nothing.
            return (className == null) ? 0 : MATCH_OPERATORS.length;
        }

        @Override
        public Object getElementAt(int index) {
            if (className == null) {
                // Any index is out of range when the model is empty.
                throw new IndexOutOfBoundsException(String.valueOf(index) + " >= 0");
            }
            return MATCH_OPERATORS[index];
        }
    }

    private void createActions() {
        // Adds a class with the entered name, an empty second argument and MATCH_ANY; the
        // AddClassOp branch of the selection context then selects it.
        addClassAction = new ActionBean().setName("Add Class").setShortDescription("Add Class").setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_add.png")).setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                String className = getNewClassName();
                if (className != null) {
                    try {
                        editor.performChange(opFactory.makeAddClassOp(className, "", MatchInfo.MATCH_ANY));
                    } catch (Exception e) {
                        handleFailedAction("Add class", e);
                    }
                }
            }
        });

        deleteClassAction = new ActionBean().setName("Delete Class").setShortDescription("Delete Class").setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_delete.png")).setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Removes the selected class; choosing the neighbouring class is left to the
                // RemoveClassOp branch of the selection context.
                ClassMatchSelection selection = selectionContext.getSelection();
                if (selection != null) {
                    String className = selection.getClassName();
                    try {
                        editor.performChange(new RemoveClassOp(className));
                    } catch (Exception e) {
                        handleFailedAction("Delete class", e);
                    }
                }
            }
        });

        // Appends the editor's statement to the selected class; the AddMatchStatementOp branch
        // then selects it as the last row.
        addMatchAction = new ActionBean().setName("Add Match Statement").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                ClassMatchSelection selection = selectionContext.getSelection();
                if (selection != null) {
                    try {
                        String className = selection.getClassName();
                        MatchStatement matchStatement = matchStatementPanel.getMatchStatement();
                        editor.performChange(opFactory.makeAddMatchStatementOp(className, matchStatement));
                    } catch (Exception e) {
                        handleFailedAction("Add match statement", e);
                    }
                }
            }
        });

        replaceMatchAction = new ActionBean().setName("Replace Match Statement").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                ClassMatchSelection selection = selectionContext.getSelection();
                if ((selection != null) && selection.isMatchStatementSelected()) {
                    try {
                        String className = selection.getClassName();
                        // The statement is fetched at the selected index so the remove op names it
                        // and the insert puts the replacement back at the same index. Both go into
                        // one compound change.
                        int matchIndex = selection.getMatchStatementIndex();
                        MatchStatement match = editor.getConfigModel().getMatchStatements(className).get(matchIndex);
                        MatchStatement matchStatement = matchStatementPanel.getMatchStatement();
                        editor.performChange(opFactory.makeCompoundOp(opFactory.makeRemoveMatchStatementOp(className, match), opFactory.makeInsertMatchStatementOp(className, matchIndex, matchStatement)));
                    } catch (Exception e) {
                        handleFailedAction("Replace match statement", e);
                    }
                }
            }
        });

        removeMatchAction = new ActionBean().setName("Remove Match Statement").setShortDescription("Permanently delete the selected match statement from the device").setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/match_delete.png")).setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                ClassMatchSelection selection = selectionContext.getSelection();
                if ((selection != null) && selection.isMatchStatementSelected()) {
                    String className = selection.getClassName();
                    int matchIndex = selection.getMatchStatementIndex();
                    // The index is resolved to the statement first because the remove op takes the
                    // statement itself, not its position.
                    MatchStatement matchStatement = editor.getConfigModel().getMatchStatements(className).get(matchIndex);
                    try {
                        editor.performChange(opFactory.makeRemoveMatchStatementOp(className, matchStatement));
                    } catch (Exception e) {
                        handleFailedAction("Remove match statement", e);
                    }
                }
            }
        });
        
        copyClassAction = new ActionBean().setName("Copy Class").setShortDescription("Copy Class").setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_copy.png")).setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ClassMatchSelection selection = selectionContext.getSelection();
                String selectedClass = (selection != null) ? selection.getClassName() : null;
                // Passes null when no class is selected; the copy dialog receives the editor and
                // performs any change itself.
                CopyClassDialog.showDialog(dialog, "Copy Class", editor, selectedClass);
            }
        });
    }

    private void addClassListViewSubscriber() {
        dialog.getClientServices().getCSPColorsService().addViewSubscriber(subscriber);
    }

    public void removeClassListViewSubscriber() {
        dialog.getClientServices().getCSPColorsService().removeViewSubscriber(subscriber);
    }

    private class ViewSubscriberImpl implements ViewSubscriber {
        @Override
        public void update(ViewEvent event) {
            // On a view event from the colors service, re-selects the current class and scrolls it
            // into view; with no selection it does nothing.
            if (classList.getSelectedValue() != null) {
                classList.setSelectedValue(classList.getSelectedValue(), true);
            }
        }
    }
}
