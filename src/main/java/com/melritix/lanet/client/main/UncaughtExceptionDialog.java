/*
 * Shows a modal error dialog for an uncaught Throwable, with its stack trace and a link for
 * sending an error report, and queues errors so that only one dialog is on screen at a time.
 * showDialog builds each dialog through makeDetailsDialog and appends it to the static
 * PENDING_DIALOGS queue. If no drain loop is running, it shows queued dialogs one by one until the
 * queue is empty. StandardDialog assembles the window from createContentPanel, createButtonPanel
 * and createStandardDialogPane, and that pane's layout adds a hidden details panel that the
 * Details button toggles. The support link hides the dialog, opens the browser and then shows the
 * report text with the application version.
 */
package com.melritix.lanet.client.main;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.dialog.StandardDialogPane;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UncaughtExceptionDialog extends StandardDialog
{

   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Queue cap: once 100 dialogs wait, showDialog drops further errors without logging them.
    */
   private static final int MAX_PENDING_ERRORS = 100;
   /**
    * Shared by every showDialog call: dialogs are appended at the end and removed from index 0, so
    * errors are shown in the order they arrived.
    */
   private static final List<UncaughtExceptionDialog> PENDING_DIALOGS = new ArrayList<UncaughtExceptionDialog>();
   /**
    * True only while the drain loop in showDialog runs, so a nested showDialog call made during
    * that time only enqueues its dialog.
    */
   private static boolean SHOWING_DIALOG = false;
   /**
    * Assigned in layoutComponents and read by the Details action to toggle visibility.
    */
   private JComponent detailsPanel;
   private static final String SUPPORT_URL = "http://www.vendor.example/support/";
   private String details = "No details available.";
   private String message = "";
   private Icon msgIcon = null;

   /**
    * Only stores the texts and icon; createContentPanel reads message and msgIcon, and
    * createDetailsPanel reads details.
    */
   private UncaughtExceptionDialog(Frame parent, String title, String message, String details, Icon msgIcon,
         boolean modal)
   {
      super(parent, title, modal);
      this.details = details;
      this.message = message;
      this.msgIcon = msgIcon;
   }

   private UncaughtExceptionDialog(Dialog parent, String title, String message, String details, Icon msgIcon,
         boolean modal)
   {
      super(parent, title, modal);
      this.details = details;
      this.message = message;
      this.msgIcon = msgIcon;
   }

   /**
    * Returning null makes layoutComponents skip the banner, so the content panel is the topmost
    * component.
    */
   @Override
   public JComponent createBannerPanel()
   {
      return null;
   }

   /**
    * The stack trace goes in a read-only text area inside a scroll pane, so long traces scroll
    * within the 10 visible rows instead of enlarging the dialog.
    */
   public JComponent createDetailsPanel()
   {
      JTextArea detailsTextArea = new JTextArea(details);
      detailsTextArea.setRows(10);
      detailsTextArea.setColumns(20);
      detailsTextArea.setEditable(false);
      JLabel label = new JLabel("Details:");
      JPanel panel = new JPanel(new BorderLayout(6, 6));
      panel.add(new JScrollPane(detailsTextArea));
      panel.add(label, BorderLayout.PAGE_START);
      label.setLabelFor(detailsTextArea);
      panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
      return panel;
   }

   @Override
   protected StandardDialogPane createStandardDialogPane()
   {
      // Stacks the components vertically with the button panel as FIX and the details panel as
      // VARY, so when details are shown the extra height goes to the trace. The details panel
      // starts hidden, so the first pack sizes the dialog without it.
      StandardDialogPane dialogPane = new DefaultStandardDialogPane()
      {
         @Override
         protected void layoutComponents(Component bannerPanel, Component contentPanel, ButtonPanel buttonPanel)
         {
            setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));
            if (bannerPanel != null)
            {
               add(bannerPanel);
            }
            if (contentPanel != null)
            {
               add(contentPanel);
            }
            add(buttonPanel, JideBoxLayout.FIX);
            detailsPanel = createDetailsPanel();
            add(detailsPanel, JideBoxLayout.VARY);
            detailsPanel.setVisible(false);
         }
      };
      return dialogPane;
   }

   @Override
   public JComponent createContentPanel()
   {
      JPanel panel = new JPanel(new BorderLayout(10, 10));
      panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
      // Wraps at word boundaries so the long explanatory message fits the dialog width.
      MultilineLabel messageLabel = new MultilineLabel(message);
      messageLabel.setEditable(false);
      messageLabel.setLineWrap(true);
      messageLabel.setWrapStyleWord(true);
      panel.add(new JLabel(msgIcon), BorderLayout.WEST);
      panel.add(messageLabel, BorderLayout.CENTER);
      // The button's text is the support address itself, and a click runs goToWebsite.
      JideButton button = new JideButton(SUPPORT_URL);
      button.setButtonStyle(JideButton.HYPERLINK_STYLE);
      button.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            goToWebsite();
         }
      });
      panel.add(button, BorderLayout.SOUTH);
      button.revalidate();
      messageLabel.revalidate();
      return panel;
   }

   @Override
   public ButtonPanel createButtonPanel()
   {
      ButtonPanel buttonPanel = new ButtonPanel();
      final JButton closeButton = new JButton();
      JButton detailButton = new JButton();
      detailButton.setMnemonic('D');
      closeButton.setName("OK");
      buttonPanel.addButton(closeButton, "AFFIRMATIVE");
      buttonPanel.addButton(detailButton, "ALTERNATIVE");
      // Close marks the result as affirmed, hides and disposes; hiding a modal dialog makes its
      // setVisible(true) call in showDialog return, so the loop moves to the next queued error.
      closeButton.setAction(new AbstractAction("Close")
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            setDialogResult(RESULT_AFFIRMED);
            setVisible(false);
            dispose();
         }
      });
      // Toggles the details panel; changing the action's NAME relabels the button, and pack
      // resizes the dialog to add or drop the trace area.
      detailButton.setAction(new AbstractAction("Details >>")
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            if (detailsPanel.isVisible())
            {
               detailsPanel.setVisible(false);
               putValue(javax.swing.Action.NAME, "Details >>");
               pack();
            }
            else
            {
               detailsPanel.setVisible(true);
               putValue(javax.swing.Action.NAME, "<< Details");
               pack();
            }
         }
      });
      // Escape, Enter and the root pane's default button all run the close action.
      setDefaultCancelAction(closeButton.getAction());
      setDefaultAction(closeButton.getAction());
      getRootPane().setDefaultButton(closeButton);
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
      return buttonPanel;
   }

   /**
    * Blocks while each modal dialog is open. For example, if an error happens while the first
    * dialog is showing, the nested call queues a second dialog and returns because SHOWING_DIALOG
    * is true; after the user closes the first, the loop removes and shows the second.
    */
   public static void showDialog(Window parent, Throwable e)
   {
      try
      {
         if (PENDING_DIALOGS.size() >= MAX_PENDING_ERRORS)
         {
            // hit the limit of pending errors, don't queue any more; this prevents endless
            // looping when an error is raised while showing errors
            return;
         }
         try
         {
            // The dialog is built and queued before the SHOWING_DIALOG check, so errors raised
            // while a dialog is open are kept for the running loop instead of being lost.
            UncaughtExceptionDialog dialog = makeDetailsDialog(parent, e);
            PENDING_DIALOGS.add(dialog);
         }
         catch (Throwable t)
         {
            // if there is a problem creating the error dialog, just log it here
            LOGGER.error("exception while processing uncaught exception", t);
            return;
         }
         if (SHOWING_DIALOG)
         {
            // another dialog is visible, which will pick up all pending dialogs
            // when it finishes
            return;
         }
         // prevent re-entry for error dialogs, i.e., if there is an error in the original
         // error processing...
         SHOWING_DIALOG = true;
         try
         {
            while (PENDING_DIALOGS.size() > 0)
            {
               try
               {
                  // repeatedly remove first item in error stack...
                  UncaughtExceptionDialog dialog = PENDING_DIALOGS.remove(0);
                  // pack and show error
                  dialog.pack();
                  // Returns only once the modal dialog is hidden, by Close, Escape or the support
                  // link.
                  dialog.setVisible(true);
                  dialog.dispose();
               }
               catch (Throwable t)
               {
                  // if there is a problem showing the error dialog, just log it here
                  LOGGER.error("exception while processing uncaught exception", t);
               }
            }
         }
         finally
         {
            // since at this point the dialog should have been disposed of
            // restore the ability to create dialogs...
            SHOWING_DIALOG = false;
         }
      }
      catch (Throwable t)
      {
         // if there is a problem creating the error dialog, just log it here
         LOGGER.error("exception while processing uncaught exception", t);
      }
   }


   /**
    * Renders the full trace of e, including any causes it prints, into a string, picks the
    * constructor that matches the parent's type, sets a minimum size and centres the dialog.
    */
   private static UncaughtExceptionDialog makeDetailsDialog(Window parent, Throwable e)
   {
      String title = "Unhandled Error";
      String message = "An unhandled application error occurred, which may have left the application in an unstable state. It is recommended that the application be closed. You can help us fix this problem by submitting an error report at:";
      // get the stacktrace into a string
      StringWriter detailBuffer = new StringWriter();
      PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
      e.printStackTrace(detailPrintWriter);
      detailPrintWriter.close();
      final String details = detailBuffer.toString();
      // use the standard error icon
      final Icon msgIcon = Severity.getIcon(Severity.ERROR);
      // The width is fixed at 410. The minimum height depends on the Label.font size (11, 13 or
      // 16) and on whether isWindowsXpLnFActive reports true, and any other size uses 176. For
      // example, size 13 without that look and feel gives 410 x 213.
      int width = 410;
      UncaughtExceptionDialog dialog;
      if (parent instanceof Dialog)
      {
         Dialog parentDialog = (parent instanceof Dialog) ? (Dialog) parent : null;
         dialog = new UncaughtExceptionDialog(parentDialog, title, message, details, msgIcon, true);
      }
      else
      { // big assumption here that if it is not a Dialog it must be a Frame...
         dialog = new UncaughtExceptionDialog((Frame) parent, title, message, details, msgIcon, true);
      }
      FontUIResource font = (FontUIResource) UIManager.get("Label.font");
      if (font.getSize() == 11)
      {
         if (UiUtils.isWindowsXpLnFActive())
         {
            dialog.setMinimumSize(new Dimension(width, 186));
         }
         else
         {
            dialog.setMinimumSize(new Dimension(width, 180));
         }
      }
      else if (font.getSize() == 13)
      {
         if (UiUtils.isWindowsXpLnFActive())
         {
            dialog.setMinimumSize(new Dimension(width, 226));
         }
         else
         {
            dialog.setMinimumSize(new Dimension(width, 213));
         }
      }
      else if (font.getSize() == 16)
      {
         if (UiUtils.isWindowsXpLnFActive())
         {
            dialog.setMinimumSize(new Dimension(width, 291));
         }
         else
         {
            dialog.setMinimumSize(new Dimension(width, 267));
         }
      }
      else
      {
         dialog.setMinimumSize(new Dimension(width, 176));
      }
      // With a parent the dialog is centred over it, and with none it is centred by
      // UiUtils.centerWindow.
      if (parent != null)
      {
         SDFGUIHelper.centerWindowOnParent(dialog);
      }
      else
      {
         UiUtils.centerWindow(dialog);
      }
      return dialog;
   }

   /**
    * Hiding first ends the modal wait in showDialog. When browsing is unsupported the method
    * returns at this point, leaving the dialog hidden for the loop to dispose.
    */
   private void goToWebsite()
   {
      setDialogResult(RESULT_AFFIRMED);
      setVisible(false);
      final Desktop desktop = Desktop.getDesktop();
      if (!desktop.isSupported(Desktop.Action.BROWSE))
      {
         return;
      }
      try
      {
         final URI uri = new URI(SUPPORT_URL);
         // After the browser opens, a second dialog owned by this one shows the formatted report
         // so the user can copy it into the web form. URI or browse failures are logged, and
         // dispose runs either way.
         desktop.browse(uri);
         ImageIcon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_32x32.png");
         ExpandableDetailsDialog.showDetailsDlg(this, "Details for Error Report", "\nPlease copy and paste the details into the description section.\nThank you for helping us improve Acme Monitor.",
               getFormattedErrorReportDetails(), icon, new Dimension(420, 50));
      }
      catch (Exception e)
      {
         LOGGER.error("", e);
      }
      dispose();
   }

   private String getFormattedErrorReportDetails()
   {
      // A null version string is replaced with "not available", and the result is a header line, a
      // version line and then the stack trace text.
      String version = new AppVersionManagerImpl().getVersionString();
      if (version == null)
      {
         version = "not available";
      }
      return "Error Details: Uncaught Exception\nAcme Networks Version: " + version + "\n" + details;
   }
}
