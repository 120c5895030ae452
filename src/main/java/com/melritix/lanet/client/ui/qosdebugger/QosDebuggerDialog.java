/*
 * Shows a dialog with two side-by-side trees of per-interface QoS service policies, above a fixed
 * red warning text. The tree under the "MIB" label is built from the hierarchy model, and the one
 * under "Running Configuration" from the configuration model. Each constructor first builds the
 * widgets in initComponents, then gives each tree a QosDebuggerTreeModel and its renderer and
 * expands it, so a policy whose service port is in the given list shows in red in either tree. The
 * Close button, the window close control and the Esc key each dispose the dialog.
 */
package com.melritix.lanet.client.ui.qosdebugger;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeSelectionModel;

/**
 * QosDebugger Dialog Box
 */
public class QosDebuggerDialog extends javax.swing.JDialog
{

    /**
     * Creates new form QosDebugger
     */
    public QosDebuggerDialog(java.awt.Frame parent, boolean modal,
                             DeviceInfo deviceInfo,
                             ConfigModel hierarchyModel,
                             ConfigModel configModel,
                             List<InterfaceServicePort> ports)
    {
        // Builds a dialog owned by a Frame. The ports list marks the policies that are out of
        // sync; it is passed to both tree models so both views flag the same ports.
        super(parent, modal);

        // The title names the device by its system name and address, so several open debuggers can
        // be told apart.
        this.setTitle(deviceInfo.getSystemNameAndAddress());

        // Must run before the tree setup below, because the tree, label and pane fields stay null
        // until initComponents creates them.
        initComponents();
        mibTree.setModel(new QosDebuggerTreeModel(hierarchyModel, ports));
        // With the root hidden but its handles shown, each interface appears as a top-level row
        // with its own expand control.
        mibTree.setRootVisible(false);
        mibTree.setShowsRootHandles(true);
        // Single selection only: one node at a time can be picked in each tree.
        mibTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // getRenderer returns a fresh renderer on each call, so the two trees never share a
        // renderer instance.
        mibTree.setCellRenderer(QosDebuggerTreeModel.getRenderer());
        // Expanding after setModel opens every interface, so its input and output policy rows are
        // visible at once.
        SdfUiUtils.expandAll(mibTree);
        configTree.setModel(new QosDebuggerTreeModel(configModel, ports));
        configTree.setRootVisible(false);
        configTree.setShowsRootHandles(true);
        configTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        configTree.setCellRenderer(QosDebuggerTreeModel.getRenderer());
        // Takes the default background of a plain JLabel, so the borderless, read-only warning
        // text reads as a label rather than an input field.
        warningPane.setBackground(new JLabel().getBackground());
        SdfUiUtils.expandAll(configTree);

        // Runs after initComponents has called pack, so the dialog's size is known when it is
        // centred over the parent.
        this.setLocationRelativeTo(parent);
        addCancelByEscapeKey();
    }

    /**
     * Same setup as the Frame constructor, for a dialog opened from another dialog. Any change to
     * the tree setup has to be made in both constructors.
     */
    public QosDebuggerDialog(JDialog parent, boolean modal,
                                     DeviceInfo deviceInfo,
                                     ConfigModel hierarchyModel,
                                     ConfigModel configModel,
                                     List<InterfaceServicePort> ports)
    {
        super(parent, modal);

        this.setTitle(deviceInfo.getSystemNameAndAddress());

        initComponents();

        mibTree.setModel(new QosDebuggerTreeModel(hierarchyModel, ports));
        mibTree.setRootVisible(false);
        mibTree.setShowsRootHandles(true);
        mibTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        mibTree.setCellRenderer(QosDebuggerTreeModel.getRenderer());
        SdfUiUtils.expandAll(mibTree);
        configTree.setModel(new QosDebuggerTreeModel(configModel, ports));
        configTree.setRootVisible(false);
        configTree.setShowsRootHandles(true);
        configTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        configTree.setCellRenderer(QosDebuggerTreeModel.getRenderer());
        warningPane.setBackground(new JLabel().getBackground());
        SdfUiUtils.expandAll(configTree);

        this.setLocationRelativeTo(parent);
        addCancelByEscapeKey();
    }

