/*
 * Runs a modal dialog with two lists side by side, letting the user move string keys between a
 * left map and a right map, optionally filtered by a '*' wildcard search and capped in size per
 * side. Each constructor snapshots the left map, builds the widgets in initComponents, then calls
 * init, which checks the arguments, fills both lists, sizes the window, wires listeners and shows
 * the dialog. Because the dialog is modal, showing it blocks inside the constructor until OK,
 * Cancel or a window close disposes it. Moves edit the caller's two maps in place. Afterwards
 * callers read isSelectionChanged and the two map getters, all of which are driven by the shared
 * cancelled flag.
 */
package com.melritix.lanet.client.ui.netflow.dialog;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

/**
 * Callers read the result only after construction returns, because the constructor itself shows
 * the modal dialog and waits for it to be dismissed.
 */
public class GenericSideBySideListSelectionDialog extends JDialog {
    /**
     * An unmodifiable copy of the left map as it was passed in; isSelectionChanged compares the
     * live left map against it to decide whether anything really changed.
     */
    private final Map<String, Object> originalLeftListMap;
    /**
     * Set only by the OK button, so a later windowClosing event does not mark an accepted dialog
     * as cancelled.
     */
    private boolean saveChanges = false;
    /**
     * True after Cancel, or after the window is closed without OK; once set, the getters return
     * null and isSelectionChanged returns false.
     */
    private boolean cancelled = false;
    /**
     * The caller's own map objects, not copies; the move buttons put and remove entries here
     * directly.
     */
    private Map<String, Object> leftListMap;
    private Map<String, Object> rightListMap;

    private JPanel bottomButtonPanel;
    private JButton cancelButton;
    private JTextArea leftHintTextArea;
    private JLabel leftLabel;
    private JList leftListPlaceholder;
    private JScrollPane leftListScrollPane;
    private JLabel leftSearchLabel;
    private JPanel leftSearchPanel;
    private JTextField leftSearchTextField;
    private JPanel mainButtonPanel;
    private JButton moveLeftButton;
    private JButton moveRightButton;
    private JButton okButton;
    private JTextArea promptTextArea;
    private JTextArea rightHintTextArea;
    private JLabel rightLabel;
    private JList rightListPlaceholder;
    private JScrollPane rightListScrollPane;
    private JLabel rightSearchLabel;
    private JPanel rightSearchPanel;
    private JTextField rightSearchTextField;
    private JPanel selectionButtonPanel;
    private JPanel selectionPanel;

    /**
     * Frame-owned variant, built as modal through the boolean flag; a null left map is rejected
     * here because it must be copied before init runs.
     */
    public GenericSideBySideListSelectionDialog(final Frame parent, final String title, final int initialWidth, final String prompt, final String leftLabel, final Map<String, Object> leftListMap, final boolean leftSearch, final int maxLeftListCount, final Icon moveLeftIcon, final String moveLeftTooltip, final String rightLabel, final Map<String, Object> rightListMap, final boolean rightSearch, final int maxRightListCount, final Icon moveRightIcon, final String moveRightTooltip) {
        super(parent, title, true);
        if (leftListMap == null) {
            throw new IllegalArgumentException("leftListMap is null");
        }
        // The snapshot has to be taken before init, since init shows the dialog and user moves
        // start editing the caller's map from then on.
        final Map<String, Object> originalLeftListMapCopy = new HashMap<String, Object>();
        originalLeftListMapCopy.putAll(leftListMap);
        originalLeftListMap = Collections.unmodifiableMap(originalLeftListMapCopy);
        // The components must exist before init, which sets their text, icons and listeners.
        this.initComponents();
        this.init(initialWidth, prompt, leftLabel, leftListMap, leftSearch, maxLeftListCount, moveLeftIcon, moveLeftTooltip, rightLabel, rightListMap, rightSearch, maxRightListCount, moveRightIcon, moveRightTooltip);
    }

