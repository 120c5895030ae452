/*
 * Builds an abstract Swing panel for editing one class/policy mapping, with the editing controls
 * supplied by subclasses through makeContentPane. The constructor calls makeContentPane before any
 * subclass constructor body or field initializer has run. Layout is a stretchable left column
 * (content, info label, error component) next to a fixed-width read-only reference page. A
 * listener registered with the editor keeps the held mapping's class and policy names current
 * across renames. Subclasses report problems through setErrorMessages, which fires an
 * "errorMessages" property change only when the list actually differs.
 */
package com.melritix.lanet.client.ui.configure;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel used to configure some aspect of a mapping in the configuration tab. 
 */
public abstract class DetailTab extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared factory that subclasses use to build the change operations they submit to the editor.
     */
    protected static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

    protected static final int INDENT = 20;

    /** The editor used to modify the configuration. */
    protected final ConfigEditor editor;

    /**
     * The validator for configuration entities.
     */
    protected final EntityValidator entityValidator;

    /**
     * The currently selected class/policy mapping or <code>null</code> if nothing is currently selected.
     */
    protected Mapping mapping;

    private JTextArea infoField;
    private ErrorComponent errorComponent;

    /**
     * Constructor.
     * @param editor the editor to use
     * @param referenceKey the key of the reference help page, or <code>null</code> for none
     */
    public DetailTab(ConfigEditor editor, String referenceKey) {
        super(new BorderLayout());
        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }
        this.editor = editor;
        // Fetched once from the editor so subclasses can validate entities without going back to
        // it.
        entityValidator = editor.getEntityValidator();
        GroupLayout layout = new GroupLayout(this);
        // Replaces the BorderLayout passed to super; every child below is placed by this
        // GroupLayout.
        setLayout(layout);

        // Gives an 8-pixel empty margin on each side.
        setBorder(BorderFactory.createEmptyBorder(5 + 3, 5 + 3, 5 + 3, 5 + 3));

        infoField = new MultilineLabel();
        infoField.setForeground(Color.BLUE);
        // Starts hidden and is shown only once setInfoMessage receives non-null text.
        infoField.setVisible(false);

        errorComponent = new ErrorComponent();

        final JPanel content = new JPanel(new BorderLayout());
        // Placing the subclass content in WEST keeps it at its preferred width while it takes the
        // full height of the wrapper.
        content.add(makeContentPane(), BorderLayout.WEST);


        final JLabel referenceLabel = new JLabel("Reference");

        final JEditorPane referenceTextArea = new JEditorPane();

        // With a null key, or when no URL is found or loading fails, the reference pane stays
        // empty and the panel is still built; failures are only logged.
        if (referenceKey != null) {
            URL url = null;
            try {
                url = SdfHelpUtil.getInstance().getHelpUrl(referenceKey);
                if (url != null) {
                    referenceTextArea.setPage(url);
                } else {
                    LOGGER.warn("no reference url for key: " + referenceKey);
                }
            } catch (IOException ioe) {
                LOGGER.warn("failed to load reference data for url: " + url + " (" + ioe.getMessage() + ")");
            }
        }

        referenceTextArea.setEditable(false);

        final JScrollPane referenceScrollPane = new JScrollPane(referenceTextArea);
        // Fixes the reference column at 150 pixels wide: preferred 150x100, maximum width 150 with
        // unbounded height.
        referenceScrollPane.setPreferredSize(new Dimension(150, 100));
        referenceScrollPane.setMaximumSize(new Dimension(150, Integer.MAX_VALUE));

        // The left column may grow from its preferred width up to Integer.MAX_VALUE, followed by a
        // 5-pixel gap; the reference column is held to its preferred widths, so extra horizontal
        // space goes to the left column.
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup()
                        .addComponent(content, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Integer.MAX_VALUE)
                        .addComponent(infoField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Integer.MAX_VALUE)
                        .addComponent(errorComponent, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Integer.MAX_VALUE))
                        .addGap(5, 5, 5)
                        .addGroup(layout.createParallelGroup()
                                .addComponent(referenceLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(referenceScrollPane, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)));

        // The two columns are laid out vertically side by side and independently; the info and
        // error rows keep their preferred heights, so content and the reference scroll pane take
        // the remaining height.
        layout.setVerticalGroup(
                layout.createParallelGroup()
                .addGroup(
                        layout.createSequentialGroup()
                        .addComponent(content)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(infoField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(errorComponent, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(referenceLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(referenceScrollPane)));

        // Registered once per panel so renames made anywhere in the editor also update this
        // panel's mapping.
        editor.addConfigChangeListener(new ChangeListener());
    }

    /**
     * Sets the mapping to configure. 
     * @param mapping the mapping to configure
     */
    public void setSelection(Mapping mapping) {
        // Null is rejected; use clearSelection to deselect.
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }
        this.mapping = mapping;
    }

    /**
     * Clears the selection.
     */
    public void clearSelection() {
        mapping = null;
    }

    /**
     * Displays a non-error info message.
     * @param message the message to display
     */
    protected void setInfoMessage(String message) {
        infoField.setText(message);
        // A null message hides the label, while an empty string keeps it visible with no text.
        infoField.setVisible(message != null);
        infoField.revalidate();
        infoField.repaint();
    }

    /**
     * Displays a list of error messages.
     * @param messages the error messages to display
     */
    protected void setErrorMessages(List<String> messages) {
        // List equality compares elements in order, so passing the same messages again changes
        // nothing and fires no event.
        final List<String> oldMessages = errorComponent.getErrorMessages();
        if (!oldMessages.equals(messages)) {
            // Turned on before the messages are set, because ErrorComponent only updates its
            // tooltip while this flag is set.
            errorComponent.showToolTip(true);
            errorComponent.setErrorMessages(messages);
            errorComponent.revalidate();
            errorComponent.repaint();
            // The old value is the copy read before the change, so listeners see the previous list
            // unaltered.
            firePropertyChange("errorMessages", oldMessages, messages);
        }
    }

    /**
     * Returns the list held by the error component, so it reflects the last call to
     * setErrorMessages.
     */
    public List<String> getErrorMessages() {
        return errorComponent.getErrorMessages();
    }

    /**
     * Creates the content panel.
     * @return the content
     */
    protected abstract JPanel makeContentPane();


    /**
     * Listener used to update the UI when the configuration changes.
     */
    private class ChangeListener implements ConfigChangeListener {
        @Override
        public void configChanged(ConfigChangeEvent e) {
            // Events are ignored while nothing is selected.
            if (mapping != null) {
                final ChangeOp change = e.getChange();
                if (change instanceof  RenamePolicyOp) {
                    final RenamePolicyOp op = (RenamePolicyOp)change;
                    // Example: with policy "gold" selected, renaming "gold" to "platinum" stores
                    // the mapping returned by setPolicyName; renaming any other policy leaves the
                    // mapping unchanged.
                    if (op.getOldName().equals(mapping.getPolicyName())) {
                        mapping = mapping.setPolicyName(op.getNewName());
                    }
                } else if (change instanceof RenameClassOp) {
                    final RenameClassOp op = (RenameClassOp)change;
                    // Same rule as for policies, applied to the class name.
                    if (op.getOldName().equals(mapping.getClassName())) {
                        mapping = mapping.setClassName(op.getNewName());
                    }
                }
            }
        }
    }
}