    /**
     * Adds a handler to ensure that pressing the Esc key dismisses the dialog.
     */
    private void addCancelByEscapeKey()
    {
        // Binds Esc through the root pane's input and action maps; the string only links the two
        // maps, so it must be identical in both puts.
        final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
        final int noModifiers = 0;

        // The false argument fires on key press rather than release, so the dialog closes as soon
        // as Esc goes down.
        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, noModifiers, false);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Esc work whichever child, such as either tree,
        // holds the focus.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(escapeKey, CANCEL_ACTION_KEY);
        AbstractAction cancelAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Disposes without a separate setVisible(false); dispose also removes the dialog
                // from the screen.
                dispose();
            }
        };
        getRootPane().getActionMap().put(CANCEL_ACTION_KEY, cancelAction);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        configTree = new javax.swing.JTree();
        jButton1 = new javax.swing.JButton();
        configLabel = new javax.swing.JLabel();
        mibLabel = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        warningPane = new javax.swing.JTextPane();
        jScrollPane3 = new javax.swing.JScrollPane();
        mibTree = new javax.swing.JTree();

        // Makes the window's close control dispose the dialog, matching the Close button and the
        // Esc key.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        configTree.setName("configTree"); // NOI18N
        jScrollPane1.setViewportView(configTree);

        jButton1.setText("Close");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeHandler(evt);
            }
        });

        configLabel.setText("Running Configuration");
        configLabel.setName("configLabel"); // NOI18N

        mibLabel.setText("MIB");
        mibLabel.setName("mibLabel"); // NOI18N

        warningPane.setBorder(null);
        warningPane.setEditable(false);
        warningPane.setFont(new java.awt.Font("Tahoma", 0, 12));
        // Pure red (255, 0, 0) ties the warning text visually to the red error rows in the trees.
        warningPane.setForeground(new java.awt.Color(255, 0, 0));
        warningPane.setText("Policy information on one or more interface ports is out of sync. It is recommended that you reapply or remove the policy on the highlighted ports. If the problem continues, the router may need to be restarted.");
        warningPane.setName("warningPane"); // NOI18N
        jScrollPane2.setViewportView(warningPane);

        mibTree.setName("mibTree"); // NOI18N
        jScrollPane3.setViewportView(mibTree);

        // Horizontally, the warning pane spans the full width, the Close button sits at the right
        // edge, and the two tree columns are separated by a 44-pixel gap. In the MIB column, the
        // 107-wide label plus a 98-pixel gap adds up to 205, the same minimum width as the tree
        // pane below it.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 454, Short.MAX_VALUE)
                    .addComponent(jButton1, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(configLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 205, Short.MAX_VALUE))
                        .addGap(44, 44, 44)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(mibLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
                                .addGap(98, 98, 98))
                            .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 205, Short.MAX_VALUE))))
                .addContainerGap())
        );

        // Together with the vertical link below, this gives both column labels the same size, so
        // the two headings line up.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {configLabel, mibLabel});

        // Vertically, the warning pane has a fixed height of 64. In the left column, the config
        // tree is followed by an 18-pixel gap and the 23-high button. The right column puts a
        // 41-pixel gap under the MIB tree (18 + 23 = 41), so the bottoms of both trees stay level
        // as the dialog grows.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(19, 19, 19)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 64, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addComponent(configLabel)
                    .addComponent(mibLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 353, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jButton1, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 353, Short.MAX_VALUE)
                        .addGap(41, 41, 41)))
                .addContainerGap())
        );

        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {configLabel, mibLabel});

        // Sizes the dialog from the layout's preferred sizes; the constructors rely on this size
        // when positioning the dialog.
        pack();
    }

    /**
     * Handler for the Close button: hides the dialog, then releases its window resources.
     */
    private void closeHandler(ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Sets up console logging before any UI is built, so log output from the dialog is visible
        // when it is run standalone.
        Log4jUtils.configureConsoleAppender();
        
        // Builds and shows the dialog on the Swing event dispatch thread, as Swing components must
        // be created there.
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Passes a new, unshown frame as owner and null for the device, both models and
                // the port list.
                QosDebuggerDialog dialog = new QosDebuggerDialog(new javax.swing.JFrame(), true, null, null, null, null);
                dialog.setVisible(true);
            }
        });
    }

    private javax.swing.JLabel configLabel;
    private javax.swing.JTree configTree;
    private javax.swing.JButton jButton1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JLabel mibLabel;
    private javax.swing.JTree mibTree;
    private javax.swing.JTextPane warningPane;
}