    /**
     * Dialog-owned variant with the same steps as the Frame constructor.
     */
    public GenericSideBySideListSelectionDialog(final Dialog parent, final String title, final int initialWidth, final String prompt, final String leftLabel, final Map<String, Object> leftListMap, final boolean leftSearch, final int maxLeftListCount, final Icon moveLeftIcon, final String moveLeftTooltip, final String rightLabel, final Map<String, Object> rightListMap, final boolean rightSearch, final int maxRightListCount, final Icon moveRightIcon, final String moveRightTooltip) {
        super(parent, title, true);
        if (leftListMap == null) {
            throw new IllegalArgumentException("leftListMap is null");
        }
        final Map<String, Object> originalLeftListMapCopy = new HashMap<String, Object>();
        originalLeftListMapCopy.putAll(leftListMap);
        originalLeftListMap = Collections.unmodifiableMap(originalLeftListMapCopy);
        this.initComponents();
        this.init(initialWidth, prompt, leftLabel, leftListMap, leftSearch, maxLeftListCount, moveLeftIcon, moveLeftTooltip, rightLabel, rightListMap, rightSearch, maxRightListCount, moveRightIcon, moveRightTooltip);
    }

    /**
     * Window-owned variant; it asks for APPLICATION_MODAL explicitly, which blocks input to every
     * other window of the application while open.
     */
    public GenericSideBySideListSelectionDialog(final Window parent, final String title, final int initialWidth, final String prompt, final String leftLabel, final Map<String, Object> leftListMap, final boolean leftSearch, final int maxLeftListCount, final Icon moveLeftIcon, final String moveLeftTooltip, final String rightLabel, final Map<String, Object> rightListMap, final boolean rightSearch, final int maxRightListCount, final Icon moveRightIcon, final String moveRightTooltip) {
        super(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        if (leftListMap == null) {
            throw new IllegalArgumentException("leftListMap is null");
        }
        final Map<String, Object> originalLeftListMapCopy = new HashMap<String, Object>();
        originalLeftListMapCopy.putAll(leftListMap);
        originalLeftListMap = Collections.unmodifiableMap(originalLeftListMapCopy);
        this.initComponents();
        this.init(initialWidth, prompt, leftLabel, leftListMap, leftSearch, maxLeftListCount, moveLeftIcon, moveLeftTooltip, rightLabel, rightListMap, rightSearch, maxRightListCount, moveRightIcon, moveRightTooltip);
    }

    /**
     * Validates the arguments, configures and sizes the widgets, installs the size-capping
     * selection models and button actions, then shows the dialog. The max counts cap how many
     * items the opposite side may hold, and 0 disables a cap. The tooltips and search flags may be
     * anything, but the labels and prompt must be non-empty, and the icons and right map must be
     * non-null.
     */
    private void init(int initialWidth, final String prompt, final String leftLabel, final Map<String, Object> leftListMap, final boolean leftSearch, final int maxLeftListCount, final Icon moveLeftIcon, final String moveLeftTooltip, final String rightLabel, final Map<String, Object> rightListMap, final boolean rightSearch, final int maxRightListCount, final Icon moveRightIcon, final String moveRightTooltip) {
        if (prompt == null) {
            throw new IllegalArgumentException("prompt is null");
        } else if ("".equals(prompt)) {
            throw new IllegalArgumentException("prompt is an empty string");
        }
        if (leftLabel == null) {
            throw new IllegalArgumentException("leftLabel is null");
        } else if ("".equals(leftLabel)) {
            throw new IllegalArgumentException("leftLabel is an empty string");
        }
        if (moveLeftIcon == null) {
            throw new IllegalArgumentException("moveLeftIcon is null");
        }
        if (rightLabel == null) {
            throw new IllegalArgumentException("rightLabel is null");
        } else if ("".equals(rightLabel)) {
            throw new IllegalArgumentException("rightLabel is an empty string");
        }
        if (rightListMap == null) {
            throw new IllegalArgumentException("rightListMap is null");
        }
        if (moveRightIcon == null) {
            throw new IllegalArgumentException("moveRightIcon is null");
        }

        SdfUiUtils.setEscAsCloseAction(this);

        // Closing through the window frame counts as a cancel unless OK was pressed first.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                if (!saveChanges) {
                    cancelled = true;
                }
            }
        });

        this.getRootPane().setDefaultButton(this.okButton);

        // OK stays disabled until checkChangedState sees the left list differ from its snapshot,
        // so an unchanged dialog cannot be confirmed.
        this.okButton.setEnabled(false);

        // Removing an unused search panel frees its grid row; its text field stays alive and
        // empty, so the move handlers can still read its text as a filter that matches everything.
        if (!leftSearch) {
            this.selectionPanel.remove(leftSearchPanel);
        }

        if (!rightSearch) {
            this.selectionPanel.remove(rightSearchPanel);
        }

        // Stored by reference, so every move is visible in the caller's maps even before OK is
        // pressed.
        this.leftListMap = leftListMap;
        this.rightListMap = rightListMap;

        this.promptTextArea.setText(prompt);

        this.leftLabel.setText(leftLabel);
        // An empty search string matches every key, so the full sorted map is shown at first.
        this.initList(this.leftListPlaceholder, leftListMap, "");
        this.moveLeftButton.setIcon(moveLeftIcon);
        this.moveLeftButton.setToolTipText(moveLeftTooltip);
        // Each move button is enabled only while the list it moves from has a selection; the
        // selection listeners below keep that up to date.
        this.moveLeftButton.setEnabled(false);

        this.rightLabel.setText(rightLabel);
        this.initList(this.rightListPlaceholder, rightListMap, "");
        this.moveRightButton.setIcon(moveRightIcon);
        this.moveRightButton.setToolTipText(moveRightTooltip);
        this.moveRightButton.setEnabled(false);

        // Packing first gives the labels and lists real preferred sizes to compare below.
        this.pack();

        // Giving both labels the larger label's size keeps the two halves of the dialog equally
        // wide.
        if (this.leftLabel.getPreferredSize().width > this.rightLabel.getPreferredSize().width) {
            this.rightLabel.setPreferredSize(this.leftLabel.getPreferredSize());
        } else {
            this.leftLabel.setPreferredSize(this.rightLabel.getPreferredSize());
        }

        if (this.leftLabel.getMinimumSize().width > this.rightLabel.getMinimumSize().width) {
            this.rightLabel.setMinimumSize(this.leftLabel.getMinimumSize());
        } else {
            this.leftLabel.setMinimumSize(this.rightLabel.getMinimumSize());
        }

        // Both scroll panes take the preferred size of the wider list, so the columns line up
        // whatever the content.
        if (this.leftListPlaceholder.getPreferredSize().width > this.rightListPlaceholder.getPreferredSize().width) {
            this.leftListScrollPane.setPreferredSize(this.leftListPlaceholder.getPreferredSize());
            this.rightListScrollPane.setPreferredSize(this.leftListPlaceholder.getPreferredSize());
        } else {
            this.leftListScrollPane.setPreferredSize(this.rightListPlaceholder.getPreferredSize());
            this.rightListScrollPane.setPreferredSize(this.rightListPlaceholder.getPreferredSize());
        }

        // Minimum width is two list columns plus the button column plus 32 pixels of slack. For
        // example, a 150 px list and a 40 px button give 150*2+40+32 = 372. If twice the label
        // minimum is wider, that wins instead.
        int minWidth = this.leftListScrollPane.getPreferredSize().width * 2 + this.moveLeftButton.getMinimumSize().width + 32;
        if (minWidth < this.leftLabel.getMinimumSize().width * 2 + this.moveLeftButton.getMinimumSize().width + 32) {
            minWidth = this.leftLabel.getMinimumSize().width * 2 + this.moveLeftButton.getMinimumSize().width + 32;
        }
        // The height follows a 4:3 width-to-height ratio, so a 372 px minimum width gives 279 px.
        final int minHeight = minWidth * 3 / 4;
        this.setMinimumSize(new Dimension(minWidth, minHeight));
        // A requested width below the minimum is raised to it; a request of 300 against a 372
        // minimum opens at 372 x 279.
        if (initialWidth < minWidth) {
            initialWidth = minWidth;
        }
        this.setSize(new Dimension(initialWidth, initialWidth * 3 / 4));
        this.validate();

        this.getRootPane().setDefaultButton(this.okButton);

        // OK records acceptance before disposing, so the windowClosing listener and the getters
        // treat the result as kept.
        this.okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                saveChanges = true;
                dispose();
            }
        });

        // Cancel makes both getters return null and isSelectionChanged return false, although
        // moves already made stay in the caller's maps.
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                cancelled = true;
                dispose();
            }
        });

        // Also fires when initList swaps the model and the selection is cleared, which disables
        // the button again after a rebuild.
        this.leftListPlaceholder.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                moveRightButton.setEnabled(leftListPlaceholder.getSelectedIndex() != -1);
            }
        });

        this.rightListPlaceholder.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                moveLeftButton.setEnabled(rightListPlaceholder.getSelectedIndex() != -1);
            }
        });

        // Trim selections so the target list cannot grow beyond its maximum item count
        this.leftListPlaceholder.setSelectionModel(new DefaultListSelectionModel() {
            @Override
            public void addSelectionInterval(final int index0, final int index1) {
                final int newSelectionCount = Math.abs(index1 - index0) + 1;
                // The count checked is the target size plus the current and new selection against
                // the target cap. For example, with the right list holding 8 of a cap of 10, one
                // row already selected, and rows 4..5 being added, delta = 8+1+2-10 = 1, so the
                // interval shrinks to 4..4.
                final int delta = rightListPlaceholder.getModel().getSize() + leftListPlaceholder.getSelectedIndices().length + newSelectionCount - maxRightListCount;
                // A cap of 0 means the target list has no limit.
                if (delta > 0 && maxRightListCount > 0) {
                    // Trimming drops rows from the far end of the interval and keeps index0, so the
                    // anchor row stays selected. When not even index0 fits, nothing is added.
                    final int newLastIndex = index1 < index0 ? index1 + delta : index1 - delta;
                    if (delta < newSelectionCount) {
                        super.addSelectionInterval(index0, newLastIndex);
                    }
                    return;
                }
                super.addSelectionInterval(index0, index1);
            }

            @Override
            public void setSelectionInterval(final int index0, final int index1) {
                final int newSelectionCount = Math.abs(index1 - index0) + 1;
                final int delta = rightListPlaceholder.getModel().getSize() + newSelectionCount - maxRightListCount;
                if (delta > 0 && maxRightListCount > 0) {
                    final int newLastIndex = index1 < index0 ? index1 + delta : index1 - delta;
                    if (delta < newSelectionCount) {
                        super.setSelectionInterval(index0, newLastIndex);
                    } else {
                        // If even one row would overflow the target, the selection is cleared
                        // rather than left as it was.
                        super.clearSelection();
                    }
                    return;
                }
                super.setSelectionInterval(index0, index1);
            }
        });

        // Mirror of the left model, capping how many rows may be selected here by the room left in
        // the left list under maxLeftListCount.
        this.rightListPlaceholder.setSelectionModel(new DefaultListSelectionModel() {
            @Override
            public void addSelectionInterval(final int index0, final int index1) {
                final int newSelectionCount = Math.abs(index1 - index0) + 1;
                final int delta = leftListPlaceholder.getModel().getSize() + rightListPlaceholder.getSelectedIndices().length + newSelectionCount - maxLeftListCount;
                if (delta > 0 && maxLeftListCount > 0) {
                    final int newLastIndex = index1 < index0 ? index1 + delta : index1 - delta;
                    if (delta < newSelectionCount) {
                        super.addSelectionInterval(index0, newLastIndex);
                    }
                    return;
                }
                super.addSelectionInterval(index0, index1);
            }

            @Override
            public void setSelectionInterval(final int index0, final int index1) {
                final int newSelectionCount = Math.abs(index1 - index0) + 1;
                final int delta = leftListPlaceholder.getModel().getSize() + newSelectionCount - maxLeftListCount;
                if (delta > 0 && maxLeftListCount > 0) {
                    final int newLastIndex = index1 < index0 ? index1 + delta : index1 - delta;
                    if (delta < newSelectionCount) {
                        super.setSelectionInterval(index0, newLastIndex);
                    } else {
                        super.clearSelection();
                    }
                    return;
                }
                super.setSelectionInterval(index0, index1);
            }
        });

        // Moves each selected right-hand key, with its value, into the left map, rebuilds both
        // lists under their current search text, then reselects the moved keys in the left list.
        this.moveLeftButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final List<Object> selectedValues = rightListPlaceholder.getSelectedValuesList();
                for (final Object selectedValue : selectedValues) {
                    // List rows are the map keys that initList put into the model, so each
                    // selected value is a String.
                    final String key = (String) selectedValue;
                    // The value is taken out by remove and put back under the same key on the
                    // other side, so values follow their keys and are never shown.
                    leftListMap.put(key, rightListMap.remove(key));
                }
                // Both lists are rebuilt because both maps changed; keeping each search text means
                // a filtered view stays filtered after the move.
                initList(leftListPlaceholder, leftListMap, leftSearchTextField.getText());
                initList(rightListPlaceholder, rightListMap, rightSearchTextField.getText());
                // Each setSelectedValue call replaces the selection, so the indices are gathered
                // one at a time and then applied together. Both the per-item and the final
                // selection pass through the capping selection model installed above.
                final int[] selectedIndices = new int[selectedValues.size()];
                for (int i = 0; i < selectedValues.size(); i++) {
                    leftListPlaceholder.setSelectedValue(selectedValues.get(i), true);
                    selectedIndices[i] = leftListPlaceholder.getSelectedIndex();
                }
                leftListPlaceholder.setSelectedIndices(selectedIndices);
                // The move may have changed the left map or restored it to its snapshot, so the OK
                // button is enabled or disabled again.
                checkChangedState();
            }
        });

        // Same steps as the move-left action, in the other direction, ending with the moved keys
        // selected in the right list.
        this.moveRightButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final List<Object> selectedValues = leftListPlaceholder.getSelectedValuesList();
                for (final Object selectedValue : selectedValues) {
                    final String key = (String) selectedValue;
                    rightListMap.put(key, leftListMap.remove(key));
                }
                initList(leftListPlaceholder, leftListMap, leftSearchTextField.getText());
                initList(rightListPlaceholder, rightListMap, rightSearchTextField.getText());
                final int[] selectedIndices = new int[selectedValues.size()];
                for (int i = 0; i < selectedValues.size(); i++) {
                    rightListPlaceholder.setSelectedValue(selectedValues.get(i), true);
                    selectedIndices[i] = rightListPlaceholder.getSelectedIndex();
                }
                rightListPlaceholder.setSelectedIndices(selectedIndices);
                checkChangedState();
            }
        });

        SdfUiUtils.setupAutoTextSelection(this.leftSearchTextField);
        // Every insert or removal in the search field rebuilds the list, which also clears that
        // list's selection.
        this.leftSearchTextField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            @Override
            public void undoableEditHappened(final UndoableEditEvent e) {
                final String searchText = leftSearchTextField.getText();
                initList(leftListPlaceholder, leftListMap, searchText);
            }
        });

        SdfUiUtils.setupAutoTextSelection(this.rightSearchTextField);
        this.rightSearchTextField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            @Override
            public void undoableEditHappened(final UndoableEditEvent e) {
                final String searchText = rightSearchTextField.getText();
                initList(rightListPlaceholder, rightListMap, searchText);
            }
        });

        // For a modal dialog setVisible(true) blocks until dispose, so this is the last statement
        // to run before the constructor returns.
        SDFGUIHelper.centerWindowOnParent(this);
        this.setVisible(true);
    }

    /**
     * Reports whether the left map differs from its snapshot by size or by any key's value;
     * because both sides hold the same keys in total, this also covers the right map. A cancelled
     * dialog always reports false.
     */
    public boolean isSelectionChanged() {
        if (this.cancelled) {
            return false;
        }

        // A differing size is enough; with equal sizes, every snapshot key must map to an equal
        // value in the live map.
        if (this.originalLeftListMap.size() != this.getLeftListMap().size()) {
            return true;
        }

        for (final Map.Entry<String, ?> entry : this.originalLeftListMap.entrySet()) {
            final Object value = this.getLeftListMap().get(entry.getKey());
            // Null-aware equality: a key that was missing from the live map reads as null and
            // counts as a change unless the snapshot value was null too.
            if (entry.getValue() == null && value != null || entry.getValue() != null && !entry.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called after each move so OK tracks whether the result differs from what the caller passed
     * in; focus moves to OK so Enter confirms straight away.
     */
    private void checkChangedState() {
        final boolean enableOkButton = this.isSelectionChanged();
        this.okButton.setEnabled(enableOkButton);
        if (enableOkButton) {
            this.okButton.grabFocus();
        }
    }

    /**
     * Returns a map containing the items in the left hand list that the user has finished with; or null
     * if the dialog was cancelled.
     */
    public Map<String, Object> getLeftListMap() {
        if (this.cancelled) {
            return null;
        }
        // The same map object passed to the constructor, with all moves applied.
        return this.leftListMap;
    }

    /**
     * Returns a map containing the items in the right hand list that the user has finished with; or null
     * if the dialog was cancelled.
     */
    public Map<String, Object> getRightListMap() {
        if (this.cancelled) {
            return null;
        }
        // The same right-hand map object passed to the constructor, with all moves applied.
        return this.rightListMap;
    }

    /**
     * Case-insensitive wildcard match where '*' stands for any run of characters. Text before the
     * first '*' must be a prefix, and each later part must appear after the previous one. The last
     * part is not anchored to the end, so "abc" matches "abcdef". For example, "*device" splits
     * into "" and "device", and "test_device" contains "device", so it matches.
     */
    private boolean matchesSearchString(final String searchString, final String string) {
        // String.split drops trailing empty strings, so "abc*" becomes just "abc" and a lone "*"
        // yields no parts, which matches everything.
        final String[] parts = searchString.toLowerCase().split("\\*");
        String string2 = string.toLowerCase();
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].isEmpty()) {
                // Only a non-empty first part is anchored to the start; a leading '*' leaves part
                // 0 empty and skips the anchor.
                if (i == 0) {
                    if (!string2.startsWith(parts[i])) {
                        return false;
                    }
                    if (i == parts.length - 1) {
                        return true;
                    }
                    if (parts[i].length() <= string2.length()) {
                        string2 = string2.substring(parts[i].length());
                    } else {
                        string2 = "";
                    }
                } else {
                    // Searching only the remainder after the previous match keeps the parts in
                    // order; for "a*c" against "abc", the remainder after "a" is "bc" and "c" is
                    // found at 1.
                    final int pos = string2.indexOf(parts[i]);
                    if (pos < 0) {
                        return false;
                    }
                    // Returning on the last non-empty part means any text after it is allowed.
                    if (i == parts.length - 1) {
                        return true;
                    }
                    final int pos2 = pos + parts[i].length();
                    if (pos2 <= string2.length()) {
                        string2 = string2.substring(pos2);
                    } else {
                        string2 = "";
                    }
                }
            }
        }
        // Reached when every part was empty, as with an empty search string, so everything
        // matches.
        return true;
    }

    @SuppressWarnings("unchecked")
    private void initList(final JList list, final Map<String, ?> listMap, final String searchString) {
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        final List<String> stringList = new ArrayList<String>();
        for (final String listItem : listMap.keySet()) {
            if (matchesSearchString(searchString, listItem)) {
                stringList.add(listItem);
            }
        }
        Collections.sort(stringList, Utils.getPrimaryCollator());

        final DefaultListModel listModel = new DefaultListModel();
        for (final String listItem : stringList) {
            listModel.addElement(listItem);
        }
        // Installing a new model clears the list's selection, which the selection listeners turn
        // into a disabled move button.
        list.setModel(listModel);
    }

    // This method is called from within the constructor to initialize the form.
    private void initComponents() {
        // Creates every widget and lays out three rows in the content pane: the prompt, the
        // selection panel, and the OK/Cancel bar. Only the selection panel row has vertical
        // weight, so extra height goes to the lists.
        this.promptTextArea = new JTextArea();
        this.selectionPanel = new JPanel();
        this.leftLabel = new JLabel();
        this.leftListScrollPane = new JScrollPane();
        this.leftListPlaceholder = new JList();
        this.rightLabel = new JLabel();
        this.rightListScrollPane = new JScrollPane();
        this.rightListPlaceholder = new JList();
        this.selectionButtonPanel = new JPanel();
        this.moveRightButton = new JButton();
        this.moveLeftButton = new JButton();
        this.leftSearchPanel = new JPanel();
        this.leftSearchLabel = new JLabel();
        this.leftSearchTextField = new JTextField();
        this.leftHintTextArea = new JTextArea();
        this.rightSearchPanel = new JPanel();
        this.rightSearchLabel = new JLabel();
        this.rightSearchTextField = new JTextField();
        this.rightHintTextArea = new JTextArea();
        this.bottomButtonPanel = new JPanel();
        this.mainButtonPanel = new JPanel();
        this.okButton = new JButton();
        this.cancelButton = new JButton();

        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.getContentPane().setLayout(new GridBagLayout());

        this.promptTextArea.setColumns(20);
        // Borrowing the panel's font makes the prompt look like ordinary label text rather than an
        // editor, and the non-focusable, non-opaque setup serves the same end.
        this.promptTextArea.setFont(this.selectionPanel.getFont());
        this.promptTextArea.setLineWrap(true);
        this.promptTextArea.setRows(1);
        this.promptTextArea.setText("Other filters can be added to the current filter. Select the filters to " +
                "be added in the right hand list and click on the \"Add\" button. Multiple filters " +
                "can be selected by pressing the CTRL key.");
        this.promptTextArea.setWrapStyleWord(true);
        this.promptTextArea.setFocusable(false);
        this.promptTextArea.setMargin(new Insets(0, 0, 0, 0));
        this.promptTextArea.setOpaque(false);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(8, 8, 0, 8);
        this.getContentPane().add(this.promptTextArea, gridBagConstraints);

        // The selection panel grid has column 0 for the left side, column 1 for the move buttons
        // and column 2 for the right side, with row 0 for the labels, row 1 for the search panels
        // and row 2 for the lists.
        this.selectionPanel.setLayout(new GridBagLayout());

        // Style 1 is Font.BOLD, so the headers are bold 11-point.
        this.leftLabel.setFont(new Font("Tahoma", 1, 11));
        this.leftLabel.setText("Items Already Added");
        this.leftLabel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 8, 0);
        this.selectionPanel.add(this.leftLabel, gridBagConstraints);

        this.leftListPlaceholder.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.leftListPlaceholder.setModel(new AbstractListModel() {
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return this.strings.length;
            }

            @Override
            public Object getElementAt(final int i) {
                return this.strings[i];
            }
        });
        this.leftListScrollPane.setViewportView(this.leftListPlaceholder);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // Only the list row has weighty in the selection panel, so when the dialog grows, the
        // lists take the extra height and the labels and search rows keep theirs.
        this.selectionPanel.add(this.leftListScrollPane, gridBagConstraints);

        this.rightLabel.setFont(new Font("Tahoma", 1, 11));
        this.rightLabel.setText("Available Items");
        this.rightLabel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 8, 0);
        this.selectionPanel.add(this.rightLabel, gridBagConstraints);

        this.rightListPlaceholder.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.rightListPlaceholder.setModel(new AbstractListModel() {
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return this.strings.length;
            }

            @Override
            public Object getElementAt(final int i) {
                return this.strings[i];
            }
        });
        this.rightListScrollPane.setViewportView(this.rightListPlaceholder);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        this.selectionPanel.add(this.rightListScrollPane, gridBagConstraints);

        this.selectionButtonPanel.setLayout(new GridBagLayout());

        // init replaces this icon and tooltip with the ones the caller passes in.
        this.moveRightButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_out_norm.png"));
        this.moveRightButton.setToolTipText("Remove Filters");
        this.moveRightButton.setMargin(new Insets(4, 4, 4, 4));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        this.selectionButtonPanel.add(this.moveRightButton, gridBagConstraints);

        this.moveLeftButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_in_norm.png"));
        this.moveLeftButton.setToolTipText("Add Filters");
        this.moveLeftButton.setMargin(new Insets(4, 4, 4, 4));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        this.selectionButtonPanel.add(this.moveLeftButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(0, 4, 0, 4);
        // The button column has no weight, so it keeps its own width while both list columns share
        // the spare width equally.
        this.selectionPanel.add(this.selectionButtonPanel, gridBagConstraints);

        this.leftSearchPanel.setLayout(new GridBagLayout());

        this.leftSearchLabel.setText("Search:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        this.leftSearchPanel.add(this.leftSearchLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        this.leftSearchPanel.add(this.leftSearchTextField, gridBagConstraints);

        // The hint sits in column 1 of row 1, directly under the text field and not under the
        // Search label.
        this.leftHintTextArea.setColumns(5);
        this.leftHintTextArea.setEditable(false);
        this.leftHintTextArea.setFont(this.leftSearchPanel.getFont());
        this.leftHintTextArea.setRows(1);
        this.leftHintTextArea.setText("'*' wildcard characters are supported\ne.g., '*device' will match 'test_device''");
        this.leftHintTextArea.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        this.leftSearchPanel.add(this.leftHintTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        // The search panel goes in row 1, between the label and the list; init may remove it.
        this.selectionPanel.add(this.leftSearchPanel, gridBagConstraints);

        this.rightSearchPanel.setLayout(new GridBagLayout());

        this.rightSearchLabel.setText("Search: ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        this.rightSearchPanel.add(this.rightSearchLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        this.rightSearchPanel.add(this.rightSearchTextField, gridBagConstraints);

        this.rightHintTextArea.setColumns(5);
        this.rightHintTextArea.setEditable(false);
        this.rightHintTextArea.setFont(this.rightSearchPanel.getFont());
        this.rightHintTextArea.setRows(1);
        this.rightHintTextArea.setText("'*' wildcard characters are supported\ne.g., '*device' will match 'test_device''");
        this.rightHintTextArea.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        this.rightSearchPanel.add(this.rightHintTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        this.selectionPanel.add(this.rightSearchPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(8, 8, 0, 8);
        this.getContentPane().add(this.selectionPanel, gridBagConstraints);

        this.bottomButtonPanel.setLayout(new GridBagLayout());

        // A one-row GridLayout gives OK and Cancel equal widths with a 4 px gap, and the EAST
        // anchor with weightx below pushes the pair to the right edge.
        this.mainButtonPanel.setLayout(new GridLayout(1, 2, 4, 0));

        this.okButton.setText("OK");
        this.mainButtonPanel.add(this.okButton);

        this.cancelButton.setText("Cancel");
        this.mainButtonPanel.add(this.cancelButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        this.bottomButtonPanel.add(this.mainButtonPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        this.getContentPane().add(this.bottomButtonPanel, gridBagConstraints);

        // This first pack gives the components sizes; init packs again after filling the lists and
        // then sets the final size.
        this.pack();
    }

    /**
     * Sets up console logging, then builds the dialog on the Swing event thread through
     * EventQueue.invokeLater, as Swing components are meant to be created there.
     */
    public static void main(final String args[]) {
        Log4jUtils.configureConsoleAppender();
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                final GenericSideBySideListSelectionDialog dialog = new GenericSideBySideListSelectionDialog(new JFrame(), "Title", 300, "Prompt", "Left List", new HashMap<String, Object>(), true, 0, null, "Move Left", "Right List", new HashMap<String, Object>(), true, 0, null, "Move Right");
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(final WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
