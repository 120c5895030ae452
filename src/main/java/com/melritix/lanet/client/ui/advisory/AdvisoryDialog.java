/*
 * Hosts the advisory list and the details of the selected advisory in one dialog. init, run from
 * the constructor, builds a table model that the advisory manager feeds through a listener, wraps
 * that model for sorting and links table selection to the details area. The JIDE StandardDialog
 * callbacks then lay out the table above the details, with an OK button below. Other classes use
 * showDialogWithAdvisory, which selects a row and then centers the dialog over the main frame and
 * shows it.
 */
package com.melritix.lanet.client.ui.advisory;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.PartialLineBorder;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPAdvisoryManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.renderer.NodeInfoTableRenderer;
import com.melritix.lanet.client.ui.table.ToStringParserTableCellRendererImpl;
import com.melritix.lanet.commons.core.advisory.Advisory;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.text.LongDateTimeToAlertTimeStringParser;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class AdvisoryDialog extends StandardDialog {

    private ClientServices clientServices;
    private JButton okButton;
    private AdvisoryTable advisoryTable;
    private AdvisoryDetailsArea advisoryDetailsArea;
    /**
     * The unsorted model that receives advisories; the table sees it through a SortableTableModel,
     * so view rows and model rows can differ.
     */
    private AdvisoryTableModel advisoryTableModel;

    public AdvisoryDialog(ClientServices clientServices, Frame parent, boolean isModal) {
        super(parent, isModal);

        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;

        // The dialog starts at 800x600 and cannot shrink below 640x480; the Escape key closes it.
        setSize(800, 600);
        setMinimumSize(new Dimension(640, 480));
        setTitle("In-Application Advisories");
        init();

        SdfUiUtils.setEscAsCloseAction(this);
    }

    public void init() {

        // The advisory manager supplies the advisories, and the node manager resolves node ids for
        // the Node column.
        CSPAdvisoryManager advisoryManager = clientServices.getAdvisoryManager();
        NodeManager nodeManager = clientServices.getNodeManager();

        advisoryTableModel = new AdvisoryTableModel(new ArrayList<>(), nodeManager);
        AdvisoryTableListener advisoryListener = new AdvisoryTableListener(advisoryTableModel);
        // From here on, each advisory the manager reports is appended to the model, which then
        // fires a full data change.
        advisoryManager.addAdvisoryListener(advisoryListener);

        SortableTableModel sortableTableModel = new SortableTableModel(advisoryTableModel);
        advisoryTable = new AdvisoryTable(sortableTableModel);
        advisoryDetailsArea = new AdvisoryDetailsArea(clientServices);

        // Selecting a row passes its advisory to the details area through this listener.
        ListSelectionListener selectionListener = new AdvisoryTableSelectionListener(advisoryTable, advisoryDetailsArea);
        advisoryTable.getSelectionModel().addListSelectionListener(selectionListener);
        // Sorts the Time column with ascending set to false, so the largest time values come
        // first.
        advisoryTable.sortColumn(0, false, false);

        // Columns are looked up by the header text the model itself returns, "Time" for index 0
        // and "Node" for index 3.
        TableColumn timeColumn = advisoryTable.getColumn(advisoryTableModel.getColumnName(0));
        timeColumn.setCellRenderer(
                new ToStringParserTableCellRendererImpl(Long.class,
                        (ToStringParser) new LongDateTimeToAlertTimeStringParser("--")));

        TableColumn nodeColumn = advisoryTable.getColumn(advisoryTableModel.getColumnName(3));
        nodeColumn.setCellRenderer(new NodeInfoTableRenderer());

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        buttonPanel.add(okButton);
        return buttonPanel;
    }

    /**
     * Uses advisoryTable and advisoryDetailsArea, so init must have created them before
     * StandardDialog asks for this panel; the constructor ensures this by calling init.
     */
    @Override
    public JComponent createContentPanel() {
        // One stretching column: the table gets 60% of the height and the details 40%, with a 10
        // pixel gap between them.
        JPanel panel = new JPanel(new MigLayout("insets 5 5 5 5", "[fill, grow]",  "[60%]10[40%]"));
        JScrollPane tableScrollPane = new JScrollPane(advisoryTable);
        tableScrollPane.setBorder(createBorder("Advisories"));
        panel.add(tableScrollPane, "span");
        JScrollPane detailsScrollPane = new JScrollPane(advisoryDetailsArea);
        detailsScrollPane.setBorder(createBorder("Advisory Details"));
        panel.add(detailsScrollPane, "growy");
        return panel;
    }

    /**
     * Recenters on every call, hiding included. For example, a 1600x1000 main frame at 0,0 has its
     * center at 800,500, so an 800x600 dialog is placed at 400,200.
     */
    @Override
    public void setVisible(boolean isVisible) {
        //  center over LiveNX main frame
        Rectangle r =  clientServices.getClientActions().getMainFrame().getBounds();
        int mw = getWidth();
        int mh = getHeight();
        Point cf = new Point((int) r.getCenterX(), (int) r.getCenterY());
        int x = (int) (cf.x - 0.5 * mw);
        int y = (int) (cf.y - 0.5 * mh);
        Point centerLoc = new Point(x, y);
        setLocation(centerLoc);
        super.setVisible(isVisible);
    }

    private CompoundBorder createBorder(String title) {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        new PartialLineBorder(Color.gray, 1, true),
                        title,
                        TitledBorder.LEADING,
                        TitledBorder.ABOVE_TOP
                ),
                BorderFactory.createEmptyBorder(6, 4, 4, 4));
    }

    /**
     * The row is selected before the dialog is shown, so it is already highlighted and scrolled
     * into view when the dialog appears.
     */
    public void showDialogWithAdvisory(Advisory advisory) {
        ValidationUtils.checkNull(advisory);
        advisoryTable.selectAdvisory(advisory);
        this.setVisible(true);
    }

}
