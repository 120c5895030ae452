package com.melritix.lanet.commons.ui.netflow.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPositiveLongValue;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class FFDropNumberCellRendererTest {

    /** A long drop count past the int range is shown in thousands like any other count. */
    @Test
    void aDropCountPastTheIntRangeIsShownInThousands() {
        FFDropNumberCellRenderer renderer = new FFDropNumberCellRenderer(false);

        JLabel label = (JLabel) renderer.getTableCellRendererComponent(new JTable(), new FFPositiveLongValue(3_000_000_000L), false, false, 0, 0);

        assertEquals("3000000", label.getText());
    }
}
