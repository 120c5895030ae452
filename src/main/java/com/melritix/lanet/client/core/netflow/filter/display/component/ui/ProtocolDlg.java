/*
 * Modal dialog that lists a ProtocolList in a sortable, searchable table and passes the ports of
 * the selected rows to a ProtocolDlgPortListener on each Add click. The constructor builds the
 * whole window and shows it. Because the dialog is modal, setVisible blocks, and the constructor
 * returns only after Close or the close box disposes the dialog. Typing in the search field
 * rebuilds the table model from the text while keeping column widths. Row selection toggles the
 * Add button and updates the protocol that getSelectedProtocol returns afterwards.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.jidesoft.comparator.ComparableComparator;
import com.jidesoft.comparator.ObjectComparatorManager;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.netflow.filter.display.persistence.legacy.PortList;
import com.melritix.lanet.commons.core.netflow.filter.display.persistence.legacy.Protocol;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolDlgPortListener;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolList;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ProtocolDlg implements ListSelectionListener {
    private JDialog dlg;
    private JButton addButton = new JButton("Add");
    private JButton closeButton = new JButton("Close");
    private JTextField searchTextField = new JTextField();
    private ProtocolTable table;
    private ProtocolTableModel model;
    /**
     * Starts as defaultProtocol and changes only when rows are selected. Clearing the selection
     * keeps the last value.
     */
    private volatile Protocol selectedProtocol;
    /**
     * Column widths keyed by header text. They are saved before each search rebuild and reapplied
     * after it, and they persist across searches.
     */
    private Map<String, Integer> tableColumns = new HashMap<>();
    private final ProtocolList protocolList;
    private final ProtocolDlgPortListener listener;

    /**
     * l4Protocol is passed to every ProtocolTableModel built here, both the first one and each one
     * a search creates.
     */
    public ProtocolDlg(
            Point location,
            final ProtocolList protocolList,
            Protocol defaultProtocol,
            final IpProtocol l4Protocol,
            final ProtocolDlgPortListener listener) {
        this.selectedProtocol = defaultProtocol;
        this.protocolList = protocolList;
        this.listener = listener;
        this.dlg = new JDialog();
        this.dlg.setLayout(new BorderLayout());
        this.dlg.setTitle("Port Assignments List");
        this.addButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Joins the PortList in column 1 of each selected row, in selection order,
                        // without removing repeats, and hands the result to the listener. The
                        // dialog stays open, so Add can be clicked again. With no listener, the
                        // click does nothing.
                        if (listener != null) {
                            List<Integer> portList = new ArrayList<>();
                            int[] selectedRows = table.getSelectedRows();
                            if (selectedRows.length > 0) {
                                for (int i = 0; i < selectedRows.length; i++) {
                                    PortList selectedPortList =
                                            (PortList) table.getValueAt(selectedRows[i], 1);
                                    if (selectedPortList != null) {
                                        portList.addAll(selectedPortList);
                                    }
                                }
                            }
                            listener.addPorts(portList);
                        }
                    }
                });
        this.closeButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dlg.dispose();
                    }
                });

        JPanel mainPanel = new JPanel(new BorderLayout());

        JPanel topPanel = new JPanel();
        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
        searchPanel.add(new JLabel("Search: "));
        SdfUiUtils.setupAutoTextSelection(this.searchTextField);
        this.searchTextField
                .getDocument()
                .addUndoableEditListener(
                        new UndoableEditListener() {
                            @Override
                            public void undoableEditHappened(UndoableEditEvent e) {
                                // Runs on each edit to the search text, so every keystroke
                                // rebuilds the model from the full protocolList.
                                String searchText = searchTextField.getText();

                                Enumeration<TableColumn> currentTableColumns =
                                        table.getColumnModel().getColumns();
                                // Widths are saved only while the table is valid (laid out), keyed
                                // by header text.
                                if ((currentTableColumns != null) && table.isValid()) {
                                    while (currentTableColumns.hasMoreElements()) {
                                        TableColumn oldColumn = currentTableColumns.nextElement();
                                        tableColumns.put(
                                                (String) oldColumn.getHeaderValue(),
                                                Integer.valueOf(oldColumn.getWidth()));
                                    }
                                }

                                // An empty search uses the unfiltered constructor; any other text
                                // is handed to the model as the search string.
                                if ("".equals(searchText)) {
                                    model = new ProtocolTableModel(protocolList, l4Protocol);
                                } else {
                                    model =
                                            new ProtocolTableModel(
                                                    protocolList, l4Protocol, searchText);
                                }
                                // The model field is replaced as well, so valueChanged reads later
                                // selections from the new model.
                                table.setModel(model);

                                // Reapplies the saved widths as preferred widths, looked up by
                                // header name.
                                if (tableColumns.size() > 0) {
                                    for (Map.Entry<String, Integer> entry : tableColumns.entrySet()) {
                                        TableColumn column = table.getColumn(entry.getKey());
                                        if (column != null) {
                                            column.setPreferredWidth(entry.getValue().intValue());
                                        }
                                    }
                                }
                            }
                        });
        searchPanel.add(this.searchTextField);

        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        topPanel.add(searchPanel);

        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.X_AXIS));
        textPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 4, 0));
        textPanel.add(new JLabel("Select one or more entries and then click \"Add\":"));
        textPanel.add(Box.createHorizontalGlue());
        topPanel.add(textPanel);
        mainPanel.add(topPanel, BorderLayout.NORTH);

        this.model = new ProtocolTableModel(protocolList, l4Protocol);
        this.table = new ProtocolTable(this.model);
        JScrollPane scrollComponent = new JScrollPane(this.table);
        mainPanel.add(scrollComponent, BorderLayout.CENTER);

        this.table.getSelectionModel().addListSelectionListener(this);
        this.table.sortColumn(0);
        this.table.setSortable(true);
        // Registers JIDE's ComparableComparator for PortList, so the sortable table orders port
        // cells by PortList's own comparison.
        ObjectComparatorManager.registerComparator(PortList.class, new ComparableComparator());
        // The port column is found by the PORT constant's ordinal and gets PortCellRenderer.
        TableColumn tcol =
                this.table
                        .getColumnModel()
                        .getColumn(ProtocolTableModel.PROTOCOL_COLUMN.PORT.ordinal());
        PortCellRenderer cellRenderer = new PortCellRenderer();
        tcol.setCellRenderer(cellRenderer);

        // Preselects defaultProtocol. findIndex gives its model row, which is turned into the
        // sorted view row before selecting and scrolling. A negative index leaves nothing
        // selected. Selecting here also fires valueChanged.
        if (defaultProtocol != null) {
            int tableSelectedRow = this.model.findIndex(defaultProtocol);
            if (tableSelectedRow >= 0) {
                int sortedIndex = this.table.getSortedRowAt(tableSelectedRow);
                this.table.getSelectionModel().setSelectionInterval(sortedIndex, sortedIndex);
                this.table.scrollToRow(sortedIndex);
            }
        }

        mainPanel.add(createButtonBar(), BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        this.dlg.add(mainPanel, BorderLayout.CENTER);

        // Width is the table's preferred width plus 16 pixels; height is the dialog's preferred
        // height plus 16.
        Dimension preferredSize =
                new Dimension(
                        this.table.getPreferredSize().width + 16,
                        this.dlg.getPreferredSize().height + 16);
        this.dlg.setPreferredSize(preferredSize);

        this.dlg.pack();

        // widen the dialog until the table fits without a horizontal scroll bar
        while (scrollComponent.getHorizontalScrollBar().isVisible()) {
            // Grows one pixel per pass and revalidates so the scroll bar's visibility is
            // rechecked. For example, if the bar goes away 12 pixels wider, the loop runs 12
            // times.
            preferredSize.width++;
            this.dlg.setSize(preferredSize);
            this.dlg.validate();
        }

        SDFGUIHelper.centerWindowOnParent(this.dlg);

        // The close box disposes the dialog, just as Close does.
        this.dlg.addWindowListener(
                new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        dlg.dispose();
                    }
                });

        // setModal and setVisible come last because a visible modal dialog blocks the calling
        // thread. Everything above must be in place before the window shows.
        this.dlg.setResizable(false);
        this.dlg.setModal(true);
        this.dlg.setVisible(true);
    }

    /**
     * Right-aligned bar holding Add and Close in a one-row GridLayout, which gives both buttons
     * the same width.
     */
    JPanel createButtonBar() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        JPanel buttonPanel = new JPanel();
        GridLayout gridlayout = new GridLayout(1, 2);
        gridlayout.setHgap(4);
        buttonPanel.setLayout(gridlayout);
        buttonPanel.add(this.addButton);
        buttonPanel.add(this.closeButton);

        panel.add(buttonPanel);
        return panel;
    }

    /**
     * Read this after the constructor returns. It holds defaultProtocol if no selection has
     * replaced it.
     */
    public Protocol getSelectedProtocol() {
        return this.selectedProtocol;
    }

    /**
     * Reacts only to the table's own selection model. When rows are selected, Add is enabled, and
     * the protocol comes from the first selected row, converted from view index to model index
     * with getActualRowAt. When nothing is selected, Add is disabled.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getSource() == this.table.getSelectionModel()) {
            int nrow = this.table.getSelectedRowCount();
            if (nrow > 0) {
                this.addButton.setEnabled(true);
                int[] irow = this.table.getSelectedRows();
                int selectedRow = this.table.getActualRowAt(irow[0]);
                this.selectedProtocol = this.model.getValueAt(selectedRow);
            } else {
                this.addButton.setEnabled(false);
            }
        }
    }

    /**
     * A single borderless formatted text field paints every port cell. It shows the PortList's
     * toString, or "?" for null or any other value.
     */
    private static final class PortCellRenderer extends JFormattedTextField
            implements TableCellRenderer {

        public PortCellRenderer() {
            setBorder(BorderFactory.createEmptyBorder());
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object portList,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            // Colours are reset on each call because the same component is reused for every cell.
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }

            if (portList instanceof PortList) {
                setText(((PortList) portList).toString());
            } else {
                setText("?");
            }

            return this;
        }
    }
}
