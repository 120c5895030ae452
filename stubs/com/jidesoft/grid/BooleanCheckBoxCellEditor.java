// Stand-in for JIDE Grids' BooleanCheckBoxCellEditor (commercial, not served by Maven Central): edits
// a Boolean cell with a centred check box that flips on the first click.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public class BooleanCheckBoxCellEditor extends DefaultCellEditor {

    /** The editor context under which Boolean cells get this editor and BooleanCheckBoxCellRenderer. */
    public static final EditorContext CONTEXT = new EditorContext("BooleanCheckBoxCellEditor");

    public BooleanCheckBoxCellEditor() {
        super(new JCheckBox());
        ((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
        setClickCountToStart(1);
    }
}
