/*
 * Resolves a typed domain name to its IP addresses and passes the results to a
 * DomainNameLookUpAddListener. An edit listener undoes invalid characters and enables Look Up only
 * for a complete name. Look Up or Enter then runs performLookup, which resolves the name under a
 * progress window and replaces the list model with address strings or a single error line. Add
 * parses the list entries back into IpAddress objects, hands them to the listener and disables
 * itself until the next successful lookup. The IpVersionMatchType given at construction only
 * affects how entries are coloured.
 */
package com.melritix.lanet.client.ui.netflow.dialog.dns;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.ip.DomainNameParser;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DomainNameLookUpDialog extends JDialog {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Receives the parsed addresses each time Add is pressed.
   */
  private final DomainNameLookUpAddListener listener;

  /**
   * Read by the cell renderer at paint time to decide which results show in normal colour and
   * which in grey.
   */
  private final IpVersionMatchType type;

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton addButton;

  private JPanel buttonPanel;

  private JButton closeButton;

  private JLabel entryLabel;

  private JPanel entryPanel;

  private JTextField entryTextField;

  private JLabel instructionLabel;

  private JPanel instructionPanel;

  private JButton lookupButton;

  private JPanel mainButtonPanel;

  /**
   * Its model is replaced on every lookup with a DefaultListModel of address strings, which the
   * Add handler casts back.
   */
  private JList resultsList;

  private JScrollPane resultsListScrollPane;

  private JPanel resultsPanel;

  // End of variables declaration//GEN-END:variables

  /** Creates new form DomainNameLookUpDialog */
  public DomainNameLookUpDialog(Frame parent, DomainNameLookUpAddListener listener, boolean modal) {
    // Defaults to IPv4_AND_IPv6, so every resolved address renders in normal colour.
    this(parent, IpVersionMatchType.IPv4_AND_IPv6, listener, modal);
  }

  /** Creates new form DomainNameLookUpDialog */
  public DomainNameLookUpDialog(Window parent, DomainNameLookUpAddListener listener, Dialog.ModalityType modalType) {
    this(parent, IpVersionMatchType.IPv4_AND_IPv6, listener, modalType);
  }

  /** Creates new form DomainNameLookUpDialog */
  public DomainNameLookUpDialog(Frame parent, IpVersionMatchType type, DomainNameLookUpAddListener listener, boolean modal) {
    // Both fields are assigned before initComponents and init, whose renderer and Add handler read
    // them.
    super(parent, modal);
    ValidationUtils.checkNull(type);
    ValidationUtils.checkNull(listener);
    this.type = type;
    this.listener = listener;
    initComponents();
    init();
  }

  /** Creates new form DomainNameLookUpDialog */
  public DomainNameLookUpDialog(Window parent, IpVersionMatchType type, DomainNameLookUpAddListener listener,
          ModalityType modalType) {
    super(parent, modalType);
    ValidationUtils.checkNull(type);
    ValidationUtils.checkNull(listener);
    this.type = type;
    this.listener = listener;
    initComponents();
    init();
  }

  private void init() {
    SdfUiUtils.setupAutoTextSelection(entryTextField);
    entryTextField.getDocument().addUndoableEditListener(new UndoableEditListener() {
      @Override
      public void undoableEditHappened(UndoableEditEvent e) {
        // Text containing a character the parser rejects is reverted by undoing the edit that
        // introduced it.
        if (!DomainNameParser.validateDomainNameChars(entryTextField.getText(), true)) {
          if (e.getEdit() instanceof AbstractDocument.DefaultDocumentEvent) {
            final AbstractDocument.DefaultDocumentEvent documentEvent = (AbstractDocument.DefaultDocumentEvent) e.getEdit();
            // For a multi-character edit such as a paste, the inserted text is captured before the
            // undo. If trimming changes it, the whole field is replaced by the trimmed text. For
            // example, pasting " example.com " that fails the character check leaves just
            // "example.com" in the field.
            if (documentEvent.getLength() > 1) {
              final String editedText = entryTextField.getText().substring(documentEvent.getOffset(),
                      documentEvent.getOffset() + documentEvent.getLength());
              e.getEdit().undo();
              final String trimmedText = editedText.trim();
              if (!editedText.equals(trimmedText)) {
                // setText fires this listener again, so the trimmed text is checked in turn and
                // the Look Up state and colour follow it.
                entryTextField.setText(trimmedText);
              }
            } else {
              e.getEdit().undo();
            }
          } else {
            e.getEdit().undo();
          }
        } else if (DomainNameParser.validateDomainName(entryTextField.getText(), false)) {
          lookupButton.setEnabled(true);
          entryTextField.setForeground(Color.BLACK);
        } else {
          lookupButton.setEnabled(false);
          entryTextField.setForeground(Color.RED);
        }
      }

    });

    // Starts disabled because no edit has run the validity check yet.
    lookupButton.setEnabled(false);
    lookupButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        performLookup();
      }
    });

    // Only a lookup that resolved the name enables Add.
    addButton.setEnabled(false);
    addButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        final DefaultListModel listModel = (DefaultListModel) resultsList.getModel();
        final List<IpAddress> ipAddresses = new ArrayList<>();
        for (final Object item : listModel.toArray()) {
          try {
            // Entries that fail to parse are logged at debug level and skipped.
            ipAddresses.add(IpAddress.parse((String) item));
          } catch (ParseException pe){
            LOGGER.debug("Unable to parse \"{}\" as an IP address", item);
          }
        }
        listener.addIpAddresses(ipAddresses);
        // Disabled after one use so the same results are not handed over twice; a new successful
        // lookup re-enables it.
        addButton.setEnabled(false);
      }
    });

    closeButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        DomainNameLookUpDialog.this.dispose();
      }
    });

    setEnterAction();

    // Relies on the pack in initComponents having already given the dialog and content pane real
    // sizes. Example: a 400 pixel label, 16 padding and 16 pixels of borders give 432. With an 80
    // pixel Look Up button the dialog opens 512 wide and 432 high, and it never shrinks below 432
    // in either direction.
    final int minWidth = instructionLabel.getPreferredSize().width // the instruction label will affect the min width of the dialog
            + 16 // a little more padding
            + getWidth() - getContentPane().getWidth(); // account for the width of any dialog borders
    setMinimumSize(new Dimension(minWidth, minWidth));
    setSize(new Dimension(minWidth + lookupButton.getWidth(), minWidth));
  }

  private void setEnterAction() {
    // Bound WHEN_FOCUSED on the text field, so Enter starts a lookup only while the field has
    // focus.
    entryTextField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "LOOKUP");
    final ActionMap actionMap = entryTextField.getActionMap();
    actionMap.put("LOOKUP", new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Enter obeys the same validity state as the button, so an incomplete or invalid name is
        // not looked up.
        if (lookupButton.isEnabled()) {
          performLookup();
        }
      }
    });
  }

  private void performLookup() {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // Add is disabled first so old results cannot be added mid-lookup. The runnable fills the flag
    // and the new model, and both are read once runWithProgressWindow returns.
    addButton.setEnabled(false);

    // A final holder the anonymous runnable can set, since it cannot assign to a captured local
    // boolean.
    final AtomicBoolean errorEncountered = new AtomicBoolean();
    final DefaultListModel listModel = new DefaultListModel();
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        final String domainName = entryTextField.getText();
        try {
          final InetAddress[] results = InetAddress.getAllByName(domainName);
          if (results.length > 0) {
            for (final InetAddress inetAddress : results) {
              // Stored as getHostAddress text; the renderer and the Add handler parse these
              // strings back into IpAddress objects.
              listModel.addElement(inetAddress.getHostAddress());
            }
          }
        } catch (UnknownHostException uhe) {
          LOGGER.debug("An exception occurred while resolving domain name \"{}\"", domainName, uhe);
          // A single non-address line is shown instead, and the flag keeps Add disabled.
          listModel.addElement("Unable to resolve domain name");
          errorEncountered.set(true);
        }
      }
    };

    final String message = "Looking up domain name...";
    UiUtils.runWithProgressWindow(runnable, this, message, true);

    // Swapping in the new model drops the previous lookup's results.
    resultsList.setModel(listModel);

    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    addButton.setEnabled(!errorEncountered.get());
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    entryPanel = new JPanel();
    entryLabel = new JLabel();
    entryTextField = new JTextField();
    instructionPanel = new JPanel();
    instructionLabel = new JLabel();
    lookupButton = new JButton();
    resultsPanel = new JPanel();
    resultsListScrollPane = new JScrollPane();
    resultsList = new JList<>();
    mainButtonPanel = new JPanel();
    buttonPanel = new JPanel();
    addButton = new JButton();
    closeButton = new JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Domain Name Look Up Tool");
    getContentPane().setLayout(new GridBagLayout());

    entryPanel.setLayout(new GridBagLayout());

    entryLabel.setText("Domain Name:");
    GridBagConstraints gridBagConstraints;
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    entryPanel.add(entryLabel, gridBagConstraints);

    entryTextField.setColumns(20);
    entryTextField.setPreferredSize(null);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 8, 0, 8);
    entryPanel.add(entryTextField, gridBagConstraints);

    instructionPanel.setLayout(new GridBagLayout());

    instructionLabel.setText("Look up the set of IP addresses that correspond to a domain name:");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    instructionPanel.add(instructionLabel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    // The instruction row spans all three columns of the label, field and Look Up row below it.
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 0, 4, 0);
    entryPanel.add(instructionPanel, gridBagConstraints);

    lookupButton.setText("Look Up");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    entryPanel.add(lookupButton, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 79;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(8, 8, 0, 8);
    getContentPane().add(entryPanel, gridBagConstraints);

    resultsPanel.setLayout(new GridBagLayout());

    resultsList.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    // The list is display only: it is not focusable, and Add ignores the selection and takes every
    // entry.
    resultsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    resultsList.setFocusable(false);
    resultsList.setPreferredSize(null);
    resultsList.setCellRenderer(new DefaultListCellRenderer() {

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Every entry starts grey. Only an entry that parses as an IP address of the accepted
        // version switches back to the list's normal or selection colour. With type IPv4, an IPv6
        // result stays grey while an IPv4 one renders normally; with IPv4_AND_IPv6 every address
        // renders normally.
        final JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        c.setForeground(Color.gray);
        try {
          final IpAddress address = IpAddress.parse((String) value);
          if ((type.equals(IpVersionMatchType.IPv4) && (address instanceof Ipv4Address))
                  || (type.equals(IpVersionMatchType.IPv6) && (address instanceof Ipv6Address))
                  || type.equals(IpVersionMatchType.IPv4_AND_IPv6)) {
            c.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
          }
        } catch (ParseException e) {
          // not an IP address; the entry stays grey
        }
        return c;
      }
    });
    resultsListScrollPane.setViewportView(resultsList);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    resultsPanel.add(resultsListScrollPane, gridBagConstraints);

    mainButtonPanel.setLayout(new GridBagLayout());

    buttonPanel.setLayout(new GridLayout(1, 2, 4, 0));

    addButton.setText("Add");
    buttonPanel.add(addButton);

    closeButton.setText("Close");
    buttonPanel.add(closeButton);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(8, 0, 0, 0);
    mainButtonPanel.add(buttonPanel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    resultsPanel.add(mainButtonPanel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.ipadx = 281;
    gridBagConstraints.ipady = 253;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(8, 8, 8, 8);
    getContentPane().add(resultsPanel, gridBagConstraints);

    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    java.awt.EventQueue.invokeLater(new Runnable() {

      @Override
      public void run() {
        final DomainNameLookUpDialog dialog = new DomainNameLookUpDialog(new JFrame(), null, true);
        // Closing this demo dialog exits the JVM.
        dialog.addWindowListener(new WindowAdapter() {

          @Override
          public void windowClosing(WindowEvent e) {
            System.exit(0);
          }
        });
        dialog.setVisible(true);
      }
    });
  }

}
