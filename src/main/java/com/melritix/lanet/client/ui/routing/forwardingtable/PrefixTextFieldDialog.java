/*
 * Dialog that asks for an IPv4 address and mask pair and returns it as an AddressMaskPrefix. The
 * StandardDialog base builds the banner, content and button panels through the create methods. The
 * two formatted fields in the content panel turn the OK action on or off through property
 * listeners that run the validators set in init. On OK the pair is read back through getValue and
 * saved to client preferences, which prefill the fields the next time the dialog is built. Cancel,
 * or closing the window, sets the flag that isCancelled reports.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.service.ClientPreferencesManager;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

@SuppressWarnings({"SpellCheckingInspection", "FieldCanBeLocal", "UnusedDeclaration", "unchecked"})
public class PrefixTextFieldDialog extends StandardDialog {
  private static final int FIELD_COLUMNS = 20;
  private final static String IP_ADDRESS = "IP Address";
  private final static String MASK = "Mask";
  private static final String MASK_INITIAL_VALUE = "255.255.255.0";

  private JFormattedTextField ipAddressField;
  private JFormattedTextField maskField;

  private Action okAction;
  private boolean cancelled;
  private final ClientPreferences preferences;

  private static final Validator<String> IP_ADDRESS_VALIDATOR = new Validator<String>() {
    @Override
    public boolean validate(String ip) {
      if (ip == null || ip.isEmpty()) {
        return false;
      }

      String[] parts = ip.split("\\.");
      if (parts.length != 4) {
        return false;
      }

      for (String s : parts) {
        try {
          int i = Integer.parseInt(s);
          if ((i < 0) || (i > 255)) {
            return false;
          }
        } catch (NumberFormatException nfe) {
          return false;
        }
      }

      return true;
    }
  };

  // Checks the address (first) and the mask (second) together; both must pass the dotted-quad
  // check, and a null pair or a null member fails.
  private static final Validator<ImmutablePair<String, String>> SUBMIT_VALIDATOR = new Validator<ImmutablePair<String, String>>() {
    @Override
    public boolean validate(ImmutablePair<String, String> pair) {
      if (pair == null) {
        return false;
      }
      return IP_ADDRESS_VALIDATOR.validate(pair.getFirst()) && IP_ADDRESS_VALIDATOR.validate(pair.getSecond());
    }
  };

  // Matches any run of digits, dots and slashes, including the empty string; both fields' string
  // formatters are built from it.
  private static final String IP_ADDRESS_COMP_REGEX = "[\\d\\./]*";
  private static final Validator<String> IP_ADDRESS_COMP_VALIDATOR = (Validator) new RegexValidator(IP_ADDRESS_COMP_REGEX);

  private Validator<String> inputValidator;
  private Validator<ImmutablePair<String, String>> submitValidator;


  @SuppressWarnings("UseOfSystemOutOrSystemErr")
  public static void main(String... args) throws Exception {
    Log4jUtils.configureConsoleAppender();
    PrefixTextFieldDialog dialog = new
        PrefixTextFieldDialog((Frame) null, "Refresh Specified Routes", true, new ClientPreferencesManager("test"));
    dialog.setVisible(true);
    System.exit(0);
  }
  // Picks the constructor from the parent's type: a Frame goes to the Frame constructor, a Dialog
  // to the Dialog constructor, and any other window or null gives a dialog with no owner.
  public static PrefixTextFieldDialog makeDialog(Window parent, String title, boolean modal, ClientPreferences
      preferences) {
    if (parent instanceof Frame) {
      return new PrefixTextFieldDialog((Frame) parent, title, modal, preferences);
    } else {
      Dialog dialogParent = (parent instanceof Dialog) ? (Dialog) parent : null;
      return new PrefixTextFieldDialog(dialogParent, title, modal, preferences);
    }
  }

  public PrefixTextFieldDialog(Frame parent, String title, boolean modal, ClientPreferences preferences) {
    super(parent, title, modal);
    this.preferences = preferences;
    init();
  }

  public PrefixTextFieldDialog(Dialog parent, String title, boolean modal, ClientPreferences preferences){
    super(parent, title, modal);
    this.preferences = preferences;
    init();
  }

  // The validators are assigned before pack() because the create methods, which build the panels,
  // read them; with both set, the field listeners get registered and OK starts disabled. Closing
  // from the window frame marks the dialog cancelled, just as the Cancel button does.
  private void init() {
    inputValidator = IP_ADDRESS_VALIDATOR;
    submitValidator = SUBMIT_VALIDATOR;
    pack();
    setVisible(false);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        cancelled = true;
      }
    });
  }

  public JComponent createBannerPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    final String banner = "Refresh routes for the IP Address and mask pair (prefix) specified below.";

    JLabel label = new JLabel(banner);
    panel.add(label);
    return panel;
  }

  public JComponent createContentPanel() {
    JPanel panel = new JPanel();
    GroupLayout layout = new GroupLayout(panel);
    panel.setLayout(layout);

    JLabel label1 = new JLabel(IP_ADDRESS != null ? IP_ADDRESS + ":" : "Value:");
    JLabel label2 = new JLabel(MASK != null ? MASK + ":" : "Value:");

    ipAddressField = new JFormattedTextField(Formatters.getStringFormatter(IP_ADDRESS_COMP_VALIDATOR));
    ipAddressField.setColumns(FIELD_COLUMNS);

    maskField = new JFormattedTextField(Formatters.getStringFormatter(IP_ADDRESS_COMP_VALIDATOR));
    maskField.setColumns(FIELD_COLUMNS);
    maskField.setText(MASK_INITIAL_VALUE);


    if (submitValidator != null) {
      ipAddressField.addPropertyChangeListener("value", new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          String address = (String) e.getNewValue();
          String mask = (String) maskField.getValue();
          okAction.setEnabled(
              (submitValidator == null || submitValidator.validate(
                  new ImmutablePair<String, String>(address, mask))) &&
                  (inputValidator == null || inputValidator.validate(address)));
        }
      });
    }

    // Mirrors the address listener: the new mask value is paired with the address field's current
    // value, and the same two checks decide whether OK is enabled.
    if (submitValidator != null) {
      maskField.addPropertyChangeListener("value", new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          String mask = (String) e.getNewValue();
          String address = (String) ipAddressField.getValue();
          okAction.setEnabled(
              (submitValidator == null || submitValidator.validate(
                  new ImmutablePair<String, String>(address, mask))) &&
                  (inputValidator == null || inputValidator.validate(mask)));
        }
      });
    }

    // Restores the last prefix that the OK action saved under these same keys. The text is
    // replaced only when both stored values are non-empty; otherwise the default mask text stays.
    final String prefixAddress = preferences.getGeneralStringPreference("refreshRoutePreficAddress");
    final String prefixMask = preferences.getGeneralStringPreference("refreshRoutePrefixMask");

    if (!(prefixAddress.isEmpty()) && !(prefixMask.isEmpty())) {
      ipAddressField.setText(prefixAddress);
      maskField.setText(prefixMask);
    }

    final JLabel exampleLabel = new JLabel("e.g., 255.255.255.0");

    // Turn on automatically adding gaps between components
    layout.setAutoCreateContainerGaps(true);
    layout.setAutoCreateGaps(true);

    // Horizontally, the labels form one column and the fields another, and the example label sits
    // in the mask's column so it lines up under the mask field. Vertically, each label is centered
    // beside its field at preferred height, and the example comes last.
    GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup()
            .addComponent(label1)
            .addComponent(label2))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup()
            .addComponent(ipAddressField)
            .addGroup(layout.createParallelGroup()
                .addComponent(maskField)
                .addComponent(exampleLabel)));
    layout.setHorizontalGroup(hGroup);

    GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(label1, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(ipAddressField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(label2, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(maskField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(exampleLabel);
    layout.setVerticalGroup(vGroup);

    return panel;
  }

  public ButtonPanel createButtonPanel() {
    ButtonPanel panel = new ButtonPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    JButton button = new JButton(new ActionBean()
        .setName("Help")
        .setActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            SdfHelpUtil.getInstance().showHelp("");
          }
        }));
    panel.add(button, ButtonPanel.HELP_BUTTON);

    final Action cancelAction;

    // OK builds the prefix from the committed field values, stores its formatted address and mask
    // for the next dialog, then hides and disposes; cancelled stays false, so isCancelled can tell
    // OK from Cancel.
    okAction = new ActionBean()
        .setName("OK")
        .setActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            AddressMaskPrefix addressMaskPrefix = getValue();
            preferences.putGeneralStringPreference("refreshRoutePreficAddress", addressMaskPrefix.getAddress().format());
            preferences.putGeneralStringPreference("refreshRoutePrefixMask", addressMaskPrefix.getMask().format());
            setVisible(false);
            dispose();
          }
        });
    button = new JButton(okAction);
    panel.add(button, ButtonPanel.AFFIRMATIVE_BUTTON);

    // Sets the flag read by isCancelled before hiding and disposing, the same as the
    // window-closing handler in init.
    cancelAction = new ActionBean()
        .setName("Cancel")
        .setActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            cancelled = true;
            setVisible(false);
            dispose();
          }
        });
    button = new JButton(cancelAction);
    panel.add(button, ButtonPanel.CANCEL_BUTTON);

    setDefaultAction(okAction);
    setDefaultCancelAction(cancelAction);

    // OK starts enabled only when neither validator is set; here both are, so it stays disabled
    // until a field listener sees a valid pair.
    okAction.setEnabled(submitValidator == null && inputValidator == null);

    return panel;
  }

  // True after Cancel or a close from the window frame, false after OK.
  public boolean isCancelled() {
    return cancelled;
  }

  // Reads each field's committed value, not text that was typed but not yet committed, and wraps
  // each as an Ipv4Address.
  public AddressMaskPrefix getValue() {
    Ipv4Address address = new Ipv4Address((String) ipAddressField.getValue());
    Ipv4Address mask = new Ipv4Address((String) maskField.getValue());
    return new AddressMaskPrefix(address, mask);
  }
}
