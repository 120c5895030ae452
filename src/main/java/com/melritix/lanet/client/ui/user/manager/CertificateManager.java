/*
 * Shows a modal dialog for managing the list of trusted LDAP server SSL certificates: the user can
 * fetch a server's certificate chain by host and port, import one certificate from it, or remove a
 * certificate already trusted. showDialog loads the current trusted list synchronously behind a
 * progress window and then builds the dialog around that list. createContentPanel builds two tabs,
 * each backed by its own CertsTableModel, and wires the Search, Import and Remove buttons to
 * asynchronous service calls. Each call's success callback updates the matching table model, so
 * the on-screen tables change only after the service reports success.
 */
package com.melritix.lanet.client.ui.user.manager;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.concurrent.AbstractAsyncCallback;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.util.AsyncCallbacks;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Dialog for managing the trusted LDAP server SSL certificates */
public final class CertificateManager extends StandardDialog {

  /**
   * LogManager.getLogger() with no argument names the logger after the calling class, here
   * CertificateManager.
   */
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Kept as text because it only seeds the port field; the Search handler parses whatever text is
   * in that field when it is clicked.
   */
  private static final String DEFAULT_LDAP_PORT = "636";

  /**
   * Show the certificate manager dialog
   *
   * @param parent the parent window for the dialog
   * @param title the dialog title
   * @param services the client services
   */
  public static void showDialog(
      Window parent, final String title, final ClientServices services) {
    // Checked here so a missing service fails at once with an IllegalArgumentException for the
    // caller, instead of failing inside the callable and showing up as a "Load Failed" dialog.
    if (services == null) throw new IllegalArgumentException("services is null");

    List<X509Certificate> certs;
    // The trusted list is fetched before the dialog exists, so the dialog always opens with a
    // known list and never shows a partly loaded state.
    try {
      certs =
          UiUtils.runWithProgressWindow(
              new Callable<List<X509Certificate>>() {

                @Override
                public List<X509Certificate> call() throws Exception {
                  return services.getLoginSettingsManager().getLdapServerTrustedSslCerts();
                }
              },
              parent,
              "Loading...");
    } catch (Exception e) {
      // On any failure the error is logged and reported to the user, and the method returns
      // without building a dialog.
      LOGGER.error("failed to get the ldap server trusted certs", e);
      JOptionPane.showMessageDialog(
          parent,
          "Failed to get the current list of trusted LDAP server certificates.",
          "Load Failed",
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    CertificateManager dialog;
    // StandardDialog has separate Frame and Dialog parent constructors, so the parent's runtime
    // type picks the matching private constructor; both do the same setup.
    if (parent instanceof Dialog) {
      dialog = new CertificateManager((Dialog) parent, title, services, certs);
    } else {
      dialog = new CertificateManager((Frame) parent, title, services, certs);
    }
    // pack sizes the window to the GroupLayout preferred sizes before it is fixed in size and
    // centered, so centering uses the final size; the modal setVisible call blocks until the
    // dialog is closed.
    dialog.pack();
    dialog.setResizable(false);
    UiUtils.centerWindow(dialog);
    dialog.setVisible(true);
  }

  /**
   * Rows of the "Trusted Certificates" tab, filled by the constructor and then changed only by the
   * import and remove success callbacks.
   */
  private final CertsTableModel currentCertsTableModel = new CertsTableModel();
  /**
   * Rows of the "Import Certificates" tab, replaced on each successful retrieval and emptied when
   * the Import button is clicked.
   */
  private final CertsTableModel importCertTableModel = new CertsTableModel();

  private final ClientServices services;
  /**
   * Assigned while the button panel is built and registered there as the dialog's default action.
   */
  private Action closeAction;
  /**
   * A field rather than a local because the retrieval success callback enables or disables it once
   * a chain arrives.
   */
  private JButton importButton;

  private CertificateManager(
      Frame parent, String title, ClientServices services, List<X509Certificate> currentCerts) {
    // The true argument makes the dialog modal, which is why showDialog blocks while the dialog is
    // open.
    super(parent, title, true);
    if (services == null) throw new IllegalArgumentException("services is null");
    if (currentCerts == null) throw new IllegalArgumentException("currentCerts is null");

    this.services = services;

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // The model copies the list into its own ArrayList, so later changes to the table do not alter
    // the caller's list.
    currentCertsTableModel.setCertificates(currentCerts);
  }

  private CertificateManager(
      Dialog parent, String title, ClientServices services, List<X509Certificate> currentCerts) {
    super(parent, title, true);
    if (services == null) throw new IllegalArgumentException("services is null");
    if (currentCerts == null) throw new IllegalArgumentException("currentCerts is null");

    this.services = services;

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    currentCertsTableModel.setCertificates(currentCerts);
  }

  @Override
  public JComponent createBannerPanel() {
    // no banner panel
    return null;
  }

  @Override
  public JComponent createContentPanel() {
    // Variable declaration
    final JLabel hostLabel = new JLabel("Host / IP");
    // Starts empty; its text is passed unchanged as the host name when Search is clicked.
    final JTextField hostTextbox = new JTextField();
    final JLabel portLabel = new JLabel("Port");
    final JTextField portTextbox = new JTextField(DEFAULT_LDAP_PORT);

    JTabbedPane tabbedPane = new JTabbedPane();
    JPanel importPanel = new JPanel();
    JPanel currentPanel = new JPanel();
    JButton searchButton = new JButton("Search");
    importButton = new JButton("Import");
    // Stays disabled until a retrieval returns at least one certificate.
    importButton.setEnabled(false);

    final JButton deleteBtn = new JButton("Remove");
    // Enabled only after a mouse click lands while a row of the trusted table is selected;
    // selecting a row with the keyboard alone does not enable it, and nothing in this class
    // disables it again.
    deleteBtn.setEnabled(false);

    JTable importTable = new JTable(importCertTableModel);
    // Row selection is off because Import always uses the last row of the chain, never a row the
    // user picks.
    importTable.setRowSelectionAllowed(false);
    JScrollPane importScroll = new JScrollPane(importTable);

    final JTable currentCertsTable = new JTable(currentCertsTableModel);

    currentCertsTable.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            if (currentCertsTable.getSelectedRow() >= 0) {
              deleteBtn.setEnabled(true);
            }
          }
        });

