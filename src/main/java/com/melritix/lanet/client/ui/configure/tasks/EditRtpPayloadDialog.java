package com.melritix.lanet.client.ui.configure.tasks;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.CheckBoxList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.domain.qos.RtpPayload;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Presents a dialog for selecting RTP payload types from a list or typing them
 * manually. See {@link RtpPayload} for more information about RTP payload
 * types.
 * <p>
 * Running this class from the command line will display a loop of RTP-payload
 * dialogs. You should see text similar to the following on the console:
 * 
 * <pre>
 * payload: ""
 * </pre>
 * </p>
 * 
 */
@SuppressWarnings("serial")
public class EditRtpPayloadDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Patterns are applied with matches(), so each must cover the whole token. A sign, a decimal
     * point or any extra text makes the token unparseable, and it stays as custom text.
     */
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("[0-9]+");
    /**
     * Hex needs the 0x or 0X prefix; for example, "0x1F" reads as 31.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("0[xX][0-9a-fA-F]+");
    /**
     * Binary needs a trailing b or B; for example, "101b" reads as 5.
     */
    private static final Pattern BINARY_PATTERN = Pattern.compile("[01]+[bB]");

    /**
     * Manually test the {@code EditRtpPayloadDialog} UI.
     * 
     * @param args command line arguments; ignored.
     */
    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();

        final JFrame parent = new JFrame();
        parent.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        parent.setSize(100, 75);
        UiUtils.centerWindow(parent);
        parent.setVisible(true);

        // Show the dialog and print the result to the console.

        String payload = "";
        // Runs until the parent frame is closed, which exits the VM. Each pass reopens the dialog
        // with the previous result.
        for (;;) {
            payload = showDialog(parent, "Test", payload);
            // Cancel returns null, but showDialog rejects null, so the result is reset before the
            // next pass.
            if (payload == null) {
                payload = "";
            }
            LOGGER.info(String.format("payload: \"%s\"", payload));
        }
    }

    /**
     * Shows a modal RTP-payload dialog. The specified owner remains blocked
     * (its input methods do nothing) until this dialog is disposed of.
     * 
     * @param parent the parent of this dialog; may be {@code null}.
     * @param title the text to display in the title bar of the dialog.
     * @param payload the initially configured RTP payload string.
     * @return the selected payload string entered by the user, otherwise
     *         {@code null} if the user clicks the <em>Cancel</em> button.
     * @throws IllegalArgumentException if {@code payload == null}.
     */
    public static String showDialog(Window parent, String title, String payload) {
        if (payload == null) {
            throw new IllegalArgumentException("payload is null");
        }

        final EditRtpPayloadDialog dialog = makeDialog(parent, title, payload);
        dialog.pack();
        UiUtils.centerWindow(dialog);
        // The dialog is modal, so this call blocks until OK or Cancel hides it.
        dialog.setVisible(true);
        // Disposing releases the window but not the components' state, so the result can still be
        // read below.
        dialog.dispose();
        // returns null if the user cancelled the task.
        return (dialog.cancelled) ? null : dialog.getEnteredPayloadString();
    }

    private static EditRtpPayloadDialog makeDialog(Window parent, String title,
            String payload) {
        if (payload == null) {
            throw new IllegalArgumentException("payload is null");
        }

        // A Frame parent uses the Frame constructor and a Dialog parent the Dialog one. Any other
        // window, or null, gives a dialog with no owner.
        if (parent instanceof Frame) {
            return new EditRtpPayloadDialog((Frame) parent, title, payload);
        }

        Dialog dialog = null;
        if (parent instanceof Dialog) {
            dialog = (Dialog) parent;
        }

        return new EditRtpPayloadDialog(dialog, title, payload);
    }

    /**
     * Holds only the initial string. The result is rebuilt from the components and is never
     * written back here.
     */
    private String payload;

    private CheckBoxList standardTypeList;
    private JTextField customTypeField;

    /** true if the user cancelled the dialog; intially true */
    private boolean cancelled = true;

    /**
     * Instantiates a modal RTP-payload dialog.
     * 
     * @param parent dialog's parent; typically this is the main frame.
     * @param title dialog's title bar caption.
     * @param payload the initially configured RTP payload string.
     * @throws IllegalArgumentException if {@code payload == null}.
     */
    private EditRtpPayloadDialog(Frame parent, String title, String payload) {
        // super must come first, so the null check follows it.
        super(parent, title, true);

        if (payload == null) {
            throw new IllegalArgumentException("payload is null");
        }
        this.payload = payload;
    }

    /**
     * Instantiates a modal RTP-payload dialog.
     * 
     * @param parent dialog's parent.
     * @param title dialog's title bar caption.
     * @param payload the initially configured RTP payload string.
     * @throws IllegalArgumentException if {@code payload == null}.
     */
    private EditRtpPayloadDialog(Dialog parent, String title, String payload) {
        super(parent, title, true);

        if (payload == null) {
            throw new IllegalArgumentException("payload is null");
        }
        this.payload = payload;
    }

    /**
     * Parses the specified payload string and returns a pair containing the set
     * of recognized {@code RtpPayload} objects (first) and a restored string
     * consisting of everything in the payload string that was not recognized
     * (second). This method is useful if you have a payload string that needs
     * to be split apart into its recognized parts and custom parts.
     * 
     * @param payload the payload string to parse.
     * @return a pair whose first element is the set of recognized
     *         {@code RtpPayload} objects, and whose second element is a string
     *         consisting of the unrecognized parts of the payload string.
     * @throws IllegalArgumentException if {@code payload == null}.
     */
    private static ImmutablePair<Set<RtpPayload>, String> parsePayloadString(
            String payload) {
        if (payload == null) {
            throw new IllegalArgumentException("payload is null");
        }

        // EnumSet keeps enum declaration order and drops duplicates, so a type typed twice comes
        // out once, in enum order.
        final Set<RtpPayload> recognizedPayloads = EnumSet.noneOf(RtpPayload.class);
        final List<String> unrecognizedPayloads = new ArrayList<String>();
        // Splits on spaces only. Runs of spaces give no empty tokens, while tabs or commas stay
        // inside a token. An empty string gives an empty set and "".
        final StringTokenizer st = new StringTokenizer(payload, " ");
        while (st.hasMoreTokens()) {
            final String s = st.nextToken();
            final RtpPayload rtpPayload = getRtpPayload(s);
            if (rtpPayload != null) {
                recognizedPayloads.add(rtpPayload);
            } else {
                // Unrecognized tokens keep their typed order and their duplicates.
                unrecognizedPayloads.add(s);
            }
        }

        return ImmutablePair.makePair(recognizedPayloads,
                StringUtils.join(unrecognizedPayloads, " "));
    }

    /**
     * Returns null when the token is not a number in a supported form, exceeds int range, or has
     * no matching constant. Such tokens are kept as custom text.
     */
    private static RtpPayload getRtpPayload(String s) {
        try {
            return RtpPayload.getEnumForValue(parseInt(s));
        } catch (NumberFormatException nfe) {
            return null;
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    private static int parseInt(String s) throws NumberFormatException {
        if (DECIMAL_PATTERN.matcher(s).matches()) {
            // Leading zeros are accepted, so "007" parses as 7. Digits beyond int range match the
            // pattern but make parseInt throw NumberFormatException.
            return Integer.parseInt(s);
        }

        if (HEX_PATTERN.matcher(s).matches()) {
            return Integer.parseInt(s.substring(2), 16);
        }

        if (BINARY_PATTERN.matcher(s).matches()) {
            return Integer.parseInt(s.substring(0, s.length() - 1), 2);
        }

        throw new NumberFormatException("failed to parse as integer: " + s);
    }

    /**
     * Returns the RTP-payload string entered by the user.
     * 
     * @return the RTP-payload string entered by the user.
     */
    private String getEnteredPayloadString() {
        final Set<RtpPayload> standardPayloads = EnumSet.noneOf(RtpPayload.class);
        for (Object payload : standardTypeList.getCheckBoxListSelectedValues()) {
            // The list was built from RtpPayload.values() in createContentPanel, so the cast
            // holds.
            standardPayloads.add((RtpPayload) payload);
        }

        // Standard values typed into the text field are merged with the checked ones. A value both
        // checked and typed appears once, and it is written back via getValue() rather than in its
        // typed form.
        final ImmutablePair<Set<RtpPayload>, String> parsed = parsePayloadString(customTypeField.getText());
        standardPayloads.addAll(parsed.getFirst());
        final String custom = parsed.getSecond();

        // Output is standard values first, then the custom text, separated by single spaces with
        // none leading or trailing. Nothing checked and nothing typed gives "".
        final StringBuilder buf = new StringBuilder();
        for (RtpPayload payload : standardPayloads) {
            if (buf.length() > 0) {
                buf.append(' ');
            }
            buf.append(payload.getValue());
        }

        if (!custom.isEmpty()) {
            if (buf.length() > 0) {
                buf.append(' ');
            }
            buf.append(custom);
        }

        return buf.toString();
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        LOGGER.info("creating panel with payload: " + payload);

        final JLabel standardLabel = new JLabel("Standard payload types:");
        final JLabel customLabel = new JLabel("Additional payload types:");

        standardTypeList = new CheckBoxList(RtpPayload.values());
        standardTypeList.setCellRenderer(Renderers.getLabeledListCellRenderer());

        final JScrollPane standardPanel = new JScrollPane(standardTypeList);
        customTypeField = new JTextField();

        // The initial string is split: recognized types become checked entries and the rest goes
        // to the text field. Reopening with a previous result therefore restores both parts.
        final ImmutablePair<Set<RtpPayload>, String> parsed = parsePayloadString(payload);
        standardTypeList.setSelectedObjects(parsed.getFirst().toArray());
        customTypeField.setText(parsed.getSecond());

        final JPanel panel = new JPanel(new MigLayout(
                "wrap 1, fill", "[300]", "[]rel[]unrel[]rel[]"));
        panel.add(standardLabel, "wrap");
        panel.add(standardPanel, "grow, wrap");
        panel.add(customLabel, "wrap");
        panel.add(customTypeField, "grow, wrap");

        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        // set the border
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // add the okay button
        final Action okAction;
        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Only OK clears the flag. Cancel, or any other way of closing, leaves the dialog
                // reported as cancelled.
                cancelled = false;
                setVisible(false);
            }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);

        // add the cancel button
        final Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        })), ButtonPanel.CANCEL_BUTTON);

        // set the default button
        setDefaultAction(okAction);

        // set the default cancel button
        setDefaultCancelAction(cancelAction);

        return panel;
    }
}
