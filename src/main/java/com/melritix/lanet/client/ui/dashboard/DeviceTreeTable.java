/*
 * Sets up a JIDE tree table that shows the device dashboard model, with fixed column widths,
 * per-column renderers and editors, and single-row selection. When a quick filter field is given,
 * the table shows the filter's display model, which wraps the device model. Otherwise it shows the
 * device model directly. Double-click editors are installed for the destination column and for the
 * two capacity columns, and the capacity editor accepts digits only. Mouse events go to a
 * dashboard adapter.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.LongCellEditor;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.validation.ValidationObject;
import com.jidesoft.validation.ValidationResult;
import com.jidesoft.validation.Validator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DeviceTreeTable extends TreeTable {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(Locale.US);

    private static final Set<DeviceSerial> DEVICES_TO_LOG;
    static {
        Set<DeviceSerial> devicesToLog = new HashSet<>();
        devicesToLog.add(new DeviceSerial("9Z8PXN6OP3W"));
        devicesToLog.add(new DeviceSerial("9LRK559WU7V"));
        devicesToLog.add(new DeviceSerial("9X7GURVS2CK"));
        devicesToLog.add(new DeviceSerial("96RXT2TXD67"));
        devicesToLog.add(new DeviceSerial("SSI170409DQ"));
        devicesToLog.add(new DeviceSerial("FXS1705Q23A"));
        devicesToLog.add(new DeviceSerial("SPE164500FB"));
        DEVICES_TO_LOG = Collections.unmodifiableSet(devicesToLog);
    }

    // internal variables
    private DeviceTreeTableModel model;

    private final DashboardDockableFrame dashboard;

    // UI variables
    private LongCellEditor cce;
    private BooleanCheckBoxCellRenderer booleanRenderer = new BooleanCheckBoxCellRenderer();

    /**
     * The model, services and dashboard must be non-null. The filter field is optional.
     */
    public DeviceTreeTable(DeviceTreeTableModel model, ClientServices services, DashboardDockableFrame dashboard, QuickTableFilterField filterField) {
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(dashboard);

        this.model = model;
        this.dashboard = dashboard;

        // Sorting is turned off.
        setSortable(false);
        if (filterField != null) {
            filterField.setTable(this);
            filterField.setTableModel(model);
            // Only these columns are filtered and searched, so columns 11, 12, 13 and 17 are never
            // matched by the quick filter.
            int[] applicableColumnIndices =
                    new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 16 };
            filterField.setColumnIndices(applicableColumnIndices);
            filterField.setSearchingColumnIndices(applicableColumnIndices);
            // The table displays the filter's wrapping model. Rows and columns seen through the
            // table are therefore those of the filtered view.
            setModel(filterField.getDisplayTableModel());
        } else {
            setModel(model);
        }

        setShowGrid(false);
        getTableHeader().setReorderingAllowed(false);

        TableColumn nameColumn = getColumnModel().getColumn(0);
        nameColumn.setPreferredWidth(220);
        nameColumn.setCellRenderer(new BaseExpandableRowRenderer(services));

        getColumnModel().getColumn(1).setPreferredWidth(100);

        TableColumn siteColumn = getColumnModel().getColumn(2);
        siteColumn.setPreferredWidth(80);

        TableColumn destColumn = getColumnModel().getColumn(3);
        destColumn.setPreferredWidth(120);

        // Editing a destination cell starts on a double click, not a single one.
        DestinationCellEditor dce = new DestinationCellEditor(String.class, services);
        dce.setClickCountToStart(2);

        destColumn.setCellEditor(dce);

        TableColumn inputCapacityColumn = getColumnModel().getColumn(4);
        inputCapacityColumn.setPreferredWidth(80);
        inputCapacityColumn.setCellRenderer(new InterfaceCapacityRenderer());
        
        TableColumn outputCapacityColumn = getColumnModel().getColumn(5);
        outputCapacityColumn.setPreferredWidth(80);
        outputCapacityColumn.setCellRenderer(new InterfaceCapacityRenderer());

        // One long editor instance is shared by the input and output capacity columns.
        cce = new LongCellEditor();
        ((AbstractDocument)cce.getTextField().getDocument()).setDocumentFilter(new LongDocumentFilter());
        cce.setClickCountToStart(2);
        // Stops editing when the text field loses focus, so a typed value is committed rather than
        // left pending in the editor.
        cce.getTextField().addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                cce.stopCellEditing();
            }
        });

        // Accepts an empty value. Otherwise the new value must cast to Long, and any exception
        // marks it invalid with the message shown.
        cce.addValidationListener(new Validator() {
            @Override
            public ValidationResult validating(ValidationObject vo) {
                ValidationResult vr = new ValidationResult();
                vr.setFailBehavior(0);
                vr.setValid(true);
                if (vo.getNewValue() == null) {
                    return vr;
                }
                try {
                    ((Long) vo.getNewValue()).longValue();
                } catch (Exception ex) {
                    vr.setValid(false);
                    vr.setMessage("only positive numeric values are allowed");
                }
                return vr;
            }
        });
        inputCapacityColumn.setCellEditor(cce);
        outputCapacityColumn.setCellEditor(cce);

        TableColumn siteIpColumn = getColumnModel().getColumn(7);
        siteIpColumn.setPreferredWidth(150);

        TableColumn tagColumn = getColumnModel().getColumn(8);
        tagColumn.setPreferredWidth(150);

        TableColumn descriptionColumn = getColumnModel().getColumn(9);
        descriptionColumn.setPreferredWidth(160);
        descriptionColumn.setCellRenderer(new ToolTipRenderer());

        getColumnModel().getColumn(10).setPreferredWidth(60);
        getColumnModel().getColumn(11).setPreferredWidth(50);
        getColumnModel().getColumn(12).setPreferredWidth(50);
        getColumnModel().getColumn(13).setPreferredWidth(50);
        getColumnModel().getColumn(14).setPreferredWidth(50);
        
        TableColumn changedColumn = getColumnModel().getColumn(17);
        changedColumn.setPreferredWidth(160);
        changedColumn.setCellRenderer(new ConfigChangeCellRenderer());

        // Only one row can be selected at a time.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        addMouseListener(new DashboardMouseAdapter(this.dashboard));

        setRowHeight(17);
    }

    private class CustomBooleanCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            booleanRenderer.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

            if (value == null) {
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }

            Boolean bool = (Boolean) value;
            booleanRenderer.setSelected(bool);

            return booleanRenderer;
        }
    }

    // Accepts only digits, up to maxCharacters in total
    private class LongDocumentFilter extends DocumentFilter {
        /**
         * Eighteen digits always fit in a long, because the largest long has nineteen digits.
         */
        private int maxCharacters = 18;

        /**
         * Deletions are passed through unchanged.
         */
        public void remove(DocumentFilter.FilterBypass fb, int offs, int length) throws BadLocationException {
            fb.remove(offs, length);
        }

        public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {

            // The check uses the raw string length, before non-digits are removed. For example,
            // with 17 characters in the field, inserting "5" gives 18 and is accepted, while
            // inserting "12" gives 19 and beeps without inserting anything.
            if ((fb.getDocument().getLength() + string.length()) <= maxCharacters) {
                fb.insertString(offset, filterPositiveNumber(string), attr);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }

        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String string, AttributeSet attrs) throws BadLocationException {
            // Replaced characters are subtracted first. For example, with 18 characters, replacing
            // 2 of them with "789" gives 19 and is refused with a beep.
            if ((fb.getDocument().getLength() + string.length() - length) <= maxCharacters) {
                fb.replace(offset, length, filterPositiveNumber(string), attrs);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }

        /**
         * Keeps only characters that Character.isDigit accepts. Signs, separators and spaces are
         * dropped, so a pasted "-1,000" becomes "1000".
         */
        private String filterPositiveNumber(String string) {
            StringBuilder buff = new StringBuilder();
            for (char c : string.toCharArray()) {
                if (Character.isDigit(c)) {
                    buff.append(c);
                }
            }
            return buff.toString();
        }
    }
}