    JScrollPane currentScroll = new JScrollPane(currentCertsTable);

    // Click handlers

    searchButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            int port;
            try {
              // parseInt rejects empty or non-numeric text such as "63a", which shows the error
              // dialog; "636" parses to 636.
              port = Integer.parseInt(portTextbox.getText());
            } catch (NumberFormatException ex) {
              JOptionPane.showMessageDialog(
                  CertificateManager.this,
                  "The port must be a whole number.",
                  "Invalid Port",
                  JOptionPane.ERROR_MESSAGE);
              return;
            }
            // A port of zero or less, such as "0" or "-5", parses cleanly but is ignored without
            // any message, and the host text is not checked before the call.
            if (port > 0) retrieveHostCertificates(hostTextbox.getText(), port);
          }
        });

    importButton.addActionListener(
        new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            // imports the last certificate of the retrieved chain
            int row = importTable.getRowCount() - 1;
            // The row is -1 when the table is empty, for example before any search, so the click
            // does nothing.
            if (row >= 0) {
              // For a retrieved chain of three entries the row is 2, so the third certificate is
              // imported. The save runs asynchronously while the import table is cleared and the
              // button disabled at once, so after a failed save the user has to search again.
              X509Certificate cert = importCertTableModel.getCertificate(row);
              importCertAction(cert);
              importCertTableModel.clear();
              importButton.setEnabled(false);
            }
          }
        });

    deleteBtn.addActionListener(
        new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            // No row sorter is set on this table, so the selected view row is also the model row
            // passed to getCertificate.
            int row = currentCertsTable.getSelectedRow();
            if (row >= 0) {
              X509Certificate cert = currentCertsTableModel.getCertificate(row);
              // The row stays in the table until the asynchronous removal reports success.
              if (cert != null) removeCertAction(cert);
            }
          }
        });

    JPanel contentPanel = new JPanel();

    GroupLayout importPanelLayout = new GroupLayout(importPanel);
    importPanel.setLayout(importPanelLayout);
    // The import table is fixed at 383 pixels wide and the two buttons share one column that can
    // stretch from a 98 pixel preferred width.
    importPanelLayout.setHorizontalGroup(
        importPanelLayout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(
                importPanelLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addComponent(importScroll, GroupLayout.PREFERRED_SIZE, 383, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(
                        importPanelLayout
                            .createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(
                                searchButton, GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)
                            .addComponent(
                                importButton, GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE))
                    .addContainerGap()));
    // The buttons stack at the top beside the table, whose height starts at 171 pixels and may
    // grow.
    importPanelLayout.setVerticalGroup(
        importPanelLayout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(
                importPanelLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        importPanelLayout
                            .createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(
                                importPanelLayout
                                    .createSequentialGroup()
                                    .addComponent(searchButton)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(importButton))
                            .addComponent(
                                importScroll, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE))
                    .addContainerGap()));

    tabbedPane.addTab("Import Certificates", importPanel);

    GroupLayout currentPanelLayout = new GroupLayout(currentPanel);
    currentPanel.setLayout(currentPanelLayout);
    // Same arrangement as the import tab, with a 386 pixel table and a single Remove button.
    currentPanelLayout.setHorizontalGroup(
        currentPanelLayout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(
                currentPanelLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addComponent(currentScroll, GroupLayout.PREFERRED_SIZE, 386, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(
                        currentPanelLayout
                            .createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(deleteBtn, GroupLayout.DEFAULT_SIZE, 95, Short.MAX_VALUE))
                    .addContainerGap()));
    currentPanelLayout.setVerticalGroup(
        currentPanelLayout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(
                currentPanelLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        currentPanelLayout
                            .createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(currentScroll, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
                            .addGroup(currentPanelLayout.createSequentialGroup().addComponent(deleteBtn)))
                    .addContainerGap()));

    tabbedPane.addTab("Trusted Certificates", currentPanel);

    // The content panel stacks the host and port row above the tabbed pane; the host field is 219
    // pixels and the port field 41 pixels wide.
    GroupLayout layout = new GroupLayout(contentPanel);
    contentPanel.setLayout(layout);
    layout.setHorizontalGroup(
        layout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        layout
                            .createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(tabbedPane)
                            .addGroup(
                                layout
                                    .createSequentialGroup()
                                    .addComponent(hostLabel)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                    .addComponent(hostTextbox, GroupLayout.PREFERRED_SIZE, 219, GroupLayout.PREFERRED_SIZE)
                                    .addGap(27, 27, 27)
                                    .addComponent(portLabel)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                    .addComponent(portTextbox, GroupLayout.PREFERRED_SIZE,41, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap()));
    // BASELINE alignment lines up the label text with the text inside the fields; the tabbed pane
    // is fixed at 221 pixels high and any extra height goes to the bottom gap.
    layout.setVerticalGroup(
        layout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        layout
                            .createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(hostLabel)
                            .addComponent(hostTextbox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(portTextbox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(portLabel))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 221, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

    return contentPanel;
  }

  @Override
  public ButtonPanel createButtonPanel() {
    ButtonPanel panel = new ButtonPanel();
    // Leaves a 6 pixel empty margin on every side of the button row.
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    // closeAction is assigned inside the button constructor call, so the field is set by the time
    // it is enabled and registered below.
    panel.add(
        new JButton(
            closeAction =
                new ActionBean()
                    .setName("Close")
                    .setActionListener(
                        new ActionListener() {

                          @Override
                          public void actionPerformed(ActionEvent e) {
                            // Hiding before disposing closes the modal dialog, which lets the
                            // blocked setVisible call in showDialog return.
                            setVisible(false);
                            dispose();
                          }
                        })),
        ButtonPanel.AFFIRMATIVE_BUTTON);
    // Does the same as Close but is not added to the panel as a button; it is registered only as
    // the dialog's default cancel action.
    Action cancelAction =
        new ActionBean()
            .setName("Cancel")
            .setActionListener(
                new ActionListener() {

                  @Override
                  public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    dispose();
                  }
                });

    closeAction.setEnabled(true);
    setDefaultAction(closeAction);
    setDefaultCancelAction(cancelAction);
    return panel;
  }

  private void removeCertAction(final X509Certificate cert) {
    // The service call is asynchronous. The chain ends with the callback defined here, which is
    // the only place the trusted table is changed.
    services
        .getLoginSettingsManagerAsync()
        .removeLdapServerTrustedSslCert(
            cert,
            AsyncCallbacks.chainedCallback(
                AsyncCallbacks.progressWindowCallback(this, "Saving..."),
                AsyncCallbacks.logFailureCallback("failed to delete ldap server ssl certificate"),
                AsyncCallbacks.errorDialogCallback(
                    this,
                    "Remove Failed",
                    "Failed to remove the SSL certificate from the list of trusted LDAP server certificates."),
                new AbstractAsyncCallback<Void>() {

                  @Override
                  public void onSuccess(Void result) {
                    // Removal matches the certificate by equals rather than by row, so it still
                    // finds the right row if the table changed while the call was running.
                    currentCertsTableModel.removeCertificate(cert);
                  }
                }));
  }

  private void importCertAction(final X509Certificate cert) {
    services
        .getLoginSettingsManagerAsync()
        .addLdapServerTrustedSslCert(
            cert,
            AsyncCallbacks.chainedCallback(
                AsyncCallbacks.progressWindowCallback(this, "Saving..."),
                AsyncCallbacks.logFailureCallback("failed to import ldap server ssl certificate"),
                AsyncCallbacks.errorDialogCallback(
                    this,
                    "Import Failed",
                    "Failed to add the SSL certificate to the list of trusted LDAP server certificates."),
                new AbstractAsyncCallback<Void>() {

                  @Override
                  public void onSuccess(Void result) {
                    // addCertificate skips a certificate already in the table, so importing one
                    // that is already trusted adds no second row.
                    currentCertsTableModel.addCertificate(cert);
                  }
                }));
  }

  private void retrieveHostCertificates(String hostname, int port) {
    services
        .getLoginSettingsManagerAsync()
        .retrieveServerSslCertChain(
            hostname,
            port,
            AsyncCallbacks.chainedCallback(
                AsyncCallbacks.progressWindowCallback(this, "Retrieving certificate chain..."),
                AsyncCallbacks.logFailureCallback("failed to retrieve the server certificate chain"),
                AsyncCallbacks.errorDialogCallback(
                    this,
                    "Retrieve Failed",
                    "Failed to retrieve the server's certificate chain."),
                new AbstractAsyncCallback<X509Certificate[]>() {

                  @Override
                  public void onSuccess(X509Certificate[] certChain) {
                    // A null chain is treated like an empty one: the user is told no certificate
                    // was found, the import table is emptied and Import stays disabled.
                    if (certChain == null) {
                      certChain = new X509Certificate[0];
                      String title = "Certificate Not Found";
                      String message = "A certificate could not be obtained from the given server.";
                      JOptionPane.showMessageDialog(
                          CertificateManager.this, message, title, JOptionPane.ERROR_MESSAGE);
                    } else {
                      LOGGER.info(String.format("found cert chain with %s entries", certChain.length));
                    }

                    // Arrays.asList only wraps the array, but setCertificates copies its entries,
                    // so the model does not depend on the array afterwards.
                    List<X509Certificate> certs = Arrays.asList(certChain);
                    importCertTableModel.setCertificates(certs);
                    importButton.setEnabled(!certs.isEmpty());
                  }

                  @Override
                  public void onFailure(Throwable t) {
                    // This override handles the failure for this link of the chain by logging it
                    // with its stack trace.
                    LOGGER.error("fail", t);
                  }
                }));
  }

  /** Table model for a collection of X509Certificates */
  private static class CertsTableModel extends AbstractTableModel {

    /**
     * The column order must match the cases in getValueAt: index 0 is the subject and index 3 the
     * issuer.
     */
    private static final List<String> COLUMN_NAMES =
        Arrays.asList("Subject", "Type", "Created", "Issuer");

    private final List<X509Certificate> certs = new ArrayList<>();

    public CertsTableModel() {}

    public void setCertificates(List<X509Certificate> certs) {
      // A null list is rejected, while an empty list simply empties the table.
      if (certs == null) throw new IllegalArgumentException("certs is null");

      // Replaces every row, then fires one full data-changed event so the JTable reloads
      // everything.
      this.certs.clear();
      this.certs.addAll(certs);
      fireTableDataChanged();
    }

    /** Clear all certificates */
    public void clear() {
      certs.clear();
      fireTableDataChanged();
    }

    /**
     * Get the certificate at the given row index
     *
     * @param index the index
     * @return the certificate at the given row index
     */
    public X509Certificate getCertificate(int index) {
      // A negative or too-large index makes ArrayList.get throw IndexOutOfBoundsException.
      return certs.get(index);
    }

    /**
     * Remove a certificate from the table
     *
     * @param cert the certificate to remove
     */
    public void removeCertificate(X509Certificate cert) {
      // indexOf uses Certificate.equals, which compares encoded forms, and only the first match is
      // removed; a certificate that is not in the list changes nothing and fires no event.
      int index = certs.indexOf(cert);
      if (index >= 0) {
        certs.remove(index);
        fireTableRowsDeleted(index, index);
      }
    }

    /**
     * Add a certificate to the table
     *
     * @param cert the certificate to add
     */
    public void addCertificate(X509Certificate cert) {
      // Only this method checks for duplicates; setCertificates copies its list exactly as given.
      if (certs.contains(cert)) return;

      // The old size is the index of the new row, so adding to a four-row table inserts and
      // announces row 4.
      int index = certs.size();
      certs.add(cert);
      fireTableRowsInserted(index, index);
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
      return certs.size();
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
      return COLUMN_NAMES.size();
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int col) {
      return COLUMN_NAMES.get(col);
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int row, int col) {
      // Column 1 is always the text "X509", column 2 is the validity start date in Date.toString
      // form, and any column index outside 0 to 3 yields null.
      switch (col) {
        case 0:
          String name = certs.get(row).getSubjectX500Principal().toString();
          return name;
        case 1:
          return "X509";
        case 2:
          return certs.get(row).getNotBefore().toString();
        case 3:
          return certs.get(row).getIssuerDN().getName();
      }
      return null;
    }
  }
}
